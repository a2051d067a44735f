/*
 * Holds one process-wide flag, hostConfigured, which starts false and any caller may set.
 */
package yo.wallpaper

object WallpaperConfig {
    @JvmField
    var hostConfigured = false
}
