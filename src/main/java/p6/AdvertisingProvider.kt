package p6

/**
 * An ad network the app can request ads from.
 */
interface AdvertisingProvider
