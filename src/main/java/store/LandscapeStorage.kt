package store

import app.json.JsonHelper
import catalog.CategoryItem
import kotlinx.serialization.json.JsonObject
import photo.LandscapeFiles
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import java.io.File

/**
 * The landscapes kept in a folder of the device, one folder each (its id is "file://" and the
 * folder's path): the photo ("photo.jpg") and the manifest ("manifest.json"). [rootPath] gives the
 * folder, or null when the app may not use one (then nothing is stored).
 */
class LandscapeStorage(private val categoryId: String, private val rootPath: () -> String?) {
    private fun root(): File? = rootPath()?.let { File(it) }

    fun hasPermissions(): Boolean = root() != null

    private fun folderOf(landscapeId: String): File? {
        if (!LandscapeInfo.isLocal(landscapeId)) return null
        val folder = File(landscapeId.removePrefix("file://"))
        val root = root() ?: return null
        return if (folder.parentFile?.canonicalPath == root.canonicalPath) folder else null
    }

    fun isStored(landscapeId: String): Boolean = folderOf(landscapeId)?.isDirectory == true

    /** A landscape of this storage; the app's own landscapes are not. */
    fun canDelete(item: CategoryItem): Boolean = isStored(item.id)

    /**
     * Removes the landscape's folder; false when it is not a landscape of this storage.
     */
    fun delete(item: CategoryItem): Boolean {
        if (!canDelete(item)) return false
        return checkNotNull(folderOf(item.id)).deleteRecursively()
    }

    /**
     * Reads the landscape again from its folder and hands its new item to [callback].
     */
    fun refresh(item: CategoryItem, callback: (CategoryItem) -> Unit) {
        val folder = folderOf(item.id) ?: return
        callback(createItem(folder))
    }

    /**
     * Keeps a copy of the landscape file [landscapeId] (a .yla: its manifest, photo and mask) in a
     * folder of this storage named after the file; false when the storage has no folder.
     */
    fun import(landscapeId: String): Boolean {
        val root = root() ?: return false
        val folder = File(root, File(android.net.Uri.parse(landscapeId).path ?: return false).nameWithoutExtension)
        folder.mkdirs()
        for (name in listOf(LandscapeFiles.MANIFEST, LandscapeFiles.PHOTO, LandscapeFiles.MASK)) {
            LandscapeFiles.read(landscapeId, name)?.let { File(folder, name).writeBytes(it) }
        }
        return true
    }

    /** Every landscape of the folder, newest first. */
    fun loadAll(): List<CategoryItem> {
        val folders = root()?.listFiles { f -> f.isDirectory } ?: return emptyList()
        return folders.sortedByDescending { it.lastModified() }.map { createItem(it) }
    }

    private fun createItem(folder: File): CategoryItem {
        val id = "file://" + folder.path
        val info = LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id).also { LandscapeInfoCollection.put(it) }
        val manifestFile = File(folder, MANIFEST_FILE)
        if (manifestFile.isFile) {
            val manifest = LandscapeManifest()
            manifest.readJson(JsonHelper.parse(manifestFile.readText()) as JsonObject)
            info.manifest = manifest
        }
        return LandscapeItemFactory.create(categoryId, info)
    }

    companion object {
        const val MANIFEST_FILE = LandscapeFiles.MANIFEST
        const val PHOTO_FILE = LandscapeFiles.PHOTO
    }
}
