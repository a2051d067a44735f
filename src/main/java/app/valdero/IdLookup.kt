/*
 * Returns the IdEnum entry whose id matches, or throws IllegalStateException.
 */
package app.valdero

fun findById(id: String): IdEnum {
    for (v in IdEnum.values()) {
        if (v.id == id) {
            return v
        }
    }

    throw IllegalStateException("Required value was null.")
}
