package hash

import text.util.CacheBuster

/**
 * The hash a display object's name is looked up by (its nameHash).
 */
object NameHash {
    fun of(name: String): Int = CacheBuster.jenkinsHash(name)
}
