package dk.prilemex.smartplaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import dk.prilemex.smartplaces.facebook.SessionStore;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves the Facebook user ID and caches it in the "preferences" SharedPreferences.
 */
public class UserLoader {

	/******** Private definitions ********/
	
	private static final int MAX_FAILED_ATTEMPTS = 2;

	
	/******** Public methods ********/

	/**
	 * Clears the saved user ID - just in case it is broken
	 */
	public static void clearSavedUserId(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("preferences", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("prefs_key_logged_in_user_id");
		editor.commit();
	}
	
	/**
	 * Contacts the Facebook Graph API to retrieve the user ID.
	 * This method stores the user ID in SharedPreferences, which 
	 * will prevent the Facebook API to be contacted for subsequent calls.
	 */
	public static String loadCurrentUserID(Facebook facebook, Context ctx) {
		String userId = null;
		
		if (facebook == null) {
			return userId;
		}
		
		if (!facebook.isSessionValid()) {
			return userId;
		}
				
		SharedPreferences settings = ctx.getSharedPreferences("preferences", 0);
		// Try to load the userID, if not available,
		// fetch userID from Facebook:
		userId = settings.getString("prefs_key_logged_in_user_id", null);
		int numFails = 0;
		// The network is used only when nothing is cached. A cached ID is never rechecked; it is
		// removed only through clearSavedUserId.
		if (userId == null) {
			// Load and store user ID:
			do {
				try {
					// Try to retrieve user ID:
					String path = "me";
					Bundle params = new Bundle();
					params.putString("fields", "id");
					// Blocks on the network, and a retry can add a 3 s sleep, so this must not run
					// on the UI thread.
					String response = SynchronizedFacebook.request(facebook, path, params);
					
					JSONObject responseJson = com.facebook.android.Util.parseJson(response);
					userId = responseJson.getString("id");
				} catch (JSONException e) {
					if (e.getMessage().contains("Invalid OAuth")) {
						// Facebook logged out
						CharSequence text = ctx.getString(R.string.err_facebook_logged_out);
					} else {
						CharSequence text = ctx.getString(R.string.err_unknown_json) +
								". " + ctx.getString(R.string.details) + ": " + e.getMessage();
					}
				} catch (IOException e) {
					// Error connecting to the server
					CharSequence text = ctx.getString(R.string.err_unknown_io) +
							". " + ctx.getString(R.string.details) + ": " + e.getMessage();
				} catch (FacebookError e) {
					// Reloads the stored session so that the next attempt uses it.
					boolean sessionValidBeforeRefresh = facebook.isSessionValid();
					
					// Try to reload Facebook session:
					SessionStore.restore(facebook, ctx);
					
					boolean sessionValidAfterRefresh = facebook.isSessionValid();
					
					String msg = e.getMessage();
					String details = msg + ". Exp: " + facebook.getAccessExpires() + ", valid: " + sessionValidBeforeRefresh + "/" + sessionValidAfterRefresh;
					
					// Error on the Facebook side
					CharSequence text = ctx.getString(R.string.err_facebook) +
							". " + ctx.getString(R.string.details) + ": " + e.getMessage();
				}
				
				// Counts every pass, successful ones included. With MAX_FAILED_ATTEMPTS at 2 there
				// are at most two requests and one wait.
				numFails++;
				
				if (userId == null && numFails < MAX_FAILED_ATTEMPTS) {
					try {
						// Wait 3 seconds before retrying:
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						// Don't care
					}
				}
			} while (userId == null && numFails < MAX_FAILED_ATTEMPTS);
					
			// On failure nothing is cached, so the next call tries Facebook again.
			if (userId == null) {
				return null;
			} else {
				// Everything went fine and we can save userId:
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("prefs_key_logged_in_user_id", userId);
				editor.commit();
			}
		}

		return userId;
	}

}
