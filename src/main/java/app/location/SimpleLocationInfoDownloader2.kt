/*
 * Starts one foreground LocationInfoLoadTask per requested location and adds a "_w" suffix to the
 * request's client item. Each task stays in tasks, which holds a reference while it runs, until
 * its finish callback removes it.
 */
package app.location

import rs.core.task.Task2
import rs.core.task.TaskEvent
import app.location.LocationDownloader

class SimpleLocationInfoDownloader2 : LocationDownloader() {
    override fun startDownload(
        locationId: String,
        clientItem: String,
    ) {
        val request =
            ServerLocationInfoRequest(
                locationId,
            )
        request.background = false
        request.clientItem = clientItem + "_w"
        val task = LocationInfoLoadTask(request)
        task.name = "SimpleLocationInfoDownloader"
        task.setOnFinishCallbackFun { e -> removeFinishedTask(task, e) }
        this.tasks.add(task)
        task.start()
    }

    private val tasks: MutableList<LocationInfoLoadTask> = ArrayList<LocationInfoLoadTask>()

    private fun removeFinishedTask(
        task: LocationInfoLoadTask,
        e: TaskEvent,
    ) {
        tasks.remove(task)
    }
}
