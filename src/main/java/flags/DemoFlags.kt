package flags

/**
 * The app plays a demo (the promo's time-lapse) while isDemoMode is set.
 */
object DemoFlags {
    var isDemoMode = false
}
