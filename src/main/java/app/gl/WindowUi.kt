package app.gl

import app.page.RootPage
import rs.core.task.Task2

/**
 * The GL window's pages and the tasks it runs in front of the user: while a task runs the progress
 * page is open. ([needStartAction] asks for a landscape's opening action; the landscapes of this
 * build have none.)
 */
class WindowUi(private val view: GlView) {
    val rootPage = RootPage()

    fun runTask(task: Task2, needStartAction: Boolean) {
        view.threadController.checkThread()
        val progressPage = rootPage.progressPage
        progressPage.open()
        task.onFinishSignal.add {
            view.threadController.execute { progressPage.close() }
        }
        if (!task.isRunning && !task.isFinished) task.start()
    }
}
