package app.location

/**
 * Downloads the info of a location by its id, for the client item that asks. A subclass
 * implements download or startDownload (the same operation).
 */
abstract class LocationDownloader {
    open fun download(locationId: String, clientItem: String) {
        startDownload(locationId, clientItem)
    }

    open fun startDownload(locationId: String, clientItem: String) {
        download(locationId, clientItem)
    }
}
