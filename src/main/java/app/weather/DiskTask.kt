package app.weather

/**
 * Weather response texts kept for this run, by URL.
 */
class DiskTask {
    private val texts = HashMap<String, String>()

    fun clear() {
        texts.clear()
    }
}
