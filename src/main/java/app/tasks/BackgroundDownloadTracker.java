/*
 * Keeps a rolling one-hour log of network requests seen while the app is in the background and
 * remote config does not allow aggressive background downloading. Calling subscribe() attaches the
 * listener to the request monitor; nothing is recorded before that call.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.Date;

import net.RequestMonitor;

import rs.core.event.Event;
import rs.core.event.EventListener;

import yo.lib.mp.model.YoModel;

public class BackgroundDownloadTracker {
    private static class DownloadRecord {
        public Date time;
        public String text;
        public String tag;

        public DownloadRecord(Date time, String text) {
            this.time = time;
            this.text = text;
        }
    }

    /**
     * Records are appended with the current time, so they are ordered oldest first; the pruning
     * loop relies on this order.
     */
    private ArrayList entries = new ArrayList();

    private EventListener listener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            this.handleEvent((Event) event);
        }

        public void handleEvent(Event event) {
            // Any event that is not a RequestMonitor.RequestEvent would throw ClassCastException
            // here.
            RequestMonitor.RequestEvent e = (RequestMonitor.RequestEvent) event;
            boolean background = Host.getInstance().getApplicationBackgroundMonitor().getBackground();
            String text = e.getUrl();
            // URLs marked &background& are ignored entirely, and such an event also skips pruning.
            if (text != null && text.contains("&background&")) return;
            Date now = new Date();
            if (background && !YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()) {
                DownloadRecord record = new DownloadRecord(now, text);
                record.tag = e.getTag();
                entries.add(record);
            }

            // Removes stale records from the front. Example: with records at now−90 min, now−70
            // min and now−10 min, index 0 is removed twice and the loop ends with one record kept.
            int n = entries.size();
            for (int i = 0; i < n; i++) {
                DownloadRecord entry = (DownloadRecord) entries.get(i);
                // remove entries older than 1 hour
                if (entry.time.getTime() + 60L * 60L * 1000 < now.getTime()) {
                    entries.remove(0);
                    i--;
                    n--;
                }
            }

        }
    };

    public void subscribe() {
        RequestMonitor.getOnRequest().add(this.listener);
    }
}
