package guide

/**
 * A step-by-step hint run by the guide controller; forced guides run even if seen before.
 */
abstract class Guide(val controller: AndroidGuideController) {
    var forced = false

    abstract fun start()

    fun finish() {
        controller.onGuideFinished(this)
    }
}
