package yo.lib.mp.model.landscape

import app.core.AppContext
import app.json.JsonDiskLoadTask
import kotlinx.serialization.json.JsonObject
import rs.core.file.FileTasks
import rs.core.task.CompositeTask
import rs.core.task.Task2
import java.io.File

/**
 * The landscape options on disk (landscapes/options.json): loadTask reads them once (a missing file
 * gives no options), WriteOptionsJsonTask writes them.
 */
class LandscapeRepository {
    private var optionsJson: JsonObject? = null

    /**
     * Null once loaded.
     */
    var loadTask: Task2? = LoadTask()
        private set

    fun getOptionsJson(): JsonObject? = optionsJson

    /**
     * Nothing to set up beyond the load.
     */
    fun start() {
    }

    private inner class LoadTask : JsonDiskLoadTask(optionsPath) {
        override fun onJsonLoaded(json: JsonObject?) {
            optionsJson = json
        }

        override fun doAfterFinish() {
            super.doAfterFinish()
            loadTask = null
        }
    }

    class WriteOptionsJsonTask(private val json: String) : CompositeTask() {
        override fun doInit() {
            add(FileTasks.writeText(optionsPath, json))
        }
    }

    companion object {
        private val optionsPath: String
            get() = File(AppContext.getContext().filesDir, "landscapes/options.json").path
    }
}
