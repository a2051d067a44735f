package widget

import rs.lib.mp.pixi.Container

/** A tiny frame-time monitor for the HUD. */
class NanoMonitor : Container()
