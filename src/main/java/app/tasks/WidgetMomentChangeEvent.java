/*
 * Event that carries a moment key and a WorldTime; getLocationId returns the same key, so the key
 * serves as the location id.
 */
package app.tasks;

import rs.core.event.Event;

import app.time.WorldTime;

public class WidgetMomentChangeEvent extends Event {
    public String momentKey;
    public WorldTime moment;

    public WidgetMomentChangeEvent(String momentKey, WorldTime moment) {
        super("wigetMomentChange");
        this.momentKey = momentKey;
        this.moment = moment;
    }

    public String getLocationId() {
        return momentKey;
    }
}
