package sh

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.locale.ErrorMessages
import app.location.LocationId
import app.platform.NotificationChannels
import app.platform.PendingIntents
import app.tasks.Host
import app.weather.WeatherManager
import kotlinx.serialization.json.JsonObject
import units.formatValue
import vh.NotificationIcons
import weather.Weather
import weather.cache.WeatherCacheRecordLoadTask
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel

/**
 * The status-bar side of the ongoing notification, made by Host when the build has one: the
 * home's place and its current temperature from the weather cache. A tap opens the main screen;
 * while the home follows the device without the background location permission (Android 11 and
 * later), the tap asks for that permission there.
 */
class StatusNotifier {
    /**
     * The notification with the home's weather in memory (main thread).
     */
    fun createNotification(context: Context): Notification {
        val homeId = YoModel.locationManager.resolveId("#home")
        val record = if (LocationId.findInfo(homeId) == null) null else
            WeatherManager.getWeatherStorage().findRecord(WeatherManager.createRequest("#home", "current"), false)
        return build(context, record?.weather)
    }

    /**
     * Shows the notification again, with the home's weather read from the cache (main thread).
     */
    fun post(context: Context) {
        if (LocationId.findInfo(YoModel.locationManager.resolveId("#home")) == null) return
        val task = WeatherCacheRecordLoadTask(WeatherManager.createRequest("#home", "current"))
        task.onFinishCallbackFun = {
            // The switch may have gone off while the record was read.
            if (Host.ongoingServiceController?.isStarted == true) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.notify(NOTIFICATION_ID, build(context, task.getRecord()?.weather))
            }
        }
        task.start()
    }

    private fun build(context: Context, weather: JsonObject?): Notification {
        NotificationChannels.ensureChannel(context, CHANNEL_ID, ErrorMessages.getString("Ongoing notification"),
            ErrorMessages.getString("Temperature in the status bar"), NotificationManager.IMPORTANCE_LOW)
        val place = LocationId.findInfo(YoModel.locationManager.resolveId("#home"))?.displayName ?: ""
        val temperature = Weather().also { it.readJson(weather) }.temperature.value
        val intent = Intent(context, MainActivity::class.java)
        if (isLocationPermissionMissing(context)) {
            intent.action = "yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION"
        }
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(NotificationIcons.weatherIcon)
            .setContentTitle(place)
            .setContentText(if (temperature.isNaN()) "" else formatValue("temperature", temperature, true))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(PendingIntents.activityIntent(context, 35, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
    }

    private fun isLocationPermissionMissing(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && YoModel.locationManager.isGeoLocationEnabled &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED

    companion object {
        /** The id of the notification, also the service's foreground id. */
        const val NOTIFICATION_ID = 30

        /** The channel MainFragment checks. */
        const val CHANNEL_ID = "prima"
    }
}
