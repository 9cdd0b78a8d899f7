/*
 * Fetches recent Facebook check-ins through a graph search and keeps those within a given distance
 * of a point. It can also download each friend's profile picture and frame it, and it caches the
 * resulting list for two minutes. loadCheckins drives the work: it checks the cache, revives the
 * session if needed, and requests with bounded retries. It then records which news check-ins have
 * not yet been notified. That notified set is read from a private file in the constructor and
 * written back by saveNotifiedCheckinIds. Outcomes reach callers through the public fields mErr,
 * mNewCheckins, mNeedToLogOut and mLastLoadedCheckins rather than exceptions.
 */
package dk.prilemex.smartplaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import dk.prilemex.smartplaces.facebook.SessionStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinLoader {
	private Context mCtx;
	/**
	 * Set when loadCheckins gives up and returns null after trying to fetch, and cleared after a
	 * successful fetch; the cached path leaves it unchanged.
	 */
	public String mErr = null;
	/**
	 * True only if the latest successful fetch found a news check-in by someone other than the
	 * logged-in user that was not already in the notified set.
	 */
	public boolean mNewCheckins = false;
	/**
	 * Starting at zero makes the first fetch save the notified set at once, because the current
	 * time minus zero exceeds the one-hour limit.
	 */
	private long mLastTimeSavedNotifiedCheckins = 0;
	/**
	 * Membership is decided by Checkin's ordering when this is a TreeSet, so the same check-in
	 * fetched again counts as already notified only if it compares equal.
	 */
	private Set<Checkin> mNotifiedCheckins;
	
	private static final String RECENTLY_NOTIFIED_CHECKINS_FILENAME = "recently_notified_checkins";
	
	public List<Checkin> mLastLoadedCheckins = null;
	/**
	 * Paired with mLastLoadedCheckins: together they form the two-minute cache checked at the top
	 * of loadCheckins.
	 */
	private long mLastTimeCheckinsLoaded = 0;
	
	/**
	 * Reset at the start of every fetch attempt and set only by the FacebookError handling, so it
	 * reflects the last attempt alone.
	 */
	public boolean mNeedToLogOut = false;
	
	/**
	 * The notified set is loaded here, so it is non-null before loadCheckins ever reads it.
	 */
	public CheckinLoader(Context ctx) {
		mCtx = ctx;
		loadNotifiedCheckins();
	}
	
	/**
	 * Returns null on success with the framed picture stored in checkin.mBitmap, or an error
	 * message otherwise. It blocks on the network and may sleep up to five seconds between tries.
	 */
	private String loadBitmap(Checkin checkin) {
		Downloader imageDownloader = new Downloader();
		String err = null;
		Canvas canvas = new Canvas();
    	WindowManager w = (WindowManager)mCtx.getSystemService(Context.WINDOW_SERVICE);
    	Display d = w.getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	d.getMetrics(metrics);
    	float screenDensity = metrics.density;
    	
		Paint framePaint = new Paint();
		Paint tfPaint = new Paint();
		tfPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Paint nPaint = new Paint();
		
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(5*screenDensity);
    	
		framePaint.setAntiAlias(true);
		// This later width is the one in effect when the frame is drawn, e.g. 2 pixels on a
		// density-2 screen.
		framePaint.setStrokeWidth(1*screenDensity);
		RectF frameRect = new RectF();
		
		try {
			// Corner radius in pixels scales with density: 10 at density 1, 20 at density 2.
			float roundPx = 10*screenDensity;
	    	
			int i = 0;
			Bitmap bitmap = null;
			// i is tested before incrementing, so the body runs at most five times; a final failed
			// try still sleeps one second before the loop ends.
			while (bitmap == null && i++ < 5) {
				bitmap = imageDownloader.downloadBitmap(checkin.mProfilePicURL, mCtx);
				
				if (bitmap == null) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
				} else {
					// Scales by 0.75 times density, e.g. a 50x50 picture on a density-2 screen
					// becomes 75x75; scaleBitmap recycles the unscaled bitmap.
					bitmap = scaleBitmap(bitmap, (float)0.75*screenDensity);
				}			
			}
				
			if (bitmap != null) {
				// ARGB_8888 keeps an alpha channel so the clipped corners can be transparent.
				Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				
				canvas.setBitmap(output);
				
				frameRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				final int color = 0;
				// Clears the canvas to fully transparent before the mask is painted.
				canvas.drawARGB(0, 0, 0, color);
				// The filled rounded rectangle acts as a mask: with SRC_IN, the picture drawn next
				// survives only where this shape is opaque, so the corners stay clear.
				canvas.drawRoundRect(frameRect, roundPx, roundPx, nPaint);
				
				canvas.drawBitmap(bitmap, null, frameRect, tfPaint);
				
				if (checkin.mIsNews) {
					framePaint.setColor((255 << 24) | (204 << 16)); // Bright red
				} else {
					framePaint.setColor((255 << 24) | (64 << 16) | (64 << 8) | 64); // Dark gray
				}
				// The frame is drawn last so it sits on top of the picture's edge.
				canvas.drawRoundRect(frameRect, roundPx, roundPx, framePaint);
				checkin.mBitmap = output;
				
				// The output bitmap now holds the drawn pixels, so the scaled source can be
				// released.
				bitmap.recycle();
				bitmap = null;
			} else {
				err = imageDownloader.mErrMsg;
			}
		} catch (OutOfMemoryError oome) {
			System.gc();
			FlurryAgent.onError("default", "Caught out-of-mem while getting profile pic. Calling gc() and hoping for the best...", CheckinLoader.class.getName());
			err = "The phone ran out of memory while downloading profile picture.";
		}
		
		return err;
	}
	
	/**
	 * Compares distance against metres from Location.distanceBetween. Returns the list or null
	 * (with mErr set), blocking on network calls and retry sleeps.
	 */
	public List<Checkin> loadCheckins(Facebook facebook, double lat, double lon, int distance, boolean loadProfilePic, Context ctx, boolean dismissCache) {
		Log.d("Smart Places", "In loadCheckins....");
		// A fetch happens on request, when nothing is cached, or after two minutes; a call 90
		// seconds after a load with dismissCache false returns the cached list.
		if (dismissCache ||
			mLastLoadedCheckins == null ||
			System.currentTimeMillis()-mLastTimeCheckinsLoaded >= 120000) // Max 2 minutes cache
		{
			if ((System.currentTimeMillis()-mLastTimeSavedNotifiedCheckins) > 3600000) { // Make sure notified checkins are saved occasionally
				saveNotifiedCheckinIds();
			}
			
			if (facebook != null) {
				// The stored session is restored before concluding the user was logged out, so a
				// stale in-memory session alone does not fail the load.
				if (!facebook.isSessionValid()) {
					SessionStore.restore(facebook, ctx);
					if (!facebook.isSessionValid()) {
						mErr = "It appears that Facebook has logged you out (exp: "+facebook.getAccessExpires()+"). To continue, please log out of Smart Places and then log in again.\n\nWe apologize for the inconvenience.";
						return null;
					}
				}
				
				// Used only to flag the user's own check-ins, which are then excluded from
				// new-check-in notification.
				String loggedInUserId = UserLoader.loadCurrentUserID(facebook, ctx);
				
				SharedPreferences prefs = ctx.getSharedPreferences("preferences", 0);
				// Default news window is 12 hours, 43,200,000 ms, unless the preference overrides
				// it.
				long pref_newsWindow = 12 * 60 * 60 * 1000L;
				pref_newsWindow = prefs.getLong("pref_key_news_window", pref_newsWindow);
				
				LinkedList<Checkin> checkins = null;
				LinkedList<Checkin> checkins_tmp = new LinkedList<Checkin>();
			
				String errMsg = null;
				int retries = 0;
				do {
					errMsg = null;
					// Each attempt starts from an empty list, so a failed one leaves nothing behind.
					checkins_tmp.clear();
					mNeedToLogOut = false;
					try {
						String graphPath = "search";
						Bundle params = new Bundle();
						params.putString("type", "checkin");
						params.putString("limit", "200");
						// One search returns up to 200 check-ins; each one in range costs a
						// further request for the friend's picture.
						String response = SynchronizedFacebook.request(facebook, graphPath, params);
						
						Log.d("Smart Places", "Facebook JSON response: " + response);
						
						JSONObject obj = com.facebook.android.Util.parseJson(response);
						JSONArray arr = obj.getJSONArray("data");
						// Format: yyyy-MM-dd'T'HH:mm:ssZ
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
						
						for (int i = 0; i < arr.length(); i++) {
							JSONObject checkinObj = arr.getJSONObject(i);
							Checkin checkin = new Checkin();
							checkin.mID = checkinObj.getString("id");
							if (checkinObj.has("message")) {
								checkin.mMessage = checkinObj.getString("message");
							}
							String timeStampString = checkinObj.getString("created_time");
							try {
								Log.d("Smart Places", "Checkin timestamp: "+timeStampString);
								checkin.mTimeCreated = dateFormat.parse(timeStampString).getTime();
							} catch (Exception e) {
								// Fall back to the current time if the timestamp can't be parsed
								checkin.mTimeCreated = System.currentTimeMillis();
								e.printStackTrace();
								Log.d("Smart Places", "Failed to parse timestamp: "+e);
								FlurryAgent.onError("default", "["+AutoCheckinService.mTrackingNumber+"/"+Build.VERSION.SDK_INT+"]Error parsing checkin time stamp "+timeStampString+": "+e.getMessage(), CheckinLoader.class.getName());
								FlurryAgent.onEvent("Failed to parse checkin timestamp; see error log");
							}
							// With the 12-hour window, a check-in created three hours ago is news;
							// an unparsed timestamp falls back to now and so always counts as
							// news.
							checkin.mIsNews = (System.currentTimeMillis()-checkin.mTimeCreated) <= pref_newsWindow;
							
							JSONObject fromObj = null;
							try {
								fromObj = checkinObj.getJSONObject("from");
								checkin.mFriendID = fromObj.getString("id");
								checkin.mFriendName = fromObj.getString("name");
							} catch (JSONException jsonE) {
								// A check-in lacking from, id or name is skipped. fromKeys stays
								// empty unless from existed but lacked a field.
								FlurryAgent.onStartSession(ctx, "YOUR_FLURRY_API_KEY");
								String keys = "";
								Iterator<String> iter = checkinObj.keys();
								while (iter.hasNext()) {
									keys += iter.next();	
								}					
						
								String fromKeys = "";
								if (fromObj != null) {
									Iterator<String> iter2 = fromObj.keys();
									while (iter2.hasNext()) {
										fromKeys += iter2.next();	
									}	
								}
								String msg = "["+AutoCheckinService.mTrackingNumber+"]("+i+") Checkin has no from: "+checkin.mID+"; ignoring. Keys: "+keys;
								FlurryAgent.onError("default", msg, CheckinLoader.class.getName());
								FlurryAgent.onError("default", "... and From keys: "+fromKeys, CheckinLoader.class.getName());							
								FlurryAgent.onEndSession(ctx);
								continue;
							}
							if (loggedInUserId != null && loggedInUserId.equals(checkin.mFriendID)) {
								checkin.mIsLoggedInUser = true;
							} else {
								checkin.mIsLoggedInUser = false;
							}
							// Unlike from and location, a missing place or place name/id is not
							// caught here; the JSONException aborts the whole attempt and is
							// handled below.
							JSONObject placeObj = checkinObj.getJSONObject("place");
							Place place = new Place();
							place.mName = placeObj.getString("name");
							place.mID = placeObj.getString("id");
							try {
								JSONObject locObj = placeObj.getJSONObject("location");
								place.mLat = locObj.getDouble("latitude");
								place.mLon = locObj.getDouble("longitude");
							} catch (JSONException jsonE) {
								FlurryAgent.onStartSession(ctx, "YOUR_FLURRY_API_KEY");
								String msg = "["+AutoCheckinService.mTrackingNumber+"]("+i+") Place has no location: "+place.mID+"; ignoring. Str: "+checkinObj.toString();
								FlurryAgent.onError("default", msg, CheckinLoader.class.getName());
								FlurryAgent.onEndSession(ctx);
								continue;
							}
							checkin.mPlace = place;
							// The application block is optional; when absent, mApplicationID stays
							// unset.
							try {
								JSONObject appObj = checkinObj.getJSONObject("application");
								checkin.mApplicationID = appObj.getString("id");
							} catch (JSONException e) {
							}
							
							float[] distanceToCheckin = new float[1];
							
							Location.distanceBetween(lat, lon, place.mLat, place.mLon, distanceToCheckin); // distance in m
							if (distanceToCheckin[0]<=distance) {
								
								String friendId = checkin.mFriendID;
								// The friend's id alone is used as the graph path for the picture
								// request.
								String url = "" + friendId;
								Bundle params_friend = new Bundle();
								params_friend.putString("fields", "picture");
								response = SynchronizedFacebook.request(facebook, url, params_friend);
								
								JSONObject friendObj = com.facebook.android.Util.parseJson(response);
								checkin.mProfilePicURL = friendObj.getString("picture");
	
								if (loadProfilePic) {
									// A picture failure only overwrites errMsg; the check-in is
									// still kept, and on overall success that message is
									// discarded.
									errMsg = loadBitmap(checkin);
								}
								checkins_tmp.add(checkin);
							}
						}
						// The list is published only after every entry is processed, so checkins
						// stays null after any attempt that throws.
						checkins = checkins_tmp;
					} catch (JSONException e) {
						errMsg = "An unknown error occurred.\n\nDetails: "+e.getMessage();
						Log.d("Smart Places", "An unknown error occurred while getting checkins.\n\nDetails: "+e.getMessage());
						// API keys are switched at most once per call, on the first failed attempt
						// only.
						if (retries == 0) {
							Util.switchAPIKeysIfInstructed(mCtx);
						}
	                } catch (IOException e) {
	                	ConnectivityManager conMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    				NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    				NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    				
	    				// A phone without a mobile radio has no mobile network info.
	    				errMsg = e.getMessage()+"Net status: "+(mobileInfo == null ? "none" : mobileInfo.isAvailable()+","+mobileInfo.isConnected()+","+mobileInfo.isConnectedOrConnecting())+"/"+wifiInfo.isAvailable()+","+wifiInfo.isConnected()+","+wifiInfo.isConnectedOrConnecting();
	                	
	                	// The message names an unstable connection when a mobile network is
	                	// available, and otherwise suggests there is no mobile network.
	                	if (mobileInfo != null && mobileInfo.isAvailable()) {
	                		errMsg = mCtx.getString(R.string.err_checkin_loader_refresh_checkins)+" "+mCtx.getString(R.string.err_unstable_internet_connection)+" "+e.getMessage();
	                	} else {
	                		errMsg = mCtx.getString(R.string.err_checkin_loader_refresh_checkins)+". "+mCtx.getString(R.string.err_unstable_internet_connection_no_mobile_net)+" "+e.getMessage();
	                	}
	                } catch (FacebookError e) {
	                	// Session validity before and after restoring is recorded in the message
	                	// to tell an expired token from one that was merely unloaded.
	                	boolean valid_before_refresh = facebook.isSessionValid();
	                	SessionStore.restore(facebook, mCtx);
	                	boolean valid_after_refresh = facebook.isSessionValid();
	                	
	                	errMsg = e.getMessage();
	                	errMsg += ". Exp: "+facebook.getAccessExpires()+", valid: "+valid_before_refresh+"/"+valid_after_refresh;
	                	Log.d("Smart Places", "Flurry error message: "+errMsg);
	                	if (e.getMessage().contains("Invalid OAuth") ||
	                		e.getMessage().contains("Error validating access token"))
	                	{
	                		errMsg = "Smart Places failed to load recent checkins.\n\nThis is caused by a known bug with Facebook. To resolve this, please log out and log in again.\n\nError details: "+e.getMessage();
	                		mNeedToLogOut = true;
	                		// Token errors also persist a logged-out flag in the same preferences
	                		// file read above.
	                		SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("prefs_key_user_logged_out_by_facebook", true);
							editor.commit();
	                	} else if (e.getMessage().contains("table you requested does not exist")) {
	                		errMsg = "Smart Places failed to load recent checkins.\n\nIt seems that Facebook Places are not available in your area."+e.getMessage();
	                		mNeedToLogOut = true;
	                	} else {
	                		errMsg = "Smart Places failed to load recent checkins.\n\nThis appears to be caused by an error by Facebook. To resolve this, please try to log out and log in again.\n\nError details: "+e.getMessage();
	                		mNeedToLogOut = true;
	                	}
	    				
	    				if (retries == 0) {
	    					Util.switchAPIKeysIfInstructed(mCtx);
	    				}
	                } catch (OutOfMemoryError oome) {
	                	// After running out of memory, it collects garbage and waits three seconds
	                	// before the retry delay below.
	                	errMsg = ctx.getString(R.string.err_out_of_memory);
	                	System.gc();
	                	try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}
	                }
					retries++;
					// The backoff grows per failure, 4 seconds after the first and 8 after the
					// second; with MAX_FAILED_ATTEMPTS at 3 there is no sleep after the last.
					if (checkins == null && retries < MAX_FAILED_ATTEMPTS) {
						try {
							Thread.sleep(retries*4000);
						} catch (InterruptedException e) {
						}
					}
				} while (checkins == null && retries < MAX_FAILED_ATTEMPTS);
				if (checkins == null) {
					mErr = errMsg;
					return null;
				} else {
					mErr = null;
					mLastLoadedCheckins = checkins;
					mLastTimeCheckinsLoaded = System.currentTimeMillis();
					mNewCheckins = false;
					// Each qualifying check-in is added to the notified set, so it triggers
					// mNewCheckins only once across fetches.
					for (Checkin checkin : checkins) {
						if (checkin.mIsNews && !mNotifiedCheckins.contains(checkin) && !checkin.mIsLoggedInUser) {
							mNewCheckins = true;
							mNotifiedCheckins.add(checkin);
						}
					}
					// The file is rewritten only when the set grew; otherwise the hourly check
					// above handles saving.
					if (mNewCheckins) {
						saveNotifiedCheckinIds();
					}
					return checkins;					
				}
			} else {
				mErr = "Facebook object was null.";
				return null;
			}	
		} else {
			// Cached check-ins fetched without pictures get them filled in here; errors from
			// loadBitmap are ignored on this path.
			if (loadProfilePic) {
				for (Checkin checkin : mLastLoadedCheckins) {
					if (checkin.mBitmap == null) {
						loadBitmap(checkin);
					}
				}
			}
			return mLastLoadedCheckins;
		}
	}
	
	/**
	 * Any failure, including a missing file on first run or an unreadable one, leaves an empty
	 * set.
	 */
	@SuppressWarnings("unchecked")
	private void loadNotifiedCheckins() {
		try {
            FileInputStream fis = mCtx.openFileInput(RECENTLY_NOTIFIED_CHECKINS_FILENAME);
            try {
            	ObjectInputStream is = new ObjectInputStream(fis);
            	mNotifiedCheckins = (Set<Checkin>) is.readObject();
            	is.close();
            } finally {
            	fis.close();
            }
        		
        } catch (Exception e) {
            mNotifiedCheckins = new TreeSet<Checkin>();
        }
	}
	
	/**
	 * Prunes before writing so the file holds only check-ins from the last two days. If writing
	 * fails, the save time is not updated and the next fetch retries.
	 */
	private void saveNotifiedCheckinIds() {
		Iterator<Checkin> iter = mNotifiedCheckins.iterator();
		while (iter.hasNext()) {
			Checkin checkin = iter.next();
			// Removal goes through the iterator so the set is not modified during iteration.
			if (System.currentTimeMillis()-checkin.mTimeCreated > MAX_CHECKIN_AGE) {
				iter.remove();
			}
		}
		
        try {
        	FileOutputStream fos = mCtx.openFileOutput(RECENTLY_NOTIFIED_CHECKINS_FILENAME, Context.MODE_PRIVATE);
        	try {
        		ObjectOutputStream os = new ObjectOutputStream(fos);
        		os.writeObject(mNotifiedCheckins);
        		mLastTimeSavedNotifiedCheckins = System.currentTimeMillis();
        		os.close();	        	
        	} finally {
        		fos.close();
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * For any scale other than 1, the input is recycled and must not be used afterwards, e.g.
	 * 50x50 at 1.5 becomes a new 75x75 bitmap.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		Bitmap result;

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		if (scale == 1) {
			result = bitmap;
		} else {
			result = Bitmap.createScaledBitmap(bitmap, (int)Math.ceil(width*scale), (int)Math.ceil(height*scale), true);
			bitmap.recycle();
		}
		return result;
	}
	
	/**
	 * Counts total attempts, not retries: with 3, the request is tried at most three times.
	 */
	static final int MAX_FAILED_ATTEMPTS = 3;
	
	/**
	 * Two days is 172,800,000 ms, small enough that the int arithmetic does not overflow before
	 * widening to long.
	 */
	private static final long MAX_CHECKIN_AGE = 2 * 24 * 60 * 60 * 1000;
}
