/*
 * A single mutable flag that stays false until some caller sets it.
 */
package x8

object AlarmConfig {
    @JvmField
    var hostConfigured = false
}
