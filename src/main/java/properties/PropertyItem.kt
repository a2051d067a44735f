package properties

import rs.core.event.EventListener
import rs.core.event.ObservableValue

/**
 * One item of a properties screen: an id, a label and whether the user may change it.
 */
open class PropertyItem(val id: String, val label: String?) {
    var enabled = true
}

/**
 * A property's current value; setting it hands the new value to the listeners.
 */
class PropertyValue<T>(initialValue: T) {
    private val changed = ObservableValue<T>()

    var value: T = initialValue
        set(value) {
            field = value
            changed.dispatch(value)
        }

    fun addListener(listener: EventListener<in T>) = changed.add(listener)
}

/** An on/off item. */
class ChooseBooleanArgs(id: String, label: String?) : PropertyItem(id, label) {
    val checked = PropertyValue(false)
}

/** An item with one of its options (id to label, in order) selected. */
class ChooseListArgs(id: String, label: String?) : PropertyItem(id, label) {
    val options = LinkedHashMap<String, String>()
    val selected = PropertyValue<String?>(null)
}

/** A group of items. */
class OrganizerArgs(id: String, label: String?) : PropertyItem(id, label) {
    val children = ArrayList<PropertyItem>()

    fun add(item: PropertyItem) {
        children.add(item)
    }
}
