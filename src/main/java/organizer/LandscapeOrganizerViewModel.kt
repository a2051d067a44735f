package organizer

import android.net.Uri
import androidx.lifecycle.ViewModel
import app.core.AppContext
import app.location.LocationId
import app.locale.ErrorMessages
import app.comments.CommentsPage
import app.comments.ListQueryParams
import app.core.LocationIdResolver
import app.json.JsonHelper
import app.main.CommentInfo
import kotlinx.serialization.json.JsonObject
import net.HttpTasks
import server.RequestUrlConfig
import catalog.CategoryItem
import catalog.CategoryViewItem
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import landscape.repository.AuthorLandscapeRepository
import landscape.repository.ImportedLandscapeRepository
import landscape.repository.LandscapeReferenceUpdater
import landscape.repository.LocationLandscapeRepository
import landscapeargs.OrganizerArgs
import rs.core.event.Signal
import rs.core.p
import java.io.File
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.ui.LandscapeOrganizerResult

/**
 * The landscape organizer's state: its categories ("My landscapes", "Recent", "Nearby", the app's
 * own landscapes and the showcase's groups), the selected landscape and the search text. A click on
 * a landscape closes the organizer with that landscape as the result; an action on one of the user's
 * landscapes closes it with the action's result code (15 delete, 16 duplicate, 17-19 edit pages). A
 * comments link's comments are loaded from the comments server.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    var resultCallback: ((LandscapeOrganizerResult) -> Unit)? = null
    var removeCallback: (() -> Unit)? = null

    /**
     * Called with a category's arguments ("categoryItem": its landscape ids) when its full list is
     * asked for.
     */
    val backListeners = ArrayList<(OrganizerArgs?) -> Unit>()
    val onItemsChange = Signal()

    /** The categories shown, each with the landscapes the search text leaves in. */
    var categories: List<CategoryViewItem> = emptyList()
        private set

    /** The landscapes shown, category after category. */
    val items: List<CategoryItem>
        get() = categories.flatMap { it.items }

    private var allCategories: List<CategoryViewItem> = emptyList()
    private var searchText = ""
    private var state: OrganizerState? = null
    private val locationRepository = LocationLandscapeRepository()
    private var isCleared = false

    fun applyArgs(state: OrganizerState) = updateArgs(state)

    fun updateArgs(state: OrganizerState) {
        this.state = state
        AuthorLandscapeRepository.params = state
        ImportedLandscapeRepository.organizerParams = state
        val list = ArrayList<CategoryViewItem>()
        AuthorLandscapeRepository.addItems(list)
        ImportedLandscapeRepository.addItems(list)
        val locationManager = YoModel.locationManager
        val locationInfo = LocationId.findInfo(locationManager.resolveId(locationManager.selectedId))
        if (locationInfo != null) {
            locationRepository.setLocationInfo(locationInfo)
            locationRepository.addItems(list)
        }
        list.add(createNativeCategory())
        YoModel.showcaseRepo.addItems(list)
        val selectedId = state.selectedId()
        // A landscape of its own (a file, a content url) is listed first when it is the selected one.
        if (selectedId != null && list.none { category -> category.items.any { it.id == selectedId } }) {
            list.first { it.id == "native" }.items.add(0, CategoryItem(selectedId).also { it.title = Uri.parse(selectedId).lastPathSegment })
        }
        allCategories = list
        markSelected(selectedId)
        refresh()
        loadStoredLandscapes()
        comments = null
        state.commentInfo?.let { loadComments(it) }
    }

    /** A comments link's page of comments, once loaded (null before, and when it failed). */
    var comments: CommentsPage? = null
        private set
    val onCommentsChange = Signal()

    /** The comment a comments link names. */
    val linkedCommentId: String?
        get() = state?.commentInfo?.commentId

    /** The comments of the link's landscape page from the comments server (its list request). */
    private fun loadComments(info: CommentInfo) {
        val params = ListQueryParams()
        params.path = Uri.parse(info.link).path ?: ""
        val task = HttpTasks.postText(RequestUrlConfig.getBaseUrl() + "comments." + LocationIdResolver.getDomain() + "/api/comment/list", params.toJsonObject().toString())
        task.onFinishSignal.listen {
            val text = if (task.isSuccess) task.text else null
            AppContext.mainThreadController.post {
                if (isCleared || state?.commentInfo?.link != info.link) return@post
                comments = text?.let { CommentsPage.parse(JsonHelper.parse(it) as JsonObject) }
                onCommentsChange.dispatch()
            }
        }
        task.start()
    }

    /**
     * The user's landscapes and the imported ones are read from their folders in the background;
     * their categories are filled on the main thread.
     */
    private fun loadStoredLandscapes() {
        AppContext.getExecutor().launch {
            AuthorLandscapeRepository.loadItems()
            ImportedLandscapeRepository.loadItems()
            AppContext.mainThreadController.post {
                if (isCleared) return@post
                allCategories.firstOrNull { it.id == "author" }?.let { AuthorLandscapeRepository.updateCategory(it) }
                allCategories.firstOrNull { it.id == "recent" }?.let { ImportedLandscapeRepository.updateCategory(it) }
                markSelected(state?.selectedId())
                refresh()
            }
        }
    }

    private fun createNativeCategory(): CategoryViewItem {
        val category = CategoryViewItem("native", ErrorMessages.translate("Landscapes"))
        category.showTitle = true
        for (id in NativeLandscapeIds.IDS) {
            val item = CategoryItem(id)
            item.title = LandscapeInfoCollection.getOrNull(id)?.manifest?.name ?: NativeLandscapeIds.findShortId(id)
            item.builtIn = true
            category.items.add(item)
        }
        return category
    }

    private fun markSelected(selectedId: String?) {
        allCategories.forEach { category -> category.items.forEach { it.selected = it.id == selectedId } }
    }

    /**
     * Applies a new open request to a kept organizer. A change of anything but the selected
     * landscape asks for a new organizer.
     * @return true when the organizer must be built anew
     */
    fun restoreFromState(state: OrganizerState): Boolean {
        val current = this.state
        if (current != null && current.args.toMap() - SELECTED_LANDSCAPE_ID != state.args.toMap() - SELECTED_LANDSCAPE_ID) {
            return true
        }
        updateArgs(state)
        return false
    }

    /**
     * A category's full list (LandscapeCategoriesFragment) changed: its landscapes replace the
     * organizer's own list.
     */
    fun updateItems(items: List<CategoryItem>) {
        val selectedId = allCategories.flatMap { it.items }.firstOrNull { it.selected }?.id
        val category = CategoryViewItem("more", null)
        category.items = ArrayList(items)
        allCategories = listOf(category)
        markSelected(selectedId)
        refresh()
    }

    fun selectItem(item: CategoryItem) {
        markSelected(item.id)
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
        if (item.isPlaceholder) return
        selectItem(item)
        resultCallback?.invoke(LandscapeOrganizerResult(item.id))
    }

    /**
     * Deletes one of the user's landscapes (or an imported one): its files go, the locations that
     * showed it show the default landscape, and the organizer closes with result 15.
     */
    fun deleteItem(item: CategoryItem) {
        val callback = { deleted: Boolean -> onItemDeleted(item, deleted) }
        when {
            AuthorLandscapeRepository.isDeletable(item) -> AuthorLandscapeRepository.deleteLandscape(item, callback)
            ImportedLandscapeRepository.isDeletable(item) -> ImportedLandscapeRepository.deleteLandscape(item, callback)
            else -> p("LandscapeOrganizerViewModel", "deleteItem: not deletable, ${item.id}")
        }
    }

    /**
     * The actions the organizer offers on [item], as result codes with their labels: delete on the
     * user's and the imported landscapes; duplicate and the editor's pages on the user's own photo
     * landscapes (horizon and pan on the one shown, which the editor opens).
     */
    fun actionsOf(item: CategoryItem): List<Pair<Int, String>> {
        val actions = ArrayList<Pair<Int, String>>()
        if (AuthorLandscapeRepository.isDeletable(item) || ImportedLandscapeRepository.isDeletable(item)) actions.add(15 to "Delete")
        if (!AuthorLandscapeRepository.isDeletable(item)) return actions
        actions.add(16 to "Duplicate")
        if (item.selected) actions.addAll(listOf(17 to "Edit horizon", 18 to "Edit pan"))
        actions.add(19 to "Edit sky edge")
        return actions
    }

    /** Runs the action [code] (of [actionsOf]) on [item]; the organizer closes with its result. */
    fun runAction(item: CategoryItem, code: Int) {
        when (code) {
            15 -> deleteItem(item)
            16 -> duplicateItem(item)
            else -> resultCallback?.invoke(LandscapeOrganizerResult().also { it.resultCode = code; it.landscapeId = item.id })
        }
    }

    /** A copy of the user's landscape [item] in a new folder of theirs; the organizer closes with result 16. */
    private fun duplicateItem(item: CategoryItem) {
        val task = YoModel.landscapeManager.diskRepo.acquireNewId()
        task.onFinishSignal.listen {
            val id = task.getId() ?: return@listen
            File(item.id.removePrefix("file://")).copyRecursively(File(id.removePrefix("file://")), overwrite = true)
            AppContext.mainThreadController.post {
                if (isCleared) return@post
                val result = LandscapeOrganizerResult()
                result.resultCode = 16
                result.landscapeId = id
                result.isInvalidated = true
                resultCallback?.invoke(result)
            }
        }
        task.start()
    }

    private fun onItemDeleted(item: CategoryItem, deleted: Boolean) {
        if (!deleted || isCleared) return
        // An imported landscape shows from the file it was opened from (a content uri), and its copy's
        // folder is named after that file: both give way to the default landscape.
        val name = File(item.id.removePrefix("file://")).name
        val shownIds = LocationId.all().map { LocationId.getOrThrow(it).landscapeId() } + YoModel.locationManager.getGeoProvider().getLandscape()
        val sources = shownIds.filterNotNull().filter { it.startsWith("content://") && File(Uri.parse(it).path ?: "").nameWithoutExtension == name }
        LandscapeReferenceUpdater.updateReferences((sources + item.id).associateWith { YoModel.landscapeManager.defaultLandscapeId })
        allCategories.firstOrNull { it.id == "author" }?.let { AuthorLandscapeRepository.updateCategory(it) }
        allCategories.firstOrNull { it.id == "recent" }?.let { ImportedLandscapeRepository.updateCategory(it) }
        refresh()
        val result = LandscapeOrganizerResult()
        result.resultCode = 15
        result.landscapeId = item.id
        result.isInvalidated = true
        resultCallback?.invoke(result)
    }

    /**
     * Asks for the full list of the organizer's landscapes.
     */
    fun openMore() {
        val ids = JsonArray(items.map { JsonPrimitive(it.id) })
        val args = OrganizerArgs(mapOf(CATEGORY_ITEM to ids.toString()))
        for (listener in backListeners.toList()) {
            listener(args)
        }
    }

    private fun refresh() {
        categories = allCategories.map { category ->
            if (searchText.isEmpty()) category else CategoryViewItem(category.id, category.title).also { filtered ->
                filtered.showTitle = category.showTitle
                filtered.items = category.items.filter { (it.title ?: it.id).contains(searchText, ignoreCase = true) }.toMutableList()
            }
        }
        onItemsChange.dispatch()
    }

    override fun onCleared() {
        isCleared = true
        super.onCleared()
    }

    companion object {
        const val SELECTED_LANDSCAPE_ID = "selectedLandscapeId"
        const val CATEGORY_ITEM = "categoryItem"

        fun createState(args: OrganizerArgs): OrganizerState = OrganizerState(args)
    }
}
