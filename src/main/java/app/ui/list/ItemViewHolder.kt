/*
 * RecyclerView holder base with one abstract `bind`. `create` builds a holder from a lambda,
 * passing it the position, the item and this holder's row view on each bind.
 */
package app.ui.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.weather.settings.TaggedText

abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(adapterPosition: Int, item: TaggedText)

    companion object {
        // The lambda gets the holder's own `itemView`, so one lambda can serve many rows.
        fun create(itemView: View, onBind: (Int, TaggedText, View) -> Unit): ItemViewHolder =
            object : ItemViewHolder(itemView) {
                override fun bind(adapterPosition: Int, item: TaggedText) =
                    onBind(
                        adapterPosition,
                        item,
                        itemView)
            }
    }
}
