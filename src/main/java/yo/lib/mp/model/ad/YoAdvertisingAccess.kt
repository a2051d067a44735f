package yo.lib.mp.model.ad

import p6.AdvertisingProvider

/**
 * The ad network in use: the primary one unless the host sets another.
 */
object YoAdvertisingAccess {
    var primaryAdvertising: AdvertisingProvider? = null

    private var current: AdvertisingProvider? = null

    val advertising: AdvertisingProvider?
        get() = current ?: primaryAdvertising

    fun setAdvertising(value: AdvertisingProvider?) {
        current = value
    }
}
