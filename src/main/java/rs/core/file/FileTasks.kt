package rs.core.file

import app.core.AppContext
import app.locale.ErrorMessages
import rs.core.RsError
import rs.core.task.ExecutableTask
import rs.core.task.Task2
import rs.core.task.TaskEvent
import java.io.File
import java.io.IOException

/**
 * Tasks that read and write text files on the app's executor.
 */
object FileTasks {
    private val running = Task2()

    fun readText(path: String) = ReadTextTask(path).also { watch(it) }

    fun writeText(path: String, text: String) = WriteTextTask(path, text).also { watch(it) }

    /**
     * Its start and finish signals report each file task's start and finish.
     */
    fun runningTasks(): Task2 = running

    private fun watch(task: Task2) {
        task.onStartSignal.add { running.onStartSignal.dispatch(report(it, task)) }
        task.onFinishSignal.add { running.onFinishSignal.dispatch(report(it, task)) }
    }

    private fun report(event: TaskEvent, task: Task2): TaskEvent {
        val copy = TaskEvent(event.type)
        copy.target = task
        return copy
    }
}

/**
 * A missing file is no error: the task succeeds with isFileMissing set and text null. A read
 * error is offered for another try only when the task is retryable; otherwise the task finishes
 * with it at once.
 */
class ReadTextTask(private val path: String) : ExecutableTask(AppContext.getExecutor()) {
    var text: String? = null
    var isFileMissing = false
        private set
    private var retryable = false

    fun setRetryable(value: Boolean) {
        retryable = value
    }

    override fun doRun() {
        val file = File(path)
        isFileMissing = !file.exists()
        if (isFileMissing) return
        try {
            text = file.readText()
        } catch (e: IOException) {
            val error = RsError("fileReadError", ErrorMessages.getString("Error"), "path=$path, " + e.message)
            if (retryable) errorFinish(error) else this.error = error
        }
    }
}

class WriteTextTask(private val path: String, private val text: String) : ExecutableTask(AppContext.getExecutor()) {
    override fun doRun() {
        try {
            val file = File(path)
            file.parentFile?.mkdirs()
            file.writeText(text)
        } catch (e: IOException) {
            errorFinish(RsError("fileWriteError", ErrorMessages.getString("Error"), "path=$path, " + e.message))
        }
    }
}
