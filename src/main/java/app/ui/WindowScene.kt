package app.ui

import app.preload.AppWindow
import app.preload.Hud
import script.Script

/**
 * The window's scene: the GL view's stage and the landscape host, once the preload has made them.
 * It runs the scene's scripts, such as the weather report's feedback.
 */
class WindowScene(val window: AppWindow) {
    private var feedbackText = ""
    private val scripts = ArrayList<Script>()

    /**
     * The text the weather report's feedback shows.
     */
    fun setFeedbackText(text: String) {
        feedbackText = text
    }

    /**
     * A script that shows the feedback text on the HUD.
     */
    fun createFeedbackScript(): Script = FeedbackScript(window, feedbackText)

    /**
     * The HUD's time bar.
     */
    fun timeBar() = window.getHud().timeBarController.timeBar

    fun hud(): Hud = window.getHud()

    /**
     * Keeps the script while it runs.
     */
    fun addChild(script: Script) {
        scripts.add(script)
        script.onFinishSignal.add { scripts.remove(script) }
    }

    private class FeedbackScript(private val window: AppWindow, private val text: String) : Script() {
        override fun doStart() {
            window.getHud().showInfo(text)
            finish()
        }
    }
}
