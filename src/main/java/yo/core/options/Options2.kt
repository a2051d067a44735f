package yo.core.options

import app.core.AppContext
import app.json.JsonDiskLoadTask
import app.json.JsonDiskSaveTask
import j9.BuildInfo
import kotlinx.serialization.json.JsonObject
import ongoing.OngoingOptions
import rs.core.event.ObservableValue
import rs.core.task.Task2
import rs.core.task.TaskEvent
import java.io.File

/**
 * The root of the options tree, stored as JSON in one file. loadTask reads the file once (a
 * missing file gives the defaults); save() writes the options when they were invalidated, once read,
 * and optionsChanged carries the save task (event.task).
 */
class Options2(val path: String) : OptionsGroup("options") {
    internal var isInvalid = false

    val optionsChanged = ObservableValue<TaskEvent>()
    val onChange: ObservableValue<TaskEvent>
        get() = optionsChanged

    /**
     * Null once the options are loaded.
     */
    var loadTask: Task2? = LoadTask()
        private set

    private var saveTask: Task2? = null
    private var isSavePending = false

    init {
        addChild(GeneralOptions)
        addChild(Options)
        addChild(GeoLocationOptions)
        addChild(TimeOptions)
        addChild(LaunchStats)
        addChild(OngoingOptions)
        addChild(da.WallpaperOptions)
    }

    /**
     * The ongoing notification's switch (OngoingOptions).
     */
    fun isOngoingNotificationEnabled(): Boolean = OngoingOptions.isEnabled()

    /**
     * One save runs at a time; a change made while a save is running is saved after it.
     */
    fun toJson(): JsonObject = writeJson()

    fun save() {
        // Nothing is written before the file is read: the defaults would take the stored options' place.
        if (!isInvalid || loadTask != null) return
        if (saveTask?.isFinished == false) {
            isSavePending = true
            return
        }
        isInvalid = false
        val task = SaveTask(path, writeJson())
        saveTask = task
        task.onFinishSignal.add {
            if (isSavePending) {
                isSavePending = false
                save()
            }
        }
        val event = TaskEvent("optionsChanged")
        event.target = task
        optionsChanged.dispatch(event)
        task.start()
    }

    /**
     * Writes all the options now, changed or not, as after the files were wiped.
     */
    fun flush() {
        invalidate()
        save()
    }

    private inner class LoadTask : JsonDiskLoadTask(path) {
        init {
            name = "Options2.load"
        }

        override fun onJsonLoaded(json: JsonObject?) {
            readJson(json)
        }

        override fun doAfterFinish() {
            super.doAfterFinish()
            loadTask = null
            // The storage's post-load task runs once, after the first load.
            val storage = BuildInfo.optionsStorage
            val postLoadTask = storage?.postLoadTask
            if (postLoadTask != null) {
                storage.postLoadTask = null
                postLoadTask.start()
            }
        }
    }

    private class SaveTask(path: String, json: JsonObject) : JsonDiskSaveTask(path, json)

    companion object {
        @JvmStatic
        val rootOptions: Options2 by lazy {
            Options2(File(AppContext.getContext().filesDir, "options.json").path)
        }

        /**
         * The app's root options (there is one options file).
         */
        operator fun invoke(): Options2 = rootOptions
    }
}
