/*
 * Shows and hides the wait screen on the renderer's thread, tracks whether it is shown, and logs
 * each change under tag.
 */
package waitscreen

import rs.core.log
import rs.lib.mp.pixi.MpRenderer

/**
 * Shows and hides the renderer's [screen] (the GL wait screen).
 */
class WaitScreenController(val renderer: MpRenderer) {
    var tag: String? = null
    val screen = WaitScreen()
    var isShown = false
        private set

    fun show() {
        renderer.thread.checkThread()
        isShown = true
        screen.visible = true
        log("$tag.show()")
    }

    fun hide() {
        renderer.thread.checkThread()
        isShown = false
        screen.visible = false
        // Hiding also detaches the screen from its parent, while show only makes it visible.
        screen.parent?.removeChild(screen)
        log("$tag.hide()")
    }
}
