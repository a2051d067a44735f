package app.landscape

import landscape.LandscapeLoadTask
import landscape.LandscapeLoader
import rs.core.task.CompositeTask
import rs.core.task.Task2
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Opens landscape [landscapeId] in [nest]: loads it in the nest's context and, when the load
 * succeeds and this task was not cancelled, puts it in the nest (the old one is disposed).
 */
class LandscapeOpenTask(private val nest: LandscapeNest, val landscapeId: String) : CompositeTask() {
    private lateinit var loadTask: LandscapeLoadTask

    init {
        name = "LandscapeOpenTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        loadTask = LandscapeLoader.load(nest.context, landscapeId)
        add(loadTask)
    }

    override fun doChildFinish(childTask: Task2) {
        super.doChildFinish(childTask)
        if (childTask !== loadTask || !loadTask.isSuccess || isCancelled) return
        val landscape = checkNotNull(loadTask.landscape)
        if (landscape.info == null) landscape.info = LandscapeInfoCollection.getOrNull(landscapeId)
        nest.landscape = landscape
    }

    companion object {
        /**
         * The location server's search for the places whose name starts with [query].
         */
        @JvmStatic
        fun buildUrl(query: String): String =
            server.RequestUrlConfig.createUrlBuilder("search").append("&q=")
                .append(java.net.URLEncoder.encode(query, "UTF-8")).append(server.RequestUrlConfig.getCommonParams()).toString()
    }
}
