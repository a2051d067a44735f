/*
 * Shows the loading state of the nest's current landscape content as a status caption, a progress
 * bar and a retry button inside a padded linear layout. While on stage it listens to the content
 * task's start, progress, error and finish signals, and moves those listeners to the new task
 * whenever the nest reports a landscape change. updateLayout derives the caption, progress, retry
 * visibility and panel visibility from the task's error and running state. After an error it
 * listens to NetworkState and reactivates the landscape with force once a connection is reported;
 * the retry button does the same at once.
 */
package landscape.ui

import assets.UiAssets
import app.core.DebugFlags
import common.LoadingController
import platform.Settings
import app.locale.ErrorMessages as Localization
import layout.LinearLayout
import app.logging.AppLogger
import network.NetworkState
import rs.core.MpLogger
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.formatStackTrace
import rs.core.task.LandscapeContentTask
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.AppStage
import rs.lib.mp.ui.ContainerPanel
import rs.lib.mp.ui.LayoutContainer
import landscape.LandscapeContent
import app.landscape.LandscapeNest
import landscape.LandscapeChangeEvent as LandscapeSwap
import widget.ProgressBar2
import widget.UiButton

abstract class LandscapePanel constructor(landscapeNest: LandscapeNest) :
    ContainerPanel(LayoutContainer(buildLayout(checkNotNull(landscapeNest.stage)))) {
    /**
     * When true, updateLayout hides the whole panel whatever the status; the retry button's own
     * visibility still follows the error. It takes effect at the next updateLayout.
     */
    protected var forceHidden = false
    /**
     * Built with contentCallback; reset on retry, on finish and on a landscape change, and told to
     * show its error only while the network is connected.
     */
    protected var loadingController: LoadingController
    /**
     * Replaced only in landscapeChangeHandler, and only after the listeners have been moved off
     * the old task, because every handler reads its task through this field.
     */
    private var landscape: LandscapeContent
    /**
     * Handed to the LoadingController; it reactivates the landscape without force, and only if the
     * current task holds an error.
     */
    private val contentCallback: () -> Unit = {
        if (landscape.task.error != null) {
            applyContentState(force = false)
        }
    }
    private val retryListener = object : EventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            onRetry(value)
        }
    }
    private val statusText: UiButton
    private val progressBar: ProgressBar2
    private val retryButton: UiButton
    /**
     * The four task listeners are kept as fields so that the exact instances added in doStageAdded
     * or on a landscape change can be removed later.
     */
    private val startHandler: (TaskEvent) -> Unit
    private val progressListener: EventListener<Event>
    private val errorListener: EventListener<TaskEvent>
    private val finishListener: EventListener<TaskEvent>
    private val landscapeNest = landscapeNest
    /**
     * Guards the NetworkState subscription so onConnectionChange is added at most once and removed
     * only if added; each removal path clears this flag first.
     */
    private var connectionListening = false
    private val landscapeChangeHandler: (LandscapeSwap) -> Unit

    init {
        landscape = landscapeNest.landscape
        loadingController = LoadingController(contentCallback)
        name = "landscapePanel"
        val stage = checkNotNull(landscapeNest.stage)
        val size = stage.metrics
        val e1 = size.scale

        val currentTheme = checkNotNull(size.theme)
        // A non-interactive button used as a text label, hidden until updateLayout gives it an
        // error or loading message.
        statusText = run {
            val b = UiButton()
            b.name = "RsButtonTransparent"
            b.alphaProperty = "alpha"
            b.colorProperty = "color"
            b.interactive = false
            b.initialize()
            val textFormat = b.textFormat
            textFormat.setColor(currentTheme.textColor)
            b.isVisible = false
            checkNotNull(contentContainer).addChild(b)
            b
        }

        progressBar = run {
            val o = ProgressBar2()
            o.setFillColor(16777215)
            o.setBackgroundColor(16777215)
            o.setFillAlpha(0.8f)
            o.setBackgroundAlpha(0.2f)
            // Sizes are multiplied by the stage scale: at scale 2 the bar is 16 high, and the
            // retry button below is 88 by 88.
            o.height = 8 * e1
            checkNotNull(contentContainer).addChild(o)
            o
        }

        retryButton = run {
            val b = UiButton()
            b.name = "RsButtonTransparent"
            b.alphaProperty = "alpha"
            b.colorProperty = "color"
            b.initialize()
            val textFormat1 = b.textFormat
            textFormat1.setColor(currentTheme.textColor)
            val textFormat2 = b.textFormat
            textFormat2.setCaption(Localization.translate("Retry"))
            b.setAlignment(2)
            if (Settings.isLargeText()) {
                b.setBold(true)
            }
            b.isEnabled = true
            b.clickSignal.addListener(retryListener)
            b.icon = UiAssets.instance.uiPack.getIcon("reload")
            var f1 = 0 * e1
            b.pivotX = f1
            f1 = 0 * e1
            b.pivotY = f1
            f1 = 44 * e1
            b.width = f1
            f1 = 44 * e1
            b.height = f1
            b.isVisible = false
            checkNotNull(contentContainer).addChild(b)
            b
        }

        loadingController.debugName = "LandscapePanel, stage=" + stage.name
        // Shows the loading controller only if it is not already shown, then refreshes the layout.
        startHandler = { _: TaskEvent ->
            if (!loadingController.isShown()) {
                loadingController.show()
            }
            updateLayout()
        }
        progressListener = object : EventListener<Event> {
            override fun onEvent(value: Event) {
                onProgress(value)
            }
        }
        errorListener = object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onError(value)
            }
        }
        finishListener = object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onFinish(value)
            }
        }
        // Detaches the four listeners from the previous content's task, deactivates that content
        // with force if it is active, then attaches them to the next task. It throws if there is
        // no next content. It must assign landscape before calling updateLayout, because
        // updateLayout reads the task through that field.
        landscapeChangeHandler = { e: LandscapeSwap ->
            val previous = e.previous
            var contentTask: LandscapeContentTask
            if (previous != null) {
                contentTask = previous.task
                contentTask.onStartSignal.remove(startHandler)
                contentTask.onProgressSignal.removeListener(progressListener)
                contentTask.onErrorSignal.removeListener(errorListener)
                contentTask.onFinishSignal.removeListener(finishListener)

                if (previous.isActive()) {
                    previous.setActive(false, true)
                }
            }
            val newLandscape = e.next
            if (newLandscape == null) {
                throw IllegalStateException("Required value was null.")
            } else {
                contentTask = newLandscape.task
                contentTask.onStartSignal.add(startHandler)
                contentTask.onProgressSignal.addListener(progressListener)
                contentTask.onErrorSignal.addListener(errorListener)
                contentTask.onFinishSignal.addListener(finishListener)
                this.landscape = newLandscape
                loadingController.reset()
                // Content whose task has already failed is reactivated with force at once, just as
                // a retry would.
                if (contentTask.error != null) {
                    applyContentState(force = true)
                }
                updateLayout()
            }
        }
    }

    /**
     * Resets the loading controller before the forced activation, so the attempt starts from a
     * clean loading state.
     */
    private fun onRetry(value: UiButton) {
        loadingController.reset()
        applyContentState(force = true)
    }

    /**
     * Acts only on a connected state. It unsubscribes itself, so one reconnect triggers one retry,
     * and defers the forced activation through the stage's thread controller.
     */
    private fun onConnectionChange() {
        if (NetworkState.isConnected) {
            if (connectionListening) {
                connectionListening = false
                NetworkState.connectionSignal.remove(::onConnectionChange)
            }
            checkNotNull(stage).threadController.post {
                applyContentState(force = true)
            }
        }
    }

    /**
     * Retry, reconnect, a landscape change and stage addition pass force true; only
     * contentCallback passes false.
     */
    private fun applyContentState(force: Boolean) {
        val p = this.landscape
        p.setActive(true, force)
        updateLayout()
    }

    /**
     * The task comes from this.landscape, while the caption's manifest name comes from the nest's
     * landscape info.
     */
    private fun updateLayout() {
        val contentTask = landscape.task
        val contentRecordPair = this.landscapeNest
        var landscape = contentRecordPair.landscape
        val stage = contentRecordPair.stage
        if (stage == null) {
            throw IllegalStateException("Required value was null.")
        } else {
            val e1 = stage.metrics.scale
            val textLayout = checkNotNull(statusText.textLayout)
            // Wrap width is the screen width less 20 scaled units, for example 1080 - 40 = 1040 at
            // scale 2.
            textLayout.setMaxWidth(Settings.screenWidth - 20 * e1)
            var error = contentTask.error
            var landscapeInfo = landscape.info
            val manifest = if (landscapeInfo != null) landscapeInfo.manifest else null
            var caption = manifest?.name

            // True when the status text has a message, which is either an error or loading while
            // the task is running.
            var _visible = false
            if (error != null) {
                _visible = true
                var s = Localization.translate("Landscape")
                if (caption != null) {
                    s = s + " \"" + Localization.translate(caption) + "\""
                }
                var msg = error.userMessage
                // trimIndent drops the blank first and last lines and the 20-space indent. For a
                // manifest named Forest this gives 'Landscape "Forest"' then the translated
                // message on a second line; with no message it gives 'Landscape "Forest" Error'.
                if (msg != null) {
                    s =
                        ("\n                    " + s + "\n                    " + Localization.translate(
                            msg
                        ) + "\n                    ").trimIndent()
                } else {
                    s = s + " " + Localization.translate("Error")
                }

                statusText.setText(s)
            } else if (contentTask.isRunning) {
                _visible = true
                statusText.setText(Localization.translate("Loading landscape..."))
            }
            statusText.isVisible = _visible
            // The bar shows only while the task runs without an error.
            var visible = contentTask.isRunning && error == null
            progressBar.isVisible = visible

            // For example, 30 of 120 units gives 0.25 and so 25; 0 of 0 gives NaN, which is shown
            // as 0.
            val t = contentTask.units.toFloat() /
                    contentTask.totalUnits
            val progress = t.let { if (java.lang.Float.isNaN(it)) 0.0f else it } * 100
            progressBar.setProgress(progress)
            // From here on, visible means retry visibility: the button shows whenever the task
            // holds an error.
            visible = error != null
            // An error with no errorEvent is treated as an inconsistent task. The message collects
            // the finished flag, the landscape, the error's construction stack and a limited log
            // dump.
            if (error != null && contentTask.errorEvent == null) {
                val finished = contentTask.isFinished
                landscape = this.landscape
                val stackTrace = formatStackTrace(error.constructionStack)

                val logDump = MpLogger.buildLimitedLog()
                val m = (
                    "\n                    " +
                            "error=" + error + ", contentTask.isFinished()=" + finished + ", landscape=" + landscape + ", error.constructionStack...\n" +
                            "                    " + stackTrace + "\n" +
                            "                    log...\n" +
                            "                    " + logDump + "\n                    "
                ).trimIndent()

                // Debug builds fail fast, release builds only report the problem
                if (DebugFlags.enabled) {
                    throw IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, " + m)
                }
                DebugFlags.log("LandscapePanel, contentTask.getErrorEvent() is null", m)
            }

            retryButton.isVisible = visible
            // forceHidden wins; otherwise the panel is visible exactly when the status text is.
            if (this.forceHidden) {
                visible = false
            } else {
                visible = _visible
            }

            isVisible = visible
            // Invalidating and then validating relays out the children right away with the new
            // visibilities and text.
            invalidate()
            validate()
        }
    }

    /**
     * Updates only the bar, using the same units-to-percent formula and NaN guard as updateLayout.
     */
    private fun onProgress(e: Event) {
        val contentTask = landscape.task
        val progress = (contentTask.units.toFloat() / contentTask.totalUnits).let {
            if (java.lang.Float.isNaN(
                    it
                )
            ) 0.0f else it
        } * 100
        progressBar.setProgress(progress)
    }

    private fun onError(e: TaskEvent) {
        // The connection listener is synced first, so a failed task is already waiting for a
        // reconnect before anything can throw below.
        syncConnectionState()
        var contentTask = landscape.task
        if (contentTask.error != null) {
            if (contentTask.errorEvent == null) {
                val error = contentTask.error
                val finished = contentTask.isFinished
                throw IllegalStateException("contentTask.getErrorEvent() is null, error=" + error + ", contentTask.isFinished()=" + finished)
            }

            // Offline errors skip showError and wait for the connection signal to retry instead.
            if (NetworkState.isConnected) {
                loadingController.showError()
            }
        }
        updateLayout()
    }

    /**
     * Checks the thread, resets loading and drops any connection subscription, even one that
     * syncConnectionState just added for an error. Cancelled tasks return without a layout update,
     * so the current visibility is left as it is.
     */
    private fun onFinish(e: TaskEvent) {
        syncConnectionState()
        var contentTask = landscape.task
        threadController.checkThread()
        loadingController.reset()
        if (connectionListening) {
            connectionListening = false
            NetworkState.connectionSignal.remove(::onConnectionChange)
        }
        if (contentTask.isCancelled) {
            return
        }
        updateLayout()
    }

    /**
     * Keeps the NetworkState subscription matching whether the current task holds an error: it
     * subscribes on an error and unsubscribes otherwise.
     */
    private fun syncConnectionState() {
        val contentTask = landscape.task
        if (contentTask.error != null) {
            if (!connectionListening) {
                connectionListening = true
                NetworkState.connectionSignal.add(::onConnectionChange)
            }
        } else if (connectionListening) {
            connectionListening = false
            NetworkState.connectionSignal.remove(::onConnectionChange)
        }
    }

    override fun doDispose() {
        loadingController.dispose()
        if (connectionListening) {
            connectionListening = false
            NetworkState.connectionSignal.remove(::onConnectionChange)
        }
        super.doDispose()
    }

    /**
     * A failed task that is still running is reactivated with force; a failed task that is not
     * running is only logged. The panel is hidden before updateLayout, which then decides its
     * visibility.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        syncConnectionState()
        val contentTask = landscape.task
        val error = contentTask.error

        if (error != null) {
            if (contentTask.isRunning) {
                applyContentState(force = true)
            } else {
                AppLogger.error(
                    IllegalStateException(
                        "contentTask.getError() != null, but task not running, contentTask.getError()=" +
                                error
                    )
                )
            }
        }

        landscapeNest.landscapeChangeSignal.add(landscapeChangeHandler)
        contentTask.onStartSignal.add(startHandler)
        contentTask.onProgressSignal.addListener(progressListener)
        contentTask.onErrorSignal.addListener(errorListener)
        contentTask.onFinishSignal.addListener(finishListener)
        this.isVisible = false

        updateLayout()
    }

    /**
     * Undoes doStageAdded and also deactivates the landscape with force, so the content does not
     * stay active while the panel is off stage.
     */
    override fun doStageRemoved() {
        super.doStageRemoved()

        landscapeNest.landscapeChangeSignal.remove(landscapeChangeHandler)
        val currentTask = landscape.task
        currentTask.onStartSignal.remove(startHandler)
        currentTask.onProgressSignal.removeListener(progressListener)
        currentTask.onErrorSignal.removeListener(errorListener)
        currentTask.onFinishSignal.removeListener(finishListener)
        if (connectionListening) {
            connectionListening = false
            NetworkState.connectionSignal.remove(::onConnectionChange)
        }
        if (landscape.isActive()) {
            landscape.setActive(false, true)
        }
    }

    companion object {
        /**
         * This sits in the companion because the superclass constructor needs the layout before
         * instance initialisation runs. Padding is 4 scaled units, for example 8 at scale 2.
         */
        private fun buildLayout(stage: AppStage): LinearLayout {
            val s = stage.metrics.scale
            val layout = LinearLayout()
            layout.setOrientation(5)
            layout.setPadding(4 * s)
            return layout
        }
    }
}
