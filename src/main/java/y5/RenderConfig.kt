/*
 * A single mutable flag that stays false until some caller sets it to true.
 */
package y5

object RenderConfig {
    @JvmField
    var hostConfigured = false
}
