/*
 * Drives a two-state vertical swipe panel for the landscape HUD. A controller built in the
 * constructor moves it, and its start, position and completion events feed the screen's
 * transition, alpha and interactivity. Each position change floors the offset into the panel's y
 * and turns it into a 0..1 progress that fades the screen. On completion the settled state becomes
 * the HUD visibility, which is written on the main thread into the panel model and saved options,
 * and then the end events fire. Input is attached to the controller separately through
 * setInteractive2, and disposal removes the listeners before detaching.
 */
package app.landscape.hud

import app.control.Control
import app.core.AppContext
import rs.lib.mp.pixi.DisplayObject
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import swipe.CategoriesViewModel
import swipe.SwipeEvent
import yo.core.options.Options
import yo.lib.mp.model.options.UiOptions
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class HudSwipePanel(
    private val screen: LandscapeHudView
) : Control() {
    var swipeEndEvent = ObservableValue<Unit?>()
    var transitionEndEvent = ObservableValue<Unit?>()

    private val swipeStartListener: EventListener<SwipeEvent> = object : EventListener<SwipeEvent> {
        override fun onEvent(value: SwipeEvent) {
            animating = true
            val progress = progressFromY(y)
            // The flag is true when the state is 0, and it is inverted for a toggle swipe.
            val expanded = if (value.isToggle()) !isCollapsed else isCollapsed
            screen.beginTransition(progress, expanded)
        }
    }

    private val swipeProgressListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val value = swipeController.getPosition()
            applyY(value)
        }
    }

    private val swipeEndListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            screen.updateInteractivity(progress)
            // State 0 is read as the HUD being shown, and the same value marks the controller
            // open.
            val hudVisible = swipeController.getState() == 0
            swipeController.isOpen = hudVisible
            // The visibility and option writes are deferred to the main thread and skipped if the
            // panel was disposed in between, so the end events below are dispatched before these
            // writes happen.
            AppContext.getMainThread().post {
                if (!isDisposed) {
                    screen.view.panelModel.isPrimaryVisible = hudVisible
                    val hud = UiOptions.hud
                    if (hud.isVisible != hudVisible) {
                        hud.isVisible = hudVisible
                        if (hudVisible) {
                            Options.setHudRevealed(true)
                        } else {
                            Options.setHudHidden(true)
                            val context = screen.view.mode
                            // The hint is offered only when the HUD becomes hidden, the view's
                            // mode is 1 and the hint has not been shown yet.
                            if (context == 1 && !Options.isHudHintShown()) {
                                screen.view.actions.showHudHint()
                            }
                        }
                    }
                }
            }
            animating = false
            swipeEndEvent.dispatch(null)
            transitionEndEvent.dispatch(null)
        }
    }

    lateinit var swipeController: CategoriesViewModel
        private set

    private var animating = false
    private var visibilityPending = false

    val swipeHeight: Float
        get() = swipeController.getDistance()

    val isCollapsed: Boolean
        get() = swipeController.getState() == 0

    val isAnimating: Boolean
        get() = animating

    // Maps the panel's offset to a 0..1 progress, 1 being fully shown
    private fun progressFromY(y: Float): Float {
        // Example: with distance 400, y -100 gives 1 - 0.25 = 0.75; y 0 or above gives 1, and y
        // -400 or below gives 0.
        return 1 - min(1F, max(0F, -y / swipeController.getDistance()))
    }

    private var progress = 0F

    init {
        setInteractive(true)
        // This sets up two states along axis 1, 400 units apart, with zero extra offsets, a
        // duration of 200 and no overshoot; setSwipeHeight later replaces the distance.
        swipeController = CategoriesViewModel().also { c ->
            c.setAxis(1)
            c.getOnStart().add(swipeStartListener)
            c.onPositionChange.add(swipeProgressListener)
            c.getOnComplete().add(swipeEndListener)
            c.direction = 1
            c.setStateCount(2)
            c.setDistance(400F)
            c.setMinOffset(0F)
            c.setMaxOffset(0F)
            c.setDuration(200)
            c.setOvershootEnabled(false)
        }
    }

    private fun applyY(y: Float) {
        // Position updates that arrive before the panel is on a stage are dropped, which leaves y
        // and progress unchanged.
        if (stage == null) return
        // Only the drawn y is floored; progress is computed from the unrounded value.
        super.setY(floor(y))
        progress = progressFromY(y)
        screen.applyGlobalAlpha(progress)
    }

    fun snapToStart() {
        swipeController.animateTo(0)
    }

    fun setExpanded(value: Boolean) {
        // State 0 matches what the completion listener treats as visible, and isOpen is set the
        // same way it sets it.
        swipeController.setState(if (value) 0 else 1)
        swipeController.isOpen = value
    }

    override fun hitTest(globalX: Float, globalY: Float): DisplayObject? {
        val hit = super.hitTest(globalX, globalY)
        return if (hit != null) {
            // Hits at or below the swipe distance in global y are discarded, so the panel only
            // catches touches in its top band.
            if (globalY < swipeHeight) hit else null
        } else null
    }

    fun animateVisible(value: Boolean) {
        val density = requireStage().uiManager.dpiScale
        // A second call while a visibility animation is pending is ignored, even if it asks for
        // the opposite value.
        if (visibilityPending) return
        visibilityPending = true
        // isVisible takes the requested value only when that animation's completion fires.
        swipeController.getOnComplete().addOnce(object : EventListener<Any?> {
            override fun onEvent(event: Any?) {
                visibilityPending = false
                isVisible = value
            }
        })
        if (value) {
            // The panel is made visible before animating so the slide-in is seen; when hiding, it
            // stays visible until the slide-out ends.
            isVisible = true
            swipeController.animateTo(swipeController.getState())
        } else {
            // Hiding moves the panel to -340 scaled by dpiScale; at a scale of 2 that is -680.
            swipeController.animateToPosition(-340 * density)
        }
    }

    fun setSwipeHeight(value: Float) {
        // An equal distance skips the refresh.
        if (swipeController.getDistance() == value) return
        swipeController.setDistance(value)
        swipeController.refresh()
    }

    private var interactive = false

    fun setInteractive2(value: Boolean) {
        // Repeated calls with the same value do nothing, so attach and detach always alternate.
        if (interactive == value) return
        interactive = value
        if (value) {
            swipeController.attach(this)
        } else {
            swipeController.detach()
        }
    }

    override fun doDispose() {
        // The listeners come off the controller first, then it is detached from this panel, and
        // base disposal runs last.
        val controller = swipeController
        controller.getOnStart().remove(swipeStartListener)
        controller.onPositionChange.remove(swipeProgressListener)
        controller.getOnComplete().remove(swipeEndListener)
        setInteractive2(false)
        super.doDispose()
    }
}
