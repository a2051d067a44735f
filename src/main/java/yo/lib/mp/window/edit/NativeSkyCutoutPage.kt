package yo.lib.mp.window.edit

/**
 * The editor step that cuts the sky out of the new landscape's photo. The sky-mask service is not
 * reachable from this build, so the step ends without a mask (the wizard goes on to the pan page).
 */
class NativeSkyCutoutPage : NativePage() {
    override val isNextButtonRequired = false

    override fun doStart() {
        getHost().maskPng = null
        done()
    }
}
