package photo

import android.net.Uri
import app.core.AppContext
import java.io.File
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * The files of a photo landscape ("manifest.json", "photo.jpg", "mask.png"), in its folder (a
 * file:// id or a plain path) or in its .yla file, a zip of them (a content:// id, or a file one ending
 * in ".yla").
 */
object LandscapeFiles {
    const val MANIFEST = "manifest.json"
    const val PHOTO = "photo.jpg"
    const val MASK = "mask.png"

    /**
     * The bytes of file [name] of landscape [id]; null when it has none.
     */
    fun read(id: String, name: String): ByteArray? {
        val uri = Uri.parse(id)
        if (uri.scheme == "content") return AppContext.getContext().contentResolver.openInputStream(uri)?.use { readEntry(it, name) }
        val path = uri.path ?: return null
        if (path.endsWith(".yla")) return File(path).inputStream().use { readEntry(it, name) }
        return File(path, name).takeIf { it.isFile }?.readBytes()
    }

    private fun readEntry(input: InputStream, name: String): ByteArray? {
        val zip = ZipInputStream(input)
        while (true) {
            val entry = zip.nextEntry ?: return null
            if (entry.name == name) return zip.readBytes()
        }
    }
}
