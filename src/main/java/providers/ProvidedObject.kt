package providers

/**
 * An object a provider hands out (app.tasks.EmptyProvider hands out none).
 */
interface ProvidedObject
