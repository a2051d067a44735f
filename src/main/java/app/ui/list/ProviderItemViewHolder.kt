/*
 * List row for choosing a weather provider. It first binds the title and station text through the
 * parent, then shows the nowcast text and icon when available. When there is no weather info at
 * all, it shows an overlay instead. The radio button mirrors `flagged`, and clicks report the
 * row's `layoutPosition` through `clickListener`.
 */
package app.ui.list

import yo.app.R
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import views.ViewUtils
import app.weather.settings.ListItemBase
import app.logging.AppLogger
import icons.IconResources

internal class ProviderItemViewHolder(itemView: View) : TextItemViewHolder(itemView) {

    /**
     * Set by the owner; while null, clicks do nothing.
     */
    var clickListener: ((Int) -> Unit)? = null

    /**
     * Each getter calls `findViewById` on every access instead of caching the view.
     */
    private val iconView: View
        get() = itemView.findViewById<View>(R.id.no_weather_overlay)!!

    private val radioButton: RadioButton
        get() = itemView.findViewById<RadioButton>(R.id.provider_chooser)!!

    private val textView: TextView
        get() = itemView.findViewById<TextView>(R.id.text)!!

    private val imageView: ImageView
        get() = itemView.findViewById<ImageView>(R.id.source_image)!!

    override fun bindItem(adapterPosition: Int, item: ListItemBase) {
        super.bindItem(adapterPosition, item)

        val weatherInfo = item.weatherInfo
        // Text needs weather info with a nowcast that is neither null nor blank.
        val hasText = weatherInfo != null && !weatherInfo.nowcast.isNullOrBlank()

        // With weather info but a blank nowcast, the overlay, text and image are all hidden.
        ViewUtils.setVisible(iconView, weatherInfo == null)
        ViewUtils.setVisible(textView, hasText)
        ViewUtils.setVisible(imageView, hasText)

        if (hasText && weatherInfo != null) {
            ViewUtils.setVisible(textView, hasText)
            textView.text = weatherInfo.nowcast ?: ""
            // The icon resource id is computed as `IconResources.prefix()` plus `iconOffset`.
            imageView.setImageResource(IconResources.prefix() + weatherInfo.iconOffset)
        }

        // Listeners are set again on every bind, so they refer to the item bound last.
        radioButton.setOnClickListener {
            // -1 is `RecyclerView.NO_POSITION`, meaning the holder has no laid-out position. The
            // click is logged as an error and not forwarded.
            if (layoutPosition == -1) {
                AppLogger.warn("providerListItem", item.toString())
                AppLogger.error(RuntimeException("Invalid position index"))
            } else {
                clickListener?.invoke(layoutPosition)
            }
        }
        // Setting `isChecked` in code does not fire the click listener.
        radioButton.isChecked = item.flagged

        itemView.setOnClickListener { clickListener?.invoke(layoutPosition) }
    }
}
