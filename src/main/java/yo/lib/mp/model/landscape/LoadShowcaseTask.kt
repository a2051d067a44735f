/*
 * Loads the landscape showcase description, using the repository's cached model and contacting the
 * server only when needed. doInit reads the cache, waiting for the repository if it is not loaded
 * yet. afterRead then does a full download when nothing is cached, or a version-only request when
 * the check has timed out or forceVersionCheck is set. A differing server version leads to the
 * full download, whose result updates the repository model and the per-landscape premium flags in
 * LandscapeInfoCollection. Model changes set isSaveRequired so doFinish writes the repository, and
 * a companion flag rejects a second concurrent run.
 */
package yo.lib.mp.model.landscape

import app.core.AppContext
import app.core.DebugFlags
import app.locale.ErrorMessages
import app.json.JsonDownloadTask
import app.json.JsonHelper
import kotlinx.serialization.json.JsonObject
import app.logging.AppLogger
import rs.core.RsError
import rs.core.file.FileTasks
import rs.core.file.ReadTextTask
import rs.core.task.WaitScreenTask
import rs.core.p
import rs.core.task.CompositeTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.WaitTask
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ServerShowcaseModel
import yo.lib.mp.model.landscape.showcase.ServerShowcaseVersionModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.landscape.showcase.ShowcaseResponseWrapper

/**
 * Gets showcase landscapes description processing cache
 */
class LoadShowcaseTask(private val repository: LandscapeShowcaseRepository): CompositeTask() {
    /**
     * When true, a cached model is still version-checked even if its check interval has not run
     * out; it is read in afterRead.
     */
    var forceVersionCheck = false
    /**
     * Set by each path that changes the model or its check timestamp, so doFinish persists the
     * repository once at the end.
     */
    private var isSaveRequired = false
    private var isUsingMockShowcase = false

    /**
     * Applies a full server showcase: replaces the model contents, refreshes per-landscape premium
     * info and stamps the check time so the next timeout counts from now.
     */
    internal fun afterDownload(responseWrapper: ShowcaseResponseWrapper) {
        AppContext.assertInitialized()
        val showcaseModel = repository.showcaseModel
        showcaseModel.updateWithServerJson(responseWrapper.json, responseWrapper.serverShowcase)
        updateLandscapeServerInfos(responseWrapper.serverShowcase)
        showcaseModel.versionCheckTimestamp = AppContext.currentTimestamp()
        isSaveRequired = true
    }

    private fun afterRead() {
        AppContext.assertInitialized()
        val showcaseModel = repository.showcaseModel
        // Still unloaded after the cache read means nothing is cached, so the full showcase is
        // fetched rather than a version check.
        if (!showcaseModel.isLoaded) {
            downloadShowcase()
            return
        }

        // If neither condition holds, no subtask is added and the task finishes with the cached
        // data.
        if (showcaseModel.isVersionCheckTimedOut || forceVersionCheck) {
            downloadShowcaseTimestamp()
        }
    }

    private fun afterVersionDownload(serverVersion: String) {
        AppContext.assertInitialized()
        val showcaseModel = repository.showcaseModel
        p(LOG_TAG, "afterVersionDownload: server=$serverVersion, local=${showcaseModel.serverModel.versionTimestamp}")
        // Versions are compared as strings, so any difference, not only a newer server version,
        // triggers a full download.
        if (serverVersion != showcaseModel.serverModel.versionTimestamp) {
            downloadShowcase()
        } else {
            // Versions match: only the check time is refreshed, which restarts the timeout without
            // downloading anything.
            showcaseModel.versionCheckTimestamp = AppContext.currentTimestamp()
            isSaveRequired = true
        }
    }

    private fun createShowcaseDownloadTask(): Task2 {
        if (isUsingMockShowcase && DebugFlags.IS_MOCK_ENABLED) {
            val t = FileTasks.readText("assets://showcase/showcase.json")
            t.onFinishSignal.add {
                // The handler is posted to the main thread, so the model is updated there rather
                // than on the reading thread.
                AppContext.mainThread.post { handleMockShowcaseLoaded(t) }
            }
            return t

        } else {
            val t = JsonDownloadTask(buildShowcaseUrl(), true)
            t.onFinishCallback = object : Task2.Listener {
                override fun onFinish(event: TaskEvent) {
                    // A cancelled download returns without touching the model or finishing with an
                    // error.
                    if (t.isCancelled()) return
                    val json = t.json
                    // A transport error and a body that yielded no JSON object both count as
                    // failure.
                    val error = t.error != null || json == null
                    p(LOG_TAG, "showcaseDownload: success=${!error}")
                    if (error) {
                        val element = t.element
                        // Only a body that parsed to some other JSON element is logged, together
                        // with its raw text.
                        if (element != null && element !is JsonObject) {
                            val log = AppLogger
                            log.warn("json", t.cachedText)
                            log.error(IllegalStateException("Invalid json response"))
                        }
                        val errorEvent = RsError("showcaseDownloadError", ErrorMessages.get("Error"))
                        // errorFinish ends this composite task with the error; the cached model
                        // stays as it was.
                        errorFinish(errorEvent)
                        return
                    }
                    val model = ServerShowcaseModel.fromJson(checkNotNull(json))
                    // The raw response text travels with the parsed model, since
                    // updateWithServerJson receives both.
                    val wrapper = ShowcaseResponseWrapper(checkNotNull(t.cachedText), model)
                    afterDownload(wrapper)
                }
            }
            return t
        }
    }

