package yo.lib.mp.model.options

import yo.core.options.OptionsGroup

object EggHuntOptions : OptionsGroup("eggHunt")
