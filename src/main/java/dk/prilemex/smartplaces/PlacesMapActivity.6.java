package dk.prilemex.smartplaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdView;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import dk.prilemex.smartplaces.facebook.LoginButton;
import dk.prilemex.smartplaces.facebook.SessionEvents;
import dk.prilemex.smartplaces.facebook.SessionStore;
import java.util.ArrayList;
import java.util.List;

/**
 * Map screen that shows check-in zones, lets the user move and resize a long-pressed zone with
 * arrow buttons, and hosts the Facebook login and feedback views.
 */
public class PlacesMapActivity extends MapActivity {

	private MapView mMapView = null;
	private AdView mAdView = null;

	private int mMaxTimersInFreeVersion;

	private Paint mPaint = new Paint();
	private Paint mTextPaint = new Paint();
	private Bitmap mPlaceBitmap = null;
	private Bitmap mPlaceDotBitmap = null;
	private Bitmap mCurrentLocationBitmap = null;
	private CheckinZone mGeoTimerClicked = null; // Last zone clicked
	private CheckinZone mGeoTimerLongPressed = null; // Last zone long pressed
	private boolean mZoneJustCreated = false; // for moveAcceptButton
	private Checkin mCheckinClicked = null; // Entry in list checkins (of places checked into)
	private ArrayList<CheckinZone> mPotentialGeoTimersClicked = new ArrayList<CheckinZone>();

	// Flags/params for user interaction with the map:
	private float mScreenDensity = 1.0f;
	private float mTimeTextWidthAtFontSize20 = 0; //px
	/**
	 * Squared pixel distance, so it is compared without a square root. onCreate replaces this
	 * value with one that is scaled by density.
	 */
	private float mLongPressMaxDistPow2 = 13 * 13; //px

	private List<Checkin> mCheckinsList = null;

	// Facebook:
	private Facebook mFacebook;
	private LoginButton mLoginButton;
	private TextView mRecommendStayingLoggedInText;
	private TextView mStatusText;
	private TextView mStatusText2;
	private TextView mStatusTextBottom;
	private TextView mStatusTextBottom2;
	private TextView mStatusTextError;
	private View mLoginFailedQuestionsView = null;

	// Facebook session listeners
	private SessionEvents mSessionEvents;

	// Menu buttons:
	Button mHomeButton;
	CustomImageButton mCheckinButton;
	CustomImageButton mUpgradeButton;
	CustomImageButton mZonesButton;
	Button mNotificationsButton;
	CustomImageButton mIncRadiusButton;
	CustomImageButton mDecRadiusButton;
	CustomImageButton mMoveUpButton;
	CustomImageButton mMoveLeftButton;
	CustomImageButton mMoveRightButton;
	CustomImageButton mMoveDownButton;
	CustomImageButton mMoveAcceptButton;
	CustomImageButton mMoveCancelButton;
	CustomImageButton mCheckoutButton;
	CustomImageButton mHelpButton;
	TextView mSetLocationTextView;
	ZoomControls mZoomControls;

	/**
	 * Defaults hold until onCreate overwrites these statics with density-scaled values, so other
	 * readers see the scaled values only after that.
	 */
	public static int mIconPaddingTopBottom = 9;
	public static int mIconPaddingTopBottomSmall = 7;

	private AutoCheckinService mGeoTimerService = null;

	/**
	 * onCreate replaces these with localized labels in the same order, so an index keeps its
	 * meaning: 0 never, then 15 min, 30 min, 1 h, 2 h, 6 h.
	 */
	public static String[] mAlarmManagerIntervalDescriptions = {"Never", "Fifteen minutes", "Half hour", "Hour", "Two hours", "Six hours"};

	public Location mOriginalLocation = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("...................", "in onCreate()...");

		setContentView(R.layout.main);
		SharedPreferences settings = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
		Place.mSortByName = settings.getBoolean("prefs_key_sort_places_by_name", false);
		Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		mScreenDensity = metrics.density;
		
