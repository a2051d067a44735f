package app.weather

/**
 * The queue of location events the host's model keeps for the weather.
 */
class LocationEventQueue
