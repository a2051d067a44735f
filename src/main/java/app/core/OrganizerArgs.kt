package app.core

/**
 * The store a build is made for.
 */
enum class OrganizerArgs {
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
