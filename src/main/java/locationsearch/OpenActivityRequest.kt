package locationsearch

/**
 * The location search asks its host to open an activity: id names which one (9 location
 * properties, 12 location settings, 13 speech recognizer), args are its extras.
 */
class OpenActivityRequest(val id: Int, val args: Map<String, Any?>? = null)
