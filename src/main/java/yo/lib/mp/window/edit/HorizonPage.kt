/*
 * Lets the user set the horizon level of the landscape's default view by dragging a bubble sprite
 * up and down. doGlStart switches off landscape interaction, parallax and fit-to-width, shows the
 * glass and stacks a translucent quad, a hint label and the thumb above it. doGlFinish restores
 * the saved flags and removes those views. A touch is converted into landscape-local y and
 * assigned to value. The value setter clamps it, lays the page out again and posts the manifest
 * change to the app thread. doLayout fits the whole landscape to the screen and places the thumb
 * and the quad at that y.
 */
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
import rs.lib.mp.pixi.ColorBox as Quad
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.ui.UiButton
import yo.lib.mp.model.landscape.LandscapeTransform
import yo.lib.mp.model.landscape.getDefaultView
import yo.lib.mp.model.landscape.setHorizonLevel

class HorizonPage : GlPage(ErrorMessages.getString("Horizon Level")) {
    private val levelQuad: Quad by lazy {
        val result = Quad()
        result
    }
    private lateinit var thumb: Sprite
    private var dragStartPoint: Vector2? = null
    private var lastPressPoint: Vector2? = null

    private var minValue: Int = 0

    private val messageLabel: UiButton by lazy {
        val result = UiButton()
        result.name = "message-label"
        result.setup()
        result.getTextField().setText(ErrorMessages.getString("Set horizon level"))
        result
    }

    private var oldIsParallaxEnabled = false
    private var oldToFitViewportWidth = false

    private var maxValue = 100

