package app.bind

import services.PlatformService
import yo.host.service.OngoingServiceController

/**
 * What the host hands to the app's shared code at start: the activity binder, the landscape
 * lookup, the authority of the app's file provider, the platform services and the ongoing service
 * controller.
 */
object HostEnvironment {
    private var activityBinder: ActivityBinder? = null
    private var landscapeLookup: ItemLookup? = null
    private var fileProviderAuthority: String? = null
    private var platformServices: PlatformService? = null
    private var ongoingServiceController: OngoingServiceController? = null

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

    @JvmStatic
    fun setPlatformServices(services: PlatformService) {
        platformServices = services
    }

    @JvmStatic
    fun setOngoingServiceController(controller: OngoingServiceController) {
        ongoingServiceController = controller
    }
}
