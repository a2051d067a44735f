package ads

import p6.AdvertisingProvider

/**
 * Stand-in for the ad networks' SDKs (AdMob, Yandex, myTarget), which are not rebuilt here. It
 * only carries its network id and never loads or shows an ad.
 */
class StandInAdNetwork(val networkId: String) : AdvertisingProvider
