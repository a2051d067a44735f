/*
 * Holds debug entry points for MainFragment: a test panel toggle, task and location-loading checks
 * gated on DebugFlags.showDebugToasts, and shortcuts that open a guide, a landscape page or link,
 * or the organizer scrolled to one landscape. The location check retries through an AutoRepeater.
 * The error handler stores the event handle, and each repeat completes that handle. The weather
 * check starts three loads of one request, the second after a DelayTask.
 */
package app.main

import common.AutoRepeater
import app.core.DebugFlags
import guide.AndroidGuideController
import guide.GuideSettings
import java.util.HashMap
import app.location.LocationIds
import app.location.LocationInfoLoadTask
import app.location.ServerLocationInfoRequest
import app.debug.Log
import rs.core.log
import rs.core.task.DelayTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import app.core.LocationIdResolver
import app.weather.WeatherRequest
import weather.cache.WeatherCacheRecordLoadTask
import app.preload.AppWindow
import yo.app.R

class TestController(private val fragment: MainFragment) {
    private val model: AppWindow
        get() = fragment.win

    private var testCode = 3143256

    fun onResume() {
    }

    /**
     * Shows the test panel (TestFragment) over the main screen, or hides it when it is shown.
     */
    fun toggle() {
        val fragmentManager = fragment.childFragmentManager
        val panel = fragmentManager.findFragmentById(R.id.test_fragment_container)
        if (panel != null) {
            fragmentManager.beginTransaction().remove(panel).commit()
        } else {
            fragmentManager.beginTransaction().add(R.id.test_fragment_container, TestFragment()).commit()
        }
    }

    private fun doNothing() {
    }

    /**
     * Both calls run only under DebugFlags.showDebugToasts; the finish log is written either way.
     */
    fun runTests() {
        if (DebugFlags.showDebugToasts) {
            runTasksTest()
            model.onReady.add { doNothing() }
        }
        Log.w("TestController", "test: finished!")
    }

    fun runLocationTest() {
        if (!DebugFlags.showDebugToasts) {
            return
        }
        startLocationTest("1608258")
    }

    private fun startLocationTest(locationId: String?) {
        var locationId = locationId
        // A null id falls back to one given by LocationIds.resolve.
        locationId = locationId ?: LocationIds.resolve("1613491")
        val request = ServerLocationInfoRequest(locationId)
        request.clientItem = "test"
        val task = LocationInfoLoadTask(request)
        task.setUserCanRetryAfterError(true)
        val autoRepeater = AutoRepeater { retryAutoRepeat() }
        // The error handler consumes the event and starts the repeater; the finish handler turns
        // the repeater off.
        task.onErrorSignal.add { onLocationError(autoRepeater, it) }
        task.onFinishSignal.add { logLocationResult(task, autoRepeater, it) }
        task.start()
    }

    private var taskHandle: TaskEvent.Handle? = null
    private fun retryAutoRepeat() {
        // Completes the handle that onLocationError stored, and throws IllegalStateException if no
        // error has stored one yet.
        checkNotNull(taskHandle).complete(true, false)
    }

    private fun onLocationError(
        autoRepeater: AutoRepeater,
        it: TaskEvent
    ) {
        // A later error overwrites the stored handle, so a retry completes only the latest event.
        taskHandle = it.handle
        it.consume()
        autoRepeater.setEnabled(true)
        autoRepeater.start()
    }

    private fun logLocationResult(
        task: LocationInfoLoadTask,
        autoRepeater: AutoRepeater,
        it: TaskEvent
    ) {
        // When the task neither succeeded nor has an error, nothing is logged, but the repeater is
        // still disabled.
        if (task.isSuccess) {
            log("LocationInfo loaded, result...\n${task.locationInfo}")
        } else if (task.error != null) {
            log("LocationInfo error=" + task.error)
        }
        autoRepeater.setEnabled(false)
    }

    private fun runTasksTest() {
        // t1 and t3 start at once and t2 starts only when delayTask finishes, all three with the
        // same request.
        val t1: Task2 = WeatherCacheRecordLoadTask(WeatherRequest("498817", "current", null))
        t1.setName("t1")
        val t2 = WeatherCacheRecordLoadTask(WeatherRequest("498817", "current", null))
        t2.setName("t2")
        val t3: Task2 = WeatherCacheRecordLoadTask(WeatherRequest("498817", "current", null))
        t3.setName("t3")
        t1.start()
        val delayTask: Task2 = DelayTask(100)
        // The lambda ends with Unit to match the callback's return type.
        delayTask.setOnFinishCallbackFun { e: TaskEvent ->
            startSecondTask(t2, e)
            Unit
        }
        delayTask.start()
        t3.start()
    }

    private fun startSecondTask(t2: WeatherCacheRecordLoadTask, it: TaskEvent) {
        t2.start()
    }

    /*
     * MainFragment's names for the tests.
     */
    fun onAppReady() = runTests()

    fun testLandscapeCard() = openAppPage()

    fun testOpenComment() = openLandscapeLink()

    fun testOrganizerScroll() = openScrollTest()

    fun openGuide() {
        // The cast throws ClassCastException if the window's guide controller is another type.
        val guide = fragment.win.guideController() as AndroidGuideController
        val guideSettings = GuideSettings(guide)
        guideSettings.forceShow = true
        guideSettings.setFullScreen(true)
        guideSettings.setSkipable(true)
        guide.start(guideSettings)
    }

    fun openAppPage() {
        fragment.landscapeCardController.openPage("com.example.ocean", null)
    }

    fun openLandscapeLink() {
        val link =
            "http://landscape." + LocationIdResolver.getServerDomain() + "/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.landscapeCardController.openLink(link)
    }

    fun openScrollTest() {
        // The link is built from the server domain and this id. The two extras ask the organizer
        // to scroll to that landscape and to the middle.
        val landscapeId = 2866
        val base = "http://landscape." + LocationIdResolver.getServerDomain()
        val link = "$base/l/$landscapeId"
        val args = HashMap<String, Any?>()
        args["extra_scroll_to_landscape"] = link
        args["extra_scroll_to_middle"] = true
        // Called before opening, as LandscapeOrganizerController.openLandscapeOrganizer does for
        // its own opens.
        fragment.onBeforeNativeWindowOpen()
        fragment.win.openLandscapeOrganizer(link, args)
    }
}
