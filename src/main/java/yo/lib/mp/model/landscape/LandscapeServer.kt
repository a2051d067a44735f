package yo.lib.mp.model.landscape

/**
 * The landscape server: photo landscapes are known by their short (photo) id there, and by a full
 * id in the app.
 */
object LandscapeServer {
    private const val PHOTO_ID_PREFIX = "http://landscape.service.example/l/"

    /**
     * Parameters sent with every landscape request (client, build).
     */
    var defaultParams: Map<String, String?> = emptyMap()
        private set

    fun setDefaultParams(params: Map<String, String?>) {
        defaultParams = params
    }

    fun resolvePhotoLandscapeId(shortId: String): String = PHOTO_ID_PREFIX + shortId

    /**
     * A landscape's page on the server.
     */
    fun isLandscapeUrl(url: String): Boolean = url.startsWith(PHOTO_ID_PREFIX)

    /**
     * The comments of a landscape's page.
     */
    fun isLandscapeCommentoUrl(url: String): Boolean = isLandscapeUrl(url) && url.contains("/comments")
}
