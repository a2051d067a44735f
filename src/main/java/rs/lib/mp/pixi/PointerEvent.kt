package rs.lib.mp.pixi

/** A pointer's down, move and up on the stage: the motion event under the name its callers use. */
typealias PointerEvent = MotionEvent
