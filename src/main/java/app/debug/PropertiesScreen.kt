package app.debug

import properties.OrganizerArgs

/**
 * A screen of properties in groups; build() (re)makes its groups.
 */
abstract class PropertiesScreen {
    val groups = ArrayList<OrganizerArgs>()

    abstract fun build()

    abstract fun getTitle(): String

    fun clear() {
        groups.clear()
    }

    fun addGroup(group: OrganizerArgs) {
        groups.add(group)
    }
}
