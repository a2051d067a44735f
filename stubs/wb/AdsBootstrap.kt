package wb

/**
 * Stand-in for the ad SDKs' start-up, which is not rebuilt here: there is nothing to start, as the
 * stand-in networks show no ads.
 */
object AdsBootstrap {
    @JvmStatic
    fun run() {
    }
}
