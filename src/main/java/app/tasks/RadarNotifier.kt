/*
 * Publishes a dynamic launcher shortcut that opens RadarActivity, but only when the selected
 * location has radar. showRadarIfAvailable resolves the selected location, checks whether radar is
 * available, and only then builds the shortcut from that location's radar label and icon.
 */
package app.tasks

import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import app.location.LocationId
import app.location.LocationInfo
import app.core.AppContext
import extras.RadarExtras
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.radar.YoRadar
import yo.lib.mp.model.ui.AndroidImages
import yo.radar.RadarActivity

class RadarNotifier {
    private fun showRadarNotification(info: LocationInfo) {
        val context = AppContext.getContext()
        val radarLabel = YoRadar.findRadarLabel(info)
        val iconId = YoRadar.findRadarIconId(info)

        val radarDrawableId = AndroidImages.get(iconId)

        val intent = Intent(context, RadarActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtras(RadarExtras.extras.toBundle())
            // CLEAR_TOP is added to the existing flags, so if a RadarActivity is already running,
            // the activities above it are cleared.
            flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // The fixed id "radar" makes each push update the same shortcut instead of adding another
        // one.
        val shortcutInfo = ShortcutInfoCompat.Builder(context, "radar")
            .setShortLabel(radarLabel)
            .setIcon(IconCompat.createWithResource(context, radarDrawableId))
            .setIntent(intent)
            .build()

        // An IllegalStateException from the push is caught and ignored, so the caller sees no
        // error and no shortcut is added.
        try {
            ShortcutManagerCompat.pushDynamicShortcut(context, shortcutInfo)
        } catch (e: IllegalStateException) {
        }
    }

    fun showRadarIfAvailable() {
        val info = LocationId.getOrThrow(YoModel.locationManager.getSelectedId())
        if (YoRadar.isRadarAvailable(info)) {
            showRadarNotification(info)
        }
    }
}
