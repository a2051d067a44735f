package app.moment

/** What changed in a moment model (its changeEvent data). */
typealias MomentModelDelta = MomentDelta
