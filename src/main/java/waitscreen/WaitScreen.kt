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
