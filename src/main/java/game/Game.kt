package game

import rs.lib.mp.pixi.Container

/** A game played over the landscape; the HUD holds it while it runs. */
open class Game : Container()
