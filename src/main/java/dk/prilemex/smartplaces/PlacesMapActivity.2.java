package dk.prilemex.smartplaces;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import dk.prilemex.smartplaces.facebook.SessionEvents;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

public class PlacesMapActivity extends MapActivity {
	public static int mIconPaddingTopBottom = 9;
	
	private static boolean mShowedLocationErrorDialog = false;
	
	private MapView mMapView = null;
	private Facebook mFacebook;
	private long mDownTimeNormalTouch = 0;
	private Timer mLongClickTimer = null;
	private Dialog mZoneDialog = null;
	private Dialog mCheckinsListDialog = null;
	private List<Place> mPlacesList = null;
	private List<Checkin> mCheckinsList = null;
	private TextView mStatusText;
	private TextView mStatusTextBottom;
	private TextView mStatusTextBottom2;
	private TextView mStatusTextError;
	private GeoPoint mMapCenter = new GeoPoint((int)0, (int)0);
	private int mZoomLevel = 0;
	private int mLatitudeSpanE6 = 0;
	private long mLastTimeViewChanged = 0;
	private boolean mIsPaused = false;
	Dialog mCheckinDialog = null;
	private String mErr = null;
	private String mServiceErr = null;
	private String mServiceErrTitle = "";
	private String mLogonErr = null;
	private boolean mShowButtonForEnablingNetLoc = false;
	private boolean mShowButtonForEnablingWireless = false;
	private boolean mLastLogonThroughSingleSignon = false;
	private boolean mSingleSignonAttempted = false;
	private View mLoginFailedQuestionsView = null;
    CustomImageButton mUpgradeButton;
    PlaceLoader mPlaceLoader = new PlaceLoader();
    private boolean mRequestedPublishStreamPermissions = false;
    private boolean mRequestedPublishUserPhotosPermissions = false;
    private boolean mOpenCheckinDialogOnLaunch = false;
    private boolean mHaveTakenPhoto = false;
    private Bitmap mHaveTakenPhotoThumbnailBitmap = null;
    private int mBlueColor= Color.rgb(0, 0, 204);
    private List<Friend> mTaggedFriends = null;
    private SparseBooleanArray mTaggedFriendsCheckedPositions = null;
    private boolean mSuggestedWiFiForLogin = false;
    private AutoCheckinService mGeoTimerService = null;
    public Location mOriginalLocation = null;
    private final String LOCATION_PROVIDER_MANUAL = "Manual";
    private SessionEvents mSessionEvents = new SessionEvents();

    
	private String s(int id) {
		return getString(id);
	}
	
