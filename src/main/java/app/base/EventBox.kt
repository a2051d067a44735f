package app.base

import host.LandscapeHost
import rs.lib.mp.pixi.Container

/**
 * The HUD's box for the landscape's events (eggs, surprises): the objects put in it are
 * disposed with it.
 */
class EventBox(val view: LandscapeHost) : Container()
