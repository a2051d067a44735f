package rs.lib.mp.pixi

/** A shape store loaded from "<path>.txt": the UI atlas's load (the same renderer, path and density). */
typealias LoadTask = UiAtlas
