package app.core

/**
 * The when is exhaustive over Store, so adding a store constant fails to compile until it
 * gets a key here.
 */
object StoreNames {
    @JvmStatic
    fun toStoreKey(store: Store): String {
        return when (store) {
            Store.PLAY_STORE -> "play"
            Store.APPSTORE -> "appstore"
            Store.BETA -> "beta"
            Store.SAMSUNG_APPS -> "samsung"
            Store.AMAZON -> "amazon"
            Store.APPLAND -> "appland"
            // HUAWEI is the one store whose key differs from its name.
            Store.HUAWEI -> "hms"
            Store.XIAOMI -> "xiaomi"
            Store.NASHSTORE -> "nashstore"
            Store.RUSTORE -> "rustore"
            Store.RUSTORE_TV -> "rustoreTv"
            Store.RUMARKET -> "rumarket"
            Store.APPBAZAR -> "appbazar"
            Store.SBER -> "sber"
            Store.SBER_PORTAL -> "sberPortal"
        }
    }
}
