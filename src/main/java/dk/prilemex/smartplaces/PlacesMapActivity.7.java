package dk.prilemex.smartplaces;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import dk.prilemex.smartplaces.facebook.LoginButton;
import dk.prilemex.smartplaces.facebook.SessionStore;
import java.io.File;
import java.util.List;

public class PlacesMapActivity extends MapActivity {
	static final String PATH_TO_PHOTO = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "smart_places_photo";

	private static boolean mLicenceCheckFailed = false;
	private static boolean mDontCheckLicence = false;
	public static int mMonitoringRadius = 100;

	CustomImageButton mCheckinButton;
	CustomImageButton mCheckoutButton;
	CustomImageButton mDecRadiusButton;
	private Facebook mFacebook;
	CustomImageButton mIncRadiusButton;
	private LoginButton mLoginButton;
	CustomImageButton mMoveAcceptButton;
	CustomImageButton mMoveCancelButton;
	CustomImageButton mMoveDownButton;
	CustomImageButton mMoveLeftButton;
	CustomImageButton mMoveRightButton;
	CustomImageButton mMoveUpButton;
	private TextView mRecommendStayingLoggedInText;
	TextView mSetLocationTextView;
	private TextView mStatusText;
	private TextView mStatusText2;
	private TextView mStatusTextBottom;
	CustomImageButton mUpgradeButton;
	CustomImageButton mZonesButton;
	ZoomControls mZoomControls;

	private MapView mMapView = null;
	private AdView mAdView = null;
	private boolean mZoneJustCreated = false;
	private Dialog mCheckinsListDialog = null;
	private boolean mIsPaused = false;
	Dialog mCheckinDialog = null;
	private String mErr = null;
	private View mLoginFailedQuestionsView = null;
	private boolean mOpenCheckinDialogOnLaunch = false;
	private boolean mHaveTakenPhoto = false;
	private Bitmap mHaveTakenPhotoThumbnailBitmap = null;

	private AutoCheckinService mGeoTimerService = null;
	private ServiceConnection onService;
	private BroadcastReceiver receiver;
	private Thread mPlaceRefresherThread;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void onNewIntent(Intent intent) {
		setIntent(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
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
			try {
				mCheckinDialog.dismiss();
			} catch (Exception e) { }
		}
		
		mOpenCheckinDialogOnLaunch = getIntent().getBooleanExtra("dk.michfaeldavid.geotimer.WidgetOpenCheckinDialogOnLaunch", false);
		mZoneJustCreated = false;
		
		SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		
		mIsPaused = false;
		
		// Start the place refresher thread, or wake it up if it is already running
		if (!mPlaceRefresherThread.isAlive()) {
			mPlaceRefresherThread.start();
		} else {
			synchronized(mPlaceRefresherThread) {
				mPlaceRefresherThread.notify();
			}
		}
		
		// Logout...
		Boolean userLoggedOutByFacebook = settings.getBoolean("prefs_key_user_logged_out_by_facebook", false);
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
			if (mErr != null) {
				mStatusText.setText(mErr);
			} else if (!mFacebook.isSessionValid()) {
				mStatusText.setText(s(R.string.ticker_welcome_please_login));
			} else {
				mStatusText.setText(s(R.string.ticker_loading_nearby_checkins));
			}
		}
		
		mLoginButton.updateLabel();

		initLogin();
		setViewState();
		mStatusText2.setVisibility(View.GONE);

		initLicenceCheckAndService();

		registerReceiver(receiver, new IntentFilter("dk.prilemex.smartplaces.LocationUpdateEvent"));

		if (showAds()) {
			mAdView.setVisibility(View.VISIBLE);
						
			mAdView.loadAd(new AdRequest());
		} else {
			mAdView.setVisibility(View.GONE);
		}
		
		mMapView.invalidate();
		
		mRecommendStayingLoggedInText.setVisibility(View.GONE);
		
