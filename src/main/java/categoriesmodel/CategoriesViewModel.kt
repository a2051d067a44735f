package categoriesmodel

import androidx.lifecycle.ViewModel
import catalog.CategoryItem
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import rs.core.event.EventListener
import rs.core.event.ObservableValue

/**
 * The full list of one organizer category, as LandscapeCategoriesFragment shows it: its items,
 * the search text, and what the user does with an item.
 */
class CategoriesViewModel : ViewModel() {
    /**
     * A signal with one listener at a time: setting a listener replaces the last one.
     */
    class Slot<T> {
        private var listener: EventListener<in T>? = null

        fun setListener(listener: EventListener<in T>) {
            this.listener = listener
        }

        fun setCallback(callback: (T) -> Unit) = setListener(EventListener { callback(it) })

        fun dispatch(value: T) {
            listener?.onEvent(value)
        }
    }

    val itemsSignal = ObservableValue<List<CategoryItem>>()
    val selectSignal = ObservableValue<CategoryItem>()
    val clickSignal = ObservableValue<CategoryItem>()
    val openSignal = Slot<CategoryItem>()
    val searchSignal = Slot<String>()

    var items: List<CategoryItem> = emptyList()
        private set

    /**
     * Reads the category's landscape ids, a JSON array of strings.
     */
    fun load(categoryJson: String) {
        items = Json.parseToJsonElement(categoryJson).jsonArray.map { CategoryItem(it.jsonPrimitive.content) }
        itemsSignal.dispatch(items)
    }

    fun onItemClick(item: CategoryItem) {
        selectSignal.dispatch(item)
        clickSignal.dispatch(item)
    }

    fun onItemLongClick(item: CategoryItem) {
        openSignal.dispatch(item)
    }

    fun onSearchTextChange(text: String) {
        searchSignal.dispatch(text)
    }
}
