package w9

import ads.StandInAdNetwork
import p6.AdvertisingProvider

/**
 * Creates the ad networks by id ("yandex", "myTarget"); the primary one is AdMob.
 */
class AdNetworkFactory {
    fun create(networkId: String): AdvertisingProvider = StandInAdNetwork(networkId)

    fun createPrimary(): AdvertisingProvider = create("admob")
}
