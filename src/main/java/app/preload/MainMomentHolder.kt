/*
 * Owns the main moment's location controller, moment model and moment controller. The constructor
 * builds them in that order, because each takes the one before it. It then applies the debug
 * season and weather, enables updates and activates the sun and moon controller. Several accessors
 * return these same objects under different names. `dispose` releases them in reverse order of
 * creation.
 */
package app.preload

import app.location.LocationController
import app.moment.MomentModel
import app.core.AppContext
import app.core.DebugFlags
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.moment.MomentController

class MainMomentHolder(clientItem: String) {
  var location: LocationController
    private set
  /**
   * Renames the property getter on the JVM. Without it, the getter would clash with the explicit
   * `getMomentModel()` function below.
   */
  @get:JvmName("momentModelValue")
  val momentModel: MomentModel
  val momentController: MomentController
  private val threadController = AppContext.threadController

  init {
    location = LocationController(YoModel.locationManager, clientItem)
    momentModel = MomentModel(location, "main moment model")
    momentController  = MomentController(momentModel.moment)
    momentModel.momentDay.setSeasonOverride(YoModel.debugSeasonId)
    momentModel.momentUpdater.setDebugWeather(YoModel.debugWeather)
    setUpdatesEnabled(true)
    momentModel.sunMoonController.setActive(true)
  }

  /**
   * Asks the moment model for a full change again, on the thread the holder was made on, so the
   * views that show it refresh.
   */
  fun refresh() {
    threadController.post {
      momentModel.requestRefresh()
      momentModel.scheduleValidate()
    }
  }

  fun selectedLocation(): LocationController = location

  val locationController: LocationController
    get() = location

  fun momentModel(): MomentModel = momentModel

  fun getMomentModel(): MomentModel = momentModel

  fun dispose() {
    momentController.dispose()
    momentModel.dispose()
    location.dispose()
  }

  /**
   * Delegates to `setUpdatesEnabled`, so the debug override applies here too.
   */
  fun setActive(b: Boolean) = setUpdatesEnabled(b)

  /**
   * The controller of the moment the holder shows (live or not).
   */
  val moment: MomentController
    get() = momentController

  /**
   * When `DebugFlags.disableUpdates` is set, updates stay off whatever `b` is. The weather watcher
   * and the moment watcher are always switched together.
   */
  fun setUpdatesEnabled(b: Boolean) {
    var enabled = b
    if (DebugFlags.disableUpdates) enabled = false
    val notifier = location.locationNotifier
    notifier.weatherWatcher.setUpdatesEnabled(enabled)
    notifier.momentWatcher.setUpdatesEnabled(enabled)
  }
}

fun MainMomentHolder.getLocation(): LocationController = location
