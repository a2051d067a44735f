/*
 * The build's two editions; BuildInfo monetizes only FREE and signals changes.
 */
package j9

enum class Edition {
    FREE,
    UNLIMITED
}
