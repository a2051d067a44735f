package yo.lib.mp.model.landscape

import rs.core.task.Task2

/**
 * Where the user's own landscapes are kept on the device.
 */
interface LandscapeDiskRepository {
    /**
     * A task that makes the folder of a new landscape; its id ("file://" + folder) once finished,
     * null when the folder could not be made.
     */
    fun acquireNewId(): AcquireIdTask

    /** A task that deletes the landscape's folder; the task's name is the landscape id. */
    fun deleteLandscape(landscapeId: String): Task2

    /** The folder of a landscape of this repository. */
    fun getLandscapeDir(landscapeId: String): String

    abstract class AcquireIdTask : Task2() {
        private var id: String? = null

        fun getId(): String? = id

        protected fun setId(value: String?) {
            id = value
        }
    }
}
