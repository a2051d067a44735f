package res

import yo.app.R

/** The drawables the widget configuration screen reads. */
object Drawables {
    val widgetBackground = R.drawable.small_widget_background
}
