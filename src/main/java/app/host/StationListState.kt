package app.host

/** Where the list of weather stations near a location stands. */
enum class StationListState {
    IDLE,
    LOADING,
    LOADED,
    ERROR,
}
