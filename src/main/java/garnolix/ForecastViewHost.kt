package garnolix

/** The widget a ForecastViewController draws for: its views are built only once it is ready. */
interface ForecastViewHost {
    fun isReady(): Boolean
}
