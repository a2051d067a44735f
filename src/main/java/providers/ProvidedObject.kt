package providers

/**
 * An object a provider hands out.
 */
class ProvidedObject
