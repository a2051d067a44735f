/*
 * Maps each store value to a short key string. The when has no else branch, so the compiler
 * requires a branch for every store, and any store added to the enum needs a new entry here.
 */
package app.core

import app.core.Store as OrganizerArgs

object StoreNames {
    @JvmStatic
    fun toStoreKey(store: OrganizerArgs): String {
        return when (store) {
            OrganizerArgs.PLAY_STORE -> "play"
            OrganizerArgs.APPSTORE -> "appstore"
            OrganizerArgs.BETA -> "beta"
            OrganizerArgs.SAMSUNG_APPS -> "samsung"
            OrganizerArgs.AMAZON -> "amazon"
            OrganizerArgs.APPLAND -> "appland"
            // Huawei maps to "hms", the same key that configureServer adds as a parameter for
            // Huawei builds.
            OrganizerArgs.HUAWEI -> "hms"
            OrganizerArgs.XIAOMI -> "xiaomi"
            OrganizerArgs.NASHSTORE -> "nashstore"
            OrganizerArgs.RUSTORE -> "rustore"
            OrganizerArgs.RUSTORE_TV -> "rustoreTv"
            OrganizerArgs.RUMARKET -> "rumarket"
            OrganizerArgs.APPBAZAR -> "appbazar"
            OrganizerArgs.SBER -> "sber"
            OrganizerArgs.SBER_PORTAL -> "sberPortal"
        }
    }
}
