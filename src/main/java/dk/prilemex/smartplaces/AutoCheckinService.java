package dk.prilemex.smartplaces;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;

import dk.prilemex.smartplaces.facebook.SessionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's background service. It keeps the zones (saved across restarts), follows the phone's
 * location, updates each zone's time on every fix and checks in and out by the zone's settings,
 * refreshes friends' check-ins at the chosen interval and notifies about new ones nearby, keeps
 * the ongoing notification, and sends the widget and location broadcasts.
 */
public class AutoCheckinService extends Service {

	private static final String ZONES_FILENAME = "zones";
	static final String LOCATION_UPDATE_EVENT = "dk.prilemex.smartplaces.LocationUpdateEvent";
	static final String WIDGET_UPDATE_EVENT = "dk.prilemex.smartplaces.WidgetUpdateEvent";
	static final String WIDGET_UPDATE_REQUEST_EVENT = "dk.prilemex.smartplaces.WidgetUpdateRequestEvent";
	private static final String WIDGET_EXTRA = "dk.michfaeldavid.geotimer.";

	/** Identifies this installation in error reports; kept in prefs_key_tracking_number. */
	public static long mTrackingNumber = 0;
	/** The user's own latest manual check-in, shown by the widget. */
	public static Place mJustCheckedInPlace = null;
	public static String mJustCheckedInMessage = null;
	private static boolean mRunning = false;

	public ArrayList<CheckinZone> mZones = new ArrayList<CheckinZone>();
	public Location mCurrentLocation = null;
	public CoarseLocationListener mCoarseLocList;
	public CheckinPoster mCheckinPoster;
	public CheckoutPoster mCheckoutPoster;
	public CheckinNotificationManager mCheckinNotificationManager;
	public boolean mLogWhenLocationSuccessful = false;

	private final IBinder mBinder = new LocalBinder();
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	/** Per zone, the length of the stay that ended last, until its check-out is done. */
	private final Map<CheckinZone, Long> mEndedStays = new ConcurrentHashMap<CheckinZone, Long>();

	public class LocalBinder extends Binder {
		public AutoCheckinService getService() {
			return AutoCheckinService.this;
		}
	}

