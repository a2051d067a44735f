/*
 * Supplies the author's own landscapes as a catalog category and keeps them in memory as an
 * ordered list and an id map. Storage is built lazily by getStorage and dropped whenever
 * LandscapeStorageNotifier reports a major change, so the next call builds a new one. loadItems
 * must run in a background context and fills both collections. refreshItem, deleteLandscape and
 * getItemById then work on that cached list and dispatch itemUpdated or itemRemoved events, with
 * the item's position, on changeSignal. addItems and updateCategory set a CategoryViewItem's flags
 * from storage permissions, params.restricted and SAF availability.
 */
package landscape.repository

import organizer.OrganizerState
import app.core.AppContext
import app.core.DebugFlags
import yo.lib.mp.model.storage.YoStorage as StorageManager
import app.locale.ErrorMessages
import catalog.CategoryItem
import catalog.CategoryItemEvents
import catalog.CategoryItemFactory
import catalog.CategoryViewItem
import store.LandscapeItemFactory
import store.LandscapeStorage
import store.LandscapeStorageFactory
import app.logging.AppLogger
import rs.core.event.ObservableValue
import rs.core.event.raw.ObservableValue
import rs.core.p
import rs.core.task.ActionTask as Task
import rs.core.task.TaskEvent
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier

object AuthorLandscapeRepository: LandscapeItemSource {
    /**
     * Null until the first getStorage call, and set back to null by onMajorChange so the storage
     * is rebuilt on next use.
     */
    private var storage: LandscapeStorage? = null
    /**
     * Order matters: the positions sent in changeSignal events are indexes into this list.
     */
    private var items = ArrayList<CategoryItem>()
    /**
     * Rebuilt from scratch in loadItems; replaceItemAt adds or overwrites entries through initItem
     * but never removes them.
     */
    private val itemsById = HashMap<String, CategoryItem>()
    val changeSignal = ObservableValue()
    var params = OrganizerState()

    init {
        // Registered once, when the object is first initialized.
        LandscapeStorageNotifier.onMajorChange.add { onMajorChange(it) }
    }

    private fun onMajorChange(e: Any?) {
        p("AuthorLandscapeRepository", "loadInfoAndViewItems: onMajorChange")
        storage = null
    }

    private fun getStorage() : LandscapeStorage {
        var storage = this.storage
        if (storage == null) {
            storage = LandscapeStorageFactory.create("author")
            this.storage = storage
        }
        return storage
    }

