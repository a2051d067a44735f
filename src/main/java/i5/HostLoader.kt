package i5

import app.core.GlCallback

/**
 * Loads the host once; load() calls onReady when the load has finished.
 */
interface HostLoader {
    fun isLoaded(): Boolean

    fun load(onReady: GlCallback)
}
