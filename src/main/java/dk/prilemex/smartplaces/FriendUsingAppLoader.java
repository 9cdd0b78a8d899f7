/*
 * Keeps the list of Facebook friends who also use the app, cached in a private file with its load
 * time in shared preferences, and derives a referral score from it. refreshFriendsUsingApp pages
 * through the friends.getAppUsers request and adds IDs not yet listed to the front of the shared
 * list. On success it saves the list and the time; on failure it leaves a message in mErr and does
 * not throw. hasNewReferralScore and getFriendsUsingApp refresh only when friendListCached reports
 * the cache stale. getFriendsUsingApp then copies display names from FriendLoader's friend list
 * onto the entries by ID.
 */
package dk.prilemex.smartplaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendUsingAppLoader {

	// DATA
	private Facebook mFacebook;
	private Context mCtx;
	public String mErr = null;
	private List<FriendUsingApp> mFriendUsingAppList;
	
	/**
	 * Starts at MAX_PAGE_SIZE and is halved on each OutOfMemoryError for the rest of this
	 * instance's life, e.g. 500, then 250, then 125.
	 */
	private int mMaxPageSize = MAX_PAGE_SIZE;
	
	public FriendUsingAppLoader(Facebook facebook, Context ctx) {
		
		mFacebook = facebook;
		mCtx = ctx;
		loadFriendsCache();
	}
	
	/**
	 * A load time of 0, whether cleared or never saved, makes the elapsed time larger than three
	 * days, so the cache counts as stale.
	 */
	public boolean friendListCached() {
		
		if (mFriendUsingAppList != null && mFriendUsingAppList.size() > 0 && System.currentTimeMillis() - getFriendLoadTime() <  CACHE_EXPIRATION_TIME) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * When the cache is fresh this returns false without any request. Otherwise it compares the
	 * counts before and after one refresh.
	 */
	public boolean hasNewReferralScore() {
		
		if (friendListCached()) {
			
			return false;
		} else {
			
			int prevRefScore = getReferralScore();
			refreshFriendsUsingApp();
			int newRefScore = getReferralScore();
			
			return newRefScore > prevRefScore;
		}
	}
	
	/**
	 * Clearing mErr here means a call made after refreshFriendsUsingApp, as in
	 * hasNewReferralScore, drops any error that refresh recorded.
	 */
	public int getReferralScore() {
	
		mErr = null;
		
		if (mFriendUsingAppList != null) {
			
			int count = 0;
			Iterator<FriendUsingApp> it = mFriendUsingAppList.iterator();
			while (it.hasNext()) {
				FriendUsingApp fup = it.next();
				
				if (!fup.mBeforeCurrentUser) {
					
					count++;
				}
			}
			
			return count;
		} else {
			
			return 0;
		}
	}
	
	/**
	 * Returns the loader's own list rather than a new one, with names filled in place, or null
	 * when loadFriends returned null.
	 */
	public List<FriendUsingApp> getFriendsUsingApp() {
		
		FriendLoader friendLoader = new FriendLoader(mFacebook, mCtx);
		FriendLoader.clearFrindLoadTime(mCtx);
		List<Friend> friends = friendLoader.loadFriends();
		List<Friend> friendsUsingApp = new ArrayList<Friend>();
		
		if (friends != null && friendsUsingApp != null) {
			
			if (!friendListCached()) {
				
				refreshFriendsUsingApp();
			}
			
			Iterator<FriendUsingApp> it = mFriendUsingAppList.iterator();
			while (it.hasNext()) {
				FriendUsingApp fup = it.next();
				Iterator<Friend> itFriend = friends.iterator();
				while (itFriend.hasNext()) {
					Friend friend = itFriend.next();
					
					if (friend.mID.equals(fup.mID)) {
						fup.mName = friend.mName;
					}
				}
			}
			
			return mFriendUsingAppList;
		} else {
			
			return null;
		}
	}
	
	/**
	 * Requests pages of mMaxPageSize IDs at growing offsets until one comes back short. For 1200
	 * friends at 500 a page, offsets 0, 500 and 1000 return 500, 500 and 200. A failed request
	 * leaves hasMorePages false, so the same offset is retried with a 3 s wait, for up to
	 * MAX_FAILED_ATTEMPTS counted attempts.
	 */
	public synchronized void refreshFriendsUsingApp() {
		
		if (mFacebook == null) {
			mErr = "Facebook object was null.";
		} else {
			if (mFacebook.isSessionValid()) {
				
				mErr = null;
				boolean hasMorePages;
				int numRetries = 0;
				String err;
				int startIndex = 0;
				do {
					hasMorePages = false;
					err = null;
					
					try {
						
						Bundle params = new Bundle();
						
						params.putString("limit", "" + mMaxPageSize);
						params.putString("offset", "" + startIndex);
						params.putString("method", "friends.getAppUsers");
						
						String response = SynchronizedFacebook.request(mFacebook, params);
						Log.d("Smart Places", "Facebook JSON response: " + response);
						JSONArray results = new JSONArray(response);
						
						for (int i=0; i<results.length(); i++) {
							
						    String friendID = results.getString(i);
						    boolean alreadyInList = false;
							Iterator<FriendUsingApp> it = mFriendUsingAppList.iterator();
							while (it.hasNext()) {
								FriendUsingApp fup = it.next();
								
								if (fup.mID.equals(friendID)) {
									alreadyInList = true;
								}
							}
							
							if (!alreadyInList) {
								
								FriendUsingApp fupNew = new FriendUsingApp();
								fupNew.mID = friendID;
								// mFirstRun is true only when no cache file could be read. Friends
								// found then are marked as having used the app before the current
								// user, so they never count toward the referral score.
								fupNew.mBeforeCurrentUser = mFirstRun;
								mFriendUsingAppList.add(0, fupNew);
							}
						}
						
						startIndex += mMaxPageSize;
						
						// A full page means more friends may follow on the next page.
						hasMorePages = results.length() > 0 && results.length() == mMaxPageSize;
					} catch (JSONException e) {
						
						// An expired or invalid token shows up as this text in the parse error and
						// is reported as being logged out.
						if (e.getMessage().contains("Invalid OAuth")) {
							err = mCtx.getString(R.string.err_facebook_logged_out);
						} else {
							err = mCtx.getString(R.string.err_unknown_json) + ". " + mCtx.getString(R.string.details) + ": " + e.getMessage();
						}
						
					} catch (IOException e) {
						err = mCtx.getString(R.string.err_unknown_io) + ". " + mCtx.getString(R.string.details) + ": " + e.getMessage();
					} catch (OutOfMemoryError e) {
						
						err = mCtx.getString(R.string.err_out_of_memory);
						System.gc();
						
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e2) {
						}
						
						mMaxPageSize = (int) (((float) mMaxPageSize) * 0.5f);
						
						FlurryAgent.onError("default", "OutOfMemoryError. Reducing page size to: " + mMaxPageSize + ".", FriendUsingAppLoader.class.getName());
					}
					
					if (!hasMorePages) {
						numRetries = numRetries + 1;
						
						if (err != null && numRetries < MAX_FAILED_ATTEMPTS) {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
							}
						}
					}
					
				} while (hasMorePages || (err != null && numRetries < MAX_FAILED_ATTEMPTS));
				
				// IDs added before a failure stay in memory but are not saved, and the load time
				// is not updated.
				if (err != null) {
					mErr = err;
				} else {
					saveFriendsCache();
					saveFriendLoadTime();
					mFirstRun = false;
				}
				
			} else {
				mErr = "You are not logged in to Facebook.";
			}
		}
	}
	
	/**
	 * Overwrites the whole file with the current list. Any write error is ignored and leaves the
	 * previous file in place.
	 */
	private synchronized void saveFriendsCache() {
		
		if (mFriendUsingAppList != null) {
			try {
	            FileOutputStream fos = mCtx.openFileOutput(FRIEND_FILENAME, Context.MODE_PRIVATE);
	            ObjectOutputStream oos = new ObjectOutputStream(fos);
	            oos.writeObject(mFriendUsingAppList);
	            oos.close();
	            mFirstRun = false;
			} catch (Exception e) {
			}
		}
	}
	
	private boolean mFirstRun = false;
	/**
	 * Called from the constructor. A missing or unreadable file, or a failed cast, leaves an empty
	 * list and sets first-run mode.
	 */
	private void loadFriendsCache() {
		
		try {
	        FileInputStream fis = mCtx.openFileInput(FRIEND_FILENAME);
	        ObjectInputStream ois = new ObjectInputStream(fis);
	        mFriendUsingAppList  = (List<FriendUsingApp>) ois.readObject();
	        ois.close();
            mFirstRun = false;
		} catch (Exception e) {
			mFirstRun = true;
			mFriendUsingAppList = new ArrayList<FriendUsingApp>();
			Log.e("Smart Places", "Could not load cached friend list: " + e);
		}
	}
	
	/**
	 * Writing 0 makes the next friendListCached check treat the cache as expired.
	 */
	public static void clearFrindLoadTime(Context ctx) {
		
		SharedPreferences settings = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("prefs_key_last_friends_using_app_load_time", 0);
		editor.commit();
	}
	
	private void saveFriendLoadTime() {
		
		SharedPreferences settings = mCtx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("prefs_key_last_friends_using_app_load_time", System.currentTimeMillis());
		editor.commit();
	}
	
	private long getFriendLoadTime() {
		
		SharedPreferences settings = mCtx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		return settings.getLong("prefs_key_last_friends_using_app_load_time", 0);
	}
	
	
	
	// CONSTANTS
	private static final String FRIEND_FILENAME = "saved_friend_using_app_list";
	/**
	 * 1000·60·60·24·3 = 259,200,000 ms, which is three days and still fits in an int.
	 */
	private static final long CACHE_EXPIRATION_TIME = 1000*60*60*24*3;
	private static final int MAX_PAGE_SIZE = 500;
	private static final int MAX_FAILED_ATTEMPTS = 3;
}
