package landscapeargs

/**
 * The landscape organizer's arguments: the values of its Bundle, by key.
 */
class OrganizerArgs(map: Map<String, Any?> = emptyMap()) {
    private val values = LinkedHashMap(map)

    fun getString(key: String, defaultValue: String): String = values[key] as? String ?: defaultValue

    fun toMap(): Map<String, Any?> = LinkedHashMap(values)
}
