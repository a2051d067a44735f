package yo.lib.mp.window.edit

import assets.UiAssets
import app.core.AppContext
import math.Vector2
import kotlin.math.min
import app.locale.ErrorMessages
import rs.core.event.EventListener
import rs.core.log
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.MotionEvent
import rs.lib.mp.pixi.ColorBox
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.ui.UiButton
import yo.lib.mp.model.landscape.LandscapeTransform

class HorizonPage : GlPage(ErrorMessages.getString("Horizon Level")) {
    private val levelQuad: ColorBox by lazy {
        val result = ColorBox()
        result
    }
    private lateinit var thumb: Sprite
    private var dragStartPoint: Vector2? = null
    private var lastPressPoint: Vector2? = null

    private var minValue: Int = 0

    private val messageLabel: UiButton by lazy {
        val result = UiButton()
        result.name = "message-label"
        result.initialize()
        result.label.text = ErrorMessages.getString("Set horizon level")
        result
    }

    private var oldIsParallaxEnabled = false
    private var oldToFitViewportWidth = false

    private var maxValue = 100

    /**
     * Value is a y position in landContainer-local pixels. The equality check runs before
     * clamping, so an unchanged request skips layout and saving.
     */
    var value: Int = 0
        set(value) {
            if (field == value) return
            field = value
            if (field < minValue) field = minValue
            if (field > maxValue) field = maxValue
            layout()
            // Stored unscaled. For example, at a view scale of 0.5, a value of 300 is saved as a
            // horizon level of 600.
            val home = field / landscape.view.scale
            val info = checkNotNull(landscape.info)
            val manifest = info.manifest
            // The manifest change and apply run on the app thread, not the GL thread that sets the
            // value.
            AppContext.getThreadController().post {
                manifest.modifySealed {
                    manifest.defaultView.horizonLevel = home.toInt()
                }
                info.requestDelta().manifest = true
                info.apply()
            }
        }


    private val landContainer: Container
        get() = landscape.view

    private val onMotionSignal = object : EventListener<MotionEvent> {
        override fun onEvent(value: MotionEvent) {
            val e = value
            // action 3 means the gesture was cancelled
            if (e.isCancel()) {
                onCancel(e)
            } else if (e.isDown()) {
                // Down and up are consumed, but moves are not.
                e.consumed = true
                onTouchBegan(e)
            } else if (e.isMove()) {
                onTouchMove(e)
            } else if (e.isUp()) {
                e.consumed = true
                onTouchEnd(e)
            }
        }
    }

    private fun onCancel(e: MotionEvent) {
        onTouchEnd(e)
    }

    private fun onTouchBegan(e: MotionEvent) {
        val point = Vector2(e.x, e.y)
        dragStartPoint = point
        if (e.isPrimary) {
            lastPressPoint = point
            reflectPress(point)
        }
    }

    /**
     * Shows again the label and bottom controls that reflectPress hid while dragging.
     */
    private fun onTouchEnd(e: MotionEvent) {
        lastPressPoint = null
        messageLabel.visible = true
        screen.bottomContainer.visible = true
        layout()
        AppContext.getThreadController().post { getHost().requestSave() }
    }

    private fun onTouchMove(e: MotionEvent) {
        if (e.isPrimary) {
            val point = Vector2(e.x, e.y)
            lastPressPoint = point
            reflectPress(point)
        }
    }

    /**
     * Only the press's y in landContainer-local space sets the value, and the setter clamps it.
     */
    private fun reflectPress(point: Vector2) {
        val g = Vector2()
        g.set(point)
        g.set(landContainer.globalToLocal(g))
        value = g.data[1].toInt()
        messageLabel.visible = false
        screen.bottomContainer.visible = false
    }

    override fun doGlFinish() {
        screen.hud.visible = true
        landscapeNest.isInteractive = true
        landscape.view.isInteractive = true

        landscape.context.isParallaxEnabled = oldIsParallaxEnabled
        landscape.view.isToFitViewportWidth = oldToFitViewportWidth
        screen.setGlassVisible(false)
        screen.removeChild(levelQuad)
        thumb.onMotion.remove(onMotionSignal)
        screen.removeChild(thumb)
        screen.removeChild(messageLabel)
    }

