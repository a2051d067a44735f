package rs.core.net

import rs.core.RsError

/**
 * A download that the server answered with an HTTP error status.
 */
class HttpError(val statusCode: Int, message: String?, details: String? = null) : RsError("loadError", message, details)
