package app.locale

/**
 * The text translated to the current locale (the text itself where it has no translation).
 */
fun String.localize(): String = ErrorMessages.getString(this)
