package yo.lib.mp.model.ui

import yo.app.R

/**
 * The app's images by name: an image's name is its drawable resource's name.
 */
object AndroidImages {
    val map: Map<String, Int> by lazy {
        R.drawable::class.java.fields.associate { it.name to it.getInt(null) }
    }

    fun get(name: String): Int = checkNotNull(map[name]) { "No image: $name" }
}
