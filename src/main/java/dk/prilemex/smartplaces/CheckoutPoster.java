/*
 * Posts a checkout to Facebook and tracks whether posting keeps failing, so that a lasting failure
 * raises one error notification. postCheckout checks or restores the session, optionally deletes
 * an earlier checkin, then posts a feed message, turning each kind of exception into a user-facing
 * error string. Its result goes through onFailure or onSuccess, which share mFirstErrorTime, mErr,
 * mNumCheckins and mReportedErrorToFlurry across calls. A failure streak starts at the first
 * failure and ends at the next success. postCheckout is synchronized, so concurrent posts cannot
 * interleave their updates to this state.
 */
package dk.prilemex.smartplaces;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import dk.prilemex.smartplaces.facebook.SessionStore;

import java.io.IOException;

import org.json.JSONException;

public class CheckoutPoster {
	private Context mCtx = null;
	/**
	 * Last error text shown to the user; postCheckout sets it on failure and onSuccess clears it
	 * to null.
	 */
	public String mErr = null;
	/**
	 * Time in milliseconds of the first failure in the current streak, or -1 while no failure is
	 * pending.
	 */
	public long mFirstErrorTime = -1;
	/**
	 * Count of successful checkouts, included in the Flurry error log message.
	 */
	private int mNumCheckins = 0;
	/**
	 * Set by postCheckout when the Facebook error calls for logging out and in again; it is reset
	 * at the start of each attempt.
	 */
	public boolean mNeedToLogOut = false;
	/**
	 * Keeps the Flurry report to one per failure streak; onSuccess resets it.
	 */
	private boolean mReportedErrorToFlurry = false;
	
	/**
	 * postCheckout stops retrying once this many attempts have been made.
	 */
	private static final int MAX_FAILED_ATTEMPTS = 1;
	
