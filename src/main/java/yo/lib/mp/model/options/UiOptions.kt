package yo.lib.mp.model.options

import yo.core.options.OptionsGroup

object UiOptions : OptionsGroup("ui")
