/*
 * Loads the host at startup as a composite task. It first runs the options load, then a wait
 * screen, the model load and host initialisation in sequence, next to the location-info database
 * load and the showcase task. When the host-init step finishes, a listener initialises the model,
 * appends the startup tasks built by InitTaskBuilder and schedules the showcase-version and
 * weather-cache-purge workers. doInit may run only once per process, guarded by a companion flag.
 */
package app.host

import app.core.AppContext
import app.showcase.ShowcaseTask
import app.startup.InitTaskBuilder
import app.tasks.Host
import app.location.LocationInfoDbLoadTask
import app.locale.ErrorMessages
import rs.core.RsError
import rs.core.task.CompositeTask
import rs.core.task.LambdaTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import rs.core.task.WaitScreenTask
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.WeatherCachePurgeWorker
import yo.host.worker.WorkerScheduler
import yo.lib.mp.model.YoModel

class HostLoadTask : CompositeTask() {
    private val locationCache = LocationCacheManager()

    override fun doInit() {
        setCancellable(false)
        // The flag lives in the companion object, so a second HostLoadTask in the same process
        // also throws here.
        if (doInitCalled) {
            throw IllegalStateException("HostLoadTask.doInit() already seen")
        }
        doInitCalled = true

        // An error recorded while the app context was set up ends the task with a generic error
        // before any child task is added.
        if (AppContext.initError != null) {
            errorFinish(RsError("error", ErrorMessages.get("Error")))
            return
        }

        val mainGroup = CompositeTask()
        add(mainGroup, true)

        mainGroup.addOrNot(YoModel.options.loadTask, true)

        // buildInitTasks runs as a step of mainGroup after the options load, but it adds its tasks
        // to this outer task, not to mainGroup.
        mainGroup.add(LambdaTask { buildInitTasks(this) }, true, "successive")

        add(LocationInfoDbLoadTask())

        WorkerScheduler.schedule(AppContext.instance.context)

        add(ShowcaseTask())
    }

    override fun doChildFinish(childTask: Task2) {
    }

    private val finishListener = object : Task2.OnFinishListener {
        override fun onFinish(event: TaskEvent) {
            if (event.task.isCancelled()) {
                // The host-init step is not expected to be cancelled, and doInit marks this task
                // as not cancellable.
                throw IllegalStateException("Host.LoadTask cancelled")
            }

            val host = Host.instance
            val model = host.model
            model.initialize()
            onLoadFinished(this@HostLoadTask)
            CheckShowcaseVersionWorker.schedule(host.context)

            WeatherCachePurgeWorker.schedule(host.context)
        }
    }

    private fun addStartupTasks() {
        val list = CompositeTask()
        InitTaskBuilder().build(list)
        add(list)
    }

    companion object {
        private var doInitCalled = false

        private fun onLoadFinished(ht: HostLoadTask) {
            ht.addStartupTasks()
        }

        private fun buildInitTasks(ht: HostLoadTask) {
            val waitTask = WaitScreenTask()
            waitTask.start()
            ht.add(waitTask)

            ht.addOrNot(YoModel.loadTask, false, "successive")

            val task = LambdaTask { initHost(ht) }
            ht.add(task, false, "successive")
            // Attaching the listener to the init step makes model initialisation and the startup
            // tasks follow host initialisation.
            task.onFinishCallback = ht.finishListener

            waitTask.done()
        }

        private fun initHost(ht: HostLoadTask) {
            val host = Host.instance
            host.initWithModel(ht.locationCache)
        }
    }
}
