/*
 * start() registers one listener on the location manager and another on the home LocationInfo's
 * event dispatcher. When the home changes, the second listener moves to the new home. On each
 * server update of the home, LocationLandscapeUtil is asked for landscapes to notify about,
 * Picasso loads the first one's thumbnail, and all of them are marked as notified. When the bitmap
 * arrives, showNotification posts a big-picture notification that opens AuthorWindow. The
 * landscapeId field carries the chosen id from the load to the analytics event.
 */
package app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.platform.PendingIntents;

import java.util.Objects;

import java.util.HashMap;
import java.util.Map;

import app.location.LocationInfo;
import app.location.LocationId;
import app.location.LocationManager;

import app.locale.ErrorMessages;

import analytics.Analytics;
import app.logging.AppLogger;

import app.main.AuthorWindow;

import app.settings.NotificationSupport;

import rs.core.event.Event;
import rs.core.event.EventListener;

import app.tasks.Host;

import app.core.AppContext;

import app.debug.Log;

import yo.app.R;
import yo.lib.mp.model.LocationLandscapeUtil;
import yo.lib.mp.model.landscape.LandscapeServer;

/**
 * Shows notification when new landscapes are added to the home location.
 */
public class LandscapeNotificationController {
    /**
     * Used only to load the launcher icon; showNotification otherwise uses AppContext's context.
     */
    private final Context context;
    /**
     * On API 26 and later, created the first time a notification is shown and then reused.
     */
    private NotificationChannel channel;
    private LocationInfo homeLocation;
    /**
     * Set when a thumbnail load starts and cleared after the notification is posted. A failed load
     * leaves it set until the next load overwrites it.
     */
    private String landscapeId;

    public LandscapeNotificationController(Context context) {
        this.context = context;
    }

    /**
     * Must be called before any notification can appear. If the home LocationInfo is missing,
     * location-manager state is logged to AppLogger and a RuntimeException is thrown. The change
     * listener stays registered in that case.
     */
    public void start() {
        LocationManager manager = Host.instance.getModel().getLocationManager();
        manager.onChange.addListener(homeChangeListener);
        String homeLocationId = manager.getHomeId();
        homeLocation = LocationId.findInfo(homeLocationId);
        if (homeLocation != null) {
            homeLocation.eventDispatcher.addListener(serverUpdateListener);
            return;
        }
        AppLogger.putBoolean("isGeoLocationEnabled", manager.isGeoLocationEnabled());
        AppLogger.putString("geoLocationInfo.locationId", manager.getGeoProvider().getDisplayName());
        AppLogger.putString("fixedHomeId", manager.getFixedHomeId());
        AppLogger.putString("homeLocationId", homeLocationId);
        throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeLocationId);
    }

    private EventListener homeChangeListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onHomeLocationChanged((Event)event);
        }

        public void onHomeLocationChanged(Event eventArgs) {
            String homeId = Host.instance.getModel().getLocationManager().getHomeId();
            // Only a different home id moves the listener, so repeated change events for the same
            // home add no duplicates. This relies on start() having set homeLocation.
            if (!Objects.equals(homeLocation.getId(), homeId)) {
                homeLocation.eventDispatcher.removeListener(serverUpdateListener);
                homeLocation = LocationId.getOrThrow(homeId);
                homeLocation.eventDispatcher.addListener(serverUpdateListener);
            }
        }
    };

    private EventListener serverUpdateListener = (event) -> {
        onServerLocationUpdated((Event)event);
    };

    private void onServerLocationUpdated(Event event) {
        if (!NotificationSupport.isEnabled()) {
            return;
        }
        String homeLocationId = Host.instance.getModel().getLocationManager().getHomeId();
        String[] ids = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeLocationId);
        boolean isNewLandscapes = ids.length != 0;
        Log.info("handleServerLocationInfoUpdate: notify=" + isNewLandscapes + ", homeLocationId=" + homeLocationId);
        // Marking happens right after the load is queued, so these landscapes are marked even if
        // the thumbnail load later fails.
        if (isNewLandscapes) {
            loadThumbnail(ids);
            LocationLandscapeUtil.markAllLandscapesNotified(homeLocationId);
        }
    }

    private void loadThumbnail(String[] landscapeIds) {
        // Only the first landscape's thumbnail is loaded; its id is also kept in the field for
        // analytics.
        String landscapeId = this.landscapeId = landscapeIds[0];
        Picasso.get().load(LandscapeServer.resolvePhotoThumbnailUrl(landscapeId)).into(thumbnailTarget);
    }

    /**
     * Kept as a field because Picasso holds Target objects weakly, so a local anonymous Target
     * could be collected before its callback runs.
     */
    private Target thumbnailTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showNotification(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable placeHolderDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    private void showNotification(Bitmap bitmap) {
        Context context = AppContext.get().getContext();
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        LocationInfo info = LocationId.findInfo(Host.instance.getModel().getLocationManager().getHomeId());
        if (info == null) {
            return;
        }
        int sdk = Build.VERSION.SDK_INT;
        // Below API 31 the title becomes "<home name>. New landscapes added", and the launcher
        // icon is drawn as the large icon. From API 31 on, the title is just "New landscape".
        boolean isApi25 = sdk < 31;
        String title = ErrorMessages.getString("New landscape");

        if (isApi25) {
            title = info.getDisplayName() + ". " + ErrorMessages.getString("New landscapes added");
        }
        style.setBigContentTitle(title);

        if (isApi25) {
            Drawable d = ContextCompat.getDrawable(this.context, R.mipmap.ic_launcher_round);
            // Rasterizes the launcher drawable at its intrinsic size onto a transparent ARGB
            // bitmap, because bigLargeIcon takes a Bitmap.
            Bitmap bitmapLogo = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            bitmapLogo.eraseColor(Color.TRANSPARENT);
            Canvas canvas = new Canvas(bitmapLogo);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
            style.bigLargeIcon(bitmapLogo);
        }

        style.bigPicture(bitmap);
        style.setBigContentTitle(title);
        builder.setStyle(style);

        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle(title);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);

        String channelId = "landscapes";
        String channelName = ErrorMessages.getString("New landscapes added");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
            builder.setChannelId(channelId);
        }

        Intent intent = AuthorWindow.createIntent(context);
        intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        // Request code 33 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time.
        builder.setContentIntent(PendingIntents.create(context,
                33, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Replaces the collapsed title set above; the expanded view keeps the style's title.
        builder.setContentTitle(ErrorMessages.getString("New landscapes added"));
        Notification notification = builder.build();

        Map<String, String> props = new HashMap<>();
        props.put("landscapeId", landscapeId);
        Analytics.trackEvent("new_landscape_notification", props);

        Log.info("new_landscape_notification, id=" + landscapeId);
        landscapeId = null;

        // The fixed id 31 makes each new notification replace the previous one instead of
        // stacking.
        manager.notify(31, notification);
    }
}
