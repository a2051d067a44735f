/*
 * Creates a text field in the given style, nothing more.
 */
package text

object TextFieldFactory {
    fun create(style: TextStyle): TextField = TextField(style)
}
