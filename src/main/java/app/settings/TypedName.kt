/*
 * Holds a setting's name and type, a details store and an options vector.
 */
package app.settings

import math.Vector2

class TypedName {
    lateinit var name: String
    lateinit var type: String
    var details: SettingsStore = SettingsStore()
    var options: Vector2 = Vector2()

    companion object {
    }
}
