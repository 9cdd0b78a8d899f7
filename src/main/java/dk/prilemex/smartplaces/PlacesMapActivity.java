/*
 * Runs the app's map screen and holds the constants, preference keys and static state that other
 * classes in the package can read. After onResume binds AutoCheckinService, afterServiceCreated
 * picks one startup message, and from then on the map is drawn from the service's current location
 * and zone list through the MapOverlay inner class. A background refresher thread and many
 * AsyncTasks load places, check-ins, friends and referral data off the UI thread. They hand
 * results back through fields that the overlay reads, with mPlacesList and mCheckinsList replaced
 * under the activity's own lock. Dialogs are built by id in onCreateDialog and act on
 * mGeoTimerClicked, so callers set that field before showing a zone dialog. Order matters across
 * the lifecycle: onResume starts or wakes the refresher thread and then either runs the licence
 * check or starts the service, and onPause marks the activity paused before it unbinds.
 */
package dk.prilemex.smartplaces;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ZoomControls;
import com.facebook.android.Facebook;
import com.google.ads.AdView;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import dk.prilemex.smartplaces.facebook.LoginButton;
import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import dk.prilemex.smartplaces.facebook.SessionEvents;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import android.content.ActivityNotFoundException;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TimerTask;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RadioButton;
import com.google.android.maps.Overlay;
import dk.prilemex.smartplaces.facebook.SessionStore;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import com.google.ads.AdRequest;
import com.google.android.maps.MapController;
import com.google.android.maps.Projection;
import android.widget.AdapterView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import java.util.Calendar;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;

/**
 * Map screen of the app, built on MapActivity, which also holds the app-wide constants, preference
 * keys and static state that the rest of the package reads. It shows check-in zones, lets the user
 * move and resize a long-pressed zone with arrow buttons, and hosts the Facebook login and
 * feedback views.
 * <p>
 * The map screen's background loads. Each AsyncTask does its loading in doInBackground and touches
 * views only in onPreExecute and onPostExecute, which run on the UI thread.
 */
public class PlacesMapActivity extends MapActivity {

    public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
    public static final String FlURRY_DEFAULT_ERROR_ID = "default";
    
    /**
     * Not final, so it can be reassigned at run time. When the place search loop in
     * loadPlacesForCheckin fails, it opens a separate Flurry session with this key, logs the error
     * in it and ends that session.
     */
    public static String FLURRY_KEY_TARGETED = "YOUR_FLURRY_KEY_TARGETED";
    
    /**
     * A compile-time false. OFFER_AD_FREE_ON_RATING is initialised from it, so changing this flag
     * changes that constant too.
     */
    public static final boolean DEBUG = false;
    
    // Licencing key responses
    public static final int LICENCE_RESPONSE_CODE_OK = 19811;
    /**
     * onActivityResult compares the licence activity's result code with the literal number, not
     * with these names. Renumbering the constants alone therefore changes nothing there; both
     * places must be changed together.
     */
    public static final int LICENCE_RESPONSE_CODE_BAD = 19810;

    public static final boolean AMAZON = false;
    
    /**
     * Most methods in this class read and write preferences through literal key strings equal to
     * these constants rather than through the constants themselves. A key's text must match in
     * both places, and changing a constant's value alone would split old and new storage.
     */
    public static final String PREFS_NAME = "preferences";
    public static final String PREFS_KEY_HAS_BEEN_PROMPTED_TO_RATE = "prefs_key_has_been_prompted_to_rate";
    public static final String PREFS_KEY_HAS_RATED = "prefs_key_has_rated";
    
    public static final String PREFS_KEY_PRIVACY_CHECKIN_SUMMARY = "prefs_key_privacy_checkin_summary";
    public static final String PREFS_KEY_PRIVACY_AUTO_CHECKIN_SUMMARY = "prefs_key_privacy_auto_checkin_summary";
    /**
     * isDistanceInMiles reads this key with the device language as its default, so an
     * English-language device shows miles until the user stores a choice.
     */
    public static final String PREFS_KEY_DISTANCE_IN_MILES = "prefs_key_distance_in_miles";
    /**
     * Read with a default of true, so a fresh install counts as not yet introduced.
     * afterServiceCreated writes false just before it shows the brief instructions, which makes
     * them appear at most once.
     */
    private static final String PREFS_KEY_BRIEF_INTRO_NOT_SHOWN = "prefs_key_brief_intro_not_shown";
    /**
     * Also defaults to true when absent. It becomes false only when the user presses accept in the
     * terms dialog; declining finishes the activity and leaves it unset, so the terms come back on
     * the next launch.
     */
    private static final String PREFS_KEY_DISCLAIMER_NOT_SHOWN = "prefs_key_disclaimer_not_shown";
	/**
	 * The key text keeps its spelling as it stands, because existing stored settings are found by
	 * that exact string. onCreate reads it to set satellite mode and the settings dialog rewrites
	 * it.
	 */
	public static final String PREFS_KEY_MAP_SATTELITE = "prefs_key_map_sattelite";
	public static final String PREFS_KEY_LOGGED_IN_USER_ID = "prefs_key_logged_in_user_id";
	
	public static final String PREFS_KEY_SHOW_PLEASE_RATE_IN_MENU = "prefs_key_show_please_rate_in_menu";
	
	public static final String PREFS_KEY_ENABLE_FAVOURITES = "prefs_key_favourites";
	
	/**
	 * The terms-accept handler writes true here, so a user who accepts the terms never sees the
	 * beta-complete dialog. Otherwise only that dialog's Continue button sets it.
	 */
	public static final String PREFS_KEY_HAVE_SHOWN_BETA_COMPLETE_DIALOG = "prefs_key_have_shown_beta_complete_dialog";
	
	public static final String PREFS_KEY_FACEBOOK_INSTALLED_LAST_TIME = "prefs_key_facebook_installed_last_time";
	
	public static final String PREFS_KEY_TRACKING_NUMBER = "prefs_key_tracking_number";
	
	/**
	 * One of two logout markers. onResume treats either one as a forced logout and clears both;
	 * onPause clears only this one.
	 */
	public static final String PREFS_KEY_USER_LOGGED_OUT_BY_FACEBOOK = "prefs_key_user_logged_out_by_facebook";
	
	/**
	 * Set by loadCheckins when a load fails with mNeedToLogOut, just before RestartActivity is
	 * started, so that the next onResume performs the logout.
	 */
	public static final String PREFS_KEY_USER_LOGGED_OUT_BY_FACEBOOK_USER_IN_APP = "prefs_key_user_logged_out_by_facebook2";
	
	public static final String PREFS_KEY_SHOW_SEARCH_EDIT_TEXT = "prefs_key_show_search_edit_text";
	
	public static final String PREFS_KEY_SHOW_PHOTO_BUTTON = "prefs_key_show_photo_button";
	
	public static final String PREFS_KEY_SORT_PLACES_BY_NAME = "prefs_key_sort_places_by_name";
	
	/**
	 * isBetaUser reads this with a default of true, so an install that has never written it counts
	 * as a beta user and gets every premium feature. Accepting the terms writes false.
	 */
	public static final String PREFS_KEY_IS_BETA_USER = "prefs_key_is_beta_user";
	
	public static final String PREFS_KEY_HAS_BEEN_PROMPTED_TO_RATE_PREMIUM = "prefs_key_has_been_prompted_to_rate_premium";
	
	/**
	 * showAds reads this with a default of true, while accepting the terms writes false. With
	 * false, even a user who has rated keeps seeing ads.
	 */
	public static final String PREFS_KEY_OFFER_AD_FREE_ON_RATING = "prefs_key_offer_ad_free_on_rating";
	
	/**
	 * Holds the one premium feature name picked at random in loadUpgradeDialog once the referral
	 * score reaches three. It is written only while empty, so the same feature stays unlocked.
	 */
	public static final String PREFS_KEY_UNLOCKED_PREMIUM_FEATURE = "prefs_key_unlocked_premium_feature";
	
	public static final String PREFS_KEY_NUM_CHECKINS_REFRESH_ATTEMPTS = "prefs_key_num_checkins_refresh_attempts";
	
	/**
	 * onCreate seeds this 70 hours in the past on the first run. Because the ticker needs 72 hours
	 * (three days), the first upgrade ticker can appear about two hours after the first launch.
	 */
	public static final String PREFS_KEY_LAST_TIME_SHOWN_UPGRADE_TICKER = "prefs_key_last_time_shown_upgrade_ticker";
	
	/**
	 * Zero means the upgrade-thanks dialog has not been shown. afterServiceCreated stores the time
	 * it shows that dialog, and the five-day premium rating request counts from this value.
	 */
	public static final String PREFS_KEY_TIME_DISPLAYED_UPGRADE_THANKS_DIALOG = "prefs_key_displayed_upgrade_thanks";
	
	public static final String PREFS_KEY_USE_BACKUP_API_KEY = "prefs_key_use_backup_api_key";
	
	public static final String PREFS_KEY_ALLOW_PROMOTION_IN_CHECKIN = "prefs_key_allow_promotion_in_checkin";
	
	/**
	 * afterServiceCreated writes true here, and into the service's own field, whenever the service
	 * comes up without a location.
	 */
	public static final String PREFS_KEY_LOG_WHEN_LOCATION_SUCCESSFUL = "prefs_key_log_when_loc_success";
	
	/**
	 * Becomes true only in onAuthSucceed, after a login that requested publish_stream. The
	 * checkout button and the checkout options in the zone dialog check it before they allow
	 * posting.
	 */
	public static final String PREFS_KEY_HAVE_PUBLISH_STREAM = "prefs_key_have_publish_stream";
	
	public static final String PREFS_KEY_HAVE_USER_PHOTOS_PERM = "prefs_key_have_user_photos_perm";
	
	/**
	 * initLogin adds publish_stream to the permission list whenever this is true. The permission
	 * prompts set it before they call initLogin again.
	 */
	public static final String PREFS_KEY_REQUEST_PUBLISH_STREAM = "prefs_key_request_publish_stream";
	
	public static final String PREFS_KEY_REQUEST_USER_PHOTOS = "prefs_key_request_user_photos";
	
	/**
	 * Defaults to false. The accuracy warning uses it to choose between "allow GPS" and "enable
	 * GPS" advice.
	 */
	public static final String PREFS_KEY_ALLOW_GPS = "prefs_key_allow_gps";
	
	public static final String PREFS_KEY_EXIT_AFTER_CHECKIN = "prefs_key_exit_after_checkin";
	
	/**
	 * onCreate writes Integer.MAX_VALUE on the first run, when the disclaimer is shown, and then
	 * reads it with a default of 3 into mMaxTimersInFreeVersion.
	 */
	private static final String PREFS_KEY_NUM_TIMERS = "pref_key_num_timers";
	
	/**
	 * Together with the two check-in counters below, this is read in afterServiceCreated to decide
	 * when to ask for a rating.
	 */
	public static final String PREFS_KEY_NUM_NOTIFICATIONS = "prefs_key_num_notifications";
	
	public static final String PREFS_KEY_NUM_AUTO_CHECKINS = "prefs_key_num_auto_checkins";
	
	public static final String PREFS_KEY_NUM_CHECKINS = "prefs_key_num_checkins";
	
	public static final String PREFS_KEY_LAST_FRIENDS_USING_APP_LOAD_TIME = "prefs_key_last_friends_using_app_load_time";
	
	public static final String PREFS_KEY_LAST_FRIENDS_USING_APP_COUNT = "prefs_key_last_friends_using_app_count";
	
	public static final String PREFS_KEY_LAST_FRIEND_LOAD_TIME = "prefs_key_last_friend_load_time";
	
	/**
	 * The check-in result handler reads this with a default of true, while accepting the terms
	 * writes false. Only installs that went through the terms dialog therefore get the
	 * first-check-in message, after which the key is set true.
	 */
	public static final String PREFS_KEY_HAVE_CHECKED_IN = "prefs_key_checked_in";
	
	/**
	 * Written true by warnUserAboutAutoCheckins before it shows the warning, so the back-button
	 * warning appears at most once.
	 */
	public static final String PREFS_KEY_WARNED_USER_ABOUT_AUTO_CHECKIN = "prefs_key_warned_user_about_auto_checkin";
	
	/**
	 * An index into mAlarmManagerIntervalValues; the default 0 means no periodic refresh.
	 */
	public static final String PREFS_KEY_CHECKINS_REFRESH_INTERVAL_INDEX = "prefs_key_checkins_refresh_interval_index";
	public static final int PREFS_DEFAULT_CHECKINS_REFRESH_INTERVAL_INDEX = 0;
	
	public static final String PREFS_KEY_CUSTOM_TIME_STATS = "prefs_key_custom_time_stats";
	public static final boolean PREFS_DEFAULT_CUSTOM_TIME_STATS = false;
	
	public static final String PREFS_KEY_NUM_FRIENDS_DAY1 = "prefs_key_num_friends_day1";
	
	public static final String PREFS_KEY_INCLUDE_THUMBNAILS_IN_PHOTO_CHECKINS = "prefs_key_include_thumbnails_in_photo_checkins";
	public static final boolean PREFS_DEFAULT_INCLUDE_THUMBNAILS_IN_PHOTO_CHECKINS = false;
	
	public static final String PREFS_KEY_NOTIFICATION_FLASH = "prefs_key_notification_flash";
	public static final boolean PREFS_DEFAULT_NOTIFICATION_FLASH = true;
	public static final String PREFS_KEY_NOTIFICATION_VIBRATE = "prefs_key_notification_vibrate";
	public static final boolean PREFS_DEFAULT_NOTIFICATION_VIBRATE = true;
	public static final String PREFS_KEY_NOTIFICATION_SOUND = "prefs_key_notification_sound";
	public static final boolean PREFS_DEFAULT_NOTIFICATION_SOUND = false;
	public static final String PREFS_KEY_NOTIFICATION_HIDE_ONGOING = "prefs_key_notification_hide_ongoing";
	public static final boolean PREFS_DEFAULT_NOTIFICATION_HIDE_ONGOING = false;
	/**
	 * 1000 * 60 * 60 * 12 = 43,200,000 ms. The product fits in an int before it is widened to
	 * long.
	 */
	public static final long PREFS_DEFAULT_NEWS_WINDOW = 1000 * 60 * 60 * 12;		// 12 hours
	public static final boolean PREFS_DEFAULT_HAVE_CHECKED_IN = true;
	public static final boolean PREFS_DEFAULT_FAVOURITES_ENABLED = true;
	/**
	 * Index 4 selects 5000 m ("5 km.") in metric or 8047 m ("5 miles") in miles; see
	 * updateMonitoringRadius.
	 */
	public static final int PREFS_DEFAULT_MONITORING_RADIUS_INDEX = 4;
	public static final String PREFS_KEY_MONITORING_RADIUS_INDEX = "pref_key_monitoring_radius";
	public static final String PREFS_KEY_NEWS_WINDOW = "pref_key_news_window";
	public static final String PREFS_KEY_NEW_REFERRAL_SCORE = "prefs_key_new_referral_score";
	
	/**
	 * The premium feature names are compared with the stored unlocked-feature string in
	 * isPremiumFeatureUnlocked. Callers pass the same text as literals, and only the auto-checkout
	 * and favourites names can be picked by the referral unlock.
	 */
	public static final String PREMIUM_FEATURE_WIDGET = "premium_feature_widget";
	
	private static final String PREMIUM_FEATURE_SATELLITE_MAP = "premium_feature_satellite_map";
	
	private static final String PREMIUM_FEATURE_CUSTOM_STATS = "premium_feature_custom_stats";
	
	private static final String PREMIUM_FEATURE_TARGETS = "premium_feature_targets";
	
	static final String PREMIUM_FEATURE_FAVOURITES = "premium_feature_favourites";
	
	private static final String PREMIUM_FEATURE_AUTO_CHECKOUTS = "premium_feature_auto_checkouts";
	
	public static final String PREMIUM_FEATURE_PRIVACY = "premium_feature_privacy";
	
	private static final String PREMIUM_FEATURE_PHOTO = "premium_feature_photo";
	
	/**
	 * A licence check runs only when this time is more than 15 minutes away from now. A failed
	 * check writes 0 here, so the next eligible resume checks again.
	 */
	public static final String PREFS_KEY_LAST_LICENCE_CHECK_TIME = "prefs_key_last_licence_check_time";
	
	public static final String PREFS_KEY_LAST_AD_CLICK_TIME = "prefs_key_last_ad_click_time";
	
	public static final String PREFS_KEY_LAST_APPBRAIN_PAGE_FETCH_TIME = "prefs_key_last_appbrain_page_fetch_time";
	
	public static final String PREFS_KEY_NEW_DEFAULT_STATS = "prefs_key_new_default_stats";
	
	public static final String PREFS_KEY_LICENCE_REQUEST_NONCE = "prefs_key_licence_request_nonce";
	
	/**
	 * Built once, when the class is first initialised, from the external storage directory at that
	 * moment. It is not recomputed later. Every photo capture writes to this one path.
	 */
	static final String PATH_TO_PHOTO = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "smart_places_photo";
	
	static final String AUTO_CHECKIN_PRIVACY_FILENAME = "auto_checkin_privacy_file";
	static final String CHECKIN_PRIVACY_FILENAME = "checkin_privacy_file";
		
	private static final String BUNDLE_KEY_GEO_TIMER_CLICKED = "geo_timer_clicked";
	private static final String BUNDLE_KEY_POTENTIAL_GEO_TIMERS_CLICKED = "potential_geo_timers_clicked";
	
	static final String APP_ENGINE_URL = "http://cloud-services.example/";
	
	public static final String PATH = "dk.placesdev.smartplaces";
	
	public static final String APP_ID_DEBUG = "YOUR_FACEBOOK_APP_ID_DEBUG";
	public static final String APP_ID_RELEASE_NORMAL = "YOUR_FACEBOOK_APP_ID_RELEASE_NORMAL";
	public static final String APP_ID_RELEASE_BACKUP = "YOUR_FACEBOOK_APP_ID_RELEASE_BACKUP";
	/**
	 * The base set asked for at every login. initLogin copies it into a list and may add
	 * publish_stream and user_photos, so this array itself is never changed.
	 */
	private static final String[] PERMISSIONS =
		      new String[] {"user_checkins", "friends_checkins", "publish_checkins", "offline_access"};
	
	private static final String PERMISSION_PUBLISH_STREAM = "publish_stream";
	private static final String PERMISSION_USER_PHOTOS = "user_photos";
	
	/**
	 * Static, so it lasts as long as the process does. While it is true, keyInstalledAndValid
	 * returns false even with the key app installed.
	 */
	private static boolean mLicenceCheckFailed = false;
	/**
	 * Set by onActivityResult after a licence reply, so the onResume that follows skips both the
	 * check and the service start, which onActivityResult has already done.
	 * initLicenceCheckAndService clears it after one skip.
	 */
	private static boolean mDontCheckLicence = false;
	private static boolean mShowedLocationErrorDialog = false;
	/**
	 * With the next flag, these limit each of the login-failure and login-recovered Flurry events
	 * to once per process.
	 */
	private static boolean mReportedLoginFailure = false;
	private static boolean mReportedLoginSuccessAfterFailure = false;

	/**
	 * 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms, which fits in an int.
	 */
	private static final long MIN_TIME_BETWEEN_SHOW_UPGRADE_TICKER = 1000 * 60 * 60 * 24 * 3;			// Three days
	private static final long MIN_TIME_BETWEEN_AD_CLICK_REQUESTS = 1640261632L;
	private static final long MIN_TIME_BEFORE_FIRST_AD_CLICK_REQUEST = 1640261632L;
	
	/**
	 * 1000 * 60 * 60 * 24 * 5 = 432,000,000 ms, which is still below Integer.MAX_VALUE (about
	 * 2.147 billion). Doubling the day count would overflow.
	 */
	private static final int TIME_BEFORE_PREMIUM_RATE_REQUEST = 1000 * 60 * 60 * 24 * 5;			// Five days
	
    public static final String APP_NAME = "Smart Places";
    public static final String LOG_TAG = APP_NAME;
    public static final String INTENT_EXTRA_FROM_NOTIFICATION = "intent_extra_from_notification";
    public static final String INTENT_EXTRA_CHECK_KEY_VALIDITY = "intent_extra_check_key_validity";
    /**
     * startServiceIfLoggedIn puts this extra, set to true, on both the start intent and the bind
     * intent.
     */
    public static final String INTENT_EXTRA_SERVICE_KEEP_ALIVE = "intent_extra_service_keep_alive";
    public static final String INTENT_EXTRA_CRASH_NOTIFICATION_MESSAGE = "intent_extra_crash_notification_message";
    
    /**
     * onActivityResult matches this request code and the two nonce keys through their literal
     * values, so any change has to be made in both places.
     */
    public static final int LICENCE_REQUEST_CODE = 1981;
    public static final String LICENCE_REQUEST_KEY_NONCE = "19813";
    public static final String LICENCE_RESPONSE_KEY_NONCE = "19812";
    
    /**
     * onActivityResult sends every request code other than 1981 and this one to Facebook's
     * authorizeCallback, so new request codes must avoid both.
     */
    public static final int TAKE_PHOTO_REQUEST_CODE = 2343;
    
    public static final int NOTIFICATION_ID = 1;
    
    /**
     * Equal to DEBUG and so false. It is separate from the PREFS_KEY_OFFER_AD_FREE_ON_RATING
     * setting that showAds reads.
     */
    public static final boolean OFFER_AD_FREE_ON_RATING = DEBUG;
    
    public static final int NOTIFICATION_OK_ID = 2;
    public static final int NOTIFICATION_ERROR_ID = 3;
	
    public static final String ALARM_TRIGGERED_INTENT_ACTION = "dk.placesdev.smartplaces.alarm_triggered_action";
    
    /**
     * The check-in monitoring radius in meters. updateMonitoringRadius recomputes it from the
     * saved index; 100 is used only until that first call in onCreate. Loading check-ins, the
     * drawn circle and goToCurrentLocation's zoom (half of it) all use this value.
     */
    public static int mMonitoringRadius = 100;
    
	static final String PACKAGE_NAME = "dk.placesdev.smartplaces";
	static final String PREMIUM_KEY_PACKAGE_NAME = "dk.placesdev.smartplaces.key";
	static final String KEY_MARKET_URL = "market://details?id=" + PREMIUM_KEY_PACKAGE_NAME;
	static final String VIDEO_URL = "http://www.youtube.com/watch?v=zMqAx9_ER0o";
	static final String VIDEO_URL_PREMIUM = "http://www.youtube.com/watch?v=IDlkX5aC838";
	
	/**
	 * getFacebookAppVersionCode returns -1 when the Facebook app is missing, so a missing app also
	 * counts as older than this version.
	 */
	static final int MIN_FACEBOOK_APP_VERSION_CODE = 605;
    static final String FACEBOOK_APP_PACKAGE_NAME = "com.facebook.katana";
    static final String FACEBOOK_APP_PACKAGE_NAME_FULL = "com.facebook.katana.HomeActivity";
	
	/**
	 * afterServiceCreated asks for a rating after 2 notifications, or 3 automatic check-ins, or
	 * more than 8 manual check-ins, whichever comes first. The last limit is written there as a
	 * literal.
	 */
	private static final int NUM_NOTIFICATIONS_BEFORE_RATE_REQUEST = 2;
	private static final int NUM_CHECKINS_BEFORE_RATE_REQUEST = 3;
	/**
	 * loadUpgradeDialog uses the literal 3 for the same threshold rather than this constant.
	 */
	private static final int MIN_REFERRAL_SCORE = 3;
	
	// Min zoom level to see place names
	private static final int MIN_ZOOM_LEVEL_FOR_PLACE_NAMES = 19;
	
	// Min zoom level before places are shown at all
	private static final int MIN_ZOOM_LEVEL_FOR_PLACES = 16;
	
	/**
	 * drawZones and drawCheckins draw a zone's or check-in's place from zoom 15 upward. A zone's
	 * place name appears only above 15, so at 16 and higher.
	 */
	private static final int MIN_ZOOM_LEVEL_FOR_ZONE_OR_CHECKIN_PLACE = 15;
	
	/**
	 * The search radius in meters for places offered in the check-in dialog.
	 */
	private static final int CHECKIN_PLACE_LOAD_DISTANCE = 1000;
	
	/**
	 * The accuracy warning appears when the reported accuracy is at or above 1000 m; 999 m shows
	 * no warning.
	 */
	private static final int LOCATION_ACCURACY_WARNING_THRESHOLD = 1000;
	
	/**
	 * Each arrow press moves the zone by this many screen pixels, converted to degrees at the
	 * current zoom by pixelsToLatOrLon.
	 */
	static final int MOVE_NUM_PIXELS_X = 5;
	static final int MOVE_NUM_PIXELS_Y = 3;
	
    // Long-press definition of how much we can move
    public static final long LONGPRESS_DOWNTIME = 700;
    /**
     * Pixels at density 1. onCreate squares it and scales it by density into
     * mLongPressMaxDistPow2.
     */
    public static final int LONGPRESS_MAXDIST = 13;
    
	private MapView mMapView = null;
	private AdView mAdView = null;
	/**
	 * Shared by every drawing method of the overlay, so each one sets its own style, color and
	 * alpha before it draws. mRect is scratch space for measuring text.
	 */
	private Paint mPaint = new Paint();
	private Paint mTextPaint = new Paint();
	private Rect mRect = new Rect();
	/**
	 * Decoded and scaled once in onCreate. drawPlace picks the pin or the dot bitmap, and
	 * drawCurrentLocation centres mCurrentLocationBitmap on the fix.
	 */
	private Bitmap mPlaceBitmap = null;
	private Bitmap mPlaceDotBitmap = null;
	private Bitmap mCurrentLocationBitmap = null;
	
	CustomImageButton mZonesButton;
	CustomImageButton mDecRadiusButton;
	CustomImageButton mIncRadiusButton;
	CustomImageButton mCheckinButton;
	CustomImageButton mCheckoutButton;
	CustomImageButton mHelpButton;
	CustomImageButton mMoveLeftButton;
	CustomImageButton mMoveRightButton;
	CustomImageButton mMoveUpButton;
	CustomImageButton mMoveDownButton;
	TextView mSetLocationTextView;
	CustomImageButton mMoveCancelButton;
	CustomImageButton mMoveAcceptButton;
	ZoomControls mZoomControls;
	CustomImageButton mUpgradeButton;
	private TextView mStatusTextError;
	private TextView mStatusText;
	private TextView mStatusText2;
	private TextView mStatusTextBottom;
	private TextView mStatusTextBottom2;
	// Menu buttons:
	Button mHomeButton;
	Button mNotificationsButton;
	
	/**
	 * The pixel position of the last ACTION_DOWN. It is also the centre of the zone that grows
	 * during a press on empty map.
	 */
	private int mDownX = 0;
	private int mDownY = 0;
	/**
	 * When the growing zone's timer started; the radius grows from the time elapsed since then.
	 */
	private long mDownTime = 0;
	/**
	 * Non-zero only from an ACTION_DOWN until the next touch event of any kind. The refresher
	 * thread watches it to detect a long press without finger movement, and it skips place loads
	 * while it is set.
	 */
	private long mDownTimeNormalTouch = 0;
	/**
	 * The radius in screen pixels of the zone being grown; 0 means no growing zone is drawn.
	 */
	private int mNewTimerRadius = 0;
	/**
	 * Non-null exactly while a new zone is growing. detectLongPress and onTouchEvent use it to
	 * avoid starting a second timer.
	 */
	private Timer mLongClickTimer = null;
	/**
	 * The zone last clicked, which zone dialogs and their confirmations act on. Dialogs 0, 2 and 7
	 * read it when their buttons are used, not when they are built.
	 */
	private CheckinZone mGeoTimerClicked = null;
	// Last zone long pressed
	private CheckinZone mGeoTimerLongPressed = null;
	/**
	 * Set when a press lands on an existing zone and turns into edit mode, so that the release is
	 * not treated as a tap.
	 */
	private boolean mHaveLongPressed = false;
	// for moveAcceptButton
	private boolean mZoneJustCreated = false;
	/**
	 * Snapshot of the edited zone's position and radius, taken on entering edit mode; back and
	 * doCancelOnBack restore it.
	 */
	private double mOldLat = 0;
	private double mOldLon = 0;
	private float mOldRadius = 0;
	// Entry in list checkins (of places checked into)
	private Checkin mCheckinClicked = null;
	/**
	 * Zones near a map tap. Dialog 1 lists them in this order and picks one by index.
	 * Starts as an empty list rather than null, so it can be added to or cleared without a null
	 * check.
	 */
	private ArrayList<CheckinZone> mPotentialGeoTimersClicked = new ArrayList<CheckinZone>();

	/**
	 * Static and rescaled in onCreate to 9 and 7 times the screen density, for example 18 and 14
	 * px at density 2.0.
	 */
	public static int mIconPaddingTopBottom = 9;
	public static int mIconPaddingTopBottomSmall = 7;
	/** Set when the user clicked "Log Out"; cleared again once a login succeeds. */
	public static boolean mUserClickedLogout = false;
	
	// The dialog IDs:
	private final static int DIALOG_TIMER_DETAILS_ID = 0;
	/**
	 * Activity.showDialog keeps a dialog per id until removeDialog is called, so ids must stay
	 * distinct. The dialogs whose dismiss listener calls removeDialog are rebuilt with fresh state
	 * on every show.
	 */
	private final static int DIALOG_TIMER_SELECTION_ID = 1;
	private final static int DIALOG_TIMER_DELETE_ID = 2;
	private static final int DIALOG_TIMER_RESET_ID = 7;
	private static final int DIALOG_KEY_NOT_INSTALLED_ID = 8;
	private static final int DIALOG_DISCLAIMER_ID = 9;
	private static final int DIALOG_NOTIFICATIONS_ID = 11;
	private static final int DIALOG_OUT_OF_MEMORY_ID = 18;
	private static final int DIALOG_CHECKIN_ID = 19;
	private static final int DIALOG_DISCLAIMER_ID2 = 20;
	private static final int DIALOG_FACEBOOK_APP_NOT_INSTALLED = 21;
	public static final int MENU_SHOW_PLEASE_RATE_ID = 1;
	private static final int DIALOG_PLEASE_RATE_ID = 13;
	private static final int DIALOG_BRIEF_INSTRUCTIONS_ID = 14;
	private static final int DIALOG_HELP_ID = 15;
	private static final int DIALOG_LOGON_CANCELLED_ID = 16;
	private static final int DIALOG_SERVICE_ERROR_MESSAGE_ID = 17;
	private static final int DIALOG_FRIEND_TAG_LIST = 24;

	public static final int MENU_DISTANCE_UNITS_ID = 2;	
	public static final int MENU_GPS_ID = 3;
	public static final int MENU_ADVANCED_MESSAGES_ID = 4;
	public static final int MENU_SETTINGS_ID = 5;
	public static final int MENU_DELETE_ZONE_ID = 6;
	public static final int MENU_RESET_ZONE_ID = 7;
	public static final int MENU_SET_LOCATION_ID = 7;
	public static final int MENU_CHECKINS_LIST_ID = 8;
	public static final int MENU_EDIT_ZONE_SIZE_ID = 9;	
	public static final int MENU_EXPORT_IMPORT_ID = 10;	
	
	/**
	 * These numbers share the showDialog id space with the dialog ids above, so they must not
	 * repeat one of those.
	 */
	private static final int DIALOG_CHECKINS_LIST_ID = 25;
	private static final int DIALOG_UPGRADE_THANKS = 26;
	
	private static final int DIALOG_PLEASE_RATE_PREMIUM_ID = 27;	
	private static final int DIALOG_BETA_COMPLETE_ID = 28;	
	
	/**
	 * Parallel to mAlarmManagerIntervalValues: index i describes value i, so both arrays must stay
	 * the same length and order.
	 * onCreate replaces these with localized labels in the same order, so an index keeps its
	 * meaning: 0 never, then 15 min, 30 min, 1 h, 2 h, 6 h.
	 * Saved as an index under the refresh-interval key, so entries must not be reordered.
	 */
	public static String[] mAlarmManagerIntervalDescriptions = new String[] { "Never","Fifteen minutes", "Half hour", "Hour", "Two hours", "Six hours" };
	/**
	 * Milliseconds per refresh choice, with -1 for never; for example index 1 is 15 * 60 * 1000 =
	 * 900,000 ms.
	 */
	public static long[] mAlarmManagerIntervalValues = new long[] { -1, 15 * 60 * 1000, 30 * 60 * 1000, 60 * 60 * 1000, 2 * 60 * 60 * 1000, 6 * 60 * 60 * 1000 };
	
	/**
	 * The four tables are index-aligned in pairs; each label sits at the same index as its radius
	 * in meters.
	 */
	private static String[] mCheckinNotificationRadiusDescriptionsMeters = new String[] { "200 m.", "500 m.", "1 km.", "2 km.", "5 km.", "10 km.", "25 km.", "100 km.", "500 km.", "2000 km." };
	private static int[] mCheckinNotificationRadiusValuesMetersInMeters = new int[] { 200, 500, 1000, 2000, 5000, 10000, 25000, 100000, 500000, 2000000 };
	private static String[] mCheckinNotificationRadiusDescriptionsMiles = new String[] { "0.2 mile", "0.5 mile", "1 mile", "2 miles", "5 miles", "10 miles", "25 miles", "100 miles", "500 miles", "1000 miles" };
	/**
	 * Each mile value is the meter equivalent rounded down, for example 1 mile = 1609 m and 0.2
	 * mile = 322 m.
	 */
	private static int[] mCheckinNotificationRadiusValuesMilesInMeters = new int[] { 322, 805, 1609, 3219, 8047, 16093, 40234, 160934, 804672, 1609344 };
	/**
	 * Defaults to metric. These two public fields point at the same array objects as the private
	 * tables, so switching units means reassigning both together to keep each description aligned
	 * with its value. Example: index 2 is "1 km." / 1000 in metric and "1 mile" / 1609 in miles.
	 * The saved radius is an index into them.
	 */
	public static String[] mCheckinNotificationRadiusDescriptions = mCheckinNotificationRadiusDescriptionsMeters;
	public static int[] mCheckinNotificationRadiusValues = mCheckinNotificationRadiusValuesMetersInMeters;
	
	// Flags/params for user interaction with the map:
	private float mScreenDensity = 1.0f;
	//px
	private float mTimeTextWidthAtFontSize20 = 0.0f;
	/**
	 * The movement allowed before a press counts as a drag, squared (13 * 13 = 169 px) so that a
	 * movement can be tested against dx*dx + dy*dy without a square root. It is derived once from
	 * LONGPRESS_MAXDIST when the field is initialised. onCreate replaces this value with one that
	 * is scaled by density.
	 */
	private float mLongPressMaxDistPow2 = LONGPRESS_MAXDIST * LONGPRESS_MAXDIST;

	private boolean mDialogShowing = false;		// Whether a dialog is currently showing
	
    // Facebook:
    private Facebook mFacebook;
    private LoginButton mLoginButton;
    private TextView mRecommendStayingLoggedInText;
    /**
     * Read in onCreate from the saved timer limit, defaulting to 3.
     */
    private int mMaxTimersInFreeVersion;
	/**
	 * Set when the zone dialog or the check-ins list dialog is created and cleared in its dismiss
	 * listener. onPause dismisses the list dialog through its reference.
	 */
	private Dialog mZoneDialog = null;
	private Dialog mCheckinsListDialog = null;
	/**
	 * Written only by the refresher thread, under the activity's lock; drawPlaces iterates it
	 * under the same lock. It is null until a load finishes, and again after a load that returned
	 * null.
	 */
	private List<Place> mPlacesList = null;
	/**
	 * Checkins shown on the map. Read under the activity's lock when the check-ins list dialog is
	 * built.
	 */
	private List<Checkin> mCheckinsList = null;
	/**
	 * Written by the overlay's draw on the UI thread and read by the refresher thread to decide
	 * whether the view has settled and needs a fetch.
	 */
	private GeoPoint mMapCenter = new GeoPoint(0, 0);
	private int mZoomLevel = 0;
	private int mLatitudeSpanE6 = 0;
	/**
	 * Updated by draw whenever the centre or zoom changes; loadForMap waits until more than a
	 * second has passed since then.
	 */
	private long mLastTimeViewChanged = 0;
	/**
	 * Set true at the start of onPause and false in onResume. The refresher thread waits while it
	 * is true, and the check-in place loader ends its loop when it sees it.
	 */
	private boolean mIsPaused = false;
	/**
	 * Non-null from the check-in dialog's creation until its dismiss. While that dialog is
	 * showing, loadPlacesForCheckin keeps polling the search text past its eight-pass limit.
	 */
	Dialog mCheckinDialog = null;
	/**
	 * A login failure message; onResume shows it in the top ticker instead of the normal text
	 * until a later login succeeds.
	 */
	private String mErr = null;
	/**
	 * The message and title used by the service-error dialog (17), which copies them when it is
	 * built.
	 */
	private String mServiceErr = null;
	private String mServiceErrTitle = "";
	private String mLogonErr = null;
	/**
	 * Tell the service-error dialog which settings button to add. afterServiceCreated clears both
	 * and sets at most one.
	 */
	private boolean mShowButtonForEnablingNetLoc = false;
	private boolean mShowButtonForEnablingWireless = false;
	/**
	 * Set in onActivityResult for Facebook results and read by the login-problem dialog to choose
	 * its advice.
	 */
	private boolean mLastLogonThroughSingleSignon = false;
	private boolean mSingleSignonAttempted = false;
	private View mLoginFailedQuestionsView = null;
    /**
     * Shared by the refresher thread and the place-loading tasks, so its mErr and
     * mPlacesNotAvailable describe the latest load by any of them.
     */
    PlaceLoader mPlaceLoader = new PlaceLoader();
    // Set when publish_stream / user_photos permissions were requested; recorded in the preferences once login succeeds.
    private boolean mRequestedPublishStreamPermissions = false;
    private boolean mRequestedPublishUserPhotosPermissions = false;
    /**
     * Read from the launch intent in onResume; afterServiceCreated opens the check-in dialog when
     * it is set.
     */
    private boolean mOpenCheckinDialogOnLaunch = false;
    /**
     * Set by the camera result. afterServiceCreated reopens the check-in dialog when it is true,
     * and a non-null thumbnail makes checkin upload PATH_TO_PHOTO.
     */
    private boolean mHaveTakenPhoto = false;
    private Bitmap mHaveTakenPhotoThumbnailBitmap = null;
    private int mBlueColor= Color.rgb(0, 0, 204);
    private List<Friend> mTaggedFriends = null;
    private SparseBooleanArray mTaggedFriendsCheckedPositions = null;
    private boolean mSuggestedWiFiForLogin = false;
    /**
     * Set in onServiceConnected and cleared on disconnect. Many click handlers dereference it
     * directly, so they need the service to be bound.
     */
    private AutoCheckinService mGeoTimerService = null;
    /**
     * The real location saved before the user switched to a manual position, so that cancelling
     * set-location mode can put it back.
     */
    public Location mOriginalLocation = null;
    /**
     * initSetLocation and its check use the literal "Manual" rather than this field.
     */
    private final String LOCATION_PROVIDER_MANUAL = "Manual";
    // Facebook session listeners
    private SessionEvents mSessionEvents = new SessionEvents();

    
	/**
	 * A shorthand for getString, used to keep the many dialog builders short.
	 */
	private String s(int id) {
		return getString(id);
	}
	
