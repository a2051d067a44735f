package dd

/** The kind of water a WaterSprite shows. */
enum class WaterKind {
    POND,
    RIVER,
    SEA
}
