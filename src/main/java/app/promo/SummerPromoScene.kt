/*
 * One promo scene run as a small state machine. setUpScene pins the app clock and the moment to
 * fixed times and opens the station landscape with a summer season. It also loads bundled current
 * and forecast JSON, rebased to those times, into the location's weather. startPlayback enters
 * state 1 and plays the station intro. tick then holds for 2 seconds, fast-forwards local time in
 * state 3 until a day, hour and minute threshold is passed, holds 5 more seconds in state 4, and
 * finishes, which turns demo mode off.
 */
package app.promo

import flags.DemoFlags
import app.core.DebugFlags
import app.core.AppContext as AppServices
import station.StationLandscape
import time.TimeUtil as Settings
import ui.MainScreen
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil

class SummerPromoScene(controller: PromoController) : PromoScene(controller) {
    /**
     * Values used are 0 before playback, 1 for the intro hold, 3 for the time lapse and 4 for the
     * final hold; any other value makes tick return without doing anything.
     */
    private var state: Int = 0
    private var stateStartTime = 0L

    override fun setUpScene() {
        state = 0
        val view = controller.window.model
        val location = view.location
        val model = view.momentModel
        val timeZone = model.moment.getTimeZone()
        // The overridden now is shifted back by the location's scale in hours, at 3600000 ms per
        // hour.
        Settings.setNowOverride(Settings.makeTime(2014, 9, 9, 5, 12, 0) - (location.requireSentInfo().scale * 3600000).toLong())
        val startTime = Settings.makeTime(2014, 9, 11, (3 - timeZone).toInt(), 0, 0) - timeZone.toInt()
        model.moment.setTime(startTime)
        beginWithStation("com.yowindow.station", "summer")
        val currentJson = controller.loadWeatherJson("currentForPromo")
        // Both weather payloads are rebased before parsing, current onto startTime and forecast by
        // timeZone, so their times line up with the pinned moment.
        val newCurrentJson = DebugWeatherUtil.adjustCurrentDomStartTime(currentJson, startTime)
        location.locationNotifier.current.parseJson(newCurrentJson)
        val forecastJson = controller.loadWeatherJson("forecastForPromo")
        val newForecastJson = DebugWeatherUtil.adjustForecastDomStartTime(forecastJson, timeZone)
        location.locationNotifier.forecast.readJson(newForecastJson)
        // As in the controller's init, the rename is posted to the main thread and throws there if
        // the location has no main info.
        AppServices.getInstance().getMainThread().post {
            val info = location.mainInfo ?: error("Required value was null.")
            info.setName(controller.settings.getString("10"))
            YoModel.locationManager.notifyChanged()
            YoModel.locationManager.scheduleUpdate()
        }
    }

    override fun startPlayback() {
        state = 1
        stateStartTime = System.currentTimeMillis()
        // The cast needs the landscape opened by beginWithStation to be a StationLandscape; any
        // other landscape type throws ClassCastException.
        val view = controller.window.glView.landscapeView.landscape as StationLandscape
        view.getStationPart().playIntro()
    }

    override fun doFinish() {
        DemoFlags.isDemoMode = false
        MainScreen.setDemoMode(false)
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        val view = controller.window.model
        val model = view.momentModel
        val moment = model.moment
        when (state) {
            1 -> {
                if (System.currentTimeMillis() - stateStartTime < 2000L) {
                    return
                }
                state = 3
                stateStartTime = System.currentTimeMillis()
            }

            3 -> {
                // Local time advances 4 hours per second of ticker delta, divided by
                // DebugFlags.timeFactor. For example, a 16 ms delta with factor 1 gives
                // 4*3600000*16/1000 = 230400 ms, about 3.8 minutes per tick.
                val value = (4 * 3600000 * ticker.delta / 1000.0f / DebugFlags.timeFactor).toLong()
                val newTime = moment.getLocalTime() + value
                moment.setLocalTime(newTime)
                moment.commit()
                model.requestRefresh()
                model.scheduleValidate()
                // The lapse stops only once the day is at least 11, the hour at least 15 and the
                // minute above 0 on the same tick. So 15:00 on day 11 keeps running, 15:04 stops,
                // and 03:05 on day 12 keeps running.
                if (Settings.getDate(newTime) < 11 || Settings.getHours(newTime) < 15 || Settings.getMinutes(newTime) <= 0) {
                    return
                }
                state = 4
                stateStartTime = System.currentTimeMillis()
            }

            4 -> {
                if (System.currentTimeMillis() - stateStartTime < 5000L) {
                    return
                }
                finish()
            }

            else -> return
        }
    }

    companion object
}
