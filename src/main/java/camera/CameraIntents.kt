package camera

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

object CameraIntents {
    /**
     * A camera intent that writes the photo to uri, or null when no camera app can take it.
     */
    @JvmStatic
    fun takePicture(activity: Activity, uri: Uri): Intent? {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        if (intent.resolveActivity(activity.packageManager) == null) return null
        return intent
    }
}
