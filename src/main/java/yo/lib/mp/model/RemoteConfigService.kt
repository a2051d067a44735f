package yo.lib.mp.model

import locator.XmlLocator
import rs.core.event.Signal
import rs.core.task.Task2

/**
 * The remote config backend that YoRemoteConfig reads through. Values come from the defaults
 * until downloaded values are activated.
 */
interface RemoteConfigService {
    /**
     * Time of the last successful download, 0 when there was none.
     */
    val lastDownloadTimeMs: Long

    /**
     * Dispatched when the backend has new values ready to activate.
     */
    val onUpdate: Signal

    fun setDebugMode(value: Boolean)

    /**
     * Loads the defaults and the values activated before.
     */
    fun createLoadTask(defaultsXmlLocator: XmlLocator): Task2

    fun createDownloadTask(): Task2

    /**
     * Makes the downloaded values the current ones.
     */
    fun activate()

    /**
     * Null when the key has no value.
     */
    fun getString(key: String): String?
}
