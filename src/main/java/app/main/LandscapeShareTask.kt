package app.main

import android.content.Intent
import app.core.AppContext
import kotlinx.coroutines.launch
import rs.core.RsError
import rs.core.task.Task2
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Prepares the share of a local landscape's file off the main thread: the file's URI and the
 * chooser intent (ShareController.createShareIntent), then finishes on the main thread.
 */
class LandscapeShareTask(private val landscapeInfo: LandscapeInfo) : Task2() {
    private var shareIntent: Intent? = null

    fun getShareIntent(): Intent? = shareIntent

    override fun doStart() {
        val mainThread = AppContext.mainThreadController
        AppContext.getExecutor().launch {
            try {
                val intent = ShareController.createShareIntent(AppContext.getContext(), landscapeInfo)
                mainThread.post {
                    shareIntent = intent
                    done()
                }
            } catch (e: IllegalArgumentException) {
                mainThread.post { errorFinish(RsError("error", "Landscape file not shared: ${e.message}")) }
            }
        }
    }
}
