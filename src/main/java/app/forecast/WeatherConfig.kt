/*
 * Holds one process-wide mutable flag, hostConfigured, which starts false.
 */
package app.forecast

object WeatherConfig {
    @JvmField
    var hostConfigured = false
}
