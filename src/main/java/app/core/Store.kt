package app.core

/**
 * The store the app was built for.
 */
enum class Store {
    PLAY_STORE,
    APPSTORE,
    BETA,
    SAMSUNG_APPS,
    AMAZON,
    APPLAND,
    HUAWEI,
    XIAOMI,
    NASHSTORE,
    RUSTORE,
    RUSTORE_TV,
    RUMARKET,
    APPBAZAR,
    SBER,
    SBER_PORTAL
}
