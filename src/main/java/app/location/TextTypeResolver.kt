package app.location

import text.util.CacheBuster

object TextTypeResolver {
    /**
     * Classifies text by whether it contains a special character.
     * @return 1 if it does, 2 otherwise
     */
    fun classify(text: String): Int {
        // Only two codes are ever returned: 1 or 2, never 0.
        return if (CacheBuster.containsSpecialChar(text)) {
            1
        } else {
            2
        }
    }
}