		// Truncating cast: at density 1.5, 9 becomes 13 (13.5) and 7 becomes 10 (10.5).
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
				// Location accuracy is in meters. With no fix, or an uncertainty above 150 m, the
				// user is offered a manual location first. Otherwise dialog 19 opens directly.
				if (mGeoTimerService.mCurrentLocation == null || mGeoTimerService.mCurrentLocation.getAccuracy() > 150) {
					final AlertDialog.Builder setLocationAdb = new AlertDialog.Builder(PlacesMapActivity.this);
					setLocationAdb.setIcon(R.drawable.icon);
					setLocationAdb.setTitle(getString(R.string.lbl_set_location));
					String message;
					
					WifiManager wifiManager = (WifiManager) PlacesMapActivity.this.getSystemService(Context.WIFI_SERVICE);
					// The dialog message depends on whether Wi-Fi is switched on.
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
							showDialog(19);
						}
					});
					// Showing a dialog can throw if the activity window is gone. The error is
					// swallowed, so no dialog appears.
					try {
						final Dialog reloginDialog = setLocationAdb.create();
						reloginDialog.setCancelable(true);
						reloginDialog.show();
					} catch (Exception e) {}
				} else 
					showDialog(19);
			}
		});

		mNotificationsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialogSafe(11);
			}
		});

		mZonesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ArrayList.clone is shallow. The dialog gets its own list, but it holds the same
				// zone objects as the service.
				mPotentialGeoTimersClicked = (ArrayList<CheckinZone>) (ArrayList<CheckinZone>) mGeoTimerService.mZones.clone();
				showDialogSafe(1);
			}
		});

		mHelpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialogSafe(15);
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
				// Each press moves the zone by the map distance of 3 px vertically. Left and right
				// use 5 px, and radius steps use 3 px. Down, left and decrease differ from their
				// pairs only by the negation.
				double deltaY = -1.0 * pixelsToLatOrLon(3, mMapView, mGeoTimerLongPressed.mCenterLat, true);
				adjustZonePlacement(mGeoTimerLongPressed, 0.0, deltaY, 0.0);
			}
		});

		mMoveUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double deltaY = pixelsToLatOrLon(3, mMapView, mGeoTimerLongPressed.mCenterLat, true);
				adjustZonePlacement(mGeoTimerLongPressed, 0.0, deltaY, 0.0);
			}
		});

		mMoveRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double deltaX = pixelsToLatOrLon(5, mMapView, mGeoTimerLongPressed.mCenterLat, false);
				adjustZonePlacement(mGeoTimerLongPressed, deltaX, 0.0, 0.0);
			}
		});

		mMoveLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				double deltaX = -1.0 * pixelsToLatOrLon(5, mMapView, mGeoTimerLongPressed.mCenterLat, false);
				adjustZonePlacement(mGeoTimerLongPressed, deltaX, 0.0, 0.0);
			}
		});

		mIncRadiusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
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

		mMoveAcceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Accept serves two modes. A visible set-location label means manual location
				// mode. Otherwise a long-pressed zone is being edited.
				if (mSetLocationTextView.getVisibility()== View.VISIBLE) {
					toggleSetLocationControls();
					if (mGeoTimerService != null)
						mGeoTimerService.timerSettingsChanged();
				}
				else if (mGeoTimerLongPressed != null) {
					mGeoTimerLongPressed.mIsLongPressed = false;
					mGeoTimerLongPressed.mPlaceList = null;
					// Only a zone that was just created opens dialog 0 on accept, with that zone
					// as the clicked one.
					if (mZoneJustCreated) {
						mGeoTimerClicked = mGeoTimerLongPressed;
						showDialogSafe(0);
					}
				}
				// Both editing flags are cleared on every path, so the next call can hide the move
				// and resize controls.
				mGeoTimerLongPressed = null;
				mZoneJustCreated = false;
				setZoneDimensionsControlVisibility();
			}
		});

		mMoveCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set-location mode is left only when the service exists. The location is rolled
				// back only if one was saved before editing.
				if (mSetLocationTextView.getVisibility()== View.VISIBLE && mGeoTimerService != null) {
					toggleSetLocationControls();
					if (mOriginalLocation != null) {
						mGeoTimerService.mCurrentLocation = mOriginalLocation;
					}
				}
				else if (mGeoTimerLongPressed != null) {
					// The zone is stored as clicked before dialog 2 opens, and its long-press
					// state is cleared afterwards.
					mGeoTimerClicked = mGeoTimerLongPressed;
					showDialogSafe(2);
					mGeoTimerLongPressed.mIsLongPressed = false;
					mGeoTimerLongPressed.mPlaceList = null;
				}
				mGeoTimerLongPressed = null;
				mZoneJustCreated = false;
				setZoneDimensionsControlVisibility();
			}
		});

		mCheckoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SharedPreferences settings = getSharedPreferences("preferences", Activity.MODE_PRIVATE);
				boolean havePublishStreamPermission = settings.getBoolean("prefs_key_have_publish_stream", false);
				// Posting a checkout needs the stored publish permission flag. Without it, the
				// user is asked to log in again instead.
				if (!havePublishStreamPermission) {
					final AlertDialog.Builder reloginAdb = new AlertDialog.Builder(PlacesMapActivity.this);
					reloginAdb.setIcon(R.drawable.icon);
					reloginAdb.setTitle(s(R.string.lbl_permission_needed));
					reloginAdb.setMessage(s(R.string.desc_permission_needed_post));
					reloginAdb.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							// The request flag is committed before initLogin runs.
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
						// Not cancelable, so the dialog closes only through yes or no.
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
		// A TextView with marquee ellipsizing scrolls only while it is selected.
		mStatusText.setSelected(true);
		mStatusText2.setSelected(true);
		mStatusTextBottom.setSelected(true);
		mStatusTextBottom2.setSelected(true);
		mStatusTextError.setSelected(true);

		// Initialize Facebook:
		String appId = Util
				.getAppID(this.getApplicationContext());
		mFacebook = new Facebook(appId);
		mFacebook.mToastMessage = s(R.string.toast_access_my_data_any_time);

		mSetLocationTextView = (TextView) findViewById(R.id.setLocationTextView);

		// Listener opening dialog with list of checkins if there are any checkins
		View.OnClickListener statusTextOnClickListener = new View.OnClickListener() {
			// Tapping a status line opens the check-in list only when there is at least one
			// check-in.
			public void onClick(View v) {
				if (mCheckinsList != null && mCheckinsList.size() > 0)
					showDialogSafe(25);
			}
		};

		mStatusText.setOnClickListener(statusTextOnClickListener);
		mStatusText2.setOnClickListener(statusTextOnClickListener);

		mStatusTextError.setVisibility(View.GONE);

		mStatusTextError.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					showDialogSafe(17);
				} catch (Exception e) {
				}
			}
		});

		initLogin();
		updateMonitoringRadius(getApplicationContext());

		// Take scaling into account for screen height and width relevant code:
		mLongPressMaxDistPow2 = 13 * 13 * mScreenDensity;

		// Measure the width of a time string at font size 20.
		String timeStr = "00:00:00";
		mPaint.setTextSize(20);
		mPaint.setAntiAlias(true);
		// Width of an eight-character clock string at text size 20, measured with mPaint.
		mTimeTextWidthAtFontSize20 = mPaint.measureText(timeStr);
		// Decoding is tried once more after a gc and a 500 ms pause. If the retry also runs out of
		// memory, it is reported and dialog 18 opens. The bitmaps that were not decoded stay null
		// or unscaled.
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
				showDialogSafe(18);
			}
		}

		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);

		MapOverlay mapOverlay = new MapOverlay();
		List<Overlay> listOfOverlays = mMapView.getOverlays();
		// Clearing first leaves exactly one MapOverlay in the list.
		listOfOverlays.clear();
		listOfOverlays.add(mapOverlay);

		mZoomControls = ((ZoomControls) findViewById(R.id.zoomcontrols));
		mZoomControls.setOnZoomInClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Zoom in
				try {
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
					// Zoom out is not retried after running out of memory. This path only collects
					// garbage and blocks the UI thread for 1 s. The map is invalidated either way.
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

		// While this flag reads true, the stored zone limit is set to Integer.MAX_VALUE before it
		// is read below. The default of 3 applies only when no value is stored.
		if (settings.getBoolean("prefs_key_disclaimer_not_shown", true)) {
			showDialogSafe(9);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("pref_key_num_timers", Integer.MAX_VALUE);
			editor.commit();
		}
		mMaxTimersInFreeVersion = settings.getInt("pref_key_num_timers", 3);

		// Saved state overrides these fields. Either value may be null if it was not saved.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			mGeoTimerClicked = (CheckinZone) savedInstanceState.getSerializable("geo_timer_clicked");
			mPotentialGeoTimersClicked = (ArrayList<CheckinZone>) savedInstanceState.getSerializable("potential_geo_timers_clicked");
		}

		SessionStore.restore(mFacebook, this);
		mSessionEvents.addAuthListener(new SampleAuthListener());
		mSessionEvents.addLogoutListener(new SampleLogoutListener());

		// Feedback dialog elements.
		final RadioButton dislikeEnterPasswordRadio = (RadioButton) findViewById(R.id.disklike_enter_password_option);
		final RadioButton dislikePermissionsRadio = (RadioButton) findViewById(R.id.dislike_permissions_option);
		final RadioButton errorOccurredRadio = (RadioButton) findViewById(R.id.error_occurred_option);
		final EditText commentsEditText = (EditText) findViewById(R.id.comments_edit_text);
		final Button submitButton = (Button) findViewById(R.id.submit_button);
		final TextView thankYouTextView = (TextView) findViewById(R.id.thank_you_textview);

		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String flurryEvent = "(no option chosen)";

				if (dislikeEnterPasswordRadio.isChecked()) {
					flurryEvent = "dislike entering passwd or username";
				} else if (dislikePermissionsRadio.isChecked()) {
					flurryEvent = "dislike permissions";
				} else if (errorOccurredRadio.isChecked()) {
					// The FBApp flag is true only for a Facebook app version code of 605 or
					// higher.
					boolean installedFBApp = getFacebookAppVersionCode(getApplicationContext()) >= 605;
					flurryEvent = "error occurred. En: " + isUserLanguageEnglish() + " FBApp: " + installedFBApp;
				}

				FlurryAgent.onEvent("Feedback: " + flurryEvent);
				// An empty comment sends no Comment event.
				if (!commentsEditText.getText().toString().equals("")) {
					FlurryAgent.onEvent("Comment: " + commentsEditText.getText().toString());
				}
				FlurryAgent.onEvent("Sent user feedback...");
				// After sending, the submit button and the ad are hidden and the thanks text is
				// shown.
				submitButton.setVisibility(View.GONE);
				thankYouTextView.setVisibility(View.VISIBLE);
				mAdView.setVisibility(View.GONE);
			}
		});

		long timeOfUpgradeRequest = settings.getLong("prefs_key_last_time_shown_upgrade_ticker", 0);
		// 70*60*1000*60 = 252,000,000 ms, which is 70 hours. On first run the timestamp is
		// backdated that far, so the 3-day threshold below is reached about 2 hours later.
		if (timeOfUpgradeRequest == 0) {
			timeOfUpgradeRequest = System.currentTimeMillis() - (70 * 60 * 1000 * 60);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("prefs_key_last_time_shown_upgrade_ticker", timeOfUpgradeRequest);
			editor.commit();
		}

		long timeSinceUpgradeRequest = System.currentTimeMillis() - timeOfUpgradeRequest;

		boolean isLoggedIn = false;
		if (mFacebook != null && mFacebook.isSessionValid())
			isLoggedIn = true;

		// 1000*60*60*24*3 = 259,200,000 ms (72 h), which fits in an int. The ticker also requires
		// a valid login and a hidden bottom status line.
		boolean timeForUpgradeRequest = (timeSinceUpgradeRequest >= (1000 * 60 * 60 * 24 * 3) && mStatusTextBottom.getVisibility() != View.VISIBLE && (isLoggedIn)) ? true : false;

		if (timeForUpgradeRequest && !keyInstalled(getApplicationContext()) && !isBetaUser(getApplicationContext())) {
			mStatusTextBottom2.setVisibility(View.VISIBLE);
			// About 80% of the time the premium text is shown, and the friends text otherwise.
			if (Math.random() > 0.2)
				mStatusTextBottom2.setText(s(R.string.ticker_know_about_cool_premium));
			else
				mStatusTextBottom2.setText(s(R.string.ticker_know_which_friends_using));
			// The timestamp is reset, so the next ticker waits another 3 days.
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("prefs_key_last_time_shown_upgrade_ticker", System.currentTimeMillis());
			editor.commit();
		}

		// Overwrites the shared static array. The entry order must match the interval indexes.
		mAlarmManagerIntervalDescriptions = new String[] {
				getString(R.string.kw_never),
				"15 " + getString(R.string.lbl_minutes_abbr),
				"30 " + getString(R.string.lbl_minutes_abbr),
				"1 " + getString(R.string.lbl_hour_abbr),
				"2 " + getString(R.string.lbl_hours_abbr),
				"6 " + getString(R.string.lbl_hours_abbr)};
	}

}
