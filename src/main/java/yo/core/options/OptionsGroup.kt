package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * A named part of the options tree. It reads and writes its own values, and each child is stored
 * as an object under the child's name inside it.
 */
abstract class OptionsGroup(val name: String) {
    var parent: OptionsGroup? = null
        private set
    private val children = ArrayList<OptionsGroup>()

    /**
     * A group belongs to one tree; adding it to another tree moves it there.
     */
    fun addChild(child: OptionsGroup) {
        child.parent?.children?.remove(child)
        child.parent = this
        children.add(child)
    }

    /**
     * Marks the options as changed, so that the next save of the root writes them.
     */
    fun invalidate() {
        findRoot()?.isInvalid = true
    }

    /**
     * Invalidates the options and saves them, for the setters of the groups.
     */
    protected fun changed() {
        invalidate()
        findRoot()?.save()
    }

    private fun findRoot(): Options2? {
        var group: OptionsGroup = this
        while (true) group = group.parent ?: return group as? Options2
    }

    /**
     * json is null when the file or this group's part of it is missing: the values go back to
     * their defaults.
     */
    fun readJson(json: JsonObject?) {
        doReadJson(json)
        for (child in children) {
            child.readJson(json?.get(child.name) as? JsonObject)
        }
    }

    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        doWriteJson(map)
        for (child in children) {
            map[child.name] = child.writeJson()
        }
        return JsonObject(map)
    }

    protected open fun doReadJson(json: JsonObject?) {
    }

    protected open fun doWriteJson(map: MutableMap<String, JsonElement>) {
    }
}
