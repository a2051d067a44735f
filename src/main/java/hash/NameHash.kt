package hash

/** The hash a display object keeps of its name, so children can be found by it. */
object NameHash {
    fun of(name: String): Int = name.hashCode()
}
