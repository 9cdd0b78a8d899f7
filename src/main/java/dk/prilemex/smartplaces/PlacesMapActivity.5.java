package dk.prilemex.smartplaces;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import dk.prilemex.smartplaces.facebook.LoginButton;
import dk.prilemex.smartplaces.facebook.SessionEvents;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlacesMapActivity extends MapActivity {

	/**
	 * Base login permissions; initLogin may append publish_stream and user_photos.
	 */
	private static final String[] PERMISSIONS = new String[] { "user_checkins", "friends_checkins", "publish_checkins", "offline_access" };
	public static int mIconPaddingTopBottom = 9;

	CustomImageButton mIncRadiusButton;
	CustomImageButton mDecRadiusButton;

	CustomImageButton mMoveDownButton;
	CustomImageButton mMoveUpButton;
	CustomImageButton mMoveLeftButton;
	CustomImageButton mMoveRightButton;

	CustomImageButton mMoveAcceptButton;
	CustomImageButton mMoveCancelButton;

	CustomImageButton mUpgradeButton;

	TextView mSetLocationTextView;

	private Facebook mFacebook;

	private LoginButton mLoginButton;
	private TextView mStatusTextBottom;
	private TextView mStatusTextBottom2;
	private MapView mMapView = null;
	private long mDownTime = 0L;
	private int mNewTimerRadius = 0;
	private Timer mLongClickTimer = null;
	private CheckinZone mGeoTimerLongPressed = null;
	private boolean mHaveLongPressed = false;
	private boolean mZoneJustCreated = false;
	private double mOldLat = 0;
	private double mOldLon = 0;
	private float mOldRadius = 0;

	private float mScreenDensity = 1.0f;

	private String mErr = null;

	private AutoCheckinService mGeoTimerService = null;

	private SessionEvents mSessionEvents;

	private boolean mRequestedPublishStreamPermissions = false;
	private boolean mRequestedPublishUserPhotosPermissions = false;

	private int getReferralScore(int currentNumFriendsUsingApp) {
		int retval = 0;
		return retval;
	}

	private void loadUpgradeDialog() {
		new AsyncTask<Void, Void, String>() {

			private ProgressDialog pd;
			int score;
			List<FriendUsingApp> friendUsingAppList = null;
			FriendUsingAppLoader friendUsingAppLoader = new FriendUsingAppLoader(mFacebook, getApplicationContext());

			@Override
			protected void onPreExecute() {
				try {
					// If showing fails, pd stays null, which onPostExecute checks before
					// dismissing.
					pd = ProgressDialog.show(PlacesMapActivity.this, s(R.string.lbl_please_wait), s(R.string.lbl_loading_referrals), true, true);
				} catch (Exception e) {
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				FriendUsingAppLoader.clearFrindLoadTime(getApplicationContext());

				friendUsingAppList = friendUsingAppLoader.getFriendsUsingApp();
				score = friendUsingAppLoader.getReferralScore();
				// A null error means success. Any other value is shown as a toast instead of the
				// dialog.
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
						// The friends list is hidden when no friend is using the app.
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
						// Users with a valid key or beta status get no referral progress text.
						// Others need 3 referrals: a score of 1 reads "2 friends", a score of 2
						// reads "1 friend", and 3 or more unlocks a feature.
						if( ! keyInstalledAndValid(getApplicationContext()) && ! isBetaUser(getApplicationContext()) ) {
							if( score == 0 ) {
								message = getString(R.string.desc_get_friends_onboard1, 3);
							} else if( score < 3 ) {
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
									// Math.random() is in [0, 1), so r is 0 or 1 for two features;
									// any out-of-range value falls back to the first feature.
									int r = (int)Math.floor( ( Math.random() * premiumFeatures.length ));
									if( r < 0 || r >= premiumFeatures.length ) {
										r = 0;
									}
									unlockedFeature = premiumFeatures[r];

									SharedPreferences.Editor editor = settings.edit();
									editor.putString("prefs_key_unlocked_premium_feature", unlockedFeature);
									editor.commit();
								}
								// A stored feature key with no entry in the map gets the generic
								// text instead of null.
								String unlockedFeatureDesc = descriptions.get(unlockedFeature);
								if( unlockedFeatureDesc == null ) {
									unlockedFeatureDesc = "A premium feature has now been unlocked!";
								}
								
								message = s(R.string.desc_thanks_for_spreading) + " " + unlockedFeatureDesc;
							}
						} else {
							message = "";
						}

						if( friendUsingAppList.size() > 0 ) {
							// A space is added only when there is already text to separate from.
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
									// ActivityNotFoundException is caught for devices without an
									// app that handles this URI.
									market.setData(Uri.parse("market://details?id=dk.prilemex.smartplaces.key"));
									startActivity(market);
								} catch (ActivityNotFoundException e) {
								}
							}
						});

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

						// Opening the dialog clears the new-referral flag and resets the upgrade
						// button to its plain icon.
						SharedPreferences settings = getSharedPreferences("preferences", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("prefs_key_new_referral_score", false);
						editor.commit();
						mUpgradeButton.setBitmaps(R.drawable.upgrade_button, 0, mIconPaddingTopBottom);

						promotionCheckbox.setChecked(settings.getBoolean("prefs_key_allow_promotion_in_checkin", false));

						// The checkbox is saved on dismiss, so every way of closing the dialog
						// keeps the choice.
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

	private void checkLocationAccuracy() {
		try {
			if( mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null ) {
				// getAccuracy() is in metres, so the warning appears once the estimate is 1000 m
				// or worse. Otherwise the first status line is hidden.
				if( mGeoTimerService.mCurrentLocation.getAccuracy() >= 1000.0f ) {
					mStatusTextBottom2.setVisibility(View.GONE);
					mStatusTextBottom.setVisibility(View.VISIBLE);
					String message = "" + s(R.string.ticker_low_location_accuracy_warning) + "\n";

					WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
					boolean wifiEnabled = true;
					if( ! wifiManager.isWifiEnabled() ) {
						message = message + s(R.string.ticker_enable_wifi_to_improve) + "\n";
						wifiEnabled = false;
					}
					
					boolean gpsAllowed = getSharedPreferences("preferences", 0).getBoolean("prefs_key_allow_gps", false);
					if( gpsAllowed ) {
						LocationManager locMan = (LocationManager)getSystemService(LOCATION_SERVICE);
						// Devices without a GPS provider return null and get no GPS hint.
						LocationProvider gpsProvider = locMan.getProvider(LocationManager.GPS_PROVIDER);
					    if (gpsProvider != null) {
					    	if( ! locMan.isProviderEnabled(gpsProvider.getName()) ) {
					    		// The "2" variants are used when Wi-Fi is also off.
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
	 * The eight editing controls are visible only while a zone is selected.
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
	 * Pressing an existing zone puts it into edit mode. Pressing empty map starts a timer that
	 * grows a new zone for as long as the press lasts.
	 */
	private void initLongPress() {
		if (mGeoTimerLongPressed != null) {
			mGeoTimerLongPressed.mIsLongPressed = true;
			mZoneJustCreated = false;
			setZoneDimensionsControlVisibility();
			mHaveLongPressed = true;
			// Records the zone's position and radius as they were before editing starts.
			mOldLat = mGeoTimerLongPressed.mCenterLat;
			mOldLon = mGeoTimerLongPressed.mCenterLon;
			mOldRadius = mGeoTimerLongPressed.mRadius;
		} else {
			mDownTime = System.currentTimeMillis();
			mLongClickTimer = new Timer();
			// Grow the new zone's radius while the press is held
			mLongClickTimer.schedule(new TimerTask() {
				public void run() {
					// Runs on the timer thread, hence postInvalidate. The radius starts at 20 and
					// grows by one per 20 ms held, scaled by screen density. For example, 1000 ms
					// at density 1.5 gives 1000 * 1.5 / 20 + 20 = 95.
					mNewTimerRadius = (int) (((System.currentTimeMillis() - mDownTime) * mScreenDensity / 20.0f)) + 20;
					mMapView.postInvalidate();
				}
			}, 0, 50);
		}
	}

	private void initLogin() {
		SharedPreferences settings = getSharedPreferences("preferences", 0);
		boolean requestPublishStream = settings.getBoolean("prefs_key_request_publish_stream", false);
		boolean requestUserPhotos = settings.getBoolean("prefs_key_request_user_photos", false);
		// Arrays.asList is fixed-size, so the list is copied into an ArrayList before the optional
		// permissions are appended; add() on the fixed list would throw
		// UnsupportedOperationException.
		final ArrayList<String> permissions = new ArrayList<String>(Arrays.asList(PERMISSIONS));
		// The flags record which optional permissions this login asked for.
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
		String[] permissArr = new String[permissions.size()];
		permissions.toArray(permissArr);
		mLoginButton.init(this, mFacebook, permissArr, mSessionEvents);
	}

	/**
	 * dx moves longitude and dy moves latitude. The radius never goes below 5, so radius 8 with dr
	 * -10 becomes 5 rather than -2.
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
	 * True only when the warning has not been shown yet and the service holds at least one zone.
	 * Any exception yields false.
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

	private void warnUserAboutAutoCheckins() {
		try {
			SharedPreferences settings = getSharedPreferences("preferences", 0);
			SharedPreferences.Editor editor = settings.edit();
			// The flag is saved before the dialog is built, so the warning is offered at most once
			// even if showing it fails.
			editor.putBoolean("prefs_key_warned_user_about_auto_checkin", true);
			editor.commit();

			AlertDialog.Builder warnAdb = new AlertDialog.Builder(PlacesMapActivity.this);
			warnAdb.setIcon(R.drawable.icon);
			warnAdb.setTitle(s(R.string.lbl_auto_checkin_active_warning));
			String message = s(R.string.desc_auto_checkin_active_warning);
			warnAdb.setMessage(message);
			warnAdb.setPositiveButton(s(R.string.opt_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					// OK leaves the activity. Change only closes the dialog, keeping the user on
					// the map.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;
		// onBackPressed exists only from API level 5, so older platforms intercept the back key
		// here. A repeat count of 0 keeps a held key from cancelling more than once.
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
		// While the edit controls are showing, back cancels the edit instead of leaving.
		if( mMoveAcceptButton.getVisibility() == View.VISIBLE ) {
			doCancelOnBack();
		} else if (shouldWarnUserAboutAutoCheckins()) {
			warnUserAboutAutoCheckins();	
		} else {
			finish();
		}
	}
	
	/**
	 * Closes the set-location controls if they are open, then deselects the zone. The field is
	 * cleared before the visibility update so that the edit controls are hidden.
	 */
	private void doCancelOnBack() {
		if( mSetLocationTextView.getVisibility() == View.VISIBLE ) {
			toggleSetLocationControls();
		}
		if (mGeoTimerLongPressed != null) {
			mGeoTimerLongPressed.mIsLongPressed = false;
			mGeoTimerLongPressed.mPlaceList = null;
		}
		mGeoTimerLongPressed = null;
		mZoneJustCreated = false;
		setZoneDimensionsControlVisibility();
	}

}
