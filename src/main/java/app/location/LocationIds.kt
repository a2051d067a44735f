package app.location

/**
 * Methods for normalizing and extracting IDs
 */
object LocationIds {
    /**
     * Strip possible namespace from ID (with "gn:" for example)
     * @return Long ID
     */
    @JvmStatic
    fun toLongId(inId: String): Long {
        // Strip possible namespace
        val i = inId.indexOf(":")
        // Only the first colon splits, so "gn:123" gives "123"; an id without a colon is used
        // whole.
        var id = if (i != -1) inId.substring(i+1) else inId
        // Throws NumberFormatException when the remaining text is not a plain integer.
        return id.toLong()
    }

    /**
     * Add default id namespace "gn:"
     */
    @JvmStatic
    fun normalizeId(id: String): String {
        return withGeonamesPrefix(id)
    }

    /**
     * Add default id namespace "gn:"
     * @param id without prefix (123)
     * @return prefixed (gn:123), or unchanged id if it is already prefixed
     */
    @JvmStatic
    fun withGeonamesPrefix(id: String): String {
        // An empty id throws IllegalStateException here.
        check(id != "")

        // if already prefixed
        if (id.indexOf("#") == 0) {
            // Ids starting with "#" are returned unchanged and never get "gn:".
            return id
        }

        // Any colon counts as an existing namespace, so "x:5" stays as is, while "123" becomes
        // "gn:123".
        return if (id.indexOf(":") == -1) "gn:$id" else id
    }

    /**
     * An id as background works keep it: "#" ids (such as "#home") as they are, others normalized.
     */
    @JvmStatic
    fun toAbstractId(id: String): String = if (id.startsWith("#")) id else normalizeId(id)

    @JvmStatic
    fun normalize(id: String): String = normalizeId(id)

    @JvmStatic
    @JvmName("normalizeOrNull")
    fun normalize(id: String?): String? = normalizeIdOrNull(id)

    @JvmStatic
    @JvmName("normalizeIdOfNullable")
    fun normalizeId(id: String?): String? = normalizeIdOrNull(id)

    @JvmStatic
    fun denormalize(id: String): String = normalizeId(id)

    @JvmStatic
    fun resolve(id: String): String = normalizeId(id)

    @JvmStatic
    @JvmName("resolveOrNull")
    fun resolve(id: String?): String? = normalizeIdOrNull(id)

    @JvmStatic
    fun trimId(id: String): String = id.trim()

    @JvmStatic
    fun normalizeIdOrNull(s: String?): String? {
        // A null input yields null, but an empty string still fails the check in
        // withGeonamesPrefix.
        return s?.let {
            withGeonamesPrefix(it)
        }
    }

    @JvmStatic
    fun normalizeIdRequired(id: String): String {
        // Removes the namespace rather than adding one: "gn:123" gives "123". stripPrefix returns
        // null only for null input, so this check does not fail for any String.
        return checkNotNull(stripPrefix(id))
    }

    /**
     * Strip possible namespace from id-prefix
     */
    @JvmStatic
    fun stripPrefix(s: String?): String? {
        if (s == null) {
            return null
        }
        // Strip possible namespace
        val i = s.indexOf(":")
        return if (i != -1) s.substring(i+1) else s
    }

}
