package services

/**
 * The platform's services that the host hands to the shared code (HostEnvironment).
 */
interface PlatformService