	public static boolean isRunning(Context ctx) {
		return mRunning;
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (PlacesMapActivity.ALARM_TRIGGERED_INTENT_ACTION.equals(intent.getAction())) {
				mCheckinNotificationManager.refresh();
				checkZones();
			} else {
				sendWidgetBroadcast();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mRunning = true;
		SharedPreferences settings = getSharedPreferences(PlacesMapActivity.PREFS_NAME, MODE_PRIVATE);
		mTrackingNumber = settings.getLong(PlacesMapActivity.PREFS_KEY_TRACKING_NUMBER, 0);
		if (mTrackingNumber == 0) {
			mTrackingNumber = 1 + new Random().nextInt(999999);
			settings.edit().putLong(PlacesMapActivity.PREFS_KEY_TRACKING_NUMBER, mTrackingNumber).commit();
		}
		mLogWhenLocationSuccessful = settings.getBoolean(PlacesMapActivity.PREFS_KEY_LOG_WHEN_LOCATION_SUCCESSFUL, false);
		mZones = Util.loadList(ZONES_FILENAME, this);
		mCheckinPoster = new CheckinPoster(this);
		mCheckoutPoster = new CheckoutPoster(this);
		mCheckinNotificationManager = new CheckinNotificationManager();

		IntentFilter filter = new IntentFilter(WIDGET_UPDATE_REQUEST_EVENT);
		filter.addAction(PlacesMapActivity.ALARM_TRIGGERED_INTENT_ACTION);
		registerReceiver(mReceiver, filter);

		mCoarseLocList = new CoarseLocationListener();
		mCoarseLocList.start();
		mCheckinNotificationManager.schedule();
		refreshOngoingNotificationSettings();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start from the activity, the widget or after an update keeps the service running
		// while a session is stored; without one it tells the widgets and stops.
		if (!newFacebook().isSessionValid()) {
			sendWidgetBroadcast();
			stopSelf();
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** Called by the activity once it holds the service. */
	public void onBindFix() {
	}

	/** Called by the activity as it lets the service go; after a logout the service stops. */
	public void onUnbindFix() {
		if (!newFacebook().isSessionValid()) {
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		mRunning = false;
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
		}
		mCoarseLocList.stop();
		mCheckinNotificationManager.cancel();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(PlacesMapActivity.NOTIFICATION_ID);
		saveZones();
		mWorker.shutdown();
		super.onDestroy();
	}

	public synchronized void addZone(CheckinZone zone) {
		mZones.add(zone);
	}

	/**
	 * Saves the zones, applies the refresh interval and the GPS setting, and checks the zones
	 * again against the current location, which may have been set by hand.
	 */
	public void timerSettingsChanged() {
		if (mCurrentLocation != null) {
			updateZones(mCurrentLocation);
		}
		saveZones();
		mCoarseLocList.requestUpdates();
		mCheckinNotificationManager.schedule();
		checkZones();
	}

	/** Shows or hides the ongoing notification, as prefs_key_notification_hide_ongoing says. */
	public void refreshOngoingNotificationSettings() {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		boolean hide = getSharedPreferences(PlacesMapActivity.PREFS_NAME, MODE_PRIVATE).getBoolean("prefs_key_notification_hide_ongoing", false);
		if (hide) {
			nm.cancel(PlacesMapActivity.NOTIFICATION_ID);
		} else {
			Notification notification = newNotification(getString(R.string.lbl_monitoring_checkins), getString(R.string.lbl_monitoring_checkins),
					getString(R.string.lbl_logout_to_stop_monitoring));
			notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			nm.notify(PlacesMapActivity.NOTIFICATION_ID, notification);
		}
	}

	@SuppressWarnings("deprecation")
	private Notification newNotification(String ticker, String title, String text) {
		Notification notification = new Notification(R.drawable.notification_icon, ticker, System.currentTimeMillis());
		Intent intent = new Intent(this, PlacesMapActivity.class);
		intent.putExtra(PlacesMapActivity.INTENT_EXTRA_FROM_NOTIFICATION, true);
		notification.setLatestEventInfo(this, title, text, PendingIntent.getActivity(this, 0, intent, 0));
		return notification;
	}

	/**
	 * Tells the widgets about the latest check-in: the user's own manual one if there is one,
	 * otherwise the newest of the last loaded check-ins.
	 */
	public void sendWidgetBroadcast() {
		Intent intent = new Intent(WIDGET_UPDATE_EVENT);
		boolean signedIn = newFacebook().isSessionValid();
		List<Checkin> checkins = signedIn ? mCheckinNotificationManager.mCheckinLoader.mLastLoadedCheckins : null;
		Checkin latest = null;
		if (checkins != null) {
			for (Checkin checkin : checkins) {
				if (latest == null || checkin.mTimeCreated > latest.mTimeCreated) {
					latest = checkin;
				}
			}
			intent.putExtra(WIDGET_EXTRA + "WidgetNumOthers", Math.max(0, checkins.size() - 1));
		}
		if (!signedIn) {
			intent.putExtra(WIDGET_EXTRA + "WidgetOtherInfo", getString(R.string.widget_please_login));
		} else if (mJustCheckedInPlace != null) {
			intent.putExtra(WIDGET_EXTRA + "WidgetWho", getString(R.string.kw_you));
			intent.putExtra(WIDGET_EXTRA + "WidgetWhere", mJustCheckedInPlace.mName);
			intent.putExtra(WIDGET_EXTRA + "WidgetMessage", mJustCheckedInMessage);
		} else if (latest != null) {
			intent.putExtra(WIDGET_EXTRA + "WidgetWho", latest.mIsLoggedInUser ? getString(R.string.kw_you) : latest.mFriendName);
			intent.putExtra(WIDGET_EXTRA + "WidgetWhen", latest.getTimeElapsedStr(this));
			intent.putExtra(WIDGET_EXTRA + "WidgetWhere", latest.mPlace.mName);
			intent.putExtra(WIDGET_EXTRA + "WidgetMessage", latest.mMessage);
			intent.putExtra(WIDGET_EXTRA + "WidgetProfilePicURL", latest.mProfilePicURL);
		} else if (checkins != null) {
			intent.putExtra(WIDGET_EXTRA + "WidgetOtherInfo", getString(R.string.widget_no_recent_nearby_checkins));
		} else {
			intent.putExtra(WIDGET_EXTRA + "WidgetOtherInfo", getString(R.string.widget_waiting_for_first_update));
		}
		sendBroadcast(intent);
	}

	private interface SignedInTask {
		void run(Facebook facebook);
	}

	/** Runs the task on the worker thread with the stored session, if it is still valid. */
	private void whenSignedIn(final SignedInTask task) {
		mWorker.execute(new Runnable() {
			public void run() {
				Facebook facebook = newFacebook();
				if (facebook.isSessionValid()) {
					task.run(facebook);
				}
			}
		});
	}

	private Facebook newFacebook() {
		Facebook facebook = new Facebook(Util.getAppID(this));
		SessionStore.restore(facebook, this);
		return facebook;
	}

	private void locationChanged(Location location) {
		mCurrentLocation = location;
		if (mLogWhenLocationSuccessful) {
			mLogWhenLocationSuccessful = false;
			getSharedPreferences(PlacesMapActivity.PREFS_NAME, MODE_PRIVATE).edit()
					.putBoolean(PlacesMapActivity.PREFS_KEY_LOG_WHEN_LOCATION_SUCCESSFUL, false).commit();
			FlurryAgent.onEvent("[" + mTrackingNumber + "] Location available after failure: " + location.getProvider());
		}
		updateZones(location);
		checkZones();
		sendBroadcast(new Intent(LOCATION_UPDATE_EVENT));
	}

	/**
	 * Records in each zone the time up to now, and whether the phone is now inside it; a stay
	 * that ends here is kept for the check-out.
	 */
	private synchronized void updateZones(Location location) {
		long now = System.currentTimeMillis();
		for (CheckinZone zone : mZones) {
			boolean wasInside = zone.mPhoneWithinTimerRadius;
			long stay = zone.getContinuousTime();
			zone.phoneLocationChanged(location.getLatitude(), location.getLongitude(), now, false);
			if (wasInside && !zone.mPhoneWithinTimerRadius) {
				mEndedStays.put(zone, stay);
			}
		}
	}

	/** Checks in and out of the zones on the worker thread, as each zone's settings say. */
	private void checkZones() {
		if (mCurrentLocation == null) {
			return;
		}
		whenSignedIn(new SignedInTask() {
			public void run(Facebook facebook) {
				List<CheckinZone> zones;
				synchronized (AutoCheckinService.this) {
					zones = new ArrayList<CheckinZone>(mZones);
				}
				boolean changed = false;
				for (CheckinZone zone : zones) {
					changed |= checkinIfDue(facebook, zone) || checkoutIfDue(facebook, zone);
				}
				if (changed) {
					saveZones();
					sendWidgetBroadcast();
				}
			}
		});
	}

	private boolean checkinIfDue(Facebook facebook, CheckinZone zone) {
		long now = System.currentTimeMillis();
		Place place = zone.mSelectedPlace;
		if (!zone.getEnabled() || place == null || !zone.mPhoneWithinTimerRadius || zone.getContinuousTime() < zone.minTimeBeforeCheckin
				|| (zone.mLastCheckinTime != 0 && now - zone.mLastCheckinTime < zone.minTimeBeforeRecheckin)) {
			return false;
		}
		String message = zone.getFullMessage(this, false);
		if (!mCheckinPoster.postCheckin(facebook, place.mLat, place.mLon, place.mID, place.mName, message, null, null, true, this)) {
			return false;
		}
		zone.mPrevCheckinTime = zone.mLastCheckinTime;
		zone.mLastCheckinTime = now;
		zone.incCheckinCount();
		zone.mLastCheckinIDs.add(mCheckinPoster.mCheckinID);
		SharedPreferences settings = getSharedPreferences(PlacesMapActivity.PREFS_NAME, MODE_PRIVATE);
		settings.edit().putInt(PlacesMapActivity.PREFS_KEY_NUM_AUTO_CHECKINS, settings.getInt(PlacesMapActivity.PREFS_KEY_NUM_AUTO_CHECKINS, 0) + 1).commit();
		return true;
	}

	/**
	 * Checks out once after each stay, when the phone has been away from the zone for its
	 * minimum time and the stay met the zone's condition: a check-in ("checked in"), or a
	 * minimum time inside. Each check-in of the stay is deleted; the message is posted once.
	 */
	private boolean checkoutIfDue(Facebook facebook, CheckinZone zone) {
		long now = System.currentTimeMillis();
		boolean checkedIn = !zone.mLastCheckinIDs.isEmpty();
		Long stay = mEndedStays.get(zone);
		if (stay == null || zone.mPhoneWithinTimerRadius || zone.mMinTimeAwayBeforeCheckout == Long.MAX_VALUE
				|| now - zone.mLastTimeInZone < zone.mMinTimeAwayBeforeCheckout
				|| (zone.mMinTimeInsideBeforeCheckout == Long.MAX_VALUE ? zone.mRequireCheckinForCheckout && !checkedIn : stay < zone.mMinTimeInsideBeforeCheckout)) {
			return false;
		}
		List<String> checkinIDs = zone.mOnlyPostMessageOnCheckout ? new ArrayList<String>() : new ArrayList<String>(zone.mLastCheckinIDs);
		String message = zone.mOnlyDeleteCheckinOnCheckout ? null : zone.getFullMessage(this, true);
		String placeName = zone.mSelectedPlace != null ? zone.mSelectedPlace.mName : zone.mTimerName;
		do {
			String checkinID = checkinIDs.isEmpty() ? null : checkinIDs.remove(0);
			if (!mCheckoutPoster.postCheckout(facebook, checkinID, placeName, checkinIDs.isEmpty() ? message : null, this)) {
				return false;
			}
			zone.mLastCheckinIDs.remove(checkinID);
		} while (!checkinIDs.isEmpty());
		mEndedStays.remove(zone, stay);
		zone.mLastCheckinIDs.clear();
		return true;
	}

	private synchronized void saveZones() {
		Util.saveList(mZones, ZONES_FILENAME, this);
	}

	/**
	 * Follows the network provider, and GPS too when prefs_key_allow_gps allows it.
	 */
	public class CoarseLocationListener implements LocationListener {
		public LocationManager mLocMan = (LocationManager) getSystemService(LOCATION_SERVICE);

		public boolean isCoarseProviderEnabled() {
			return mLocMan != null && mLocMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}

		void start() {
			Location last = requestUpdates();
			if (last != null) {
				locationChanged(last);
			}
		}

		/**
		 * Listens, on the main thread, to the providers that the settings allow now; returns
		 * the newest last known fix of those providers.
		 */
		Location requestUpdates() {
			if (mLocMan == null) {
				return null;
			}
			mLocMan.removeUpdates(this);
			boolean allowGps = getSharedPreferences(PlacesMapActivity.PREFS_NAME, MODE_PRIVATE).getBoolean(PlacesMapActivity.PREFS_KEY_ALLOW_GPS, false);
			try {
				Location last = null;
				if (isCoarseProviderEnabled()) {
					mLocMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 0, this, Looper.getMainLooper());
					last = mLocMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (allowGps && mLocMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					mLocMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 0, this, Looper.getMainLooper());
					Location gps = mLocMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (gps != null && (last == null || gps.getTime() > last.getTime())) {
						last = gps;
					}
				}
				return last;
			} catch (SecurityException e) {
				Log.e("Smart Places", "No location permission", e);
				return null;
			}
		}

		void stop() {
			if (mLocMan != null) {
				mLocMan.removeUpdates(this);
			}
		}

		public void onLocationChanged(Location location) {
			locationChanged(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * Loads friends' check-ins around the phone at the interval of
	 * prefs_key_checkins_refresh_interval_index, and notifies about new ones.
	 */
	public class CheckinNotificationManager {
		public CheckinLoader mCheckinLoader = new CheckinLoader(AutoCheckinService.this);
		public int mNumRefreshAttempts = 0;
		private boolean mFailureNotified = false;
		private final PendingIntent mAlarmIntent = PendingIntent.getBroadcast(AutoCheckinService.this, 0,
				new Intent(PlacesMapActivity.ALARM_TRIGGERED_INTENT_ACTION), 0);

		void schedule() {
			cancel();
			int index = getSharedPreferences(PlacesMapActivity.PREFS_NAME, MODE_PRIVATE).getInt(PlacesMapActivity.PREFS_KEY_CHECKINS_REFRESH_INTERVAL_INDEX, PlacesMapActivity.PREFS_DEFAULT_CHECKINS_REFRESH_INTERVAL_INDEX);
			long interval = PlacesMapActivity.mAlarmManagerIntervalValues[index];
			if (interval > 0) {
				((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + interval, interval, mAlarmIntent);
			}
		}

		void cancel() {
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(mAlarmIntent);
		}

		void refresh() {
			final Location location = mCurrentLocation;
			if (location == null) {
				return;
			}
			whenSignedIn(new SignedInTask() {
				public void run(Facebook facebook) {
					Context ctx = AutoCheckinService.this;
					PlacesMapActivity.updateMonitoringRadius(ctx);
					List<Checkin> checkins = mCheckinLoader.loadCheckins(facebook, location.getLatitude(), location.getLongitude(),
							PlacesMapActivity.mMonitoringRadius, true, ctx, true);
					NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					if (checkins == null) {
						if (++mNumRefreshAttempts >= CheckinLoader.MAX_FAILED_ATTEMPTS) {
							Notification notification = newNotification(getString(R.string.ticker_refresh_failed),
									getString(R.string.ticker_refresh_failed), mCheckinLoader.mErr);
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
							nm.notify(PlacesMapActivity.NOTIFICATION_ERROR_ID, notification);
							mFailureNotified = true;
						}
						return;
					}
					mNumRefreshAttempts = 0;
					if (mFailureNotified) {
						mFailureNotified = false;
						nm.cancel(PlacesMapActivity.NOTIFICATION_ERROR_ID);
					}
					if (mCheckinLoader.mNewCheckins) {
						notifyNewCheckins(checkins, location);
					}
					sendWidgetBroadcast();
				}
			});
		}

		private void notifyNewCheckins(List<Checkin> checkins, Location location) {
			Checkin newest = null;
			for (Checkin checkin : checkins) {
				if (checkin.mIsNews && !checkin.mIsLoggedInUser && (newest == null || checkin.mTimeCreated > newest.mTimeCreated)) {
					newest = checkin;
				}
			}
			if (newest == null) {
				return;
			}
			SharedPreferences settings = getSharedPreferences(PlacesMapActivity.PREFS_NAME, MODE_PRIVATE);
			String text = newest.getCheckinStr(AutoCheckinService.this, location.getLatitude(), location.getLongitude(),
					PlacesMapActivity.isDistanceInMiles(AutoCheckinService.this));
			Notification notification = newNotification(text, getString(R.string.lbl_recent_nearby_checkins), text);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			if (settings.getBoolean("prefs_key_notification_sound", false)) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (settings.getBoolean("prefs_key_notification_vibrate", true)) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			if (settings.getBoolean("prefs_key_notification_flash", true)) {
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.ledARGB = Color.BLUE;
				notification.ledOnMS = 300;
				notification.ledOffMS = 1000;
			}
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(PlacesMapActivity.NOTIFICATION_OK_ID, notification);
			settings.edit().putInt(PlacesMapActivity.PREFS_KEY_NUM_NOTIFICATIONS, settings.getInt(PlacesMapActivity.PREFS_KEY_NUM_NOTIFICATIONS, 0) + 1).commit();
		}
	}
}
