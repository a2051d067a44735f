package yo.lib.mp.model.radar

/**
 * The radar server's access token, valid for [expiresIn] seconds from [timestamp].
 */
class AuthenticationData(val token: String, val expiresIn: Long, val timestamp: Long)
