/*
 * Holds one mutable process-wide flag, hostConfigured, which starts false.
 */
package app.logging

object LibraryConfig {
    @JvmField
    var hostConfigured = false
}
