package platform

import services.PlatformService

/**
 * The Android platform's services.
 */
class PlatformServiceImpl : PlatformService
