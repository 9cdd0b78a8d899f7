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

/**
 * Map screen of the app, built on MapActivity, which also holds the app-wide constants, preference
 * keys and static state that the rest of the package reads.
 */
public class PlacesMapActivity extends MapActivity {

    public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
    public static final String FlURRY_DEFAULT_ERROR_ID = "default";
    
    public static String FLURRY_KEY_TARGETED = "YOUR_FLURRY_KEY_TARGETED";
    
    public static final boolean DEBUG = false;
    
    // Licencing key responses
    public static final int LICENCE_RESPONSE_CODE_OK = 19811;
    public static final int LICENCE_RESPONSE_CODE_BAD = 19810;

    public static final boolean AMAZON = false;
    
    /**
     * Name of the preferences file. The key strings below are what is stored in it, so renaming a
     * key's string value loses anything already saved under the old string. Renaming only the Java
     * constant is harmless.
     */
    public static final String PREFS_NAME = "preferences";
    public static final String PREFS_KEY_HAS_BEEN_PROMPTED_TO_RATE = "prefs_key_has_been_prompted_to_rate";
    public static final String PREFS_KEY_HAS_RATED = "prefs_key_has_rated";
    
    public static final String PREFS_KEY_PRIVACY_CHECKIN_SUMMARY = "prefs_key_privacy_checkin_summary";
    public static final String PREFS_KEY_PRIVACY_AUTO_CHECKIN_SUMMARY = "prefs_key_privacy_auto_checkin_summary";
    public static final String PREFS_KEY_DISTANCE_IN_MILES = "prefs_key_distance_in_miles";
    private static final String PREFS_KEY_BRIEF_INTRO_NOT_SHOWN = "prefs_key_brief_intro_not_shown";
    private static final String PREFS_KEY_DISCLAIMER_NOT_SHOWN = "prefs_key_disclaimer_not_shown";
	public static final String PREFS_KEY_MAP_SATTELITE = "prefs_key_map_sattelite";
	public static final String PREFS_KEY_LOGGED_IN_USER_ID = "prefs_key_logged_in_user_id";
	
	public static final String PREFS_KEY_SHOW_PLEASE_RATE_IN_MENU = "prefs_key_show_please_rate_in_menu";
	
	public static final String PREFS_KEY_ENABLE_FAVOURITES = "prefs_key_favourites";
	
	public static final String PREFS_KEY_HAVE_SHOWN_BETA_COMPLETE_DIALOG = "prefs_key_have_shown_beta_complete_dialog";
	
	public static final String PREFS_KEY_FACEBOOK_INSTALLED_LAST_TIME = "prefs_key_facebook_installed_last_time";
	
	public static final String PREFS_KEY_TRACKING_NUMBER = "prefs_key_tracking_number";
	
	public static final String PREFS_KEY_USER_LOGGED_OUT_BY_FACEBOOK = "prefs_key_user_logged_out_by_facebook";
	
	/**
	 * The stored key ends in "2" and differs from the constant name. Keep the string as it is, or
	 * the saved value is no longer found.
	 */
	public static final String PREFS_KEY_USER_LOGGED_OUT_BY_FACEBOOK_USER_IN_APP = "prefs_key_user_logged_out_by_facebook2";
	
	public static final String PREFS_KEY_SHOW_SEARCH_EDIT_TEXT = "prefs_key_show_search_edit_text";
	
	public static final String PREFS_KEY_SHOW_PHOTO_BUTTON = "prefs_key_show_photo_button";
	
	public static final String PREFS_KEY_SORT_PLACES_BY_NAME = "prefs_key_sort_places_by_name";
	
	public static final String PREFS_KEY_IS_BETA_USER = "prefs_key_is_beta_user";
	
	public static final String PREFS_KEY_HAS_BEEN_PROMPTED_TO_RATE_PREMIUM = "prefs_key_has_been_prompted_to_rate_premium";
	
