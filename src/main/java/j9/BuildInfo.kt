package j9

import app.core.LocationIdResolver
import app.core.Store
import rs.core.event.ObservableValue
import yo.core.options.OptionsStorage

/**
 * The build's edition and what comes with it. Only the free edition is monetized (ads and
 * billing); the unlimited edition is the paid app.
 */
object BuildInfo {
    var edition = Edition.FREE
        private set

    /**
     * The store the app was built for (LocationIdResolver keeps it).
     */
    var store: Store
        get() = LocationIdResolver.store
        set(value) {
            LocationIdResolver.store = value
        }

    /**
     * Whether the build shows the ongoing (status bar) notification.
     */
    @JvmField
    var ongoingNotification = true

    /**
     * Dispatched with the new edition when it changes.
     */
    val editionSignal = ObservableValue<Edition>(Edition.FREE)

    @JvmStatic
    fun setEdition(value: Edition) {
        if (edition == value) return
        edition = value
        editionSignal.dispatch(value)
    }

    /**
     * Where the options are kept; set by the host at start.
     */
    var optionsStorage: OptionsStorage? = null
        private set

    @JvmStatic
    fun setOptionsStorage(storage: OptionsStorage) {
        optionsStorage = storage
    }

    @JvmStatic
    fun isMonetized(): Boolean = edition == Edition.FREE

    @JvmStatic
    fun hasOngoingNotification(): Boolean = ongoingNotification

    /** One log line that tells the build apart. */
    @JvmStatic
    fun getSummary(): String = "BuildInfo: edition=$edition, ongoingNotification=$ongoingNotification"
}
