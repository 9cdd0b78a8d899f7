/*
 * Searches Facebook's Graph API for places around a coordinate and turns the JSON reply into a
 * list of Place objects. All public overloads lead to one synchronized method. That method checks
 * the session and caps the radius. It then makes up to three request passes, each built, sent
 * through SynchronizedFacebook.request and parsed, pausing three seconds between passes. A pass
 * either accepts its batch or shrinks the radius for the next one. Errors become user-facing
 * messages; after the last failed pass, the latest one lands in mErr and null is returned.
 */
package dk.prilemex.smartplaces;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import dk.prilemex.smartplaces.facebook.SessionStore;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceLoader {
	
	/**
	 * Counts every pass, including ones whose batch was rejected as too large, not only passes
	 * that threw.
	 */
	private static final int MAX_FAILED_ATTEMPTS = 3;
	
	/**
	 * A batch of this size or larger is treated as too dense and triggers the shrink step.
	 */
	private static final int MAX_RESULTS = 100;
	
	/**
	 * Written only on the null-return paths and never cleared on success, so read it only right
	 * after a null result.
	 */
	public String mErr = null;
	
	/**
	 * Reset at the start of each pass, so it reflects only the last attempt.
	 */
	public boolean mPlacesNotAvailable = false;
	
	/**
	 * Uses a default of at most 30 results and no text query.
	 */
	public synchronized List<Place> loadPlaces(Facebook facebook, double lat, double lon, int distance, Context ctx) {
		return loadPlaces(facebook, lat, lon, distance, ctx, 30);
	}
	
	/**
	 * Passes no search text, so the radius is sent without widening.
	 */
	public synchronized List<Place> loadPlaces(Facebook facebook, double lat, double lon, int distance, Context ctx, int limit) {
		return loadPlaces(facebook, lat, lon, distance, null, ctx, limit);
	}
		
	/**
	 * Returns null with mErr set when facebook is null, the session is invalid, or no pass
	 * produces an accepted batch. Being synchronized, concurrent calls on one loader do not
	 * interleave their writes to mErr and mPlacesNotAvailable.
	 */
	public synchronized List<Place> loadPlaces(Facebook facebook, double lat, double lon, int distance, String search, Context ctx, int limit) {	

		if (facebook == null) {
			mErr = "Facebook object was null.";
			return null;
		}
		
		if ( ! facebook.isSessionValid() ) {
			mErr = "You are not logged in to Facebook.";
			return null;
		}
		
		// Every later widen or shrink step works from this capped value.
		if(distance > 10000) {
			distance = 10000;
		}
		
		String flurryStr = null;
		List<Place> retList = null;
		List<Place> tmpList = new LinkedList<Place>();
		int failCount = 0;
		// Holds the message of the most recent failed pass; it is reset to null at the start of
		// each pass.
		String err;
		do {
			err = null;
			mPlacesNotAvailable = false;
			// Each attempt starts from an empty list, so a failed one leaves nothing behind.
			tmpList.clear();
			try {
		        JSONObject jsonObj = null;
		           
		        String graphPath = "search";
		        int searchDistance = distance;
		        Bundle params = new Bundle();
		        params.putString("type", "place");
		        // Graph parameters are strings, so numbers are concatenated into text, and center
		        // becomes "lat,lon".
		        params.putString("limit", "" + limit);
		        params.putString("center", lat + "," + lon);
		        
		        // An empty search string counts as no search.
		        if(search != null && !search.equals("")) {
		        	params.putString("q", search);
		        	// Each attempt widens the capped radius once, e.g. 10000 to 30000.
		        	searchDistance = distance * 3; // Widen the search radius for text searches
		        }
		        
		        params.putString("distance", "" + searchDistance);
		        params.putString("fields", "name,id,location");
		        
		        // Serialized with other app requests and retried once on an unknown host.
		        String jsonStr = SynchronizedFacebook.request(facebook, graphPath, params);
		        
		        Log.d("Smart Places", "Facebook JSON response: " + jsonStr);
	
		        // parseJson may throw JSONException or FacebookError, both handled below.
		        jsonObj = com.facebook.android.Util.parseJson(jsonStr);
		        JSONArray dataArray = jsonObj.getJSONArray("data");
	
		        for(int i = 0; i < dataArray.length(); i++) {
		        	JSONObject obj = dataArray.getJSONObject(i);
		        	Place place = new Place();
		        	// A missing id, name or coordinate throws JSONException and fails the whole
		        	// pass, not just this entry.
		        	place.mID = obj.getString("id");
		        	place.mName = obj.getString("name");
	
		        	JSONObject tmpObj = obj.getJSONObject("location");
		        	place.mLat = tmpObj.getDouble("latitude");
		        	place.mLon = tmpObj.getDouble("longitude");
		        	
		        	tmpList.add(place);
		        }
		        
		        // A batch of MAX_RESULTS or more is not accepted. The loop tries again with the
		        // distance shrunk in proportion, e.g. 150 results give two thirds of it.
		        if(tmpList.size() >= MAX_RESULTS) {
		        	distance = distance * MAX_RESULTS / tmpList.size();
		        }
		        else {
		        	// Accepting ends the loop; an empty data array is accepted too, giving an
		        	// empty list rather than null.
		        	retList = tmpList;
		        }
		        
	        } catch(JSONException ex1) {
	        	flurryStr = ex1.getMessage();
	        	// A token problem surfaces as an Invalid OAuth message and maps to the logged-out
	        	// prompt.
	        	if(ex1.getMessage().contains("Invalid OAuth")) {
	        		err = ctx.getString(R.string.err_facebook_logged_out);
	        	} else {
	        		err = ctx.getString(R.string.err_unknown_json) + ". "+ ctx.getString(R.string.details)+": "+ex1.getMessage();
	        	}
			} catch (IOException ex2) {
				flurryStr = ex2.getMessage();
				err = ctx.getString(R.string.err_unknown_io)+". " + ctx.getString(R.string.details)+": "+ex2.getMessage();
			} catch (FacebookError ex3) {
				// Restores the stored session and records validity before and after, so the Flurry
				// text shows whether the restore changed it.
				boolean validBeforeRefresh = facebook.isSessionValid();
				SessionStore.restore(facebook, ctx);
				boolean validAfterRefresh = facebook.isSessionValid();
				flurryStr = ex3.getMessage();
				flurryStr = flurryStr + ". Exp: "+facebook.getAccessExpires()+", valid: "+validBeforeRefresh+"/"+validAfterRefresh;
				// Only this message sets mPlacesNotAvailable, letting callers tell missing Places
				// coverage apart from other errors.
				if(ex3.getMessage().contains("table you requested does not exist")) {
					err =  "Smart Places failed to load recent checkins.\n\nIt seems that Facebook Places are not available in your area. If you know that Facebook Places IS available, you may be encountering a bug, and we would love to hear from you so that we can fix it."+ex3.getMessage();
					mPlacesNotAvailable = true;
				} else {
					err =  ctx.getString(R.string.err_facebook) + ". " + ctx.getString(R.string.details)+": "+ex3.getMessage();
				}
			} catch (OutOfMemoryError ex4) {
				flurryStr = ex4.getMessage();
				err = ctx.getString(R.string.err_out_of_memory);
				
				System.gc();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				
				// Cuts the radius to three quarters, e.g. 10000 to 7500, so the next pass asks for
				// fewer places.
				distance = (int)(distance * 0.75);
				FlurryAgent.onError("default", "OutOfMemoryError. Reducing distance to: "+distance+".", PlaceLoader.class.getName());
			}
			
			failCount++;
			
			// No pause after the final pass, since the loop ends there.
			if(retList == null && failCount < MAX_FAILED_ATTEMPTS) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
			}
		} while(retList == null && failCount < MAX_FAILED_ATTEMPTS);
		
		if(retList == null) {			
			// Reporting is skipped once PlacesMapActivity.mUserClickedLogout is set; otherwise a
			// short Flurry session carries the last failure text tagged with
			// AutoCheckinService.mTrackingNumber.
			if(!PlacesMapActivity.mUserClickedLogout) {
				FlurryAgent.onStartSession(ctx, "YOUR_FLURRY_API_KEY");
				flurryStr = "["+AutoCheckinService.mTrackingNumber+"]"+flurryStr;
				FlurryAgent.onError("default", flurryStr, PlaceLoader.class.getName());
				FlurryAgent.onEndSession(ctx);
			}
			mErr = err;
			return null;
		}

		return retList;
	}
}