		{
			boolean facebookInstalledLastTime = settings.getBoolean("prefs_key_facebook_installed_last_time", true);
			if (!facebookInstalledLastTime) {
				boolean facebookInstalledNow = getFacebookAppVersionCode(getApplicationContext()) >= 605;
				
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
		
		mSetLocationTextView.setVisibility(View.GONE);
	}

	private void initLicenceCheckAndService() {
		Log.d("...................", "in initLicenceCheckAndService...");

		SharedPreferences.Editor editor;
		SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);

		// Check license

		long lastCheckTime = settings.getLong("prefs_key_last_licence_check_time", 0);
		long lastCheckTimeDelta = Math.abs(lastCheckTime - System.currentTimeMillis());
		if (keyInstalled(getApplicationContext()) && lastCheckTimeDelta > (1000*60*15) && !mDontCheckLicence) {
			Log.d("...................", "in initLicenceCheckAndService, starting licene check...");
			final int rnd = (int)Math.floor(Math.random() * (Integer.MAX_VALUE));
			editor = settings.edit();
			editor.putLong("prefs_key_last_licence_check_time", System.currentTimeMillis());
			editor.putInt("prefs_key_licence_request_nonce", rnd);
			editor.commit();
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("dk.prilemex.smartplaces.key", "dk.prilemex.smartplaces.key.CheckLicenceActivity"));
			intent.putExtra("19813", rnd);
			startActivityForResult(intent, 1981);
		} else if (!mDontCheckLicence) {
			Log.d("...................", "in initLicenceCheckAndService, starting service if logged in...");
			// No need to check license we just start service instead
			startServiceIfLoggedIn();
		}
		
