package app.scene

/**
 * The menu over the village's sky: the landscape tasks it offers its host ([tasks]) while started.
 */
class SkyTopMenu(private val landscape: HomeLandscape) {
    private val items = ArrayList<Any>()
    var isStarted = false
        private set

    fun start() {
        isStarted = true
    }

    fun tasks(): List<Any> = if (isStarted) items else emptyList()

    fun dispose() {
        isStarted = false
        items.clear()
    }
}