	/**
	 * Runs on the UI thread from the task started in onServiceConnected, after waiting up to four
	 * seconds for a first fix. It shows exactly one startup message: without a location it
	 * explains why none is available, and with one it reports the first pending poster or loader
	 * error, or else at most one prompt from a fixed priority chain. It then centres the map and
	 * loads check-ins, and in both branches it ends with the accuracy check.
	 */
	private void afterServiceCreated() {
		Log.d("...................", "in afterServiceCreated()");
		mShowButtonForEnablingNetLoc = false;
		mShowButtonForEnablingWireless = false;
		
		// The reason for the missing location is chosen in this order: network provider on but
		// Wi-Fi unavailable, network provider on, provider off while a location manager exists
		// (this adds a location-settings button), and no location manager at all.
		if (mGeoTimerService.mCurrentLocation == null) {
			Log.d("...................", "ERROR after service connect.");
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (mGeoTimerService.mCoarseLocList.isCoarseProviderEnabled()) {
				if (! wifi.isAvailable()) {
					mServiceErrTitle = s(R.string.lbl_err_wifi_disabled);
					mShowButtonForEnablingWireless = true;
					mServiceErr = s(R.string.desc_err_wifi_disabled);
				} else {
					mServiceErrTitle = s(R.string.lbl_err_location_unavailable);
					mServiceErr = s(R.string.desc_err_location_unavailable);
				}
			} else if (mGeoTimerService.mCoarseLocList.mLocMan != null) {
				mServiceErrTitle = s(R.string.lbl_err_location_disabled);
				mServiceErr = s(R.string.desc_err_location_disabled);
				mShowButtonForEnablingNetLoc = true;
			} else {
				mServiceErrTitle = s(R.string.lbl_err_no_location_service);
				mServiceErr = s(R.string.desc_err_no_location_service);
			}
			// The ticker update is inside its own try, so a failure there does not stop the error
			// dialog below.
			try {mStatusText.setText(s(R.string.desc_location_unavailable_ticker));} catch (Exception e) {}
			showDialogSafe(DIALOG_SERVICE_ERROR_MESSAGE_ID);

			// The request to log the next successful fix is stored both in the preferences and in
			// the running service's field, so both the current service and a later instance can
			// see it.
			SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("prefs_key_log_when_loc_success", true);
			editor.commit();
			mGeoTimerService.mLogWhenLocationSuccessful = true;				
			mShowedLocationErrorDialog = true;
		} else {
			Log.d("...................", "No error after service connect.");
			if (mShowedLocationErrorDialog) {
				mShowedLocationErrorDialog = false;
			}
			//display error while starting up if we've got one
			String checkinPosterError = mGeoTimerService.mCheckinPoster.mErr;
			String checkoutPosterError = mGeoTimerService.mCheckoutPoster.mErr;
			String checkinLoaderError = mGeoTimerService.mCheckinNotificationManager.mCheckinLoader.mErr;
			String getInTouch = "";
			// All three error slots and their counters are reset before anything is shown, so an
			// error reported now is not reported again on the next bind.
			mGeoTimerService.mCheckinPoster.mErr = null;
			mGeoTimerService.mCheckinPoster.mFirstErrorTime = -1;
			mGeoTimerService.mCheckoutPoster.mErr = null;
			mGeoTimerService.mCheckoutPoster.mFirstErrorTime = -1;
			mGeoTimerService.mCheckinNotificationManager.mCheckinLoader.mErr = null;
			mGeoTimerService.mCheckinNotificationManager.mNumRefreshAttempts = 0;
			// Only the first non-null error is shown, in the order check-in post, checkout post,
			// check-in load; the others were cleared above and are dropped.
			if (checkinPosterError != null) {
				mServiceErrTitle = s(R.string.lbl_problems);
				mServiceErr = checkinPosterError + getInTouch;
				FlurryAgent.onError("default", "[" + AutoCheckinService.mTrackingNumber + "] Showing service error message (checkin posts) to user: " + checkinPosterError, PlacesMapActivity.class.getName());
				// An error that needs a logout opens the full dialog. Any other error only shows a
				// red ticker, which opens the same dialog when tapped (see the listener on
				// mStatusTextError in onCreate).
				if (mGeoTimerService.mCheckinPoster.mNeedToLogOut) {
					showDialogSafe(DIALOG_SERVICE_ERROR_MESSAGE_ID);
				} else {
					mStatusTextError.setText(s(R.string.ticker_checkin_failed));
					mStatusTextError.setVisibility(View.VISIBLE);
				}
			} else if (checkoutPosterError != null) {
				mServiceErrTitle = s(R.string.lbl_problems);
				mServiceErr = checkoutPosterError + getInTouch;
				FlurryAgent.onError("default", "[" + AutoCheckinService.mTrackingNumber + "] Showing service error message (checkout posts) to user: " + checkoutPosterError, PlacesMapActivity.class.getName());
				if (mGeoTimerService.mCheckoutPoster.mNeedToLogOut) {
					showDialogSafe(DIALOG_SERVICE_ERROR_MESSAGE_ID);
				} else {
					mStatusTextError.setText(s(R.string.ticker_checkout_failed));
					mStatusTextError.setVisibility(View.VISIBLE);
				}
			} else if (checkinLoaderError != null) {
				Log.d("...........", "Notifying user about Problmes...");
				mServiceErrTitle = s(R.string.lbl_problems);
				mServiceErr = checkinLoaderError + getInTouch;
				FlurryAgent.onError("default", "[" + AutoCheckinService.mTrackingNumber + "] Showing service error message (checkin load) to user: " + checkinLoaderError, PlacesMapActivity.class.getName());
				if (mGeoTimerService.mCheckinNotificationManager.mCheckinLoader.mNeedToLogOut) {
					showDialogSafe(DIALOG_SERVICE_ERROR_MESSAGE_ID);
				} else {
					mStatusTextError.setText(s(R.string.ticker_refresh_failed));
					mStatusTextError.setVisibility(View.VISIBLE);
				}
			} else {
				// When there are no errors, the first matching branch wins: rating prompt, brief
				// instructions, check-in dialog requested by the widget, check-in dialog after a
				// photo, upgrade thanks, premium rating, beta-complete notice. The one-time
				// prompts write their flag before they show.
				SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
				boolean hasBeenPrompted = settings.getBoolean("prefs_key_has_been_prompted_to_rate", false);
				int numNotifications = settings.getInt("prefs_key_num_notifications", 0);
				int numCheckins = settings.getInt("prefs_key_num_checkins", 0);
				int numAutoCheckins = settings.getInt("prefs_key_num_auto_checkins", 0);
				Log.d("...................", "No error after service connect.");
				// Example: not yet prompted, 0 notifications, 1 automatic check-in and 9 manual
				// check-ins; 9 > 8, so the rating dialog is shown.
				if (! hasBeenPrompted && (numNotifications >= NUM_NOTIFICATIONS_BEFORE_RATE_REQUEST || numAutoCheckins >= NUM_CHECKINS_BEFORE_RATE_REQUEST || numCheckins > 8)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("prefs_key_has_been_prompted_to_rate", true);
					editor.commit();
					showDialogSafe(DIALOG_PLEASE_RATE_ID);
				} else if (settings.getBoolean("prefs_key_brief_intro_not_shown", true)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("prefs_key_brief_intro_not_shown", false);
					editor.commit();
					showDialogSafe(DIALOG_BRIEF_INSTRUCTIONS_ID);
				} else if (mOpenCheckinDialogOnLaunch) {
					showDialogSafe(DIALOG_CHECKIN_ID);
				} else if (mHaveTakenPhoto) {
					showDialogSafe(DIALOG_CHECKIN_ID);
				} else if (keyInstalledAndValid(getApplicationContext()) && settings.getLong("prefs_key_displayed_upgrade_thanks", 0) == 0) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong("prefs_key_displayed_upgrade_thanks", System.currentTimeMillis());
					editor.commit();
					showDialogSafe(DIALOG_UPGRADE_THANKS);
				} else if (keyInstalledAndValid(getApplicationContext()) && !settings.getBoolean("prefs_key_has_been_prompted_to_rate_premium", false)) {
					// A missing time defaults to now, so the difference is 0 and no request is
					// made. Otherwise the request comes on the first start more than five days
					// after the thanks dialog.
					long timeInstalled = settings.getLong("prefs_key_displayed_upgrade_thanks", System.currentTimeMillis());
					if (System.currentTimeMillis() - timeInstalled > TIME_BEFORE_PREMIUM_RATE_REQUEST) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("prefs_key_has_been_prompted_to_rate_premium", true);
						editor.commit();
						showDialogSafe(DIALOG_PLEASE_RATE_PREMIUM_ID);
					}
				} else {
					// The beta-complete flag is not written here but by that dialog's Continue
					// button, so the dialog returns on each start until it is pressed.
					if (! settings.getBoolean("prefs_key_have_shown_beta_complete_dialog", false)) {
						showDialogSafe(DIALOG_BETA_COMPLETE_ID);
					}
				}
			}
			// Centring happens after the message has been chosen, whichever message it was.
			goToCurrentLocation();
			if (mFacebook != null && mFacebook.isSessionValid())
				loadCheckins(true, false);
			SharedPreferences settings =getSharedPreferences("preferences", MODE_PRIVATE);
			// True means an earlier background check found a new referral score and opening the
			// upgrade dialog has not yet cleared it, so the red button is shown without a network
			// call. Otherwise setUpgradeButtonNews asks in the background.
			boolean haventSeenNewScore = settings.getBoolean("prefs_key_new_referral_score", false);
			if (haventSeenNewScore) {
				mUpgradeButton.setBitmaps(R.drawable.upgrade_button_red, 0, mIconPaddingTopBottom);
			} else {
				setUpgradeButtonNews();
			}
		}
		// Runs after both branches; with no location it does nothing, because
		// checkLocationAccuracy needs a fix.
		checkLocationAccuracy();
	}
	
	/**
	 * Wraps showDialog, which also builds the dialog through onCreateDialog on first use. Any
	 * exception is printed and sent to Flurry with the tracking number and SDK level instead of
	 * being thrown.
	 */
	private void showDialogSafe(int dialogId) {
		try {
			showDialog(dialogId);
		} catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("default", "[" + AutoCheckinService.mTrackingNumber + "/" + Build.VERSION.SDK_INT + "] showDialogSafe(): " + e.getMessage(), PlacesMapActivity.class.getName());
		}
	}
	
	/**
	 * The binder is cast to AutoCheckinService.LocalBinder to reach the service object directly.
	 * After that, the rest of the setup is handed to a short task.
	 */
	private ServiceConnection onService = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
	    	Log.d("...................", "... in onServiceConnected...");
	    	mGeoTimerService = ((AutoCheckinService.LocalBinder)rawBinder).getService();
	    	mGeoTimerService.onBindFix();
	    	// The task sleeps four seconds only when the service has no location yet, giving it
	    	// time for a first fix before afterServiceCreated decides whether to report a location
	    	// error. onPostExecute runs on the UI thread.
	    	AsyncTask<Void, Void, Void> myAsyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... pars) {
					if (mGeoTimerService.mCurrentLocation == null) {
						try {Thread.sleep(4000);} catch (InterruptedException e) {}
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void pars) {
					afterServiceCreated();
				}
			};
			myAsyncTask.execute();
	    }

	    // The overlay, the refresher thread and most helpers check this field for null, so
	    // clearing it stops them from reaching the service.
	    public void onServiceDisconnected(ComponentName className) {
	        mGeoTimerService = null;
	    }
	};
	
	/**
	 * Registered in onResume for the location-update action and unregistered in onPause. Each
	 * update re-evaluates the accuracy warning and redraws the map.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			checkLocationAccuracy();
			mMapView.invalidate();
	    }
	};
    
    //Thread that is responsible for getting places to be placed on the map
    private Thread mPlaceRefresherThread = new Thread(new Runnable() {
    	// The refresher thread is created once per activity instance, and a Thread can be started
    	// only once. onResume therefore starts it when it is not alive and otherwise wakes it with
    	// notify. Each pass checks for a long press, loads places for a settled view and then
    	// sleeps 750 ms, or waits while paused.
    	public boolean mRunning = true;
    	// The last view a fetch was made for. It starts at (0, 0) with zoom 0, so the first
    	// settled view always counts as changed.
    	private int mLastFetchedZoomLevel;
    	private GeoPoint mLastFetchedGeoPoint = new GeoPoint(0, 0);
    	
    	// Fetches places around the visible map when it has settled, hides places already drawn as
    	// zone or check-in places, and publishes the list. It runs on the refresher thread, so all
    	// view updates are posted to the UI thread.
    	private void loadForMap() {
    		// The comparison uses E6 integers, so a shift of a single microdegree, or any zoom
    		// change, counts as a changed view.
    		boolean viewHasChanged = ! (mLastFetchedGeoPoint.getLatitudeE6() == mMapCenter.getLatitudeE6() && 
    				mLastFetchedGeoPoint.getLongitudeE6() == mMapCenter.getLongitudeE6() &&
    				mZoomLevel == mLastFetchedZoomLevel);
    		// Fetches only at zoom 16 or more, and only after the view has been still for more
    		// than a second, which avoids a load on every frame while the map pans.
    		boolean justStoppedZooming = (viewHasChanged && mZoomLevel >= MIN_ZOOM_LEVEL_FOR_PLACES && System.currentTimeMillis() - mLastTimeViewChanged > 1000);
    		// A location is also required, though the fetch is centred on the map and not on the
    		// user.
    		boolean sufficientlyZoomed = (justStoppedZooming && mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null);
    		if (sufficientlyZoomed) {
	    		// The view this fetch is for. It is recorded as fetched below, even if the map moves meanwhile.
	    		GeoPoint fetchCenter = mMapCenter;
	    		int fetchZoomLevel = mZoomLevel;
	    		float[] distBetweenPoints = new float[1];
	    		// Converts E6 integers to degrees, for example 55676098 becomes 55.676098.
	    		double fetchLat = (double)fetchCenter.getLatitudeE6()/(double)1000000;
	    		double fetchLng = (double)fetchCenter.getLongitudeE6()/(double)1000000;
	    		// The fetch radius is the distance from the centre to a point four visible
	    		// latitude spans north. With a span of 0.01 degrees that point is 0.04 degrees
	    		// away, about 4,450 m, which becomes the radius.
	    		double latSpan = (double)mLatitudeSpanE6/(double)1000000;
	    		double pointTwoLat = fetchLat + (4*latSpan);
	    		Location.distanceBetween(fetchLat, fetchLng, pointTwoLat, fetchLng, distBetweenPoints);
	    		int distance = (int)distBetweenPoints[0];
	    		// A blocking network call on this worker thread; the UI keeps the previous list
	    		// meanwhile.
	    		List<Place> newPlacesToDisplay = mPlaceLoader.loadPlaces(mFacebook, fetchLat, fetchLng, distance, getApplicationContext());
	    		if (newPlacesToDisplay != null) {
		    		//places used by an auto-checkin zone or matching a checkin are kept in the list but not drawn
			    	Iterator<Place> iter = newPlacesToDisplay.iterator();
			    	// The loop stops early if the service disconnects. A place that equals a
			    	// zone's selected place or any check-in's place is kept in the list but marked
			    	// not to draw, because drawZones and drawCheckins draw those places
			    	// themselves.
			    	while (iter.hasNext() && mGeoTimerService != null) {
			    		Place place = iter.next();
			    		for (int k = 0; (mGeoTimerService.mZones != null) && (k < mGeoTimerService.mZones.size()); k++) {
			    			CheckinZone zone = mGeoTimerService.mZones.get(k);
			    			if (zone.mSelectedPlace != null && zone.mSelectedPlace.equals(place)) {
			    				place.mDraw = false;
			    			}
			    		}
			    		for (int k = 0; (mCheckinsList != null) && (k < mCheckinsList.size()); k++) {
			    			Checkin checkin = mCheckinsList.get(k);
			    			if (checkin.mPlace != null && checkin.mPlace.equals(place)) {
			    				place.mDraw = false;
			    			}
			    		}
			    	}
	    		}
	    		// Replaced under the lock that drawPlaces holds while iterating. It may be null
	    		// after a failed load, and drawPlaces then returns early.
	    		synchronized (PlacesMapActivity.this) {
	    			mPlacesList = newPlacesToDisplay;
	    		}
		    	// The Runnable reads the loader's fields again when it runs on the UI thread, so
		    	// it shows the loader's state at that moment.
		    	if (mPlaceLoader.mPlacesNotAvailable || mPlaceLoader.mErr != null) {
		    		runOnUiThread(new Runnable() {
						@Override
						public void run() {
				    		try {
				    			mStatusTextBottom.setVisibility(View.VISIBLE);
				    			mStatusTextBottom2.setVisibility(View.GONE);
				    			if (mPlaceLoader.mPlacesNotAvailable) {
				    				mStatusTextBottom.setText("ERROR: Sorry, but Facebook Places appears to be unavailable in your area.");
				    			} else {
				    				mStatusTextBottom.setText("ERROR loading places: " + mPlaceLoader.mErr);
				    			}
				    		} catch (Exception e) {}
						}
		    		});
		    	}
	    		// The view is recorded as fetched even after a failed load, so the same view is
	    		// not retried until the map moves or zooms.
	    		mLastFetchedGeoPoint = fetchCenter;
	    		mLastFetchedZoomLevel = fetchZoomLevel; 
    		}
    		// postInvalidate is used because this thread is not the UI thread; the map is redrawn
    		// once per pass whether or not anything was fetched.
    		mMapView.postInvalidate();
    	}
    	
    	// Catches a long press made without any finger movement, when no ACTION_MOVE arrives. It
    	// checks from this worker, then clears the press time and calls initLongPress on the UI
    	// thread, so it fires at most once per press.
    	private void detectLongPress() {
			if (mDownTimeNormalTouch != 0 && 
					System.currentTimeMillis() - mDownTimeNormalTouch > LONGPRESS_DOWNTIME &&
					mLongClickTimer == null) {
				try {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mDownTimeNormalTouch = 0;
							initLongPress();
						}
					});
				} catch (Exception e) {
				}
			}
    	}
    	
    	
    	//while paused, waits on the thread object until woken up
    	@Override
    	public void run() {
    		// Place loads are skipped while a press is held. Since the loop sleeps 750 ms, a still
    		// press is noticed between 700 and about 1,450 ms after it started.
    		while (mRunning) {
    			detectLongPress();
    			if (mDownTimeNormalTouch == 0) {
    				loadForMap();
    			}
    			try {
    				if (mIsPaused) {
						synchronized (mPlaceRefresherThread) {
							// Checked again under the lock, so a resume between the two checks is not missed.
							if (mIsPaused)
				    			mPlaceRefresherThread.wait();
						}
    				} else {
    					// Without this sleep the loop would spin; 750 ms sets both how often a
    					// fetch can happen and how quickly a still long press is noticed.
    					Thread.sleep(750);
    				}
    			} catch (InterruptedException e) {}
    		}
    	}
    });

	//fetches the AppBrain install page, at most once per fetch interval
    private Thread fetchAppbrainInstallPageIfNeededThread = new Thread(new Runnable() {
    	@Override
    	public void run() {
    		// 1000 * 60 * 60 * 4 = 14,400,000 ms.
    		final long APPBRAIN_PAGE_FETCH_INTERVAL = 1000 * 60 * 60 * 4; //currently every four hours
        	SharedPreferences settings =getSharedPreferences("preferences", MODE_PRIVATE);
        	long lastAppbrainPageFetchTime = settings.getLong("prefs_key_last_appbrain_page_fetch_time", 0);
        	if (System.currentTimeMillis() - lastAppbrainPageFetchTime >= APPBRAIN_PAGE_FETCH_INTERVAL) {
	        	// The fetch time is stored before the request is made, so a failed request still
	        	// waits out the full interval. The response is read to the end and discarded.
	        	SharedPreferences.Editor editor = settings.edit();
	        	editor.putLong("prefs_key_last_appbrain_page_fetch_time", System.currentTimeMillis());
	        	editor.commit();
				try {
					URL APPBRAIN_INSTALL_ANALYTICS_PAGE = new URL("http://www.appbrain.com/app/dk.prilemex.smartplaces?install");
					HttpURLConnection c = (HttpURLConnection) APPBRAIN_INSTALL_ANALYTICS_PAGE.openConnection();
					if (c.getResponseCode() == 200) {
						InputStream in = c.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(in));
						String temp;
						do {
							temp = reader.readLine();
						} while (temp != null);
					}
				} catch (Exception e) {
				}
        	}
    	}
    });

    /**
     * Fills the zone dialog's place spinner. In the background it reuses the zone's cached
     * mPlaceList or loads places within the zone's radius, sorts them by distance to the zone
     * centre and reverse-geocodes the zone's country and city. On the UI thread it builds the
     * spinner entries and stores the list back on mGeoTimerClicked.
     */
    private void loadPlaces(final Context ctx, final CheckinZone geoTimer, final Spinner spinner) {

        new AsyncTask<Void, Void, String>() {
            List<Place> placesList = null;
            boolean placesUnavailable = false;

            @Override
            protected String doInBackground(Void... nothings) {
                String err = null;

                // A cached list is kept until the zone is edited through the arrows or cancelled,
                // which clears mPlaceList, so reopening the dialog then triggers a new load.
                if (geoTimer.mPlaceList != null) {
                    this.placesList = geoTimer.mPlaceList;
                } else {
                    // load places
                    this.placesList = mPlaceLoader.loadPlaces(mFacebook, geoTimer.mCenterLat, geoTimer.mCenterLon,
                            (int) geoTimer.mRadius, getApplicationContext());
                    // Only a fresh load can return an error; the cached path returns null.
                    err = mPlaceLoader.mErr;
                }

                // update distance and sort
                if (this.placesList != null) {
                    // Collections.sort then orders the places by Place's own compareTo; the
                    // distances are computed first so that an ordering by distance has the values
                    // it needs.
                    for (int i = 0; i < this.placesList.size(); i++) {
                        Place place = this.placesList.get(i);
                        float[] result = new float[1];
                        double currentLat = geoTimer.mCenterLat;
                        double currentLon = geoTimer.mCenterLon;
                        Location.distanceBetween(place.mLat, place.mLon, currentLat,
                                currentLon, result);
                        place.mDistanceToReference = result[0];
                    }
                    Collections.sort(this.placesList);
                }

                // find the zone's location, used to find the country and city name
                try {
                    // A failing lookup (IOException) leaves the zone's country and city unchanged.
                    // For the city, the locality is used first, then the sub-admin area, then the
                    // admin area.
                    Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(geoTimer.mCenterLat,
                            geoTimer.mCenterLon, 1);
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        geoTimer.mCountry = address.getCountryName();
                        geoTimer.mCity = address.getLocality();
                        if (geoTimer.mCity == null)
                            geoTimer.mCity = address.getSubAdminArea();
                        if (geoTimer.mCity == null)
                            geoTimer.mCity = address.getAdminArea();
                    }
                } catch (IOException e) {
                }

                return err;
            }

            @Override
            protected void onPostExecute(String dummy) {
                // Zero selects the header entry, which means no place is chosen.
                int selectedIndex = 0;

                // make sure the selected place is in the list
                if (this.placesList != null && geoTimer.mSelectedPlace != null) {
                    // The zone's saved place is inserted at the front when it is missing from the
                    // loaded set, so the spinner can still show it. This also changes the cached
                    // list.
                    boolean found = false;
                    for (int i = 0; i < this.placesList.size(); i++) {
                        if (geoTimer.mSelectedPlace != null &&
                                this.placesList.get(i).mID.equals(geoTimer.mSelectedPlace.mID))
                            found = true;
                    }
                    if (found == false)
                        this.placesList.add(0, geoTimer.mSelectedPlace);
                }

                String[] spinnerArray;
                // Three layouts: a null list gives a single error entry; an empty list gives "no
                // place" and "add new place"; otherwise a header, the names and "add new place".
                // With 3 places the spinner has 5 entries, place i sits at position i + 1 and
                // position 4 is "add new".
                if (this.placesList == null) {
                    spinnerArray = new String[1];
                    spinnerArray[0] = "[" + getString(R.string.kw_error) + ": " + dummy + "]";
                } else if (this.placesList.size() == 0) {
                    spinnerArray = new String[2];
                    spinnerArray[0] = getString(R.string.lbl_no_place_in_zone);
                    spinnerArray[1] = getString(R.string.lbl_add_new_place);
                } else {
                    // Both the dismiss listener and updatePreview depend on this layout: spinner
                    // position p means list index p - 1.
                    spinnerArray = new String[this.placesList.size() + 2];
                    spinnerArray[0] = getString(R.string.lbl_select_place);
                    for (int i = 0; i < this.placesList.size(); i++) {
                        spinnerArray[i + 1] = this.placesList.get(i).mName;
                        if (geoTimer.mSelectedPlace != null &&
                                this.placesList.get(i).mID.equals(geoTimer.mSelectedPlace.mID))
                            selectedIndex = i + 1;
                    }
                    spinnerArray[spinnerArray.length - 1] = getString(R.string.lbl_add_new_place);
                }

                // The list is stored on mGeoTimerClicked, which is the same zone object that
                // dialog 0 passed in. If anything here fails, the spinner keeps its "loading"
                // entry.
                try {
                    mGeoTimerClicked.mPlaceList = this.placesList;

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                            R.layout.custom_spinner_item, spinnerArray);
                    adapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(selectedIndex);
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    /**
     * Drives the place list in the check-in dialog. Prioritised favourites show first. Then the
     * task polls every 750 ms and loads places within 1000 m whenever the search text has changed
     * and stayed unchanged for more than 750 ms, carrying priority and check-in time over from the
     * favourites and sorting by distance.
     */
    private void loadPlacesForCheckin(final Context ctx, final ListView placesListview,
            final List<Place> initPlaces, final View.OnClickListener oclAddToGeozone, final View.OnClickListener oclCheckin,
            final View.OnClickListener oclShowDescription, final ProgressBar progressbar,
            final TextView statusTextView, final EditText searchEditText) {

        // Progress values are true for "loading started" and false for "results or error ready";
        // onProgressUpdate runs them on the UI thread.
        new AsyncTask<Void, Boolean, Void>() {
            List<Place> mInitPlaces = initPlaces;
            List<Place> mNearbyPlaces = new ArrayList<Place>();
            String mErr = null;
            boolean mRunning = true;
            boolean mFirstIteration = true;
            // Starts different from the empty search text and with a change time of 0, so the very
            // first pass loads every nearby place at once.
            String mLastSearchText = "[initially different from mCurrentSearchText]";
            String mCurrentSearchText = "";
            long mCurrentSearchTextChangeTime = 0;
            ComplexArrayAdapter mAdapter = null;

            // Example: typing "caf" resets the change time with each key. A load starts on the
            // first pass that comes more than 750 ms after the last key, and only if "caf" differs
            // from the last text loaded.
            private boolean doRefresh() {
                return !mLastSearchText.equals(mCurrentSearchText)
                        && System.currentTimeMillis() - mCurrentSearchTextChangeTime > 750;
            }

            @Override
            protected void onPreExecute() {
                // Before any network result, only the favourites marked prioritised are shown.
                for (Place p : initPlaces)
                    if (p.mPrioritiseInSorting)
                        mNearbyPlaces.add(p);
                mAdapter = new ComplexArrayAdapter(ctx, mNearbyPlaces, oclAddToGeozone,
                        oclCheckin, oclShowDescription);
                placesListview.setAdapter(mAdapter);

                // The watcher runs on the UI thread and writes the text and time that the
                // background loop reads. It shows the progress bar right away.
                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        progressbar.setVisibility(View.VISIBLE);
                        mCurrentSearchText = searchEditText.getText().toString();
                        mCurrentSearchTextChangeTime = System.currentTimeMillis();
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... nothings) {
                try {
                    // Idle passes count too. With the dialog closed, the loop ends after eight
                    // passes (about six seconds of sleeping); while the dialog is showing, it runs
                    // until the activity pauses.
                    int numIterations = 0;

                    while (mRunning) {
                        numIterations++;

                        mErr = null;

                        if (!doRefresh()) {
                            Thread.sleep(750);
                        } else {
                            // 1: Signal to interface that we are working
                            publishProgress(true);

                            // 2: Load places from Facebook, using the current GPS location from AutoCheckinService
                            if (mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null) {
                                // make a local copy of the search string, in case it changes while
                                // the search is running
                                mLastSearchText = mCurrentSearchText;
                                // Loads around the user's current location, not around the map.
                                List<Place> places = mPlaceLoader.loadPlaces(mFacebook,
                                        mGeoTimerService.mCurrentLocation.getLatitude(),
                                        mGeoTimerService.mCurrentLocation.getLongitude(), CHECKIN_PLACE_LOAD_DISTANCE,
                                        mLastSearchText, getApplicationContext(), 60);

                                // (done loading)
                                if (places != null) {
                                    // transfer check-in time and prioritisation info from the passed-in (checkin)
                                    // places...
                                    for (Place place : places) {
                                        // Matches by place ID, so a loaded place takes over the
                                        // favourite's check-in time and priority before sorting.
                                        for (Place placei : mInitPlaces) {
                                            if (placei.mID.equals(place.mID)) {
                                                place.mLastCheckedInTime = placei.mLastCheckedInTime;
                                                place.mPrioritiseInSorting = placei.mPrioritiseInSorting;
                                            }
                                        }
                                        // update the distance
                                        float[] result = new float[1];
                                        double currentLat = mGeoTimerService.mCurrentLocation.getLatitude();
                                        double currentLon = mGeoTimerService.mCurrentLocation.getLongitude();
                                        Location.distanceBetween(place.mLat, place.mLon, currentLat,
                                                currentLon, result);
                                        place.mDistanceToReference = result[0];
                                    }
                                    Collections.sort(places);
                                } else {
                                    mErr = mPlaceLoader.mErr;
                                }
                                // A null result is stored as it is; onProgressUpdate turns it into
                                // an error message and an empty list.
                                mNearbyPlaces = places;
                                publishProgress(false);
                            } else {
                                // Without a location the loop ends for good; the dialog has to be
                                // reopened to search again.
                                mErr = s(R.string.desc_location_unavailable_ticker);
                                mRunning = false;
                                publishProgress(false);
                            }
                        }

                        // 3: Stop when paused, or after a few iterations unless the check-in dialog is showing
                        if (mIsPaused || (numIterations >= 8 && (mCheckinDialog == null
                                || !mCheckinDialog.isShowing()))) {
                            mRunning = false;
                        }
                    }
                } catch (Exception e) {
                    // The failure is logged inside a Flurry session opened and closed just for it.
                    FlurryAgent.onStartSession(PlacesMapActivity.this, FLURRY_KEY_TARGETED);
                    FlurryAgent.onError("PlaceRefreshAsynTask", "Place load thread failed: " + e.getMessage(), "PlaesMapActivity");
                    FlurryAgent.onEndSession(PlacesMapActivity.this);
                    Log.d("Smart Places", "Failed to load places: " + e.getMessage());
                    e.printStackTrace();
                    mNearbyPlaces = null;
                    mErr = "Failed to load places: " + e.getMessage();
                    publishProgress(false);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Boolean... isWorking) {
                try {
                    if (isWorking[0]) {
                        progressbar.setVisibility(View.VISIBLE);
                        statusTextView.setVisibility(View.GONE);
                        if (!mFirstIteration)
                            placesListview.setVisibility(View.GONE);
                        mFirstIteration = false;
                    } else {
                        progressbar.setVisibility(View.GONE);

                        if (mNearbyPlaces == null || mErr != null) {
                            if (mErr == null)
                                mErr = s(R.string.lbl_could_not_load_places);
                            statusTextView.setText(mErr);
                            statusTextView.setVisibility(View.VISIBLE);
                            // Replaces null with an empty list so later passes do not have to
                            // check for null.
                            mNearbyPlaces = new ArrayList<Place>();
                        } else {
                            if (mNearbyPlaces.size() == 0) {
                                if (mLastSearchText.equals(""))
                                    statusTextView.setText(s(R.string.lbl_no_nearby_places));
                                else
                                    statusTextView.setText(s(R.string.lbl_no_matching_nearby_places));
                                statusTextView.setVisibility(View.VISIBLE);
                            } else {
                                statusTextView.setVisibility(View.GONE);
                                progressbar.setVisibility(View.GONE);
                                placesListview.setVisibility(View.VISIBLE);
                                mAdapter.setData(mNearbyPlaces);
                                placesListview.postInvalidate();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("Smart Places", "Failed to display places: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Posts a check-in in the background with a progress dialog, then reports the result. The
     * service must be bound, because postCheckin is called on its poster without a check. With
     * exit set, the activity finishes after the result, whether it succeeded or not.
     */
    private void checkin(final Place place, final List<Friend> taggedFriends,
            final String message, final boolean exit) {
        new AsyncTask<Void, Void, String>() {
            private ProgressDialog pd;
            @Override
            protected void onPreExecute() {
                try {
                    pd = ProgressDialog.show(PlacesMapActivity.this,
                            s(R.string.lbl_please_wait),
                            s(R.string.lbl_checking_in), true, true);
                } catch (Exception exx) {}
            }

            @Override
            protected String doInBackground(Void... nothings) {
                // A photo is uploaded only when a thumbnail exists; a cancelled camera leaves it
                // null, so nothing is attached.
                String photoToUpload = mHaveTakenPhotoThumbnailBitmap != null ? PATH_TO_PHOTO : null;
                boolean succeeded = mGeoTimerService.mCheckinPoster.postCheckin(mFacebook, place.mLat,
                        place.mLon, place.mID, place.mName, message, taggedFriends,
                        photoToUpload, false, getApplicationContext());

                // On success it records the place for the widget and for favourites, then deletes
                // the photo file and clears the photo state, all from the background thread.
                if (succeeded) {
                    AutoCheckinService.mJustCheckedInPlace = place;
                    AutoCheckinService.mJustCheckedInMessage = message;
                    mGeoTimerService.sendWidgetBroadcast();
                    Place.addCheckedInPlace(place, getApplicationContext());

                    Util.deleteFile(PATH_TO_PHOTO);
                    mHaveTakenPhoto = false;
                    mHaveTakenPhotoThumbnailBitmap = null;
                }
                // Returns the poster's mErr, so the error dialog appears exactly when the poster
                // left an error, whatever postCheckin returned.
                return mGeoTimerService.mCheckinPoster.mErr;
            }

            @Override
            protected void onPostExecute(String errmsg) {
                try {
                    pd.dismiss();

                    if (errmsg != null) {
                        AlertDialog.Builder messageAdb = new AlertDialog.Builder(PlacesMapActivity.this);
                        messageAdb.setIcon(R.drawable.icon);
                        messageAdb.setTitle(s(R.string.lbl_checkin_failed));
                        messageAdb.setMessage(errmsg);
                        messageAdb.setPositiveButton(s(R.string.opt_continue),
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(
                                            DialogInterface dialog, int which) {}
                                });
                        Dialog dialog = messageAdb.create();
                        dialog.setCancelable(true);
                        dialog.show();
                    } else {
                        // Reloads without the cache after a three-second delay.
                        loadCheckins(true, true);

                        SharedPreferences prefs = getSharedPreferences("preferences",
                                Context.MODE_PRIVATE);
                        // Three outcomes: the first check-in with promotion allowed shows a
                        // dialog; the first check-in without it shows a long toast with a checkout
                        // hint; later check-ins show a short toast. The flag is written true in
                        // every case.
                        boolean checkedInBefore = prefs.getBoolean("prefs_key_checked_in", true);
                        boolean promotionAllowed = prefs.getBoolean("prefs_key_allow_promotion_in_checkin", false);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("prefs_key_checked_in", true);
                        editor.commit();

                        if (!checkedInBefore & promotionAllowed) {
                            AlertDialog.Builder messageAdb = new AlertDialog.Builder(PlacesMapActivity.this);
                            messageAdb.setIcon(R.drawable.icon);
                            messageAdb.setTitle(s(R.string.lbl_checkin_succeeded));
                            String message = s(R.string.desc_first_checkin_with_promo);
                            messageAdb.setMessage(message);
                            messageAdb.setPositiveButton(s(R.string.opt_continue),
                                    new DialogInterface.OnClickListener() {
                                        @Override public void onClick(
                                                DialogInterface dialog, int which) {}
                                    });
                            Dialog dialog = messageAdb.create();
                            dialog.setCancelable(true);
                            dialog.show();
                        } else if (!checkedInBefore) {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    s(R.string.lbl_checkin_succeeded) + "\n\n" +
                                            s(R.string.desc_touch_to_checkout),
                                    Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            // toast showing it worked
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    s(R.string.lbl_checkin_succeeded),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }

                    // Runs after the outcome has been shown, so an exit-after-check-in still
                    // leaves the toast on screen.
                    if (exit == true)
                        finish();
                } catch (Exception e) {}
            }
        }.execute();
    }

    /**
     * Posts a checkout for one check-in. On success it removes that check-in's ID from every
     * zone's list of last check-ins, so no zone still lists it. The caller hides the checkout
     * button straight away.
     */
    private void checkout(final Checkin checkin) {
        new AsyncTask<Void, Void, String>() {
            private ProgressDialog pd;
            @Override
            protected void onPreExecute() {
                try {
                    pd = ProgressDialog.show(PlacesMapActivity.this,
                            s(R.string.lbl_please_wait),
                            s(R.string.lbl_checking_out), true, true);
                } catch (Exception exx) {}
            }

            @Override
            protected String doInBackground(Void... nothings) {
                boolean succeeded = mGeoTimerService.mCheckoutPoster.postCheckout(mFacebook,
                        checkin.mID, "(unknown)", null, getApplicationContext());
                if (succeeded) {
                    try {
                        // Any exception while walking the zones is ignored, and the result is
                        // still taken from the poster's mErr.
                        for (int i = 0; i < mGeoTimerService.mZones.size(); i++) {
                            CheckinZone zone = mGeoTimerService.mZones.get(i);
                            Iterator<String> lastCheckinIDsIter = zone.mLastCheckinIDs.iterator();
                            while (lastCheckinIDsIter.hasNext()) {
                                String checkinID = lastCheckinIDsIter.next();
                                if (checkinID.equals(checkin.mID)) {
                                    lastCheckinIDsIter.remove();
                                }
                            }
                        }
                    } catch (Exception e) { }
                }

                return mGeoTimerService.mCheckoutPoster.mErr;
            }

            @Override
            protected void onPostExecute(String errmsg) {
                try {
                    pd.dismiss();

                    Toast toast;
                    // The error text comes from the poster; on success the check-ins are reloaded,
                    // again without the cache and with the three-second delay.
                    if (errmsg != null) {
                        toast = Toast.makeText(getApplicationContext(),
                                errmsg, Toast.LENGTH_LONG);
                    } else {
                        loadCheckins(true, true);
                        toast = Toast.makeText(getApplicationContext(),
                                s(R.string.lbl_checkout_succeeded),
                                Toast.LENGTH_SHORT);
                    }
                    toast.show();
                } catch (Exception e) {}
            }
        }.execute();
    }

    /**
     * synchronized only guards creating the task; the load itself runs later. dismissCache skips
     * cached check-ins and delay waits three seconds first, which gives a just-posted change time
     * to appear.
     */
    private synchronized void loadCheckins(final boolean dismissCache, final boolean delay) {

	new AsyncTask<Void, Void, String>() {

	    boolean needToLogOut = false;

	    @Override
	    protected String doInBackground(Void... pars) {

		String err = null;
		if (mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null ) {

		    try {
			// The delay happens inside the background task, so the UI thread is never blocked by
			// it.
			if (delay) Thread.sleep(3000);
		    } catch (InterruptedException e) {}

		    CheckinLoader cl = mGeoTimerService.mCheckinNotificationManager.mCheckinLoader;
		    Location loc = mGeoTimerService.mCurrentLocation;
		    // Loads around the service's location within mMonitoringRadius, which
		    // updateMonitoringRadius sets in meters.
		    List<Checkin> checkinsList = cl.loadCheckins(mFacebook, loc.getLatitude(), loc.getLongitude(), mMonitoringRadius, true, getApplicationContext(),dismissCache);
		    // Remembered so that onPostExecute can start the logout flow, since the loader's own
		    // flag may change before it runs.
		    if (checkinsList == null && cl.mNeedToLogOut) {
			needToLogOut = true;
		    }
		    // The ticker below assumes this order puts news first: when entry 0 is not news, it
		    // reports no recent check-ins.
		    if (checkinsList != null) Collections.sort(checkinsList);

		    mGeoTimerService.sendWidgetBroadcast();
		    // Replaced under the same lock as drawCheckins and the check-ins list dialog use.
		    synchronized (PlacesMapActivity.this) {
			mCheckinsList = checkinsList;
		    }
		    err = cl.mErr;
		} else {
		    // Without a location nothing is loaded and mCheckinsList keeps its previous value.
		    err = s(R.string.lbl_err_location_unavailable);
		}
		return err;
	    }
	    
	    @Override
	    protected void onPostExecute(String err)  {
		try {		    

		    mStatusText2.setVisibility(View.GONE);
		    // While a logout is in progress, the ticker is left showing the logout text.
		    if (!mUserClickedLogout) {
			
			// Reads the shared field, so it shows the latest completed load, which is not always
			// this task's own result.
			if (mCheckinsList == null) {
			    mStatusText.setText(s(R.string.kw_error) + ": " + err);
			    if (needToLogOut) {
				SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("prefs_key_user_logged_out_by_facebook2", true);
				editor.commit();
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("dk.prilemex.smartplaces", "dk.prilemex.smartplaces.RestartActivity"));
				// Its result comes back through onActivityResult's last branch, the one that
				// passes request codes to Facebook. The early return skips the map redraw.
				startActivityForResult(intent, 2340928);
				return;
			    } else {
				FlurryAgent.onError("default", "[" + AutoCheckinService.mTrackingNumber + "] Displayed error in activity: " + err, PlacesMapActivity.class.getName());
			    }
			} else {
			    if (mCheckinsList.size() == 0 || !mCheckinsList.get(0).mIsNews) {
				mStatusText.setText(s(R.string.desc_no_recent_checkins));
			    } else {
				Checkin ci = mCheckinsList.get(0);
				String checkinStr = ci.getCheckinStr(getApplicationContext(), mGeoTimerService.mCurrentLocation.getLatitude(), mGeoTimerService.mCurrentLocation.getLongitude(), isDistanceInMiles(getApplicationContext()));
				mStatusText.setText(s(R.string.kw_latest) + ": " + checkinStr);

				String otherNewsStr = s(R.string.kw_others) + ": ";
				boolean moreNews = false;

				// Example: news entries [A, You, C] give "Latest: <A's text>" and "Others: You!,
				// C". The comma is added before every news entry from index 2 on.
				for (int i=1; i < mCheckinsList.size(); i++) {
				    Checkin ci1 = mCheckinsList.get(i);
				    if (ci1.mIsNews) {
					if (i >= 2) otherNewsStr += ", ";
					if (ci1.mIsLoggedInUser) {
					    otherNewsStr += s(R.string.kw_you) + "!";
					} else {
					    otherNewsStr += ci1.mFriendName;
					}
					moreNews = true;
				    }
				}

				if (moreNews) {
				    mStatusText2.setVisibility(View.VISIBLE);
				    mStatusText2.setText(otherNewsStr);
				}
			    }
			}
		    }
		    mMapView.invalidate();

		} catch (Exception ex) {
		    //ignore
		}
	    }
	}.execute((Void)null);

    }


    /**
     * Asks FriendUsingAppLoader in the background whether a new referral score exists. A true
     * result turns the upgrade button red and stores the flag, so afterServiceCreated can show red
     * without asking again. Any exception counts as no news.
     */
    private synchronized void setUpgradeButtonNews() {
	new AsyncTask<Void, Void, Boolean>() {

	    @Override
	    protected Boolean doInBackground(Void... pars) {
		boolean hasNew = false;
		try {
		    FriendUsingAppLoader friendUsingAppLoader = new FriendUsingAppLoader(mFacebook, getApplicationContext());
		    hasNew = friendUsingAppLoader.hasNewReferralScore();
		} catch (Exception e) {} //we'll just return false
		return hasNew;
	    }

	    @Override
	    protected void onPostExecute(Boolean newReferralScore) {
		try {
		    if (newReferralScore) {
			mUpgradeButton.setBitmaps(R.drawable.upgrade_button_red, 0, mIconPaddingTopBottom);
			SharedPreferences settings = getSharedPreferences("preferences",  Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("prefs_key_new_referral_score", true);
			editor.commit();
		    }    
		} catch (Exception ex) {
		    //ignore
		}
	    }
	}.execute((Void)null);
    }

    /**
     * Opens the tag-friends picker for the check-in dialog. mTaggedFriends is reset to an empty
     * list before loading; a progress dialog appears only when the friend list is not cached. On
     * dismiss the checked friends are collected and a summary is written into the given view.
     */
    private void loadTaggedFriendDialog(final TextView taggedFriendsTextView) {
	new AsyncTask<Void, Void, String>() {

	    private ProgressDialog pd;
	    List<Friend> friendList = null;
	    FriendLoader friendLoader =null;

	    @Override
	    protected void onPreExecute()  {
		friendLoader = new FriendLoader(mFacebook, getApplicationContext());
		// Starting from an empty list means each opening of the picker replaces the earlier
		// selection rather than adding to it.
		mTaggedFriends = new ArrayList<Friend>();
		if (!friendLoader.friendListCached()) {
		    try {
			pd = ProgressDialog.show(PlacesMapActivity.this, s(R.string.lbl_please_wait), s(R.string.lbl_loading_friends),true,true);
		    } catch (Exception ex) {
			//ignore
		    }
		}
	    }

	    @Override
	    protected String doInBackground(Void... pars) {
		friendList = friendLoader.loadFriends();	
		return friendLoader.mErr;
	    }

	    @Override
	    protected void onPostExecute(String err)  {
		try {
		    if (pd != null) {
			try { pd.dismiss(); } catch (Exception e) {}
		    }
		    if (err != null) {
			Toast toast = Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG);  
			toast.show();
		    } else {

			Dialog tagFriendDialog = new Dialog(PlacesMapActivity.this, R.style.PopUpDialogTheme);
			tagFriendDialog.setContentView(R.layout.tag_friends_dialog);
			final ListView taggedFriendsListView = (ListView) tagFriendDialog.findViewById(R.id.tagged_friends_listview);			
			final FriendListAdaptor friendListAdapter = new FriendListAdaptor(PlacesMapActivity.this, friendList);

			taggedFriendsListView.setAdapter(friendListAdapter);
			taggedFriendsListView.setItemsCanFocus(false);
			taggedFriendsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			taggedFriendsListView.setFastScrollEnabled(true);

			// Earlier selections are restored by position, which relies on the friend list keeping
			// the same order between openings.
			if (mTaggedFriendsCheckedPositions != null) {
			    for(int i=0; i<friendList.size(); i++) {
				if (mTaggedFriendsCheckedPositions.get(i)) {
				    taggedFriendsListView.setItemChecked(i, true);
				}
			    }
			}
			
			tagFriendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    @Override
			    public void onDismiss(DialogInterface dialog) {
				try {
				    // The checked positions are kept so the next opening of the picker can restore
				    // them.
				    mTaggedFriendsCheckedPositions = taggedFriendsListView.getCheckedItemPositions();			    
				    String taggedFriendsStr = "";

				    int numTagged = 0;
				    for(int i=0; i<friendList.size(); i++) {
					if (mTaggedFriendsCheckedPositions.get(i)) {
					    numTagged++;
					    Friend friend = friendList.get(i);
					    mTaggedFriends.add(friend);
					    // At most three names are listed. Example: 5 tagged gives three names and
					    // "+ 2 more"; 4 tagged gives three names and "+ 1 more".
					    if (numTagged <=3) {
						if (!taggedFriendsStr.equals("")) taggedFriendsStr+="\n";
						taggedFriendsStr+= friend.mName;
					    }
					}
				    }
				    if (numTagged == 4) {
					taggedFriendsStr+="\n+ 1 " + s(R.string.kw_more);
				    } else if (numTagged > 4) {
					int more = (numTagged-3);
					taggedFriendsStr+="\n+ "+more+" " + s(R.string.kw_more);
				    }
				    if (taggedFriendsStr.equals("")) taggedFriendsStr = "";
				    taggedFriendsTextView.setText(taggedFriendsStr);
				} catch (Exception ex) {
				    //ignore
				}
			    }
			    
			});
			tagFriendDialog.show();
		    }
		} catch (Exception ex) {
		    //ignore
		}
	    }

	}.execute((Void)null);
    }

    /**
     * The same picker, used for the privacy lists in settings. It matches earlier choices by
     * friend ID rather than by position, and on dismiss it clears and refills the caller's ID
     * list, which the settings dialog saves when it is dismissed.
     */
    private void loadTaggedFriendDialogGeneral(final TextView selectedFriendsTextView, final List<String> selectedFriendsIDList) {
	new AsyncTask<Void, Void, String>() {

	    private ProgressDialog pd;
	    List<Friend> friendList = null;
	    FriendLoader friendLoader =null;

	    @Override
	    protected void onPreExecute()  {
		friendLoader = new FriendLoader(mFacebook, getApplicationContext());
		if (!friendLoader.friendListCached()) {
		    try {
			pd = ProgressDialog.show(PlacesMapActivity.this, s(R.string.lbl_please_wait), s(R.string.lbl_loading_friends),true,true);
		    } catch (Exception ex) {
			//ignore
		    }
		}
	    }

	    @Override
	    protected String doInBackground(Void... pars) {
		friendList = friendLoader.loadFriends();	
		return friendLoader.mErr;
	    }

	    @Override
	    protected void onPostExecute(String err)  {
		try {
		    if (pd != null) {
			try { pd.dismiss(); } catch (Exception e) {}
		    }
		    if (err != null) {
			Toast toast = Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG);  
			toast.show();
		    } else {

			Dialog selectFriendDialog = new Dialog(PlacesMapActivity.this, R.style.PopUpDialogTheme);
			selectFriendDialog.setContentView(R.layout.tag_friends_dialog);
			final ListView taggedFriendsListView = (ListView) selectFriendDialog.findViewById(R.id.tagged_friends_listview);			
			final FriendListAdaptor friendListAdapter = new FriendListAdaptor(PlacesMapActivity.this, friendList);

			taggedFriendsListView.setAdapter(friendListAdapter);
			taggedFriendsListView.setItemsCanFocus(false);
			taggedFriendsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			taggedFriendsListView.setFastScrollEnabled(true);

			for(int i=0; i<friendList.size(); i++) {
			    for (int j=0; j < selectedFriendsIDList.size(); j++) {
				if (selectedFriendsIDList.get(j).equals(friendList.get(i).mID)) {
				    taggedFriendsListView.setItemChecked(i, true);
				}
			    }
			}
			
			selectFriendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    @Override
			    public void onDismiss(DialogInterface dialog) {
				try {
				    // The caller's list object is changed in place, so the settings dialog sees
				    // the new IDs without getting a return value.
				    selectedFriendsIDList.clear();
				    SparseBooleanArray checkedPositions = taggedFriendsListView.getCheckedItemPositions();			    
				    String taggedFriendsStr = "";

				    int numTagged = 0;
				    for(int i=0; i<friendList.size(); i++) {
					if (checkedPositions.get(i)) {
					    numTagged++;
					    Friend friend = friendList.get(i);
					    selectedFriendsIDList.add(friend.mID);
					    if (numTagged <=3) {
						if (!taggedFriendsStr.equals("")) taggedFriendsStr+="\n";
						taggedFriendsStr+= friend.mName;
					    }
					}
				    }
				    if (numTagged == 4) {
					taggedFriendsStr+="\n+ 1 " + s(R.string.kw_more);
				    } else if (numTagged > 4) {
					int more = (numTagged-3);
					taggedFriendsStr+="\n+ "+more+" " + s(R.string.kw_more);
				    }
				    if (taggedFriendsStr.equals("")) taggedFriendsStr = "";
				    selectedFriendsTextView.setText(taggedFriendsStr);
				} catch (Exception ex) {
				    //ignore
				}
			    }
			    
			});
			selectFriendDialog.show();
		    }
		} catch (Exception ex) {
		    //ignore
		}
	    }

	}.execute((Void)null);
    }

    /**
     * Serializes the service's zone list with Java object serialization, posts the bytes through
     * Util.postZonesToAppEngine and shows the result. CheckinZone and everything it holds must
     * therefore be Serializable.
     */
    private void exportZones() {
	new AsyncTask<Void, Void, String>() {

	    private ProgressDialog pd;

	    @Override
	    protected void onPreExecute()  {
		try {
		    pd = ProgressDialog.show(PlacesMapActivity.this, s(R.string.lbl_please_wait), s(R.string.desc_exporting),true,true);
		} catch (Exception ex) {
		    //ignore
		}
	    }

	    @Override
	    protected String doInBackground(Void... pars) {
		String message = null;
		if (mGeoTimerService != null && mGeoTimerService.mZones != null) {
    		    try {
    			//serialize to byte array
    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
    			ObjectOutput out = new ObjectOutputStream(bos);
    			// The whole list is written as one object, so an import gets back a list of the
    			// same type.
    			out.writeObject(mGeoTimerService.mZones);
    		        byte[] zonesBytes = bos.toByteArray();
    		        out.close();
			bos.close();

    			//post to AppEngine
    			String ticket = Util.postZonesToAppEngine(zonesBytes);

    			//create message
	                if (ticket != null) {
	                    // The ticket is shown to the user, who types it on another device to
	                    // import the zones.
	                    message = getString(R.string.desc_exported) + " " + ticket;
	                } else {
	                    message = getString(R.string.desc_export_failed);
	                }
    			
    		    } catch (Exception e) {
    			message = "Error exporting zones: " + e.getMessage();
    		    }
		} else {
		    message =  "Could not access zones.";
		}
		return message;
	    }
	    
	    @Override
	    protected void onPostExecute(String message)  {
		try {
		    if (pd != null) {
			pd.dismiss();
		    }
		    
		    AlertDialog.Builder doneBuilder = new AlertDialog.Builder(PlacesMapActivity.this);
		    doneBuilder.setIcon(R.drawable.icon);
		    doneBuilder.setTitle(s(R.string.opt_export));
		    doneBuilder.setMessage(message);
		    doneBuilder.setPositiveButton(s(R.string.opt_continue),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
    			    //nothing
    			}
	            });
		    AlertDialog doneBox = doneBuilder.create();
    		    doneBox.show();
		    
		} catch (Exception ex) {
		    //ignore
		}
	    }
	}.execute((Void)null);

    }

    /**
     * Downloads a zone list by ticket and replaces the service's zones with it, then calls
     * timerSettingsChanged. Only a non-empty list replaces the zones; the message depends only on
     * whether a list came back.
     */
    private void importZones(final String ticket) {
	new AsyncTask<Void, Void, String>() {

	    private ProgressDialog pd;

	    @Override
	    protected void onPreExecute()  {
		try {
		    pd = ProgressDialog.show(PlacesMapActivity.this, s(R.string.lbl_please_wait), s(R.string.desc_importing),true,true);
		} catch (Exception ex) {
		    //ignore
		}
	    }

	    @Override
	    protected String doInBackground(Void... pars) {
		
		String message = null;
		if (mGeoTimerService != null && mGeoTimerService.mZones != null) {
		    ArrayList<CheckinZone> zones = null;
		    try {
			Downloader downloader = new Downloader();
			String url = "https://zone-sync.example/zones?id="+ticket;
			zones = downloader.downloadZones(url, getApplicationContext());
			// The service's field is replaced on this background thread.
			if (zones != null && zones.size() > 0) {
			    mGeoTimerService.mZones = zones;
			    mGeoTimerService.timerSettingsChanged();
			}
		    } catch (Exception e) {
			message =  "Error importing zones: " + e.getMessage();
			return message;
		    }
                    if (zones != null) {
                        message =  getString(R.string.desc_imported);
                    } else {
                        message =  getString(R.string.desc_import_failed);
                    }

		} else {
		   message = "Could not set zones.";
		}
		return message;
	    }
	    
	    @Override
	    protected void onPostExecute(String message)  {
		try {
		    if (pd != null) {
			pd.dismiss();
		    }
		    
		    AlertDialog.Builder doneBuilder = new AlertDialog.Builder(PlacesMapActivity.this);
		    doneBuilder.setIcon(R.drawable.icon);
		    doneBuilder.setTitle(s(R.string.opt_import));
		    doneBuilder.setMessage(message);
		    doneBuilder.setPositiveButton(s(R.string.opt_continue),new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int arg1) {
	    		    //nothing
	    		}
	            });
		    AlertDialog doneBox = doneBuilder.create();
	    	    doneBox.show();
		} catch (Exception ex) {
		    //ignore
		}
	    }
	}.execute((Void)null);
    }

	/**
	 * Always returns 0 and ignores its argument; the upgrade dialog gets its score from
	 * FriendUsingAppLoader instead.
	 */
	private int getReferralScore(int currentNumFriendsUsingApp) {
		int retval = 0;
		return retval;
	}

	/**
	 * Builds the upgrade dialog from a fresh referral query: the friends using the app, the score
	 * and a message based on key, beta status and score. Opening it clears the new-score flag and
	 * resets the button. The promotion checkbox is saved when the dialog is dismissed.
	 */
	private void loadUpgradeDialog() {
		new AsyncTask<Void, Void, String>() {

			private ProgressDialog pd;
			int score;
			List<FriendUsingApp> friendUsingAppList = null;
			FriendUsingAppLoader friendUsingAppLoader = new FriendUsingAppLoader(mFacebook, getApplicationContext());

			@Override
			protected void onPreExecute() {
				try {
					pd = ProgressDialog.show(PlacesMapActivity.this, s(R.string.lbl_please_wait), s(R.string.lbl_loading_referrals), true, true);
				} catch (Exception e) {
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				// Clearing the load time forces a fresh query instead of a cached one.
				FriendUsingAppLoader.clearFrindLoadTime(getApplicationContext());

				friendUsingAppList = friendUsingAppLoader.getFriendsUsingApp();
				score = friendUsingAppLoader.getReferralScore();
				return friendUsingAppLoader.mErr;
			}

			@Override
			protected void onPostExecute(String err) {
				try {
					if (pd != null) {
						try {
							pd.dismiss();
						} catch (Exception e) {
						}
					}
					if (err == null) {
						final Dialog upgradeDialog = new Dialog(PlacesMapActivity.this, R.style.CustomDialogTheme);
						upgradeDialog.setContentView(R.layout.upgrade_dialog);
						if (friendUsingAppList == null) {
							friendUsingAppList = new ArrayList<FriendUsingApp>();
						}
						ListView friendsUsingAppListview = (ListView) upgradeDialog.findViewById(R.id.friends_using_app_listview);
						CustomImageButton marketButton = (CustomImageButton) upgradeDialog.findViewById(R.id.market_button);
						CustomImageButton videoButton = (CustomImageButton) upgradeDialog.findViewById(R.id.video_button);
						TextView referralScoreTextView = (TextView) upgradeDialog.findViewById(R.id.referral_score_textview);
						TextView explanationTextView = (TextView) upgradeDialog.findViewById(R.id.explanation_textview);
						TextView referralTextView = (TextView) upgradeDialog.findViewById(R.id.referral_textview);
						TextView unlockTextView = (TextView) upgradeDialog.findViewById(R.id.unlock_textview);
						TextView thanksTextView = (TextView) upgradeDialog.findViewById(R.id.thanks_textview);
						TextView thanksTextViewBeta = (TextView) upgradeDialog.findViewById(R.id.thanks_textview_beta);
						TextView unlockTextViewBeta = (TextView) upgradeDialog.findViewById(R.id.unlock_textview_beta);
						final CheckBox promotionCheckbox = (CheckBox) upgradeDialog.findViewById(R.id.allow_promotion_checkbox);

						FriendsUsingAppArrayAdapter adapter = new FriendsUsingAppArrayAdapter(getApplicationContext(), friendUsingAppList);
						friendsUsingAppListview.setAdapter(adapter);

						Util.setListViewHeightBasedOnChildren(friendsUsingAppListview);
						if (adapter == null || adapter.getCount() == 0) {
							friendsUsingAppListview.setVisibility(View.GONE);
						}

						referralScoreTextView.setText(score + "");
						
						if( isBetaUser(getApplicationContext()) ) {
							explanationTextView.setText(s(R.string.desc_referral_explanation1));	
						} else {
							explanationTextView.setText(s(R.string.desc_referral_explanation2));
						}

						String message = "";
						if( ! keyInstalledAndValid(getApplicationContext()) && ! isBetaUser(getApplicationContext()) ) {
							if( score == 0 ) {
								message = getString(R.string.desc_get_friends_onboard1, 3);
							} else if( score < 3 ) {
								// Example: a score of 2 leaves 3 - 2 = 1 remaining, which uses the
								// singular "friend"; a score of 1 leaves 2 "friends".
								int remaining = 3 - score;
								String s = (remaining == 1 ? s(R.string.kw_friend) : s(R.string.kw_friends));
								message = getString(R.string.desc_get_friends_onboard2, remaining, s, 3);
							} else if( score >= 3 ) {
								SharedPreferences settings = getSharedPreferences("preferences", 0);
								String unlockedFeature = settings.getString("prefs_key_unlocked_premium_feature", null);
								
								String premiumFeatures[] = { "premium_feature_auto_checkouts", "premium_feature_favourites" };
								HashMap<String, String> descriptions = new HashMap<String, String>();

								descriptions.put("premium_feature_auto_checkouts", s(R.string.desc_auto_checkouts_unlocked));
								descriptions.put("premium_feature_favourites", s(R.string.desc_priority_places_unlocked));

								// Pick one premium feature at random the first time and remember it
								if( unlockedFeature == null ) {
									// Math.random() is below 1, so this gives 0 or 1 for the two
									// features; the range check below keeps the index valid in any
									// case. The choice is stored, so later openings show the same
									// feature.
									int r = (int)Math.floor( ( Math.random() * premiumFeatures.length ));
									if( r < 0 || r >= premiumFeatures.length ) {
										r = 0;
									}
									unlockedFeature = premiumFeatures[r];

									SharedPreferences.Editor editor = settings.edit();
									editor.putString("prefs_key_unlocked_premium_feature", unlockedFeature);
									editor.commit();
								}
								String unlockedFeatureDesc = descriptions.get(unlockedFeature);
								// A stored name with no entry in the map, such as a feature name
								// written elsewhere, falls back to a generic sentence.
								if( unlockedFeatureDesc == null ) {
									unlockedFeatureDesc = "A premium feature has now been unlocked!";
								}
								
								message = s(R.string.desc_thanks_for_spreading) + " " + unlockedFeatureDesc;
							}
						} else {
							message = "";
						}

						// Adds the sentence about friends who use the app, with a separating space
						// only when a message already exists.
						if( friendUsingAppList.size() > 0 ) {
							String s = message.equals("") ? "" : " ";
							message += s + s(R.string.desc_friends_currently_using);
						}
						referralTextView.setText(message);

						videoButton.setBitmaps(R.drawable.movie_button, 0, mIconPaddingTopBottom);
						videoButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try {
									Intent video = new Intent(Intent.ACTION_VIEW);
									video.setData(Uri.parse("http://www.youtube.com/watch?v=IDlkX5aC838"));
									startActivity(video);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

						marketButton.setBitmaps(R.drawable.upgrade_button, 0, mIconPaddingTopBottom);
						marketButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								try {
									Intent market = new Intent(Intent.ACTION_VIEW);
									market.setData(Uri.parse("market://details?id=dk.prilemex.smartplaces.key"));
									startActivity(market);
								} catch (ActivityNotFoundException e) {
								}
							}
						});

						// Four cases: key and beta, key only, beta without key, and neither; each
						// shows its own thanks or unlock text.
						if (keyInstalledAndValid(getApplicationContext())) {
							if( isBetaUser(getApplicationContext()) ) {
								thanksTextViewBeta.setVisibility(View.VISIBLE);
							} else {
								thanksTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if( isBetaUser(getApplicationContext()) ) {
								unlockTextViewBeta.setVisibility(View.VISIBLE);
							} else {
								unlockTextView.setVisibility(View.VISIBLE);	
							}
						}

						// Opening the dialog is what marks the referral news as seen.
						SharedPreferences settings = getSharedPreferences("preferences", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("prefs_key_new_referral_score", false);
						editor.commit();
						mUpgradeButton.setBitmaps(R.drawable.upgrade_button, 0, mIconPaddingTopBottom);

						promotionCheckbox.setChecked(settings.getBoolean("prefs_key_allow_promotion_in_checkin", false));

						upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								SharedPreferences settings = getSharedPreferences("preferences", 0);
								SharedPreferences.Editor editor = settings.edit();
								editor.putBoolean("prefs_key_allow_promotion_in_checkin", promotionCheckbox.isChecked());
								editor.commit();
							}
						});

						upgradeDialog.show();
					} else {
						try {
							Toast toast = Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG);
							toast.show();
						} catch(Exception e) {
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Shows a multi-line warning when the fix's accuracy is at or above 1000 m, suggesting Wi-Fi
	 * when it is off and GPS depending on whether GPS is allowed in settings and enabled on the
	 * device. Better accuracy hides the warning. It runs from afterServiceCreated and from every
	 * location broadcast, and errors are ignored.
	 */
	private void checkLocationAccuracy() {
		try {
			if( mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null ) {
				// Hides the upgrade ticker so that the two bottom tickers never show at the same
				// time.
				if( mGeoTimerService.mCurrentLocation.getAccuracy() >= LOCATION_ACCURACY_WARNING_THRESHOLD ) {
					mStatusTextBottom2.setVisibility(View.GONE);
					mStatusTextBottom.setVisibility(View.VISIBLE);
					String message = "" + s(R.string.ticker_low_location_accuracy_warning) + "\n";

					WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
					boolean wifiEnabled = true;
					if( ! wifiManager.isWifiEnabled() ) {
						message = message + s(R.string.ticker_enable_wifi_to_improve) + "\n";
						wifiEnabled = false;
					}
					
					// With GPS allowed and its provider already enabled, no GPS line is added.
					boolean gpsAllowed = getSharedPreferences("preferences", 0).getBoolean("prefs_key_allow_gps", false);
					if( gpsAllowed ) {
						LocationManager locMan = (LocationManager)getSystemService(LOCATION_SERVICE);
						LocationProvider gpsProvider = locMan.getProvider(LocationManager.GPS_PROVIDER);
					    if (gpsProvider != null) {
					    	if( ! locMan.isProviderEnabled(gpsProvider.getName()) ) {
					    		if( wifiEnabled ) {
					    			message = message + s(R.string.ticker_enable_gps_to_improve);
					    		} else {
					    			message = message + s(R.string.ticker_enable_gps_to_improve2);
					    		}
					    	}
					    }
					} else {
						if( wifiEnabled ) {
							message = message + s(R.string.ticker_allow_gps_to_improve);
						} else {
							message = message + s(R.string.ticker_allow_gps_to_improve2);
						}
					}
					mStatusTextBottom.setText(message);
				} else {
					mStatusTextBottom.setVisibility(View.GONE);
				}
			}
		} catch(Exception e) {
		}
	}

	/**
	 * A single switch: every move, resize, accept and cancel control is shown exactly while a zone
	 * is being edited. Callers set or clear mGeoTimerLongPressed before calling this.
	 */
	private void setZoneDimensionsControlVisibility() {
		int visibility = View.VISIBLE;
		if (mGeoTimerLongPressed == null) {
			visibility = View.GONE;
		}
		mMoveDownButton.setVisibility(visibility);
		mMoveUpButton.setVisibility(visibility);
		mMoveLeftButton.setVisibility(visibility);
		mMoveRightButton.setVisibility(visibility);

		mIncRadiusButton.setVisibility(visibility);
		mDecRadiusButton.setVisibility(visibility);

		mMoveAcceptButton.setVisibility(visibility);
		mMoveCancelButton.setVisibility(visibility);
	}

	/**
	 * Handles both kinds of long press. A press over an existing zone enters edit mode and saves a
	 * snapshot for cancelling; a press on empty map starts a 50 ms timer that grows a new zone. It
	 * is called on the UI thread, both from onTouchEvent and from the refresher thread through
	 * runOnUiThread.
	 */
	private void initLongPress() {
		if (mGeoTimerLongPressed != null) {
			mGeoTimerLongPressed.mIsLongPressed = true;
			mZoneJustCreated = false;
			setZoneDimensionsControlVisibility();
			mHaveLongPressed = true;
			mOldLat = mGeoTimerLongPressed.mCenterLat;
			mOldLon = mGeoTimerLongPressed.mCenterLon;
			mOldRadius = mGeoTimerLongPressed.mRadius;
		} else {
			// The growth is measured from this moment, not from the touch-down.
			mDownTime = System.currentTimeMillis();
			mLongClickTimer = new Timer();
			// Grow the new zone's radius while the press is held
			mLongClickTimer.schedule(new TimerTask() {
				public void run() {
					// The radius in pixels is elapsed ms times density divided by 20, plus 20. At
					// density 1.5 after one second: 1000 * 1.5 / 20 = 75, plus 20 gives 95 px. The
					// timer runs on its own thread, hence postInvalidate.
					mNewTimerRadius = (int) (((System.currentTimeMillis() - mDownTime) * mScreenDensity / 20.0f)) + 20;
					mMapView.postInvalidate();
				}
			}, 0, 50);
		}
	}

	/**
	 * Builds the permission list from the base set plus any extra permissions asked for in
	 * settings, and records which extras were requested so onAuthSucceed can store them as
	 * granted. It runs from onCreate, onResume and the permission prompts, and each call rebinds
	 * the login button.
	 */
	private void initLogin() {
		SharedPreferences settings = getSharedPreferences("preferences", 0);
		boolean requestPublishStream = settings.getBoolean("prefs_key_request_publish_stream", false);
		boolean requestUserPhotos = settings.getBoolean("prefs_key_request_user_photos", false);
		final ArrayList<String> permissions = new ArrayList<String>(Arrays.asList(PERMISSIONS));
		if (requestPublishStream) {
			permissions.add("publish_stream");
			mRequestedPublishStreamPermissions = true;
		} else {
			mRequestedPublishStreamPermissions = false;
		}
		if (requestUserPhotos) {
			permissions.add("user_photos");
			mRequestedPublishUserPhotosPermissions = true;
		} else {
			mRequestedPublishUserPhotosPermissions = false;
		}
		// The login button takes an array, so the list is copied into one of exact size.
		String[] permissArr = new String[permissions.size()];
		permissions.toArray(permissArr);
		mLoginButton.init(this, mFacebook, permissArr, mSessionEvents);
	}

	/**
	 * Shifts the zone by degrees and changes its radius by meters; a radius below 5 m becomes 5 m.
	 * Example: radius 6 with dr -3.4 gives 2.6, which is raised to 5.
	 */
	private void adjustZonePlacement(CheckinZone zone, double dx, double dy, double dr) {
		if (zone != null && mMapView != null) {
			zone.mCenterLat += dy;
			zone.mCenterLon += dx;
			zone.mRadius += dr;
			if (zone.mRadius < 5) {
				zone.mRadius = 5;
			}
			mMapView.postInvalidate();
		}
	}

	/**
	 * True only when the user has never been warned and at least one zone exists. Any exception
	 * counts as false.
	 */
	private boolean shouldWarnUserAboutAutoCheckins() {
		boolean haveWarnedUser = true;
		try {
			// Check prefs if we have warned user
			haveWarnedUser = getSharedPreferences("preferences", 0).getBoolean("prefs_key_warned_user_about_auto_checkin", false);
			// Check if there are active zones
			if (!haveWarnedUser && mGeoTimerService != null && mGeoTimerService.mZones != null && mGeoTimerService.mZones.size() > 0) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * The flag is written before the dialog is shown, so the warning appears once even if the
	 * dialog is cancelled. OK finishes the activity; Change stays on the map.
	 */
	private void warnUserAboutAutoCheckins() {
		try {
			SharedPreferences settings = getSharedPreferences("preferences", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("prefs_key_warned_user_about_auto_checkin", true);
			editor.commit();

			AlertDialog.Builder warnAdb = new AlertDialog.Builder(PlacesMapActivity.this);
			warnAdb.setIcon(R.drawable.icon);
			warnAdb.setTitle(s(R.string.lbl_auto_checkin_active_warning));
			String message = s(R.string.desc_auto_checkin_active_warning);
			warnAdb.setMessage(message);
			warnAdb.setPositiveButton(s(R.string.opt_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					finish();
				}
			});
			warnAdb.setNegativeButton(s(R.string.opt_change), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
				}
			});
			Dialog warnDialog = null;
			warnDialog = warnAdb.create();
			warnDialog.setCancelable(true);
			warnDialog.show();
		} catch (Exception e1) {
		}
	}

	/**
	 * Devices below SDK 5 lack onBackPressed, so there the back key is handled here while the edit
	 * controls are visible. A repeat count of 0 ignores auto-repeat from a held key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;
		if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0
				&& mMoveAcceptButton.getVisibility() == View.VISIBLE) {
			doCancelOnBack();
			retval = true;
		} else {
			retval = super.onKeyDown(keyCode, event);
		}
		return retval;
	}

	@Override
	public void onBackPressed() {
		// Back first leaves zone editing or set-location mode, then gives the one-time
		// auto-check-in warning, and only after that finishes the activity.
		if( mMoveAcceptButton.getVisibility() == View.VISIBLE ) {
			doCancelOnBack();
		} else if (shouldWarnUserAboutAutoCheckins()) {
			warnUserAboutAutoCheckins();	
		} else {
			finish();
		}
	}
	
	/**
	 * Closes the set-location controls if they are open, then deselects the zone. An edited zone
	 * goes back to the position and radius it had before the edit; a just-created one has none. The
	 * field is cleared before the visibility update so that the edit controls are hidden.
	 */
	private void doCancelOnBack() {
		if( mSetLocationTextView.getVisibility() == View.VISIBLE ) {
			toggleSetLocationControls();
		}
		if (mGeoTimerLongPressed != null) {
			if (!mZoneJustCreated) {
				mGeoTimerLongPressed.mCenterLat = mOldLat;
				mGeoTimerLongPressed.mCenterLon = mOldLon;
				mGeoTimerLongPressed.mRadius = mOldRadius;
			}
			mGeoTimerLongPressed.mIsLongPressed = false;
			// Dropping the cached places makes the zone dialog load places again for the zone's
			// position.
			mGeoTimerLongPressed.mPlaceList = null;
		}
		mGeoTimerLongPressed = null;
		mZoneJustCreated = false;
		setZoneDimensionsControlVisibility();
	}

	/**
	 * The order here: layout and saved preferences, screen density and button bitmaps, click
	 * listeners, the Facebook object and login, the monitoring radius, overlay bitmaps with one
	 * retry on out-of-memory, the overlay and zoom controls, the first-run disclaimer, restored
	 * selection state, the session and its listeners, the feedback form, the upgrade ticker and
	 * localized interval labels. The service is bound later, from onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("...................", "in onCreate()...");

		setContentView(R.layout.main);
		SharedPreferences settings = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		// Set before any list of places is sorted in this process.
		Place.mSortByName = settings.getBoolean("prefs_key_sort_places_by_name", false);
		Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Used for all paddings, stroke widths, font sizes and the long-press distance.
		mScreenDensity = metrics.density;
		
		mIconPaddingTopBottom = (int) (9.0f * mScreenDensity);
		mIconPaddingTopBottomSmall = (int) (7.0f * mScreenDensity);

		// Menu buttons:
		mHomeButton = (Button) findViewById(R.id.buttonHome);
		mCheckinButton = (CustomImageButton) findViewById(R.id.checkinButton);
		mCheckinButton.setBitmaps(R.drawable.checkin_button, (int) (5.0f * mScreenDensity), mIconPaddingTopBottom);
		mHelpButton = (CustomImageButton) findViewById(R.id.aboutButton);
		mHelpButton.setBitmaps(R.drawable.help_button, 0, mIconPaddingTopBottom);
		mUpgradeButton = (CustomImageButton) findViewById(R.id.upgradeButton);
		mUpgradeButton.setBitmaps(R.drawable.upgrade_button, 0, mIconPaddingTopBottom);
		mZonesButton = (CustomImageButton) findViewById(R.id.buttonZones);
		mZonesButton.setBitmaps(R.drawable.zones_button, (int) (5.0f * mScreenDensity), mIconPaddingTopBottom);
		mNotificationsButton = (Button) findViewById(R.id.buttonNotifications);
		mMoveRightButton = (CustomImageButton) findViewById(R.id.moveRightButton);
		mMoveRightButton.setBitmaps(R.drawable.right_button, 0, mIconPaddingTopBottom);
		mMoveLeftButton = (CustomImageButton) findViewById(R.id.moveLeftButton);
		mMoveLeftButton.setBitmaps(R.drawable.left_button, 0, mIconPaddingTopBottom);
		mMoveUpButton = (CustomImageButton) findViewById(R.id.moveUpButton);
		mMoveUpButton.setBitmaps(R.drawable.up_button, 0, mIconPaddingTopBottom);
		mMoveDownButton = (CustomImageButton) findViewById(R.id.moveDownButton);
		mMoveDownButton.setBitmaps(R.drawable.down_button, 0, mIconPaddingTopBottom);
		mIncRadiusButton = (CustomImageButton) findViewById(R.id.incRadiusButton);
		mIncRadiusButton.setBitmaps(R.drawable.add_place_button, 0, mIconPaddingTopBottom);
		mDecRadiusButton = (CustomImageButton) findViewById(R.id.decRadiusButton);
		mDecRadiusButton.setBitmaps(R.drawable.minus_button, 0, mIconPaddingTopBottom);
		mMoveAcceptButton = (CustomImageButton) findViewById(R.id.moveAcceptButton);
		mMoveAcceptButton.setBitmaps(R.drawable.check_button, 0, mIconPaddingTopBottom);
		mMoveCancelButton = (CustomImageButton) findViewById(R.id.moveCancelButton);
		mMoveCancelButton.setBitmaps(R.drawable.exit_on_checkin_button_enabled, 0, mIconPaddingTopBottom);
		mCheckoutButton = (CustomImageButton) findViewById(R.id.checkoutButton);
		mCheckoutButton.setBitmaps(R.drawable.exit_on_checkin_button_enabled, (int) (5.0f * mScreenDensity), mIconPaddingTopBottom);
		mMapView = (MapView) findViewById(R.id.mapView);
		// The map follows the stored satellite setting from the start; the settings dialog can
		// change it later.
		boolean satellite = settings.getBoolean("prefs_key_map_sattelite", false);
		mMapView.setSatellite(satellite);

		mAdView = (AdView) this.findViewById(R.id.ad);
		mLoginFailedQuestionsView = findViewById(R.id.login_cancelled_questions_layout);

		mHomeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToCurrentLocation();
			}
		});

		mCheckinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a location, or with accuracy worse than 150 m, the user is offered to
				// set the location by hand: Yes enters set-location mode, No opens the check-in
				// dialog anyway. The service must be bound, because it is dereferenced here.
				if (mGeoTimerService.mCurrentLocation == null || mGeoTimerService.mCurrentLocation.getAccuracy() > 150) {
					final AlertDialog.Builder setLocationAdb = new AlertDialog.Builder(PlacesMapActivity.this);
					setLocationAdb.setIcon(R.drawable.icon);
					setLocationAdb.setTitle(getString(R.string.lbl_set_location));
					String message;
					
					WifiManager wifiManager = (WifiManager) PlacesMapActivity.this.getSystemService(Context.WIFI_SERVICE);
					if (!wifiManager.isWifiEnabled())
						message = getString(R.string.desc_set_location1);
					else
						message = getString(R.string.desc_set_location2);

					setLocationAdb.setMessage(message);
					setLocationAdb.setPositiveButton(getString(R.string.opt_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							initSetLocation();
						}
					});
					setLocationAdb.setNegativeButton(getString(R.string.opt_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							showDialog(DIALOG_CHECKIN_ID);
						}
					});
					try {
						final Dialog reloginDialog = setLocationAdb.create();
						reloginDialog.setCancelable(true);
						reloginDialog.show();
					} catch (Exception e) {}
				} else 
					showDialog(DIALOG_CHECKIN_ID);
			}
		});

		mNotificationsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialogSafe(DIALOG_NOTIFICATIONS_ID);
			}
		});

		mZonesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ArrayList.clone is shallow: dialog 1 gets its own list to index into, while the
				// zone objects in it are shared with the service.
				mPotentialGeoTimersClicked = (ArrayList<CheckinZone>) mGeoTimerService.mZones.clone();
				showDialogSafe(DIALOG_TIMER_SELECTION_ID);
			}
		});

		mHelpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialogSafe(DIALOG_HELP_ID);
			}
		});

		mUpgradeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mStatusTextBottom2.setVisibility(View.GONE);
				loadUpgradeDialog();				
			}
		});
		
		mMoveDownButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each arrow converts its pixel step at the current zoom into degrees and negates
				// it for down and left. The arrows are visible only while mGeoTimerLongPressed is
				// set.
				double deltaY = -1.0 * pixelsToLatOrLon(MOVE_NUM_PIXELS_Y, mMapView, mGeoTimerLongPressed.mCenterLat, true);
				adjustZonePlacement(mGeoTimerLongPressed, 0.0, deltaY, 0.0);
			}
		});

		mMoveUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double deltaY = pixelsToLatOrLon(MOVE_NUM_PIXELS_Y, mMapView, mGeoTimerLongPressed.mCenterLat, true);
				adjustZonePlacement(mGeoTimerLongPressed, 0.0, deltaY, 0.0);
			}
		});

		mMoveRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double deltaX = pixelsToLatOrLon(MOVE_NUM_PIXELS_X, mMapView, mGeoTimerLongPressed.mCenterLat, false);
				adjustZonePlacement(mGeoTimerLongPressed, deltaX, 0.0, 0.0);
			}
		});

		mMoveLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double deltaX = -1.0 * pixelsToLatOrLon(MOVE_NUM_PIXELS_X, mMapView, mGeoTimerLongPressed.mCenterLat, false);
				adjustZonePlacement(mGeoTimerLongPressed, deltaX, 0.0, 0.0);
			}
		});

		mIncRadiusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The radius changes by the ground distance of 3 screen pixels, in meters.
				double deltaR = pixelsToMeters(3, mMapView, mGeoTimerLongPressed.mCenterLat, true);
				adjustZonePlacement(mGeoTimerLongPressed, 0.0, 0.0, deltaR);
			}
		});

		mDecRadiusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double deltaR = -1.0 * pixelsToMeters(3, mMapView, mGeoTimerLongPressed.mCenterLat, true);
				adjustZonePlacement(mGeoTimerLongPressed, 0.0, 0.0, deltaR);
			}
		});

		// In set-location mode, Accept leaves that mode and tells the service. In zone editing it
		// ends the edit, drops the cached places, tells the service, and opens the details dialog
		// for a zone that was just created. Both fields are then cleared and the controls hidden.
		mMoveAcceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSetLocationTextView.getVisibility()== View.VISIBLE) {
					toggleSetLocationControls();
					if (mGeoTimerService != null)
						mGeoTimerService.timerSettingsChanged();
				}
				else if (mGeoTimerLongPressed != null) {
					mGeoTimerLongPressed.mIsLongPressed = false;
					mGeoTimerLongPressed.mPlaceList = null;
					if (mGeoTimerService != null)
						mGeoTimerService.timerSettingsChanged();
					// mGeoTimerClicked is set before showing dialog 0, because that dialog reads
					// it when it is built.
					if (mZoneJustCreated) {
						mGeoTimerClicked = mGeoTimerLongPressed;
						showDialogSafe(DIALOG_TIMER_DETAILS_ID);
					}
				}
				mGeoTimerLongPressed = null;
				mZoneJustCreated = false;
				setZoneDimensionsControlVisibility();
			}
		});

		// In set-location mode, Cancel restores the saved real location. In zone editing, unlike
		// back, it does not restore the old position: it asks whether to delete the zone, whether
		// the zone is new or existing.
		mMoveCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSetLocationTextView.getVisibility()== View.VISIBLE && mGeoTimerService != null) {
					toggleSetLocationControls();
					if (mOriginalLocation != null) {
						mGeoTimerService.mCurrentLocation = mOriginalLocation;
					}
				}
				else if (mGeoTimerLongPressed != null) {
					mGeoTimerClicked = mGeoTimerLongPressed;
					showDialogSafe(DIALOG_TIMER_DELETE_ID);
					mGeoTimerLongPressed.mIsLongPressed = false;
					mGeoTimerLongPressed.mPlaceList = null;
				}
				mGeoTimerLongPressed = null;
				mZoneJustCreated = false;
				setZoneDimensionsControlVisibility();
			}
		});

		// Without the publish permission, the user is offered to log in again with it. Otherwise
		// the check-in chosen on the map is checked out and the button is hidden.
		mCheckoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
				boolean havePublishStreamPermission = settings.getBoolean("prefs_key_have_publish_stream", false);
				if (!havePublishStreamPermission) {
					final AlertDialog.Builder reloginAdb = new AlertDialog.Builder(PlacesMapActivity.this);
					reloginAdb.setIcon(R.drawable.icon);
					reloginAdb.setTitle(s(R.string.lbl_permission_needed));
					reloginAdb.setMessage(s(R.string.desc_permission_needed_post));
					reloginAdb.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() {
						// Yes stores the request and rebuilds the login with publish_stream. The
						// permission only counts after the next successful login sets the granted
						// flag.
						public void onClick(DialogInterface dialog, int arg1) {
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("prefs_key_request_publish_stream", true);
							editor.commit();
							initLogin();
							try {
								Toast toast = Toast.makeText(getApplicationContext(), s(R.string.toast_logout_login), Toast.LENGTH_LONG);
								toast.show();
							} catch (Exception e) {
							}
						}
					});
					reloginAdb.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {

						}
					});
					try {
						final Dialog reloginDialog = reloginAdb.create();
						// Not cancelable, so the user has to answer Yes or No.
						reloginDialog.setCancelable(false);
						reloginDialog.show();
					} catch (Exception e) {}
				}
				else if (mCheckinClicked != null) {
					checkout(mCheckinClicked);
					mCheckoutButton.setVisibility(View.GONE);
				}
			}
		});

		// Log in form:
		mLoginButton = (LoginButton) findViewById(R.id.login);
		mRecommendStayingLoggedInText = (TextView) findViewById(R.id.advice_not_to_log_out_textview);
		mStatusText = (TextView) findViewById(R.id.txt);
		mStatusText2 = (TextView) findViewById(R.id.txt2);
		mStatusTextBottom = (TextView) findViewById(R.id.txt_bottom);
		mStatusTextBottom2 = (TextView) findViewById(R.id.txt_bottom2);
		mStatusTextError = (TextView) findViewById(R.id.txt_bottom_error);
		mStatusText.setSelected(true);
		mStatusText2.setSelected(true);
		mStatusTextBottom.setSelected(true);
		mStatusTextBottom2.setSelected(true);
		mStatusTextError.setSelected(true);

		// Initialize Facebook:
		String appId = Util
				.getAppID(this.getApplicationContext());
		// Created before SessionStore.restore below loads any saved session into it.
		mFacebook = new Facebook(appId);
		mFacebook.mToastMessage = s(R.string.toast_access_my_data_any_time);

		mSetLocationTextView = (TextView) findViewById(R.id.setLocationTextView);

		// Listener opening dialog with list of checkins if there are any checkins
		View.OnClickListener statusTextOnClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				if (mCheckinsList != null && mCheckinsList.size() > 0)
					showDialogSafe(DIALOG_CHECKINS_LIST_ID);
			}
		};

		mStatusText.setOnClickListener(statusTextOnClickListener);
		mStatusText2.setOnClickListener(statusTextOnClickListener);

		// Hidden until afterServiceCreated finds an error to report.
		mStatusTextError.setVisibility(View.GONE);

		mStatusTextError.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					showDialogSafe(DIALOG_SERVICE_ERROR_MESSAGE_ID);
				} catch (Exception e) {
				}
			}
		});

		// Runs before any permission request flags are known from dialogs, so it reads them from
		// the preferences.
		initLogin();
		// The radius must be set before the first check-in load, which uses mMonitoringRadius.
		updateMonitoringRadius(getApplicationContext());

		// Take scaling into account for screen height and width relevant code:
		mLongPressMaxDistPow2 = LONGPRESS_MAXDIST * LONGPRESS_MAXDIST * mScreenDensity * mScreenDensity;

		// Measure the width of a time string at font size 20.
		String timeStr = "00:00:00";
		// This text size and anti-aliasing stay on mPaint for the overlay; the draw methods set
		// their own colors, styles and alpha but never a text size.
		mPaint.setTextSize(20);
		mPaint.setAntiAlias(true);
		mTimeTextWidthAtFontSize20 = mPaint.measureText(timeStr);
		// Each bitmap is decoded and scaled (the scaling recycles the original). On
		// OutOfMemoryError it runs gc, waits 500 ms and tries once more; a second failure shows
		// the out-of-memory dialog.
		try {
			mPlaceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.place);
			mPlaceBitmap = scaleBitmap(mPlaceBitmap, 0.7f);
			mPlaceDotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.place_dot);
			mPlaceDotBitmap = scaleBitmap(mPlaceDotBitmap, 0.55f);
			mCurrentLocationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.current_location);
			mCurrentLocationBitmap = scaleBitmap(mCurrentLocationBitmap, 0.65f);
		} catch (OutOfMemoryError err) {
			System.gc();
			try {
				Thread.sleep(500);
				mPlaceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.place);
				mPlaceBitmap = scaleBitmap(mPlaceBitmap, 0.7f);
				mPlaceDotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.place_dot);
				mPlaceDotBitmap = scaleBitmap(mPlaceDotBitmap, 0.55f);
				mCurrentLocationBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.current_location);
				mCurrentLocationBitmap = scaleBitmap(mCurrentLocationBitmap, 0.65f);
			} catch (InterruptedException e1) {

			} catch (OutOfMemoryError err2) {
				FlurryAgent.onError("default", "[" + AutoCheckinService.mTrackingNumber + "] OutOfMem in activity oncreate.", PlacesMapActivity.class.getName());
				showDialogSafe(DIALOG_OUT_OF_MEMORY_ID);
			}
		}

		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);

		MapOverlay mapOverlay = new MapOverlay();
		List<Overlay> listOfOverlays = mMapView.getOverlays();
		// Clearing the overlay list leaves MapOverlay as the only overlay that draws and receives
		// touches.
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);

		mZoomControls = ((ZoomControls) findViewById(R.id.zoomcontrols));
		mZoomControls.setOnZoomInClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Zoom in
				try {
					// Zooming in only forces a gc on out-of-memory; zooming out also waits a
					// second and reports if that fails too.
					mMapView.getController().zoomIn();
					mMapView.invalidate();
				} catch (OutOfMemoryError err) {
					System.gc();
				}
			}
		});

		mZoomControls.setOnZoomOutClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Zoom out
				try {
					mMapView.getController().zoomOut();
				} catch (OutOfMemoryError err) {
					try {
						System.gc();
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						// Move on
					} catch (OutOfMemoryError err2) {
						FlurryAgent.onError("default", "Out of memory while zooming out -- gc() failed.", PlacesMapActivity.class.getName());
						mStatusText.setText("The phone is low on memory; zoom cancelled. Perhaps try closing other apps?");
					}
				}
				mMapView.invalidate();
			}
		});

		mMapView.invalidate();

		// Shown until the user accepts. The same branch writes Integer.MAX_VALUE as the timer
		// limit, so every install that reaches it gets that limit.
		if (settings.getBoolean("prefs_key_disclaimer_not_shown", true)) {
			showDialogSafe(DIALOG_DISCLAIMER_ID);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("pref_key_num_timers", Integer.MAX_VALUE);
			editor.commit();
		}
		// The default of 3 applies only when the limit has never been written.
		mMaxTimersInFreeVersion = settings.getInt("pref_key_num_timers", 3);

		// Restores the two selection fields under the keys that onSaveInstanceState used.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			mGeoTimerClicked = (CheckinZone) savedInstanceState.getSerializable("geo_timer_clicked");
			mPotentialGeoTimersClicked = (ArrayList<CheckinZone>) savedInstanceState.getSerializable("potential_geo_timers_clicked");
		}

		SessionStore.restore(mFacebook, this);
		// Listeners are added after the session has been restored.
		mSessionEvents.addAuthListener(new SampleAuthListener());
		mSessionEvents.addLogoutListener(new SampleLogoutListener());

		// Feedback dialog elements.
		final RadioButton dislikeEnterPasswordRadio = (RadioButton) findViewById(R.id.disklike_enter_password_option);
		final RadioButton dislikePermissionsRadio = (RadioButton) findViewById(R.id.dislike_permissions_option);
		final RadioButton errorOccurredRadio = (RadioButton) findViewById(R.id.error_occurred_option);
		final EditText commentsEditText = (EditText) findViewById(R.id.comments_edit_text);
		final Button submitButton = (Button) findViewById(R.id.submit_button);
		final TextView thankYouTextView = (TextView) findViewById(R.id.thank_you_textview);

		// Sends the chosen option and any comment as Flurry events, then swaps the submit button
		// for a thank-you text and hides the ad.
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String flurryEvent = "(no option chosen)";

				if (dislikeEnterPasswordRadio.isChecked()) {
					flurryEvent = "dislike entering passwd or username";
				} else if (dislikePermissionsRadio.isChecked()) {
					flurryEvent = "dislike permissions";
				} else if (errorOccurredRadio.isChecked()) {
					boolean installedFBApp = getFacebookAppVersionCode(getApplicationContext()) >= MIN_FACEBOOK_APP_VERSION_CODE;
					flurryEvent = "error occurred. En: " + isUserLanguageEnglish() + " FBApp: " + installedFBApp;
				}

				FlurryAgent.onEvent("Feedback: " + flurryEvent);
				if (!commentsEditText.getText().toString().equals("")) {
					FlurryAgent.onEvent("Comment: " + commentsEditText.getText().toString());
				}
				FlurryAgent.onEvent("Sent user feedback...");
				submitButton.setVisibility(View.GONE);
				thankYouTextView.setVisibility(View.VISIBLE);
				mAdView.setVisibility(View.GONE);
			}
		});

		long timeOfUpgradeRequest = settings.getLong("prefs_key_last_time_shown_upgrade_ticker", 0);
		if (timeOfUpgradeRequest == 0) {
			// On the first run the last-shown time is set 70 hours (252,000,000 ms) in the past,
			// so the 72-hour gap is reached about two hours later.
			timeOfUpgradeRequest = System.currentTimeMillis() - (70 * 60 * 1000 * 60);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("prefs_key_last_time_shown_upgrade_ticker", timeOfUpgradeRequest);
			editor.commit();
		}

		long timeSinceUpgradeRequest = System.currentTimeMillis() - timeOfUpgradeRequest;

		boolean isLoggedIn = false;
		if (mFacebook != null && mFacebook.isSessionValid())
			isLoggedIn = true;

		// The ticker needs at least three days since it was last shown, the bottom ticker hidden
		// and a valid session; the next line also excludes key owners and beta users.
		boolean timeForUpgradeRequest = (timeSinceUpgradeRequest >= MIN_TIME_BETWEEN_SHOW_UPGRADE_TICKER && mStatusTextBottom.getVisibility() != View.VISIBLE && (isLoggedIn)) ? true : false;

		if (timeForUpgradeRequest && !keyInstalled(getApplicationContext()) && !isBetaUser(getApplicationContext())) {
			mStatusTextBottom2.setVisibility(View.VISIBLE);
			// Math.random() is above 0.2 about 80% of the time, so the premium text is shown about
			// four times as often as the friends text.
			if (Math.random() > 0.2)
				mStatusTextBottom2.setText(s(R.string.ticker_know_about_cool_premium));
			else
				mStatusTextBottom2.setText(s(R.string.ticker_know_which_friends_using));
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("prefs_key_last_time_shown_upgrade_ticker", System.currentTimeMillis());
			editor.commit();
		}

		// The same order as the English defaults, so a saved index keeps its meaning.
		mAlarmManagerIntervalDescriptions = new String[] {
				getString(R.string.kw_never),
				"15 " + getString(R.string.lbl_minutes_abbr),
				"30 " + getString(R.string.lbl_minutes_abbr),
				"1 " + getString(R.string.lbl_hour_abbr),
				"2 " + getString(R.string.lbl_hours_abbr),
				"6 " + getString(R.string.lbl_hours_abbr)};
	}

	/**
	 * MapActivity requires this; no route is ever shown.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Keeps the newest intent so onResume reads its widget extra instead of the one from the
	 * original launch.
	 */
	public void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Errors are caught as well as exceptions, so a failure while tearing down the ad view
		// cannot crash the activity's destruction.
		try {
			mAdView.destroy();
		} catch (Exception e) {
		} catch (Error e) {
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d("...................", "in onResume()...");

		// Dismiss the checkin dialog if it is open
		if (mCheckinDialog != null) {
			// A check-in dialog left over from before the pause is closed. After a photo,
			// afterServiceCreated opens a new one because onActivityResult has set mHaveTakenPhoto
			// by then.
			try {
				mCheckinDialog.dismiss();
			} catch (Exception e) { }
		}
		
		// The extra is removed after reading, so a later resume with the same intent does not open
		// the dialog again.
		mOpenCheckinDialogOnLaunch = getIntent().getBooleanExtra("dk.michfaeldavid.geotimer.WidgetOpenCheckinDialogOnLaunch", false);
		getIntent().removeExtra("dk.michfaeldavid.geotimer.WidgetOpenCheckinDialogOnLaunch");
		// Clearing this lets touch handling start again even if a zone was created just before the
		// pause.
		mZoneJustCreated = false;
		
		SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		
		// Cleared before the refresher thread is woken, otherwise the thread would go straight
		// back to waiting.
		mIsPaused = false;
		
		// Start the place refresher thread, or wake it up if it is already running
		if (!mPlaceRefresherThread.isAlive()) {
			// start is called only while the thread is not alive, because a Thread cannot be
			// started twice.
			mPlaceRefresherThread.start();
		} else {
			synchronized(mPlaceRefresherThread) {
				mPlaceRefresherThread.notify();
			}
		}
		
		// Logout...
		Boolean userLoggedOutByFacebook = settings.getBoolean("prefs_key_user_logged_out_by_facebook", false);
		// Either flag means a logout was forced: both are cleared, the stored session is wiped and
		// reloaded (now empty) into mFacebook, and the service is stopped.
		Boolean userLoggedOutByFacebook2 = settings.getBoolean("prefs_key_user_logged_out_by_facebook2", false);
		if ( userLoggedOutByFacebook || userLoggedOutByFacebook2 ) {
			SharedPreferences.Editor editor;
			
			editor = settings.edit();
			editor.putBoolean("prefs_key_user_logged_out_by_facebook", false);
			editor.putBoolean("prefs_key_user_logged_out_by_facebook2", false);
			editor.commit();
			
			SessionStore.clear(getApplicationContext());
			SessionStore.restore(mFacebook, getApplicationContext());

			try { stopService(new Intent(this, AutoCheckinService.class)); } catch (Exception e2) {}

			mStatusText.setText(s(R.string.ticker_you_have_been_logged_out));
		} else {
			// Otherwise the ticker shows, in this order: a stored login error, a welcome text when
			// there is no session, or the loading text.
			if (mErr != null) {
				mStatusText.setText(mErr);
			} else if (!mFacebook.isSessionValid()) {
				mStatusText.setText(s(R.string.ticker_welcome_please_login));
			} else {
				mStatusText.setText(s(R.string.ticker_loading_nearby_checkins));
			}
		}
		
		mLoginButton.updateLabel();

		// Rebuilt on every resume so that permission requests stored since the last login are
		// included.
		initLogin();
		// Resets the controls to the logged-in or logged-out state and hides any edit controls.
		setViewState();
		mStatusText2.setVisibility(View.GONE);

		// Either runs the licence check or starts and binds the service; with a check, the service
		// starts when the licence result comes back.
		initLicenceCheckAndService();

		registerReceiver(receiver, new IntentFilter("dk.prilemex.smartplaces.LocationUpdateEvent"));

		// Decided on every resume, because rating, the key or the login-question view may have
		// changed meanwhile.
		if (showAds()) {
			mAdView.setVisibility(View.VISIBLE);
						
			mAdView.loadAd(new AdRequest());
		} else {
			mAdView.setVisibility(View.GONE);
		}
		
		mMapView.invalidate();
		
		mRecommendStayingLoggedInText.setVisibility(View.GONE);
		
		{
			// Defaults to true, so the check runs only after some earlier state stored false. Once
			// a Facebook app at or above the minimum version is found, it logs the event, stores
			// true and shows a toast.
			boolean facebookInstalledLastTime = settings.getBoolean("prefs_key_facebook_installed_last_time", true);
			if (!facebookInstalledLastTime) {
				boolean facebookInstalledNow = getFacebookAppVersionCode(getApplicationContext()) >= MIN_FACEBOOK_APP_VERSION_CODE;
				
				if (facebookInstalledNow) {
					FlurryAgent.onEvent("User installed or upgraded facebook. En: " + isUserLanguageEnglish());
					SharedPreferences.Editor editor;
					editor = settings.edit();
					editor.putBoolean("prefs_key_facebook_installed_last_time", true);
					editor.commit();
					
					try {
						Toast toast = Toast.makeText(getApplicationContext(), "Detected up-to-date Facebook app!", Toast.LENGTH_LONG);
						toast.show();
					} catch (Exception e) { }
				}
				
			}
		}
		
		// Any set-location mode open before the pause is no longer visible after resuming.
		mSetLocationTextView.setVisibility(View.GONE);
	}

	/**
	 * Decides between a licence check and starting the service. Only one of them runs, and neither
	 * runs while mDontCheckLicence is set.
	 */
	private void initLicenceCheckAndService() {
		Log.d("...................", "in initLicenceCheckAndService...");

		SharedPreferences.Editor editor;
		SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);

		// Check license

		long lastCheckTime = settings.getLong("prefs_key_last_licence_check_time", 0);
		// Math.abs also triggers a check when the clock has moved backwards. The interval is
		// 1000*60*15 = 900,000 ms.
		long lastCheckTimeDelta = Math.abs(lastCheckTime - System.currentTimeMillis());
		if (keyInstalled(getApplicationContext()) && lastCheckTimeDelta > (1000*60*15) && !mDontCheckLicence) {
			Log.d("...................", "in initLicenceCheckAndService, starting licene check...");
			// A random value from 0 to Integer.MAX_VALUE - 1, stored so the reply can be compared
			// with it.
			final int rnd = (int)Math.floor(Math.random() * (Integer.MAX_VALUE));
			editor = settings.edit();
			editor.putLong("prefs_key_last_licence_check_time", System.currentTimeMillis());
			editor.putInt("prefs_key_licence_request_nonce", rnd);
			editor.commit();
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("dk.prilemex.smartplaces.key", "dk.prilemex.smartplaces.key.CheckLicenceActivity"));
			intent.putExtra("19813", rnd);
			// The result arrives in onActivityResult under request code 1981, which starts the
			// service.
			startActivityForResult(intent, 1981);
		} else if (!mDontCheckLicence) {
			Log.d("...................", "in initLicenceCheckAndService, starting service if logged in...");
			// No need to check license we just start service instead
			startServiceIfLoggedIn();
		}
		
		// Cleared here, so only the single resume right after a licence reply is skipped.
		mDontCheckLicence = false;
	}
	
	/**
	 * Paired with onEndSession in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private boolean showAds() {
		SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		final boolean hasRated = settings.getBoolean("prefs_key_has_rated", false);
		final boolean offerAdFreeOnRating = settings.getBoolean("prefs_key_offer_ad_free_on_rating", true);
		final boolean showingQuestions = mLoginFailedQuestionsView.getVisibility() == View.VISIBLE;
		// Ads are shown unless the user has rated while the ad-free offer holds, a valid key is
		// installed, or the login-question form is visible. Example: rated with the offer at its
		// default true means no ads.
		return (!hasRated || !offerAdFreeOnRating) && !keyInstalledAndValid(getApplicationContext()) && !showingQuestions;
	}

	private void startServiceIfLoggedIn() {
		Log.d("...................", "in startServiceIfLoggedIn...");

		// Nothing happens without a valid session, so a logged-out user never starts the service
		// from here.
		if (mFacebook != null && mFacebook.isSessionValid()) {
			Log.d("...........", "Starting service....!");

			final Intent intent = new Intent(this, AutoCheckinService.class);
			final Intent intent2 = new Intent(this, AutoCheckinService.class);
			intent.putExtra("intent_extra_service_keep_alive", true);
			intent2.putExtra("intent_extra_service_keep_alive", true);
				
			// Each intent gets an action ending in the current time, so successive calls use
			// intents that differ in their action.
			intent.setAction(getApplicationContext().getPackageName() + "." + System.currentTimeMillis());
			intent2.setAction(getApplicationContext().getPackageName() + "." + System.currentTimeMillis());
			
			// Starting keeps the service running after unbinding; binding delivers it to
			// onService.
			startService(intent);
			bindService(intent2, onService, BIND_AUTO_CREATE);
		}
	}

	private void unbind() {
		Log.d(".........", "In PlacesMapActivity.unbind()...");

		try {
			if (mGeoTimerService != null) {
				mGeoTimerService.onUnbindFix();
			}
			
			// unbindService throws when nothing is bound; that exception is ignored.
			unbindService(onService);
		} catch (Exception e) {
		}
	}

	private void setViewState() {
		// Everything except the login form and the status texts depends on whether the session is
		// valid.
		final int state = mFacebook.isSessionValid() ? View.VISIBLE : View.GONE;
		mCheckinButton.setVisibility(state);
		mZonesButton.setVisibility(state);
		mMapView.setVisibility(state);
		mZoomControls.setVisibility(state);
		mUpgradeButton.setVisibility(state);
		mStatusText2.setVisibility(View.GONE);
		mStatusTextBottom.setVisibility(View.GONE);

		if (mFacebook.isSessionValid()) {
			mLoginFailedQuestionsView.setVisibility(View.GONE);
		}
		
		// The feedback form and the ad never show together.
		if (mLoginFailedQuestionsView.getVisibility() == View.VISIBLE) {
			mAdView.setVisibility(View.GONE);
		}
		
		// Edit, move and checkout controls always start hidden.
		mCheckoutButton.setVisibility(View.GONE);
		mMoveUpButton.setVisibility(View.GONE);
		mMoveDownButton.setVisibility(View.GONE);
		mMoveLeftButton.setVisibility(View.GONE);
		mMoveRightButton.setVisibility(View.GONE);
		
		mIncRadiusButton.setVisibility(View.GONE);
		mDecRadiusButton.setVisibility(View.GONE);
		mMoveAcceptButton.setVisibility(View.GONE);
		mMoveCancelButton.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Set first, so the refresher thread and the place-search loop stop doing work.
		mIsPaused = true;

		try {
			// Make sure to recycle bitmaps
			if (mGeoTimerService != null && mGeoTimerService.mCheckinNotificationManager != null && mGeoTimerService.mCheckinNotificationManager.mCheckinLoader != null && mGeoTimerService.mZones != null) {
				// The loader's cached check-in bitmaps are recycled and set to null; drawCheckins
				// skips check-ins without a bitmap until they are loaded again.
				final List<Checkin> checkins = mGeoTimerService.mCheckinNotificationManager.mCheckinLoader.mLastLoadedCheckins;
				int i;
				for (i = 0; i < checkins.size(); i++) {
					Checkin checkin = checkins.get(i);
					if (checkin.mBitmap != null) {
						checkin.mBitmap.recycle();
						checkin.mBitmap = null;
					}
				}
				
				// Ends any long-press highlight on the zones.
				for (i = 0; i < mGeoTimerService.mZones.size(); i++) {
					mGeoTimerService.mZones.get(i).mIsLongPressed = false;
				}
			}
			// Everything from the bitmaps to the photo cleanup shares one try, so an exception,
			// for example from unregistering, skips the steps after it.
			unregisterReceiver(receiver);
			
			SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("prefs_key_user_logged_out_by_facebook", false);
			editor.commit();

			// Deleted on every pause, including the one caused by opening the camera;
			// onActivityResult runs after the camera has written the file again.
			Util.deleteFile(PATH_TO_PHOTO);
			mHaveTakenPhoto = false;
			mHaveTakenPhotoThumbnailBitmap = null;
		
		} catch (Exception e) { }
			
		
		// Unbinds only with a valid session, which is when startServiceIfLoggedIn bound it.
		if (mFacebook.isSessionValid()) {
			unbind();
		}
		
		if (mCheckinsListDialog != null) {
			try {
				mCheckinsListDialog.dismiss();
			} catch (Exception e) {
				Log.d("Smart Places", "Could not dismiss dialog...: " + e);
				e.printStackTrace();
			}
		}
	}

	// Opens the Facebook app, or the mobile site if the app is missing or too old
	public void startFacebook(Context ctx) {
		// Opens the Facebook app when its version is recent enough and it can be launched; any
		// failure is thrown to fall back to the mobile site in the browser.
		try {
			int versionCode = getFacebookAppVersionCode(ctx);
			
			if (versionCode < MIN_FACEBOOK_APP_VERSION_CODE) {
				throw new Exception();
			}
			
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.setClassName("com.facebook.katana", "com.facebook.katana.HomeActivity");
				startActivity(intent);
			} catch (Exception e) {
				throw new Exception();
			}
		} catch (Exception e2) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://touch.facebook.com"));
				startActivity(intent);
			} catch (Exception e) { }
		}
	}

	/**
	 * Defaults to true, so without the stored flag every user is treated as beta.
	 */
	private static boolean isBetaUser(Context ctx) {
		return ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("prefs_key_is_beta_user", true);
	}
	
	private boolean isPremiumFeatureUnlocked(String premiumFeature) {
		return isPremiumFeatureUnlocked(premiumFeature, getApplicationContext());
	}

	/**
	 * A feature is unlocked for beta users, with a valid key, or when it is the one stored by the
	 * referral unlock. With the beta default, every feature is unlocked until the terms are
	 * accepted.
	 */
	public static boolean isPremiumFeatureUnlocked(String premiumFeature, Context ctx) {
		return isBetaUser(ctx) || keyInstalledAndValid(ctx) || ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("prefs_key_unlocked_premium_feature", "").equals(premiumFeature); 
	}

	/**
	 * A failed licence check overrides an installed key.
	 */
	private static boolean keyInstalledAndValid(Context ctx) {
		return mLicenceCheckFailed ? false : keyInstalled(ctx);
	}
	
	private static boolean keyInstalled(Context ctx) {
		try {
			// getPackageInfo throws when the package is missing, which this method reports as
			// false.
			ctx.getPackageManager().getPackageInfo("dk.prilemex.smartplaces.key", PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Centers the map on the zone and then shows dialog 0
	private void showGeoTimer(CheckinZone geoTimer) {
		// Dialog 0 reads mGeoTimerClicked when it is built, so callers set that field first; this
		// argument is used only to centre the map.
		if (geoTimer != null) {
			MapController mc = mMapView.getController();
			GeoPoint geoPoint = locationToGeoPoint(geoTimer.getCenterLocation());
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					showDialogSafe(DIALOG_TIMER_DETAILS_ID);
				}
			};
			// The dialog opens from the animation's end runnable, once the zone is centred.
			mc.animateTo(geoPoint, runnable);
		}
	}
	
	private void goToCurrentLocation() {
		if (mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null) {
			// After the centring animation, the map zooms to a span based on half the monitoring
			// radius; the location is read again at that point.
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Location loc = mGeoTimerService.mCurrentLocation;
					zoomToRadius((int)(mMonitoringRadius * 0.5), loc.getLatitude());
				}
			};
		
			MapController mc = mMapView.getController();
			Location loc = mGeoTimerService.mCurrentLocation;
			GeoPoint geoPoint = locationToGeoPoint(loc);
			mc.animateTo(geoPoint, runnable);
		}
	}
	
    
   /**
    * Zooms so that the visible span covers 4 times radiusInMeters, widening longitude by
    * 1/cos(lat). Example: 2,500 m at latitude 0 gives 5000/111000*1e6 = 45,045 microdegrees of
    * latitude, and zoomToSpan receives twice that, about 0.09 degrees.
    */
   private void zoomToRadius(float radiusInMeters, double lat) {
	   	final double latitudinalMeterLengthToLatitudinalGeoLength = 111000;
	   	final double longitudinalMeterLengthToLongitudinalGeoLength = 110567;
	   	
		// At 60 degrees cos is 0.5, so the longitude span doubles compared to the equator.
		double l = 1/Math.cos(Math.toRadians(lat));
	   	int lat1 = (int)((radiusInMeters*2.0)/(latitudinalMeterLengthToLatitudinalGeoLength) * 1000000);
	   	int lon1 = (int)((radiusInMeters*2.0)*l/(longitudinalMeterLengthToLongitudinalGeoLength) * 1000000);

	   	MapController mc = mMapView.getController();
	   	mc.zoomToSpan(lat1 * 2, lon1 * 2);
	}
	
    /**
     * Converts meters to pixels with the projection's equator scale, divided by cos(latitude) when
     * asked, to match the Mercator stretch. Example: 100 m at 60 degrees gives twice the equator
     * pixel count. A result of 0 or less is reported and replaced by 1.
     */
    public static int metersToPix (float meters, MapView map, double latitude, boolean readjustDependingOnLatitude) {
    	double l = readjustDependingOnLatitude ? (1/Math.cos(Math.toRadians(latitude))) : 1; 
    	
    	int metersToPixels = (int)(l * map.getProjection().metersToEquatorPixels(meters));
    	
    	if (metersToPixels <= 0) {
    		FlurryAgent.onStartSession(map.getContext(), "YOUR_FLURRY_API_KEY");
    		FlurryAgent.onError("...", "metersToPix, bad radius: " + meters + "/" + metersToPixels, "PlacesMapActivity");
    		FlurryAgent.onEndSession(map.getContext());
    		
    		metersToPixels = 1;
    	}
    	
        return metersToPixels;
   }

    /**
     * Measures the ground distance between screen pixel (0,0) and a point pixels away along one
     * axis, so the scale is taken at the top-left corner of the map.
     */
    public static double pixelsToMeters (int pixels, MapView map, double latitude, boolean isYAxis) {
         final GeoPoint gp1 = map.getProjection().fromPixels(0, 0);
         final GeoPoint gp2 = map.getProjection().fromPixels(isYAxis ? 0 : pixels, isYAxis ? pixels : 0);
         final double lat1 = gp1.getLatitudeE6() / 1000000.0;
         final double lon1 = gp1.getLongitudeE6() / 1000000.0;
         final double lat2 = gp2.getLatitudeE6() / 1000000.0;
         final double lon2 = gp2.getLongitudeE6() / 1000000.0;
    	
         float radiusMeters[] = new float[1];
         Location.distanceBetween(lat1, lon1, lat2, lon2, radiusMeters);
         
         return radiusMeters[0];
   }
    
    /**
     * Converts a pixel step to degrees: 111,000 m per degree of latitude, and 110,567 m times
     * cos(latitude) per degree of longitude. Example: a step of 6 m is 6/111000 = 0.000054 degrees
     * of latitude.
     */
    public static double pixelsToLatOrLon (int pixels, MapView map, double latitude, boolean returnLatitude) {
         final double m = pixelsToMeters(pixels, map, latitude, returnLatitude);
    	
         final double latitudinalMeterLengthToLatitudinalGeoLength = 111000;
         final double longitudinalMeterLengthToLongitudinalGeoLength = Math.cos(Math.toRadians(latitude)) * 110567;
         
         final double ret = returnLatitude ? (m / latitudinalMeterLengthToLatitudinalGeoLength) : (m / longitudinalMeterLengthToLongitudinalGeoLength);
         
         return ret;
    }
    
    private GeoPoint locationToGeoPoint(Location loc) {
        // The cast truncates toward zero, so 55.6760989 becomes 55676098.
        int lat = (int)(loc.getLatitude() * 1000000);
        int lon = (int)(loc.getLongitude() * 1000000);
        GeoPoint currentGeoPoint =  new GeoPoint(lat, lon);
    	return currentGeoPoint;
    }
    
    private Point locationToPixelPoint(Location loc, Projection proj) {
    	final Point screenPts = new Point();
        GeoPoint currentGeoPoint = locationToGeoPoint(loc);
    	proj.toPixels(currentGeoPoint, screenPts);
    	return screenPts;
    }
    
    private Point latLonToPixelPoint(double lat, double lon, Projection proj) {
        int intLat = (int)(lat * 1000000);
        int intLon = (int)(lon * 1000000);
        GeoPoint currentGeoPoint =  new GeoPoint(intLat, intLon);
    	final Point screenPts = new Point();
    	proj.toPixels(currentGeoPoint, screenPts);
    	return screenPts;
    }
	
	/**
	 * Splits milliseconds into whole hours and leftover minutes, dropping seconds. Example:
	 * 3,720,000 ms is 1 hour and 2 minutes; 59,999 ms shows "0" minutes. Singular unit labels are
	 * used for exactly 1.
	 */
	public static String formatElapsedTime(long millis, Context ctx) {
		long numHours = (millis / (1000*60*60));
		long numMins = (millis - (numHours * 1000*60*60))/(1000*60);
		
		String hoursStr = ctx.getString(R.string.lbl_hours_abbr);
	
		if (numHours == 1) {
			hoursStr = ctx.getString(R.string.lbl_hour_abbr);
		}
		
		String minutesStr = ctx.getString(R.string.lbl_minutes_abbr);
	
		if (numMins == 1) {
			minutesStr = ctx.getString(R.string.lbl_minute_abbr);
		}
		
		// Hours appear only when there is at least one.
		return numHours == 0 ? (numMins + " " + minutesStr) : (numHours + " " + hoursStr + " " + numMins + " " + minutesStr);
	}
	
	/**
	 * Sets the target graph to time spent this week or month divided by the target. Example: a
	 * weekly target of 10 h with 5 h spent gives 0.5. Without any target the score is 0 and the
	 * label is empty.
	 */
	private void updateTargetGraph(CheckinZone zone, TargetView targetView) {
		final float pacer = zone.calculatePacer();
		if (zone.mTargetHours == 0 && zone.mTargetMins == 0) {
			targetView.setScore(0, pacer, "");
		} else {
			final int hoursOfTarget = zone.mTargetHours * 60;
			final int targetInMins = hoursOfTarget + zone.mTargetMins;
			// The long multiplier keeps the product from overflowing; 1000 hours is 60,000
			// minutes, or 3.6 billion ms.
			final long targetInMillis = targetInMins * (60 * 1000L);
			final long timeThis = zone.mTargetWeekly ? zone.getTimeThisWeek() : zone.getTimeThisMonth();
			final float score = (float)(timeThis / (double)targetInMillis); 
			targetView.setScore(score, pacer, PlacesMapActivity.formatElapsedTime(timeThis, getApplicationContext()));
		}
	}
	
	/**
	 * Explains how to add a place. The Facebook button appears only when the zone is near the
	 * user, so a place can be created on the spot.
	 */
	private void showAddPlaceDialog(boolean currentLocation) {
		AlertDialog.Builder addPlaceAdb;
		addPlaceAdb = new AlertDialog.Builder(this);
		
		addPlaceAdb.setIcon(R.drawable.icon);
		addPlaceAdb.setTitle(s(R.string.lbl_add_new_place));
		addPlaceAdb.setMessage(s(R.string.help_add_places));
		
		addPlaceAdb.setPositiveButton(s(R.string.opt_continue), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
			}
		});
		
		if (currentLocation) {
			addPlaceAdb.setNegativeButton(s(R.string.opt_facebook), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					startFacebook(PlacesMapActivity.this.getApplicationContext());
				}
			});
		}
		
		try {
			final Dialog addPlaceDialog = addPlaceAdb.create();
			addPlaceDialog.show();
		} catch (Exception e) { }
	}
	
	/**
	 * Lists CheckinZone.mStatVars and inserts the chosen one into the message at the cursor,
	 * replacing any selection. The previewButton argument is not read here.
	 */
	private void addStatVariable(final EditText messageEditText, final Button previewButton, final CheckinZone geoTimer)
	{
		final Dialog dialog = new Dialog(this, R.style.PopUpDialogTheme);
		dialog.setContentView(R.layout.tag_friends_dialog);
		
		ListView listView = (ListView) dialog.findViewById(R.id.tagged_friends_listview);
		StatVarArrayAdapter adapter = new StatVarArrayAdapter(this, geoTimer);
		
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setFastScrollEnabled(true);
		
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				// Do nothing for now.
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				int idx = arg2;
				// The position is checked against the variables array before it is used as an
				// index.
				if ((idx >= 0) && (idx < CheckinZone.mStatVars.length)) {
					String varStr = CheckinZone.mStatVars[idx];
					
					// Replace the current selection with the chosen variable:
					int start = messageEditText.getSelectionStart();
					// The selection's start can be after its end, so min and max give a valid
					// range to replace.
					int end = messageEditText.getSelectionEnd();
					messageEditText.getText().replace(Math.min(start, end), Math.max(start, end), 
							varStr, 0, varStr.length());
					dialog.dismiss();
				}
			}
		});
		
		try { dialog.show(); } catch (Exception ex) { }
	}
	
	
	public void changeTab(View tabs[], String tabStr [], TextView title, int step, CustomImageButton leftBtn, CustomImageButton rightBtn)
	{
		// Find current tab:
		int currentTabIdx = 0;
		// The last visible tab counts as current; with none visible, index 0 does.
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i].getVisibility() == View.VISIBLE) {
				currentTabIdx = i;
			}
			tabs[i].setVisibility(View.GONE);
		}

		
		// Java's % keeps the sign, so stepping left from index 0 would give -1; the left button is
		// disabled at index 0. Example: 3 tabs at index 1 with step 1 go to 2, and the right
		// button is then disabled.
		int nextTabIdx = (currentTabIdx + step) % tabs.length;
		tabs[nextTabIdx].setVisibility(View.VISIBLE);
		title.setText(tabStr[nextTabIdx]);

		int leftIcon = nextTabIdx == 0 ? R.drawable.left_button_disabled : R.drawable.left_button;
		int rightIcon = nextTabIdx == tabs.length - 1 ? R.drawable.right_button_disabled : R.drawable.right_button;
		leftBtn.setBitmaps(leftIcon, 0, mIconPaddingTopBottom);
		rightBtn.setBitmaps(rightIcon, 0, mIconPaddingTopBottom);
		leftBtn.setEnabled(nextTabIdx > 0);
		rightBtn.setEnabled(nextTabIdx < tabs.length - 1);
	}
	
	
	/**
	 * Updates the preview based on the current selection.
	 */
	private void updatePreview(EditText messageEditText, EditText messagePreviewEditText, Spinner selectPlaceSpinner, boolean forCheckout, boolean showPreview)
	{
		// Besides showing the preview, this writes the message and the chosen place into
		// mGeoTimerClicked, so each refresh also saves the edits.
		if (!showPreview) {
			// -----
			// Hide the preview:
			// -----
			messagePreviewEditText.setVisibility(View.GONE);
		} else {
			messagePreviewEditText.setVisibility(View.VISIBLE);
			
			// -----
			// Read settings back from GUI:
			// -----
			if (forCheckout) {
				mGeoTimerClicked.mMessageCheckout = messageEditText.getText().toString();
			} else {
				mGeoTimerClicked.mMessage = messageEditText.getText().toString();
			}
			if ((mGeoTimerClicked.mPlaceList != null) && (mGeoTimerClicked.mPlaceList.size() > 0)) {
				// Position 0 is the header, so position p maps to list index p - 1; anything out
				// of range clears the selected place.
				int selectedPlaceIdx = selectPlaceSpinner.getSelectedItemPosition() - 1;
				if ((selectedPlaceIdx >= 0) && (selectedPlaceIdx < mGeoTimerClicked.mPlaceList.size())) {
					Place place = mGeoTimerClicked.mPlaceList.get(selectedPlaceIdx);
					mGeoTimerClicked.mSelectedPlace = place;
				} else {
					// No specific place selected:
					mGeoTimerClicked.mSelectedPlace = null;
				}
			}
	
			
			// -----
			// Update preview (based on current selection):
			// -----
			messagePreviewEditText.setVisibility(View.VISIBLE);
			messagePreviewEditText.setText(mGeoTimerClicked.getFullMessage(getApplicationContext(), forCheckout));
		}
	} 

	/**
	 * Dialogs built here are kept by the Activity until removeDialog. The zone details, zone list,
	 * settings, help, login-problem, service-error, out-of-memory, check-in, Facebook-app and
	 * check-ins-list dialogs remove themselves on dismiss and are rebuilt with current data. The
	 * others are built once and reused.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Set for every id; only some dismiss listeners reset it.
		mDialogShowing = true;
		Dialog dialog = null;
		
		switch(id)
		{
			// Edit/create geo-timer dialog
			case DIALOG_TIMER_DETAILS_ID:
			{
				// The zone dialog has its own options menu, rebuilt each time it opens, with edit,
				// delete and reset.
				dialog = new Dialog(this, R.style.CustomDialogTheme)
				{
					@Override
					public boolean onPrepareOptionsMenu(Menu menu) 
					{
						// Build the zone menu
						menu.clear();
						menu.add(Menu.NONE, MENU_EDIT_ZONE_SIZE_ID, 0, s(R.string.menu_zone_edit)).setIcon(R.drawable.menu_myplaces);
						menu.add(Menu.NONE, MENU_DELETE_ZONE_ID, 0, s(R.string.menu_zone_delete)).setIcon(R.drawable.menu_clear_all);
						menu.add(Menu.NONE, MENU_RESET_ZONE_ID, 0, s(R.string.menu_zone_reset)).setIcon(R.drawable.menu_revert);
				    	// Edit enters the same edit mode as a long press, saving the position for
				    	// cancel, and dismisses the dialog, whose dismiss listener saves the
				    	// settings.
				    	menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				    		@Override
				    		public boolean onMenuItemClick(MenuItem item) 
				    		{				    			
				    			mGeoTimerLongPressed = mGeoTimerClicked;
				    			mGeoTimerLongPressed.mIsLongPressed = true;
				    			mZoneJustCreated = false;
				    			mOldLat = mGeoTimerLongPressed.mCenterLat;
				    			mOldLon = mGeoTimerLongPressed.mCenterLon;
				    			mOldRadius = mGeoTimerLongPressed.mRadius;
				    			setZoneDimensionsControlVisibility();
				    			mHaveLongPressed = true;
				    			
				    			dismiss();
				    			return true;
				    		}
				    	});
				    	// Delete and reset only open their confirmations; both confirmations act
				    	// on mGeoTimerClicked when Yes is pressed.
				    	menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				    		@Override
				    		public boolean onMenuItemClick(MenuItem item) 
				    		{				    			
				    			// Have user accept to delete the timer
				    			PlacesMapActivity.this.showDialogSafe(DIALOG_TIMER_DELETE_ID);
				    			
				    			dismiss();
				    			return true;
				    		}
				    	});
				    	menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				    		@Override
				    		public boolean onMenuItemClick(MenuItem item) 
				    		{
				    			// Have user accept to reset the timer
					    		PlacesMapActivity.this.showDialogSafe(DIALOG_TIMER_RESET_ID);			    							    			
				    			
				    			dismiss();
				    			return true;
				    		}
				    	});				    	
				    	return true;
					}
				};
				dialog.setContentView(R.layout.timer);
				
				final View configLayout = dialog.findViewById(R.id.config_layout);
				final View checkoutLayout = dialog.findViewById(R.id.checkout_layout);
				final View timeStatsLayout = dialog.findViewById(R.id.time_stats_layout);
				final View targetLayout = dialog.findViewById(R.id.target_layout);
				
				final TextView titleTextView = (TextView)dialog.findViewById(R.id.title_textview);
				
				final ArrayList<View> tabsLst = new ArrayList<View>();
				final ArrayList<String> tabsTitlesLst = new ArrayList<String>();
				
				// The tab order is check-in, checkout if unlocked, stats, targets if unlocked.
				// Without any premium features there are two tabs.
				tabsLst.add(configLayout);
				tabsTitlesLst.add(getString(R.string.lbl_tab_checkin));
				
				if (isPremiumFeatureUnlocked("premium_feature_auto_checkouts"))
				{
					tabsLst.add(checkoutLayout);
					tabsTitlesLst.add(getString(R.string.lbl_tab_checkout));
				}
				tabsLst.add(timeStatsLayout);
				tabsTitlesLst.add(getString(R.string.lbl_tab_stats));
				
				if (isPremiumFeatureUnlocked("premium_feature_targets"))
				{
					tabsLst.add(targetLayout);
					tabsTitlesLst.add(getString(R.string.lbl_tab_targets));
				}
				
				final View[] tabs = tabsLst.toArray(new View[0]);				
				final String[] tabTitles = tabsTitlesLst.toArray(new String[0]);
				
				// All four layouts start hidden, so the step-0 call below selects the first tab in
				// the list.
				configLayout.setVisibility(View.GONE);
				checkoutLayout.setVisibility(View.GONE);
				timeStatsLayout.setVisibility(View.GONE);
				targetLayout.setVisibility(View.GONE);
				
				// Defined in this scope to allow saving selected place in dialog dismiss listener
				final Spinner placesSpinner = (Spinner)dialog.findViewById(R.id.places_spinner);
				final Spinner minTimeSpinner = (Spinner)dialog.findViewById(R.id.min_time_spinner);	
				final Spinner recheckinSpinner = (Spinner)dialog.findViewById(R.id.recheckin_spinner);
				
				final EditText messageEditText = (EditText)dialog.findViewById(R.id.message_edit_text);
				final EditText messagePreviewEditText = (EditText)dialog.findViewById(R.id.message_edit_text_preview);
				
				final Spinner minTimeSpinnerCheckout = (Spinner)dialog.findViewById(R.id.min_time_spinner_checkout);	
				final Spinner conditionSpinnerCheckout = (Spinner)dialog.findViewById(R.id.condition_spinner_checkout);
				final Spinner actionSpinnerCheckout = (Spinner)dialog.findViewById(R.id.action_spinner_checkout);				
				
				final EditText messageEditTextCheckout = (EditText)dialog.findViewById(R.id.message_edit_text_checkout);
				final EditText messagePreviewEditTextCheckout = (EditText)dialog.findViewById(R.id.message_edit_text_preview_checkout);
				final CheckBox appendStatsCheckBoxCheckout = (CheckBox)dialog.findViewById(R.id.append_stats_checkbox_checkout);
				final CheckBox previewButtonCheckout = (CheckBox)dialog.findViewById(R.id.preview_button_checkout);
				final CustomImageButton addStatButtonCheckout = (CustomImageButton)dialog.findViewById(R.id.add_stat_variable_button_checkout);
				
				final TextView createdTextView = (TextView)dialog.findViewById(R.id.timer_created_textview);
				final TextView lastCheckinTextView = (TextView)dialog.findViewById(R.id.timer_last_checkin_textview);
				final TextView totalTextView = (TextView)dialog.findViewById(R.id.timer_total_textview);
				final TextView todayTextView = (TextView)dialog.findViewById(R.id.timer_today_textview);
				final TextView thisWeekTextView = (TextView)dialog.findViewById(R.id.timer_this_week_textview);
				final TextView thisMonthTextView = (TextView)dialog.findViewById(R.id.timer_this_month_textview);
				final TextView avgPerDayTextView = (TextView)dialog.findViewById(R.id.timer_avg_per_day_textview);
				final TextView avgPerWeekTextView = (TextView)dialog.findViewById(R.id.timer_avg_per_week_textview);
				final TextView avgPerMonthTextView = (TextView)dialog.findViewById(R.id.timer_avg_per_month_textview);
				final TextView checkinsTotalTextView = (TextView)dialog.findViewById(R.id.timer_checkins_total);
				final TextView checkinsDayTextView = (TextView)dialog.findViewById(R.id.timer_checkins_day);
				final TextView checkinsWeekTextView = (TextView)dialog.findViewById(R.id.timer_checkins_week);
				final TextView checkinsMonthTextView = (TextView)dialog.findViewById(R.id.timer_checkins_month);
				
				final CheckBox appendStatsCheckBox = (CheckBox)dialog.findViewById(R.id.append_stats_checkbox);
				final CheckBox previewButton = (CheckBox)dialog.findViewById(R.id.preview_button);
				final CustomImageButton addStatButton = (CustomImageButton)dialog.findViewById(R.id.add_stat_variable_button);
				
				final CustomImageButton leftButton = (CustomImageButton)dialog.findViewById(R.id.left_button);
				final CustomImageButton rightButton = (CustomImageButton)dialog.findViewById(R.id.right_button);					
				final CustomImageButton helpButton = (CustomImageButton)dialog.findViewById(R.id.help_button);
				
				addStatButton.setBitmaps(R.drawable.add_place_button, (int)(5*mScreenDensity), mIconPaddingTopBottomSmall);
				addStatButtonCheckout.setBitmaps(R.drawable.add_place_button, (int)(5*mScreenDensity), mIconPaddingTopBottomSmall);
				
				helpButton.setBitmaps(R.drawable.help_button, 0, mIconPaddingTopBottom);
					
				changeTab(tabs, tabTitles, titleTextView, 0, leftButton, rightButton);				
				
				final TextView targetTimeTextView = (TextView)dialog.findViewById(R.id.set_target_time_textview);
				final CustomImageButton targetTimeButton = (CustomImageButton)dialog.findViewById(R.id.set_target_time_button);
				
				final RadioGroup targetPeriodGroup = (RadioGroup)dialog.findViewById(R.id.target_period_group);
				final RadioButton targetPeriodWeekOption = (RadioButton)dialog.findViewById(R.id.week_option);
				final RadioButton targetPeriodMonthOption = (RadioButton)dialog.findViewById(R.id.month_option);
				
				final TextView excludedDaysTextView = (TextView)dialog.findViewById(R.id.set_days_textview);
				final CustomImageButton excludedDaysButton = (CustomImageButton)dialog.findViewById(R.id.set_days_button);
				
 				final TargetView targetView = (TargetView)dialog.findViewById(R.id.targetview);
				
				helpButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{						
						AlertDialog.Builder helpAdb = new AlertDialog.Builder(PlacesMapActivity.this);
						helpAdb.setIcon(R.drawable.icon);
						helpAdb.setTitle(s(R.string.lbl_help_checkin));
						String message = "";
						// The help text follows whichever tab is currently visible.
						if (configLayout.getVisibility() == View.VISIBLE)
						{
							message = s(R.string.desc_auto_checkin_screen);
						}
						else if (checkoutLayout.getVisibility() == View.VISIBLE)
						{
							message = s(R.string.desc_auto_checkout_screen);
						}
						else if (timeStatsLayout.getVisibility() == View.VISIBLE)
						{
							message = s(R.string.desc_stats_screen);
						}
						else if (targetLayout.getVisibility() == View.VISIBLE)
						{
							message = s(R.string.desc_targets_screen);							
						}
						helpAdb.setMessage(message);
						helpAdb.setPositiveButton(s(R.string.opt_continue), new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int arg1) 
			                {
			                	dialog.dismiss();
			                }
			            });
						
						AlertDialog reloginDialog = helpAdb.create();
						reloginDialog.setCancelable(false);

						try 
						{
							reloginDialog.show();
						} 
						catch (Exception e) 
						{
							// For some reason the dialog is not shown, but it does not matter
						}												
					}					
				});
								
				// A one-entry "loading" adapter stays until loadPlaces replaces it.
				String[] spinnerLoadingArray = new String[1];
				spinnerLoadingArray[0] = s(R.string.lbl_loading);				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.custom_spinner_item, spinnerLoadingArray);
                adapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
                placesSpinner.setAdapter(adapter);
                
                placesSpinner.setSelection(0);
				
				// Load nearby places including the place the zone is associated with (if such a place has previously been selected)
				loadPlaces(getApplicationContext(), mGeoTimerClicked, placesSpinner);
								
				placesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) 
					{						
						// The last entry is "add new place" only when the spinner has more than
						// one entry; the single error entry never triggers the dialog.
						int spinnerSize = placesSpinner.getAdapter().getCount();
						
						if (spinnerSize > 1 && arg2 == spinnerSize-1)
						{							
							// Show add place dialog
							
							boolean currentLocation = false;
							try
							{
								// Find distance between current location and zone
								float[] radiusMeters = new float[1];
								double lat1 = mGeoTimerService.mCurrentLocation.getLatitude();
								double lon1 = mGeoTimerService.mCurrentLocation.getLongitude();
								double lat2 = mGeoTimerClicked.mCenterLat;
								double lon2 = mGeoTimerClicked.mCenterLon;
								Location.distanceBetween(lat1, lon1, lat2, lon2, radiusMeters);
								
								// Within 150 m of the user's location, the zone counts as the
								// current location, which adds the Facebook button to the
								// add-place dialog.
								if (radiusMeters[0] < 150)
								{
									currentLocation = true;	
								}
								else
								{
									currentLocation = false;
								}
							}
							catch (Exception e)
							{
								// If weird null pointers happen, we just assume the zone is not the user's current location
								currentLocation = false;
							}
							
							showAddPlaceDialog(currentLocation);
							
							// Goes back to the header so the "add new" entry is never saved as the
							// zone's place.
							placesSpinner.setSelection(0);
						}						
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) 
					{
						// Unused
					}
				});
				
				// Index-aligned with the labels below. Example: index 2 holds 900,000 ms and is
				// labelled "15-30 minutes"; Long.MAX_VALUE means never.
				final long[] minTimeArray = { 1, // ASAP
						300000L, // Five minutes
						900000L, // Fifteen minutes
						1800000L, // Half hour
						2700000L, // Forty-five minutes
						Long.MAX_VALUE // Never
						}; 

				String after = getString(R.string.kw_after);				
				String[] minTimeStrArray = new String[] { s(R.string.lbl_asap_after_arriving),
						after + " 5-15 " + getString(R.string.kw_minutes), 
						after + " 15-30 " + getString(R.string.kw_minutes), 
						after + " 30-45 " + getString(R.string.kw_minutes), 
						after + " 45-60 " + getString(R.string.kw_minutes), 
						getString(R.string.kw_never) 
						}; 
				
				ArrayAdapter<String> minTimeAdapter = new ArrayAdapter<String>(
						this.getApplicationContext(), 
						R.layout.custom_spinner_item, 
						minTimeStrArray);
				minTimeAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				minTimeSpinner.setAdapter(minTimeAdapter);				
				// Index 1 (5 minutes) is the default when the stored delay matches no entry.
				minTimeSpinner.setSelection(1);
				for (int i=0; i<minTimeArray.length; i++)
				{
					if (mGeoTimerClicked.minTimeBeforeCheckin == minTimeArray[i])
					{
						minTimeSpinner.setSelection(i);						
					}
				}
				
				// A disabled zone always shows the last entry, "never", whatever delay is stored.
				// Saving keeps it disabled because the dismiss handler derives enabled from
				// this choice.
				if (mGeoTimerClicked.getEnabled() == false)
				{
					// A disabled zone is shown as never checking in
					minTimeSpinner.setSelection(minTimeArray.length-1);
				}
				
				// The re-check-in delays, index-aligned with their labels; index 4 (12 hours) is
				// the default when nothing matches.
				final long[] recheckinTimeArray = { 
						3600000L, // One hour
						7200000L, // Two hours
						10800000L, // Three hours
						21600000L, // Six hours
						43200000L, // Twelve hours
						64800000L, // Eighteen hours
						86400000L, // One day
						Long.MAX_VALUE // Never
						}; 
				
				String[] recheckinTimeStrArray = new String[] {
						after + " 1 " + getString(R.string.kw_hour), 
						after + " 2 " + getString(R.string.kw_hours), 
						after + " 3 " + getString(R.string.kw_hours),
						after + " 6 " + getString(R.string.kw_hours), 
						after + " 12 " + getString(R.string.kw_hours),
						after + " 18 " + getString(R.string.kw_hours),
						after + " 24 " + getString(R.string.kw_hours), 
						getString(R.string.kw_never)
						}; 
																		
				ArrayAdapter<String> recheckinTimeAdapter = new ArrayAdapter<String>(
						this.getApplicationContext(), 
						R.layout.custom_spinner_item, 
						recheckinTimeStrArray);
				recheckinTimeAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				recheckinSpinner.setAdapter(recheckinTimeAdapter);
				recheckinSpinner.setSelection(4);
				for (int i=0; i<recheckinTimeArray.length; i++)
				{
					if (mGeoTimerClicked.minTimeBeforeRecheckin == recheckinTimeArray[i])
					{
						recheckinSpinner.setSelection(i);						
					}
				}
				
				if (mGeoTimerClicked.mMessage != null)
				{
					messageEditText.setText(mGeoTimerClicked.mMessage);
				}				
						
				SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
				// In custom-stats mode the append checkbox is hidden, the add-variable button is
				// shown, and the preview toggle is always available.
				final boolean customTimeStats = settings.getBoolean("prefs_key_custom_time_stats", false);
				
				appendStatsCheckBox.setVisibility(customTimeStats ? View.GONE : View.VISIBLE);
				
				appendStatsCheckBox.setChecked(mGeoTimerClicked.mAppendTimeStats);
				
				appendStatsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{
						// The checkbox writes straight into the zone and also copies the current
						// message text, before the preview is updated.
						mGeoTimerClicked.mAppendTimeStats = isChecked;
						
						mGeoTimerClicked.mMessage = messageEditText.getText().toString();
						if (isChecked)
						{							
							previewButton.setVisibility(View.VISIBLE);
							updatePreview(messageEditText, messagePreviewEditText, placesSpinner, false, previewButton.isChecked());
						}
						else
						{
							previewButton.setVisibility(View.GONE);
							updatePreview(messageEditText, messagePreviewEditText, placesSpinner, false, false);							
						}
					}					
				});
				
				messageEditText.addTextChangedListener(new TextWatcher() 
				{					
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) 
					{
						// Unused
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) 
					{
						// Unused						
					}
					
					@Override
					public void afterTextChanged(Editable s) 
					{
						// The preview shows only while its toggle is on and stats are either
						// custom or appended.
						boolean previewShown = (customTimeStats && previewButton.isChecked()) || (appendStatsCheckBox.isChecked() && previewButton.isChecked());
						updatePreview(messageEditText, messagePreviewEditText, placesSpinner, false, previewShown);						
					}
				});
				
				// Equal to customTimeStats || mAppendTimeStats.
				boolean showPreview = false;
				if (customTimeStats || (!customTimeStats && mGeoTimerClicked.mAppendTimeStats))
				{
					showPreview = true;
				}
				if (showPreview)
				{					
					previewButton.setVisibility(View.VISIBLE);
				}
				else
				{
					previewButton.setVisibility(View.GONE);
				}
				// Starts with the preview hidden; the call still copies the text and the selected
				// place into the zone.
				updatePreview(messageEditText, messagePreviewEditText, placesSpinner, false, false);				
				
				previewButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{						
						updatePreview(messageEditText, messagePreviewEditText, placesSpinner, false, isChecked);						
					}					
				});
				
				// The add-stat button exists only in custom-stats mode, the reverse of the append
				// checkbox above.
				addStatButton.setVisibility(customTimeStats ? View.VISIBLE : View.GONE);
				
				// After a variable is inserted, the preview is refreshed only while it is visible.
				addStatButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						addStatVariable(messageEditText, previewButton, mGeoTimerClicked);
						if (messagePreviewEditText.getVisibility() == View.VISIBLE)
						{
							updatePreview(messageEditText, messagePreviewEditText, placesSpinner, false, true);
						}
					}
				});
											
				// Checkout tab:				
				
				final long[] minTimeArrayCheckout = { 
						1, // ASAP
						300000L, // Five minutes
						900000L, // Fifteen minutes
						1800000L, // Half hour
						2700000L, // Forty-five minutes
						Long.MAX_VALUE // Never
						}; 
				
				// The same delays as check-in, but the default index is 5 (never) when the stored
				// value matches no entry.
				String[] minTimeStrArrayCheckout = new String[] { 
						getString(R.string.lbl_asap_after_leaving),
						after + " 5-15 " + getString(R.string.kw_minutes), 
						after + " 15-30 " + getString(R.string.kw_minutes), 
						after + " 30-45 " + getString(R.string.kw_minutes), 
						after + " 45-60 " + getString(R.string.kw_minutes), 
						getString(R.string.kw_never) 
						}; 
				
				ArrayAdapter<String> minTimeAdapterCheckout = new ArrayAdapter<String>(
						this.getApplicationContext(), 
						R.layout.custom_spinner_item, 
						minTimeStrArrayCheckout);
				minTimeAdapterCheckout.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				minTimeSpinnerCheckout.setAdapter(minTimeAdapterCheckout);				
				
				minTimeSpinnerCheckout.setSelection(5);
				for (int i=0; i<minTimeArray.length; i++)
				{
					if (mGeoTimerClicked.mMinTimeAwayBeforeCheckout == minTimeArrayCheckout[i])
					{
						minTimeSpinnerCheckout.setSelection(i);						
					}
				}
				
				// Any choice other than never needs the publish permission. Without it, the user
				// is offered to log in again, and either answer resets the spinner to never.
				// Spinners also report their initial selection, so this can run when the dialog
				// opens.
				minTimeSpinnerCheckout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) 
					{
						if (arg2 == minTimeSpinnerCheckout.getCount()-1)
						{
							// Never checkout, do nothing (no permissions needed)
						}
						else
						{
							final SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
							boolean havePublishStreamPermission = settings.getBoolean("prefs_key_have_publish_stream", false);									
							
							if (!havePublishStreamPermission)
							{
								AlertDialog.Builder reloginAdb = new AlertDialog.Builder(PlacesMapActivity.this);
								reloginAdb.setIcon(R.drawable.icon);
								reloginAdb.setTitle(s(R.string.lbl_permission_needed));
								reloginAdb.setMessage(s(R.string.desc_permission_needed_post));
								reloginAdb.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
					            {
					                @Override
					                public void onClick(DialogInterface dialog, int arg1) 
					                {                	
					                	// Request stream_publish permission
					                	SharedPreferences.Editor editor = settings.edit();
					    				editor.putBoolean("prefs_key_request_publish_stream", true);
					    				editor.commit();
					    				initLogin();
					    				
					    				try
										{
											// Tell the user to log in again
											Toast toast = Toast.makeText(getApplicationContext(), s(R.string.toast_logout_login), Toast.LENGTH_LONG);
											toast.show();
										} 
										catch (Exception e) 
										{
											// App window is not visible --> no Toast
										}
					    				
					    				minTimeSpinnerCheckout.setSelection(minTimeSpinnerCheckout.getCount()-1);
					                }
					            });
								reloginAdb.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
					            {
					                @Override
					                public void onClick(DialogInterface dialog, int arg1) 
					                {                	
					                	minTimeSpinnerCheckout.setSelection(minTimeSpinnerCheckout.getCount()-1);
					                }
					            });								
								Dialog reloginDialog = reloginAdb.create();
								reloginDialog.setCancelable(false);

								try 
								{
									reloginDialog.show();
								} 
								catch (Exception e) 
								{
									// For some reason the dialog is not shown, but it does not matter
								}
							}													
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) 
					{						
					}
				});				
				
				// Index 0 (Long.MAX_VALUE) labelled "checked in" means a check-in is required
				// before checkout; the others are time inside the zone, for example index 3 is
				// 3,600,000 ms, one hour.
				final long[] checkoutConditionArray = { 
						Long.MAX_VALUE, // Checked in
						600000L, // Ten minutes
						1800000L, // Half hour
						3600000L, // One hour
						7200000L, // Two hours
						10800000L, // Three hours
						21600000L, // Six hours
						43200000L, // Twelve hours
						}; 
				
				String[] checkoutConditionStrArray = new String[] { 
						getString(R.string.lbl_checked_in), 
						"10" + " " + getString(R.string.kw_minutes) + " " + getString(R.string.kw_in_zone),
						"30" + " " + getString(R.string.kw_minutes) + " " + getString(R.string.kw_in_zone),
						"1" + " " + getString(R.string.kw_hour) + " " + getString(R.string.kw_in_zone),
						"2" + " " + getString(R.string.kw_hours) + " " + getString(R.string.kw_in_zone),
						"3" + " " + getString(R.string.kw_hours) + " " + getString(R.string.kw_in_zone),
						"6" + " " + getString(R.string.kw_hours) + " " + getString(R.string.kw_in_zone),
						"12" + " " + getString(R.string.kw_hours) + " " + getString(R.string.kw_in_zone),
						}; 
				
				ArrayAdapter<String> checkoutConditionAdapter = new ArrayAdapter<String>(
						this.getApplicationContext(), 
						R.layout.custom_spinner_item, 
						checkoutConditionStrArray);
				checkoutConditionAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				conditionSpinnerCheckout.setAdapter(checkoutConditionAdapter);				
				
				conditionSpinnerCheckout.setSelection(0);
				for (int i=0; i<checkoutConditionArray.length; i++)
				{
					if (mGeoTimerClicked.mMinTimeInsideBeforeCheckout == checkoutConditionArray[i])
					{
						conditionSpinnerCheckout.setSelection(i);						
					}
				}
				
				String[] checkoutActionStrArray = new String[] { 						 
						getString(R.string.lbl_delete_checkin), 
						getString(R.string.lbl_post_message),
						getString(R.string.lbl_delete_and_post),						
					}; 
				
				ArrayAdapter<String> checkoutActionAdapter = new ArrayAdapter<String>(
						this.getApplicationContext(), 
						R.layout.custom_spinner_item, 
						checkoutActionStrArray);
				checkoutActionAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				actionSpinnerCheckout.setAdapter(checkoutActionAdapter);				
				
				// Two flags encode three actions: only delete (index 0), only post (index 1), and
				// neither flag, meaning delete and post (index 2).
				if (mGeoTimerClicked.mOnlyDeleteCheckinOnCheckout)
				{
					actionSpinnerCheckout.setSelection(0);
				}
				else if (mGeoTimerClicked.mOnlyPostMessageOnCheckout)
				{
					actionSpinnerCheckout.setSelection(1);
				}
				else // delete and post
				{
					actionSpinnerCheckout.setSelection(2);
				}
				
				// Index 0 needs no permission. Indexes 1 and 2 need publish permission and
				// otherwise ask to log in again, falling back to index 0 either way.
				actionSpinnerCheckout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) 
					{
						if(arg2 == 0)
						{
							// Only delete the checkin on checkout
							mGeoTimerClicked.mOnlyPostMessageOnCheckout = false;							
							mGeoTimerClicked.mOnlyDeleteCheckinOnCheckout = true;
						}
						else // post only/post and delete
						{
							final SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
							boolean havePublishStreamPermission = settings.getBoolean("prefs_key_have_publish_stream", false);
							
							if (havePublishStreamPermission)
							{
								if(arg2 == 1)
								{
									mGeoTimerClicked.mOnlyDeleteCheckinOnCheckout = false;
									mGeoTimerClicked.mOnlyPostMessageOnCheckout = true;
								}
								else // post and delete
								{
									mGeoTimerClicked.mOnlyDeleteCheckinOnCheckout = false;
									mGeoTimerClicked.mOnlyPostMessageOnCheckout = false;
								}
							}
							else
							{
								AlertDialog.Builder reloginAdb = new AlertDialog.Builder(PlacesMapActivity.this);
								reloginAdb.setIcon(R.drawable.icon);
								reloginAdb.setTitle(s(R.string.lbl_permission_needed));
								reloginAdb.setMessage(s(R.string.desc_permission_needed_post));
								reloginAdb.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
					            {
					                @Override
					                public void onClick(DialogInterface dialog, int arg1) 
					                {                	
					                	// Request stream_publish permission
					                	SharedPreferences.Editor editor = settings.edit();
					    				editor.putBoolean("prefs_key_request_publish_stream", true);
					    				editor.commit();
					    				initLogin();
					    				
					    				try
										{
											// Tell the user to log in again
											Toast toast = Toast.makeText(getApplicationContext(), s(R.string.toast_logout_login), Toast.LENGTH_LONG);
											toast.show();
										} 
										catch (Exception e) 
										{
											// App window is not visible --> no Toast
										}					    				
					    				
					    				// Default to only delete checkin
										actionSpinnerCheckout.setSelection(0);
					                }
					            });
								reloginAdb.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
					            {
					                @Override
					                public void onClick(DialogInterface dialog, int arg1) 
					                {             
					                	// Default to only delete checkin
										actionSpinnerCheckout.setSelection(0);
					                }
					            });								
								Dialog reloginDialog = reloginAdb.create();
								reloginDialog.setCancelable(false);

								try 
								{
									reloginDialog.show();
								} 
								catch (Exception e) 
								{
									// For some reason the dialog is not shown, but it does not matter
								}
							}
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) 
					{						
					}
				});
				
				if (mGeoTimerClicked.mMessageCheckout != null)
				{
					messageEditTextCheckout.setText(mGeoTimerClicked.mMessageCheckout);
				}
				
				// The checkout tab mirrors the check-in tab's rules for the append checkbox, the
				// preview and the add-variable button.
				appendStatsCheckBoxCheckout.setVisibility(customTimeStats ? View.GONE : View.VISIBLE);
				
				appendStatsCheckBoxCheckout.setChecked(mGeoTimerClicked.mAppendTimeStatsCheckout);
				
				appendStatsCheckBoxCheckout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{
						mGeoTimerClicked.mAppendTimeStatsCheckout = isChecked;
						
						mGeoTimerClicked.mMessageCheckout = messageEditTextCheckout.getText().toString();
						
						if (isChecked)
						{
							previewButtonCheckout.setVisibility(View.VISIBLE);
							updatePreview(messageEditTextCheckout, messagePreviewEditTextCheckout, placesSpinner, true, previewButtonCheckout.isChecked());
						}
						else
						{
							// Unticking append-stats on the checkout tab makes the preview box
							// INVISIBLE, so it keeps its space. The check-in tab uses GONE.
							previewButtonCheckout.setVisibility(View.INVISIBLE);
							updatePreview(messageEditTextCheckout, messagePreviewEditTextCheckout, placesSpinner, true, false);							
						}
					}					
				});
				
				messageEditTextCheckout.addTextChangedListener(new TextWatcher() 
				{					
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) 
					{
						// Unused
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) 
					{
						// Unused						
					}
					
					@Override
					public void afterTextChanged(Editable s) 
					{
						boolean previewShown = (customTimeStats && previewButtonCheckout.isChecked()) || (appendStatsCheckBoxCheckout.isChecked() && previewButtonCheckout.isChecked());
						updatePreview(messageEditTextCheckout, messagePreviewEditTextCheckout, placesSpinner, true, previewShown);						
					}
				});
				
				if (customTimeStats || (!customTimeStats && mGeoTimerClicked.mAppendTimeStatsCheckout))
				{
					previewButtonCheckout.setVisibility(View.VISIBLE);
				}
				else
				{
					previewButtonCheckout.setVisibility(View.GONE);
				}
				updatePreview(messageEditTextCheckout, messagePreviewEditTextCheckout, placesSpinner, true, false);				
				
				previewButtonCheckout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{						
						updatePreview(messageEditTextCheckout, messagePreviewEditTextCheckout, placesSpinner, true, isChecked);						
					}					
				});
				
				addStatButtonCheckout.setVisibility(customTimeStats ? View.VISIBLE : View.GONE);
				
				addStatButtonCheckout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						addStatVariable(messageEditTextCheckout, previewButton, mGeoTimerClicked);
						if (messagePreviewEditTextCheckout.getVisibility() == View.VISIBLE)
						{
							updatePreview(messageEditTextCheckout, messagePreviewEditTextCheckout, placesSpinner, true, true);
						}
					}
				});
				
				long timeCreated = mGeoTimerClicked.mTimeCreated;
								
				// Time created/active:
				{
					// Shown as a relative time, for example "3 days ago".
					String createdStr = (String)DateUtils.getRelativeTimeSpanString(getApplicationContext(), timeCreated, false);
					createdTextView.setText(createdStr);
				}
				
				// Time last checked in
				{
					long lastTimeCheckedIn = mGeoTimerClicked.mLastCheckinTime;
					// A last check-in time of 0 means never, shown as "n/a".
					if (mGeoTimerClicked.mLastCheckinTime == 0)
					{
						lastCheckinTextView.setText("n/a");
					}
					else
					{
						String lastCheckinStr = (String)DateUtils.getRelativeTimeSpanString(getApplicationContext(), lastTimeCheckedIn, false);
						lastCheckinTextView.setText(lastCheckinStr);
					}
				}
				// Total time recorded:				
				long totalTimeRecorded = mGeoTimerClicked.getTime();
				// The total, today, this-week and this-month values all use the same formatting.
				String totalStr = formatElapsedTime(totalTimeRecorded, getApplicationContext());					
				totalTextView.setText(totalStr);
				// Time recorded today
				{					
					String todayStr = formatElapsedTime(mGeoTimerClicked.getTimeToday(), getApplicationContext());					
					todayTextView.setText(todayStr);
				}
				// Time recorded this week
				{					
					String thisWeekStr = formatElapsedTime(mGeoTimerClicked.getTimeThisWeek(), getApplicationContext());					
					thisWeekTextView.setText(thisWeekStr);
				}
				// Time recorded this month
				{					
					String thisMonthStr = formatElapsedTime(mGeoTimerClicked.getTimeThisMonth(), getApplicationContext());					
					thisMonthTextView.setText(thisMonthStr);
				}
				// Average time per day/week/month
				float totalTimeActive = System.currentTimeMillis() - timeCreated;				
				// Averages are shown only once a full period has passed. Example: 14 days old with
				// 7 h recorded gives 30 min per day and 3 h 30 min per week; months show n/a.
				float totalDaysActive = totalTimeActive / 86400000f;
				float totalWeeksActive = totalTimeActive / 604800000f;
				// A month is counted as 30 days
				float totalMonthsActive = totalTimeActive / 2592000000f;
				
				String notAvailableStr = s(R.string.lbl_not_available);
				
				{					
					String avgTimePerDayStr = notAvailableStr;
					if (totalDaysActive >= 1)
					{	
						// Dividing by a fractional day count such as 1.5 spreads the total evenly
						// over the time the zone has existed.
						long avgPerDay = (long)(totalTimeRecorded / totalDaysActive);						
						avgTimePerDayStr = formatElapsedTime(avgPerDay, getApplicationContext());
					}				
					avgPerDayTextView.setText(avgTimePerDayStr);
				}
				{
					String avgTimePerWeekStr = notAvailableStr;
					if (totalWeeksActive >= 1)
					{
						long avgPerWeek = (long)(totalTimeRecorded / totalWeeksActive);						
						avgTimePerWeekStr = formatElapsedTime(avgPerWeek, getApplicationContext());
					}
					avgPerWeekTextView.setText(avgTimePerWeekStr);
				}
				{
					String avgTimePerMonthStr = notAvailableStr;
					if (totalMonthsActive >= 1)
					{
						long avgPerMonth = (long)(totalTimeRecorded / totalMonthsActive);						
						avgTimePerMonthStr = formatElapsedTime(avgPerMonth, getApplicationContext());
					}
					avgPerMonthTextView.setText(avgTimePerMonthStr);
				}
				
				{
					// Number of total check-ins
					checkinsTotalTextView.setText(Integer.toString(mGeoTimerClicked.mNumCheckins));
				}
				
				{
					// Number of check-ins today
					checkinsDayTextView.setText(Integer.toString(mGeoTimerClicked.mNumCheckinsDay));
				}
				
				{
					// Number of check-ins this week
					checkinsWeekTextView.setText(Integer.toString(mGeoTimerClicked.mNumCheckinsWeek));
				}
				
				{
					// Number of check-ins this month
					checkinsMonthTextView.setText(Integer.toString(mGeoTimerClicked.mNumCheckinsMonth));
				}

				rightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						changeTab(tabs, tabTitles, titleTextView, 1, leftButton, rightButton);
						// Only the targets tab needs a graph refresh; it is the last tab, so only
						// the right button can land on it.
						if (targetLayout.getVisibility() == View.VISIBLE)
						{
							updateTargetGraph(mGeoTimerClicked, targetView);
						}
					}
				});
				leftButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						changeTab(tabs, tabTitles, titleTextView, -1, leftButton, rightButton);
					}
				});
				
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						// Removing the dialog makes the next opening rebuild it for whichever zone
						// is clicked then.
						removeDialog(DIALOG_TIMER_DETAILS_ID);
						mDialogShowing = false;
						mZoneDialog = null;
						if (mGeoTimerClicked != null)
						{
							// First, save place for zone:							
							if (mGeoTimerClicked.mPlaceList != null && mGeoTimerClicked.mPlaceList.size() > 0)
							{
								// The spinner-to-list mapping is p - 1; out of range, including
								// the header, clears the place.
								int selectedIndex = placesSpinner.getSelectedItemPosition()-1;
								if (selectedIndex >= 0 && selectedIndex < mGeoTimerClicked.mPlaceList.size())
								{
									Place place = mGeoTimerClicked.mPlaceList.get(selectedIndex);
									mGeoTimerClicked.mSelectedPlace = place;
								}
								else
								{
									mGeoTimerClicked.mSelectedPlace = null;
								}																
							}
							mGeoTimerClicked.minTimeBeforeCheckin = minTimeArray[minTimeSpinner.getSelectedItemPosition()];
							mGeoTimerClicked.minTimeBeforeRecheckin = recheckinTimeArray[recheckinSpinner.getSelectedItemPosition()];
							mGeoTimerClicked.mMessage = messageEditText.getText().toString();
							// A "never" check-in delay disables the zone; any other choice enables
							// it.
							mGeoTimerClicked.setEnabled(mGeoTimerClicked.minTimeBeforeCheckin != Long.MAX_VALUE);
							mGeoTimerClicked.mMinTimeAwayBeforeCheckout = minTimeArrayCheckout[minTimeSpinnerCheckout.getSelectedItemPosition()];
							mGeoTimerClicked.mMinTimeInsideBeforeCheckout = checkoutConditionArray[conditionSpinnerCheckout.getSelectedItemPosition()];
							// Only index 0 sets the require-check-in flag; other choices leave it
							// as it was.
							if (conditionSpinnerCheckout.getSelectedItemPosition() == 0) // Require checkin
							{
								mGeoTimerClicked.mRequireCheckinForCheckout = true;
							}
							mGeoTimerClicked.mMessageCheckout = messageEditTextCheckout.getText().toString();
							// Notifies the service so the zone's new settings take effect.
							mGeoTimerService.timerSettingsChanged();
						}						
					}
				});
							
				// Example: 2 h 30 min gives (120 + 30) * 60 * 1000 = 9,000,000 ms.
				long targetTimeMillis = (mGeoTimerClicked.mTargetHours * 60 + mGeoTimerClicked.mTargetMins) * 60 * 1000L;				
				targetTimeTextView.setText(formatElapsedTime(targetTimeMillis, getApplicationContext()));
								
				targetTimeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{		
						Dialog timeDialog = new Dialog(PlacesMapActivity.this, R.style.PopUpDialogTheme);
						timeDialog.setContentView(R.layout.target_time_chooser_dialog);
						
						final NumberPicker hoursNumberPicker = (NumberPicker)timeDialog.findViewById(R.id.hours_number_picker);
						// Hours from 0 to 1000 and minutes from 0 to 60; the values are copied to
						// the zone when the picker is dismissed.
						hoursNumberPicker.setRange(0, 1000);
						hoursNumberPicker.setEnabled(true);
						hoursNumberPicker.setCurrent(mGeoTimerClicked.mTargetHours);
						
						final NumberPicker minutesNumberPicker = (NumberPicker)timeDialog.findViewById(R.id.minutes_number_picker);
						minutesNumberPicker.setRange(0, 60);
						minutesNumberPicker.setEnabled(true);
						minutesNumberPicker.setCurrent(mGeoTimerClicked.mTargetMins);
						
						timeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) 
							{
								mGeoTimerClicked.mTargetHours = hoursNumberPicker.getCurrent();
								mGeoTimerClicked.mTargetMins = minutesNumberPicker.getCurrent();
								
								long targetTimeMillis = (mGeoTimerClicked.mTargetHours * 60 + mGeoTimerClicked.mTargetMins) * 60 * 1000L;
								targetTimeTextView.setText(formatElapsedTime(targetTimeMillis, getApplicationContext()));
								
								updateTargetGraph(mGeoTimerClicked, targetView);
							}
						});
																		
						try 
						{
							timeDialog.show();
						} 
						catch (Exception e) 
						{
							// For some reason the dialog is not shown, but it does not matter
						}
						
					}
				});
				
				excludedDaysTextView.setText(mGeoTimerClicked.formatExcludedDays(getApplicationContext()));
				
				excludedDaysButton.setOnClickListener(new View.OnClickListener() {
										
					@Override
					public void onClick(View v) 
					{
						Dialog exDaysDialog = new Dialog(PlacesMapActivity.this, R.style.PopUpDialogTheme);
						exDaysDialog.setContentView(R.layout.tag_friends_dialog);
	
						// The layout is reused from the friend picker to show the day names.
						final ListView exDaysListView = (ListView)exDaysDialog.findViewById(R.id.tagged_friends_listview);
											
						ArrayAdapter<String> exDaysAdapter = new ArrayAdapter<String>(
									PlacesMapActivity.this,
									R.layout.custom_simple_list_item_multiple_choice, 
									CheckinZone.getDayNames(getApplicationContext()));							
		
						exDaysListView.setAdapter(exDaysAdapter);
						exDaysListView.setItemsCanFocus(false);
						exDaysListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
						exDaysListView.setFastScrollEnabled(true);
														
						if (mGeoTimerClicked.mExcludedDays != null)
						{
							for (int i=0; i<mGeoTimerClicked.mExcludedDays.length; i++)
							{
								if (mGeoTimerClicked.mExcludedDays[i] == true)
								{
									exDaysListView.setItemChecked(i, true);
								}
							}
						}

						exDaysDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
						{						
							@Override
							public void onDismiss(DialogInterface dialog) 
							{
								try 
								{								
									SparseBooleanArray checkedPositions = exDaysListView.getCheckedItemPositions();
									// Copies every day's checked state into mExcludedDays; any
									// exception leaves the remaining days unchanged.
									for (int i=0; i<CheckinZone.getDayNames(getApplicationContext()).length; i++)
									{
										mGeoTimerClicked.mExcludedDays[i] = checkedPositions.get(i);
									}
								} 
								catch (Exception e) 
								{								
								}
								
								excludedDaysTextView.setText(mGeoTimerClicked.formatExcludedDays(getApplicationContext()));
								
								updateTargetGraph(mGeoTimerClicked, targetView);
							}
						});
																		
						try 
						{
							exDaysDialog.show();
						} 
						catch (Exception e) 
						{
							// For some reason the dialog is not shown, but it does not matter
						}
						
					}
				});
				
				targetPeriodWeekOption.setChecked(mGeoTimerClicked.mTargetWeekly);
				targetPeriodMonthOption.setChecked(!mGeoTimerClicked.mTargetWeekly);
				// The week option decides mTargetWeekly, and the month option is its opposite.
				targetPeriodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) 
					{	
						try
						{
							mGeoTimerClicked.mTargetWeekly = targetPeriodWeekOption.isChecked();
							updateTargetGraph(mGeoTimerClicked, targetView);
						}
						catch (Exception e)
						{						
							String err = "[" + AutoCheckinService.mTrackingNumber + "/" + Build.VERSION.SDK_INT + "] Error updating target: " + e.getMessage();
							FlurryAgent.onError("default", err, PlacesMapActivity.class.getName());
						}					
						
					}
				});				
				
				dialog.setCancelable(true);
				// Kept so other code can reach the open zone dialog; cleared again on dismiss.
				mZoneDialog = dialog;
			}
			break;
			// Display list of nearby geo-timers
			case DIALOG_TIMER_SELECTION_ID:
			{
				// Lists the zones in mPotentialGeoTimersClicked by their place name, and a click
				// picks by the same index, so the list must not change while the dialog is open.
				// It is removed on dismiss and rebuilt with each new snapshot.
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(getString(R.string.lbl_zones) + "        ");
				adb.setIcon(R.drawable.icon);
								
				if (mPotentialGeoTimersClicked.size() != 0)
				{				
					CharSequence[] items = new CharSequence[mPotentialGeoTimersClicked.size()];
					
					int i = 0;					
					Iterator<CheckinZone> iter = mPotentialGeoTimersClicked.iterator();							

					while(iter.hasNext())
					{
						CheckinZone p = iter.next();
						items[i] = (p.mSelectedPlace != null) ? p.mSelectedPlace.mName : s(R.string.lbl_no_place_selected);			
						i++;		    	
					}
					
					ListAdapter zoneAdapter = new ArrayAdapter<CharSequence>(this, R.layout.custom_spinner_item_dropdown, items);
					
					// Put list into the alert dialog
					adb.setAdapter(zoneAdapter, new DialogInterface.OnClickListener()
			        {
			            @Override
			            public void onClick(DialogInterface dialog, int which) 
			            {
			            	mGeoTimerClicked = mPotentialGeoTimersClicked.get(which);
			            	
			            	showGeoTimer(mGeoTimerClicked);			            		
			            	
			            	dialog.dismiss();
			            }	            
			        });
				}
				else
				{
					// With no zones, the dialog only explains how zones are made.
					adb.setMessage(getString(R.string.desc_zones));
					adb.setPositiveButton(getString(R.string.opt_continue), new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int arg1) 
		                {
		                	dialog.dismiss();
		                }
		            });
				}
				
				Dialog zonesDialog = adb.create();
				
				zonesDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						// Removing it lets the next opening list the current snapshot.
						removeDialog(DIALOG_TIMER_SELECTION_ID);
						
						mDialogShowing = false;
					}
				});
				
				dialog = zonesDialog;
			}
			break;
			// Query user with regards to deletion of geo-timer
			case DIALOG_TIMER_DELETE_ID:
			{
				AlertDialog.Builder adb0 = new AlertDialog.Builder(this);
				adb0.setIcon(R.drawable.icon);
				adb0.setTitle(s(R.string.lbl_confirm_zone_deletion));
				adb0.setMessage(s(R.string.desc_confirm_zone_deletion));
				adb0.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	// Removes by equality from the service's list, then notifies the service.
	                	mGeoTimerService.mZones.remove(mGeoTimerClicked);
	                	mGeoTimerService.timerSettingsChanged();
	                	dialog.dismiss();
	                }
	            });
				adb0.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                }
	            });
				
				Dialog confirmDialog = adb0.create();
				
				confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						mDialogShowing = false;						
					}
				});
				
				dialog = confirmDialog;
			}
			break;
			// Query user with regards to reset of geo-timer
			case DIALOG_TIMER_RESET_ID:
			{
				AlertDialog.Builder adb0 = new AlertDialog.Builder(this);
				adb0.setIcon(R.drawable.icon);
				adb0.setTitle(s(R.string.lbl_confirm_zone_reset));
				adb0.setMessage(s(R.string.desc_zone_reset));
				adb0.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	// Resets the zone chosen at click time, then notifies the service.
	                	mGeoTimerClicked.reset();
	                	mGeoTimerService.timerSettingsChanged();	                	
	                	dialog.dismiss();
	                }
	            });
				adb0.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                }
	            });
				
				Dialog confirmDialog = adb0.create();
				
				confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						mDialogShowing = false;						
					}
				});
				
				dialog = confirmDialog;
			}
			break;
			case DIALOG_DISCLAIMER_ID:
			{
				// Cleared at once, because this dialog has no dismiss listener to clear it.
				mDialogShowing = false;
				
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				adb.setTitle(s(R.string.lbl_terms_of_use));
				String termsMessage = s(R.string.desc_terms_of_use_limited);

				adb.setMessage(termsMessage);
				adb.setPositiveButton(s(R.string.opt_accept), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();
	                	
	                	SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    				SharedPreferences.Editor editor = settings.edit();
	    				
	    				// Accepting ends beta status, marks the beta notice as shown, turns the
	    				// ad-free offer off, switches to new default stats and marks the user as
	    				// not yet checked in.
	    				editor.putBoolean("prefs_key_disclaimer_not_shown", false);
	    				editor.putBoolean("prefs_key_is_beta_user", false);
	    				editor.putBoolean("prefs_key_have_shown_beta_complete_dialog", true);	    					    				
	    				editor.putBoolean("prefs_key_offer_ad_free_on_rating", false);
	    				editor.putBoolean("prefs_key_new_default_stats", true);
	    				    				
	    				// A fixed cut-off built from the current calendar, so the unset minutes
	    				// and seconds keep their current values.
	    				Calendar cal = Calendar.getInstance();
	    				cal.set(Calendar.YEAR, 2011);
		    			cal.set(Calendar.MONTH, Calendar.OCTOBER);
		    			cal.set(Calendar.DAY_OF_MONTH, 14);
		    			cal.set(Calendar.HOUR_OF_DAY, 23);
		    			
	    				// Before the deadline, enable promotion outside the US, or in the US during weekends
		    			Calendar cal2 = Calendar.getInstance();
		    			boolean isWeekend = false;
		    			int day = cal2.get(Calendar.DAY_OF_WEEK);
		    			if (day == Calendar.SATURDAY || day == Calendar.SUNDAY)
		    			{
		    				isWeekend = true;
		    			}
		    			boolean coolLocation = Locale.getDefault().equals(Locale.US);		    			

	    				// Promotion is turned on only before the cut-off and only outside the US
	    				// locale or at weekends.
	    				if (System.currentTimeMillis() < cal.getTimeInMillis() && (!coolLocation || isWeekend))
	    				{
		    				editor.putBoolean("prefs_key_allow_promotion_in_checkin", true);
	    				}

	    				editor.putBoolean("prefs_key_checked_in", false);

	    				editor.commit();	    				
	    			
	                	FlurryAgent.onEvent("User accepted Terms of Use.");
	                }
	            });
				adb.setNeutralButton(s(R.string.opt_view), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();	                	
	                	// View opens the full terms text (dialog 20), whose Continue reopens this
	                	// cached dialog.
	                	PlacesMapActivity.this.showDialog(DIALOG_DISCLAIMER_ID2);	                	
	                }
	            });
				adb.setNegativeButton(s(R.string.opt_decline), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();
	                	// Declining finishes without writing anything, so the terms come back on
	                	// the next launch.
	                	PlacesMapActivity.this.finish();
	                	FlurryAgent.onEvent("User declined Terms of Use.");
	                }
	            });
								
				Dialog termsDialog = adb.create();				
				
				dialog = termsDialog;
			}
			break;			
			// Show settings dialog
			case DIALOG_NOTIFICATIONS_ID:
			{				
				Dialog notificationsDialog = new Dialog(this, R.style.CustomDialogTheme);
				notificationsDialog.setContentView(R.layout.notifications_dialog);
				
				final Spinner spinnerRefreshInterval = (Spinner)notificationsDialog.findViewById(R.id.refresh_interval);
				final Spinner spinnerCheckinRadius = (Spinner)notificationsDialog.findViewById(R.id.checkin_radius);
							
				final CheckBox checkboxSound = (CheckBox)notificationsDialog.findViewById(R.id.sound);
				final CheckBox checkboxVibration = (CheckBox)notificationsDialog.findViewById(R.id.vibration);
				final CheckBox checkboxFlash = (CheckBox)notificationsDialog.findViewById(R.id.flash);
				final CheckBox checkboxHideOngoing = (CheckBox)notificationsDialog.findViewById(R.id.hide_ongoing_icon);
				final CheckBox checkboxAllowPromotions = (CheckBox)notificationsDialog.findViewById(R.id.allow_promotion_checkbox);
				final CheckBox checkboxAllowGPS = (CheckBox)notificationsDialog.findViewById(R.id.allow_gps_checkbox);
				final CheckBox checkboxDistanceInMiles = (CheckBox)notificationsDialog.findViewById(R.id.distance_in_miles_checkbox);
				final CheckBox checkboxSortPlacesByName = (CheckBox)notificationsDialog.findViewById(R.id.sort_by_name_checkbox);
				final CheckBox checkboxSatelliteMap = (CheckBox)notificationsDialog.findViewById(R.id.sattelite_map_checkbox);
				final CheckBox checkboxExternalThumbnails = (CheckBox)notificationsDialog.findViewById(R.id.external_thumbnails_checkbox);
				final CheckBox checkboxCustomStat = (CheckBox)notificationsDialog.findViewById(R.id.enable_advanced_stats_checkbox);
				final CheckBox checkboxFavourites = (CheckBox)notificationsDialog.findViewById(R.id.favourites_checkbox);
				
				final View favouritesView = notificationsDialog.findViewById(R.id.enable_favourites_layout);
				final View customStatView = notificationsDialog.findViewById(R.id.enable_advanced_stats_layout);
				final View satelliteMapView = notificationsDialog.findViewById(R.id.enable_satellite_map_layout);
				final View externalThumbnailsView = notificationsDialog.findViewById(R.id.enable_external_thumbnails_layout);
				final View privacyView = notificationsDialog.findViewById(R.id.enable_privacy_layout);
				final View customStatDivider = notificationsDialog.findViewById(R.id.enable_advanced_stats_divider);
				final View satelliteMapDivider = notificationsDialog.findViewById(R.id.enable_satellite_map_divider);
				final View externalThumbnailsDivider = notificationsDialog.findViewById(R.id.enable_external_thumbnails_divider);
				final View favouritesDivider = notificationsDialog.findViewById(R.id.enable_favourites_divider);
				
				final View premiumTitleView = notificationsDialog.findViewById(R.id.premium_textview);
				
				final TextView privacyCheckinTextView = (TextView)notificationsDialog.findViewById(R.id.set_checkin_privacy_textview);
				final TextView privacyAutoCheckinTextView = (TextView)notificationsDialog.findViewById(R.id.set_auto_checkin_privacy_textview);							
			
				// Each premium section is shown only when unlocked. The premium heading depends
				// only on favourites, custom stats and satellite maps.
				if (isPremiumFeatureUnlocked("premium_feature_favourites"))
				{
					favouritesView.setVisibility(View.VISIBLE);
					favouritesDivider.setVisibility(View.VISIBLE);
				}
				else
				{
					favouritesView.setVisibility(View.GONE);
					favouritesDivider.setVisibility(View.GONE);
				}
				
				if (isPremiumFeatureUnlocked("premium_feature_custom_stats"))
				{
					customStatView.setVisibility(View.VISIBLE);
					customStatDivider.setVisibility(View.VISIBLE);
				}
				else
				{
					customStatView.setVisibility(View.GONE);
					customStatDivider.setVisibility(View.GONE);
				}
				
				if (isPremiumFeatureUnlocked("premium_feature_satellite_map"))
				{
					satelliteMapView.setVisibility(View.VISIBLE);
					satelliteMapDivider.setVisibility(View.VISIBLE);
				}
				else
				{
					satelliteMapView.setVisibility(View.GONE);
					satelliteMapDivider.setVisibility(View.GONE);
				}
				
				if (isPremiumFeatureUnlocked("premium_feature_photo"))
				{
					externalThumbnailsView.setVisibility(View.VISIBLE);
					externalThumbnailsDivider.setVisibility(View.VISIBLE);
				}
				else
				{
					externalThumbnailsView.setVisibility(View.GONE);
					externalThumbnailsDivider.setVisibility(View.GONE);
				}
				
				if (isPremiumFeatureUnlocked("premium_feature_privacy"))
				{
					privacyView.setVisibility(View.VISIBLE);
				}
				else
				{
					privacyView.setVisibility(View.GONE);
				}
				
				if (!(isPremiumFeatureUnlocked("premium_feature_favourites") || 
						isPremiumFeatureUnlocked("premium_feature_custom_stats") ||
						isPremiumFeatureUnlocked("premium_feature_satellite_map")))
				{
					premiumTitleView.setVisibility(View.GONE);
				}
				else
				{
					premiumTitleView.setVisibility(View.VISIBLE);
				}
				
				final SharedPreferences notificationSettings = getSharedPreferences("preferences", MODE_PRIVATE);
				
				// The radius labels come from the unit tables current when the dialog is built.
				// The saved value is an index, so switching units keeps the index: "1 km." at
				// index 2 becomes 1609 m after switching to miles.
				ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item_for_settings, mAlarmManagerIntervalDescriptions);
				ArrayAdapter<String> radiusAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item_for_settings, mCheckinNotificationRadiusDescriptions);
				intervalAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				radiusAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				spinnerRefreshInterval.setAdapter(intervalAdapter);
				spinnerCheckinRadius.setAdapter(radiusAdapter);
				
				// Defaults: refresh index 0 (never) and radius index 4.
				spinnerRefreshInterval.setSelection(notificationSettings.getInt("prefs_key_checkins_refresh_interval_index", PREFS_DEFAULT_CHECKINS_REFRESH_INTERVAL_INDEX));
				spinnerCheckinRadius.setSelection(notificationSettings.getInt("pref_key_monitoring_radius", PREFS_DEFAULT_MONITORING_RADIUS_INDEX));
				
				checkboxSound.setChecked(notificationSettings.getBoolean("prefs_key_notification_sound", false));
				checkboxVibration.setChecked(notificationSettings.getBoolean("prefs_key_notification_vibrate", true));
				checkboxFlash.setChecked(notificationSettings.getBoolean("prefs_key_notification_flash", true));
				final boolean hide = notificationSettings.getBoolean("prefs_key_notification_hide_ongoing", false);
				checkboxHideOngoing.setChecked(hide);
				checkboxAllowPromotions.setChecked(notificationSettings.getBoolean("prefs_key_allow_promotion_in_checkin", false));	
				checkboxCustomStat.setChecked(notificationSettings.getBoolean("prefs_key_custom_time_stats", false));
				checkboxAllowGPS.setChecked(notificationSettings.getBoolean("prefs_key_allow_gps", false));
				checkboxDistanceInMiles.setChecked(isDistanceInMiles(this.getApplicationContext()));
				checkboxSortPlacesByName.setChecked(notificationSettings.getBoolean("prefs_key_sort_places_by_name", false));
				checkboxSatelliteMap.setChecked(notificationSettings.getBoolean("prefs_key_map_sattelite", false));
				checkboxExternalThumbnails.setChecked(notificationSettings.getBoolean("prefs_key_include_thumbnails_in_photo_checkins", false));
				checkboxFavourites.setChecked(notificationSettings.getBoolean("prefs_key_favourites", true));
												
				// The privacy lists are passed by reference to the friend picker, which changes
				// them in place; they are saved when this dialog is dismissed.
				final ArrayList<String> privacyCheckinFriendIDList = Util.loadList("checkin_privacy_file", getApplicationContext());
				final ArrayList<String> privacyAutoCheckinFriendIDList = Util.loadList("auto_checkin_privacy_file", getApplicationContext());
										
				privacyCheckinTextView.setText(notificationSettings.getString("prefs_key_privacy_checkin_summary", ""));
				privacyAutoCheckinTextView.setText(notificationSettings.getString("prefs_key_privacy_auto_checkin_summary", ""));
								
				privacyCheckinTextView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) 
					{						
						loadTaggedFriendDialogGeneral(privacyCheckinTextView, privacyCheckinFriendIDList);
					}
				});
				privacyAutoCheckinTextView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) 
					{						
						loadTaggedFriendDialogGeneral(privacyAutoCheckinTextView, privacyAutoCheckinFriendIDList);
					}
				});
				
				// On dismiss all settings are saved and committed. Then the radius is recomputed,
				// check-ins reload, the service is notified, and the ongoing notification is
				// refreshed only when its hide setting changed.
				notificationsDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{					
					public void onDismiss(DialogInterface di)
					{
						try
						{
							SharedPreferences.Editor editor = notificationSettings.edit();
							editor.putInt("prefs_key_checkins_refresh_interval_index", spinnerRefreshInterval.getSelectedItemPosition());
							editor.putInt("pref_key_monitoring_radius", spinnerCheckinRadius.getSelectedItemPosition());
																
							editor.putBoolean("prefs_key_notification_sound", checkboxSound.isChecked());
							editor.putBoolean("prefs_key_notification_vibrate", checkboxVibration.isChecked());
							editor.putBoolean("prefs_key_notification_flash", checkboxFlash.isChecked());
							final boolean hideNew = checkboxHideOngoing.isChecked();
							editor.putBoolean("prefs_key_notification_hide_ongoing", hideNew);
							editor.putBoolean("prefs_key_allow_promotion_in_checkin", checkboxAllowPromotions.isChecked());
							editor.putBoolean("prefs_key_custom_time_stats", checkboxCustomStat.isChecked());
							editor.putBoolean("prefs_key_allow_gps", checkboxAllowGPS.isChecked());	
							editor.putBoolean("prefs_key_distance_in_miles", checkboxDistanceInMiles.isChecked());
							editor.putBoolean("prefs_key_sort_places_by_name", checkboxSortPlacesByName.isChecked());
							// The static sort flag changes immediately, so the next place sort
							// uses it.
							Place.mSortByName = checkboxSortPlacesByName.isChecked();
							editor.putBoolean("prefs_key_map_sattelite", checkboxSatelliteMap.isChecked());
							editor.putBoolean("prefs_key_include_thumbnails_in_photo_checkins", checkboxExternalThumbnails.isChecked());
							editor.putBoolean("prefs_key_favourites", checkboxFavourites.isChecked());
							
							if (mMapView != null)
							{
								mMapView.setSatellite(checkboxSatelliteMap.isChecked());
							}
							
							editor.putString("prefs_key_privacy_checkin_summary", privacyCheckinTextView.getText().toString());
							editor.putString("prefs_key_privacy_auto_checkin_summary", privacyAutoCheckinTextView.getText().toString());
							
							Util.saveList(privacyCheckinFriendIDList, "checkin_privacy_file", getApplicationContext());
							Util.saveList(privacyAutoCheckinFriendIDList, "auto_checkin_privacy_file", getApplicationContext());											
							
							editor.commit();
							
							// Must come after the commit, because it reads the saved units and
							// radius index.
							updateMonitoringRadius(getApplicationContext());
							
							loadCheckins(true, false);
							
							mGeoTimerService.timerSettingsChanged();
							
							if (hide != hideNew)
							{
								try
								{
									mGeoTimerService.refreshOngoingNotificationSettings();
								}
								catch (Exception e)
								{
									// In case Smart Places is not running
								}
							}
												
							// Reached only when everything above succeeded; after an exception the
							// dialog stays cached with its old state.
							removeDialog(DIALOG_NOTIFICATIONS_ID);
						}
						catch (Exception e)
						{
							// Report the error in a session of its own
							FlurryAgent.onStartSession(getApplicationContext(), "FLURRY_API_KEY");

							String msg = "Settings dialog: " + e.getMessage();
							FlurryAgent.onError("...", msg, "PlacesMapActivity");

							FlurryAgent.onEndSession(getApplicationContext());
						}
					}
				});
				
				dialog  = notificationsDialog;	
			}
			break;
			// Ask the user to rate the app
			case DIALOG_PLEASE_RATE_ID:
			{				
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				// Not cancelable, so the user has to choose rate or no thanks.
				adb.setCancelable(false);
				String title = s(R.string.lbl_rate) + "?";
				String rateMessage = s(R.string.desc_thanks_for_using_so_far);
								
				adb.setMessage(rateMessage);
				adb.setTitle(title);
				
				adb.setPositiveButton(s(R.string.lbl_rate), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	// Remember that the user has rated
	                	SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    				SharedPreferences.Editor editor = settings.edit();
	    				
	    				// Rating hides the menu item for good; a stored rating also lets showAds
	    				// drop ads while the ad-free offer holds.
	    				editor.putBoolean("prefs_key_has_rated", true);
	    				editor.putBoolean("prefs_key_show_please_rate_in_menu", false);
	    				
	    				editor.commit();

	    				editor.commit();

	    				try
	    				{
	    					Intent i = new Intent(Intent.ACTION_VIEW);
	    					// With the key app installed, the key's market page is opened instead
	    					// of the app's.
	    					if (keyInstalled(PlacesMapActivity.this.getApplicationContext()))
	    					{
	    						i.setData(Uri.parse("market://details?id=com.example.smartplaces.key"));
	    					}
	    					else
	    					{
	    						i.setData(Uri.parse("market://details?id=com.example.smartplaces"));
	    					}	    					
	    					startActivity(i);
	    					Toast toast = Toast.makeText(PlacesMapActivity.this.getApplicationContext(), s(R.string.desc_opening_the_market), Toast.LENGTH_LONG);
							toast.show();
							FlurryAgent.onEvent("User ACCEPTED request to rate!");
						}
	    				catch (Exception e) 
	    				{
	    					// App window is not visible --> no Toast
	    				}
	                	
	                	dialog.dismiss();
	                }
	            });
				adb.setNegativeButton(s(R.string.opt_no_thanks), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {                    
	                	try 
	                	{
							dialog.dismiss();
						} 
	                	catch (Exception e) 
						{							
						}
	                	
	                	// Offer rating from the menu instead
	                	SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    				SharedPreferences.Editor editor = settings.edit();
	    				
	    				// Declining adds a rate item to the options menu instead.
	    				editor.putBoolean("prefs_key_show_please_rate_in_menu", true);
	    				
	    				editor.commit();

	    				FlurryAgent.onEvent("User DECLINED request to rate!");
	                }
	            });
				adb.setOnCancelListener(new DialogInterface.OnCancelListener()
				{					
					@Override
					public void onCancel(DialogInterface dialog) 
					{
					}
				});
								
				Dialog notRatedYetDialog = adb.create();	
			
				dialog = notRatedYetDialog;					
			}
			break;
			// Display welcome message when Smart Places starts
			case DIALOG_BRIEF_INSTRUCTIONS_ID:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				adb.setTitle(s(R.string.kw_welcome));
				// The message is a string resource id rather than a loaded string.
				adb.setMessage(R.string.brief_instructions);

				adb.setPositiveButton(s(R.string.lbl_get_started), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                    dialog.dismiss();
	                }
	            });
								
				Dialog welcomeDialog = adb.create();
								
				dialog = welcomeDialog;							
			}
			break;
			// Help dialog affiliated with Menu -> Help
			case DIALOG_HELP_ID:
			{				
				Dialog helpDialog = new Dialog(this, R.style.CustomDialogTheme);
				helpDialog.setContentView(R.layout.help_dialog);
											
				final CustomImageButton supportButton = (CustomImageButton)helpDialog.findViewById(R.id.support_button);
				final CustomImageButton videoButton = (CustomImageButton)helpDialog.findViewById(R.id.video_button);
				
				supportButton.setBitmaps(R.drawable.email_button, 0, mIconPaddingTopBottom);
				videoButton.setBitmaps(R.drawable.movie_button, 0, mIconPaddingTopBottom);
				
				// Both buttons open external apps; failures only print a stack trace.
				supportButton.setOnClickListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v) 
					{
						try 
						{
						   Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						   emailIntent.setType("plain/text");
						   emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
								   new String[]{"support@smartplaces.example"});
						   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Smart Places help");
						   emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
						   
						   startActivity(Intent.createChooser(emailIntent, "Send mail..."));
						}  
						catch (Exception e)
						{
						  e.printStackTrace();
					   }
					}
				});
				
				videoButton.setOnClickListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v) 
					{
						try 
						{
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("http://www.youtube.com/watch?v=zMqAx9_ER0o"));
							startActivity(i);
						}  
						catch (Exception e)
						{
						  e.printStackTrace();
					   }
					}
				});				
				
				helpDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{					
					public void onDismiss(DialogInterface dialog)
					{
						removeDialog(DIALOG_HELP_ID);
					}
				});
				
				dialog = helpDialog;
			}
			break;
			// Show dialog for Facebook log-in problems
			case DIALOG_LOGON_CANCELLED_ID:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				adb.setTitle(s(R.string.lbl_login_problems));
				
				String loginErrorMessage = s(R.string.desc_the_login_was_cancelled);
				
				// The advice depends on the login path: an SSO failure suggests web login; no SSO
				// attempt suggests installing the Facebook app; after that, Wi-Fi advice is given
				// once, then general advice.
				ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (mLastLogonThroughSingleSignon)
				{
					loginErrorMessage += s(R.string.desc_did_something_go_wrong1);
				}
				else if (!mSingleSignonAttempted)
				{
					loginErrorMessage += s(R.string.desc_did_something_go_wrong2);
					// Set here and in the last branch below, and never cleared in this method, so the
					// Wi-Fi suggestion is made at most once per activity instance.
					mSuggestedWiFiForLogin = true;
				}
				else if (mSuggestedWiFiForLogin || (wifiInfo.isAvailable() && wifiInfo.isConnected())) 
				{					
					loginErrorMessage += s(R.string.desc_did_something_go_wrong4);
				}
				else
				{
					mSuggestedWiFiForLogin = true;
					loginErrorMessage += s(R.string.desc_did_something_go_wrong3);
				}
				
				loginErrorMessage += s(R.string.desc_concerned_about_permissions);
				
				// mLogonErr comes from the last onAuthFail.
				loginErrorMessage += s(R.string.desc_details_of_failure) + mLogonErr;
				
				adb.setMessage(loginErrorMessage);
				
				// The neutral button follows the same three cases as the advice text.
				if (mLastLogonThroughSingleSignon)
				{				
					adb.setNeutralButton(s(R.string.opt_web_login), new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int arg1) 
		                {
		                	dialog.dismiss();		                	
		                	mLoginButton.loginNoSignleSignon();		                			                	
		                }
		            });
				}
				else if (!mSingleSignonAttempted)
				{				
					adb.setNeutralButton(s(R.string.opt_market), new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int arg1) 
		                {
		                	dialog.dismiss();
		                	Intent i = new Intent(Intent.ACTION_VIEW);
		                	i.setData(Uri.parse("market://details?id=com.facebook.katana"));
		                	startActivity(i);		                	
		                }
		            });
				}
				else
				{
					adb.setNeutralButton(s(R.string.opt_support), new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int arg1) 
		                {	
		                	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
							   new String[]{"support@smartplaces.example"});
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Smart Places help");
							startActivity(Intent.createChooser(emailIntent, "Send mail..."));		                	
		                }
		            });
				}
				
				adb.setPositiveButton(s(R.string.opt_policy), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	Intent i = new Intent(Intent.ACTION_VIEW);
	                	i.setData(Uri.parse("https://policy.example/smart-places-privacy-policy"));
	                	startActivity(i);	                	
	                }
	            });
				
				adb.setNegativeButton(s(R.string.opt_cancel), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                    dialog.dismiss();
	                }
	            });
				
				// Reset after use, so the next failure is judged by its own path.
				mLastLogonThroughSingleSignon = false;
				
				Dialog loginErrorDialog = adb.create();
				
				loginErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{					
					public void onDismiss(DialogInterface dialog)
					{
						removeDialog(DIALOG_LOGON_CANCELLED_ID);
						
    					// Dismissing hides the ad and shows the login feedback questions.
    					mAdView.setVisibility(View.GONE);    					    					
						mLoginFailedQuestionsView.setVisibility(View.VISIBLE);
					}
				});
				
				dialog = loginErrorDialog;
			}
			break;
			case DIALOG_SERVICE_ERROR_MESSAGE_ID:
			{
				AlertDialog.Builder adb1 = new AlertDialog.Builder(this);
				adb1.setIcon(R.drawable.icon);
				// Title and message are copied from the fields when the dialog is built; removing
				// it on dismiss lets the next error be built fresh.
				adb1.setTitle(mServiceErrTitle);
				adb1.setMessage(mServiceErr);
				adb1.setPositiveButton(s(R.string.lbl_im_ok), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {	                	
	                    dialog.dismiss();
	                }
	            });
				
				// The support button is labelled "support" when a settings button is present, and
				// "email support" otherwise.
				String supportStr = s(R.string.lbl_email_support);
				
				if (mShowButtonForEnablingNetLoc) 
				{
					supportStr = s(R.string.kw_support);
					adb1.setNeutralButton(s(R.string.opt_settings), new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int arg1) 
		                {
		                	Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);									
		                	try 
		                	{
								startActivity(i);
								dialog.dismiss();
							} 
		                	catch (Exception e) 
							{
		                		FlurryAgent.onError("default", "Failed to open location settings", PlacesMapActivity.class.getName());
							}			                	
		                }
		            });
				}
				// afterServiceCreated sets at most one of the two flags, so only one settings
				// button is added.
				if (mShowButtonForEnablingWireless) 
				{
					supportStr = s(R.string.kw_support);
					adb1.setNeutralButton(s(R.string.opt_settings), new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int arg1) 
		                {
		                	Intent i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);		
		                	try 
		                	{
								startActivity(i);
							} 
		                	catch (Exception e) 
							{
		                		FlurryAgent.onError("default", "Failed to open wireless settings", PlacesMapActivity.class.getName());
							}
		                	dialog.dismiss();
		                }
		            });
				}
				adb1.setNegativeButton(supportStr, new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	try 
	                	{
		                   Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						   emailIntent.setType("plain/text");
						   emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
								   new String[]{"support@smartplaces.example"});
						   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Smart Places help");
						   // The error text is put into the body of the support mail.
						   emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Error message: " + mServiceErr);						   
						   startActivity(Intent.createChooser(emailIntent, "Send mail..."));	                	
	                	}  
				   		catch (Exception e)
				   		{
				   			e.printStackTrace();
	                	}					
	                	dialog.dismiss();
	                }
	            });
				
				Dialog errorDialog = adb1.create();
				
				errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						removeDialog(DIALOG_SERVICE_ERROR_MESSAGE_ID);
					}
				});
				
				dialog = errorDialog;
			}
			break;
			case DIALOG_OUT_OF_MEMORY_ID:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				String title = "Out of memory";
				String outOfMemoryMessage = "Your phone has run out of memory and Smart Places has to close.";
				outOfMemoryMessage += "\n\n";				
				outOfMemoryMessage += "If you have other applications running in the background, please close some of them and try again.";
				outOfMemoryMessage += "\n\n";				
				outOfMemoryMessage += "We apologize for the inconvenience.";
				adb.setTitle(title);
				adb.setMessage(outOfMemoryMessage);
				adb.setPositiveButton("Close", new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
                		dialog.dismiss();
                		// Thrown from the click handler after dismissing; nothing here catches it,
                		// so the app ends.
                		throw new OutOfMemoryError();
	                }
	            });
				
				Dialog outOfMemoryDialog = adb.create();
				// Not cancelable, so the only way out is Close.
				outOfMemoryDialog.setCancelable(false);
								
				outOfMemoryDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						removeDialog(DIALOG_OUT_OF_MEMORY_ID);
					}
				});
			
				dialog = outOfMemoryDialog;
			}
			break;
			case DIALOG_CHECKIN_ID:
			{
				// Lets the user check in. It holds the place list fed by loadPlacesForCheckin, the
				// message, tagged friends, an optional photo, and three toggles (exit after
				// check-in, search, photo) that are saved when the dialog is dismissed. Each
				// toggle's state is the resource id of its button image.
				final Dialog checkinDialog = new Dialog(this, R.style.CustomDialogTheme);
				checkinDialog.setContentView(R.layout.checkin_dialog);
				
				final ListView placesListView = (ListView)checkinDialog.findViewById(R.id.places_listview);
				final EditText messageEditTextCheckin = (EditText)checkinDialog.findViewById(R.id.message_edit_text);
				final ImageButton setImageButton = (ImageButton)checkinDialog.findViewById(R.id.set_image_button);
				final EditText searchEditText = (EditText)checkinDialog.findViewById(R.id.search_edit_text);
				final View searchLayout = checkinDialog.findViewById(R.id.search_layout);
				final TextView setTaggedFriendsTextView = (TextView)checkinDialog.findViewById(R.id.set_tagged_friends_textview);
				final View setTaggedFriendsLayout = checkinDialog.findViewById(R.id.set_tagged_friends_layout);
				final CustomImageButton exitOnCheckinButton = (CustomImageButton)checkinDialog.findViewById(R.id.exit_on_checkin_button);
				final CustomImageButton showSearchButton = (CustomImageButton)checkinDialog.findViewById(R.id.show_search_textview_button);
				final CustomImageButton showPhotoButton = (CustomImageButton)checkinDialog.findViewById(R.id.show_photo_button);
				final CustomImageButton addPlaceButton = (CustomImageButton)checkinDialog.findViewById(R.id.add_place_button);
				final CustomImageButton helpButtonCheckin = (CustomImageButton)checkinDialog.findViewById(R.id.help_button);
				final ProgressBar placeLoadProgressBar = (ProgressBar)checkinDialog.findViewById(R.id.place_load_progress_bar);
				final TextView placeLoadStatus = (TextView)checkinDialog.findViewById(R.id.place_load_status);
				
                // Opens the add-place explanation with the Facebook button, since the place is
                // where the user is.
                addPlaceButton.setBitmaps(R.drawable.add_place_button, 0, mIconPaddingTopBottom);
                addPlaceButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						showAddPlaceDialog(true);
					}
				});
                
                
                helpButtonCheckin.setBitmaps(R.drawable.help_button, 0, mIconPaddingTopBottom);								

				helpButtonCheckin.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{						
						AlertDialog.Builder adbHelp = new AlertDialog.Builder(PlacesMapActivity.this);
						adbHelp.setIcon(R.drawable.icon);
						adbHelp.setTitle(getString(R.string.lbl_help_checkin));
						String message = getString(R.string.desc_help_checkin);
						adbHelp.setMessage(message);
						adbHelp.setPositiveButton(getString(R.string.opt_continue), new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int arg1) 
			                {
			                	dialog.dismiss();
			                }
			            });
						adbHelp.setNegativeButton(getString(R.string.opt_add_place), new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int arg1) 
			                {
			                	dialog.dismiss();
			                	startFacebook(getApplicationContext());
			                }
			            });
						Dialog dHelp = adbHelp.create();
						dHelp.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							public void onDismiss(DialogInterface di)
							{
								mDialogShowing = false;
							}
						});
						try 
						{
							dHelp.show();
						} 
						catch (Exception e) 
						{
							// For some reason the dialog is not shown, but it does not matter
						}						
					}					
				});	
				
				final SharedPreferences checkinSettings = getSharedPreferences("preferences", MODE_PRIVATE);
								
				{
					boolean exit = checkinSettings.getBoolean("prefs_key_exit_after_checkin", false);
								
					int exitButtonRes = (exit ? R.drawable.exit_on_checkin_button_enabled : R.drawable.exit_on_checkin_button_disabled);
					
					exitOnCheckinButton.setBitmaps(exitButtonRes, 0, mIconPaddingTopBottom);
					
					exitOnCheckinButton.setOnClickListener(new View.OnClickListener() 
					{						
						@Override
						public void onClick(View v) 
						{
							CustomImageButton cib = (CustomImageButton)v;
							// The button's current image resource is its on/off state; a click
							// swaps the image and shows a toast.
							boolean enabled = (cib.mResId == R.drawable.exit_on_checkin_button_enabled);
							
							try 
							{
								int exitRes = (!enabled ? R.drawable.exit_on_checkin_button_enabled : R.drawable.exit_on_checkin_button_disabled); 									
								
								exitOnCheckinButton.setBitmaps(exitRes, 0, mIconPaddingTopBottom);
								
								String s = !enabled ? s(R.string.toast_exit_app_after_checkin) : s(R.string.toast_stay_in_app_after_checkin);
								
								// Inform the user about the new value
								Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
								toast.show();
								
						    } 
							catch (Exception e) 
						    {		
							}							
						}
					});
				}
				
				{
					boolean search = checkinSettings.getBoolean("prefs_key_show_search_edit_text", false);
								
					int searchRes = (search ? R.drawable.show_search_button_enabled : R.drawable.show_search_button_disabled);
								
					// Both the search field and the toggle start from the saved preference.
					searchLayout.setVisibility(search ? View.VISIBLE : View.GONE);
					
					showSearchButton.setBitmaps(searchRes, 0, mIconPaddingTopBottom);
					
					showSearchButton.setOnClickListener(new View.OnClickListener() 
					{						
						@Override
						public void onClick(View v) 
						{
							CustomImageButton cib = (CustomImageButton)v;
							boolean enabled = (cib.mResId == R.drawable.show_search_button_enabled);
							
							try 
							{
								int searchRes = (!enabled ? R.drawable.show_search_button_enabled : R.drawable.show_search_button_disabled); 									
								showSearchButton.setBitmaps(searchRes, 0, mIconPaddingTopBottom);
								searchLayout.setVisibility(!enabled ? View.VISIBLE : View.GONE);
						    } 
							catch (Exception e) 
						    {		
							}							
						}
					});
				}
				
				{
					boolean photo = checkinSettings.getBoolean("prefs_key_show_photo_button", true);
								
					int photoRes = (photo ? R.drawable.show_photo_button_enabled : R.drawable.show_photo_button_disabled);
								
					// Preference-based visibility is applied first. The premium check below can
					// still hide both photo controls afterwards.
					setImageButton.setVisibility(photo ? View.VISIBLE : View.GONE);
					
					// The image follows the saved preference; the check-in handler later clears
					// any photo when the photo button is hidden.
					showPhotoButton.setBitmaps(photoRes, 0, mIconPaddingTopBottom);
					
					showPhotoButton.setOnClickListener(new View.OnClickListener() 
					{						
						@Override
						public void onClick(View v) 
						{
							CustomImageButton cib = (CustomImageButton)v;
							boolean enabled = (cib.mResId == R.drawable.show_photo_button_enabled);
							
							try 
							{
								int photoRes = (!enabled ? R.drawable.show_photo_button_enabled : R.drawable.show_photo_button_disabled); 									
								showPhotoButton.setBitmaps(photoRes, 0, mIconPaddingTopBottom);
								setImageButton.setVisibility(!enabled ? View.VISIBLE : View.GONE);
						    } 
							catch (Exception e) 
						    {		
							}							
						}
					});
				}
				
				// Without the photo feature, both photo controls are hidden whatever the
				// preference says.
				if (isPremiumFeatureUnlocked("premium_feature_photo") == false)
				{
					setImageButton.setVisibility(View.GONE);
					showPhotoButton.setVisibility(View.GONE);
				}
				
				// Create zone button
				final View.OnClickListener onCreateZoneClick = new View.OnClickListener()
				{
					// Creating a zone from a list row: the row's ViewHolder tag supplies the
					// place. When no zone uses that place ID yet, a 100 m zone centred on it is
					// added, using the user's current location.
					@Override
					public void onClick(final View v) 
					{
						AlertDialog.Builder adbAddDef = new AlertDialog.Builder(PlacesMapActivity.this);
						adbAddDef.setIcon(R.drawable.icon);
						adbAddDef.setTitle(s(R.string.lbl_create_default_zone));
						String message = s(R.string.desc_create_default_zone);
						adbAddDef.setMessage(message);
						adbAddDef.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int arg1) 
			                {
			                	ComplexArrayAdapter.ViewHolder viewHolder = (ComplexArrayAdapter.ViewHolder)v.getTag();
			                	Place place = viewHolder.mPlace;
			                	
			                	// Navigate and find out if there is already a zone associated with the place
			                	boolean found = false;
			                	// Compared by place ID across all zones, so a place gets at most
			                	// one zone from this path.
			                	for (int i=0; i<mGeoTimerService.mZones.size(); i++)
			    				{
			                		CheckinZone ct = mGeoTimerService.mZones.get(i);
			                		Place existingPlace = ct.mSelectedPlace;
			                		if (existingPlace != null && existingPlace.mID.equals(place.mID))
			                		{
			                			found = true;
			                			break;
			                		}
			    				}
			                	
			                	if (found)
			                	{
			                		try
			                		{
			                			dialog.dismiss();				                							                		
			                			
			                			Toast toast = Toast.makeText(getApplicationContext(), s(R.string.toast_zone_exists), Toast.LENGTH_LONG);
				            			toast.show();				                			
			                		}
			                		catch (Exception e) 
									{
										// App window is not visible --> no Toast
									}
			                	}
			                	else
			                	{
			                		// Create a zone centered at the place's coordinates with a default radius of 100 meters
				                	double centerLat = viewHolder.mPlace.mLat;
				    				double centerLon = viewHolder.mPlace.mLon;
				    				double currentLat = mGeoTimerService.mCurrentLocation.getLatitude();
				    				double currentLon = mGeoTimerService.mCurrentLocation.getLongitude();
				    				CheckinZone zone = new CheckinZone(centerLat, centerLon, 100.0f, currentLat, currentLon);
				    				zone.mSelectedPlace = viewHolder.mPlace;
				    				
				    				// addZone and then timerSettingsChanged, the same pair used
				    				// for zones created on the map.
				    				mGeoTimerService.addZone(zone);
				    				mGeoTimerService.timerSettingsChanged();
				                	 
				    				dialog.dismiss();
				    				                
				    				try
				    				{
				    					Toast toast = Toast.makeText(getApplicationContext(), s(R.string.toast_zone_created), Toast.LENGTH_LONG);
				    					toast.show();
				    				} 
				    				catch (Exception e) 
				    				{
				    					// App window is not visible --> no Toast
				    				}
			                	}			                	
			                }
			            });
						adbAddDef.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int arg1) 
			                {                	
			                	// Do nothing
			                }
			            });
						Dialog dAddDef = adbAddDef.create();
						
						dAddDef.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							public void onDismiss(DialogInterface di)
							{
								mDialogShowing = false;
							}
						});
						
						try 
						{
							dAddDef.show();
						} 
						catch (Exception e) 
						{
							// For some reason the dialog is not shown, but it does not matter
						}												
					}
				};
				
				final View.OnClickListener onCheckinClick = new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{
						if (setImageButton.getVisibility() == View.GONE)
						{
							// Forget any taken photo when the photo button is hidden
							mHaveTakenPhotoThumbnailBitmap = null;
							mHaveTakenPhoto = false;
						}						
						
						// The row's tag gives the place, and the exit toggle's image decides
						// whether to finish afterwards.
						ComplexArrayAdapter.ViewHolder viewHolder = (ComplexArrayAdapter.ViewHolder)v.getTag();																		
						boolean exit = (exitOnCheckinButton.mResId == R.drawable.exit_on_checkin_button_enabled);
						Place p = viewHolder.mPlace;
						String message = messageEditTextCheckin.getText().toString();
						
						// Uses the friends picked in this dialog, which are reset each time the
						// dialog is built.
						checkin(p, mTaggedFriends, message, exit);
						
						checkinDialog.dismiss();						
					}
				};
				
				// Priority (favourite) button
				final View.OnClickListener onFavouriteClick = new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{
						AlertDialog.Builder adb = new AlertDialog.Builder(PlacesMapActivity.this);
						adb.setIcon(R.drawable.icon);
						
						ComplexArrayAdapter.ViewHolder viewHolder = (ComplexArrayAdapter.ViewHolder)v.getTag();																		
						final Place place = viewHolder.mPlace;
						// A place counts as favourite when it has a stored check-in time; removing
						// it clears that, and the list refreshes.
						boolean isFavourite = (place.mLastCheckedInTime > 0);
						
						String title = isFavourite ? s(R.string.lbl_remove_priority) : s(R.string.lbl_instructions);
						
						adb.setTitle(title);
						String removeMessage = s(R.string.desc_remove_priority);
						
						String explainMessage = s(R.string.desc_explain_checkin_and_priority);
						
						adb.setMessage(isFavourite ? removeMessage : explainMessage);
						
						if (!isFavourite)
						{
							adb.setPositiveButton(s(R.string.opt_ok), new DialogInterface.OnClickListener() 
				            {
				                @Override
				                public void onClick(DialogInterface dialog, int arg1) 
				                {		
				                }
				            });
						}
						else
						{
							adb.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
				            {
				                @Override
				                public void onClick(DialogInterface dialog, int arg1) 
				                {
				                	Place.removeCheckedInPlace(place, PlacesMapActivity.this.getApplicationContext());
				                	
				                	((ComplexArrayAdapter)placesListView.getAdapter()).updateList();	                		
				                }
				            });
							adb.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
			                {
			                    @Override
			                    public void onClick(DialogInterface dialog, int arg1) 
			                    {
			                    }
			                });
						}
																								
						try 
						{
							adb.show();
						} 
						catch (Exception e) 
						{
							// For some reason the dialog is not shown, but it does not matter
						}
					}
				};
								
				double lat = 0;
				double lon = 0;

				// Without a location, favourites are looked up around (0, 0).
				if (mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null)
				{
					lat = mGeoTimerService.mCurrentLocation.getLatitude();
					lon = mGeoTimerService.mCurrentLocation.getLongitude();					
				}
								
				List<Place> nearbyFavouritePlaces = Place.loadNearbyCheckedInPlaces(lat, lon, 1000, 500, 3, getApplicationContext());
								
				ComplexArrayAdapter placesAdapter = new ComplexArrayAdapter(
						getApplicationContext(), 
						nearbyFavouritePlaces,
						onCreateZoneClick, 
						onCheckinClick, 
						onFavouriteClick);
											
                placesListView.setAdapter(placesAdapter);
                
                // Starts the search loop with the favourites as its first list and the same three
                // row actions.
                loadPlacesForCheckin(getApplicationContext(), placesListView, nearbyFavouritePlaces, onCreateZoneClick, onCheckinClick, onFavouriteClick, placeLoadProgressBar, placeLoadStatus, searchEditText);
																
								
				// Both picker fields are cleared so the picker starts with no friends checked.
				mTaggedFriendsCheckedPositions = null;
				mTaggedFriends = null;

				setTaggedFriendsLayout.setOnClickListener(new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{						
						loadTaggedFriendDialog(setTaggedFriendsTextView);
					}
				});
								
				// A thumbnail from the camera replaces the camera icon.
				if (mHaveTakenPhotoThumbnailBitmap != null)
				{
					setImageButton.setImageBitmap(mHaveTakenPhotoThumbnailBitmap);	
				}
				else
				{
					setImageButton.setImageResource(R.drawable.camera_icon);
				}
				
				setImageButton.setOnClickListener(new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{
						try
						{
							// Without the user_photos permission, the user is offered to log in
							// again with it and publish_stream, which also closes the dialog. With
							// it, the camera is told to write to PATH_TO_PHOTO, and the dialog is
							// closed before the camera starts.
							final SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
							boolean haveUserPhotosPermission = settings.getBoolean("prefs_key_have_user_photos_perm", false);
							
							if (!haveUserPhotosPermission)
							{
								AlertDialog.Builder reloginAdb = new AlertDialog.Builder(PlacesMapActivity.this);
								reloginAdb.setIcon(R.drawable.icon);
								reloginAdb.setTitle(s(R.string.lbl_permission_needed));
								reloginAdb.setMessage(s(R.string.desc_permission_needed_photo));
								reloginAdb.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
					            {
					                @Override
					                public void onClick(DialogInterface dialog, int arg1) 
					                {                	
					                	// Request stream_publish and user_photos permissions
					                	SharedPreferences.Editor editor = settings.edit();
					    				editor.putBoolean("prefs_key_request_publish_stream", true);
					    				editor.putBoolean("prefs_key_request_user_photos", true);
					    				editor.commit();
					    				initLogin();								    				
					    				
					    				try
										{
											// Tell the user to log in again
											Toast toast = Toast.makeText(getApplicationContext(), s(R.string.toast_logout_login), Toast.LENGTH_LONG);
											toast.show();
					                		
											// Then close the dialog:
						                	checkinDialog.dismiss();								    		
										} 
										catch (Exception e) 
										{
											// App window is not visible --> no Toast
										}					    				
					                }
					            });
								reloginAdb.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
					            {
					                @Override
					                public void onClick(DialogInterface dialog, int arg1) 
					                {	    					                                	
					                }
					            });								
								Dialog reloginDialog = reloginAdb.create();
								reloginDialog.setCancelable(false);
								reloginDialog.show();
							}
							else
							{						
								File file = new File(PATH_TO_PHOTO);											
								Uri outputFileUri = Uri.fromFile(file);
								
								Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
								
								intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
								
								checkinDialog.dismiss();										
								
								// The result returns under TAKE_PHOTO_REQUEST_CODE;
								// afterServiceCreated then reopens this dialog.
								startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
							}
						}
						catch (Exception e)
						{
							// Exception happened while showing dialog, or when taking photo
						}
					}
				});	
				
				checkinDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface di)
					{
						// Removing the dialog means the next opening builds new lists and clears
						// the friend selection.
						PlacesMapActivity.this.removeDialog(DIALOG_CHECKIN_ID);
						PlacesMapActivity.this.mDialogShowing = false;
						
						// The three toggles are saved from their current button images.
						boolean exit = false;
						if (exitOnCheckinButton.mResId == R.drawable.exit_on_checkin_button_enabled)
						{
							exit = true;
						}
						
						SharedPreferences.Editor editor = checkinSettings.edit();
						
						editor.putBoolean("prefs_key_exit_after_checkin", exit);							
						
						boolean search = false;
						if (showSearchButton.mResId == R.drawable.show_search_button_enabled)
						{
							search = true;
						}
						editor.putBoolean("prefs_key_show_search_edit_text", search);
						
						boolean photo = false;
						if (showPhotoButton.mResId == R.drawable.show_photo_button_enabled)
						{
							photo = true;
						}
						editor.putBoolean("prefs_key_show_photo_button", photo);							
						
						editor.commit();
						
						// Clearing it lets the place search loop end after its eight-pass limit.
						mCheckinDialog = null;
					}
				});
				
				checkinDialog.setCancelable(true);
				
				mCheckinDialog = checkinDialog;
				
				dialog  = checkinDialog;							
			}
			break;
			// Show terms of service dialog
			case DIALOG_DISCLAIMER_ID2:
			{						
				// Cleared at once, because this dialog has no dismiss listener to clear it.
				mDialogShowing = false;
				
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				adb.setTitle(s(R.string.lbl_terms_of_use));
				String disclaimerMessage = "";
				
				disclaimerMessage += "1. Disclaimer of Warranty.";
				disclaimerMessage += "\n\n";				
				disclaimerMessage += "THERE IS NO WARRANTY FOR THE PROGRAM, TO THE EXTENT PERMITTED BY APPLICABLE LAW. " +
						"THE COPYRIGHT HOLDERS PROVIDE THE PROGRAM \u00ecAS IS\u00ee WITHOUT WARRANTY OF ANY KIND, EITHER EXPRESSED OR IMPLIED, INCLUDING, " +
						"BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND " +
						"FITNESS FOR A PARTICULAR PURPOSE. THE ENTIRE RISK AS TO THE QUALITY AND PERFORMANCE OF THE PROGRAM IS WITH YOU.";		
				disclaimerMessage += "\n\n";				
				disclaimerMessage += "2. Limitation of Liability.";
				disclaimerMessage += "\n\n";
				disclaimerMessage += "IN NO EVENT UNLESS REQUIRED BY APPLICABLE LAW OR AGREED TO IN WRITING WILL ANY COPYRIGHT HOLDER " +
						"BE LIABLE TO YOU FOR DAMAGES, INCLUDING ANY GENERAL, SPECIAL, INCIDENTAL OR " +
						"CONSEQUENTIAL DAMAGES ARISING OUT OF THE USE OR INABILITY TO " +
						"USE THE PROGRAM (INCLUDING BUT NOT LIMITED TO: DISCLOSURE OF USER DATA OR LOCATION, " +
						"LOSS OF DATA, REVENUE, PRODUCTION, ANTICIPATED SAVINGS, COMMERCIAL OPPORTUNITIES OR GODWILL, " +
						"DAMAGE TO PERSONAL RELATIONSHIPS), EVEN IF SUCH HOLDER OR OTHER PARTY HAS BEEN " +
						"ADVISED OF THE POSSIBILITY OF SUCH DAMAGES.";
				disclaimerMessage += "\n\n";
				disclaimerMessage += "3. Third-Party Services and Privacy.";
				disclaimerMessage += "\n\n";
				disclaimerMessage += ""
						+ " THE APPLICATION WILL STORE AN ACCESS TOKEN WHICH ALLOWS CONTINUOUS ACCESS TO YOUR FACEBOOK ACCOUNT, " +
						"UNTIL YOU EXPLICITLY LOGOUT. THE APPLICATION WILL MONITOR YOUR LOCATION AND MAY USE THE ACCESS TOKEN TO " +
						"DISCLOSE YOUR LOCATION TO FACEBOOK. " +
						"YOUR LOCATION MAY ALSO BE USED FOR TARGETED ADVERTISING. " +
						"ANONYMOUS USAGE DATA MAY BE COLLECTED FOR THE PURPOSE OF MONITORING AND IMPROVING THIS PROGRAM.";
				disclaimerMessage += "\n\n";
				disclaimerMessage += "4. Governing Law";
				disclaimerMessage += "\n\n";
				disclaimerMessage += "ANY DISPUTE OR CLAIM CONCERNING OR ARISING FROM THIS PROGRAM SHALL BE DETERMINED IN ACCORDANCE WITH " +
						"THE LAW OF ENGLAND AND WALES, AND THE COURTS OF ENGLAND AND WALES " +
						"SHALL HAVE EXCLUSIVE JURISDICTION IN DETERMINING SUCH DISPUTES OR CLAIMS.";
																			
				adb.setMessage(disclaimerMessage);
				
				adb.setPositiveButton(s(R.string.opt_continue), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();
	                	
	                	// Continue returns to the accept/decline dialog, reusing its cached
	                	// instance.
	                	PlacesMapActivity.this.showDialog(DIALOG_DISCLAIMER_ID);
	                }
	            });				
								
				Dialog termsDialog = adb.create();
				
				dialog = termsDialog;
			}
			break;
			case DIALOG_FACEBOOK_APP_NOT_INSTALLED:
			{						
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				
				String facebookMessage;
				String title;
				
				// A version of -1 means the app is missing, so the dialog reads "not installed";
				// any positive version reads "out of date".
				if (getFacebookAppVersionCode(getApplicationContext()) > 0)
				{
					title = "Facebook out-of-date";
					facebookMessage = "Smart Places has detected an old version of the official Facebook app on your phone."
							+ "\n\n" + "We strongly recommend that you upgrade to the latest version by pressing the \"Market\" button below."
							+ "\n\n" + "The old version has a known bug which may prevent you from logging in, and hence you may not be able to use Smart Places.";
				}
				else
				{
					title = "Facebook not installed";
					facebookMessage = "Smart Places has detected that the official Facebook app is not installed on your phone."
							+ "\n\n" + "We strongly recommend that you install it by pressing the \"Market\" button below."
							+ "\n\n" + "Without the official Facebook app, you may not be able to log in due to a known bug in Facebook's web interface." +
									" Hence you may not be able to use Smart Places."
							+ "\n\n" + "The Facebook app also streamlines the log-in process, e.g. by not requireing you to enter username and password).";
				}
				
				adb.setTitle(title);
				adb.setMessage(facebookMessage);
				
				adb.setPositiveButton("Ignore", new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();
	                	
	                	FlurryAgent.onEvent("User ingored request to install Facebook. En: " + isUserLanguageEnglish());
	                }
	            });
				
				adb.setNegativeButton("Market", new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();

	                	Intent i = new Intent(Intent.ACTION_VIEW);
	                	i.setData(Uri.parse("market://details?id=com.facebook.katana"));
	                	startActivity(i);
	                	
	                	FlurryAgent.onEvent("User accepted request to install Facebook. En: " + isUserLanguageEnglish());
	                }
	            });
								
				Dialog facebookDialog = adb.create();
				
				facebookDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						removeDialog(DIALOG_FACEBOOK_APP_NOT_INSTALLED);
					}
				});
			
				dialog = facebookDialog;
			}
			break;
			case DIALOG_CHECKINS_LIST_ID:
			{
				final Dialog checkinsDialog = new Dialog(this, R.style.CustomDialogTheme);
				checkinsDialog.setContentView(R.layout.checkin_list_dialog);
				
				final ListView checkinsListView = (ListView)checkinsDialog.findViewById(R.id.checkins_listview);
								
				// The adapter is built from the current list under the lock. It keeps that list
				// object, so later loads that replace the field do not change an open dialog.
				synchronized(this)
				{					
					List<Checkin> checkinsList = mCheckinsList != null ? mCheckinsList : new ArrayList<Checkin>(); // The adapter needs a list
					
					CheckinArrayAdapter checkinsAdapter = new CheckinArrayAdapter(
							this.getApplicationContext(), 
							checkinsList); 
					
		            checkinsListView.setAdapter(checkinsAdapter);
				}
				
				// Both the dialog reference and the cached dialog are dropped on dismiss.
				checkinsDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						PlacesMapActivity.this.mCheckinsListDialog = null;
						PlacesMapActivity.this.removeDialog(DIALOG_CHECKINS_LIST_ID);
					}
				});
				
				mCheckinsListDialog = checkinsDialog;
				
				dialog = checkinsDialog;
			}
			break;
			case DIALOG_UPGRADE_THANKS:
			{						
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				
				adb.setTitle(s(R.string.lbl_thanks_for_upgrading));
				
				String message = s(R.string.desc_thanks_for_upgrading);
								
				adb.setMessage(message);
				
				adb.setPositiveButton(s(R.string.opt_continue), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();
	                }
	            });
								
				Dialog upgradeDialog = adb.create();
			
				dialog = upgradeDialog;
			}
			break;
			case DIALOG_PLEASE_RATE_PREMIUM_ID:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				// Unlike the first rating dialog, this one can be cancelled.
				adb.setCancelable(true);
				
				String title = s(R.string.lbl_rate_premium);
				
				adb.setTitle(title);
				adb.setMessage(s(R.string.desc_rate_premium));
				adb.setPositiveButton(s(R.string.lbl_rate), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	try
	    				{
	    					Intent i = new Intent(Intent.ACTION_VIEW);
    						i.setData(Uri.parse("market://details?id=com.example.smartplaces.key"));
	    					startActivity(i);
	    					Toast toast = Toast.makeText(PlacesMapActivity.this.getApplicationContext(), s(R.string.desc_opening_the_market), Toast.LENGTH_LONG);
							toast.show();
						}
	    				catch (Exception e) 
	    				{
	    					// App window is not visible --> no Toast
	    				}
	                	
	                	dialog.dismiss();
	                }
	            });
				
				adb.setNegativeButton(s(R.string.opt_no_thanks), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {                    
	                	try 
	                	{
							dialog.dismiss();
						} 
	                	catch (Exception e) 
						{							
						}
	                }
	            });
				
								
				Dialog premiumRateDialog = adb.create();
							
				dialog = premiumRateDialog;
			}
			break;
			case DIALOG_BETA_COMPLETE_ID:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				// Not cancelable; only Continue marks the notice as shown, which
				// afterServiceCreated checks.
				adb.setCancelable(false);
				
				String title = "Beta Complete!";
				
				adb.setTitle(title);
				
				String message = "Smart Places has now completed its Beta period after more than 6 months of development and testing. Thanks for taking part, and for your patience during this time!";
				message += "\n\n";
				message += "For new users, the free version of Smart Places is now limited, and a full set of features is unlocked by purchasing a separate Premium key app." +
						" But don't worry: as an early adopter, you will of course continue to have access to the full set of features without any need to purchase" +
						" the Premium key app. Optional donations through upgrades are, however, warmly welcomed.";
				message += "\n\n";
				message += "There are two cool new features in this release, namely Priority Places for checkins and Custom Stat Messages for zones. " +
						"Learn more and enable these features by going to the Menu -> Settings dialog, under the Premium section.";
				
				adb.setMessage(message);
				adb.setPositiveButton("Continue", new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    				SharedPreferences.Editor editor = settings.edit();
	    				editor.putBoolean("prefs_key_have_shown_beta_complete_dialog", true);
	    				editor.commit();
	                	dialog.dismiss();
	                }
	            });
								
				Dialog betaDialog = adb.create();
							
				dialog = betaDialog;
			}
			break;
		}
	
		return dialog;
	}
	
	/**
	 * Returns -1 when the package is missing or its info cannot be read.
	 */
	public static int getFacebookAppVersionCode(Context ctx) {
		int result = -1;
		try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
			return packageInfo.versionCode;
		} catch(Exception e) {
		}
		return result;
	}
	
	public static boolean isUserLanguageEnglish() {
		String locStr = Locale.getDefault().getLanguage();
		// All four locales have the language code "en", so this is true exactly when the default
		// language is English.
		return (locStr.equals(Locale.CANADA.getLanguage()) ||
				locStr.equals(Locale.ENGLISH.getLanguage()) ||
				locStr.equals(Locale.UK.getLanguage()) ||
				locStr.equals(Locale.US.getLanguage()));
	}
	
	public static boolean isDistanceInMiles(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("preferences", MODE_PRIVATE);
		// With no saved choice, English-language devices use miles.
		return settings.getBoolean("prefs_key_distance_in_miles", isUserLanguageEnglish());
	}

	/**
	 * Points the public tables at the metric or mile arrays, then sets mMonitoringRadius from the
	 * saved index. Example: miles with index 4 gives 8047 m. An out-of-range index becomes 0.
	 */
	public static void updateMonitoringRadius(Context ctx) {
		if (isDistanceInMiles(ctx.getApplicationContext())) {
			mCheckinNotificationRadiusDescriptions = mCheckinNotificationRadiusDescriptionsMiles;
			mCheckinNotificationRadiusValues = mCheckinNotificationRadiusValuesMilesInMeters;
		} else {
			mCheckinNotificationRadiusDescriptions = mCheckinNotificationRadiusDescriptionsMeters;
			mCheckinNotificationRadiusValues = mCheckinNotificationRadiusValuesMetersInMeters;
		}
		SharedPreferences settings = ctx.getSharedPreferences("preferences", MODE_PRIVATE);
		int monitoringRadiusIndex = settings.getInt("pref_key_monitoring_radius", PREFS_DEFAULT_MONITORING_RADIUS_INDEX);
		if (monitoringRadiusIndex < 0 || monitoringRadiusIndex >= mCheckinNotificationRadiusValues.length) {
			monitoringRadiusIndex = 0;
		}
		mMonitoringRadius = mCheckinNotificationRadiusValues[monitoringRadiusIndex];
	}
	
	/**
	 * Returns the input unchanged for a factor of 1; otherwise it recycles the input and returns a
	 * copy scaled with ceiling rounding. Example: 45 px at 0.7 gives 31.5, rounded up to 32.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, float density) {
		int w = bitmap.getWidth();
	    int h = bitmap.getHeight();
	    if (density == 1f) {
	    	return bitmap;
	    }
	    Bitmap result = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(w * density), (int) Math.ceil(h * density), true);
	    bitmap.recycle();
	    return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		boolean result = false;
		
		// The menu appears only while the check-in button is visible, that is with a valid
		// session.
		if (mCheckinButton.getVisibility() == View.VISIBLE) {
			result = true;
			menu.add(0, MENU_SETTINGS_ID, 0, s(R.string.opt_settings)).setIcon(R.drawable.menu_preferences);
			
			// Export/import needs a valid key; set location needs the service and no edit mode;
			// the check-ins list needs at least one check-in.
			if (keyInstalledAndValid(getApplicationContext())) {
				menu.add(0, MENU_EXPORT_IMPORT_ID, 0, s(R.string.lbl_export_import)).setIcon(R.drawable.menu_save);
			}
			
			if (mGeoTimerService != null && mMoveAcceptButton.getVisibility() != View.VISIBLE) {
				menu.add(0, MENU_SET_LOCATION_ID, 0, s(R.string.opt_set_location)).setIcon(R.drawable.menu_mylocation);				
			}
			
			if (mCheckinsList != null && mCheckinsList.size() > 0) {
				menu.add(0, MENU_CHECKINS_LIST_ID, 0, s(R.string.opt_checkin_list)).setIcon(R.drawable.menu_friendslist);				
			}
			
			SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
			boolean showPleaseRate = settings.getBoolean("prefs_key_show_please_rate_in_menu", false);
			if (showPleaseRate) {
				menu.add(0, MENU_SHOW_PLEASE_RATE_ID, 0, s(R.string.lbl_rate)).setIcon(R.drawable.menu_emoticons);
			}
		}
		
		return result;
	}
	
	private void toggleSetLocationControls() {
		// Flips the label and both buttons together, so their visibility always matches.
		int newVisibility = (mSetLocationTextView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		mSetLocationTextView.setVisibility(newVisibility);
		mMoveAcceptButton.setVisibility(newVisibility);
		mMoveCancelButton.setVisibility(newVisibility);
		try {
			mMapView.postInvalidate();
		} catch(Exception e) {
		}
	}
	
	/**
	 * Enters set-location mode once. It saves the real location unless the current one is already
	 * manual, and replaces the service's location with a "Manual" copy at the same spot with 0.1 m
	 * accuracy; taps in mapClicked then move it.
	 */
	private void initSetLocation() {
		if (mGeoTimerService != null) {
			if (!(mSetLocationTextView.getVisibility() == View.VISIBLE)) {
				// Allow user to set location
				toggleSetLocationControls();
				
				// Re-entering while a manual location is active keeps the originally saved real
				// location.
				if (mGeoTimerService.mCurrentLocation != null && !mGeoTimerService.mCurrentLocation.getProvider().equals("Manual")) {
					mOriginalLocation = mGeoTimerService.mCurrentLocation;
				}
				
				Location newLocation = new Location("Manual");
				if (mGeoTimerService.mCurrentLocation != null) {
					newLocation.setLatitude(mGeoTimerService.mCurrentLocation.getLatitude());
					newLocation.setLongitude(mGeoTimerService.mCurrentLocation.getLongitude());
				}
				// An accuracy of 0.1 m is below the 150 m limit, so the check-in button no longer
				// offers to set the location.
				newLocation.setAccuracy(0.1f);
				mGeoTimerService.mCurrentLocation = newLocation;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
		
		switch (item.getItemId()) {
		case MENU_SHOW_PLEASE_RATE_ID:
			// Rate
			showDialog(DIALOG_PLEASE_RATE_ID);
			return true;
		case MENU_DISTANCE_UNITS_ID:
			// Toggle miles/meters
			SharedPreferences.Editor editor = settings.edit();
			// Toggles the stored units and then recomputes the radius and reloads check-ins, in
			// that order.
			editor.putBoolean("prefs_key_distance_in_miles", !isDistanceInMiles(getApplicationContext()));
			editor.commit();
			updateMonitoringRadius(getApplicationContext());
			loadCheckins(true, false);
			return true;
		case MENU_SETTINGS_ID:
			// Settings
			showDialogSafe(DIALOG_NOTIFICATIONS_ID);
			return true;
		case MENU_SET_LOCATION_ID:
			// Set Location
			initSetLocation();
			return true;
		case MENU_CHECKINS_LIST_ID:
			// Checkin list
			showDialogSafe(DIALOG_CHECKINS_LIST_ID);
			return true;
		case MENU_EXPORT_IMPORT_ID:
			// Import/Export
			AlertDialog.Builder exportImportBuilder = new AlertDialog.Builder(this);
			exportImportBuilder.setIcon(R.drawable.icon);
			exportImportBuilder.setTitle(getString(R.string.lbl_export_import));
			exportImportBuilder.setMessage(getString(R.string.desc_export_import));
			exportImportBuilder.setPositiveButton(getString(R.string.opt_export), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					exportZones();
				}
			});
			// One EditText is shared by the nested import dialog, whose Import button reads its
			// text as the ticket.
			final EditText ticketEditText = new EditText(getApplicationContext());
			ticketEditText.setHint("Ticket number");
			exportImportBuilder.setNeutralButton(getString(R.string.opt_import), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					AlertDialog.Builder importBuilder = new AlertDialog.Builder(PlacesMapActivity.this);
					importBuilder.setIcon(R.drawable.icon);
					importBuilder.setTitle(getString(R.string.opt_import));
					importBuilder.setMessage(getString(R.string.desc_import_instructions));
					importBuilder.setView(ticketEditText);
					importBuilder.setPositiveButton(getString(R.string.opt_import), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							importZones(ticketEditText.getText().toString());
						}
					});
					importBuilder.setNegativeButton(getString(R.string.opt_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							return;
						}
					});
					importBuilder.create().show();
				}
			});
			exportImportBuilder.setNegativeButton(getString(R.string.opt_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					return;
				}
			});
			exportImportBuilder.create().show();
			return true;
		}
	    return false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the clicked zone and the zone snapshot are saved; onCreate restores them under the
		// same keys.
		savedInstanceState.putSerializable("geo_timer_clicked", mGeoTimerClicked);
		savedInstanceState.putSerializable("potential_geo_timers_clicked", mPotentialGeoTimersClicked);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Three routes: the licence reply, the camera result, and everything else, which goes to
		// Facebook's authorizeCallback.
		if (requestCode == 1981) {
			// The service is started before the result is examined, so a failed check does not
			// stop it.
			startServiceIfLoggedIn();
			SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
			mDontCheckLicence = true;
			boolean result = false;
			String message = getString(R.string.desc_licence_check_failed);
			// A reply counts only with the OK code and a returned nonce equal to the stored nonce
			// times 145 divided by 56 in int arithmetic. Example: a stored 112 gives 16240 / 56 =
			// 290.
			if (resultCode == 19811) {
				int responseNonce = data.getIntExtra("19812", 0);
				int licenceRequestNonce = settings.getInt("prefs_key_licence_request_nonce", 0);
				
				if (responseNonce == licenceRequestNonce * 145 / 56) {
					result = true;
				} else {
					message += "\n\nDetails: Case = 2, nonce = "+licenceRequestNonce+", response nonce = "+responseNonce;
				}
			}
			if (result) {
				mLicenceCheckFailed = false;
			} else {
				mLicenceCheckFailed = true;
				SharedPreferences.Editor editor = settings.edit();
				// Resetting the time to 0 makes the next eligible resume check again; the resume
				// right after this reply is skipped by mDontCheckLicence.
				editor.putLong("prefs_key_last_licence_check_time", 0);
				editor.commit();
				
				AlertDialog.Builder adbLicenceFailed = new AlertDialog.Builder(PlacesMapActivity.this);
				adbLicenceFailed.setIcon(R.drawable.icon);
				adbLicenceFailed.setTitle("Licence Check Failed");
				adbLicenceFailed.setMessage(message);
				adbLicenceFailed.setPositiveButton(getString(R.string.opt_continue), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
				adbLicenceFailed.setNeutralButton(getString(R.string.opt_retry), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int arg1) {
						// Retry waits five seconds and then runs the check again. By then the skip
						// flag has been cleared and the time is 0, so a new check starts.
						AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
							ProgressDialog pd = null;
							
							@Override
							protected void onPreExecute() {
								try {
									pd = ProgressDialog.show(PlacesMapActivity.this, "", getString(R.string.desc_retrying_licence_check), true, true);
								} catch(Exception e) {
								}
							}
							
							@Override
							protected Void doInBackground(Void ...par) {
								try {
									Thread.sleep(5000);
								} catch(InterruptedException e) {
								}
								return null;
							}
							
							@Override
							protected void onPostExecute(Void par) {
								try {
									initLicenceCheckAndService();
									pd.cancel();
									dialog.dismiss();
								} catch(Exception e) {
								}
							}
						};
						asyncTask.execute();
					}
				});
				final String finalMessage = message;
				adbLicenceFailed.setNegativeButton("Support", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1) {
						try {
							Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Smart Places Licence Help");
							emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\nLicence Failure message: "+finalMessage);
							// Let the user pick a mail app to send the e-mail
							startActivity(Intent.createChooser(emailIntent, "Send mail..."));
						} catch(Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}
				});
				Dialog dHelp = adbLicenceFailed.create();
				dHelp.setOnDismissListener(new DialogInterface.OnDismissListener() {
		            public void onDismiss(DialogInterface dialog) {
		            	mDialogShowing = false;
		            }
				});
				try {
					dHelp.show();
				} catch(Exception e) {
				}
			}
		} else if (requestCode == TAKE_PHOTO_REQUEST_CODE) {
			try {
				mHaveTakenPhoto = true;
				// A cancelled camera still sets mHaveTakenPhoto, so the check-in dialog reopens,
				// but without a thumbnail nothing is uploaded.
				if (resultCode == RESULT_CANCELED) {
					mHaveTakenPhotoThumbnailBitmap = null;
				} else {
					// Not fullsized but thumbnail!!
					if (data != null && data.hasExtra("data")) {
						// Otherwise the thumbnail comes from the "data" extra, or is decoded from
						// the saved file within 150 x 150.
						mHaveTakenPhotoThumbnailBitmap = (Bitmap) data.getExtras().get("data"); 
					} else {
						Log.d("...........", "There is NO extra data! :" + data);
						
						mHaveTakenPhotoThumbnailBitmap = Util.resizeBitMapImage1(PATH_TO_PHOTO, 150, 150);
						Log.d("...........", "in OnactivityResult, Resized bitmap to :" + mHaveTakenPhotoThumbnailBitmap.getWidth() + "/" + mHaveTakenPhotoThumbnailBitmap.getHeight());
					}
				}
			} catch(Exception e) {
			}
		} else {
			// A request code other than -1 is recorded as a single-sign-on attempt for the
			// login-problem dialog.
			mLastLogonThroughSingleSignon = (requestCode != -1);
			mSingleSignonAttempted = true;
			try {
				// If the callback throws, the login-problem dialog is shown instead.
				mFacebook.authorizeCallback(requestCode, resultCode, data, this, mLoginButton.mDialogListener);
			} catch(Exception e) {
				showDialogSafe(DIALOG_LOGON_CANCELLED_ID);
			}
		}
	}

    // Facebook login listener for successful/failed logon.
    public class SampleAuthListener implements SessionEvents.AuthListener {

        /**
         * Clears the error and logout state and stores the permissions requested at the last
         * initLogin as granted. It then refreshes the view and starts the service.
         */
        @Override
        public void onAuthSucceed() {
        	mErr = null;
        	mUserClickedLogout = false;
        	mRecommendStayingLoggedInText.setVisibility(View.GONE);

        	// A positive expiry time is reported to Flurry as a session without offline access.
        	if (mFacebook.getAccessExpires() > 0) {
        		FlurryAgent.onError("default", "No offline_access; expires: " + mFacebook.getAccessExpires(), PlacesMapActivity.class.getName());
        	}

        	// Only permissions requested at the last initLogin are marked granted.
        	if (mRequestedPublishStreamPermissions) {
        		SharedPreferences mySharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
    	    	SharedPreferences.Editor editor = mySharedPreferences.edit();
    			editor.putBoolean("prefs_key_have_publish_stream", true);
    			editor.commit();
        	}
        	if (mRequestedPublishUserPhotosPermissions) {
        		SharedPreferences mySharedPreferences = getSharedPreferences("preferences", MODE_PRIVATE);
    	    	SharedPreferences.Editor editor = mySharedPreferences.edit();
    			editor.putBoolean("prefs_key_have_user_photos_perm", true);
    			editor.commit();
        	}
        	
    		// Everything looks good: logged in.
        	try {
        		mStatusText.setText(s(R.string.ticker_you_have_logged_in));
        		setViewState();
        	} catch (Exception ex) {

        	}
			// Starts and binds the service now that the session is valid.
			startServiceIfLoggedIn();
			
			// The recovery event is sent at most once per process, and only after a failure was
			// reported.
			if (mReportedLoginFailure && !mReportedLoginSuccessAfterFailure) {
				FlurryAgent.onEvent("Login succeeded after failure.");
				mReportedLoginSuccessAfterFailure = true;
			}
        }

        /**
         * Stores the error for the ticker and the login-problem dialog, reports the first failure
         * per process, and shows the dialog, trying again once after 500 ms if showing fails.
         */
        @Override
        public void onAuthFail(String error) {
        	mErr = "Login Failed: " + error;
        	 
        	try {
        		mStatusText.setText(s(R.string.ticker_login_failed) + error);
        	} catch (Exception ex) {

        	}
        	
			String msg = "[" + AutoCheckinService.mTrackingNumber + "/" + Build.VERSION.SDK_INT + "] Facebook login failed. SSO: " + mLastLogonThroughSingleSignon + ". Err: " + error;
			mLogonErr = error;

			if (!mReportedLoginFailure) {
				mReportedLoginFailure = true;
				FlurryAgent.onEvent(
						"Login failed. Facebook app avail: " + (getFacebookAppVersionCode(getApplicationContext()) >= MIN_FACEBOOK_APP_VERSION_CODE)
						+ ", En: " + isUserLanguageEnglish());
			}
			
			try {
				FlurryAgent.onError("default", "showing logon failed dialog... "+ error, PlacesMapActivity.class.getName());
				showDialog(DIALOG_LOGON_CANCELLED_ID);
			} catch (Exception ex) {
				try {
					Thread.sleep(500);
					FlurryAgent.onError("default", "showing logon failed dialog, second attempt... "+ error, PlacesMapActivity.class.getName());
					showDialogSafe(DIALOG_LOGON_CANCELLED_ID);
				} catch (Exception ex2) {
					// Failed again; give up.
				}
			}
        }
    }
    
    /**
     * Handles logout: the begin step shows a ticker and marks the logout; the finish step clears
     * the stored session, user and friend data, unbinds and resets the view.
     */
    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        @Override
        public void onLogoutBegin() {
        	// Marking the logout keeps loadCheckins results from replacing this ticker.
        	mStatusText.setText(s(R.string.ticker_logging_out));
        	mUserClickedLogout = true;
        }
        
        @Override
        public void onLogoutFinish() {
        	// Everything looks good: logged out.
        	SessionStore.clear(getApplicationContext());
        	
        	// A missing service only skips the widget update.
        	try {
        		 mGeoTimerService.sendWidgetBroadcast();
        	} catch (Exception ex) {}
			
			// Unbinds here because the session is now invalid, and onPause unbinds only with a
			// valid session.
			unbind();

        	UserLoader.clearSavedUserId(getApplicationContext());
        	
        	FriendLoader.clearFrindLoadTime(getApplicationContext());
        	
        	try {
        		mStatusText.setText(s(R.string.ticker_logged_out_succesfully));
        		mLoginFailedQuestionsView.setVisibility(View.GONE);

        		mRecommendStayingLoggedInText.setVisibility(View.VISIBLE);
        		setViewState();
        	} catch (Exception ex) {
        		
        	}

        }
    }



    /**
     * Draws the map layers in a fixed order (monitoring radius, places, zones, check-ins,
     * set-location tint, current location) and turns touches into taps, zone presses and new
     * zones. Drawing records the view state that the refresher thread reads.
     */
    class MapOverlay extends Overlay {

        /**
         * Draws check-ins under the activity's lock, from the last to the first, so entry 0 ends
         * up on top. Each one's screen position is stored for hit-testing in mapClicked.
         */
        private void drawCheckins(Canvas canvas, MapView mapView) {
            if (mCheckinsList == null) {
                return;
            }
            mPaint.setAlpha(200);
            synchronized (PlacesMapActivity.this) {
                for (int i = mCheckinsList.size() - 1; i >= 0; i--) {
                    Checkin checkin = mCheckinsList.get(i);
                    if (checkin.mBitmap == null)
                        continue;
                    Point checkinCenter = latLonToPixelPoint(checkin.mPlace.mLat, checkin.mPlace.mLon, mapView.getProjection());
                    // The bitmap is centred horizontally, with its top edge at the place's point.
                    checkin.mScreenX = checkinCenter.x - (int) (.5 * checkin.mBitmap.getWidth());
                    checkin.mScreenY = checkinCenter.y;
                    canvas.drawBitmap(checkin.mBitmap, checkin.mScreenX, checkin.mScreenY, null);
                    // The check-in's place is also drawn with its name from zoom 15, but not as a
                    // plain dot.
                    if (mZoomLevel >= MIN_ZOOM_LEVEL_FOR_ZONE_OR_CHECKIN_PLACE)
                        drawPlace(checkin.mPlace, canvas, mapView, true, false);
                }
            }
        }

        /**
         * Outlines the monitoring radius around the user's location with a 2-density-pixel stroke.
         */
        public void drawMonitoringRadius(Canvas canvas, MapView mapView) {
            // Draw the monitoring radius
            if (mGeoTimerService.mCurrentLocation != null) {
                Point center = latLonToPixelPoint(mGeoTimerService.mCurrentLocation.getLatitude(),
                        mGeoTimerService.mCurrentLocation.getLongitude(), mapView.getProjection());
                int radius = metersToPix(mMonitoringRadius, mapView, mGeoTimerService.mCurrentLocation.getLatitude(), true);
                mPaint.setColor(0xdd404040);
                mPaint.setAlpha(220);
                mPaint.setStrokeWidth(2f * mScreenDensity);
                mPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(center.x, center.y, radius, mPaint);
            }
        }

        /**
         * Fills a zone with a radial gradient, grey while being edited and red otherwise, and
         * outlines it. A radius of 0 or less is reported and drawn as 1.
         */
        private void drawZone(Canvas canvas, int screenX, int screenY, float radius, boolean longPressed) {
            RadialGradient gradient;
            if (longPressed)
                gradient = new RadialGradient(screenX, screenY, radius, 0x55bfbfbf, 0x33bfbfbf, Shader.TileMode.CLAMP);
            else
                gradient = new RadialGradient(screenX, screenY, radius, 0x22cc0000, 0x11cc5555, Shader.TileMode.CLAMP);

            // A new Paint each call, because the shader is specific to this zone.
            Paint p = new Paint();
            p.setShader(gradient);
            if (radius <= 0) {
                FlurryAgent.onStartSession(getApplicationContext(), "FLURRY_API_KEY_PLACEHOLDER");
                FlurryAgent.onError("...", "Draw zone, bad radius: " + radius, "PlacesMapActivity");
                FlurryAgent.onEndSession(getApplicationContext());
                radius = 1;
            }
            canvas.drawCircle(screenX, screenY, radius, p);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2 * mScreenDensity);
            mPaint.setColor(longPressed ? 0xbbbfbfbf : 0xbbcc0000);
            canvas.drawCircle(screenX, screenY, radius, mPaint);
        }

        /**
         * Draws every zone from the service's list, plus the zone currently growing at the press
         * point.
         */
        public void drawZones(Canvas canvas, MapView mapView) {
            mPaint.setAlpha(90);
            for (CheckinZone geoTimer : mGeoTimerService.mZones) {
                // Draw the zone circle
                Point timerCenter = latLonToPixelPoint(geoTimer.mCenterLat, geoTimer.mCenterLon, mapView.getProjection());

                // Meters are converted to pixels at the zone's latitude, so zones far from the
                // equator are drawn larger.
                int radius = metersToPix(geoTimer.mRadius, mapView, geoTimer.mCenterLat, true);
				drawZone(canvas, timerCenter.x, timerCenter.y, radius, geoTimer.mIsLongPressed);

                if (mZoomLevel >= MIN_ZOOM_LEVEL_FOR_ZONE_OR_CHECKIN_PLACE && geoTimer.mSelectedPlace != null) {
                    // Draw the zone's selected place
                    boolean drawName = mZoomLevel > MIN_ZOOM_LEVEL_FOR_ZONE_OR_CHECKIN_PLACE;
                    drawPlace(geoTimer.mSelectedPlace, canvas, mapView, drawName, false);
                }
            }

            // The growing zone is drawn grey, like a zone being edited.
            if (mNewTimerRadius > 0) {
				drawZone(canvas, mDownX, mDownY, mNewTimerRadius, true);
            }
        }

        /**
         * Draws an accuracy circle at least 13 density pixels wide, so it stays visible around the
         * icon, and then the icon centred on the fix. At density 1.5 the minimum is 19.5 px.
         */
        public void drawCurrentLocation(Canvas canvas, MapView mapView) {
            try {
                if (mGeoTimerService.mCurrentLocation != null) {
                    Point currentLocation = locationToPixelPoint(mGeoTimerService.mCurrentLocation, mMapView.getProjection());

                    // Draw the accuracy circle
                    mPaint.setColor(0xff0000ff);
                    float accuracy = mGeoTimerService.mCurrentLocation.getAccuracy();
                    float accPixRadius = metersToPix(accuracy, mMapView, mGeoTimerService.mCurrentLocation.getLatitude(), true);

                    if (accPixRadius < 13 * mScreenDensity) {
                        accPixRadius = 13 * mScreenDensity;
                        if (accPixRadius <= 0) {
                            FlurryAgent.onStartSession(getApplicationContext(), "FLURRY_API_KEY_PLACEHOLDER");
                            FlurryAgent.onError("...", "drawCurrentLoc, bad radius: " + accPixRadius + "/" + mScreenDensity, "PlacesMapActivity");
                            FlurryAgent.onEndSession(getApplicationContext());
                        }
                    }
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(Color.rgb(100, 100, 204));
                    mPaint.setAlpha(30);
                    canvas.drawCircle(currentLocation.x, currentLocation.y, accPixRadius, mPaint);

                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(3);
                    mPaint.setAlpha(151);
                    canvas.drawCircle(currentLocation.x, currentLocation.y, accPixRadius, mPaint);

                    // Draw the icon
                    float iconX = (float) (currentLocation.x - .5 * mCurrentLocationBitmap.getWidth()) - .25f;
                    // The icon is centred on the fix, with a quarter-pixel shift.
                    float iconY = (float) (currentLocation.y - .5 * mCurrentLocationBitmap.getHeight()) - .25f;
                    canvas.drawBitmap(mCurrentLocationBitmap, iconX, iconY, null);
                }
            } catch (Exception e) {
                FlurryAgent.onError("default", "Caught exception in drawCurrentLocation: " + e, PlacesMapActivity.class.getName());
            }
        }

        /**
         * Runs for both the shadow and the normal pass. Without the service or its zones it asks
         * to be drawn again by returning true; otherwise it draws everything and returns false.
         */
        @Override
        public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
            // if service not set, continue normal drawing
            boolean performSuperDraw = true;
            super.draw(canvas, mapView, shadow);

            if (mGeoTimerService == null || mGeoTimerService.mZones == null) {
                performSuperDraw = true;
            } else {
                // Any change of centre or zoom restarts the one-second settle time that loadForMap
                // waits for.
                if (mMapCenter.getLatitudeE6() != mapView.getMapCenter().getLatitudeE6() ||
                        mMapCenter.getLongitudeE6() != mapView.getMapCenter().getLongitudeE6() || mZoomLevel != mapView.getZoomLevel()) {
                    mLastTimeViewChanged = System.currentTimeMillis();
                }
                // Written on every frame, which is how the refresher thread learns the current
                // view.
                mMapCenter = mapView.getMapCenter();
                mZoomLevel = mapView.getZoomLevel();
                mLatitudeSpanE6 = mapView.getLatitudeSpan();
                try {
                    drawMonitoringRadius(canvas, mapView);
                    drawPlaces(canvas, mapView);
                    drawZones(canvas, mapView);
                    drawCheckins(canvas, mapView);
                    // mSetLocationTextView: Draw a transparent overlay on top of the whole map so we can see that it's not possible at the moment
                    if (mSetLocationTextView.getVisibility() == View.VISIBLE) {
                        // While set-location mode is on, the whole map is tinted.
                        mPaint.setStyle(Paint.Style.FILL);
                        mPaint.setColor(0x22cc0000);
                        mPaint.setAlpha(30);
                        canvas.drawRect(0, 0, mapView.getWidth(), mapView.getHeight(), mPaint);
                    }
                    drawCurrentLocation(canvas, mapView);
                } catch (OutOfMemoryError e) {
                    // On out-of-memory it runs gc and reports, skipping the rest of this frame.
                    System.gc();
                    FlurryAgent.onError("default", "Caught out-of-mem and called gc() -- hoping to recover.", PlacesMapActivity.class.getName());
                } catch (Exception e) {
                    FlurryAgent.onError("default", "Caught exception while drawing map overlay: " + e.getMessage(), PlacesMapActivity.class.getName());
                }
                performSuperDraw = false;
            }
            return performSuperDraw;
        }

        /**
         * Handles taps and long presses on the map; releasing a long press creates a new zone.
         */
        @Override
        public boolean onTouchEvent(MotionEvent moEv, MapView mapView) {
            // Cleared on every touch event and set again only by ACTION_DOWN, so the refresher
            // thread's long-press detection applies only while no further events arrive.
            mDownTimeNormalTouch = 0;
            super.onTouchEvent(moEv, mapView);
            if (mGeoTimerService == null || mGeoTimerService.mCurrentLocation == null) {
                return false;
            }
            // Touches are ignored while edit controls are shown or a just-created zone is waiting
            // to be accepted.
            if (mMoveDownButton.getVisibility() == View.VISIBLE || mZoneJustCreated) {
                return false;
            }
            int action = moEv.getAction();
            int x = (int) moEv.getX(),
                    y = (int) moEv.getY();
            int diffX = mDownX - x,
                    diffY = mDownY - y;
            // Movement is measured from the down point, using squared distances. Example at
            // density 1: 10 px across and 9 px down gives 181 > 169, so the press has moved.
            boolean xyMoved = ((diffX * diffX + diffY * diffY) > mLongPressMaxDistPow2);

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    mDownTimeNormalTouch = System.currentTimeMillis();
                    mDownX = x;
                    mDownY = y;
                    mNewTimerRadius = 0;
                    mHaveLongPressed = false;

                    // Find the zone, if any, under the touch point
                    GeoPoint geoPoint = mapView.getProjection().fromPixels(mDownX, mDownY);
                    // The touched pixel is converted to degrees to test which zones contain it.
                    double lat = (double) (geoPoint.getLatitudeE6()) / 1e6;
                    double lon = (double) (geoPoint.getLongitudeE6()) / 1e6;
                    // When zones overlap, the last one in the list that contains the point wins.
                    mGeoTimerLongPressed = null;
                    int size = mGeoTimerService.mZones.size();

                    for (int i = 0; i < size; i++) {
                        CheckinZone t = mGeoTimerService.mZones.get(i);
                        if (t.withinTimerRadius(lat, lon)) {
                            mGeoTimerLongPressed = t;
                        }
                    }
                    // Any new press hides the checkout button; a tap on the user's own check-in
                    // shows it again.
                    mCheckoutButton.setVisibility(View.GONE);
                }
                    break;

                case MotionEvent.ACTION_UP: {
                    boolean upMove = false;
                    // Releasing while a zone grows creates it. The radius is the ground distance
                    // from the press point to the point mNewTimerRadius pixels to its left, with a
                    // minimum of 5 m.
                    if (mLongClickTimer != null) {
                        upMove = true;
                        mLongClickTimer.cancel();
                        mLongClickTimer = null;
                        // create zone
                        mDownTime = 0;
                        // Center
                        GeoPoint centerGeo = mapView.getProjection().fromPixels(mDownX, mDownY);
                        GeoPoint radiusBorder = mapView.getProjection().fromPixels(mDownX - mNewTimerRadius, mDownY);
                        double centerLat = (double) centerGeo.getLatitudeE6() / 1e6;
                        double centerLon = (double) centerGeo.getLongitudeE6() / 1e6;
                        double borderLat = (double) radiusBorder.getLatitudeE6() / 1e6;
                        double borderLon = (double) radiusBorder.getLongitudeE6() / 1e6;
                        float[] result = new float[1];
                        Location.distanceBetween(centerLat, centerLon, borderLat, borderLon, result);
                        if (result[0] < 5) {
                            result[0] = 5;
                        }
                        // The zone is added, the service notified, and the zone left in edit mode
                        // marked as just created, so Accept opens its details.
                        CheckinZone newCheckinZone = new CheckinZone(centerLat, centerLon, result[0], mGeoTimerService.mCurrentLocation.getLatitude(), mGeoTimerService.mCurrentLocation.getLongitude());
                        mGeoTimerService.addZone(newCheckinZone);
                        mGeoTimerService.timerSettingsChanged();
                        mGeoTimerClicked = newCheckinZone;
                        mGeoTimerLongPressed = newCheckinZone;
                        mGeoTimerLongPressed.mIsLongPressed = true;
                        mZoneJustCreated = true;

                        setZoneDimensionsControlVisibility();
                        mNewTimerRadius = 0;
                    }
                    // A tap is a release with no movement, no growing zone and no long press on a
                    // zone.
                    if (!xyMoved && !upMove && !mHaveLongPressed) {
                        mapClicked(mDownX, mDownY);
                    }
                }
                    break;

                case MotionEvent.ACTION_MOVE: {
                    // The time since the press comes from the events themselves.
                    long duration = moEv.getEventTime() - moEv.getDownTime();
                    if (xyMoved) {
                        cancelLongClick();
                    } else if (duration > LONGPRESS_DOWNTIME && mLongClickTimer == null) {
                        // Movement past the threshold cancels growth; holding still longer than
                        // 700 ms starts the long press once.
                        initLongPress();
                    }
                }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // clean up
                    cancelLongClick();
                    break;
            }
            // allow the map view's event to be processed
            return false;
        }

        /**
         * Stops the growth timer and clears its radius; the long-press flag is cleared in every
         * case.
         */
        private void cancelLongClick() {
            if (mLongClickTimer != null) {
                mLongClickTimer.cancel();
                mLongClickTimer = null;
                mDownTime = 0;
                mNewTimerRadius = 0;
            }
            mHaveLongPressed = false;
        }
		
		/**
		 * In set-location mode, a tap moves the manual location. Otherwise it looks for tapped
		 * check-ins, then for tapped zones: one zone opens directly and several open the selection
		 * dialog.
		 */
		private void mapClicked(int pixelX, int pixelY) {
			GeoPoint p = mMapView.getProjection().fromPixels(pixelX, pixelY);

			double lat = (double)p.getLatitudeE6() / 1000000;
			double lon = (double)p.getLongitudeE6() / 1000000;
			
			if (mSetLocationTextView.getVisibility() == View.VISIBLE && mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null) {
	    		mGeoTimerService.mCurrentLocation.setLatitude(lat);
	    		mGeoTimerService.mCurrentLocation.setLongitude(lon);
	    		mGeoTimerService.mCurrentLocation.setTime(System.currentTimeMillis());				
			} else {
				// Check if it was a friend..

				if (mCheckinsList != null) {
				    Iterator<Checkin> itr = mCheckinsList.iterator();

				    String allCheckins = "";
					while (itr.hasNext()) {
						Checkin checkin = itr.next();
						if (checkin.mBitmap != null) {
							// The hit test uses the bitmap bounds stored in the last drawCheckins.
							boolean inside = ((pixelX >= checkin.mScreenX) && (pixelX <= (checkin.mScreenX + checkin.mBitmap.getWidth())) && (pixelY >= checkin.mScreenY) && (pixelY <= (checkin.mScreenY + checkin.mBitmap.getHeight())));
							if (inside) {
								if (mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null) {
									String thisCheckin = checkin.getCheckinStr(getApplicationContext(), mGeoTimerService.mCurrentLocation.getLatitude(), mGeoTimerService.mCurrentLocation.getLongitude(), isDistanceInMiles(getApplicationContext()));
									// Each hit is put before the earlier ones, so the text lists
									// them in reverse order.
									allCheckins = thisCheckin + allCheckins;
	
									String appID = Util.getAppID(getApplicationContext());
	
									// Only checkins made by the logged-in user through this app can be checked out
									if (checkin.mIsLoggedInUser && appID.equals(checkin.mApplicationID)) {
										// Only the user's own check-ins posted with this app's ID
										// can be checked out.
										mCheckinClicked = checkin;
										mCheckoutButton.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					}
					
					// A check-in hit takes priority over zones; the tap ends here.
					if (!allCheckins.equals("")) {
						allCheckins = getString(R.string.lbl_selection) + ": " + allCheckins;
					    mStatusText.setText(allCheckins);
					    mStatusText2.setVisibility(View.GONE);
	
						return;
				    }
				}

				ArrayList<CheckinZone> geoTimersList = mGeoTimerService != null ? mGeoTimerService.mZones : null;
				if (geoTimersList != null) {
					// Zone taps are ignored while the edit arrows are visible.
					if (mMoveDownButton.getVisibility() != View.VISIBLE) {
						// Figure out which geo-timers the user clicked.
						mPotentialGeoTimersClicked.clear();
						Iterator<CheckinZone> itr2 = geoTimersList.iterator();
						while (itr2.hasNext()) {
							CheckinZone geoTimer = itr2.next();
							if (geoTimer.withinTimerRadius(lat, lon)) {
								mPotentialGeoTimersClicked.add(geoTimer);
							}
						}
						
						 // If there's only one available, use it right away
						if (mPotentialGeoTimersClicked.size() == 1) {
							// The list is cleared after use, so the selection dialog never shows a
							// stale single entry.
							mGeoTimerClicked = mPotentialGeoTimersClicked.get(0);
							mPotentialGeoTimersClicked.clear();

			                showGeoTimer(mGeoTimerClicked);
						 // If there are more than one, ask the user which one s/he wants.
						} else if (mPotentialGeoTimersClicked.size() > 1)
							showDialogSafe(DIALOG_TIMER_SELECTION_ID);
					}
				}
			}
		}
		private void drawPlaces(Canvas canvas, MapView mapView) {
			// Places are hidden below zoom 16; their names appear from zoom 19.
			if (mPlacesList == null || mZoomLevel < MIN_ZOOM_LEVEL_FOR_PLACES) {
				return;
			}
			// Iterates under the same lock the refresher thread uses when replacing the list.
			synchronized (PlacesMapActivity.this) {
				Iterator<Place> iterator = mPlacesList.iterator();
				while (iterator.hasNext()) {
					Place place = iterator.next();
					// Places already drawn as zone or check-in places were marked not to draw in
					// loadForMap.
					if (place.mDraw) {
						drawPlace(place, canvas, mapView, mZoomLevel >= MIN_ZOOM_LEVEL_FOR_PLACE_NAMES, true);
					}
				}
			}
		}
		
		/**
		 * Draws a place as a pin or a dot, storing its screen position, and optionally a name
		 * label in a rounded box above it.
		 */
		private void drawPlace(Place place, Canvas canvas, MapView mapView, boolean drawName, boolean onlyDot) {
			Point placeCenter = latLonToPixelPoint(place.mLat, place.mLon, mapView.getProjection());
			Bitmap bitmap = (onlyDot ? mPlaceDotBitmap : mPlaceBitmap);
			// A pin's bottom sits on the point; a dot is centred on it vertically.
			int offsetY = (onlyDot ? bitmap.getHeight() / 2 : bitmap.getHeight());
			
			place.mScreenX = placeCenter.x - (int) (0.5 * bitmap.getWidth());
			place.mScreenY = (placeCenter.y - offsetY);
			
			canvas.drawBitmap(bitmap, place.mScreenX, place.mScreenY, null);
			if (drawName) {
				int colorWhite = 0xffefefff;
				int colorRedLight = 0xffcc0000;
				int colorRedDark = 0xff770000;
				float fontSize = 13f * mScreenDensity;
				
				mTextPaint.setTextSize(fontSize);
				mTextPaint.setColor(colorWhite);
				// The height of "N" gives the label's text height, the same for every name.
				mTextPaint.getTextBounds("N", 0, 1, mRect);
				int textHeight = mRect.height();
				
				int textWidth = (int) mTextPaint.measureText(place.mName);
				int textX = placeCenter.x - (textWidth / 2);
				// The label's baseline is at the top of the bitmap, two pixels lower for pins.
				int textY = placeCenter.y - offsetY + (onlyDot ? 0 : 2);
				int margin = (int) (12 * mScreenDensity);
				
				mPaint.setColor(colorRedLight);
				mPaint.setAlpha(200);
				mPaint.setStyle(Paint.Style.FILL);
				// The box extends 12 density pixels beyond the text on each side and above it, and
				// ends at the baseline.
				canvas.drawRoundRect(new RectF(textX - margin, textY - textHeight - margin, textX + textWidth + margin, textY + 0), 10, 10, mPaint);
				
				mPaint.setColor(colorRedDark);
				mPaint.setAlpha(200);
				mPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(new RectF(textX - margin, textY - textHeight - margin, textX + textWidth + margin, textY + 0), 10, 10, mPaint);
				
				// The text is raised by 60% of the margin so it sits inside the box.
				canvas.drawText(place.mName, textX, textY - (int) (margin * 0.6), mTextPaint);
			}
		}
}
}