    /**
     * Clamps to the range minValue..maxValue set in doGlStart; for example, with maxValue 600,
     * assigning 750 stores 600. The equality check runs before clamping.
     */
    var value: Int = 0
        set(value) {
            if (field == value) return
            field = value
            if (field < minValue) field = minValue
            if (field > maxValue) field = maxValue
            layout()
            // Converts view pixels into manifest units by dividing by the view scale; for example,
            // 300 at scale 1.5 gives 200, and toInt truncates any fraction.
            val home = field / landscape.getLandscapeView().getScale()
            val info = checkNotNull(landscape.info)
            val manifest = info.getManifest()
            // The manifest edit and apply run later on the app thread, using the info and manifest
            // captured here.
            AppContext.getThreadController().post {
                manifest.modifySealed {
                    manifest.getDefaultView().setHorizonLevel(home.toInt())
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
            if (e.getAction() == 3) {
                onCancel(e)
            } else if (e.isDown()) {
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

    /**
     * Handled like a release, so the label and bottom controls reappear and a save is requested.
     */
    private fun onCancel(e: MotionEvent) {
        onTouchEnd(e)
    }

    private fun onTouchBegan(e: MotionEvent) {
        val point = Vector2(e.getX(), e.getY())
        dragStartPoint = point
        // Only the primary pointer moves the thumb, while any down event still records
        // dragStartPoint.
        if (e.isPrimary()) {
            lastPressPoint = point
            reflectPress(point)
        }
    }

    private fun onTouchEnd(e: MotionEvent) {
        // Clearing this makes the next layout centre the thumb horizontally instead of following
        // the finger.
        lastPressPoint = null
        messageLabel.setVisible(true)
        screen.getBottomContainer().setVisible(true)
        layout()
        AppContext.getThreadController().post { getHost().requestSave() }
    }

    private fun onTouchMove(e: MotionEvent) {
        if (e.isPrimary()) {
            val point = Vector2(e.getX(), e.getY())
            lastPressPoint = point
            reflectPress(point)
        }
    }

    /**
     * Maps the global point into the landscape container's space, so value is in landscape-view
     * pixels, the same space doLayout maps back from.
     */
    private fun reflectPress(point: Vector2) {
        val g = Vector2()
        g.set(point)
        landContainer.globalToLocal(g, g)
        value = g.coords()[1].toInt()
        messageLabel.setVisible(false)
        screen.getBottomContainer().setVisible(false)
    }

    /**
     * Undoes doGlStart and needs the thumb that doGlStart created.
     */
    override fun doGlFinish() {
        screen.getStaticLayer().setVisible(true)
        landscapeNest.setInteractionEnabled(true)
        landscape.view.isInteractive = true

        landscape.getContext().setParallaxEnabled(oldIsParallaxEnabled)
        landscape.getLandscapeView().setToFitViewportWidth(oldToFitViewportWidth)
        screen.setGlassVisible(false)
        screen.removeChild(levelQuad)
        thumb.onMotion.remove(onMotionSignal)
        screen.removeChild(thumb)
        screen.removeChild(messageLabel)
    }

    override fun doGlStart() {
        super.doGlStart()

        screen.getStaticLayer().setVisible(false)
        landscapeNest.setInteractionEnabled(false)
        landscape.view.isInteractive = false

        // Saved so that doGlFinish can restore the user's setting.
        oldIsParallaxEnabled = landscape.getContext().isParallaxEnabled()
        landscape.getContext().setParallaxEnabled(false)


        val landscapeView = landscape.getLandscapeView()
        oldToFitViewportWidth = landscapeView.isToFitViewportWidth()
        landscapeView.setToFitViewportWidth(false)
        screen.setGlassVisible(true, 2)
        // The quad, label and thumb are inserted at offsets after the glass, so they stack above
        // it in that order.
        val topGlassIndex = screen.getChildren().indexOf(glass)
        levelQuad.setColor(0x73d569)
        levelQuad.setAlpha(0.5f)
        screen.addChildAt(levelQuad, topGlassIndex + 1)

        thumb = UiAssets.instance.uiAtlas.createSprite("horizon_bubble")
        // A centred pivot makes setX and setY place the bubble's centre on the level line.
        thumb.setPivotX(thumb.getTexture().getFrame().getWidth() / 2)
        thumb.setPivotY(thumb.getTexture().getFrame().getHeight() / 2)

        thumb.setInteractive(true)
        thumb.onMotion.add(onMotionSignal)
        screen.addChildAt(messageLabel, topGlassIndex + 2)
        screen.addChildAt(thumb, topGlassIndex + 3)
        minValue = 0
        maxValue = landscapeView.contentHeight.toInt()
        // Manifest units times scale gives view pixels. A negative stored level falls back to 80%
        // of the content height, for example 400 when the content is 500 high.
        var viewHorizonLevel = (checkNotNull(landscape.info).defaultView.manifest.horizonLevel * landscapeView.scale).toInt()
        log("view.manifest.level=$viewHorizonLevel")
        if (viewHorizonLevel < 0) viewHorizonLevel = (maxValue * 0.8f).toInt()

        value = viewHorizonLevel

        AppContext.getThreadController().post { getHost().requestSave() }
    }

    override fun doLayout() {
        // The hit rectangle is built from the screen's left edge converted into thumb-local
        // coordinates, the screen width and the thumb height, so a press anywhere along the
        // thumb's row can hit it.
        val t = Vector2(0f, 0f)
        thumb.globalToLocal(t, t)
        val left = t.coords()[0]
        val right = screen.getWidth()
        val bottom = thumb.getHeight()
        val r = Rectangle(left, 0f, right, bottom)
        thumb.setHitRect(r)

        val transform = LandscapeTransform()
        // The smaller ratio lets the whole landscape fit; for a 1000×800 screen and a 2000×1000
        // landscape, min(0.5, 0.8) = 0.5. A zero pan anchors it at the top-left.
        transform.scale = min(
            screen.getWidth() / landscape.getLandscapeView().getLandscapeWidth(),
            screen.getHeight() / landscape.getLandscapeView().getLandscapeHeight()
        )
        transform.pan.data[0] = 0f
        transform.pan.data[1] = 0f
        landscape.getLandscapeView().setTransform(transform)

        val g = Vector2()
        val pressPoint = lastPressPoint
        // While a press is active the thumb follows the finger horizontally; otherwise it sits at
        // the screen's centre.
        if (pressPoint != null) {
            g.set(pressPoint)
            screen.globalToLocal(g, g)
            thumb.setX(g.coords()[0])
        } else {
            thumb.setX(screen.getWidth() / 2f)
        }
        // Maps value from landscape-local y back to global y, which positions the quad, thumb and
        // label.
        g.coords()[0] = 0f
        g.coords()[1] = value.toFloat()
        landContainer.localToGlobal(g, g)
        levelQuad.setX(0f)
        levelQuad.setY(g.coords()[1])
        levelQuad.width = screen.width
        // The quad covers from the level line down to the screen's bottom edge.
        levelQuad.height = screen.height - g.data[1]

        thumb.setY(g.coords()[1])
        messageLabel.validate()
        messageLabel.setX(screen.getWidth() / 2f - messageLabel.getWidth() / 2f)

        // Places the label above the bubble, then lifts it if its bottom would pass the point one
        // HUD icon above the bottom container.
        messageLabel.setY(g.coords()[1] - thumb.getHeight() / 2 - messageLabel.getHeight())
        val controlsBottom = screen.getBottomContainer().getY() - screen.hudIconSize
        if (messageLabel.getY() + messageLabel.getHeight() > controlsBottom) {
            messageLabel.setY(controlsBottom - messageLabel.getHeight())
        }
    }
}
