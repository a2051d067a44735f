package maps

/**
 * A map view of the radar screen.
 */
interface YoMap
