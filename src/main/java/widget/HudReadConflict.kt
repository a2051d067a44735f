package widget

import rs.core.event.Signal

/**
 * Where the landscape's readable zone starts: the stage y below which HUD controls lie over busy
 * landscape art and need a darker background; -1 when the landscape has none.
 */
class HudReadConflict {
    var y = -1
        private set
    val onChange = Signal()

    fun update(value: Int) {
        if (y == value) return
        y = value
        onChange.dispatch()
    }

    /** True when a control whose bottom lies at [stageBottom] reaches into the zone. */
    fun isConflict(stageBottom: Float): Boolean = y != -1 && stageBottom > y
}
