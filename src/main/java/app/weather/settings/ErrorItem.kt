/*
 * A list row showing error text, paired with a button label.
 */
package app.weather.settings

class ErrorItem(
    val buttonText: String,
    errorText: String
): TaggedText(ItemType.TYPE_ERROR, content = errorText)
