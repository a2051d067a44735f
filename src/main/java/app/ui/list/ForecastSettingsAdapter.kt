/*
 * Feeds a RecyclerView from a list of TaggedText. getItemViewType sorts each item into a header
 * (0), a provider row (1) or a text row (2), and onCreateViewHolder inflates the matching layout
 * with a bind function for it. onBindViewHolder then hands each holder its position and item. The
 * click listeners are read when a click happens, so they may be set after the rows are bound.
 */
package app.ui.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.weather.settings.HeaderItem
import app.weather.settings.ListItemBase
import app.weather.settings.TaggedText
import views.ViewUtils
import yo.app.R

/**
 * The rows of the weather settings lists: headers (with their button), providers and stations
 * (ProviderItemViewHolder), and text rows. A click on a row hands its position to
 * [itemClickListener]; a header's button hands it to [buttonClickListener].
 */
class ForecastSettingsAdapter : RecyclerView.Adapter<ItemViewHolder>() {
    private var items: List<TaggedText> = emptyList()
    var itemClickListener: ((Int) -> Unit)? = null
    var buttonClickListener: ((Int) -> Unit)? = null

    /**
     * Replaces the whole list and rebinds every row, so positions held by click handlers match the
     * new list.
     */
    fun setItems(items: List<TaggedText>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun getItems(): List<TaggedText> = items

    override fun getItemCount(): Int = items.size

    /**
     * Order matters: an item that is a HeaderItem gets 0 even if it is also a ListItemBase.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is HeaderItem -> 0
        is ListItemBase -> 1
        else -> 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            // Provider rows pass their clicks on to itemClickListener.
            1 -> ProviderItemViewHolder(inflater.inflate(R.layout.provider_item, parent, false)).also { holder ->
                holder.clickListener = { itemClickListener?.invoke(it) }
            }
            0 -> ItemViewHolder.create(inflater.inflate(R.layout.settings_header_item, parent, false), ::bindHeader)
            else -> ItemViewHolder.create(inflater.inflate(R.layout.settings_text_item, parent, false), ::bindText)
        }
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        holder.bind(position, items[position])
    }

    private fun bindHeader(position: Int, item: TaggedText, view: View) {
        // The cast holds because only HeaderItem values get view type 0.
        val header = item as HeaderItem
        view.findViewById<TextView>(R.id.title)!!.text = header.content
        val button = view.findViewById<Button>(R.id.button)!!
        ViewUtils.setVisible(button, header.buttonShown)
        button.text = header.buttonLabel
        // Reports the position the row was bound at.
        button.setOnClickListener { buttonClickListener?.invoke(position) }
    }

    private fun bindText(position: Int, item: TaggedText, view: View) {
        view.findViewById<TextView>(R.id.title)!!.text = item.content
        view.setOnClickListener { itemClickListener?.invoke(position) }
    }
}
