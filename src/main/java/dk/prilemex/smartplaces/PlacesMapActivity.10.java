package dk.prilemex.smartplaces;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import dk.prilemex.smartplaces.facebook.LoginButton;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PlacesMapActivity extends MapActivity {
	static final String						PATH_TO_PHOTO							= Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "smart_places_photo";
	
	private MapView							mMapView								= null;
	
	private Paint							mPaint									= new Paint();
	private Paint							mTextPaint								= new Paint();
	private Rect							mRect									= new Rect();
	private Bitmap							mPlaceBitmap							= null;
	private Bitmap							mPlaceDotBitmap							= null;
	
	private CheckinZone						mGeoTimerClicked						= null;
	private ArrayList<CheckinZone>			mPotentialGeoTimersClicked				= new ArrayList<CheckinZone>();
	private float							mScreenDensity							= 1f;
	private static boolean					mLicenceCheckFailed						= false;
	private static boolean					mDontCheckLicence						= false;
	private boolean							mDialogShowing							= false;
	public static int						mMonitoringRadius						= 100;
	private List<Place>						mPlacesList								= null;
	private List<Checkin>					mCheckinsList							= null;
	private int								mZoomLevel								= 0;
			
	private static String[]					mCheckinNotificationRadiusDescriptionsMeters =	{
																								"200 m.",
																								"500 m.",
																								"1 km.",
																								"2 km.",
																								"5 km.",
																								"10 km.",
																								"25 km.",
																								"100 km.",
																								"500 km.",
																								"2000 km."
																							};
	private static int[]					mCheckinNotificationRadiusValuesMetersInMeters = new int[]{
																								200,
																								500,
																								1000,
																								2000,
																								5000,
																								10000,
																								25000,
																								100000,
																								500000,
																								2000000
																							};
	private static String[]					mCheckinNotificationRadiusDescriptionsMiles = {
																								"0.2 mile",
																								"0.5 mile",
																								"1 mile",
																								"2 miles",
																								"5 miles",
																								"10 miles",
																								"25 miles",
																								"100 miles",
																								"500 miles",
																								"1000 miles"
																							};
	private static int[]					mCheckinNotificationRadiusValuesMilesInMeters = new int[]{
																								322,
																								805,
																								1609,
																								3219,
																								8047,
																								16093,
																								40234,
																								160934,
																								804672,
																								1609344
																							};
	public static String[]					mCheckinNotificationRadiusDescriptions	= mCheckinNotificationRadiusDescriptionsMeters;
	public static int[]						mCheckinNotificationRadiusValues		= mCheckinNotificationRadiusValuesMetersInMeters;
	
	TextView								mSetLocationTextView					= null;
	CustomImageButton						mMoveCancelButton						= null;
	CustomImageButton						mMoveAcceptButton						= null;
	CustomImageButton						mCheckinButton							= null;
	
	private boolean							mLastLogonThroughSingleSignon			= false;
	private boolean							mSingleSignonAttempted					= false;
	
	private boolean							mHaveTakenPhoto							= false;
	private Bitmap							mHaveTakenPhotoThumbnailBitmap			= null;
	
	private Facebook						mFacebook;
	private LoginButton						mLoginButton;
		
	private AutoCheckinService				mGeoTimerService						= null;
	
	public Location							mOriginalLocation						= null;
	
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
		return (locStr.equals(Locale.CANADA.getLanguage()) ||
				locStr.equals(Locale.ENGLISH.getLanguage()) ||
				locStr.equals(Locale.UK.getLanguage()) ||
				locStr.equals(Locale.US.getLanguage()));
	}
	
	public static boolean isDistanceInMiles(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("preferences", MODE_PRIVATE);
		return settings.getBoolean("prefs_key_distance_in_miles", isUserLanguageEnglish());
	}

	public static void updateMonitoringRadius(Context ctx) {
		if (isDistanceInMiles(ctx.getApplicationContext())) {
			mCheckinNotificationRadiusDescriptions = mCheckinNotificationRadiusDescriptionsMiles;
			mCheckinNotificationRadiusValues = mCheckinNotificationRadiusValuesMilesInMeters;
		} else {
			mCheckinNotificationRadiusDescriptions = mCheckinNotificationRadiusDescriptionsMeters;
			mCheckinNotificationRadiusValues = mCheckinNotificationRadiusValuesMetersInMeters;
		}
		SharedPreferences settings = ctx.getSharedPreferences("preferences", MODE_PRIVATE);
		int monitoringRadiusIndex = settings.getInt("pref_key_monitoring_radius", 4);
		if (monitoringRadiusIndex < 0 || monitoringRadiusIndex >= mCheckinNotificationRadiusValues.length) {
			monitoringRadiusIndex = 0;
		}
		mMonitoringRadius = mCheckinNotificationRadiusValues[monitoringRadiusIndex];
	}
	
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
	
	class MapOverlay extends Overlay {
		private void drawPlaces(Canvas canvas, MapView mapView) {
			if (mPlacesList == null || mZoomLevel < 16) {
				return;
			}
			synchronized (PlacesMapActivity.this) {
				Iterator<Place> iterator = mPlacesList.iterator();
				while (iterator.hasNext()) {
					Place place = iterator.next();
					if (place.mDraw) {
						drawPlace(place, canvas, mapView, mZoomLevel >= 19, true);
					}
				}
			}
		}
		
		private void drawPlace(Place place, Canvas canvas, MapView mapView, boolean drawName, boolean onlyDot) {
			Point placeCenter = latLonToPixelPoint(place.mLat, place.mLon, mapView.getProjection());
			Bitmap bitmap = (onlyDot ? mPlaceDotBitmap : mPlaceBitmap);
			int offsetY = (onlyDot ? bitmap.getHeight() / 2 : bitmap.getHeight());
			
			place.mScreenX = placeCenter.x - (int) (0.5 * bitmap.getWidth());
			place.mScreenY = (placeCenter.y - offsetY);
			
			canvas.drawBitmap(bitmap, place.mScreenX, place.mScreenY, null);
			if (drawName) {
				int colorBlack = 0xffefefff;
				int colorRedDark = 0xffcc0000;
				int colorRedLight = 0xff770000;
				float fontSize = 13f * mScreenDensity;
				
				mTextPaint.setTextSize(fontSize);
				mTextPaint.setColor(colorBlack);
				mTextPaint.getTextBounds("N", 0, 1, mRect);
				int textHeight = mRect.height();
				
				int textWidth = (int) mTextPaint.measureText(place.mName);
				int textX = placeCenter.x - (textWidth / 2);
				int textY = placeCenter.y - offsetY + (onlyDot ? 0 : 2);
				int margin = (int) (12 * mScreenDensity);
				
				mPaint.setColor(colorRedDark);
				mPaint.setAlpha(200);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawRoundRect(new RectF(textX - margin, textY - textHeight - margin, textX + textWidth + margin, textY + 0), 10, 10, mPaint);
				
				mPaint.setColor(colorRedLight);
				mPaint.setAlpha(200);
				mPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(new RectF(textX - margin, textY - textHeight - margin, textX + textWidth + margin, textY + 0), 10, 10, mPaint);
				
				canvas.drawText(place.mName, textX, textY - (int) (margin * 0.6), mTextPaint);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		boolean result = false;
		
		if (mCheckinButton.getVisibility() == View.VISIBLE) {
			result = true;
			menu.add(0, 5, 0, s(R.string.opt_settings)).setIcon(R.drawable.menu_preferences);
			
			if (keyInstalledAndValid(getApplicationContext())) {
				menu.add(0, 10, 0, s(R.string.lbl_export_import)).setIcon(R.drawable.menu_save);
			}
			
			if (mGeoTimerService != null && mMoveAcceptButton.getVisibility() != View.VISIBLE) {
				menu.add(0, 7, 0, s(R.string.opt_set_location)).setIcon(R.drawable.menu_mylocation);				
			}
			
			if (mCheckinsList != null && mCheckinsList.size() > 0) {
				menu.add(0, 8, 0, s(R.string.opt_checkin_list)).setIcon(R.drawable.menu_friendslist);				
			}
			
			SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
			boolean showPleaseRate = settings.getBoolean("prefs_key_show_please_rate_in_menu", false);
			if (showPleaseRate) {
				menu.add(0, 1, 0, s(R.string.lbl_rate)).setIcon(R.drawable.menu_emoticons);
			}
		}
		
		return result;
	}
	
	private void toggleSetLocationControls() {
		int newVisibility = (mSetLocationTextView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		mSetLocationTextView.setVisibility(newVisibility);
		mMoveAcceptButton.setVisibility(newVisibility);
		mMoveCancelButton.setVisibility(newVisibility);
		try {
			mMapView.postInvalidate();
		} catch(Exception e) {
		}
	}
	
	private void initSetLocation() {
		if (mGeoTimerService != null) {
			if (!(mSetLocationTextView.getVisibility() == View.VISIBLE)) {
				// Allow user to set location
				toggleSetLocationControls();
				
				if (mGeoTimerService.mCurrentLocation != null && !mGeoTimerService.mCurrentLocation.getProvider().equals("Manual")) {
					mOriginalLocation = mGeoTimerService.mCurrentLocation;
				}
				
				Location newLocation = new Location("Manual");
				if (mGeoTimerService.mCurrentLocation != null) {
					newLocation.setLatitude(mGeoTimerService.mCurrentLocation.getLatitude());
					newLocation.setLongitude(mGeoTimerService.mCurrentLocation.getLongitude());
				}
				newLocation.setAccuracy(0.1f);
				mGeoTimerService.mCurrentLocation = newLocation;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
		
		switch (item.getItemId()) {
		case 1:
			// Rate
			showDialog(13);
			return true;
		case 2:
			// Toggle miles/meters
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("prefs_key_distance_in_miles", !isDistanceInMiles(getApplicationContext()));
			editor.commit();
			updateMonitoringRadius(getApplicationContext());
			loadCheckins(true, false);
			return true;
		case 5:
			// Settings
			showDialogSafe(11);
			return true;
		case 7:
			// Set Location
			initSetLocation();
			return true;
		case 8:
			// Checkin list
			showDialogSafe(25);
			return true;
		case 10:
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
		savedInstanceState.putSerializable("geo_timer_clicked", mGeoTimerClicked);
		savedInstanceState.putSerializable("potential_geo_timers_clicked", mPotentialGeoTimersClicked);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (requestCode == 1981) {
			startServiceIfLoggedIn();
			SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
			mDontCheckLicence = true;
			boolean result = false;
			String message = getString(R.string.desc_licence_check_failed);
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
		} else if (requestCode == 2343) {
			try {
				mHaveTakenPhoto = true;
				if (resultCode == RESULT_CANCELED) {
					mHaveTakenPhotoThumbnailBitmap = null;
				} else {
					// Not fullsized but thumbnail!!
					if (data != null && data.hasExtra("data")) {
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
			mLastLogonThroughSingleSignon = (requestCode != -1);
			mSingleSignonAttempted = true;
			try {
				mFacebook.authorizeCallback(requestCode, resultCode, data, this, mLoginButton.mDialogListener);
			} catch(Exception e) {
				showDialogSafe(16);
			}
		}
	}
}
