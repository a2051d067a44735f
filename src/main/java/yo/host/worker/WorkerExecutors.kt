package yo.host.worker

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The executor the workers' future listeners run on.
 */
class WorkerExecutors {
    val executor: Executor = Executors.newSingleThreadExecutor()

    companion object {
        val instance = WorkerExecutors()
    }
}
