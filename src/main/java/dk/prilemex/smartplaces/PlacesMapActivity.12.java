package dk.prilemex.smartplaces;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import dk.prilemex.smartplaces.facebook.SessionEvents;
import dk.prilemex.smartplaces.facebook.SessionStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlacesMapActivity extends MapActivity {
	/** Set when the user clicked "Log Out"; cleared again once a login succeeds. */ 
	public static boolean mUserClickedLogout = false;
	
	private static boolean mReportedLoginFailure = false;
	private static boolean mReportedLoginSuccessAfterFailure = false;
	
	private Facebook mFacebook;
	
	private TextView mStatusText;
	private TextView mStatusText2;
	private TextView mRecommendStayingLoggedInText;

	private MapView mMapView = null;

	// The geo-timer and checkin the user last tapped.
	private CheckinZone mGeoTimerClicked = null;
	private Checkin mCheckinClicked = null;
	// The list of places that are potential clicks in case the user presses somewhere with multiple places nearby.
	private ArrayList<CheckinZone> mPotentialGeoTimersClicked = new ArrayList<CheckinZone>();
	// Checkins shown on the map.
	private List<Checkin> mCheckinsList = null;
	
	private String mErr = null;
	private String mLogonErr = null;
	private boolean mLastLogonThroughSingleSignon = false;
	
	private View mLoginFailedQuestionsView = null;

	// Set when publish_stream / user_photos permissions were requested; recorded in the preferences once login succeeds.
	private boolean mRequestedPublishStreamPermissions = false;
	private boolean mRequestedPublishUserPhotosPermissions = false;

	private AutoCheckinService mGeoTimerService = null;

	class MapOverlay extends com.google.android.maps.Overlay {
		
		private void mapClicked(int pixelX, int pixelY) {
			GeoPoint p = mMapView.getProjection().fromPixels(pixelX, pixelY);

			// E6 values are microdegrees, so 55676000 becomes 55.676 degrees.
			double lat = (double)p.getLatitudeE6() / 1000000;
			double lon = (double)p.getLongitudeE6() / 1000000;
			
			// While the set-location prompt is showing, a tap moves the tracked current location
			// instead of selecting anything, and the time is restamped so it reads as a fresh fix.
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
							// The hit test uses the bitmap's rectangle with its top-left corner at
							// the stored screen position; the edges count as inside.
							boolean inside = ((pixelX >= checkin.mScreenX) && (pixelX <= (checkin.mScreenX + checkin.mBitmap.getWidth())) && (pixelY >= checkin.mScreenY) && (pixelY <= (checkin.mScreenY + checkin.mBitmap.getHeight())));
							if (inside) {
								// A hit adds text only when a current location exists, because the
								// text includes the distance from it.
								if (mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null) {
									String thisCheckin = checkin.getCheckinStr(getApplicationContext(), mGeoTimerService.mCurrentLocation.getLatitude(), mGeoTimerService.mCurrentLocation.getLongitude(), isDistanceInMiles(getApplicationContext()));
									// Prepending puts the last checkin in list order first in the
									// combined text.
									allCheckins = thisCheckin + allCheckins;
	
									String packageName = Util.getAppID(getApplicationContext());
	
									// Only checkins made by the logged-in user through this app can be checked out
									if (checkin.mIsLoggedInUser && checkin.mApplicationID.equals(packageName)) {
										mCheckinClicked = checkin;
										mCheckoutButton.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					}
					
					// Any checkin hit takes precedence: returning here skips the geo-timer lookup.
					if (!allCheckins.equals("")) {
						allCheckins = getString(R.string.lbl_selection) + ": " + allCheckins;
					    mStatusText.setText(allCheckins);
					    mStatusText2.setVisibility(View.GONE);
	
						return;
				    }
				}

				ArrayList<CheckinZone> geoTimersList = mGeoTimerService != null ? mGeoTimerService.mZones : null;
				if (geoTimersList != null) {
					// Geo-timer selection is skipped while the move-down button is visible.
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
							mGeoTimerClicked = mPotentialGeoTimersClicked.get(0);
							mPotentialGeoTimersClicked.clear();

			                showGeoTimer(mGeoTimerClicked);
						 // If there are more than one, ask the user which one s/he wants.
						} else if (mPotentialGeoTimersClicked.size() > 1)
							showDialogSafe(1);
					}
				}
			}
		}
	}

	CustomImageButton mCheckoutButton, mMoveDownButton;
	TextView mSetLocationTextView;

    // Facebook login listener for successful/failed logon.
    public class SampleAuthListener implements SessionEvents.AuthListener {

        @Override
        public void onAuthSucceed() {
        	mErr = null;
        	mUserClickedLogout = false;
        	mRecommendStayingLoggedInText.setVisibility(View.GONE);

        	// A positive expiry means the token will lapse, which is reported as an error.
        	if (mFacebook.getAccessExpires() > 0) {
        		FlurryAgent.onError("default", "No offline_access; expires: " + mFacebook.getAccessExpires(), PlacesMapActivity.class.getName());
        	}

        	// Permission flags are written to the preferences only after a successful login.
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
			startServiceIfLoggedIn();
			
			// These flags are static, so each event is reported at most once per process.
			if (mReportedLoginFailure && !mReportedLoginSuccessAfterFailure) {
				FlurryAgent.onEvent("Login succeeded after failure.");
				mReportedLoginSuccessAfterFailure = true;
			}
        }

        @Override
        public void onAuthFail(String error) {
        	mErr = "Login Failed: " + error;
        	 
        	try {
        		mStatusText.setText(s(R.string.ticker_login_failed) + error);
        	} catch (Exception ex) {

        	}
        	
			String msg = "[" + AutoCheckinService.mTrackingNumber + "/" + Build.VERSION.SDK_INT + "] Facebook login failed. SSO: " + mLastLogonThroughSingleSignon + ". Err: " + error;
			mLogonErr = error;

			// Only the first failure per process is reported as an event.
			if (!mReportedLoginFailure) {
				mReportedLoginFailure = true;
				FlurryAgent.onEvent(
						"Login failed. Facebook app avail: " + (getFacebookAppVersionCode(getApplicationContext()) >= 605)
						+ ", En: " + isUserLanguageEnglish());
			}
			
			try {
				FlurryAgent.onError("default", "showing logon failed dialog... "+ error, PlacesMapActivity.class.getName());
				showDialog(16);
			} catch (Exception ex) {
				// The retry waits half a second on the calling thread; a second failure is
				// ignored.
				try {
					Thread.sleep(500);
					FlurryAgent.onError("default", "showing logon failed dialog, second attempt... "+ error, PlacesMapActivity.class.getName());
					showDialogSafe(16);
				} catch (Exception ex2) {
					// Failed again; give up.
				}
			}
        }
    }
    
    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        @Override
        public void onLogoutBegin() {
        	mStatusText.setText(s(R.string.ticker_logging_out));
        	// onAuthSucceed clears this flag again.
        	mUserClickedLogout = true;
        }
        
        @Override
        public void onLogoutFinish() {
        	// Everything looks good: logged out.
        	SessionStore.clear(getApplicationContext());
        	
        	// Any exception, including one from a null service, is swallowed so the rest of the
        	// logout still runs.
        	try {
        		 mGeoTimerService.sendWidgetBroadcast();
        	} catch (Exception ex) {}
			
			unbind();

        	UserLoader.clearSavedUserId(getApplicationContext());
        	
        	FriendLoader.clearFrindLoadTime(getApplicationContext());
        	
        	// These views may be unavailable; errors here are ignored since the session is already
        	// cleared.
        	try {
        		mStatusText.setText(s(R.string.ticker_logged_out_succesfully));
        		mLoginFailedQuestionsView.setVisibility(View.GONE);

        		mRecommendStayingLoggedInText.setVisibility(View.VISIBLE);
        		setViewState();
        	} catch (Exception ex) {
        		
        	}

        }
    }
}
