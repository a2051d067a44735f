package rs.lib.mp.pixi

/**
 * Counts the frames a renderer draws (the GL debug overlay reads it).
 */
class RenderMonitor {
    var frameCount = 0
        private set
    var lastFrameMs = 0L
        private set

    fun onFrame(timeMs: Long) {
        frameCount++
        lastFrameMs = timeMs
    }
}
