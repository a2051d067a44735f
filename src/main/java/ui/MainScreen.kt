package ui

/**
 * The main screen's mode: demo mode is set while the promo plays (nothing reads it yet).
 */
object MainScreen {
    private var demoMode = false

    fun setDemoMode(value: Boolean) {
        demoMode = value
    }
}