	public static final String PREFS_KEY_OFFER_AD_FREE_ON_RATING = "prefs_key_offer_ad_free_on_rating";
	
	public static final String PREFS_KEY_UNLOCKED_PREMIUM_FEATURE = "prefs_key_unlocked_premium_feature";
	
	public static final String PREFS_KEY_NUM_CHECKINS_REFRESH_ATTEMPTS = "prefs_key_num_checkins_refresh_attempts";
	
	public static final String PREFS_KEY_LAST_TIME_SHOWN_UPGRADE_TICKER = "prefs_key_last_time_shown_upgrade_ticker";
	
	/**
	 * The stored string does not match the constant name, and it is the string that counts on
	 * disk.
	 */
	public static final String PREFS_KEY_TIME_DISPLAYED_UPGRADE_THANKS_DIALOG = "prefs_key_displayed_upgrade_thanks";
	
	public static final String PREFS_KEY_USE_BACKUP_API_KEY = "prefs_key_use_backup_api_key";
	
	public static final String PREFS_KEY_ALLOW_PROMOTION_IN_CHECKIN = "prefs_key_allow_promotion_in_checkin";
	
	public static final String PREFS_KEY_LOG_WHEN_LOCATION_SUCCESSFUL = "prefs_key_log_when_loc_success";
	
	public static final String PREFS_KEY_HAVE_PUBLISH_STREAM = "prefs_key_have_publish_stream";
	
	public static final String PREFS_KEY_HAVE_USER_PHOTOS_PERM = "prefs_key_have_user_photos_perm";
	
	public static final String PREFS_KEY_REQUEST_PUBLISH_STREAM = "prefs_key_request_publish_stream";
	
	public static final String PREFS_KEY_REQUEST_USER_PHOTOS = "prefs_key_request_user_photos";
	
	public static final String PREFS_KEY_ALLOW_GPS = "prefs_key_allow_gps";
	
	public static final String PREFS_KEY_EXIT_AFTER_CHECKIN = "prefs_key_exit_after_checkin";
	
	private static final String PREFS_KEY_NUM_TIMERS = "pref_key_num_timers";
	
	public static final String PREFS_KEY_NUM_NOTIFICATIONS = "prefs_key_num_notifications";
	
	public static final String PREFS_KEY_NUM_AUTO_CHECKINS = "prefs_key_num_auto_checkins";
	
	public static final String PREFS_KEY_NUM_CHECKINS = "prefs_key_num_checkins";
	
	public static final String PREFS_KEY_LAST_FRIENDS_USING_APP_LOAD_TIME = "prefs_key_last_friends_using_app_load_time";
	
	public static final String PREFS_KEY_LAST_FRIENDS_USING_APP_COUNT = "prefs_key_last_friends_using_app_count";
	
	public static final String PREFS_KEY_LAST_FRIEND_LOAD_TIME = "prefs_key_last_friend_load_time";
	
	public static final String PREFS_KEY_HAVE_CHECKED_IN = "prefs_key_checked_in";
	
	public static final String PREFS_KEY_WARNED_USER_ABOUT_AUTO_CHECKIN = "prefs_key_warned_user_about_auto_checkin";
	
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
	public static final long PREFS_DEFAULT_NEWS_WINDOW = 1000 * 60 * 60 * 12;		// 12 hours
	public static final boolean PREFS_DEFAULT_HAVE_CHECKED_IN = true;
	public static final boolean PREFS_DEFAULT_FAVOURITES_ENABLED = true;
	public static final int PREFS_DEFAULT_MONITORING_RADIUS_INDEX = 4;
	public static final String PREFS_KEY_MONITORING_RADIUS_INDEX = "pref_key_monitoring_radius";
	public static final String PREFS_KEY_NEWS_WINDOW = "pref_key_news_window";
	public static final String PREFS_KEY_NEW_REFERRAL_SCORE = "prefs_key_new_referral_score";
	
	public static final String PREMIUM_FEATURE_WIDGET = "premium_feature_widget";
	
