package yo.lib.mp.model.landscape

import app.core.AppContext
import rs.core.task.ExecutableTask

/**
 * Makes the place of a new user landscape off the main thread: its [getLandscapeName] and its id
 * once finished (null when the place could not be made).
 */
abstract class AcquireNewLandscapeIdTask : ExecutableTask(AppContext.getExecutor()) {
    private var id: String? = null
    private var landscapeName: String? = null

    fun getId(): String? = id

    protected fun setId(value: String?) {
        id = value
    }

    fun getLandscapeName(): String? = landscapeName

    protected fun setLandscapeName(value: String?) {
        landscapeName = value
    }
}
