package widgetcore

/** What the configuration screen of a kind of widget offers. */
class ConfigurationState(
    val canShowLocation: Boolean = true,
    val canShowControls: Boolean = true,
    val canChangeFont: Boolean = true,
)
