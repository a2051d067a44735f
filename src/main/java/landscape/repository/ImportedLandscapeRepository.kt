/*
 * Provides the "Recent" category of imported landscapes, backed by "recent" storage that is
 * created on first use of storageDelegate and kept for the object's lifetime. loadItems fills the
 * public items list. refreshItem and deleteLandscape change it by position and dispatch matching
 * events on changeSignal. addItems adds only an empty placeholder category, which updateCategory
 * later fills with a copy of items. initItem reads the lateinit organizerParams, so that field
 * must be assigned before loadItems or refreshItem, or access throws
 * UninitializedPropertyAccessException.
 */
package landscape.repository

import organizer.OrganizerState
import app.core.AppContext
import catalog.CategoryItem
import catalog.CategoryItemEvents
import catalog.CategoryViewItem
import store.LandscapeStorageFactory
import app.locale.ErrorMessages
import app.logging.AppLogger
import rs.core.event.ObservableValue
import rs.core.event.raw.ObservableValue
import rs.core.p
import rs.core.task.ActionTask as Task
import rs.core.task.TaskEvent

object ImportedLandscapeRepository : LandscapeItemSource {
    lateinit var organizerParams: OrganizerState
    /**
     * Lazy and never reset, unlike the author storage.
     */
    private val nuStorage by lazy { createRecentStorage() }
    private val storageDelegate get() = nuStorage
    val items = ArrayList<CategoryItem>()
    val changeSignal = ObservableValue()

    private fun createRecentStorage() = LandscapeStorageFactory.create("recent")

    /**
     * On success, removes the item and dispatches with the index captured before deletion. The
     * callback always gets the result.
     */
    private fun onLandscapeDeleted(e: TaskEvent, task: ImportedDeleteTask, landscapeItem: CategoryItem, index: Int, callback: (Boolean) -> Unit) {
        val deleted = task.action
        p("ImportedLandscapeRepository", "deleteLandscape: $landscapeItem deleted $deleted")
        if (deleted) {
            items.remove(landscapeItem)
            changeSignal.dispatch(CategoryItemEvents.itemRemoved(index, landscapeItem))
        }
        callback(deleted)
    }


    class ImportedDeleteTask(val landscapeItem: CategoryItem): Task() {
        override var action = false

        override fun doRun() {
            // Stored in action for onLandscapeDeleted to read after the task finishes.
            action = storageDelegate.delete(landscapeItem)
        }
    }

    /**
     * Category item is being updated
     */
    fun refreshItem(item: CategoryItem) {
        // Matched by id; an unknown id returns without calling storage.
        val index = items.indexOfFirst { it.id == item.id }
        if (index == -1) return
        storageDelegate.refresh(item) { replaceItemAt(index, it) }
    }

    private fun replaceItemAt(index: Int, item: CategoryItem) {
        items[index] = item
        initItem(item)
        changeSignal.dispatch(CategoryItemEvents.itemUpdated(index, item))
    }

    private fun initItem(it: CategoryItem) {
        // Every imported item is deletable, whatever its builtIn flag.
        it.deletable = true
        it.setEditing(false)
        it.selected = it.id == organizerParams.selectedId()
    }

    override fun addItems(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        // A placeholder with no items; updateCategory fills it later.
        val category = CategoryViewItem("recent", ErrorMessages.translate("Recent"))
        category.items.clear()
        category.isPlaceholder = true
        list.add(category)
        return list
    }

    fun isDeletable(item: CategoryItem): Boolean {
        return storageDelegate.canDelete(item)
    }

    fun deleteLandscape(landscapeItem: CategoryItem, callback: (Boolean) -> Unit) {
        AppContext.check()
        // Captured before deletion for the event; -1 when the item is not in the list.
        val index = items.indexOf(landscapeItem)
        val deleteTask = ImportedDeleteTask(landscapeItem)
        // Registered with add rather than addOnce.
        deleteTask.onFinishSignal.add { e -> onLandscapeDeleted(e, deleteTask, landscapeItem, index, callback) }
        deleteTask.start()
    }

    fun updateCategory(categoryViewItem: CategoryViewItem) {
        categoryViewItem.isPlaceholder = false
        // A copy, so later list changes do not reach the category.
        categoryViewItem.items = ArrayList(items)
    }

    /** Keeps the opened landscape file [landscapeId] among the imported landscapes. */
    fun importLandscape(landscapeId: String): Boolean = storageDelegate.import(landscapeId)

    fun isStored(landscapeId: String): Boolean {
        return storageDelegate.isStored(landscapeId)
    }

    fun loadItems(): MutableList<CategoryItem> {
        val time = AppContext.time()
        val storageItems = ArrayList<CategoryItem>()
        storageItems.addAll(storageDelegate.loadAll())
        storageItems.forEach {
            initItem(it)
        }
        // Replaced only after loadAll returns.
        items.clear()
        items.addAll(storageItems)
        AppLogger.setValue("recentLandscapesCount", storageItems.size)
        p("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with ${storageItems.size} items in ${AppContext.time() - time} ms")
        return storageItems
    }

}
