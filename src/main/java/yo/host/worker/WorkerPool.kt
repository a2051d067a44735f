package yo.host.worker

import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/**
 * The executor background callbacks (such as Firebase's) run on: the shared worker threads.
 */
object WorkerPool {
    fun getExecutor(): Executor = Dispatchers.Default.asExecutor()
}
