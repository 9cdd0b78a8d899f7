/*
 * Revokes one extended Facebook permission through the auth.revokeExtendedPermission request. It
 * makes up to MAX_FAILED_ATTEMPTS tries, 3 s apart, and returns true on success. After the last
 * failure it stores a message in mErr, reports the error to Flurry and returns false. If that
 * final failure was an invalid OAuth token, it also logs out and saves the session.
 */
package dk.prilemex.smartplaces;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;

import dk.prilemex.smartplaces.facebook.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionRevoker {
	
	// DATA
	public String mErr = null;
	
	// CONSTANTS
	private static final int MAX_FAILED_ATTEMPTS = 5;
	
	public boolean revokePermission(Facebook facebook, String permission, Context ctx) {
		
		if (facebook == null) {
			mErr = "Facebook object was null.";
			return false;
		} else {
			if (facebook.isSessionValid()) {
				int numRetries = 0;
				String err;
				String flurryErr = null;
				// Reset on each attempt, so only the last failure decides whether to log out.
				boolean invalidOauth;
				do {
					invalidOauth = false;
					err = null;
					
					// The count grows before each request, so there are five tries and at most
					// four waits between them.
					numRetries = numRetries + 1;
					
					try {
			            Bundle params = new Bundle();
			            params.putString("method", "auth.revokeExtendedPermission");
			            params.putString("perm", permission);
			            params.putString("format", "json");
			            params.putString("access_token", facebook.getAccessToken());
			            String response =  facebook.request(params);
			            Log.d("Smart Places", "Attempted to revoke permissions, response: " + response);
			            
			            if (!response.equals("true")) {
			            
				            // Parsing throws if the response holds an error.
				            JSONObject obj = Util.parseJson(response);
				            // A JSON object without an "id" field throws JSONException here, so
				            // that response also counts as a failed attempt.
				            obj.getString("id");
			            }
					} catch (FacebookError e) {
						
						flurryErr = e.getMessage();
						err = ctx.getString(R.string.err_facebook) + ". " + ctx.getString(R.string.details) + ": " + e.getMessage();
						
					} catch (JSONException e) {
						
						flurryErr = e.getMessage();
						
						if (e.getMessage().contains("Invalid OAuth")) {
							invalidOauth = true;
							err = ctx.getString(R.string.err_facebook_logged_out);
						} else {
							err = ctx.getString(R.string.err_unknown_io) + " (2). " + ctx.getString(R.string.details) + ": " + e.getMessage();
						}
					} catch (Exception e) {
						
						flurryErr = e.getMessage();
						err = ctx.getString(R.string.err_unknown_io) + ". " + ctx.getString(R.string.details) + ": " + e.getMessage();
					}
					
					if (err != null && numRetries < MAX_FAILED_ATTEMPTS) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}
					}
				} while (err != null && numRetries < MAX_FAILED_ATTEMPTS);
				
				if (err != null) {
					
					// A Flurry session is opened only to report this error and is closed before
					// returning.
					FlurryAgent.onStartSession(ctx, "YOUR_FLURRY_API_KEY");
					FlurryAgent.onError("default", flurryErr, "PermissionRevoker");
					
					if (invalidOauth) {
						try {
							FlurryAgent.onEvent("Logging out from facebook...");
							facebook.logout(ctx);
							SessionStore.save(facebook, ctx);
						} catch (Exception e2) {
						}
					}
					
					mErr = err;
					FlurryAgent.onEndSession(ctx);
					return false;
				} else {
					// mErr is not cleared on success, so it may still hold an earlier error.
					return true;
				}
			} else {
				mErr = "You are not logged in to Facebook.";
				return false;
			}
		}
	}
}
