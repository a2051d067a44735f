/*
 * Watches the home location's weather and posts a morning rain reminder notification that is
 * removed at noon. start() registers listeners for TV status, option changes and location changes,
 * then calls updateControllerState, which arms a daily alarm for about 9 to 11 and, if enabled, a
 * screen-on receiver. The alarm and screen-on events both go through startRainCheck, which allows
 * one check per day outside silence hours and enqueues a WorkManager chain: WeatherUpdateWorker,
 * then NotificationWorker. checkForRain merges the current weather with today's forecast intervals
 * into a LicenseLevel, posts the notification, records the check and arms the next alarm. The
 * started, forceCheck and checkRunning flags are shared by these paths, and the lazily built rain
 * model must be used on the main thread.
 */
package rain.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.logging.AppLogger;
import util.Assertions;
import app.config.FeatureFlags;
import app.core.AppContext;
import app.core.DeviceFlags;
import app.core.DebugFlags;
import app.debug.Log;
import app.locale.ErrorMessages;
import app.location.LocationController;
import app.location.LocationId;
import app.location.LocationInfo;
import app.location.LocationManager;
import app.location.LocationManagerDelta;
import app.main.AuthorWindow;
import app.notify.NotificationThemeColors;
import app.platform.AlarmScheduler;
import app.platform.NotificationChannels;
import app.platform.PendingIntents;
import app.prefs.AppPreferences;
import app.tasks.Host;
import app.time.Settings;
import app.views.RemoteViewUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rs.core.RsError;
import rs.core.event.DeltaEvent;
import rs.core.event.Event;
import rs.core.event.EventListener;
import rs.core.event.ObservableValue;

import r5.AnalyticsTracker;
import text.util.CacheBuster;
import weather.Weather;
import weather.WeatherInterval;

import yo.app.R;
import yo.core.options.Options;
import yo.lib.mp.model.YoModel;
import yo.notification.rain.CancelNotificationReceiver;
import yo.notification.rain.CheckAlarmReceiver;
import yo.notification.rain.NotificationWorker;
import yo.notification.rain.WeatherUpdateWorker;

public class RainNotificationController {
	private static final String TAG = "RainNotificationController";
	/**
	 * Forecast intervals whose known probability is below 0.2 are skipped in findUpcomingRain,
	 * while a NaN (unknown) probability still passes.
	 */
	private static final float SIGNIFICANT_PROBABILITY = 0.2f;
	/**
	 * Checks run only from hour 6 inclusive to hour 12 exclusive, measured on the location's clock
	 * from getNowGmt.
	 */
	private static final int SILENCE_HOURS_END = 12;
	private static final int SILENCE_HOURS_START = 6;
	/**
	 * Stays null until getRainModel first runs, so other code should read it only through that
	 * method.
	 */
	private LocationController rainModel;
	/**
	 * The event contents are ignored, and any options change re-runs updateControllerState.
	 */
	private EventListener optionsListener = event -> onEnabledEvent((Event) event);

	private final Context context;
	private LocationManager locationModel;
	public ObservableValue rainEvent = new ObservableValue();
	/**
	 * Set from outside through setCheckRunning, and startRainCheck refuses to enqueue work while
	 * it is true.
	 */
	private boolean checkRunning;
	private boolean started;
	private BroadcastReceiver screenReceiver;
	/**
	 * Set by forceTestCheck. While true, the daily limit and silence hours are bypassed, forecast
	 * events are ignored and errors show as a toast. checkForRain clears it 5 seconds after
	 * finishing.
	 */
	private boolean forceCheck = false;
	/**
	 * Holds the home id taken at start(), or the first one weatherListener sees later, which then
	 * also arms the first alarm.
	 */
	private String locationId;
	private Handler handler;
	private boolean verboseLogging = DebugFlags.verbose;
	private boolean silenceExempt = false;

	public RainNotificationController(Context context) {
		this.context = context;
		this.locationModel = Host.getInstance().getModel().getLocationManager();
		handler = AppContext.get().getHandler();
	}

