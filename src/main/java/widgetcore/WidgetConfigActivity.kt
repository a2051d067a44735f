package widgetcore

import androidx.appcompat.app.AppCompatActivity

/** The configuration screen of a widget. */
open class WidgetConfigActivity : AppCompatActivity()
