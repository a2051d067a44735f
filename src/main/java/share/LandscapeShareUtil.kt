package share

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Shares a landscape's own file (a local file or a content URL) with other apps.
 */
object LandscapeShareUtil {
    /**
     * A content URL is shared as it is; a local file through the app's FileProvider ([authority]).
     */
    fun getLandscapeFileUri(context: Context, landscapeInfo: LandscapeInfo, authority: String): Uri {
        val landscapeId = checkNotNull(landscapeInfo.id)
        val uri = Uri.parse(landscapeId)
        if (uri.scheme == "content") {
            return uri
        }
        return FileProvider.getUriForFile(context, authority, File(uri.path ?: landscapeId))
    }

    fun createIntent(fileUri: Uri): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "application/octet-stream"
        intent.putExtra(Intent.EXTRA_STREAM, fileUri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return Intent.createChooser(intent, null)
    }
}
