/*
 * Gives one widget its own location controller and a moment model built on it; dispose releases
 * the moment model, then the controller.
 */
package yo.widget

import app.location.LocationController
import app.moment.MomentModel
import yo.lib.mp.model.YoModel

/** A widget's location and its moment there. */
class WidgetModel(val info: WidgetInfo) {
    val locationController = LocationController(YoModel.locationManager, "widget")
    val momentModel = MomentModel(locationController, "widget " + info.id)

    fun dispose() {
        momentModel.dispose()
        locationController.dispose()
    }
}
