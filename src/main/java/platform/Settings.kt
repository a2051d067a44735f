package platform

import android.os.Build
import app.core.AppContext
import java.util.UUID

/**
 * The platform the app runs on: this build is the Android app.
 */
object Settings {
    private val newInstallId by lazy { UUID.randomUUID().toString() }

    @JvmStatic
    fun isAndroid(): Boolean = true

    @JvmStatic
    fun isIos(): Boolean = false

    /** Amazon's Fire OS. */
    @JvmStatic
    fun isAmazonOs(): Boolean = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    /**
     * A new id for this install; the caller keeps it.
     */
    @JvmStatic
    fun getInstallId(): String = newInstallId

    /** The app's version name. */
    @JvmStatic
    fun getBuildVersion(): String {
        val context = AppContext.getContext()
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    @JvmStatic
    fun getPlatform(): String = "Android"

    @JvmStatic
    fun getSdkVersion(): Int = Build.VERSION.SDK_INT

    /** The screen's size in pixels. */
    @JvmStatic
    fun getScreenWidth(): Int = AppContext.getContext().resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = AppContext.getContext().resources.displayMetrics.heightPixels

    @get:JvmName("screenWidthValue")
    val screenWidth: Int
        get() = getScreenWidth()

    @get:JvmName("screenHeightValue")
    val screenHeight: Int
        get() = getScreenHeight()

    val sdkInt: Int
        get() = getSdkVersion()

    val density: Float
        get() = AppContext.getContext().resources.displayMetrics.density

    val dpi: Int
        get() = AppContext.getContext().resources.displayMetrics.densityDpi

    /** The app's name as the device shows it. */
    val appName: String
        get() = AppContext.getContext().let { it.applicationInfo.loadLabel(it.packageManager).toString() }

    val productName: String
        get() = appName

    val deviceModel: String
        get() = Build.MODEL

    /** The app's version name. */
    val buildName: String
        get() = getBuildVersion()

    /** The platform's version, written after its name. */
    val versionSuffix: String
        get() = Build.VERSION.RELEASE ?: ""

    /** The user asked for large text (a font scale of 1.3 or more). */
    @JvmStatic
    fun isLargeText(): Boolean = AppContext.getContext().resources.configuration.fontScale >= 1.3f

    /** A device Android counts as low on memory. */
    @JvmStatic
    fun isLowEndDevice(): Boolean =
        (AppContext.getContext().getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager).isLowRamDevice
}
