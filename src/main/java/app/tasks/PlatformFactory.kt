/*
 * Creates the platform-specific implementations behind the shared interfaces: analytics, logging,
 * images, crash reporting, maps, platform services, activity helpers and remote config. Each
 * create method returns a new instance. Several methods are aliases that delegate to another
 * create method, so both names give the same kind of object.
 */
package app.tasks

import android.app.Activity
import android.content.Context
import nativemap.AndroidMapProvider
import mapfactory.MapFactory
import androidlog.AndroidLogger
import images.ImageLoader
import activityhelper.ActivityHelper
import geo.LocationService as MapProvider
import maps.YoMap
import analytics.Analytics
import services.CrashReporter
import services.PlatformService
import defaultmap.DefaultMapProvider
import platform.PlatformServiceImpl
import host.Logger
import imageloading.ImageLoaderImpl
import yo.host.map.YoGoogleMap
import yo.lib.mp.model.RemoteConfigService
import firebase.FirebaseRemoteConfigService

class PlatformFactory {

    fun createAnalytics(): Analytics {
        return FirebaseAnalyticsTracker()
    }

    fun createLogger(): Logger {
        return AndroidLogger()
    }

    fun createImageLoader(): ImageLoader {
        return ImageLoaderImpl()
    }

    fun createCrashReporter(): CrashReporter {
        return CrashlyticsReporter()
    }

    fun createMapProvider(context: Context, id: String): MapProvider {
        // Only the exact id "pure_android" selects AndroidMapProvider. Any other id, including an
        // unknown one, gets DefaultMapProvider.
        return if (id == "pure_android") AndroidMapProvider(context) else DefaultMapProvider(context)
    }

    /**
     * Geolocation uses the same id-based choice as the map provider.
     */
    fun createGeoLocationProvider(context: Context, id: String): MapProvider = createMapProvider(context, id)

    fun createGoogleMapFactory(): MapFactory {
        return GoogleMapFactory()
    }

    fun createPlatformService(): PlatformService {
        return PlatformServiceImpl()
    }

    fun createActivityHelper(activity: Activity): ActivityHelper {
        return ActivityHelper(activity)
    }

    /**
     * This method and the two below are aliases and add no behaviour of their own.
     */
    fun createPlatformServices(): PlatformService = createPlatformService()

    fun createActivityHost(activity: Activity): ActivityHelper = createActivityHelper(activity)

    fun createCrashlytics(): CrashReporter = createCrashReporter()

    fun createRemoteConfigSource(): RemoteConfigService {
        return FirebaseRemoteConfigService()
    }

    /**
     * Each createMap call wraps the given activity in a new YoGoogleMap.
     */
    private class GoogleMapFactory : MapFactory {
        override fun createMap(activity: Activity): YoMap {
            return YoGoogleMap(activity)
        }
    }
}
