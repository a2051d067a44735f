package rs.core

/**
 * An error a task finishes with: errorId names its kind, the message is for the user and details
 * are for the log.
 */
open class RsError @JvmOverloads constructor(
    val errorId: String,
    message: String?,
    var details: String? = null
) : Exception(message) {
    val id: String
        get() = errorId

    /** The message shown to the user. */
    val userMessage: String?
        get() = message

    /** Where the error was made, in debug builds (for reports). */
    val constructionStack: String? = if (app.core.DebugFlags.isDebug) Throwable().stackTraceToString() else null

    override fun toString(): String = "RsError, id=$errorId, message=$message, details=$details"
}
