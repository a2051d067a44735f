package yo.lib.mp.model.landscape

import app.core.LocationIdResolver
import rs.core.file.AppDirs
import server.RequestUrlConfig

/**
 * The landscape server: photo landscapes are known by their short (photo) id there, and by a full
 * id in the app.
 */
object LandscapeServer {
    /**
     * Landscape pages and files: BASE/shortId, BASE/shortId/landscape.yla, BASE/shortId/thumbnail.jpg;
     * the landscape server under the servers' root domain ("landscape.<root domain>/l").
     */
    val LANDSCAPE_BASE_URL: String
        get() = RequestUrlConfig.scheme + "landscape." + LocationIdResolver.serverName + "/l"
    val URL: String
        get() = LANDSCAPE_BASE_URL
    private val PHOTO_ID_PREFIX: String
        get() = "$LANDSCAPE_BASE_URL/"

    /**
     * Parameters sent with every landscape request (client, build).
     */
    var defaultParams: Map<String, String?> = emptyMap()
        private set

    fun setDefaultParams(params: Map<String, String?>) {
        defaultParams = params
    }

    /**
     * Where downloaded photo landscapes are kept: a folder each, named by the short id.
     */
    @JvmStatic
    fun getCachePath(): String = AppDirs.getCachePath() + "/landscape"

    @JvmStatic
    fun resolvePhotoLandscapeId(shortId: String): String = PHOTO_ID_PREFIX + shortId

    /**
     * A landscape link's landscape under the id the showcase lists it by (an https link, or a host
     * whose colon is escaped, gives the same id as the listed one); an id that is no link stays.
     */
    fun resolveLinkId(id: String): String = if ("://landscape." in id) resolvePhotoLandscapeId(getShortId(id)) else id

    /**
     * The thumbnail of a photo landscape by its short id or its full id; of its view [viewId]
     * ("night"...) when one is given.
     */
    @JvmStatic
    @JvmOverloads
    fun resolvePhotoThumbnailUrl(id: String, viewId: String? = null): String =
        PHOTO_ID_PREFIX + getShortId(id) + "/thumbnail.jpg" + (if (viewId != null) "?view=$viewId" else "")

    /** The landscape's file (a zip of its manifest and photo) on the server. */
    fun resolvePhotoFileUrl(shortId: String): String = PHOTO_ID_PREFIX + shortId + "/landscape.yla"

    /**
     * The landscape's id on the server: the last segment of its url ("…/l/634" gives "634").
     */
    fun getShortId(landscapeId: String): String = landscapeId.trimEnd('/').substringAfterLast('/')

    @JvmStatic
    fun parseShortId(landscapeId: String): String = getShortId(landscapeId)

    /**
     * A landscape's page on the landscape server ("http://landscape.<server>/l/<id>").
     */
    fun isLandscapeUrl(url: String): Boolean {
        val uri = java.net.URI.create(url)
        return uri.host?.startsWith("landscape.") == true && uri.path?.startsWith("/l/") == true
    }

    /**
     * A landscape page's comments ("#commento-..." after the page url).
     */
    fun isLandscapeCommentoUrl(url: String): Boolean =
        isLandscapeUrl(url) && java.net.URI.create(url).fragment?.startsWith("commento") == true
}
