package yo.lib.mp.model.ui

import rs.core.event.ObservableValue

/**
 * The dialog that asks how the landscape of a geo location is bound: [selectedId] holds the chosen
 * binding kind.
 */
class GeoLandscapeBindingDialogViewModel(val locationId: String) {
    val selectedId = Selection()

    class Selection : ObservableValue<String?>(null) {
        fun select(id: String?) = setValue(id)
    }
}
