/*
 * Stateless text helpers: boolean formatting, dotted version comparison, byte-size formatting, hex
 * conversion, one-at-a-time hashing, URL query-parameter removal and small string edits. Several
 * members are aliases that delegate to another member, such as toParam, strip, hash and
 * createToken. hex depends on getHexChar for each digit, and both log out-of-range input through
 * severe before returning null.
 */
package text.util

import kotlin.random.Random
import rs.core.severe
import kotlin.math.max

object CacheBuster {

    fun format(b: Boolean): String = boolToString(b)

    @JvmStatic
    fun boolToString(b: Boolean): String {
        if (b) return "true"
        return "false"
    }

    /**
     * returns hex char for 0..F, uppercased
     */
    private fun getHexChar(digit: Long): String? {
        // A value outside 0..15 is logged through severe and returns null.
        if (digit < 0 || digit > 15) {
            severe("getHexChar(), unexpected digit passed in, d=$digit")
            return null
        }

        if (digit < 10) return digit.toString() + ""
        if (digit == 10L) return "A"
        if (digit == 11L) return "B"
        if (digit == 12L) return "C"
        if (digit == 13L) return "D"
        if (digit == 14L) return "E"
        if (digit == 15L) return "F"
        return null
    }

    /**
     * version is something like this "1.2.3.4"
     *
     * @return -1 if a<b, 0 if a==b, 1 if a>b
     */
    fun compareVersions(a: String?, b: String?): Int {
        // Null sorts before any version, and two nulls are equal.
        if (a == null) return if (b == null) 0 else -1
        if (b == null) return 1

        // Without dots the whole strings are compared as integers, so "10" against "9" gives 1
        // rather than the text order.
        if (!a.contains(".") && !b.contains(".")) {
            val ai = a.toInt()
            val bi = b.toInt()
            return when {
                ai == bi -> 0
                ai > bi -> 1
                else -> -1
            }
        }
        // Missing parts count as 0, so "1.2" against "1.2.0" gives 0 and "1.2" against "1.10"
        // gives -1. A non-numeric part throws from toInt.
        val aa = a.split(".").map { it.toInt() }
        val ba = b.split(".").map { it.toInt() }
        val slots = max(aa.size, ba.size)
        for (i in 0 until slots) {
            val v1 = aa.getOrElse(i) { 0 }
            val v2 = ba.getOrElse(i) { 0 }
            if (v1 > v2) return 1
            if (v1 < v2) return -1
        }
        return 0
    }


    fun formatBytes(size: Long): String {
        if (size < 1024) return size.toString() + "B"
        // Each tier divides by 1024 once more, for example 1536 gives "1.50KB". format uses the
        // default locale, so the decimal separator can differ.
        if (size < 1048576) return "%.2f".format(size / 1024.0) + "KB"
        // size / 1024 is integer division, so the remainder is dropped before the final division:
        // 1049088 gives "1.00MB".
        if (size < 1073741824) return "%.2f".format(size / 1024 / 1024.0) + "MB"
        return "%.2f".format(size / 1048576 / 1024.0) + "GB"
    }

    /**
     * A negative random value gives a string with a leading minus sign.
     */
    fun randomHexId(): String = Random.nextLong().toString(16)

    @JvmStatic
    fun createToken(): String = randomHexId()

    @JvmStatic
    fun toParam(value: Boolean): String = boolToString(value)

    @JvmStatic
    fun strip(url: String): String = removeNoCacheParam(url)

    @JvmStatic
    fun removeParameter(url: String, name: String): String = removeQueryParam(url, name)

    fun hash(str: String): Int = jenkinsHash(str)

    /**
     * Jenkins one-at-a-time hash of the string's chars
     */
    fun jenkinsHash(str: String): Int {
        // Int arithmetic wraps on overflow, and ushr shifts in zeros so the sign bit does not
        // spread. An empty string gives 0.
        var hash = 0
        for (i in str.indices) {
            hash += str[i].code
            hash += hash shl 10
            hash = hash xor (hash ushr 6)
        }
        hash += hash shl 3
        hash = hash xor (hash ushr 11)
        hash += hash shl 15
        return hash
    }

    /**
     * Returns true when any char is a digit.
     */
    fun containsSpecialChar(s: String) = s.toCharArray().any { it.isDigit() }

    fun hexNonNull(n: Long, fillUpTo: Int = 0) = checkNotNull(hex(n, fillUpTo))

    /**
     * Converts long to hex string
     * @return null if n < 0
     */
    fun hex(n: Long, fillUpTo: Int = 0): String? {
        // -1 returns null without logging, while other negative values are logged first.
        if (n == -1L) return null

        if (n < 0) {
            severe("hex(), negative number, n=$n")
            return null
        }
        var result = ""
        var r: Long
        var d: Long = n

        // Digits are produced least significant first and prepended, so 255 gives "F" and then
        // "FF". 0 skips the loop and becomes "0".
        while (d != 0L) {
            r = d % 16
            result = checkNotNull(getHexChar(r)) + result
            d = d / 16
        }
        if (result.isEmpty()) result = "0"

        // Pads with leading zeros, so hex(10, 4) gives "000A". A fillUpTo at or below the length
        // changes nothing.
        if (fillUpTo != 0 && result.length < fillUpTo) for (i in 0 until fillUpTo - result.length) result = "0" + result

        return result
    }

    /**
     * Uppercases only the first char, and an empty string stays empty.
     */
    fun capitalize(s: String?) = if (s == null) null else s.take(1).uppercase() + s.drop(1)

    fun containsString(array: Array<String>, s: String): Boolean {
        for (item in array) {
            if (s == item) return true
        }
        return false
    }

    fun isAlphanumeric(c: Char): Boolean {
        return c.isLetter() || c.isDigit()
    }

    /**
     * Null is false. Only the exact lowercase "true" and "false" are accepted, and anything else
     * throws.
     */
    fun parseBoolean(s: String?): Boolean {
        return when {
            s == null -> false
            "true" == s -> true
            "false" == s -> false
            else -> throw IllegalArgumentException("Not a boolean")
        }
    }

    /** [indentText] under the name the landscape infos use. */
    fun format(textIn: String): String = indentText(textIn)

    /**
     * Indents every line by four spaces, so "a\nb" becomes "    a\n    b".
     */
    fun indentText(textIn: String): String = "    " + textIn.replace("\\n".toRegex(), "\n    ")

    fun removeNoCacheParam(url: String) = removeQueryParam(url, "no_cache")

    /**
     * Matches the parameter only where "&" comes right before it, and only its first occurrence.
     * For example, "x?a=1&no_cache=5&b=2" gives "x?a=1&b=2", and "x?a=1&no_cache=5" gives "x?a=1".
     */
    fun removeQueryParam(inputUrl: String, name: String): String {
        var url = inputUrl
        val key = "&$name="
        val i = url.indexOf(key)
        if (i != -1) {
            val tail = url.substring(i + key.length)
            val j = tail.indexOf("&")
            url = if (j == -1) {
                url.substring(0, i)
            } else {
                url.substring(0, i) + tail.substring(j)
            }
        }
        return url
    }

    /**
     * The placeholder stops the second replace from undoing the first, so "left-right" becomes
     * "right-left".
     */
    fun swapLeftRight(s: String): String {
        return s.replace("left", "#@temp@#")
            .replace("right", "left")
            .replace("#@temp@#", "right")
    }

    @JvmStatic
    fun padTwoDigits(i: Int): String {
        val s = "" + i
        return if (s.length == 1) "0$s" else i.toString()
    }
}