	/**
	 * Stops the controller when the device reports itself as a TV. A null or false status is
	 * ignored, so a controller stopped this way is not restarted.
	 */
	private EventListener tvStatusListener = new EventListener() {

		@Override
		public void onEvent(Object event) {
			onTvStatusChange((Boolean) event);
		}

		public void onTvStatusChange(Boolean isTv) {
			Log.debugFormat(TAG, "onTvStatusChange: %b, started=%b", isTv, started);
			if (isTv == null) return;
			if (isTv && started) {
				stop();
			}
		}
	};
	/**
	 * Registered on the rain model's forecast events in getRainModel. During a forced check it
	 * does nothing, so updates for the test location cannot run checkForecastChanged, which may
	 * cancel the notification.
	 */
	private EventListener forecastListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			Log.debug(TAG, "onForecastChanged");
			if (!forceCheck) checkForecastChanged();
		}
	};
	/**
	 * Re-checks the forecast when the locations change and schedules a check
	 * once a home location becomes known.
	 */
	private EventListener weatherListener = new EventListener() {

		@Override
		public void onEvent(Object event) {
			onLocationChange((Event) event);
		}

		// Needs a fixed home id, and expects the event to be a DeltaEvent carrying a
		// LocationManagerDelta.
		public void onLocationChange(Event event) {
			if (!hasLocation()) return;
			LocationManagerDelta delta = (LocationManagerDelta) ((DeltaEvent) event).getDelta();
			if (!delta.hasChanges()) {
				return;
			}
			checkForecastChanged();
			LocationManager lm = locationModel;
			// Only the first home id seen here arms an alarm, because locationId stays set
			// afterwards.
			if (locationId == null && lm.getFixedHomeId() != null) {
				locationId = lm.getFixedHomeId();
				scheduleNextCheck();
			}

		}
	};
	private void onEnabledEvent(Event e) {
		updateControllerState();
	}

	/**
	 * The title starts with the primary state's phrase, then appends ". " and a short name for
	 * each other non-null slot. Slots holding the very same object as the primary are skipped, and
	 * slot 1 is skipped when primary and secondary are the same. For example, a thunder primary
	 * plus a distinct hail slot gives the texts for "Thunderstorm expected" and "Hail".
	 */
	private String buildNotificationText(LicenseLevel rain) {
		var b = new StringBuilder();
		var prefix = describeExpectedRain(rain.getPrimary());
		b.append(prefix);
		for (int i = 0; i < rain.slots.length; i++) {
			var slotInfo = rain.slots[i];
			if (slotInfo == null) continue;
			if (slotInfo == rain.getPrimary()) continue;
			if (i == 1 && rain.getPrimary() == rain.getSecondary()) continue;

			b.append(". ");
			var slot = describePrecipitation(slotInfo);
			b.append(slot);
		}
		return b.toString();
	}

	/**
	 * Thunder wins over hail, and hail wins over plain rain. describePrecipitation uses the same
	 * order for the shorter names.
	 */
	private String describeExpectedRain(Weather weather) {
		if (weather.details.thunder.isPresent()) {
			return ErrorMessages.getString("Thunderstorm expected");
		} else if (weather.details.rain.isHail()) {
			return ErrorMessages.getString("Hail expected");
		}
		return ErrorMessages.getString("Rain expected");
	}

	/**
	 * Slot indexes 0, 1 and 2 map to morning, daytime and evening, and any other index maps to
	 * night.
	 */
	private String describeTimeOfDay(long weatherTime) {
		var slotIndex = LicenseLevel.timeSlot(weatherTime);
		if (slotIndex == 0) {
			return ErrorMessages.getString("In the morning");
		} else if (slotIndex == 1) {
			return ErrorMessages.getString("During the daytime");
		} else if (slotIndex == 2) {
			return ErrorMessages.getString("In the evening");
		} else {
			return ErrorMessages.getString("At night");
		}
	}

	private String describePrecipitation(Weather weather) {
		if (weather.details.thunder.isPresent()) {
			return ErrorMessages.getString("Thunderstorm");
		} else if (weather.details.rain.isHail()) {
			return ErrorMessages.getString("Hail");
		}
		return ErrorMessages.getString("Rain");

	}

	/**
	 * Most entry points return early without a fixed home location.
	 */
	private boolean hasLocation() {
		return locationModel.getFixedHomeId() != null;
	}

	private void resetForceCheck() {
		forceCheck = false;
	}

	private void onScreenOn() {
		Log.debug("RainNotificationController", "onScreenOn:");
		startRainCheck("screenOn");
	}

	/**
	 * Puts the state into the slot when the slot is empty, when the state has no probability,
	 * or when it is more likely than the state already there.
	 */
	private void keepHigherProbability(LicenseLevel rain, int slot, Weather weatherState) {
		// The existing comment does not cover this case: once a slot holds a state with NaN
		// probability, only another NaN state can replace it. A known probability compared with
		// NaN is never greater. Example: slot at 0.4, new 0.6 replaces it, new 0.3 does not.
		var probability = weatherState.details.rain.probability;
		var oldValue = rain.slots[slot];
		if (oldValue == null) {
			rain.slots[slot] = weatherState;
		} else {
			var currentProbability = oldValue.details.rain.probability;
			if (Float.isNaN(probability)) {
				rain.slots[slot] = weatherState;
			} else if (!Float.isNaN(currentProbability) && probability > currentProbability) {
				rain.slots[slot] = weatherState;
			}
		}
	}

	/**
	 * Combines the current weather with the rest of today's forecast.
	 */
	private LicenseLevel findRainForecast() {
		// When the forecast has no intervals, only the current-weather result is returned, and no
		// error is set even if it found no rain.
		LicenseLevel current = findCurrentRain();
		if (!getRainModel().locationNotifier.getForecast().hasIntervals()) return current;
		LicenseLevel rain = findUpcomingRain();
		if (current.getPrimary() != null) {
			var slot = LicenseLevel.slotIndex(current.getPrimary());
			var upcoming = rain.slots[slot];
			var probabilityCurrent = current.getPrimary().details.rain.probability;
			var probabilityUpcoming = upcoming == null? Float.NaN: upcoming.details.rain.probability;
			// The current weather takes the slot unless the upcoming state there is known to be at
			// least as likely. For example, current 0.7 against upcoming 0.5 makes current the
			// primary, while upcoming 0.8 or 0.7 is kept in the slot.
			if (Float.isNaN(probabilityCurrent) || Float.isNaN(probabilityUpcoming) || probabilityUpcoming < probabilityCurrent) {
				rain.setPrimary(current.getPrimary());
				rain.slots[slot] = current.getPrimary();
			}
			// fillGaps runs only when no moment was recorded for time slot 0.
			if (rain.times[0] == 0) rain.fillGaps();
		}
		// The error is what checkForRain shows as a toast during forced checks.
		if (rain.getPrimary() == null) rain.error = new RsError("error", "rain not found");
		return rain;
	}

	private LicenseLevel findCurrentRain() {
		LicenseLevel current = new LicenseLevel();
		var model = getRainModel();
		var weather = model.locationNotifier.getCurrentWeather().getWeather();
		var rain = weather.details.rain;
		// Current weather counts only if it is marked relevant and has rain, hail or thunder.
		if (weather.relevant && (rain.isRainy() || rain.isHail() || weather.details.thunder.isPresent())) {
			current.setPrimary(weather);
		}
		return current;
	}

	private LicenseLevel findUpcomingRain() {
		LicenseLevel rain = new LicenseLevel();
		var model = getRainModel();
		var availableForecast = model.locationNotifier.getForecast();
		List items = availableForecast.getIntervals();
		// finding today's rain starting with the current hour
		var start = Settings.getCurrentHourStart();
		float scale = getLocationConfig().getScale();
		int start2 = availableForecast.indexAt(start);
		// If the current hour has no interval, the scan starts from the first one.
		if (start2 == -1) {
			start2 = 0;
		}
		// The window ends at the interval holding 23.99 hours of the location's day, and that
		// interval is excluded. If indexAt returns -1, the loop does not run and no upcoming rain
		// is found.
		int end = availableForecast.indexAt(Settings.shiftByScale(Settings.atHour(getNowGmt(), 23.99f), scale));
		for (int i = start2; i < end; i++) {
			WeatherInterval segment = (WeatherInterval) items.get(i);
			var item = segment.getWeather();
			var slot = LicenseLevel.slotIndex(item);
			// Intervals that LicenseLevel puts in no slot are ignored.
			if (slot == -1) continue;
			float probability = item.details.rain.probability;
			if (!Float.isNaN(probability)) {
				// check only significant probabilities
				if (probability < SIGNIFICANT_PROBABILITY) {
					continue;
				}
			}
			keepHigherProbability(rain, slot, item);

			// slot 0 keeps the most likely rain of the whole day
			keepHigherProbability(rain, 0, item);
			var moment = Settings.toScaledTime(segment.getTime(), getLocationConfig().getScale());
			var timeSlot = LicenseLevel.timeSlot(moment);
			// A later qualifying interval in the same time of day overwrites the earlier moment,
			// so each entry holds the last one found.
			rain.times[timeSlot] = moment;
		}
		return rain;
	}

	private long getCancelTime() {
		// Gives noon of the current day on the location's clock: start of day plus 43,200,000 ms.
		// scheduleNotificationCancel shifts it by the location scale.
		long cancelAtMoment = Settings.getStartOfDay(getNowGmt()) + 12 * 60 * 60 * 1000;
		return cancelAtMoment;
	}

	private void startRainCheck(String reason) {
		Log.debugFormat(TAG, "onStartRainCheck: %s", reason);
		// Only reports an error on TV, and execution continues.
		assertNotTv();
		if (!started) return;
		if (!hasLocation()) return;
		boolean isTime = isRainCheckDue();
		var options = Options.instance;
		// The very first call only records the current time and returns. Because isRainCheckDue
		// compares days, the first real check comes on a later day.
		if (options.getLastRainCheck() == 0) {
			options.setLastRainCheck(System.currentTimeMillis());
			return;
		} else if (!isTime) {
			Log.warning(TAG, "onStartRainCheck: rain check already performed today");
			return;
		}
		if (isSilenceHours()) {
			Log.warning(TAG, "Rain checks NOT allowed during silence hours");
			return;
		}
		if (checkRunning) {
			Log.warning(TAG, "onStartRainCheck: already running");
			return;
		}
		// Any pending update worker is cancelled first, so the new request is queued after a 1
		// second delay.
		WeatherUpdateWorker.cancel(context);
		enqueueRainCheck(1000, reason);
	}

	private int getWeatherIconResId(Weather weather) {
		var iconIndex = Host.getInstance().getModel().getIconMapper().getIconIndex(weather, false);
		// Uses the icon mapper's index with two-digit padding, or a fallback drawable when the
		// index is -1. getIdentifier returns 0 if no drawable has that name.
		String name = iconIndex != -1 ? "weather_icons_color_large_" + CacheBuster.padTwoDigits(iconIndex) : "ic_yowindow";
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	private void postNotification(String title, String bodyText, int weatherIconResId) {
		Log.debugFormat(TAG, "showNotification: %s, %s", title, bodyText);
		Context c = AppContext.get().getContext();
		NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		var builder = new NotificationCompat.Builder(c, "warnings");
		builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
		builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		builder.setAutoCancel(true);
		String name = ErrorMessages.getString("Umbrella reminder");
		String description = ErrorMessages.getString("Rain warning in the morning");
		// Creates or updates the "warnings" channel at low importance before the notification is
		// built, because newer Android versions require a channel.
		NotificationChannels.ensureChannel(c, "warnings", name, description, NotificationManager.IMPORTANCE_LOW);
		builder.setChannelId("warnings");
		builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp);
		// On devices that support grouping, the notification is marked as the summary of the
		// "rain" group.
		if (Assertions.isGroupingSupported()) {
			builder.setGroup("rain");
			builder.setGroupSummary(true);
		}

		var remoteViews = new RemoteViews(c.getPackageName(), R.layout.rain_notification);
		var colors = NotificationThemeColors.forTheme(AppPreferences.theme);

		var backgroundColor = colors.backgroundColor;
		// Theme colors are optional, and a null color keeps the layout's default.
		if (backgroundColor != null) {
			RemoteViewUtils.setBackgroundColor(remoteViews, R.id.background, backgroundColor);
		}

		// The umbrella image is shown only below API level 31.
		boolean isIconVisible = Build.VERSION.SDK_INT < 31;
		RemoteViewUtils.setVisible(remoteViews, R.id.icon, isIconVisible);
		if (isIconVisible) {
			remoteViews.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed);
		}
		remoteViews.setImageViewResource(R.id.weather_icon, weatherIconResId);

		remoteViews.setTextViewText(R.id.top, title);
		Integer topTextColor = colors.textColor;
		if (topTextColor != null) {
			remoteViews.setTextColor(R.id.top, topTextColor);
		}

		var intent = AuthorWindow.createIntent(c);
		intent.addCategory("rain_notification");
		intent.putExtra("locationId", locationModel.getCurrentLocationId());
		// Uses request code 34. FLAG_UPDATE_CURRENT updates the extras of an existing intent, so a
		// tap opens the location current at posting time.
		var contentIntent = PendingIntents.activityIntent(c, 34, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		// The bottom line is filled only for a non-empty body, so it otherwise keeps the layout's
		// own text.
		if (!TextUtils.isEmpty(bodyText)) {
			remoteViews.setTextViewText(R.id.bottom, bodyText);
			Integer topTextAccentColor = colors.accentColor;
			if (topTextAccentColor != null) remoteViews.setTextColor(R.id.bottom, topTextAccentColor);
		}
		builder.setContent(remoteViews);
		builder.setContentTitle(title);
		builder.setContentText(bodyText);

		Notification n = builder.build();
		// The fixed id 32 makes each new rain notification replace the previous one.
		notificationManager.notify(32, n);
		AnalyticsTracker.track("morning_rain_notification", null);
	}

	private void registerScreenReceiver() {
		// When screen events are disabled, screenReceiver stays null, and updateControllerState
		// relies on that.
		if (!FeatureFlags.screenEventsEnabled) return;
		var filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onScreenOn();
			}
		};
		ContextCompat.registerReceiver(
			context,
			screenReceiver,
			filter,
			ContextCompat.RECEIVER_EXPORTED
		);
	}

	private void assertNotTv() {
		if (DeviceFlags.isTv) AppLogger.instance.reportError(new IllegalStateException("Rain notification NOT allowed on TV"));
	}

	private void scheduleAutomaticCheck() {
		long now = getNowGmt();
		long nowHour = Settings.getHourOfDay(now);
		long alarmGdt;
		// There are three cases, all on the location's clock. If a check is due and it is between
		// 9 and 12, the alarm is set 10 seconds from now. If it is due and before 9, the alarm is
		// set for 9:00 today plus a random 0 to 7,200,000 ms. Otherwise it is set for 9:00
		// tomorrow plus the same random offset.
		if (isRainCheckDue() && nowHour < 12) {
			if (nowHour >= 9) {
				alarmGdt = now + 10 * 1000;
			} else {
				// 9:00 plus a random offset of up to 2 hours
				long morning = Settings.atHour(now, 9);
				long randomDelayMs = (long) (Math.random()  * 2 * 3600000);
				alarmGdt = morning + randomDelayMs;
			}
		} else {
			// 9:00 tomorrow plus a random offset of up to 2 hours
			long tomorrow = now + 86400000L;
			long morning = Settings.atHour(tomorrow, 9);
			long randomDelayMs = (long) (Math.random()  * 2 * 3600000);
			alarmGdt = morning + randomDelayMs;
		}

		// The alarm time is converted from the location's clock to system time by adding the same
		// offset. For example, location time 07:30 and alarm 09:30 give a delta of 2 h, so the
		// alarm fires 2 h after System.currentTimeMillis().
		long delta = alarmGdt - now;
		long deltaMillis = System.currentTimeMillis() + delta;

		String debugString = String.format("now=%s, checkAt=%s, alarmGmt=%s", Settings.formatTime(now), Settings.formatTime(alarmGdt), Settings.formatTime(deltaMillis));
		if (DebugFlags.logSchedule) Log.debugFormat(TAG, "scheduleAutomaticCheck: %s", debugString);

		PendingIntent pendingIntent = buildCheckAlarmIntent(context);

		AlarmScheduler.scheduleAt(context, deltaMillis, pendingIntent);
	}

	/**
	 * The same intent and request code 40 are used every time, so scheduling replaces the earlier
	 * alarm and cancelAutomaticAlarm matches it.
	 */
	private static PendingIntent buildCheckAlarmIntent(Context context) {
		Intent intent = new Intent(context, CheckAlarmReceiver.class);
		intent.setPackage(context.getPackageName());
		return PendingIntents.broadcastIntent(context, 40, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Before noon, schedules removal of the notification at noon.
	 */
	private void scheduleNotificationCancel() {
		long now = getNowGmt();
		var nowHour = Settings.getHourOfDay(now);
		// From noon on, nothing is scheduled, because the notification is meant to end at noon.
		if (nowHour >= 12) return;
		AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, CancelNotificationReceiver.class);
		PendingIntent pi = PendingIntents.broadcastIntent(context, 35, i, PendingIntent.FLAG_UPDATE_CURRENT);
		var norm = getCancelTime();
		var gt = Settings.shiftByScale(norm, getLocationConfig().getScale());
		if (DebugFlags.verbose) {
			var delta = gt - System.currentTimeMillis();
			Log.debug(TAG, "scheduleNotificationCancel: after " + Settings.formatDuration(delta));
		}
		// An RTC alarm does not wake the device. The removal then happens when the device is next
		// awake.
		m.set(AlarmManager.RTC, gt, pi);
	}

	/**
	 * Does not cancel the notification directly. It sends a "cancel" broadcast to
	 * CancelNotificationReceiver.
	 */
	private void cancelNotification() {
		Log.warning(TAG, "cancelNotification");
		Intent intent = new Intent(context, CancelNotificationReceiver.class);
		intent.setAction("cancel");
		context.sendBroadcast(intent);
	}

	private void cancelAutomaticAlarm() {
		PendingIntent pendingIntent = buildCheckAlarmIntent(context);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * A forced check is always due, and a never-checked state is never due. Otherwise a check is
	 * due when the system day index has changed. For example, last check yesterday at 10:00 and
	 * now 08:00 means due. isRainCheckDue uses system time, unlike the hour checks.
	 */
	public boolean isRainCheckDue() {
		if (forceCheck) return true;
		var millis = Options.instance.getLastRainCheck();
		if (millis == 0) return false;
		var lastDay = Settings.getDayIndex(millis);
		var currentDay = Settings.getDayIndex(System.currentTimeMillis());
		return currentDay != lastDay;
	}

	/**
	 * Recording the time first makes the check no longer due, so scheduleNextCheck chooses 9:00
	 * tomorrow.
	 */
	private void finishRainCheck() {
		Log.warning(TAG, "doAfterRainCheckFinished");
		Options.instance.setLastRainCheck(System.currentTimeMillis());
		scheduleNextCheck();
	}

	/**
	 * Scheduling, silence hours, the noon cancel and the forecast window read hours from this
	 * clock.
	 */
	private long getNowGmt() {
		return getLocationConfig().getScaleMillis();
	}

	private void unregisterScreenReceiver() {
		if (screenReceiver == null) return;
		context.unregisterReceiver(screenReceiver);
		screenReceiver = null;
	}

	/**
	 * Called from start(), stop() and every options change. Whether the controller should run
	 * depends on both the rain feature preference and started.
	 */
	private void updateControllerState() {
		boolean fs = AppPreferences.rainFeature.isEnabled();
		Log.debugFormat(TAG, "updateControllerState: enabled=%b, started=%b", fs, started);
		if (fs && started) {
			// A registered receiver means setup already ran, so nothing is redone. On the other
			// branch the notification is always cancelled, but the alarm, worker and receiver are
			// torn down only when a receiver was registered, or screen events are off and none is.
			if (screenReceiver != null) return;
			if (hasLocation()) scheduleNextCheck();
			registerScreenReceiver();
		} else {
			cancelNotification();
			if (screenReceiver == null && FeatureFlags.screenEventsEnabled) return;
			cancelAutomaticAlarm();
			WeatherUpdateWorker.cancel(context);
			unregisterScreenReceiver();
		}
	}

	public boolean isForced() {
		return forceCheck;
	}

	public void onAutomaticCheckAlarm() {
		Log.debug(TAG, "onAutomaticCheckAlarm:");
		assertNotTv();
		if (!started) return;
		startRainCheck("auto");
	}

	/**
	 * The delay is in milliseconds. The request needs a network connection and backs off
	 * exponentially from 5 minutes. When rainWorkEnabled is off, nothing is enqueued.
	 */
	public void enqueueRainCheck(long delay, String reason) {
		Log.debugFormat(TAG, "enqueue: after %d sec", delay/1000);
		var workManager = WorkManager.getInstance(context);
		var constraints = new Constraints.Builder()
			.setRequiredNetworkType(NetworkType.CONNECTED)
			.build();
		var data = new Data.Builder()
			.putString("reason", reason)
			.build();

		var checkRequest = new OneTimeWorkRequest.Builder(WeatherUpdateWorker.class)
			.setInitialDelay(delay, TimeUnit.MILLISECONDS)
			.setConstraints(constraints)
			.setInputData(data)
			.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
			.build();

		if(!FeatureFlags.rainWorkEnabled)
			return;
		// Because of KEEP on the "rain_check" name, a new request is dropped while an earlier
		// chain is still pending. NotificationWorker runs only after WeatherUpdateWorker succeeds.
		var continuation = workManager.beginUniqueWork("rain_check", ExistingWorkPolicy.KEEP, checkRequest);

		var notificationRequest = new OneTimeWorkRequest.Builder(NotificationWorker.class).build();
		continuation.then(notificationRequest)
			.enqueue();
	}

	public void setCheckRunning(boolean isRunning) {
		checkRunning = isRunning;
	}

	public void start() {
		Log.debug(TAG, "start");
		// started must be true before updateControllerState runs, or the alarm and receiver are
		// not set up.
		started = true;
		if (DeviceFlags.isTv) throw new IllegalStateException();
		DeviceFlags.tvStatus.addListener(tvStatusListener);
		var model = YoModel.INSTANCE;
		model.getOptions().getOptionsChanged().add(optionsListener);
		locationId = locationModel.getFixedHomeId();
		locationModel.onChange.add(weatherListener);
		updateControllerState();
	}

	public void stop() {
		Log.debug(TAG, "stop");
		// started is cleared first so that updateControllerState takes its teardown branch.
		started = false;
		DeviceFlags.tvStatus.removeListener(tvStatusListener);
		var model = YoModel.INSTANCE;
		model.getOptions().getOptionsChanged().remove(optionsListener);
		locationModel.onChange.remove(weatherListener);
		updateControllerState();
	}

	public void forceTestCheck() {
		// Throws when the controller is not started, and does nothing outside test mode. It points
		// the rain model at the selected location and replaces any pending work.
		if (!started) throw new Error("Controller NOT started");
		if (!DebugFlags.isTestMode) return;
		var id = locationModel.getSelectedLocationId();
		getRainModel().selectLocationSilently(id);
		forceCheck = true;
		WeatherUpdateWorker.cancel(context);
		enqueueRainCheck(1000, "test");
	}

	public void checkForRain() {
		Log.debug(TAG, "checkForRain");
		var start = System.currentTimeMillis();
		// Can be called without a running check. It reads the rain model, so it must run on the
		// main thread.
		LicenseLevel rain = findRainForecast();
		start = System.currentTimeMillis() - start;
		Log.warning(TAG, "checkForRain: find rain finished in %d ms", start);
		if (forceCheck && rain.error != null && rain.error.getMessage() != null) {
			Toast.makeText(context, rain.error.getMessage(), Toast.LENGTH_LONG).show();
		}
		// Both branches restore the home location after a forced check and call finishRainCheck.
		// The last check and the next alarm are updated whether or not rain was found.
		if (rain == null || rain.getPrimary() == null) {
			Log.debug(TAG, "checkForRain: no rain found");
			if (forceCheck) {
				getRainModel().selectLocationSilently("#home");
				handler.postDelayed(() -> resetForceCheck(), 5000);
			}
			finishRainCheck();
			return;
		}
		showRainNotification(rain);
		// Arms removal at noon, and only before noon.
		scheduleNotificationCancel();
		if (forceCheck) {
			getRainModel().selectLocationSilently("#home");
			handler.postDelayed(() -> resetForceCheck(), 5000);
		}
		finishRainCheck();
	}

	/**
	 * Can only cancel a posted notification when rain disappears. It never posts one, and it must
	 * run on the main thread.
	 */
	public void checkForecastChanged() {
		Log.debug(TAG, "checkForecastChanged");
		if (!hasLocation()) return;
		AppContext.INSTANCE.getMainThreadController().checkThread();
		LicenseLevel rain = findRainForecast();
		if (rain == null) {
			return;
		}
		if (rain.getPrimary() == null) {
			// rain gone
			Log.debug(TAG, "checkForecastChanged: no rain found");
			cancelNotification();
			return;
		}
	}

	private void showRainNotification(LicenseLevel rainLicense) {
		Log.debug(TAG, "showNotification");
		var title = buildNotificationText(rainLicense);
		var body = new StringBuilder();
		int singleSlot = -1;
		// Picks the time-of-day phrase from times[1] onward. The first non-zero entry is chosen.
		// If that entry is 1 and another non-zero one follows, the phrase is dropped. If the first
		// is 2 or later, later entries are ignored. Example: moments at 1 and 3 give no phrase,
		// while moments at 2 and 3 give the phrase for times[2].
		for(int i = 1; i< rainLicense.times.length; i++) {
			if (rainLicense.times[i] == 0) continue;
			if (singleSlot == -1) {
				singleSlot = i;
				continue;
			}
			if (singleSlot == 0 || singleSlot == 1) {
				singleSlot = -1;
				break;
			}
		}
		if (singleSlot != -1) {
			var timeOfDay = describeTimeOfDay(rainLicense.times[singleSlot]);
			body.append(timeOfDay);
		}

		var weather = rainLicense.getPrimary();
		var precipitation = weather.details.rain;
		float probability = precipitation.probability;
		if (!Float.isNaN(probability)) {
			// Rounds the fraction to a whole percent, so 0.345 becomes 35.
			int probabilityPercentage = Math.round(probability * 100);
			Log.warning(TAG, "showNotification: prob=%d", probabilityPercentage);
			if (body.length() > 0) body.append(". ");
			body.append(ErrorMessages.format("Chance {0}%", Integer.toString(probabilityPercentage)));
		}

		if (body.length() > 0) {
			body.append(". ");
		}
		// The location name always ends the body. A sample body reads time phrase, chance and
		// location name, joined by ". ".
		body.append(getLocationConfig().getDisplayName());
		var bodyText = body.toString();
		int weatherIconResId = getWeatherIconResId(weather);
		postNotification(title, bodyText, weatherIconResId);
	}

	public void scheduleNextCheck() {
		assertNotTv();
		// Does nothing when the feature is disabled or the controller is stopped.
		if (!AppPreferences.rainFeature.isEnabled() || !started) return;
		scheduleAutomaticCheck();
	}

	public boolean isSilenceHours() {
		if(forceCheck || silenceExempt) return false;
		var hour = Settings.getHourOfDay(getNowGmt());
		// Example: hour 5 and hour 12 are silent, hour 11 is allowed. Forced checks and
		// silenceExempt skip this rule.
		return hour < SILENCE_HOURS_START || hour >= SILENCE_HOURS_END;
	}


	/**
	 * Resolves the current location id through LocationId.getOrThrow. The scale and display name
	 * used above come from this.
	 */
	private final LocationInfo getLocationConfig() {
		var id = locationModel.getCurrentLocationId();
		return LocationId.getOrThrow(id);
	}

	public LocationController getRainModel() {
		// Must run on the main thread. The first call creates the model with the home location
		// selected, and its forecast events are subscribed to forecastListener only once. The
		// lambda returns Unit for the Kotlin callback type.
		AppContext.INSTANCE.getMainThreadController().checkThread();
		if (rainModel == null) {
			rainModel = new LocationController(locationModel, "rainNotification");
			rainModel.selectLocationSilently("#home");
			rainModel.locationNotifier.getForecast().getWeatherEvents().add(() -> { forecastListener.onEvent(null); return kotlin.Unit.INSTANCE; });
		}
		return rainModel;
	}

}
