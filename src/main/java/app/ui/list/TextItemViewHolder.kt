/*
 * Base holder for text list rows. `bind` requires the item to be a `ListItemBase` and hands it to
 * `bindItem`. Subclasses override `bindItem` and call super first to get the title and station
 * line.
 */
package app.ui.list

import yo.app.R
import android.view.View
import android.widget.TextView
import views.ViewUtils
import app.weather.settings.ListItemBase
import app.weather.settings.TaggedText

internal abstract class TextItemViewHolder(itemView: View) : ItemViewHolder(itemView) {
    override fun bind(adapterPosition: Int, item: TaggedText) {
        // `check` throws `IllegalStateException` for any other `TaggedText`. It also smart-casts
        // `item` for the call below.
        check(item is ListItemBase)
        bindItem(adapterPosition, item)
    }

    protected val detailView: TextView
        get() {
            return itemView.findViewById<TextView>(R.id.item_text)!!
        }

    protected val titleView: TextView
        get() {
            return itemView.findViewById<TextView>(R.id.title)!!
        }

    /**
     * The detail line shows only for a non-empty station name. Its text is reset to "" when there
     * is none, so old text from a previous item does not remain.
     */
    open fun bindItem(adapterPosition: Int, item: ListItemBase) {
        titleView.text = item.displayName
        val station: String? = item.stationName
        val hasStation = !station.isNullOrEmpty()
        ViewUtils.setVisible(detailView, hasStation)
        detailView.text = station ?: ""
    }
}
