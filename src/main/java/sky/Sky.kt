package sky

import rs.core.event.DeltaEvent
import rs.core.event.ObservableValue

/**
 * The sky over a landscape view; [onChange] tells its parts when the sky (its clouds, light or
 * wind) changes.
 */
class Sky {
    val onChange = ObservableValue<DeltaEvent>()

    /** The sky as a thing a water surface reflects. */
    class ReflectionItem(val sky: Sky)
}
