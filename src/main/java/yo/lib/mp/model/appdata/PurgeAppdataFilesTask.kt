/*
 * Finds files under the appdata directory in internal storage whose matching file entity has
 * expired, plus files no entity covers, and moves them to an appdata directory under the cache
 * directory. doStart loads the entity records through LoadAppdataFileEntities, and its finish
 * callback hands them to onFileEntitiesReady. That method walks the directory tree, builds a list
 * of relative paths and starts a SafeMoveFilesTask. The move task's callback, onMoveFiles, ends
 * the task with done() on both outcomes, and only after a successful copy does it first prune
 * expiredEntities, which onFileEntitiesReady filled.
 */
package yo.lib.mp.model.appdata

import app.core.AppContext
import files.SafeMoveFilesTask
import app.logging.AppLogger
import rs.core.file.AppDirs as StorageDirs
import rs.core.p
import rs.core.task.Task2
import rs.core.task.TaskEvent
import entity.FileEntity
import time.TimeUtil as Settings
import yo.core.options.Options
import java.io.File
import java.util.Arrays

/**
 * Moves expired appdata files to the cache directory.
 * Files that have no matching entity record are moved as well.
 */
class PurgeAppdataFilesTask: Task2() {
    /**
     * When true, every matched file is purged whatever its entity's timestamp.
     */
    var debugPurgeAll: Boolean = false
    private var expiredEntities: ArrayList<FileEntity>? = null

    override fun doStart() {
        loadAppdataFileEntities()
    }

    /**
     * Keeps in expiredEntities only the entities whose timestamp, as epoch millis, has not yet
     * passed; does nothing while the list is null.
     */
    private fun cleanExpiredEntities() {
        val now = Settings.now()
        val expiredEntities = this.expiredEntities ?: return
        val it = expiredEntities.iterator()
        while (it.hasNext()) {
            val entity = it.next()
            val timestamp = entity.timestamp()
            val m = Settings.toEpochMillis(timestamp)
            if (now > m) {
                it.remove()
            }
        }
    }

    private fun deepCollectFiles(dir: File,  out: ArrayList<File>) {
        // The filter always returns false, so listFiles returns an empty array that is ignored;
        // files are collected recursively into out as a side effect.
        dir.listFiles { dir, name ->
            // name may be null here
            if (name == null) {
                return@listFiles false
            }
            val file = File(dir, name)
            if (file.isDirectory) {
                deepCollectFiles(file, out)
            } else {
                out.add(file)
            }
            return@listFiles false
        }
    }

    private fun loadAppdataFileEntities() {
        val task = LoadAppdataFileEntities()
        task.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                onFileEntitiesReady(task.entities)
            }
        }
        task.start()
    }

    /**
     * Either finishes the task at once when nothing qualifies, or leaves it running until the move
     * task calls back.
     */
    internal fun onFileEntitiesReady(entities: List<FileEntity>) {
        val context = AppContext.instance.appContext()
        val now = Settings.now()
        val srcDir: File = File(context.filesDir, AppdataServer.LOCAL_DIR_NAME)
        val files = ArrayList<File>()
        deepCollectFiles(srcDir, files)
        val paths = ArrayList<String>()
        p("Purging AppData files...")
        val parentPath = srcDir.path
        for (file in files) {
            val path = file.path
            // Every collected file must lie under srcDir for the substring below to be valid;
            // otherwise both paths are logged and the task throws.
            if (!path.startsWith(parentPath)) {
                AppLogger.putString("path", path)
                AppLogger.putString("parentPath", parentPath)
                throw IllegalStateException("path doesn't start with parentPath")
            }
            // The +1 drops the separator, e.g. srcDir files/appdata and file
            // files/appdata/landscape/x/a.jpg give landscape/x/a.jpg.
            val relativePath = file.path.substring(srcDir.path.length + 1)

            val fileExpiredEntities = ArrayList<FileEntity>()
            var foundMatchingRelativePath = false
            for (entity in entities) {
                val entityPath = entity.relativePath()
                // an entity matches when one of the paths starts with the other
                if (!relativePath.startsWith(entityPath) && !entityPath.startsWith(relativePath)) {
                    continue
                }
                val timestamp = entity.timestamp()
                val m = Settings.toEpochMillis(timestamp)
                // The timestamp acts as an expiry time: once now is past it, or with debugPurgeAll
                // set, the entity counts as expired.
                val doPurge = now > m || debugPurgeAll
                if (relativePath.startsWith(entityPath)) {
                    if (doPurge) {
                        fileExpiredEntities.add(entity)
                        p(relativePath + " expired")
                        // Files inside an expired entity directory queue that directory once, e.g.
                        // entity landscape/x queues landscape/x for both a.jpg and b.jpg; an
                        // entity equal to the file path queues the file itself.
                        if (relativePath.startsWith(entityPath + "/")) {
                            if (!paths.contains(entityPath)) {
                                paths.add(entityPath)
                            }
                        } else {
                            paths.add(relativePath)
                        }
                    } else {
                        // Millis left divided by millis per day, e.g. 172,800,000 ms left prints
                        // 2.0 days.
                        val daysLeft = (m - now) / (24 * 3600e3f)
                        p(relativePath + " expires in " + daysLeft + " days")
                    }
                }
                // The first entity that matches either way decides; one deeper than the file still
                // counts, so the file is neither purged nor reported missing.
                foundMatchingRelativePath = true
                break
            }
            this.expiredEntities = fileExpiredEntities
            if (!foundMatchingRelativePath && !paths.contains(relativePath)) {
                AppLogger.putString("relativePath", relativePath)
                AppLogger.putInt("installVersionCode", Options.instance.installVersionCode)
                AppLogger.logException(Exception("file entity not found"))
                p(relativePath + " file missing in records")
                paths.add(relativePath)
            }
        }
        if (paths.size == 0) {
            p("No files to purge. Done.")
            this.done()
            return
        }
        val dstDir: File = File(StorageDirs.instance.cacheDir(), AppdataServer.LOCAL_DIR_NAME)
        val arrayOfPaths = paths.toTypedArray<String>()
        val task: Task2 = SafeMoveFilesTask(srcDir, dstDir, arrayOfPaths)
        task.onFinishCallback = onMoveFiles
        task.start()
    }

    private val onMoveFiles: Task2.FinishCallback = object : Task2.FinishCallback {
        override fun onFinish(event: TaskEvent) {
            val moveFilesTask = event.task as SafeMoveFilesTask
            val okCopyFiles = moveFilesTask.isCopyOk
            // On a failed copy the copied paths are logged and the task ends without pruning
            // expiredEntities.
            if (!okCopyFiles) {
                AppLogger.putString("copiedFiles", Arrays.toString(moveFilesTask.copiedFiles))
                AppLogger.logException(Exception("Failed to copy files"))
                this@PurgeAppdataFilesTask.done()
                return
            }
            val ok = moveFilesTask.isSuccess
            val srcDir = moveFilesTask.srcDir
            val dstDir = moveFilesTask.dstDir
            val text = """
    PurgeAppdataFilesTask. Files moved, okCopyFiles=$okCopyFiles, ok=$ok
    srcDir=$srcDir
    dstDir=$dstDir
    paths=${moveFilesTask.copiedFiles.joinToString("\n")}
    """.trimIndent()
            p(text)
            this@PurgeAppdataFilesTask.cleanExpiredEntities()
            this@PurgeAppdataFilesTask.done()
        }
    }

}
