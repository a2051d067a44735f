package app.core

import android.content.Context
import android.os.Handler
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
    private var appContext: Context? = null

    /**
     * The first app resource that failed to load; background services do not start while set.
     */
    @JvmField
    var resourceLoadError: String? = null

    var initError: String?
        get() = resourceLoadError
        set(value) {
            resourceLoadError = value
        }

    private val executor = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @get:JvmName("mainThreadControllerValue")
    val mainThreadController: ThreadController
        get() = ThreadController.of(Looper.getMainLooper())

    /**
     * The controller of the calling thread, or the main one where the thread has no looper.
     */
    @get:JvmName("threadControllerValue")
    val threadController: ThreadController
        get() = Looper.myLooper()?.let { ThreadController.of(it) } ?: mainThreadController

    @get:JvmName("mainThreadValue")
    val mainThread: ThreadController
        get() = mainThreadController

    val main: ThreadController
        get() = mainThreadController

    @JvmStatic
    fun getMainThreadController(): ThreadController = mainThreadController

    fun mainThreadController(): ThreadController = mainThreadController

    fun getMainThread(): ThreadController = mainThreadController

    fun mainThread(): ThreadController = mainThreadController

    fun getMainController(): ThreadController = mainThreadController

    fun getThread(): ThreadController = mainThreadController

    /**
     * The model's thread controller: the main one (unlike the threadController property, which is
     * the calling thread's).
     */
    fun threadController(): ThreadController = mainThreadController

    /**
     * The model's thread controller: the main one.
     */
    fun getThreadController(): ThreadController = mainThreadController

    fun modelThreadController(): ThreadController = mainThreadController

    fun currentThread(): ThreadController = threadController

    /**
     * Runs the block on the main thread, later.
     */
    fun post(block: () -> Unit) = mainThreadController.post(block)

    fun checkMainThread() = mainThreadController.checkThread()

    fun assertMainThread() = mainThreadController.checkThread()

    /**
     * Checks that the caller is on the main thread, where the app is set up.
     */
    fun assertInitialized() = mainThreadController.checkThread()

    fun ensureInitialized() = mainThreadController.checkThread()

    fun run() = ensureInitialized()

    /**
     * The object itself, for the callers that ask for the instance.
     */
    @JvmStatic
    fun get(): AppContext = this

    @JvmStatic
    fun getInstance(): AppContext = this

    /** For the callers that reach the instance through AppContext.Companion. */
    object Companion {
        fun getInstance(): AppContext = AppContext
    }

    fun instance(): AppContext = this

    @get:JvmName("instanceValue")
    val instance: AppContext
        get() = this

    /**
     * A handler on the main looper.
     */
    fun getHandler(): Handler = Handler(Looper.getMainLooper())

    fun init(packageName: String, context: Context) {
        this.appContext = context.applicationContext ?: context
    }

    fun getContext(): Context = checkNotNull(appContext) { "AppContext.init() was not called" }

    @get:JvmName("contextValue")
    val context: Context
        get() = getContext()

    fun appContext(): Context = getContext()

    /**
     * Throws unless init() has run.
     */
    fun checkInit() {
        getContext()
    }

    fun ensureLoaded() = checkInit()

    fun ensureReady() = checkInit()

    fun check() = checkInit()

    /**
     * Throws on the main thread: the caller's work (disk, network) must run in the background.
     */
    fun checkBackground() {
        check(!mainThreadController.isCurrentThread()) { "Expected a background thread" }
    }

    /**
     * The wall clock, in milliseconds.
     */
    fun now(): Long = System.currentTimeMillis()

    fun currentTimeMillis(): Long = now()

    fun currentTimeMs(): Long = now()

    fun currentTimestamp(): Long = now()

    fun getTimeMillis(): Long = now()

    fun getTimeMs(): Long = now()

    fun time(): Long = now()

    /**
     * The seed of the app's random generators (the village's scripts), drawn once a run.
     */
    @JvmStatic
    @get:JvmName("randomSeedValue")
    var randomSeed: Long = System.nanoTime()

    fun getRandomSeed(): Long = randomSeed

    fun getSeed(): Long = randomSeed

    fun getExecutor(): CoroutineScope = executor

    fun getBackgroundThread(): CoroutineScope = executor

    private val taskManager = rs.core.task.TaskManager()

    fun getTaskManager(): rs.core.task.TaskManager = taskManager

    /**
     * A new id, unique on this device (a new landscape's folder name).
     */
    @JvmStatic
    fun generateUniqueId(): String = java.util.UUID.randomUUID().toString().replace("-", "")

    fun getWorkerController(): CoroutineScope = executor

    @JvmStatic
    fun getWorkerThread(): CoroutineScope = executor

    fun workerThread(): CoroutineScope = executor

    fun taskController(): CoroutineScope = executor

    fun coroutineScope(): CoroutineScope = executor

    fun getServices(): HttpTasks = HttpTasks

    /** [value] written by [pattern] (String.format, in the US locale). */
    fun format(value: Double, pattern: String): String = String.format(java.util.Locale.US, pattern, value)
}
