package locationsearch

/**
 * A toast the location search asks its host to show.
 */
class ToastMessage(val text: String, val duration: Duration = Duration.SHORT) {
    enum class Duration {
        SHORT,
        LONG
    }
}