	private static final String PREMIUM_FEATURE_SATELLITE_MAP = "premium_feature_satellite_map";
	
	private static final String PREMIUM_FEATURE_CUSTOM_STATS = "premium_feature_custom_stats";
	
	private static final String PREMIUM_FEATURE_TARGETS = "premium_feature_targets";
	
	static final String PREMIUM_FEATURE_FAVOURITES = "premium_feature_favourites";
	
	private static final String PREMIUM_FEATURE_AUTO_CHECKOUTS = "premium_feature_auto_checkouts";
	
	public static final String PREMIUM_FEATURE_PRIVACY = "premium_feature_privacy";
	
	private static final String PREMIUM_FEATURE_PHOTO = "premium_feature_photo";
	
	public static final String PREFS_KEY_LAST_LICENCE_CHECK_TIME = "prefs_key_last_licence_check_time";
	
	public static final String PREFS_KEY_LAST_AD_CLICK_TIME = "prefs_key_last_ad_click_time";
	
	public static final String PREFS_KEY_LAST_APPBRAIN_PAGE_FETCH_TIME = "prefs_key_last_appbrain_page_fetch_time";
	
	public static final String PREFS_KEY_NEW_DEFAULT_STATS = "prefs_key_new_default_stats";
	
	public static final String PREFS_KEY_LICENCE_REQUEST_NONCE = "prefs_key_licence_request_nonce";
	
	/**
	 * Built once, when the class is first initialised, from the external storage directory at that
	 * moment. It is not recomputed later.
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
	private static final String[] PERMISSIONS =
		      new String[] {"user_checkins", "friends_checkins", "publish_checkins", "offline_access"};
	
	private static final String PERMISSION_PUBLISH_STREAM = "publish_stream";
	private static final String PERMISSION_USER_PHOTOS = "user_photos";
	
	/**
	 * These static flags belong to the process, not to one activity instance. They persist across
	 * recreations of the screen and reset only when the process starts again.
	 */
	private static boolean mLicenceCheckFailed = false;
	private static boolean mDontCheckLicence = false;
	private static boolean mShowedLocationErrorDialog = false;
	private static boolean mReportedLoginFailure = false;
	private static boolean mReportedLoginSuccessAfterFailure = false;

	/**
	 * This is int arithmetic that is widened to long only on assignment. 1000*60*60*24*3 =
	 * 259,200,000, which fits under the int limit of 2,147,483,647. Scaling it to 25 days or more
	 * would overflow before the widening, unless a long literal such as 1000L starts the product.
	 */
	private static final long MIN_TIME_BETWEEN_SHOW_UPGRADE_TICKER = 1000 * 60 * 60 * 24 * 3;			// Three days
	private static final long MIN_TIME_BETWEEN_AD_CLICK_REQUESTS = 1640261632L;
	private static final long MIN_TIME_BEFORE_FIRST_AD_CLICK_REQUEST = 1640261632L;
	
	/**
	 * Declared int, 1000*60*60*24*5 = 432,000,000. The same int ceiling applies, so this cannot
	 * hold more than about 24.8 days.
	 */
	private static final int TIME_BEFORE_PREMIUM_RATE_REQUEST = 1000 * 60 * 60 * 24 * 5;			// Five days
	
    public static final String APP_NAME = "Smart Places";
    public static final String LOG_TAG = APP_NAME;
    public static final String INTENT_EXTRA_FROM_NOTIFICATION = "intent_extra_from_notification";
    public static final String INTENT_EXTRA_CHECK_KEY_VALIDITY = "intent_extra_check_key_validity";
    public static final String INTENT_EXTRA_SERVICE_KEEP_ALIVE = "intent_extra_service_keep_alive";
    public static final String INTENT_EXTRA_CRASH_NOTIFICATION_MESSAGE = "intent_extra_crash_notification_message";
    
    public static final int LICENCE_REQUEST_CODE = 1981;
    public static final String LICENCE_REQUEST_KEY_NONCE = "19813";
    public static final String LICENCE_RESPONSE_KEY_NONCE = "19812";
    
