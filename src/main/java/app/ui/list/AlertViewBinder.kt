/*
 * Fills an alert list row from a `WeatherAlertView`. It sets the title, the alert icon tinted by
 * severity, the live dot and the description text. If the alert's icon name has no Android image,
 * it logs the miss and shows the "alert_outline" image instead.
 */
package app.ui.list

import yo.app.R
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import app.weather.settings.WeatherAlertView
import app.logging.AppLogger
import colors.ColorUtils
import yo.lib.mp.model.ui.AndroidImages
import app.weather.settings.alert

object AlertViewBinder {
    fun bindAlert(view: View, alertViewModel: WeatherAlertView) {
        val alertData = alertViewModel.alert

        view.findViewById<TextView>(R.id.title)!!.text = alertData.title

        val iconName = alertData.iconName
        var d = AndroidImages.map[iconName]
        // An unmapped icon name is reported twice: a warning with the name and an error for
        // tracking. The row still renders using the fallback image.
        if (d == null) {
            AppLogger.warn("iconId", iconName)
            AppLogger.error(IllegalStateException("Android icon not found"))

            d = AndroidImages.get("alert_outline")
        }

        val icon = view.findViewById<ImageView>(R.id.icon)!!
        icon.setImageResource(d)

        // The severity color tints the icon's background drawable, while the glyph on top is
        // filtered to white.
        DrawableCompat.setTint(
            icon.background,
            ColorUtils.withAlpha(alertViewModel.getSeverityColor())
        )
        icon.setColorFilter(ColorUtils.withAlpha(0xffffff))

        val liveIcon = view.findViewById<ImageView>(R.id.live_dot)!!
        // `GONE` rather than `INVISIBLE`, so a non-live alert takes up no space for the dot.
        liveIcon.visibility = if (alertViewModel.isLive) View.VISIBLE else View.GONE
        liveIcon.setColorFilter(ColorUtils.withAlpha(alertViewModel.defaultColor))

        val description = view.findViewById<TextView>(R.id.description)!!
        // Set to visible on every bind, so the description shows whatever state the view was in
        // before.
        description.visibility = View.VISIBLE
        description.text = alertViewModel.getDescription()
    }
}
