/*
 * Copies values between Android Bundles and plain key-value maps in both directions.
 */
package bundleutils

import android.os.Bundle
import java.io.Serializable

/**
 * Bundle.get is deprecated, but it reads a value of any type, so each value keeps the type it was
 * stored with.
 */
@Suppress("DEPRECATION")
fun bundleToMap(bundle: Bundle): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    for (key in bundle.keySet()) {
        map[key] = bundle.get(key)
    }
    return map
}

/**
 * Puts the map's values in a Bundle by their type; values of other types are left out.
 */
fun mapToBundle(map: Map<String, Any?>): Bundle {
    val bundle = Bundle()
    for ((key, value) in map) {
        when (value) {
            // A null value is stored as a null String, so the key survives the copy.
            null -> bundle.putString(key, null)
            is String -> bundle.putString(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Float -> bundle.putFloat(key, value)
            is Double -> bundle.putDouble(key, value)
            is Bundle -> bundle.putBundle(key, value)
            is Serializable -> bundle.putSerializable(key, value)
        }
    }
    return bundle
}