		mDontCheckLicence = false;
	}
	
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
		return (!hasRated || !offerAdFreeOnRating) && !keyInstalledAndValid(getApplicationContext()) && !showingQuestions;
	}

	private void startServiceIfLoggedIn() {
		Log.d("...................", "in startServiceIfLoggedIn...");

		if (mFacebook != null && mFacebook.isSessionValid()) {
			Log.d("...........", "Starting service....!");

			final Intent intent = new Intent(this, AutoCheckinService.class);
			final Intent intent2 = new Intent(this, AutoCheckinService.class);
			intent.putExtra("intent_extra_service_keep_alive", true);
			intent2.putExtra("intent_extra_service_keep_alive", true);
				
			intent.setAction(getApplicationContext().getPackageName() + "." + System.currentTimeMillis());
			intent2.setAction(getApplicationContext().getPackageName() + "." + System.currentTimeMillis());
			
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
			
			unbindService(onService);
		} catch (Exception e) {
		}
	}

	private void setViewState() {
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
		
		if (mLoginFailedQuestionsView.getVisibility() == View.VISIBLE) {
			mAdView.setVisibility(View.GONE);
		}
		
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
		
		mIsPaused = true;

		try {
			// Make sure to recycle bitmaps
			if (mGeoTimerService != null && mGeoTimerService.mCheckinNotificationManager != null && mGeoTimerService.mCheckinNotificationManager.mCheckinLoader != null && mGeoTimerService.mZones != null) {
				final List<Checkin> checkins = mGeoTimerService.mCheckinNotificationManager.mCheckinLoader.mLastLoadedCheckins;
				int i;
				for (i = 0; i < checkins.size(); i++) {
					Checkin checkin = checkins.get(i);
					if (checkin.mBitmap != null) {
						checkin.mBitmap.recycle();
						checkin.mBitmap = null;
					}
				}
				
				for (i = 0; i < mGeoTimerService.mZones.size(); i++) {
					mGeoTimerService.mZones.get(i).mIsLongPressed = false;
				}
			}
			unregisterReceiver(receiver);
			
			SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("prefs_key_user_logged_out_by_facebook", false);
			editor.commit();

			Util.deleteFile(PATH_TO_PHOTO);
			mHaveTakenPhoto = false;
			mHaveTakenPhotoThumbnailBitmap = null;
		
		} catch (Exception e) { }
			
		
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
		try {
			int versionCode = getFacebookAppVersionCode(ctx);
			
			if (versionCode < 605) {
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

	private static boolean isBetaUser(Context ctx) {
		return ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("prefs_key_is_beta_user", true);
	}
	
	private boolean isPremiumFeatureUnlocked(String premiumFeature) {
		return isPremiumFeatureUnlocked(premiumFeature, getApplicationContext());
	}

	public static boolean isPremiumFeatureUnlocked(String premiumFeature, Context ctx) {
		return isBetaUser(ctx) || keyInstalledAndValid(ctx) || ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("prefs_key_unlocked_premium_feature", "").equals(premiumFeature); 
	}

	private static boolean keyInstalledAndValid(Context ctx) {
		return mLicenceCheckFailed ? false : keyInstalled(ctx);
	}
	
	private static boolean keyInstalled(Context ctx) {
		try {
			ctx.getPackageManager().getPackageInfo("dk.prilemex.smartplaces.key", PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Centers the map on the zone and then shows dialog 0
	private void showGeoTimer(CheckinZone geoTimer) {
		if (geoTimer != null) {
			MapController mc = mMapView.getController();
			GeoPoint geoPoint = locationToGeoPoint(geoTimer.getCenterLocation());
			final Runnable runnable = new Runnable() {
				@Override
				public void run() {
					showDialogSafe(0);
				}
			};
			mc.animateTo(geoPoint, runnable);
		}
	}
	
	private void goToCurrentLocation() {
		if (mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null) {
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
	
    
   private void zoomToRadius(float radiusInMeters, double lat) {
	   	final double latitudinalMeterLengthToLatitudinalGeoLength = 111000;
	   	final double longitudinalMeterLengthToLongitudinalGeoLength = 110567;
	   	
		double l = 1/Math.cos(Math.toRadians(lat));
	   	int lat1 = (int)((radiusInMeters*2.0)/(latitudinalMeterLengthToLatitudinalGeoLength) * 1000000);
	   	int lon1 = (int)((radiusInMeters*2.0)/(l*longitudinalMeterLengthToLongitudinalGeoLength) * 1000000);

	   	MapController mc = mMapView.getController();
	   	mc.zoomToSpan(lat1 * 2, lon1 * 2);
	}
	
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

    public static double pixelsToMeters (int pixels, MapView map, double latitude, boolean isYAxis) {
         final GeoPoint gp1 = map.getProjection().fromPixels(0, 0);
         final GeoPoint gp2 = map.getProjection().fromPixels(isYAxis ? 0 : pixels, isYAxis ? pixels : 0);
         final double r1 = gp1.getLatitudeE6() / 1000000.0;
         final double r2 = gp1.getLongitudeE6() / 1000000.0;
         final double r3 = gp2.getLatitudeE6() / 1000000.0;
         final double r4 = gp2.getLongitudeE6() / 1000000.0;
    	
         float radiusMeters[] = new float[1];
         Location.distanceBetween(r1, r2, r3, r4, radiusMeters);
         
         return radiusMeters[0];
   }
    
    public static double pixelsToLatOrLon (int pixels, MapView map, double latitude, boolean returnLatitude) {
         final double m = pixelsToMeters(pixels, map, latitude, returnLatitude);
    	
         final double latitudinalMeterLengthToLatitudinalGeoLength = 111000;
         final double longitudinalMeterLengthToLongitudinalGeoLength = 1 / Math.cos(Math.toRadians(latitude)) * 110567;
         
         final double ret = returnLatitude ? (m / latitudinalMeterLengthToLatitudinalGeoLength) : (m / longitudinalMeterLengthToLongitudinalGeoLength);
         
         return ret;
    }
    
    private GeoPoint locationToGeoPoint(Location loc) {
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
		
		return numHours == 0 ? (numMins + " " + minutesStr) : (numHours + " " + hoursStr + " " + numMins + " " + minutesStr);
	}
	
	private void updateTargetGraph(CheckinZone zone, TargetView targetView) {
		final float pacer = zone.calculatePacer();
		if (zone.mTargetHours == 0 && zone.mTargetMins == 0) {
			targetView.setScore(0, pacer, "");
		} else {
			final int hoursOfTarget = zone.mTargetHours * 60;
			final int targetInMins = hoursOfTarget + zone.mTargetMins;
			final long targetInMillis = targetInMins * (60 * 1000);
			final long timeThis = zone.mTargetWeekly ? zone.getTimeThisWeek() : zone.getTimeThisMonth();
			final float score = (float)(timeThis / (double)targetInMillis); 
			targetView.setScore(score, pacer, PlacesMapActivity.formatElapsedTime(timeThis, getApplicationContext()));
		}
	}
	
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
    
}
