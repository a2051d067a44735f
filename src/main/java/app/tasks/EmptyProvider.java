/*
 * Provider whose provide() always returns null, producing no object.
 */
package app.tasks;

public final class EmptyProvider {
    public final providers.ProvidedObject provide() {
        return null;
    }
}
