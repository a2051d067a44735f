package organizer

import android.net.Uri
import androidx.lifecycle.ViewModel
import catalog.CategoryItem
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import landscapeargs.OrganizerArgs
import rs.core.event.Signal
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The landscape organizer's state: the landscapes it lists, the selected one and the search text.
 * A click on a landscape closes the organizer with that landscape as the result.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    /**
     * The organizer's arguments as the view model applies them.
     */
    class State(val args: OrganizerArgs) {
        val selectedLandscapeId: String?
            get() = args.toMap()[SELECTED_LANDSCAPE_ID] as String?
    }

    var resultCallback: ((LandscapeOrganizerResult) -> Unit)? = null
    var removeCallback: (() -> Unit)? = null

    /**
     * Called with a category's arguments ("categoryItem": its landscape ids) when its full list is
     * asked for.
     */
    val backListeners = ArrayList<(OrganizerArgs?) -> Unit>()
    val onItemsChange = Signal()

    /** The landscapes shown: all of them, less those the search text leaves out. */
    var items: List<CategoryItem> = emptyList()
        private set
    private var allItems: List<CategoryItem> = emptyList()
    private var searchText = ""
    private var state: State? = null

    fun applyArgs(state: State) = updateArgs(state)

    fun updateArgs(state: State) {
        this.state = state
        if (allItems.isEmpty()) {
            allItems = NativeLandscapeIds.IDS.map { id ->
                CategoryItem(id).also { it.title = NativeLandscapeIds.findShortId(id) }
            }
        }
        val selectedId = state.selectedLandscapeId
        // A landscape of its own (a file, a content url) is listed first when it is the selected one.
        if (selectedId != null && allItems.none { it.id == selectedId }) {
            allItems = listOf(CategoryItem(selectedId).also { it.title = Uri.parse(selectedId).lastPathSegment }) + allItems
        }
        allItems.forEach { it.selected = it.id == selectedId }
        refresh()
    }

    /**
     * Applies a new open request to a kept organizer. A change of anything but the selected
     * landscape asks for a new organizer.
     * @return true when the organizer must be built anew
     */
    fun restoreFromState(state: State): Boolean {
        val current = this.state
        if (current != null && current.args.toMap() - SELECTED_LANDSCAPE_ID != state.args.toMap() - SELECTED_LANDSCAPE_ID) {
            return true
        }
        updateArgs(state)
        return false
    }

    fun updateItems(items: List<CategoryItem>) {
        val selectedId = allItems.firstOrNull { it.selected }?.id
        allItems = items
        items.forEach { it.selected = it.id == selectedId }
        refresh()
    }

    fun selectItem(item: CategoryItem) {
        allItems.forEach { it.selected = it.id == item.id }
        refresh()
    }

    /**
     * Shows [item] in the organizer's own list: the search is cleared and the item selected.
     */
    fun selectCategory(item: CategoryItem) {
        searchText = ""
        selectItem(item)
    }

    fun applySearchText(text: String) {
        searchText = text
        refresh()
    }

    fun clickItem(item: CategoryItem) {
        selectItem(item)
        resultCallback?.invoke(LandscapeOrganizerResult(item.id))
    }

    /**
     * Asks for the full list of the organizer's landscapes.
     */
    fun openMore() {
        val ids = JsonArray(allItems.map { JsonPrimitive(it.id) })
        val args = OrganizerArgs(mapOf(CATEGORY_ITEM to ids.toString()))
        for (listener in backListeners.toList()) {
            listener(args)
        }
    }

    private fun refresh() {
        items = if (searchText.isEmpty()) allItems else allItems.filter {
            (it.title ?: it.id).contains(searchText, ignoreCase = true)
        }
        onItemsChange.dispatch()
    }

    companion object {
        const val SELECTED_LANDSCAPE_ID = "selectedLandscapeId"
        const val CATEGORY_ITEM = "categoryItem"

        fun createState(args: OrganizerArgs): State = State(args)
    }
}
