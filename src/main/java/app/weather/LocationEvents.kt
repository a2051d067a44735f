package app.weather

import app.location.LocationId
import rs.core.event.ObservableValue

/**
 * Tells the weather side that the locations changed: each change of the location infos is passed
 * on through onChange.
 */
class LocationEvents {
    private val onChange = ObservableValue<LocationEvents>()

    init {
        LocationId.changeEvents.add { onChange.dispatch(this) }
    }

    fun getOnChange(): ObservableValue<LocationEvents> = onChange
}