    public static final int TAKE_PHOTO_REQUEST_CODE = 2343;
    
    public static final int NOTIFICATION_ID = 1;
    
    /**
     * Follows DEBUG, so it is false whenever DEBUG is false.
     */
    public static final boolean OFFER_AD_FREE_ON_RATING = DEBUG;
    
    public static final int NOTIFICATION_OK_ID = 2;
    public static final int NOTIFICATION_ERROR_ID = 3;
	
    public static final String ALARM_TRIGGERED_INTENT_ACTION = "dk.placesdev.smartplaces.alarm_triggered_action";
    
    public static int mMonitoringRadius = 100;
    
	static final String PACKAGE_NAME = "dk.placesdev.smartplaces";
	static final String PREMIUM_KEY_PACKAGE_NAME = "dk.placesdev.smartplaces.key";
	static final String KEY_MARKET_URL = "market://details?id=" + PREMIUM_KEY_PACKAGE_NAME;
	static final String VIDEO_URL = "http://www.youtube.com/watch?v=zMqAx9_ER0o";
	static final String VIDEO_URL_PREMIUM = "http://www.youtube.com/watch?v=IDlkX5aC838";
	
	static final int MIN_FACEBOOK_APP_VERSION_CODE = 605;
    static final String FACEBOOK_APP_PACKAGE_NAME = "com.facebook.katana";
    static final String FACEBOOK_APP_PACKAGE_NAME_FULL = "com.facebook.katana.HomeActivity";
	
	private static final int NUM_NOTIFICATIONS_BEFORE_RATE_REQUEST = 2;
	private static final int NUM_CHECKINS_BEFORE_RATE_REQUEST = 3;
	private static final int MIN_REFERRAL_SCORE = 3;
	
	// Min zoom level to see place names
	private static final int MIN_ZOOM_LEVEL_FOR_PLACE_NAMES = 19;
	
	// Min zoom level before places are shown at all
	private static final int MIN_ZOOM_LEVEL_FOR_PLACES = 16;
	
	/**
	 * The thresholds are ordered 15 < 16 < 19. Zones and the checkin place appear first,
	 * individual places appear from 16, and their names appear only from 19.
	 */
	private static final int MIN_ZOOM_LEVEL_FOR_ZONE_OR_CHECKIN_PLACE = 15;
	
	private static final int CHECKIN_PLACE_LOAD_DISTANCE = 1000;
	
	private static final int LOCATION_ACCURACY_WARNING_THRESHOLD = 1000;
	
	static final int MOVE_NUM_PIXELS_X = 5;
	static final int MOVE_NUM_PIXELS_Y = 3;
	
    // Long-press definition of how much we can move
    public static final long LONGPRESS_DOWNTIME = 700;
    public static final int LONGPRESS_MAXDIST = 13;
    
	private MapView mMapView = null;
	private AdView mAdView = null;
	private Paint mPaint = new Paint();
	private Paint mTextPaint = new Paint();
	private Rect mRect = new Rect();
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
	Button mHomeButton;
	Button mNotificationsButton;
	
	private int mDownX = 0;
	private int mDownY = 0;
	private long mDownTime = 0;
	private long mDownTimeNormalTouch = 0;
	private int mNewTimerRadius = 0;
	private Timer mLongClickTimer = null;
	private CheckinZone mGeoTimerClicked = null;
	private CheckinZone mGeoTimerLongPressed = null;
	private boolean mHaveLongPressed = false;
	private boolean mZoneJustCreated = false;
	private double mOldLat = 0;
	private double mOldLon = 0;
	private float mOldRadius = 0;
	private Checkin mCheckinClicked = null;
	/**
	 * Starts as an empty list rather than null, so it can be added to or cleared without a null
	 * check.
	 */
	private ArrayList<CheckinZone> mPotentialGeoTimersClicked = new ArrayList<CheckinZone>();

