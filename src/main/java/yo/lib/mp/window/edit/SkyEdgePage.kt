package yo.lib.mp.window.edit

import app.core.AppContext
import app.locale.ErrorMessages
import rs.core.event.EventListener
import rs.lib.mp.pixi.MotionEvent

/**
 * The editor step for where the sky meets the land, drawn over the photo: a drag across the screen
 * sets the sky mask's blur (the manifest's maskBlurRadius, 0 at the left edge to 1 at the right) and
 * a tap resets it, saved as it changes; the user goes on with the next button.
 */
class SkyEdgePage : GlPage(ErrorMessages.getString("Sky Edge")) {
    private var isDragged = false

    private val onMotionSignal = object : EventListener<MotionEvent> {
        override fun onEvent(value: MotionEvent) {
            val e = value
            e.consumed = true
            if (e.isDown()) {
                isDragged = false
            } else if (e.isMove()) {
                isDragged = true
                setBlur(e.getX() / glass.width)
            } else if (e.isUp()) {
                if (!isDragged) setBlur(null)
                AppContext.getThreadController().post { getHost().requestSave() }
            }
        }
    }

    /** Sets the blur to [radius], or back to the default when null, on the app thread as HorizonPage does. */
    private fun setBlur(radius: Float?) {
        val info = checkNotNull(landscape.info)
        val view = info.getManifest().defaultView
        AppContext.getThreadController().post {
            view.modifySealed {
                if (radius == null) view.resetMaskBlur() else view.maskBlurRadius = radius.coerceIn(0f, 1f)
            }
            info.requestDelta().manifest = true
            info.apply()
        }
    }

    override fun doGlStart() {
        super.doGlStart()
        screen.getStaticLayer().setVisible(false)
        screen.setGlassVisible(true, 2)
        glass.setSize(screen.width, screen.height)
        glass.onMotion.add(onMotionSignal)
    }

    override fun doGlFinish() {
        glass.onMotion.remove(onMotionSignal)
        screen.setGlassVisible(false)
        screen.getStaticLayer().setVisible(true)
    }
}
