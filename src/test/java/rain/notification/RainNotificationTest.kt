package rain.notification

import android.app.NotificationManager
import android.content.Context
import app.core.GlCallback
import app.tasks.Host
import app.weather.WeatherLoadTask
import app.weather.WeatherManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testutil.StandInServers
import testutil.runMainUntil
import yo.host.YoWindowApplication
import java.io.File

/**
 * The rain warning: with rain in the home's forecast, the rain check posts the notification.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class RainNotificationTest {
    private lateinit var http: HttpServer

    @After
    fun tearDown() {
        http.stop(0)
    }

    @Test
    fun rainInTheForecastPostsTheNotification() {
        // The home (Oxford) rains in every hour.
        val data = File.createTempFile("weather", ".csv")
        data.writeText("gn:2640729,Oxford,10,7,mostlyCloudy,100\n")
        http = StandInServers(weatherData = data).http
        var ready = false
        Host.load(GlCallback { ready = true })
        runMainUntil { ready }

        val controller = Host.rainNotificationController
        val forecast = controller.rainModel.locationNotifier.forecast
        // What WeatherUpdateWorker, the rain check's first step, stands for: the home's weather
        // downloaded into the cache.
        for (requestId in listOf("current", "forecast")) {
            val task = WeatherLoadTask(WeatherManager.createDownloadTask("#home", requestId, null))
            task.start()
            runMainUntil { task.isFinished }
        }
        runMainUntil { forecast.hasIntervals() && controller.rainModel.locationNotifier.currentWeather.isLoaded() }

        controller.checkForRain()

        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = checkNotNull(shadowOf(manager).getNotification(32))
        assertEquals("warnings", notification.channelId)
        assertTrue(shadowOf(notification).contentTitle.toString().startsWith("Rain expected"))
        assertTrue(shadowOf(notification).contentText.toString().endsWith("Oxford"))
    }
}