	public static int mIconPaddingTopBottom = 9;
	public static int mIconPaddingTopBottomSmall = 7;
	public static boolean mUserClickedLogout = false;
	
	// The dialog IDs:
	private final static int DIALOG_TIMER_DETAILS_ID = 0;
	/**
	 * All dialog IDs in this class are distinct, and a new one must not reuse any existing value.
	 * The numbering need not be contiguous.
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
	
	private static final int DIALOG_CHECKINS_LIST_ID = 25;
	private static final int DIALOG_UPGRADE_THANKS = 26;
	
	private static final int DIALOG_PLEASE_RATE_PREMIUM_ID = 27;	
	private static final int DIALOG_BETA_COMPLETE_ID = 28;	
	
	/**
	 * Parallel to mAlarmManagerIntervalValues: index i describes value i, so both arrays must stay
	 * the same length and order.
	 */
	public static String[] mAlarmManagerIntervalDescriptions = new String[] { "Never","Fifteen minutes", "Half hour", "Hour", "Two hours", "Six hours" };
	/**
	 * Values are in milliseconds, and -1 pairs with "Never". Example: index 3 is 60 * 60 * 1000 =
	 * 3,600,000, which is one hour.
	 */
	public static long[] mAlarmManagerIntervalValues = new long[] { -1, 15 * 60 * 1000, 30 * 60 * 1000, 60 * 60 * 1000, 2 * 60 * 60 * 1000, 6 * 60 * 60 * 1000 };
	
	/**
	 * The meter and mile tables each pair a description array with a value array of the same
	 * length, 10 entries. Values are always in meters, so the mile table stores converted
	 * distances.
	 */
	private static String[] mCheckinNotificationRadiusDescriptionsMeters = new String[] { "200 m.", "500 m.", "1 km.", "2 km.", "5 km.", "10 km.", "25 km.", "100 km.", "500 km.", "2000 km." };
	private static int[] mCheckinNotificationRadiusValuesMetersInMeters = new int[] { 200, 500, 1000, 2000, 5000, 10000, 25000, 100000, 500000, 2000000 };
	private static String[] mCheckinNotificationRadiusDescriptionsMiles = new String[] { "0.2 mile", "0.5 mile", "1 mile", "2 miles", "5 miles", "10 miles", "25 miles", "100 miles", "500 miles", "1000 miles" };
	/**
	 * Each entry is the mile count times roughly 1609.344 m, rounded. For example, 0.2 mile gives
	 * 322 and 5 miles gives 8047.
	 */
	private static int[] mCheckinNotificationRadiusValuesMilesInMeters = new int[] { 322, 805, 1609, 3219, 8047, 16093, 40234, 160934, 804672, 1609344 };
	/**
	 * Defaults to metric. These two public fields point at the same array objects as the private
	 * tables, so switching units means reassigning both together to keep each description aligned
	 * with its value. Example: index 2 is "1 km." / 1000 in metric and "1 mile" / 1609 in miles.
	 */
	public static String[] mCheckinNotificationRadiusDescriptions = mCheckinNotificationRadiusDescriptionsMeters;
	public static int[] mCheckinNotificationRadiusValues = mCheckinNotificationRadiusValuesMetersInMeters;
	
		private float mScreenDensity = 1.0f;
		private float mTimeTextWidthAtFontSize20 = 0.0f;
		/**
		 * Squared threshold, 13 * 13 = 169, so a movement can be tested against dx*dx + dy*dy
		 * without a square root. It is derived once from LONGPRESS_MAXDIST when the field is
		 * initialised.
		 */
		private float mLongPressMaxDistPow2 = LONGPRESS_MAXDIST * LONGPRESS_MAXDIST;

	private boolean mDialogShowing = false;		// Whether a dialog is currently showing
	
    private Facebook mFacebook;
    private LoginButton mLoginButton;
    private TextView mRecommendStayingLoggedInText;
    private int mMaxTimersInFreeVersion;
	
}
