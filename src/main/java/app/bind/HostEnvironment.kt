package app.bind

/**
 * What the host hands to the app's shared code at start: the activity binder, the landscape
 * lookup and the authority of the app's file provider.
 */
object HostEnvironment {
    private var activityBinder: ActivityBinder? = null
    private var landscapeLookup: ItemLookup? = null
    private var fileProviderAuthority: String? = null

    @JvmStatic
    fun setActivityBinder(binder: ActivityBinder) {
        activityBinder = binder
    }

    @JvmStatic
    fun setLandscapeLookup(lookup: ItemLookup) {
        landscapeLookup = lookup
    }

    @JvmStatic
    fun setFileProviderAuthority(authority: String) {
        fileProviderAuthority = authority
    }
}
