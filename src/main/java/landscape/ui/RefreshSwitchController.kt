package landscape.ui

import app.landscape.hud.LandscapeHudView
import rs.lib.mp.pixi.MotionEvent
import yo.lib.mp.model.YoModel

/**
 * Pull to refresh on the HUD: a drag down that starts near the top of the view and goes further
 * than [PULL_DP] asks the location manager to update the weather.
 */
class RefreshSwitchController(private val view: LandscapeHudView) {
    private var startY = Float.NaN
    private val motionListener: (MotionEvent) -> Unit = { e -> onMotion(e) }

    init {
        view.onMotion.add(motionListener)
    }

    private fun onMotion(e: MotionEvent) {
        val scale = view.stage?.uiManager?.dpiScale ?: 1f
        when {
            e.isDown() -> startY = if (e.y < view.height / 3) e.y else Float.NaN
            e.isUp() || e.isCancel() -> {
                if (e.isUp() && !startY.isNaN() && e.y - startY > PULL_DP * scale) {
                    YoModel.locationManager.scheduleUpdate()
                }
                startY = Float.NaN
            }
        }
    }

    fun release() {
        view.onMotion.remove(motionListener)
    }

    companion object {
        const val PULL_DP = 80f
    }
}
