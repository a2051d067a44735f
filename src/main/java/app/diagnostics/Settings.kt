package app.diagnostics

/**
 * What a bug report last described: its diagnostic text and the current location's
 * scale (LocationInfo.getScale, its time zone).
 */
object Settings {
    private var diagnosticInfo: String? = null
    var scale = 0f
        private set

    fun getDiagnosticInfo(): String? = diagnosticInfo

    fun setDiagnosticInfo(info: String?, scale: Float) {
        diagnosticInfo = info
        this.scale = scale
    }
}
