package app.core

import android.content.Context
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import net.HttpTasks
import rs.core.thread.ThreadController

/**
 * The app's context, its thread controllers and the scope background work runs in.
 */
object AppContext {
    private var context: Context? = null

    /**
     * The first app resource that failed to load; background services do not start while set.
     */
    @JvmField
    var resourceLoadError: String? = null

    private val executor = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val mainThreadController: ThreadController
        get() = ThreadController.of(Looper.getMainLooper())

    /**
     * The controller of the calling thread, or the main one where the thread has no looper.
     */
    val threadController: ThreadController
        get() = Looper.myLooper()?.let { ThreadController.of(it) } ?: mainThreadController

    fun init(packageName: String, context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun getContext(): Context = checkNotNull(context) { "AppContext.init() was not called" }

    /**
     * The wall clock, in milliseconds.
     */
    fun now(): Long = System.currentTimeMillis()

    /**
     * The seed of the app's random generators (the village's scripts), drawn once a run.
     */
    @JvmStatic
    var randomSeed: Long = System.nanoTime()

    fun getExecutor(): CoroutineScope = executor

    fun getServices(): HttpTasks = HttpTasks
}
