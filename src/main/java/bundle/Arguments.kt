package bundle

/**
 * A screen's arguments: values by key, as an Intent's extras carry them.
 */
class Arguments(map: Map<String, Any?> = emptyMap()) {
    private val values = LinkedHashMap(map)

    fun containsKey(key: String): Boolean = values.containsKey(key)

    fun getString(key: String): String? = values[key] as? String

    fun putString(key: String, value: String?) {
        values[key] = value
    }

    /** NaN when the key holds no number. */
    fun getDouble(key: String): Double = (values[key] as? Number)?.toDouble() ?: Double.NaN

    fun putDouble(key: String, value: Double) {
        values[key] = value
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    fun toMap(): Map<String, Any?> = LinkedHashMap(values)
}
