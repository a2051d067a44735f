package app.weather.settings

/**
 * A weather provider as the settings lists offer it: its id, name and a note under the name.
 */
class ForecastOption {
    var id: String = ""
    var name: String = ""
    var description: CharSequence? = null

    var note: CharSequence?
        get() = description
        set(value) {
            description = value
        }
}

typealias Option = ForecastOption