    private fun createLandscapesCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", ErrorMessages.translate("My landscapes"))
        category.showTitle = true
        category.showSelect = false
        category.showAdd = false
        category.showMore =false
        category.items = ArrayList()
        // Throws IllegalStateException when nothing is selected or no info exists for the id.
        // Through addItems this is reached only after isManifestAvailable has confirmed both.
        val landscapeId = params.selectedId() ?: error("Required value was null.")
        val itemInfo = LandscapeInfoCollection.getOrNull(landscapeId) ?: error("Required value was null.")
        category.items.add(LandscapeItemFactory.create("author", itemInfo))
        // Adds two more factory items with ids "0" and "1", so the category ends up holding three
        // items.
        for (i in 0 until 2) {
            category.items.add(CategoryItemFactory.create("author", i.toString()))
        }
        return category
    }

    private fun createPlaceholderCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", ErrorMessages.translate("My landscapes"))
        category.showTitle = true
        category.showSelect = true
        category.showAdd = true
        category.showMore = false
        category.showDelete = false
        return category
    }

    private fun createNoPermissionCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", ErrorMessages.translate("My landscapes"))
        category.isPlaceholder = true
        return category
    }

    /**
     * True only when the id is non-null, storage reports it stored, and its info exists with
     * hasManifest set. A null id returns false without touching storage.
     */
    private fun isManifestAvailable(landscapeId: String?): Boolean {
        if (landscapeId == null) return false
        if (!isStored(landscapeId)) return false
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        return info?.hasManifest ?: false
    }

    override fun addItems(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val hasPermissions = getStorage().hasPermissions()
        p("AuthorLandscapeRepository", "composeItemList: hasStoragePermissions=$hasPermissions")
        // Three outcomes: without permissions, a placeholder that shows select and add. With
        // permissions and a manifest, the filled landscapes category. With permissions but no
        // manifest, a category flagged isPlaceholder.
        val category = if (hasPermissions) {
            if (isManifestAvailable(params.selectedId()))
                createLandscapesCategory()
            else
                createNoPermissionCategory()
        } else createPlaceholderCategory()
        list.add(category)
        return list
    }

    fun isDeletable(item: CategoryItem): Boolean {
        return getStorage().canDelete(item)
    }

    fun deleteLandscape(landscapeItem: CategoryItem, callback: (Boolean) -> Unit) {
        AppContext.check()
        // Captured before the task starts and reused in the removal event; it is -1 if the item is
        // not in the list.
        val index = items.indexOf(landscapeItem)
        val deleteTask = AuthorDeleteTask(landscapeItem)
        // addOnce makes the handler run for this task's finish only.
        deleteTask.onFinishSignal.addOnce { e -> onLandscapeDeleted(deleteTask, landscapeItem, index, callback, e) }
        deleteTask.start()
    }

    private fun onLandscapeDeleted(task: AuthorDeleteTask, landscapeItem: CategoryItem, index: Int, callback: (Boolean) -> Unit, e: TaskEvent) {
        val deleted = task.action
        p("AuthorLandscapeRepository", "deleteLandscape: $landscapeItem deleted $deleted")
        // The list, the id map and the event change only on success; the callback always receives
        // the result.
        if (deleted) {
            itemsById.remove(landscapeItem.id)
            items.remove(landscapeItem)
            changeSignal.dispatch(CategoryItemEvents.itemRemoved(index, landscapeItem))
        }
        callback(deleted)
    }

    class AuthorDeleteTask(val landscapeItem: CategoryItem): Task() {
        /**
         * False until doRun completes, then holds storage's delete result, which
         * onLandscapeDeleted reads.
         */
        override var action = false

        override fun doRun() {
            action = getStorage().delete(landscapeItem)
        }
    }

    /**
     * Category item is being updated
     */
    fun refreshItem(item: CategoryItem) {
        AppContext.check()
        // Matches by id, not identity, so a fresh instance of a cached item is found. An unknown
        // id returns before storage is called.
        val index = items.indexOfFirst { it.id == item.id }
        if (index < 0) {
            return
        }
        // The index is fixed now; the storage callback replaces whatever sits at that position
        // with the refreshed item.
        getStorage().refresh(item) { replaceItemAt(index, it) }
    }

    private fun replaceItemAt(index: Int, item: CategoryItem) {
        items[index] = item
        initItem(item)
        changeSignal.dispatch(CategoryItemEvents.itemUpdated(index, item))
    }

    private fun initItem(it: CategoryItem) {
        // Every cached item goes through here. Built-in items are not deletable. The title shows
        // only with debug flags on and a non-empty title. Selection follows params.selectedId().
        it.setEditing(false)
        it.deletable = !it.builtIn
        it.showTitle = DebugFlags.enabled && !it.title.isNullOrEmpty()
        it.selected = it.id == params.selectedId()
        itemsById[it.id] = it
    }

    fun updateCategory(categoryViewItem: CategoryViewItem) {
        categoryViewItem.showTitle = true
        categoryViewItem.isPlaceholder = false
        // A copy, so later changes to the repository's list do not alter the category's items.
        categoryViewItem.items = ArrayList(items)
        categoryViewItem.showDelete = items.isNotEmpty()
        categoryViewItem.showAdd = true
        categoryViewItem.showSelect = true
        if (params.restricted) {
            categoryViewItem.showSelect = false
            categoryViewItem.showDelete = false
            categoryViewItem.showAdd = false
        }
        if (!StorageManager.isSafAvailable() && getStorage().hasPermissions()) {
            // can add only with SAF
            categoryViewItem.showAdd = false
        }
        val landscapeId = params.selectedId()
        // Only marks the matching item as selected; no other item's flag is cleared here.
        if (landscapeId != null) {
            val item = items.firstOrNull { it.id == landscapeId }
            if (item != null) {
                item.selected = true
            }
        }
        categoryViewItem.showSelect = true
        if (params.restricted) {
            categoryViewItem.showSelect = false
            categoryViewItem.showDelete = false
            categoryViewItem.showAdd = false
        }
    }

    fun getItemById(landscapeId: String): CategoryItem? {
        AppContext.check()
        return itemsById[landscapeId]
    }

    fun isStored(landscapeId: String): Boolean {
        return getStorage().isStored(landscapeId)
    }

    fun loadItems(): MutableList<CategoryItem> {
        // Storage loading must happen in a background context.
        AppContext.checkBackground()
        val time = AppContext.time()
        val storageItems = ArrayList<CategoryItem>()
        storageItems.addAll(getStorage().loadAll())
        // Cleared before initItem so the map holds only the freshly loaded items.
        itemsById.clear()
        storageItems.forEach { initItem(it) }

        AppLogger.setValue("authorLandscapesCount", storageItems.size)
        // The cached list is replaced only after storage has loaded, so a throwing loadAll leaves
        // the previous list in place.
        items.clear()
        items.addAll(storageItems)
        val time1 = AppContext.time()
        p("AuthorLandscapeRepository","loadInfoAndViewItems: finished with ${storageItems.size} items in ${time1 - time} ms")
        return storageItems
    }
}
