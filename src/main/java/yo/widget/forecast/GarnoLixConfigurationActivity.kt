package yo.widget.forecast

import widgetcore.WidgetConfigActivity
import yo.widget.WidgetInfo

/** The forecast widget's configuration screen. */
class GarnoLixConfigurationActivity : WidgetConfigActivity(WidgetInfo.VIEW_TYPE_FORECAST)
