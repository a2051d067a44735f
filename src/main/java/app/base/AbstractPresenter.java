/*
 * Abstract controller base: subclasses must answer isActive and may override the empty start hook,
 * and stateChanged starts out false.
 */
package app.base;

import controller.Controller;

import rs.core.event.ObservableValue;

public abstract class AbstractPresenter extends Controller {
    public final ObservableValue stateChanged = new ObservableValue(false);

    public abstract boolean isActive();

    public void start() {
    }
}
