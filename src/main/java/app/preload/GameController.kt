/*
 * Runs at most one game at a time on a view. `startGame` hides the HUD and event box game state,
 * attaches the game, listens for it to finish and starts it. The `finished` flag is changed only
 * by tasks posted to the app thread, and each change notifies `changeDispatcher`. On finish, the
 * listener restores the HUD, exits the game with `disposer`, which detaches and disposes it, and
 * then clears the flag.
 */
package app.preload

import app.game.GameScreen
import game.Game as LicenseLevel
import app.core.AppContext
import app.gl.GlView as ScreenView
import rs.core.event.EventListener
import rs.core.event.ObservableValue
import rs.core.event.raw.ObservableValue
import rs.core.severe

class GameController(val view: ScreenView) {
    var game: LicenseLevel? = null
        private set
    var finished = false

    /**
     * The stage layer games are played on, made the first time one is needed.
     */
    var screen: GameScreen? = null

    var changeDispatcher = ObservableValue()
     private val gameListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val wb = view.winbook
            wb.hud.applyGameState(true)
            wb.eventBox.applyGameState(true)
            val game = checkNotNull(game)
            game.exit(disposer)
            AppContext.threadController.post {
                finished = false
                changeDispatcher.set(null)
            }
        }
    }

    /**
     * Passed to `game.exit`. It removes the game from the view, disposes it and clears `game`, so
     * a later `startGame` is accepted.
     */
    private val disposer = {
        view.winbook.removeGame()
        checkNotNull(game).dispose()
        game = null
    }

    /**
     * Must be called on the app thread. The return value is the `finished` flag, not whether a
     * resume happened. The resume itself is posted to the view thread and is skipped if the view
     * was removed or the game stopped.
     */
    fun resumeIfPossible(): Boolean {
        AppContext.threadController.assertThread()
        if (!view.gameRunner.isActive) return false
        view.threadController.post {
            if (view.isRemoved()) return@post
            val game = game
            if (game != null && !game.stopped) {
                game.resume()
            }
        }
        return finished
    }

    fun startGame(game: LicenseLevel) {
        view.threadController.assertThread()
        // A call is rejected with `severe` while a game is held or while `finished` is still true,
        // and the new game is ignored.
        if (this.game == null && !finished) {
            this.game = game
            val wb = view.winbook
            wb.hud.applyGameState(false)
            wb.eventBox.applyGameState(false)
            wb.attachGame(game)
            game.onFinishSignal.listen(gameListener)
            game.start()
            view.winbook.update()
            AppContext.threadController.post {
                finished = true
                changeDispatcher.set(null)
            }
            return
        }
        severe("Game is not null")
    }
}
