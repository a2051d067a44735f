package app.location

/**
 * Downloads the info of a location by its id, for the client item that asks.
 */
abstract class LocationDownloader {
    abstract fun download(locationId: String, clientItem: String)
}
