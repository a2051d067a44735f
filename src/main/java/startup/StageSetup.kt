package startup

import rs.core.log
import rs.lib.mp.pixi.TextureDensity

/**
 * One-time setup before the first stage is built: picks the texture density the UI art loads at.
 */
object StageSetup {
    var density: String? = null
        private set

    fun run() {
        if (density != null) return
        density = TextureDensity.current()
        log("StageSetup.run(), density=$density")
    }
}