    private fun downloadShowcase() {
        AppContext.assertInitialized()
        val task = createShowcaseDownloadTask()
        add(task)
    }

    private fun downloadShowcaseTimestamp() {
        p(LOG_TAG, "downloadVersion")
        AppContext.assertInitialized()
        val url = buildCheckVersionUrl()
        val t: Task2 =
            if (isUsingMockShowcase && DebugFlags.IS_MOCK_ENABLED) {
                val t = FileTasks.readText("assets://showcase/showcase.json")
                t.onFinishSignal.add {AppContext.mainThread.post { handleMockShowcaseVersionLoaded(t) } }
                t
            }
            else {
                val t = JsonDownloadTask(url)
                t.onFinishSignal.add { handleDownloadFinish(t) }
                t
            }
        add(t, true)
    }

    private fun handleDownloadFinish(t: JsonDownloadTask) {
        if (t.isCancelled()) return
        val json = t.json
        val error = t.error != null || json == null
        p(LOG_TAG, "downloadVersion: success=${!error}")
        if (error) {
            val element = t.element
            if (element != null && element !is JsonObject) {
                val log = AppLogger
                log.warn("json", t.cachedText)
                log.error(IllegalStateException("Invalid json response"))
            }
            // A failed version check ends the task with an error even though a cached model is
            // present.
            errorFinish(RsError("versionUpdateError", ErrorMessages.get("Error")))
            return
        }
        val model = ServerShowcaseVersionModel.fromJson(checkNotNull(json))
        // A version response without versionTimestamp throws here.
        afterVersionDownload(checkNotNull(model.versionTimestamp))
    }

    private fun handleMockShowcaseLoaded(t: ReadTextTask) {
        // A failed mock read returns silently, leaving the cached model as it is.
        val text = t.text ?: return
        val json = JsonHelper.parse(text)
        val model = ServerShowcaseModel.fromJson(json)
        val wrapper = ShowcaseResponseWrapper(checkNotNull(t.text), model)
        afterDownload(wrapper)
    }

    private fun handleMockShowcaseVersionLoaded(t: ReadTextTask) {
        val text = t.text ?: return
        val json = JsonHelper.parse(text)
        val model = ServerShowcaseVersionModel.fromJson(json)
        afterVersionDownload(checkNotNull(model.versionTimestamp))
    }

    internal fun read() {
        // Already in memory, so the decision is made at once without reading the database.
        if (repository.showcaseModel.isLoaded) {
            p(LOG_TAG, "read: model already loaded from cache")
            afterRead()
            return
        }
        p(LOG_TAG, "read: waiting for cache load")
        // The wait task keeps this composite task unfinished until the repository reports the
        // read; afterRead can then add download tasks before done() releases it.
        val cacheWaitTask = WaitScreenTask()
        repository.readShowcaseDatabase()
        repository.onReadShowcaseFinished.add {
            afterRead()
            cacheWaitTask.done()
        }
        add(cacheWaitTask, false, "successive")
    }

    private fun updateLandscapeServerInfos(serverShowcaseModel: ServerShowcaseModel) {
        for (group in serverShowcaseModel.groups) {
            group.landscapes.forEachIndexed { index, item ->
                val showcaseLandscape = item as ShowcaseLandscapeModel
                val fullId = LandscapeServer.resolvePhotoLandscapeId(showcaseLandscape.id.toString())
                var info = LandscapeInfoCollection.getOrNull(fullId)
                if (info == null) {
                    info = LandscapeInfo(fullId)
                }
                var serverInfo = info.getServerInfo()
                if (serverInfo == null) {
                    serverInfo = ServerLandscapeInfo()
                }
                // Elvis binds tighter than &&, so this is (own flag, or index > 0 when the flag is
                // null) and the group flag: in a premium group with null flags item 0 is free and
                // item 1 premium; in a non-premium group every item is free.
                serverInfo!!.isPremium = showcaseLandscape.isPremium() ?: (index > 0) && group.isPremium()

                info.setServerInfo(serverInfo)
                // register the landscape if the collection does not have it yet
                if (LandscapeInfoCollection.getOrNull(fullId) == null) {
                    LandscapeInfoCollection.put(info)
                }
                info.invalidateAll()
                info.apply()
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        // The run guard is cleared on every finish, including error finishes, so a later instance
        // can start.
        ourAssertIsRunning = false
        if (isSaveRequired) {
            repository.writeAsync()
        }
        super.doFinish(e)
    }

    override fun doInit() {
        AppContext.assertInitialized()
        p(LOG_TAG, "RequestShowcaseTask.doInit(): forced=$forceVersionCheck")
        // Only one instance may run at a time in the process; a second doInit before doFinish
        // throws IllegalStateException.
        check(!ourAssertIsRunning) { "Already running" }
        ourAssertIsRunning = true
        read()
    }

    companion object {
        const val LOG_TAG = "LoadShowcaseTask"

        private var ourAssertIsRunning = false
        @JvmField
        var ourShowcaseIntroductionVersionCode = 0
        fun buildCheckVersionUrl(): String {
            // Same endpoint as the full showcase plus version_only=true; handleDownloadFinish
            // reads versionTimestamp from its response.
            val builder = StringBuilder(LandscapeServer.URL + "/api/showcase").append("?version_only=true")
            return builder.toString()
        }

        fun buildShowcaseUrl(): String {
            val builder = StringBuilder(LandscapeServer.URL + "/api/showcase")
            return builder.toString()
        }
    }
}
