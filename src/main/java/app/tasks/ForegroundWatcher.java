/*
 * Reports whether the activity lifecycle is in the landscape state and rebroadcasts lifecycle
 * changes through dispatcher. subscribe() registers the lifecycle listener and, when an ongoing
 * service controller exists, also a service switch listener whose handler does nothing.
 */
package app.tasks;

import rs.core.event.Event;
import rs.core.event.EventDispatcher;
import rs.core.event.EventListener;

import yo.host.service.OngoingServiceController;
import yo.lib.mp.model.YoModel;

public class ForegroundWatcher {
    /**
     * Reads dispatcher only when invoked, so it can be declared before that field is initialised.
     */
    private kotlin.jvm.functions.Function0<kotlin.Unit> changeListener = () -> {
            this.dispatcher.dispatch();
            return kotlin.Unit.INSTANCE;
    };

    private EventListener eventHandler = event -> handleEvent((Event) event);

    public EventDispatcher dispatcher = new EventDispatcher();

    public ForegroundWatcher() {
    }

    // Service events are received but currently not acted upon.
    private static void handleEvent(Event event) {
    }

    /**
     * In the foreground with a started ongoing service, the answer comes from a remote flag. In
     * the foreground without one, it is true. In the background it is always false.
     */
    public boolean shouldScheduleDownloads() {
        boolean result = isForeground();
        OngoingServiceController service = Host.getInstance().getOngoingServiceController();
        if (result && service != null && service.isStarted()) {
            result = YoModel.remoteConfig.getBoolean("schedule_downloads_when_foreground_service_2");
        }
        return result;
    }

    public boolean isForeground() {
        return Host.getInstance().getActivityLifecycle().getState() == ActivityLifecycleTracker.Companion.getSTATE_LANDSCAPE();
    }

    public void subscribe() {
        Host host = Host.getInstance();

        host.getActivityLifecycle().getLifecycleListeners().add(this.changeListener);

        OngoingServiceController service = host.getOngoingServiceController();
        // With no ongoing service controller, only lifecycle changes are observed.
        if (service != null) service.getOnSwitch().add(this.eventHandler);
    }
}
