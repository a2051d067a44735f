package yo.widget.forecast

import widgetcore.WidgetConfigActivity

/** The forecast widget's configuration screen. */
class GarnoLixConfigurationActivity : WidgetConfigActivity()
