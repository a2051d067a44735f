package report

/**
 * The weather report flow's controller; the main screen disposes it with its view.
 */
class ReportController {
    fun dispose() {
    }
}
