package app.preload

/**
 * The egg hunt of a window's landscape: the HUD's egg button switches it on and off.
 */
class EggController(private val window: AppWindow) {
    fun onEggClick() {
        val eggHunt = window.glView.landscapeHost.landscape.context.eggHunt
        eggHunt.isEnabled = !eggHunt.isEnabled
        eggHunt.onChange.dispatch(eggHunt)
    }
}
