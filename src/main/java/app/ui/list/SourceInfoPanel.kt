/*
 * Controls the source info panel. It is shown only when the provider's id is "gidromet", and then
 * filled with a logo, a fixed caption and the provider's URL when one exists. For any other
 * provider, or none, the panel is hidden and left unfilled.
 */
package app.ui.list

import yo.app.R
import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import views.ViewUtils
import app.alerts.AlertResponse
import app.locale.localize
import formatting.UrlFormatter
import yo.lib.mp.model.ui.AndroidImages

object SourceInfoPanel {

    /**
     * Binds the source information panel according to the provider.
     */
    fun bindSource(activity: Activity, provider: AlertResponse.Provider?) {
        // A null provider yields false here, so the panel is hidden before the early return below.
        val gidrometUi = (provider?.id == "gidromet")

        val panelView = activity.findViewById<View>(R.id.source_info_panel)!!
        panelView.visibility = if (gidrometUi) View.VISIBLE else View.GONE

        if (provider == null) return

        if (gidrometUi) {
            val titleView = activity.findViewById<TextView>(R.id.percipitation_source_text)!!
            // The title gets its text but stays hidden.
            titleView.text = "Source".localize()
            titleView.visibility = View.GONE

            val logoView = activity.findViewById<ImageView>(R.id.hydro_center_of_russia_logo)!!
            logoView.setImageDrawable(
                ViewUtils.prepareDrawable(
                    logoView,
                    AndroidImages.get("gidromet_logo"))
            )

            val sourceNameView = activity.findViewById<TextView>(R.id.provider_title)!!
            sourceNameView.text = provider.name
            // This replaces `provider.name` set on the line above, so the fixed Russian caption is
            // what the user sees.
            sourceNameView.text = "По сведению Гидрометцентра России"

            val urlView = activity.findViewById<TextView>(R.id.provider_url)!!
            // The URL row collapses when there is no URL. Otherwise it shows the URL as formatted
            // by `UrlFormatter`.
            urlView.visibility = if (provider.url == null) View.GONE else View.VISIBLE

            provider.url?.let { urlView.text = UrlFormatter.format(it) }
        }
    }
}
