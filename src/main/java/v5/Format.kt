/*
 * Turns a Boolean into the text "true" or "false".
 */
package v5

object Format {
    @JvmStatic
    fun booleanToString(value: Boolean): String = if (value) "true" else "false"
}
