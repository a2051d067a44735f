package yo.lib.mp.model.landscape.showcase

import app.core.AppContext
import catalog.CategoryViewItem
import catalog.LandscapeViewItem
import landscape.repository.LandscapeItemSource
import rs.core.event.Signal
import rs.core.file.AppDirs
import rs.core.file.FileTasks
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * The landscape showcase (the catalogue of landscapes to pick from), kept by the model
 * (YoModel.showcaseRepo) and cached in a file: the server's JSON after a line with the time of the
 * last version check.
 */
class LandscapeShowcaseRepository : LandscapeItemSource {
    val showcaseModel = ShowcaseModel()
    val onReadShowcaseFinished = Signal()
    private var reading = false

    private val cachePath: String
        get() = AppDirs.getCachePath() + "/showcase.txt"

    /**
     * Reads the cache; onReadShowcaseFinished goes out on the main thread when done (a missing
     * cache leaves the model not loaded).
     */
    fun readShowcaseDatabase() {
        if (reading) return
        reading = true
        val task = FileTasks.readText(cachePath)
        task.onFinishSignal.add {
            AppContext.mainThreadController.post {
                reading = false
                val text = task.text
                if (text != null) {
                    val lineEnd = text.indexOf('\n')
                    if (lineEnd > 0) showcaseModel.readCache(text.substring(lineEnd + 1), text.substring(0, lineEnd).toLongOrNull() ?: 0L)
                }
                onReadShowcaseFinished.dispatch()
            }
        }
        task.start()
    }

    /**
     * The showcase's groups as organizer categories, one a group, with their landscapes by their
     * full ids.
     */
    override fun addItems(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        showcaseModel.serverModel.groups.forEachIndexed { index, group ->
            val category = CategoryViewItem("showcase$index", group.name)
            category.showTitle = true
            for (landscape in group.landscapes) {
                landscape as ShowcaseLandscapeModel
                val shortId = landscape.id.toString()
                val item = LandscapeViewItem(LandscapeServer.resolvePhotoLandscapeId(shortId))
                item.title = landscape.name
                item.serverId = shortId
                item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId)
                category.items.add(item)
            }
            list.add(category)
        }
        return list
    }

    fun writeAsync() {
        val json = showcaseModel.serverJson ?: return
        FileTasks.writeText(cachePath, "" + showcaseModel.versionCheckTimestamp + "\n" + json).start()
    }
}
