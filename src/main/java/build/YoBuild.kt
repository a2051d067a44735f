package build

import android.os.Build
import app.core.LocationIdResolver
import app.core.Store
import j9.BuildInfo
import j9.Edition

/**
 * What this build of the app has, by store and edition.
 */
object YoBuild {
    val store: Store
        get() = LocationIdResolver.store

    @JvmStatic
    fun edition(): Edition = BuildInfo.edition

    @JvmStatic
    fun hasAds(): Boolean = BuildInfo.isMonetized()

    @JvmStatic
    fun isBillingSupported(): Boolean = BuildInfo.isMonetized() && store != Store.HUAWEI

    @JvmStatic
    fun isAlarmClockEnabled(): Boolean = store != Store.HUAWEI

    /**
     * Google Play's in-app update.
     */
    @JvmStatic
    fun isInAppUpdateSupported(): Boolean = store == Store.PLAY_STORE

    @JvmStatic
    fun isInAppUpdateForced(): Boolean = false

    /**
     * Before Android 4.4 (API 19) there is no immersive mode, only a low-profile flag.
     */
    @JvmStatic
    fun isLegacySystemUi(): Boolean = Build.VERSION.SDK_INT < 19

    @JvmStatic
    fun isImmersiveSticky(): Boolean = Build.VERSION.SDK_INT >= 19
}
