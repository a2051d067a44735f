package rs.lib.mp.pixi

/** The stage under the name the landscape panels use. */
typealias AppStage = Stage
