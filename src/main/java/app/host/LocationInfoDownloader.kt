/*
 * A location source that forwards each location-info download, together with its client item, to
 * DownloadLocationInfoWorker.
 */
package app.host

import app.location.LocationDownloader
import yo.host.worker.DownloadLocationInfoWorker

class LocationInfoDownloader: LocationDownloader() {
    override fun download(locationId: String, clientItem: String) {
        DownloadLocationInfoWorker.download(locationId, clientItem)
    }
}
