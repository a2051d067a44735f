/*
 * Builds a .yla zip of the landscape's files straight inside the folder tree the landscape storage
 * finds, through the Storage Access Framework. save() resolves the tree, creates a document in it,
 * and streams each file that writeFiles hands over into its own zip entry. It sets isSuccess and
 * returns the document's URI string only after the zip is written and closed; a missing tree,
 * document or stream, or an IOException, gives null.
 */
package saver

import android.net.Uri
import android.provider.DocumentsContract
import app.core.AppContext
import app.logging.Logger
import photo.PhotoData
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Saves a photo landscape as a .yla file (a zip of its files) into the folder the user picked
 * through the Storage Access Framework; [pathToSave] names the file, else the landscape's id does.
 */
class StorageLandscapeSaver(photoData: PhotoData, private val pathToSave: String?) : LandscapeSaver(photoData) {
    override fun save(): String? {
        val tree = (YoStorage.landscapeStorage as? LandscapeStorage)?.findFolder() ?: return null
        val resolver = AppContext.getContext().contentResolver
        // The name always ends in exactly one .yla: "/x/park.yla" and "park" both give "park.yla".
        val name = File(pathToSave ?: checkNotNull(photoData.landscapeInfo).id).name.removeSuffix(".yla") + ".yla"
        try {
            // The tree URI is turned into the URI of its root document, the parent that
            // createDocument needs.
            val folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
            val uri: Uri = DocumentsContract.createDocument(resolver, folder, "application/octet-stream", name) ?: return null
            resolver.openOutputStream(uri)?.use { out ->
                ZipOutputStream(out).use { zip ->
                    writeFiles { entry, bytes ->
                        zip.putNextEntry(ZipEntry(entry))
                        zip.write(bytes)
                        zip.closeEntry()
                    }
                    // finish() completes the archive; the use blocks then close the zip and the
                    // output stream.
                    zip.finish()
                }
            } ?: return null
            isSuccess = true
            return uri.toString()
        } catch (e: IOException) {
            Logger.logWarning("StorageLandscapeSaver", "save error, name=$name, " + e.message)
            return null
        }
    }
}
