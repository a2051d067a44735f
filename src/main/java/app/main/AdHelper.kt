package app.main

import yo.lib.mp.model.YoModel

/**
 * The main screen's ads: they run only while the screen is started and the user has the free
 * license.
 */
class AdHelper(private val fragment: MainFragment) {
    var isActive = false
        private set

    fun onStart() {
        isActive = YoModel.licenseManager.isFree()
    }

    fun onStop() {
        isActive = false
    }

    fun dispose() {
        isActive = false
    }
}
