/*
 * Loads a spine atlas, its PNG texture and one or more skeleton files on the renderer thread, then
 * builds a SpineObject from them. Loads are shared through a companion map keyed by the object
 * hash. A second task with the same key copies the first task's object instead of loading again.
 * Otherwise doInit queues the file and texture loads in a nested CompositeTask, and its finish
 * callback checks the data in onLoadFinished.
 */
package rs.lib.mp.spine

import app.core.AppContext
import app.core.DebugFlags
import file.BinaryFileLoadTask
import file.BinaryFileLoader
import app.logging.AppLogger
import rs.core.info
import rs.core.severe
import rs.core.task.CompositeTask
import rs.core.task.WaitScreenTask
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpRenderer

class SpineLoadTask(
    var renderer: MpRenderer,
    private val spineManager: Long,
    var folder: String,
    var atlasPath: String,
    var skelPaths: Array<String>
) : CompositeTask() {
    /**
     * Set on a successful load or copied from the task that shares this hash; stays null after a
     * failure or cancel.
     */
    var obj: SpineObject? = null

    /**
     * Copies the shared object and reuses its texture; if the other load produced nothing, obj
     * stays null.
     */
    private fun copyObject(task: SpineLoadTask) {
        val other = task.obj
        if (other != null) {
            obj = other.copy()
            val obj = obj
            if (obj != null) {
                obj.setTexture(other.getTexture())
            }
        }
    }

    /**
     * Checks run in order: cancellation, success, finished state, renderer still running, then
     * each skeleton's data. Any failure except plain non-success cancels this task.
     */
    private fun onLoadFinished(tasks: CompositeTask, task: SpineLoadTask, texTask: MpBitmapTextureLoadTask, startTime: Long) {
        if (tasks.isCancelled) {
            task.cancel()
            return
        }
        if (!tasks.isSuccess()) return
        if (!tasks.isFinished) {
            AppLogger.instance.error(IllegalStateException("Spine task is not finished"))
            task.cancel()
            return
        }

        if (task.renderer.thread.isStopped) {
            AppLogger.instance.error(IllegalStateException("Renderer disposed already unexpectedly"))
            task.cancel()
            return
        }
        val atlasData = (tasks.children[0] as BinaryFileLoadTask).data
        val list: MutableList<ByteArray> = ArrayList()
        var i = 1
        val n: Int = tasks.children.size
        // Children start with the atlas, so with two skeleton paths the skeletons sit at i=1 and
        // 2, and skelPaths[i-1] names each one in the error messages.
        while (i < n && tasks.children.get(i) is BinaryFileLoadTask) {
            val binaryLoadTask = tasks.children.get(i) as BinaryFileLoadTask
            val data = binaryLoadTask.data
            if (data == null) {
                severe("SpineLoadTask.doInit() Data read failed for: ${task.skelPaths[i - 1]}")
                task.cancel()
                return
            }
            // Files of 16 bytes or fewer are rejected.
            if (data.size <= 16) {
                severe("SpineLoadTask.doInit() Data is too small for: ${task.skelPaths[i - 1]}")
                task.cancel()
                return
            }
            list.add(data)
            i++
        }
        val spineObject = SpineObject(
            task.renderer,
            task.spineManager,
            task.atlasPath,
            task.skelPaths.toList(),
            atlasData,
            list
        )
        spineObject.setTexture(texTask.texture)
        task.obj = spineObject
        if (DebugFlags.loadTimeLog) {
            var skeletonList = ""
            for (name in task.skelPaths) {
                skeletonList += "$name "
            }
            info("{ ${skeletonList}} loaded in ${AppContext.getTimeMillis() - startTime} ms")
        }
    }

    override fun doInit() {
        val task: SpineLoadTask = this
        // The map lookup and insert run on the renderer thread, the same thread remove posts to.
        renderer.thread.execute {
            val startTime = AppContext.getTimeMillis()
            val hash = SpineObject.getHash(renderer, atlasPath, skelPaths.toList())
            // The same skeleton is already being loaded, share its result
            if (SpineLoadTask.loadingObjects.containsKey(hash)) {
                val t = checkNotNull(SpineLoadTask.loadingObjects[hash])
                if (t.isFinished) {
                    copyObject(t)
                } else {
                    // The wait child is added and started, and it is marked done only after
                    // copyObject runs on the other task's finish signal.
                    val wt = WaitScreenTask()
                    add(wt)
                    wt.start()
                    t.onFinishSignal.once callback@{
                        copyObject(t)
                        wt.done()
                    }
                }
                // This task does not register itself, so the first task stays the map entry.
                return@execute
            }
            // Entries inside a zip archive are addressed with ":"
            val sep = if (folder.endsWith(".zip")) ":" else "/"
            // For example, folder "assets/x" with atlasPath "hero" gives "assets/x/hero.atlas" and
            // "assets/x/hero.png", while "a.zip" gives "a.zip:hero.atlas".
            val url = "${folder}${sep}"
            val tasks = CompositeTask()
            tasks.add(BinaryFileLoader.instance.create("${url}${atlasPath}.atlas"))
            for (skelPath in skelPaths) {
                tasks.add(BinaryFileLoader.instance.create("${url}$skelPath"))
            }
            val texTask = renderer.getGl().loadBitmapTexture(renderer, "$url${atlasPath}.png", 12)
            tasks.add(texTask)
            tasks.onFinishCallbackFun = {
                onLoadFinished(tasks, task, texTask, startTime)
                if (task.obj == null && SpineLoadTask.loadingObjects[hash] === task) {
                    SpineLoadTask.loadingObjects.remove(hash)
                }
            }
            // The task is registered before the loads start, so requests for the same hash made
            // meanwhile find it and wait.
            SpineLoadTask.loadingObjects[hash] = task
            add(tasks)
            tasks.start()
        }
    }

    companion object {
        /**
         * Keyed by SpineObject hash of renderer, atlas and skeleton paths; entries of loads that
         * produced an object stay until remove is called, so finished loads keep being shared.
         */
        internal var loadingObjects: MutableMap<UInt, SpineLoadTask> = LinkedHashMap()
        fun remove(ob: SpineObject) {
            // Posted to the renderer thread, where doInit also reads and writes the map. After
            // removal, the next load with this hash builds a new object.
            ob.renderer.thread.post { SpineLoadTask.loadingObjects.remove(ob.getHash()) }
        }
    }
}
