/*
 * Supplies the user's Facebook friends, sorted by name, from an in-memory list backed by a private
 * file and a load time kept in SharedPreferences. The constructor reads the file. loadFriends
 * returns that list while it is non-empty and under three days old; otherwise it fetches
 * "me/friends" page by page, retrying up to three times. A successful fetch stores the time and
 * rewrites the file. Failures leave a message in mErr and return null.
 */
package dk.prilemex.smartplaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;

import dk.prilemex.smartplaces.facebook.SessionStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendLoader {
    /**
     * Starting page size; mMaxPageSize begins here and is halved after each OutOfMemoryError, e.g.
     * 500, 250, 125, staying reduced for later loads by this instance.
     */
    private static final int MAX_PAGE_SIZE = 500;
    private int mMaxPageSize = MAX_PAGE_SIZE;
    private static final int MAX_FAILED_ATTEMPTS = 3;   
    private static final long CACHE_EXPIRATION_TIME_IN_DAYS = 3;
    /**
     * Three days in milliseconds: 3*24*60*60*1000 = 259,200,000, computed in long because the day
     * count is long.
     */
    private static final long CACHE_EXPIRATION_TIME = CACHE_EXPIRATION_TIME_IN_DAYS*24*60*60*1000;

    private Facebook mFacebook;
    private List<Friend> mFriendList;
    private Context mCtx;
    
    /**
     * Message of the last failed load; loadFriends resets it at the start of each call.
     */
    public String mErr = null; 
    
    public FriendLoader(Facebook facebook, Context ctx) {
    	mFacebook = facebook;
    	mCtx = ctx;
    	// Reads the file cache right away, so friendListCached can answer before any network call;
    	// a missing or unreadable file leaves mFriendList null.
    	loadFriendsCache();
    }
    
    public boolean friendListCached()
    {
    	// The list counts as fresh only if it is non-empty and the stored load time is under three
    	// days old. A stored time of 0, as clearFrindLoadTime writes, makes any list stale.
    	return mFriendList != null && mFriendList.size() > 0 && System.currentTimeMillis() - getFriendLoadTime() < CACHE_EXPIRATION_TIME;
    }
    
    public synchronized List<Friend> loadFriends()
    {
    	mErr = null;
    	if(friendListCached())
    		return mFriendList;
    	
    	// A failed reload sets mFriendList to null for this instance; the file is rewritten only
    	// on success.
    	mFriendList = reloadFriends();
    	if(mFriendList != null)
    	{
    		saveFriendLoadTime();
    		saveFriendsCache();
    	}
    	return mFriendList;
    }
    
        
    private synchronized List<Friend> reloadFriends() {
    	if(mFacebook == null) {
    		mErr = "Facebook object was null."; 
    		return null;
    	}
    	
    	if(!mFacebook.isSessionValid()) {
    		mErr = "You are not logged in to Facebook.";
    		return null;
    	}

    	mErr = null;
        
        LinkedList<Friend> friendListTmp = new LinkedList<Friend>();
        LinkedList<Friend> friendList = null;
        String err = null;
        String graphPath;
        int offset = 0;
        int numFailedAttempts = 0;
        
        do
        {
        	err = null;
        	
        	try {
        		// Fetch pages until a short page marks the end of the list
        		while(true) {
        			graphPath = "me/friends";

        			Bundle params = new Bundle();
        			params.putString("limit", "" + mMaxPageSize);
        			params.putString("offset", "" + offset);
        			String response = SynchronizedFacebook.request(mFacebook, graphPath, params);  

        			Log.d("Smart Places", "Facebook JSON response: " + response);
        			JSONObject jo = Util.parseJson(response);
        			JSONArray jArray = jo.getJSONArray("data");
        			for(int i = 0; i < jArray.length(); i++) {
        				JSONObject jObji = jArray.getJSONObject(i);
        				Friend friend = new Friend();
        				friend.mID = jObji.getString("id");
        				friend.mName = jObji.getString("name");
        				Log.d("Smart Places", "Friend: " + friend.mName);
        				friendListTmp.add(friend);
        			}
        			offset += mMaxPageSize;
        			// A page shorter than mMaxPageSize ends the loop. With 1200 friends and 500
        			// per page the pages hold 500, 500 and 200; with exactly 1000, a third, empty
        			// page ends it.
        			if(jArray.length() <= 0 || jArray.length() != mMaxPageSize)
        			{
        				Collections.sort(friendListTmp);
        				friendList = friendListTmp;
        				break;
        			}
        		}
        	} catch (JSONException e) {
        		// A message containing "Invalid OAuth" is shown as the logged-out error; other
        		// JSON failures include the parser's message.
        		if(e.getMessage().contains("Invalid OAuth"))
    			{
    				err = mCtx.getString(R.string.err_facebook_logged_out);
    			} else {
    				err = mCtx.getString(R.string.err_unknown_json) + ". " + mCtx.getString(R.string.details) + ": " + e.getMessage();
    			}
        	} catch (IOException e) {
    			err = mCtx.getString(R.string.err_unknown_io) + ". " + mCtx.getString(R.string.details) + ": " + e.getMessage();
        	} catch (FacebookError e) {
        		
        		// Restore the session from the stored token before retrying.
        		SessionStore.restore(mFacebook, mCtx);
        		
        		err = mCtx.getString(R.string.err_facebook) + ". " + mCtx.getString(R.string.details) + ": " + e.getMessage();
        	} catch (OutOfMemoryError oome) {
        		err = mCtx.getString(R.string.err_out_of_memory);
        		// Asks for memory to be reclaimed and waits before the next attempt, which then
        		// requests pages half as large.
        		System.gc();   
    			try {
    				Thread.sleep(3000);
    			} catch (InterruptedException e1) {
    			}
    			//Reduce max page size:
    			mMaxPageSize = (int) (0.5 * mMaxPageSize);
    			FlurryAgent.onError("default", "OutOfMemoryError. Reducing page size to: " + mMaxPageSize + ".", FriendLoader.class.getName());	
        	} 
        	// Counts every pass, including a successful one; after the third failed pass the loop
        	// stops with friendList still null.
        	numFailedAttempts++;

        	if(friendList != null || numFailedAttempts >= MAX_FAILED_ATTEMPTS)
        		break;
        	try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
        } while(true);
        
        if(friendList == null)
        {
        	// Only the error from the last attempt is kept.
        	mErr = err;
        	return null;
        }

        saveFriendLoadTime();
        return friendList;
    }
    
    /**
     * Writes the whole list as one serialized object to app-private storage; any failure is
     * silently ignored.
     */
    private synchronized void saveFriendsCache() {
    	if(mFriendList == null)
    		return;
    	try {
    		FileOutputStream fos = mCtx.openFileOutput(FRIEND_FILENAME, Context.MODE_PRIVATE);
    		try {
    			ObjectOutputStream oos = new ObjectOutputStream(fos);
    			oos.writeObject(mFriendList);
    			oos.close();
    		} finally {
    			fos.close();
    		}
    	} catch (Exception e) {
    	}
    }
    
    private void loadFriendsCache() {
    	try {
    		FileInputStream fis = mCtx.openFileInput(FRIEND_FILENAME);
    		try {
    			ObjectInputStream ois = new ObjectInputStream(fis);
    			// The file holds what saveFriendsCache wrote: a serialized List of Friend.
    			mFriendList = (List<Friend>) ois.readObject();
    			ois.close();
    		} finally {
    			fis.close();
    		}
    	} catch (Exception e) {
    		Log.e("Smart Places", "Could not load cached friend list: " + e);
    	}
    }
    
    /**
     * Setting the time to 0 makes friendListCached false on the next loadFriends that uses these
     * preferences, forcing a fetch.
     */
    public static void clearFrindLoadTime(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("prefs_key_last_friend_load_time", 0);
        editor.commit();
    }
    private void saveFriendLoadTime(){
        SharedPreferences prefs = mCtx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("prefs_key_last_friend_load_time", System.currentTimeMillis());
        editor.commit();
    }
    /**
     * Returns 0 when no load has been recorded.
     */
    private long getFriendLoadTime() {
    	SharedPreferences prefs = mCtx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    	return prefs.getLong("prefs_key_last_friend_load_time", 0);
    }
    
    private static final String FRIEND_FILENAME = "saved_friend_list";
}
