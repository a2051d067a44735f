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
    fun acquireNewId(): AcquireNewLandscapeIdTask

    /** A task that deletes the landscape's folder; the task's name is the landscape id. */
    fun deleteLandscape(landscapeId: String): Task2

    /** The folder of a landscape of this repository. */
    fun getLandscapeDir(landscapeId: String): String
}