    override fun doGlStart() {
        super.doGlStart()

        screen.hud.visible = false
        landscapeNest.isInteractive = false
        landscape.view.isInteractive = false

        // The old flags are kept so doGlFinish can restore them.
        oldIsParallaxEnabled = landscape.context.isParallaxEnabled
        landscape.context.isParallaxEnabled = false


        val landscapeView = landscape.view
        oldToFitViewportWidth = landscapeView.isToFitViewportWidth
        landscapeView.isToFitViewportWidth = false
        screen.setGlassVisible(true, 2)
        // Children go in above the glass in this order: level quad, message label, thumb.
        val topGlassIndex = screen.children.indexOf(glass)
        levelQuad.color = 0x73d569
        levelQuad.alpha = 0.5f
        screen.addChildAt(levelQuad, topGlassIndex + 1)

        // The thumb must exist before value is set below, because the setter calls layout(), which
        // uses it.
        thumb = UiAssets.instance.uiAtlas.createSprite("horizon_bubble")
        thumb.pivotX = checkNotNull(thumb.texture).width / 2f
        thumb.pivotY = checkNotNull(thumb.texture).height / 2f

        thumb.isInteractive = true
        thumb.onMotion.add(onMotionSignal)
        screen.addChildAt(messageLabel, topGlassIndex + 2)
        screen.addChildAt(thumb, topGlassIndex + 3)
        // The range must be set before value, because the setter clamps to it.
        minValue = 0
        maxValue = landscapeView.contentHeight.toInt()
        // The manifest keeps an unscaled level, so it is scaled here into view pixels.
        var viewHorizonLevel = (checkNotNull(landscape.info).defaultView.manifest.horizonLevel * landscapeView.scale).toInt()
        log("view.manifest.level=$viewHorizonLevel")
        // A negative level counts as unset and defaults to 80% of the height. For example, a
        // height of 1000 gives 800.
        if (viewHorizonLevel < 0) viewHorizonLevel = (maxValue * 0.8f).toInt()

        // If this equals the current value, the setter returns early and no layout runs from here.
        value = viewHorizonLevel

        AppContext.getThreadController().post { getHost().requestSave() }
    }

    override fun doLayout() {
        // The thumb's hit area starts at the screen's left edge in thumb-local coordinates, so a
        // press anywhere along its row can grab it.
        val t = Vector2(0f, 0f)
        t.set(thumb.globalToLocal(t))
        val left = t.data[0]
        val right = screen.width
        val bottom = thumb.height
        val r = Rectangle(left, 0f, right, bottom)
        thumb.hitRect = r

        val transform = LandscapeTransform()
        // The whole landscape fits the screen. For example, a 1080x1920 screen and a 2000x1000
        // landscape give min(0.54, 1.92) = 0.54.
        transform.scale = min(
            screen.width / landscape.view.contentWidth,
            screen.height / landscape.view.contentHeight
        )
        transform.pan.data[0] = 0f
        transform.pan.data[1] = 0f
        landscape.view.setTransform(transform)

        val g = Vector2()
        val pressPoint = lastPressPoint
        // The thumb follows the finger horizontally while pressed and is centred otherwise.
        if (pressPoint != null) {
            g.set(pressPoint)
            g.set(screen.globalToLocal(g))
            thumb.x = g.data[0]
        } else {
            thumb.x = screen.width / 2f
        }
        g.data[0] = 0f
        g.data[1] = value.toFloat()
        // Converts the landContainer-local value to global y, which places the quad, thumb and
        // label.
        g.set(landContainer.localToGlobal(g))
        levelQuad.x = 0f
        levelQuad.y = g.data[1]
        // The quad covers the area from the horizon line down to the bottom of the nest.
        levelQuad.width = screen.width
        levelQuad.height = screen.height - g.data[1]

        thumb.y = g.data[1]
        messageLabel.validate()
        messageLabel.x = screen.width / 2f - messageLabel.width / 2f

        messageLabel.y = g.data[1] - thumb.height / 2 - messageLabel.height
        // Keeps the label above the bottom controls.
        val controlsBottom = screen.bottomContainer.y - screen.hudIconSize
        if (messageLabel.y + messageLabel.height > controlsBottom) {
            messageLabel.y = controlsBottom - messageLabel.height
        }
    }
}
