package yo.core.options

import rs.core.task.Task2

/**
 * Where the options are kept. postLoadTask, when set, starts once the options file is read
 * (Options2's load task).
 */
open class OptionsStorage {
    var postLoadTask: Task2? = null
}
