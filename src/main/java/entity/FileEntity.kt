package entity

/**
 * The record of a downloaded app data file: its path under the appdata folder and when it
 * expires (a GMT timestamp).
 */
class FileEntity(private val relativePath: String, private val timestamp: String) {
    fun relativePath(): String = relativePath

    fun timestamp(): String = timestamp
}
