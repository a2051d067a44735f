package contentfile

import android.net.Uri
import android.provider.OpenableColumns
import app.core.AppContext

object ContentFiles {
    /**
     * Reads a content uri's display name and mime type; null when the provider cannot be queried.
     */
    @JvmStatic
    fun inspect(url: String): ContentFileInfo? {
        val uri = Uri.parse(url)
        val resolver = AppContext.getContext().contentResolver
        return try {
            val mimeType = resolver.getType(uri)
            var name: String? = null
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) name = cursor.getString(0)
            } ?: return null
            ContentFileInfo(name, mimeType)
        } catch (e: Exception) {
            null
        }
    }
}
