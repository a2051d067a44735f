package g6

import android.os.Bundle

/**
 * Reads a Bundle's values into a map, by key.
 */
object BundleReader {
    @Suppress("DEPRECATION")
    fun read(bundle: Bundle): Map<String, Any?> = bundle.keySet().associateWith { bundle.get(it) }

    /** The Bundle of [map]'s strings, numbers and flags, as an Intent's extras. */
    fun write(map: Map<String, Any?>): Bundle {
        val bundle = Bundle()
        for ((key, value) in map) {
            when (value) {
                is String -> bundle.putString(key, value)
                is Double -> bundle.putDouble(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
            }
        }
        return bundle
    }
}
