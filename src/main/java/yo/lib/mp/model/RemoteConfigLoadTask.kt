/*
 * Composite task that loads remote config with the given defaults locator and marks it loaded when
 * done. It then adds a download of fresh config when one is required. Both children are added with
 * "successive". The download waits 3000 ms when config was never downloaded before. Only that
 * delayed case also calls forceUpdate afterwards.
 */
package yo.lib.mp.model

import app.core.DebugFlags
import rs.core.task.CompositeTask
import rs.core.task.DelayTask
import rs.core.task.Task2
import locator.XmlLocator as DefaultsXmlLocator

class RemoteConfigLoadTask(private val defaultsXmlLocator: DefaultsXmlLocator) : CompositeTask() {

    override fun doInit() {
        var model = YoModel
        var service = model.remoteConfig.service
        service.setDebugMode(DebugFlags.isEnabled)
        var loadTask = service.createLoadTask(defaultsXmlLocator)
        // The loaded flag is set only when the load child finishes.
        loadTask.setOnFinishCallbackFun { YoModel.remoteConfig.loaded = true }
        add(loadTask, true, "successive")
        // No download child is added when none is required.
        if (!model.remoteConfig.isDownloadRequired) return

        var downloadTask = model.remoteConfig.createDownloadTask()
        var delayMs = if (model.remoteConfig.wasDownloaded) 0L else 3000L
        var delayTask = DelayTask(delayMs, downloadTask)
        // Only the delayed first download gets the forceUpdate callback.
        if (delayMs != 0L) {
            delayTask.onFinishCallback = Task2.FinishCallback {
                YoModel.remoteConfig.forceUpdate()
            }
        }

        add(delayTask, true, "successive")
    }
}
