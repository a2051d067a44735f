/*
 * Lazily builds the header location view for the landscape HUD and keeps two header flags current:
 * whether the time is shown and whether the header spans the full width. Creating the view
 * subscribes one listener to moment changes, one to HUD model changes and one to view actions, and
 * attaches a touch tracker. Any touch reveals the HUD if it is hidden. Both model listeners funnel
 * into updateState. dispose undoes exactly these subscriptions and does nothing if the view was
 * never created.
 */
package app.landscape.hud

import rs.lib.mp.ui.TouchTracker
import landscape.ui.HeaderLocationView
import rs.core.event.Event
import rs.core.event.EventListener
import rs.core.event.ValueEvent
import rs.lib.mp.pixi.MotionEvent
import app.time.Settings
import yo.lib.mp.model.options.UiOptions

class HeaderLocationController(private val screen: LandscapeHudView) {
  lateinit var view: HeaderLocationView
      private set
  /**
   * Holds the touch tracker so dispose can release it; stays null until the view is created.
   */
  private var bindings: TouchTracker? = null

  fun refresh() {
    updateState()
  }

  fun getOrCreateView(): HeaderLocationView {
    if (!::view.isInitialized) {
      view = createView()
    }
    return view
  }

  fun dispose() {
    // Without a created view no listener was ever added, and reading the lateinit view would
    // throw.
    if (!::view.isInitialized) return
    bindings?.dispose()
    bindings = null
    screen.view.modelHolder.momentModel.changeEvent.remove(hudVisibilityListener)
    view.onAction.remove(viewListener)
    screen.hud.getModel().onChange.remove(updateListener)
  }

  private fun createView(): HeaderLocationView {
    val context = screen.view.modelHolder
    view = HeaderLocationView(screen)
    view.setHost(screen.hudReadConflict)
    view.isInteractive = true
    val tracker = TouchTracker()
    tracker.attach(view, updateHandler)
    bindings = tracker
    screen.view.modelHolder.momentModel.changeEvent.add(hudVisibilityListener)
    view.onAction.add(viewListener)
    screen.hud.getModel().onChange.add(updateListener)
    return view
  }

  /**
   * Each listener is kept in a field so that the same instance is passed to both add and remove.
   */
  private val hudVisibilityListener = EventListener<Any?> { updateState() }

  private val updateListener = EventListener<Any?> { updateState() }

  private val viewListener = EventListener<ValueEvent> { screen.handleLocationAction() }

  private fun updateHudVisibility() {
    if (!UiOptions.hud.isVisible) {
      screen.hud.show()
    }
  }

  private val updateHandler = object : TouchTracker.Callback {
    override fun onTouch(e: MotionEvent) {
      updateHudVisibility()
    }
  }

  /**
   * Needs the view to exist, so refresh must not run before getOrCreateView.
   */
  private fun updateState() {
    val moment = screen.view.modelHolder.momentModel
    val hud = screen.hud.getModel()
    val forecastRange = screen.view.modelHolder.location.locationNotifier.forecast.getFullRange()
    var isPastForecastEnd = false
    if (forecastRange != null) {
      // The forecast end is in GMT, so it is converted to local time before being compared with
      // the moment's local time.
      val forecastEndLocal = Settings.gmtToLocal(forecastRange.end, moment.moment.getSentValue())
      isPastForecastEnd = Settings.compare(moment.moment.getLocalTime(), forecastEndLocal, true) >= 0
    }

    val header = view.getHeader()
    // Time is shown when windowMode is 2, when the moment is not live and the HUD mode is 1, or
    // when local time is at or after the forecast end.
    header.setShowTime(screen.windowMode == 2 || !moment.moment.isLive() && hud.getMode() == 1 || isPastForecastEnd)
    header.setFullWidth(screen.windowMode == 0)
  }
}
