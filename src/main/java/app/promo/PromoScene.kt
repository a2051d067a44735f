/*
 * Base for a promo scene that starts paused, runs the subclass setup, then waits through four
 * chained deferral rounds before stamping its start time and switching play on. Separately,
 * setUpScene can call beginWithStation, which can open a landscape and then wait until it has
 * finished and is no longer loading. It then plays the landscape animation and hands over to
 * startPlayback. The two chains are independent, so the order of startPlayback and the final
 * setPlay(true) depends on how long the landscape takes.
 */
package app.promo

import landscape.LandscapeContent
import rs.core.event.EventListener
import rs.core.event.SignalListener
import rs.core.task.TaskEvent
import rs.core.thread.Deferrer
import rs.core.thread.Threads
import script.TimedScript

abstract class PromoScene(controller: PromoController) : TimedScript() {

    protected var controller: PromoController
    protected var sceneStartTime: Float = 0.0f
    private var stationName: String? = null
    private var landscapeAnimation = "daySwipe"

    init {
        this.controller = controller
    }

    override fun start() {
        super.start()
        setPlay(false)
        setUpScene()
        // Playback starts only after several deferred steps.
        val deferrer = Threads.current()?.createDeferrer()?.apply { reset() } ?: error("Required value was null.")
        // Each stage defers the next on the same deferrer, so play resumes only after four
        // successive deferred callbacks; the deferrer is reset at creation and again in stage 1.
        deferrer.defer { scheduleStage1(deferrer) }
    }

    private fun scheduleStage1(deferrer: Deferrer) {
        deferrer.reset()
        deferrer.defer { scheduleStage2(deferrer) }
    }

    private fun scheduleStage2(deferrer: Deferrer) {
        deferrer.defer { scheduleStage3(deferrer) }
    }

    private fun scheduleStage3(deferrer: Deferrer) {
        deferrer.defer { scheduleStage4(deferrer) }
    }

    private fun scheduleStage4(deferrer: Deferrer) {
        deferrer.defer {
            // Wall-clock milliseconds stored as a Float, so subclasses can measure elapsed scene
            // time from it.
            sceneStartTime = System.currentTimeMillis().toFloat()
            setPlay(true)
        }
    }

    /**
     * With a null landscapeId the current landscape is used at once; otherwise waitForLandscape
     * runs only when the opened landscape's task signals finish. The station value is kept for
     * waitForLandscape, which passes it to the weather as the season.
     */
    protected fun beginWithStation(landscapeId: String?, station: String?) {
        val window = controller.window
        stationName = station
        if (landscapeId != null) {
            val landscapeThread = window.openLandscape(landscapeId, true)
            landscapeThread.onFinishSignal.add(object : EventListener<TaskEvent> {
                override fun onEvent(event: TaskEvent) {
                    waitForLandscape()
                }
            })
        } else {
            waitForLandscape()
        }
    }

    private fun waitForLandscape() {
        val window = controller.window
        stationName?.let { station ->
            window.model.momentModel.weather.setSeason(station)
        }
        val view = window.glView.landscapeView
        // The landscape animation is reset before the loading check, so it starts over whether or
        // not the content still has to load.
        view.landscapeController.getAnimation().reset()
        val landscape = view.landscape
        if (landscape.isLoading()) {
            // The listener removes itself on the first ready signal, so beginScene runs once per
            // wait even if onReady fires again.
            landscape.onReady.add(LandscapeReadyListener(landscape))
        } else {
            beginScene()
        }
    }

    private fun beginScene() {
        val view = controller.window.glView.landscapeView
        view.landscape.playAnimation(landscapeAnimation)
        startPlayback()
    }

    protected abstract fun setUpScene()

    protected abstract fun startPlayback()

    private inner class LandscapeReadyListener(private val landscape: LandscapeContent) : SignalListener {
        override fun onEvent() {
            landscape.onReady.remove(this)
            beginScene()
        }
    }
}
