package waitscreen

import rs.lib.mp.pixi.Container

/**
 * The screen shown on the stage while the app loads: one page at a time, each telling what loads
 * (the location being opened).
 */
class WaitScreen : Container() {
    var theme: String? = null
        private set
    var currentPage: Page? = null
        private set

    fun setTheme(value: String?) {
        theme = value
    }

    var isCancelable = true
        private set
    private val indicator = Indicator()
    private val tasks = ArrayList<rs.core.task.Task2>()

    fun setCancelable(value: Boolean) {
        isCancelable = value
    }

    fun getIndicator(): Indicator = indicator

    /**
     * The screen shows while [task] runs ([toCheckStuck]: a task that may hang is watched).
     */
    fun addTask(task: rs.core.task.Task2, toCheckStuck: Boolean) {
        tasks.add(task)
        visible = true
        task.onFinishSignal.add {
            tasks.remove(task)
            if (tasks.isEmpty()) visible = false
        }
    }

    /**
     * The busy indicator: its [state] is one of its looks, [defaultState] the plain spinning one.
     */
    class Indicator {
        private val defaultState = 0
        var state = 0
            private set

        fun getDefaultState(): Int = defaultState

        fun setState(value: Int) {
            state = value
        }
    }

    fun createPage(): Page = Page()

    fun showPage(page: Page) {
        currentPage?.let { removeChild(it) }
        currentPage = page
        addChild(page)
    }

    class Page : Container() {
        var locationId: String? = null
            private set

        fun setLocationId(value: String?) {
            locationId = value
        }
    }
}