	private void afterServiceCreated() {
		Log.d("...................", "in afterServiceCreated()");
		mShowButtonForEnablingNetLoc = false;
		mShowButtonForEnablingWireless = false;
		
		// The message depends on the cause. If the coarse provider is on, the message is about
		// Wi-Fi when Wi-Fi is unavailable, and otherwise says the location is unavailable. If the
		// provider is off but a location manager exists, location is disabled. With no manager,
		// there is no location service.
		if (mGeoTimerService.mCurrentLocation == null) {
			Log.d("...................", "ERROR after service connect.");
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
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
			try {mStatusText.setText(s(R.string.desc_location_unavailable_ticker));} catch (Exception e) {}
			showDialogSafe(17);

			// This is persisted, and set on the live service too, so that a later successful fix
			// gets logged.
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
			// Errors are cleared as soon as they are read, so each one is reported once. Only the
			// first non-null error, in the order checkin post, checkout post, checkin load, is
			// shown; the others are dropped.
			mGeoTimerService.mCheckinPoster.mErr = null;
			mGeoTimerService.mCheckinPoster.mFirstErrorTime = -1;
			mGeoTimerService.mCheckoutPoster.mErr = null;
			mGeoTimerService.mCheckoutPoster.mFirstErrorTime = -1;
			mGeoTimerService.mCheckinNotificationManager.mCheckinLoader.mErr = null;
			mGeoTimerService.mCheckinNotificationManager.mNumRefreshAttempts = 0;
			if (checkinPosterError != null) {
				mServiceErrTitle = s(R.string.lbl_problems);
				mServiceErr = checkinPosterError + getInTouch;
				FlurryAgent.onError("default", "[" + AutoCheckinService.mTrackingNumber + "] Showing service error message (checkin posts) to user: " + checkinPosterError, PlacesMapActivity.class.getName());
				// When the poster needs the user to log out, a dialog is shown; otherwise only the
				// error ticker is set.
				if (mGeoTimerService.mCheckinPoster.mNeedToLogOut) {
					showDialogSafe(17);
				} else {
					mStatusTextError.setText(s(R.string.ticker_checkin_failed));
					mStatusTextError.setVisibility(View.VISIBLE);
				}
			} else if (checkoutPosterError != null) {
				mServiceErrTitle = s(R.string.lbl_problems);
				mServiceErr = checkoutPosterError + getInTouch;
				FlurryAgent.onError("default", "[" + AutoCheckinService.mTrackingNumber + "] Showing service error message (checkout posts) to user: " + checkoutPosterError, PlacesMapActivity.class.getName());
				if (mGeoTimerService.mCheckoutPoster.mNeedToLogOut) {
					showDialogSafe(17);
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
					showDialogSafe(17);
				} else {
					mStatusTextError.setText(s(R.string.ticker_refresh_failed));
					mStatusTextError.setVisibility(View.VISIBLE);
				}
			} else {
				// This chain shows at most one startup dialog per connection.
				SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
				boolean hasBeenPrompted = settings.getBoolean("prefs_key_has_been_prompted_to_rate", false);
				int numNotifications = settings.getInt("prefs_key_num_notifications", 0);
				int numCheckins = settings.getInt("prefs_key_num_checkins", 0);
				int numAutoCheckins = settings.getInt("prefs_key_num_auto_checkins", 0);
				Log.d("...................", "No error after service connect.");
				// Thresholds are at least 2 notifications, at least 3 auto checkins, or at least 9
				// checkins. The flag is committed before the dialog opens, so the prompt appears
				// once.
				if (! hasBeenPrompted && (numNotifications >= 2 || numAutoCheckins >= 3 || numCheckins > 8)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("prefs_key_has_been_prompted_to_rate", true);
					editor.commit();
					showDialogSafe(13);
				} else if (settings.getBoolean("prefs_key_brief_intro_not_shown", true)) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("prefs_key_brief_intro_not_shown", false);
					editor.commit();
					showDialogSafe(14);
				} else if (mOpenCheckinDialogOnLaunch) {
					showDialogSafe(19);
				} else if (mHaveTakenPhoto) {
					showDialogSafe(19);
				} else if (keyInstalledAndValid(getApplicationContext()) && settings.getLong("prefs_key_displayed_upgrade_thanks", 0) == 0) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong("prefs_key_displayed_upgrade_thanks", System.currentTimeMillis());
					editor.commit();
					showDialogSafe(26);
				} else if (keyInstalledAndValid(getApplicationContext()) && !settings.getBoolean("prefs_key_has_been_prompted_to_rate_premium", false)) {
					long timeInstalled = settings.getLong("prefs_key_displayed_upgrade_thanks", System.currentTimeMillis());
					// Five days is 432,000,000 ms, which still fits in an int. The default of now
					// above makes a missing timestamp never exceed this.
					if (System.currentTimeMillis() - timeInstalled > 1000 * 60 * 60 * 24 * 5) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("prefs_key_has_been_prompted_to_rate_premium", true);
						editor.commit();
						showDialogSafe(27);
					}
				} else {
					if (! settings.getBoolean("prefs_key_have_shown_beta_complete_dialog", false)) {
						showDialogSafe(28);
					}
				}
			}
			// This is reached only when a location was available, after any startup dialog.
			goToCurrentLocation();
			if (mFacebook != null && mFacebook.isSessionValid())
				loadCheckins(true, false);
			SharedPreferences settings =getSharedPreferences("preferences", MODE_PRIVATE);
			boolean haventSeenNewScore = settings.getBoolean("prefs_key_new_referral_score", false);
			if (haventSeenNewScore) {
				mUpgradeButton.setBitmaps(R.drawable.upgrade_button_red, 0, mIconPaddingTopBottom);
			} else {
				setUpgradeButtonNews();
			}
		}
		checkLocationAccuracy();
	}
	
	/**
	 * Exceptions are logged and reported rather than propagated, so startup handling continues.
	 */
	private void showDialogSafe(int dialogId) {
		try {
			showDialog(dialogId);
		} catch (Exception e) {
			e.printStackTrace();
			FlurryAgent.onError("default", "[" + AutoCheckinService.mTrackingNumber + "/" + Build.VERSION.SDK_INT + "] showDialogSafe(): " + e.getMessage(), PlacesMapActivity.class.getName());
		}
	}
	
	private ServiceConnection onService = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
	    	Log.d("...................", "... in onServiceConnected...");
	    	// The cast holds only when the binder is the service's LocalBinder.
	    	mGeoTimerService = (AutoCheckinService)((AutoCheckinService.LocalBinder)rawBinder).getService();
	    	mGeoTimerService.onBindFix();
	    	AsyncTask<Void, Void, Void> myAsyncTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... pars) {
					// If there is no fix yet, this gives the service up to 4 s to get one before
					// afterServiceCreated inspects mCurrentLocation. onPostExecute runs on the UI
					// thread.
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

	    public void onServiceDisconnected(ComponentName className) {
	        // The loader thread and the place filter check for null after a disconnect.
	        mGeoTimerService = null;
	    }
	};
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent) {
			// After each broadcast, accuracy is rechecked and the map is redrawn.
			checkLocationAccuracy();
			mMapView.invalidate();
	    }
	};
    
    //Thread that is responsible for getting places to be placed on the map
    private Thread mPlaceRefresherThread = new Thread(new Runnable() {
    	public boolean mRunning = true;
    	private int mLastFetchedZoomLevel;
    	private GeoPoint mLastFetchedGeoPoint = new GeoPoint((int)0, (int)0);
    	
    	private void loadForMap() {
    		boolean viewHasChanged = ! (mLastFetchedGeoPoint.getLatitudeE6() == mMapCenter.getLatitudeE6() && 
    				mLastFetchedGeoPoint.getLongitudeE6() == mMapCenter.getLongitudeE6() &&
    				mZoomLevel == mLastFetchedZoomLevel);
    		// Places are fetched only when the view differs from the last fetch, the zoom is 16 or
    		// more, and the view has been still for over a second. This keeps a fetch from firing
    		// on every step of a pan or zoom.
    		boolean justStoppedZooming = (viewHasChanged && mZoomLevel >= 16 && System.currentTimeMillis() - mLastTimeViewChanged > 1000);
    		boolean sufficientlyZoomed = (justStoppedZooming && mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null);
    		if (sufficientlyZoomed) {
	    		float[] distBetweenPoints = new float[1];
	    		// GeoPoint stores microdegrees, so dividing by one million gives decimal degrees.
	    		double fetchLat = (double)mMapCenter.getLatitudeE6()/(double)1000000;
	    		double fetchLng = (double)mMapCenter.getLongitudeE6()/(double)1000000;
	    		double latSpan = (double)mLatitudeSpanE6/(double)1000000;
	    		// The search radius is the distance from the centre to a point four latitude spans
	    		// north. For example, a span of 0.005 degrees puts the point 0.02 degrees away,
	    		// about 2,200 m, truncated to whole metres.
	    		double pointTwoLat = fetchLat + (4*latSpan);
	    		Location.distanceBetween(fetchLat, fetchLng, pointTwoLat, fetchLng, distBetweenPoints);
	    		int distance = (int)distBetweenPoints[0];
	    		List<Place> newPlacesToDisplay = mPlaceLoader.loadPlaces(mFacebook, fetchLat, fetchLng, distance, getApplicationContext());
	    		if (newPlacesToDisplay != null) {
		    		//places used by an auto-checkin zone or matching a checkin are kept in the list but not drawn
			    	Iterator<Place> iter = newPlacesToDisplay.iterator();
			    	// If the service disconnects partway through, the loop stops and the remaining
			    	// places keep whatever mDraw value the loader gave them.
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
	    		// The swap is guarded by the activity's monitor, so readers that lock the activity
	    		// see either the old list or the new one. A null result from the loader clears the
	    		// list.
	    		synchronized (PlacesMapActivity.this) {
	    			mPlacesList = newPlacesToDisplay;
	    		}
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
	    		// This is recorded even when loading failed, so a failed view is not retried until
	    		// the map moves or zooms.
	    		mLastFetchedGeoPoint = mMapCenter;
	    		mLastFetchedZoomLevel = mZoomLevel; 
    		}
    		mMapView.postInvalidate();
    	}
    	
    	private void detectLongPress() {
			// A touch held for more than 700 ms becomes a long press. Requiring a null timer stops
			// the same press from triggering twice, and the down time is reset on the UI thread.
			if (mDownTimeNormalTouch != 0 && 
					System.currentTimeMillis() - mDownTimeNormalTouch > 700 &&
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
    		while (mRunning) {
    			detectLongPress();
    			// While a finger is down, no place loading happens.
    			if (mDownTimeNormalTouch == 0) {
    				loadForMap();
    			}
    			try {
    				// While paused, the thread waits on its own Thread object, so resuming needs a
    				// notify on mPlaceRefresherThread. Otherwise the loop polls every 750 ms.
    				if (mIsPaused) {
						synchronized (mPlaceRefresherThread) {
				    		mPlaceRefresherThread.wait();
						}
    				} else {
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
    		// Four hours is 14,400,000 ms.
    		final long APPBRAIN_PAGE_FETCH_INTERVAL = 1000 * 60 * 60 * 4; //currently every four hours
        	SharedPreferences settings =getSharedPreferences("preferences", MODE_PRIVATE);
        	long lastAppbrainPageFetchTime = settings.getLong("prefs_key_last_appbrain_page_fetch_time", 0);
        	// The timestamp is saved before the request, so a failed request still waits the full
        	// interval.
        	if (System.currentTimeMillis() - lastAppbrainPageFetchTime >= APPBRAIN_PAGE_FETCH_INTERVAL) {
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
						// The body is read to the end and discarded; only the request matters.
						do {
							temp = reader.readLine();
						} while (temp != null);
					}
				} catch (Exception e) {
				}
        	}
    	}
    });
}
