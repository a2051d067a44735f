package yo.lib.mp.model.landscape

/**
 * Where the user's own landscapes are kept on the device.
 */
interface LandscapeDiskRepository
