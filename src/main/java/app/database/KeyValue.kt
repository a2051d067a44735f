package app.database

/**
 * A row of keyValue (generated from KeyValue.sq).
 */
data class KeyValue(
    val key: String,
    val value: String?,
)
