/*
 * Runs a looping promo demo. On construction it initialises the window's location and loads a
 * fixed locale. It then posts a main-thread task that renames the main location from a locale
 * string and asks the location manager to notify and update, and forces metric units. Each call to
 * update or advanceScene cancels the running scene and starts the next one from a fixed array,
 * wrapping after the last. Scenes call back here for the window, the locale settings and bundled
 * weather JSON.
 */
package app.promo

import app.preload.AppWindow
import kotlinx.serialization.json.JsonObject
import locale.LocaleManager
import rs.core.file.AssetReader
import app.core.AppContext
import script.Script
import yo.lib.mp.model.YoModel
import java.io.IOException

class PromoController(val window: AppWindow) {
    private val scenes: Array<Script> = arrayOf(SummerPromoScene(this))
    /**
     * Index of the next scene to start, not the running one; it ranges from 0 to scenes.size and
     * is wrapped to 0 just before use.
     */
    private var sceneIndex = 0
    private var currentScene: Script? = null
    lateinit var settings: LocaleManager.LocaleData

    init {
        val locationController = window.model.location
        locationController.ensureInitialized()
        settings = LocaleManager.loadLocale("ru")
        val controller = this
        val appContext = AppContext.getMainThread()
        appContext.post {
            // Runs on the main thread; if the location has no main info at that point, this throws
            // there instead of in the constructor.
            val info = locationController.mainInfo ?: error("Required value was null.")
            info.setName(checkNotNull(controller.settings.strings["10"]))
            info.apply()
            YoModel.locationManager.notifyChanged()
            YoModel.locationManager.scheduleUpdate()
        }
        settings.unitSystem = "metric"
        LocaleManager.setLocale(settings)
    }

    fun loadWeatherJson(name: String): JsonObject {
        val path = "weather/" + name + ".js"
        var tmp: JsonObject? = null
        try {
            tmp = AssetReader.readJsonObject(path)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Null here covers both an IOException, whose trace is already printed, and a reader that
        // returned null; either way the caller gets a RuntimeException naming the path.
        if (tmp == null) {
            throw RuntimeException("json load error, path: $path")
        }
        return tmp
    }

    fun update() {
        advanceScene()
    }

    fun advanceScene() {
        val current = currentScene
        current?.cancel()
        // With one scene, each call cancels and restarts it: after the first start sceneIndex is
        // 1, which wraps back to 0.
        if (sceneIndex == scenes.size) {
            sceneIndex = 0
        }
        val scene = scenes[sceneIndex]
        scene.start()
        currentScene = scene
        sceneIndex++
    }
}
