package app.landscape.hud

import app.control.Control
import rs.lib.mp.pixi.Ticker

/**
 * The weather inspector's folder: it opens and closes with a [progress] from 0 (closed) to 1
 * (open), either following the HUD's fade ([startTransition], [applyProgress],
 * [finishTransition]) or animated on its own ([animateTo]).
 */
class InspectorFolderController(val screen: LandscapeHudView) {
    class Folder {
        var isOpen = false
    }

    inner class FolderView : Control() {
        fun setOpen(value: Boolean) {
            folder.isOpen = value
            applyProgress(if (value) 1f else 0f)
        }
    }

    val folder = Folder()
    val folderView = FolderView()
    var progress = 0f
        private set
    var isAnimating = false
        private set
    private var transitionActive = false
    private var animFrom = 0f
    private var animTo = 0f
    private var animElapsed = 0L
    private var ticker: Ticker? = null
    private val tick: () -> Unit = { onTick() }

    fun setTransitionActive(value: Boolean) {
        transitionActive = value
    }

    /** The HUD starts to fade; the folder follows it towards [show]. */
    fun startTransition(show: Boolean) {
        stopAnimation()
    }

    fun applyProgress(value: Float) {
        progress = value
        folderView.alpha = value
        folderView.visible = value > 0f
    }

    /** Ends a transition that reached an end state. */
    fun finishTransition() {
        folder.isOpen = progress == 1f
    }

    fun animateTo(open: Boolean) {
        stopAnimation()
        animFrom = progress
        animTo = if (open) 1f else 0f
        animElapsed = 0
        isAnimating = true
        ticker = screen.threadController.ticker.also { it.onTick.add(tick) }
    }

    fun updateLayout() {
        folderView.invalidate()
    }

    private fun stopAnimation() {
        ticker?.onTick?.remove(tick)
        ticker = null
        isAnimating = false
    }

    private fun onTick() {
        val t = ticker ?: return
        animElapsed += t.deltaMs
        val k = (animElapsed.toFloat() / ANIMATION_MS).coerceAtMost(1f)
        applyProgress(animFrom + (animTo - animFrom) * k)
        if (k >= 1f) {
            stopAnimation()
            folder.isOpen = animTo == 1f
        }
    }

    companion object {
        const val ANIMATION_MS = 250L
    }
}
