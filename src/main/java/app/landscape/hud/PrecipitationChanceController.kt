package app.landscape.hud

/**
 * Places the precipitation chance panel for the HUD's size mode.
 */
class PrecipitationChanceController(val screen: LandscapeHudView) {
    val chance = PrecipitationChance(screen)

    fun updateLayout() {
        chance.update()
        chance.getContainer().invalidate()
    }

    fun dispose() {
        chance.unsubscribe()
    }
}
