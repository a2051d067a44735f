package hashing

import java.security.MessageDigest

/**
 * Turns an installation id into the client id the app sends: its SHA-256 digest in hex.
 */
object IdHasher {
    @JvmStatic
    fun hash(id: String): String =
        MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
}
