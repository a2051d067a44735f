package camera

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object PhotoFiles {
    const val AUTHORITY = "yo.app.fileprovider"

    /**
     * A content uri for a new photo file in the app's cache, or null when the file provider cannot
     * serve it.
     */
    @JvmStatic
    fun createUri(context: Context): Uri? {
        val dir = File(context.cacheDir, "photos")
        if (!dir.isDirectory && !dir.mkdirs()) return null
        val file = File(dir, "photo_" + System.currentTimeMillis() + ".jpg")
        return try {
            FileProvider.getUriForFile(context, AUTHORITY, file)
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