	public CheckoutPoster(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Builds a fresh Facebook object from the stored session so the check reflects the saved login
	 * rather than the caller's object.
	 */
	public boolean canShowErrorNotification() {
		String applicationID = Util.getAppID(mCtx);
        
        Facebook facebook = new Facebook(applicationID);
        SessionStore.restore(facebook, mCtx);
		
		// Only notify once errors have persisted for more than three hours.
		return mFirstErrorTime > 0 && System.currentTimeMillis() - mFirstErrorTime > 3*3600*1000 && !PlacesMapActivity.mUserClickedLogout && facebook.isSessionValid();
	}
	
	private void onFailure() {
		Log.d("Smart Places", "In CheckoutPoster.onFailure. mErr: " + mErr + ". CSEN: " + canShowErrorNotification() + ", " + mFirstErrorTime + ", " + System.currentTimeMillis());
		
		// Only the first failure of a streak stamps the time, so later failures do not push the
		// three-hour window back.
		if (mFirstErrorTime < 0) {
			mFirstErrorTime = System.currentTimeMillis();
		}
		
		// Evaluated after the stamp above, so a brand-new streak never notifies on its first
		// failure.
		boolean show = canShowErrorNotification();
		
		try {
			if (!show) {
				return;
			}
			
			// Reports at most once per streak, even if several failures in it reach the
			// notification.
			if (!mReportedErrorToFlurry) {
				mReportedErrorToFlurry = true;
				FlurryAgent.onStartSession(mCtx, "YOUR_FLURRY_API_KEY");
	        	
				// Message format is [tracking number][successful checkins] followed by the error,
				// or "(none)" when mErr is null.
				String logMsg = "[" + AutoCheckinService.mTrackingNumber + "][" + mNumCheckins + "]" + (mErr == null ? "(none)" : mErr);
	    		FlurryAgent.onError("default", logMsg, CheckinPoster.class.getName());
	    		FlurryAgent.onEndSession(mCtx);
			}
			
			showNotification(mCtx, "Failed to checkout.", "Failed to checkout", "Select to view details.", PlacesMapActivity.NOTIFICATION_ERROR_ID);
		} catch (Exception ex) {
			// Ignore this error. It could happen because mCtx is null.
		}
	}

	private void onSuccess() {
		// A success ends the failure streak: it clears the timer, error, Flurry flag and any shown
		// error notification.
		mFirstErrorTime = -1;
		mErr = null;
		mNumCheckins++;
		mReportedErrorToFlurry = false;

		try {
			((NotificationManager)(mCtx.getSystemService(Context.NOTIFICATION_SERVICE))).cancel(PlacesMapActivity.NOTIFICATION_ERROR_ID);
		} catch (Exception ex) {
			// Ignore this error. It could happen because mCtx is null.
		}
	}
	
	/**
	 * Builds an auto-cancelling notification whose tap opens PlacesMapActivity with an extra
	 * marking that it came from the notification. Posting with the same id replaces the earlier
	 * notification.
	 */
	private void showNotification(Context ctx, String tickerText, String title, String text, int notificationId) { 
        int icon = R.drawable.notification_icon; // Small icon.
        CharSequence tickerText2 = tickerText; 
        long when = System.currentTimeMillis(); 

        Notification notification = new Notification(icon, tickerText2, when); 

        Context context = ctx; 
        CharSequence contentTitle = title; 
        CharSequence contentText = text; 
        
        Intent notificationIntent = new Intent(ctx, PlacesMapActivity.class);
        notificationIntent.putExtra("intent_extra_from_notification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent); 
        notification.flags = Notification.FLAG_AUTO_CANCEL;   

        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.notify(notificationId, notification); 
     } 
	
	
    /**
     * Returns true when the deletion and the message post both succeed or are skipped, and false
     * after recording the error in mErr and calling onFailure. A null checkinID skips the
     * deletion, and a null or empty message skips the post. The method may sleep between attempts,
     * so it must not run on the UI thread.
     */
    public synchronized boolean postCheckout(Facebook facebook, String checkinID, String placeName, String message, Context ctx) {
    	// A null Facebook object is logged to Flurry directly, in addition to the report onFailure
    	// may send later in the streak.
    	if (facebook == null) {
			mErr = "Facebook object was null.";

			FlurryAgent.onStartSession(ctx, "YOUR_FLURRY_API_KEY");
        	String logMsg = "[" + AutoCheckinService.mTrackingNumber + "][" + mNumCheckins + "]Facebook was null.";
    		FlurryAgent.onError("default", logMsg, CheckinPoster.class.getName());
    		FlurryAgent.onEndSession(ctx);

			onFailure();
        	return false;
    	} 
    	else {
    		// Make sure we have a valid session.
    		if (!facebook.isSessionValid()) {
    	    	// Try to restore a session.
    	        SessionStore.restore(facebook, ctx);
    	        
    			// Fails without any network call when even the restored session is invalid, and
    			// puts the expiry time in the message.
    			if (!facebook.isSessionValid()) {
        			mErr = "It appears that Facebook has logged you out (exp: " + facebook.getAccessExpires() + "). To continue, please log out of Smart Places and then log in again.\n\nWe apologize for the inconvenience.\n\n";

        			onFailure();
            		return false;
    			}
    		}
    		
    		int failedAttemps = 0;
    		String err;
    		
    		// Post to Facebook, retrying while fewer than MAX_FAILED_ATTEMPTS attempts have been made.
    		while (true) {
    			// Each attempt starts from a clean error and logout flag, so only the outcome of
    			// the final attempt is reported.
    			err = null;
    			mNeedToLogOut = false;
    			
    			failedAttemps++;
    		
        		try {
        			// Post checkin deletion.
        			if (checkinID != null) {
        				Bundle params = new Bundle();
        				
        				String userID = UserLoader.loadCurrentUserID(facebook, ctx);
        				// The checkin object is addressed as userID_checkinID in the Graph path.
        				String path = userID + "_" + checkinID;
        				String response = SynchronizedFacebook.request(facebook, path, params, "DELETE");
        				Log.d("Smart Places", "Posted checkin delete, response...: " + response);
        				
        				// Throws if the response reports an error.
        				com.facebook.android.Util.parseJson(response);
        			}
        			
        			// Post the actual checkout message.
        			if (message != null && !message.equals("")) {
        				Bundle params = new Bundle();
        				
        				String appID = Util.getAppID(mCtx);
        				params.putString("application", "{\"name\":\"Smart Places\", \"id\":\"" + appID + "\"}");
        				params.putString("message", message);
        				
        				// Add privacy info.
        				String privacyStr = Util.constructPrivacyStr(true, ctx);
        				if (privacyStr != null) {
        					params.putString("privacy", privacyStr);
        				}
        	    		        				
        				String response = SynchronizedFacebook.request(facebook, "me/feed", params, "POST");
        				Log.d("Smart Places", "Posted checkout message, response: " + response);
        				
        				// Throws if the response reports an error.
        				com.facebook.android.Util.parseJson(response);
        			}
        		}
        		catch (FacebookError fe) {
        			// Puts the stored session back on the Facebook object before the error is
        			// classified.
        			SessionStore.restore(facebook, mCtx); // Restore the stored session.

    				// Code 100 leaves err null, so the attempt counts as a success and the loop
    				// exits.
    				if (fe.getErrorCode() == 100) {
    					// Error code 100 is not treated as a failure.
    				}
    				else if (fe.getErrorCode() == 200 || fe.getMessage().contains("authorized")) {
	        			err = "Smart Places failed to check you out from " + placeName + " because you haven't granted it the required \"Post to wall\" permission.\n\nTo resolve this, please log out and log in again. You will then be prompted to grant the necessary permission.\n\nError details: " + fe.getMessage();
	        			mNeedToLogOut = true;
    	    			// Adding 2 pushes the count past MAX_FAILED_ATTEMPTS, so the loop exits
    	    			// after this attempt.
    	    			failedAttemps += 2; // Don't retry.
    					
						SharedPreferences settings = mCtx.getSharedPreferences("preferences", 0); 
						SharedPreferences.Editor editor = settings.edit();

						// Asks the app to request the publish_stream permission at the next login.
						editor.putBoolean("prefs_key_request_publish_stream", true);
							
						// Commit the edits
						editor.commit();
    	    		} 
    				else if (fe.getMessage().contains("Invalid OAuth") || fe.getMessage().contains("validating access token")) {
	        			err = "Smart Places failed to checkout from " + placeName + ".\n\nThis is caused by a known bug with Facebook. To resolve this, please log out and log in again.\n\nError details: " + fe.getMessage();
	        			mNeedToLogOut = true;
	        			
						// Flag that the user has been logged out by Facebook.
						SharedPreferences settings = mCtx.getSharedPreferences("preferences", 0); 
						SharedPreferences.Editor editor = settings.edit();

						// Records that Facebook ended the session, for other parts of the app to
						// read.
						editor.putBoolean("prefs_key_user_logged_out_by_facebook", true);
							
						// Commit the edits
						editor.commit();
    	    		}
    				else {
	        			err = "Smart Places failed to checkout from " + placeName + ".\n\nThis appears to be caused by an error by Facebook. To resolve this, please try to log out and log in again.\n\nError details: " + fe.getMessage();
	        			mNeedToLogOut = true;
    				}
        		} 
        		catch (JSONException e) {
        			err = ctx.getString(R.string.err_unknown_io) + " (2). " + ctx.getString(R.string.details) + ": " + e.getMessage();
        		} 
        		catch (IOException ioException)	 
        		{ 
        			// Check internet status.
        			ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        			// Mobile network info can be null on a phone without a mobile radio, so it is
        			// null-checked below.
        			NetworkInfo nm = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        			NetworkInfo wfm = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        			// A phone without a mobile radio has no mobile network info.
        			String internetState = "Net status: " +
        				(nm == null ? "none" : nm.isAvailable() + "," + nm.isConnected() + "," + nm.isConnectedOrConnecting()) +
        				"/" +
        				wfm.isAvailable() + "," + wfm.isConnected() + "," + wfm.isConnectedOrConnecting();
        			
    				String errorMsg = ioException.getMessage() + internetState;

					// Chooses the message by whether mobile data is available; with no mobile
					// network, the wording for that case is used instead.
					if (nm != null && nm.isAvailable()) {
	    		    	err = mCtx.getString(R.string.err_checkout_poster_post_checkout) + 
	    		    		" " + placeName + " " + mCtx.getString(R.string.err_unstable_internet_connection) + " " + ioException.getMessage();
					}
					else {
                        err = mCtx.getString(R.string.err_checkout_poster_post_checkout) + 
	    		    		" " + placeName + ". " + mCtx.getString(R.string.err_unstable_internet_connection_no_mobile_net) + " " + ioException.getMessage();
					}
            	}
            	catch (Exception e) {
        			err = ctx.getString(R.string.err_unknown_io) + ". " + ctx.getString(R.string.details) + ": " + e.getMessage();
	    		}
        		
        		// Exit loop if we succeeded or we have failed too many times.
        		if (err == null || failedAttemps >= MAX_FAILED_ATTEMPTS) {
        			break;
        		}
        		
                try { 
                	// The delay grows linearly: 15 s after the first attempt and 30 s after the
                	// second. An interrupt cuts the sleep short and the next attempt starts.
                	long sleepTime = (long)15000*(long)failedAttemps;
                    Thread.sleep(sleepTime); 
                } 
                catch (InterruptedException ie) {                            	
                }
        	}
    		
    		// Only the last attempt's error is kept in mErr.
    		if (err != null) {
    			mErr = err;
    			onFailure();
    			return false;
    		}
        }
        
        onSuccess();
    	return true;
    }
}
