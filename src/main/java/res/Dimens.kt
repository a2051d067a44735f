package res

import yo.app.R

/** The dimensions the widget configuration screen reads. */
object Dimens {
    val previewMargin = R.dimen.widget_preview_margin
}
