package dk.prilemex.smartplaces;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map screen's background loads. Each AsyncTask does its loading in doInBackground and touches
 * views only in onPreExecute and onPostExecute, which run on the UI thread.
 */
public class PlacesMapActivity extends MapActivity {

    /**
     * The synchronized keyword only covers creating and starting the task. The load itself runs
     * later on a worker thread, and dismissCache is passed straight to the loader.
     */
    private synchronized void loadCheckins(final boolean dismissCache, final boolean delay) {

	new AsyncTask<Void, Void, String>() {

	    boolean needToLogOut = false;

	    @Override
	    protected String doInBackground(Void... pars) {

		String mErr = null;
		// Without the service and a current location nothing is loaded. The message becomes the
		// error, and mCheckinsList keeps whatever it held before.
		if (mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null ) {

		    try {
			// This optional pause is three seconds. An interrupt only shortens it, and the load
			// still runs.
			if (delay) Thread.sleep(3000);
		    } catch (InterruptedException e) {}

		    CheckinLoader cl = mGeoTimerService.mCheckinNotificationManager.mCheckinLoader;
		    Location loc = mGeoTimerService.mCurrentLocation;
		    List<Checkin> checkinsList = cl.loadCheckins(mFacebook, loc.getLatitude(), loc.getLongitude(), mMonitoringRadius, true, getApplicationContext(),dismissCache);
		    // A null list together with the loader's logout flag is what sends onPostExecute to
		    // the restart screen instead of just showing the error.
		    if (checkinsList == null && cl.mNeedToLogOut) {
			needToLogOut = true;
		    }
		    if (checkinsList != null) Collections.sort(checkinsList);

		    mGeoTimerService.sendWidgetBroadcast();
		    // This is set under the activity's lock, the same one the synchronized methods use.
		    // onPostExecute reads this field, not the task's return value.
		    synchronized (PlacesMapActivity.this) {
			mCheckinsList = checkinsList;
		    }
		    mErr = cl.mErr;
		} else {
		    mErr = s(R.string.lbl_err_location_unavailable);
		}
		return mErr;
	    }
	    
	    @Override
	    protected void onPostExecute(String err)  {
		try {		    

		    mStatusText2.setVisibility(View.GONE);
		    // After a user logout the status lines are left alone, but the map is still redrawn.
		    if (!mUserClickedLogout) {
			
			if (mCheckinsList == null) {
			    mStatusText.setText(s(R.string.kw_error) + ": " + err);
			    if (needToLogOut) {
				// The logged-out flag is committed before the restart screen starts. The return
				// also skips the map redraw below.
				SharedPreferences settings = getSharedPreferences("preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("prefs_key_user_logged_out_by_facebook2", true);
				editor.commit();
				Intent intent = new Intent();
				intent.setComponent(new ComponentName("dk.prilemex.smartplaces", "dk.prilemex.smartplaces.RestartActivity"));
				startActivityForResult(intent, 2340928);
				return;
			    } else {
				FlurryAgent.onError("default", "[" + AutoCheckinService.mTrackingNumber + "] Displayed error in activity: " + err, PlacesMapActivity.class.getName());
			    }
			} else {
			    // Only the first entry of the sorted list is checked for news. An empty list, or a
			    // first entry that is not news, shows the no-recent message.
			    if (mCheckinsList.size() == 0 || !mCheckinsList.get(0).mIsNews) {
				mStatusText.setText(s(R.string.desc_no_recent_checkins));
			    } else {
				Checkin ci = mCheckinsList.get(0);
				String checkinStr = ci.getCheckinStr(getApplicationContext(), mGeoTimerService.mCurrentLocation.getLatitude(), mGeoTimerService.mCurrentLocation.getLongitude(), isDistanceInMiles(getApplicationContext()));
				mStatusText.setText(s(R.string.kw_latest) + ": " + checkinStr);

				String otherNewsStr = s(R.string.kw_others) + ": ";
				boolean moreNews = false;

				// This starts at 1 because entry 0 is already shown as the latest check-in.
				for (int i=1; i < mCheckinsList.size(); i++) {
				    Checkin ci1 = mCheckinsList.get(i);
				    if (ci1.mIsNews) {
					if (i >= 2) otherNewsStr += ", ";
					if (ci1.mIsLoggedInUser) {
					    otherNewsStr += s(R.string.kw_you) + "!";
					} else {
					    otherNewsStr += ci1.mFriendName;
					}
					moreNews = true;
				    }
				}

				if (moreNews) {
				    mStatusText2.setVisibility(View.VISIBLE);
				    mStatusText2.setText(otherNewsStr);
				}
			    }
			}
		    }
		    mMapView.invalidate();

		} catch (Exception ex) {
		    //ignore
		}
	    }
	}.execute((Void)null);

    }


    /**
     * Any failure while checking counts as no new score. The preference flag is only ever set to
     * true here.
     */
    private synchronized void setUpgradeButtonNews() {
	new AsyncTask<Void, Void, Boolean>() {

	    @Override
	    protected Boolean doInBackground(Void... pars) {
		boolean hasNew = false;
		try {
		    FriendUsingAppLoader friendUsingAppLoader = new FriendUsingAppLoader(mFacebook, getApplicationContext());
		    hasNew = friendUsingAppLoader.hasNewReferralScore();
		} catch (Exception e) {} //we'll just return false
		return hasNew;
	    }

	    @Override
	    protected void onPostExecute(Boolean newReferralScore) {
		try {
		    if (newReferralScore) {
			mUpgradeButton.setBitmaps(R.drawable.upgrade_button_red, 0, mIconPaddingTopBottom);
			SharedPreferences settings = getSharedPreferences("preferences",  Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("prefs_key_new_referral_score", true);
			editor.commit();
		    }    
		} catch (Exception ex) {
		    //ignore
		}
	    }
	}.execute((Void)null);
    }

    private void loadTaggedFriendDialog(final TextView taggedFriendsTextView) {
	new AsyncTask<Void, Void, String>() {

	    private ProgressDialog pd;
	    List<Friend> friendList = null;
	    FriendLoader friendLoader =null;

	    @Override
	    protected void onPreExecute()  {
		friendLoader = new FriendLoader(mFacebook, getApplicationContext());
		// The tagged list is reset each time the dialog opens. Dismissal then adds every checked
		// friend, so the list reflects only the last dialog.
		mTaggedFriends = new ArrayList<Friend>();
		// A progress dialog appears only when the friends must be fetched. A cached list opens
		// straight into the picker.
		if (!friendLoader.friendListCached()) {
		    try {
			pd = ProgressDialog.show(PlacesMapActivity.this, s(R.string.lbl_please_wait), s(R.string.lbl_loading_friends),true,true);
		    } catch (Exception ex) {
			//ignore
		    }
		}
	    }

	    @Override
	    protected String doInBackground(Void... pars) {
		friendList = friendLoader.loadFriends();	
		return friendLoader.mErr;
	    }

	    @Override
	    protected void onPostExecute(String err)  {
		try {
		    if (pd != null) {
			try { pd.dismiss(); } catch (Exception e) {}
		    }
		    if (err != null) {
			Toast toast = Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG);  
			toast.show();
		    } else {

			Dialog tagFriendDialog = new Dialog(PlacesMapActivity.this, R.style.PopUpDialogTheme);
			tagFriendDialog.setContentView(R.layout.tag_friends_dialog);
			final ListView taggedFriendsListView = (ListView) tagFriendDialog.findViewById(R.id.tagged_friends_listview);			
			final FriendListAdaptor friendListAdapter = new FriendListAdaptor(PlacesMapActivity.this, friendList);

			taggedFriendsListView.setAdapter(friendListAdapter);
			taggedFriendsListView.setItemsCanFocus(false);
			taggedFriendsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			taggedFriendsListView.setFastScrollEnabled(true);

			// Earlier checks are restored by index, so they line up only while the loaded friend
			// list keeps the same order.
			if (mTaggedFriendsCheckedPositions != null) {
			    for(int i=0; i<friendList.size(); i++) {
				if (mTaggedFriendsCheckedPositions.get(i)) {
				    taggedFriendsListView.setItemChecked(i, true);
				}
			    }
			}
			
			tagFriendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    @Override
			    public void onDismiss(DialogInterface dialog) {
				try {
				    mTaggedFriendsCheckedPositions = taggedFriendsListView.getCheckedItemPositions();			    
				    String taggedFriendsStr = "";

				    int numTagged = 0;
				    for(int i=0; i<friendList.size(); i++) {
					if (mTaggedFriendsCheckedPositions.get(i)) {
					    numTagged++;
					    Friend friend = friendList.get(i);
					    mTaggedFriends.add(friend);
					    // Only the first three checked names go into the label. The rest are
					    // summed up as a count below.
					    if (numTagged <=3) {
						if (!taggedFriendsStr.equals("")) taggedFriendsStr+="\n";
						taggedFriendsStr+= friend.mName;
					    }
					}
				    }
				    // With three names shown, the extra count is numTagged minus 3. Four checked
				    // gives "+ 1 more", and seven gives "+ 4 more".
				    if (numTagged == 4) {
					taggedFriendsStr+="\n+ 1 " + s(R.string.kw_more);
				    } else if (numTagged > 4) {
					int more = (numTagged-3);
					taggedFriendsStr+="\n+ "+more+" " + s(R.string.kw_more);
				    }
				    if (taggedFriendsStr.equals("")) taggedFriendsStr = "";
				    taggedFriendsTextView.setText(taggedFriendsStr);
				} catch (Exception ex) {
				    //ignore
				}
			    }
			    
			});
			tagFriendDialog.show();
		    }
		} catch (Exception ex) {
		    //ignore
		}
	    }

	}.execute((Void)null);
    }

    private void loadTaggedFriendDialogGeneral(final TextView selectedFriendsTextView, final List<String> selectedFriendsIDList) {
	new AsyncTask<Void, Void, String>() {

	    private ProgressDialog pd;
	    List<Friend> friendList = null;
	    FriendLoader friendLoader =null;

	    @Override
	    protected void onPreExecute()  {
		friendLoader = new FriendLoader(mFacebook, getApplicationContext());
		if (!friendLoader.friendListCached()) {
		    try {
			pd = ProgressDialog.show(PlacesMapActivity.this, s(R.string.lbl_please_wait), s(R.string.lbl_loading_friends),true,true);
		    } catch (Exception ex) {
			//ignore
		    }
		}
	    }

	    @Override
	    protected String doInBackground(Void... pars) {
		friendList = friendLoader.loadFriends();	
		return friendLoader.mErr;
	    }

	    @Override
	    protected void onPostExecute(String err)  {
		try {
		    if (pd != null) {
			try { pd.dismiss(); } catch (Exception e) {}
		    }
		    if (err != null) {
			Toast toast = Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG);  
			toast.show();
		    } else {

			Dialog selectFriendDialog = new Dialog(PlacesMapActivity.this, R.style.PopUpDialogTheme);
			selectFriendDialog.setContentView(R.layout.tag_friends_dialog);
			final ListView taggedFriendsListView = (ListView) selectFriendDialog.findViewById(R.id.tagged_friends_listview);			
			final FriendListAdaptor friendListAdapter = new FriendListAdaptor(PlacesMapActivity.this, friendList);

			taggedFriendsListView.setAdapter(friendListAdapter);
			taggedFriendsListView.setItemsCanFocus(false);
			taggedFriendsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			taggedFriendsListView.setFastScrollEnabled(true);

			// Here selections are matched by friend ID, not by position, so they hold even if the
			// list order changes. Every ID is compared against every friend.
			for(int i=0; i<friendList.size(); i++) {
			    for (int j=0; j < selectedFriendsIDList.size(); j++) {
				if (selectedFriendsIDList.get(j).equals(friendList.get(i).mID)) {
				    taggedFriendsListView.setItemChecked(i, true);
				}
			    }
			}
			
			selectFriendDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    @Override
			    public void onDismiss(DialogInterface dialog) {
				try {
				    // The caller's list is both input and result. It is emptied and refilled from
				    // the checked rows on each dismiss.
				    selectedFriendsIDList.clear();
				    SparseBooleanArray checkedPositions = taggedFriendsListView.getCheckedItemPositions();			    
				    String taggedFriendsStr = "";

				    int numTagged = 0;
				    for(int i=0; i<friendList.size(); i++) {
					if (checkedPositions.get(i)) {
					    numTagged++;
					    Friend friend = friendList.get(i);
					    selectedFriendsIDList.add(friend.mID);
					    if (numTagged <=3) {
						if (!taggedFriendsStr.equals("")) taggedFriendsStr+="\n";
						taggedFriendsStr+= friend.mName;
					    }
					}
				    }
				    if (numTagged == 4) {
					taggedFriendsStr+="\n+ 1 " + s(R.string.kw_more);
				    } else if (numTagged > 4) {
					int more = (numTagged-3);
					taggedFriendsStr+="\n+ "+more+" " + s(R.string.kw_more);
				    }
				    if (taggedFriendsStr.equals("")) taggedFriendsStr = "";
				    selectedFriendsTextView.setText(taggedFriendsStr);
				} catch (Exception ex) {
				    //ignore
				}
			    }
			    
			});
			selectFriendDialog.show();
		    }
		} catch (Exception ex) {
		    //ignore
		}
	    }

	}.execute((Void)null);
    }

    private void exportZones() {
	new AsyncTask<Void, Void, String>() {

	    private ProgressDialog pd;

	    @Override
	    protected void onPreExecute()  {
		try {
		    pd = ProgressDialog.show(PlacesMapActivity.this, s(R.string.lbl_please_wait), s(R.string.desc_exporting),true,true);
		} catch (Exception ex) {
		    //ignore
		}
	    }

	    @Override
	    protected String doInBackground(Void... pars) {
		String message = null;
		// The zones are sent as Java-serialized bytes. A null ticket from the upload counts as
		// failure, and an exception turns into its message.
		if (mGeoTimerService != null && mGeoTimerService.mZones != null) {
    		    try {
    			//serialize to byte array
    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
    			ObjectOutput out = new ObjectOutputStream(bos);
    			out.writeObject(mGeoTimerService.mZones);
    		        byte[] zonesBytes = bos.toByteArray();
    		        out.close();
			bos.close();

    			//post to AppEngine
    			String ticket = Util.postZonesToAppEngine(zonesBytes);

    			//create message
	                if (ticket != null) {
	                    message = getString(R.string.desc_exported) + " " + ticket;
	                } else {
	                    message = getString(R.string.desc_export_failed);
	                }
    			
    		    } catch (Exception e) {
    			message = "Error exporting zones: " + e.getMessage();
    		    }
		} else {
		    message =  "Could not access zones.";
		}
		return message;
	    }
	    
	    @Override
	    protected void onPostExecute(String message)  {
		try {
		    if (pd != null) {
			pd.dismiss();
		    }
		    
		    AlertDialog.Builder doneBuilder = new AlertDialog.Builder(PlacesMapActivity.this);
		    doneBuilder.setIcon(R.drawable.icon);
		    doneBuilder.setTitle(s(R.string.opt_export));
		    doneBuilder.setMessage(message);
		    doneBuilder.setPositiveButton(s(R.string.opt_continue),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
    			    //nothing
    			}
	            });
		    AlertDialog doneBox = doneBuilder.create();
    		    doneBox.show();
		    
		} catch (Exception ex) {
		    //ignore
		}
	    }
	}.execute((Void)null);

    }

    private void importZones(final String ticket) {
	new AsyncTask<Void, Void, String>() {

	    private ProgressDialog pd;

	    @Override
	    protected void onPreExecute()  {
		try {
		    pd = ProgressDialog.show(PlacesMapActivity.this, s(R.string.lbl_please_wait), s(R.string.desc_importing),true,true);
		} catch (Exception ex) {
		    //ignore
		}
	    }

	    @Override
	    protected String doInBackground(Void... pars) {
		
		String message = null;
		// Import requires the service to already hold a zone list, even though the download
		// replaces it.
		if (mGeoTimerService != null && mGeoTimerService.mZones != null) {
		    ArrayList<CheckinZone> zones = null;
		    try {
			Downloader downloader = new Downloader();
			String url = "https://zone-sync.example/zones?id="+ticket;
			zones = downloader.downloadZones(url, getApplicationContext());
			// Zones are replaced only by a non-empty download, which also triggers
			// timerSettingsChanged. An empty list leaves the zones unchanged but still reports the
			// imported message, since only null counts as failure.
			if (zones != null && zones.size() > 0) {
			    mGeoTimerService.mZones = zones;
			    mGeoTimerService.timerSettingsChanged();
			}
		    } catch (Exception e) {
			message =  "Error importing zones: " + e.getMessage();
			// This returns early so the error text is not overwritten by the success or failure
			// message below.
			return message;
		    }
                    if (zones != null) {
                        message =  getString(R.string.desc_imported);
                    } else {
                        message =  getString(R.string.desc_import_failed);
                    }

		} else {
		   message = "Could not set zones.";
		}
		return message;
	    }
	    
	    @Override
	    protected void onPostExecute(String message)  {
		try {
		    if (pd != null) {
			pd.dismiss();
		    }
		    
		    AlertDialog.Builder doneBuilder = new AlertDialog.Builder(PlacesMapActivity.this);
		    doneBuilder.setIcon(R.drawable.icon);
		    doneBuilder.setTitle(s(R.string.opt_import));
		    doneBuilder.setMessage(message);
		    doneBuilder.setPositiveButton(s(R.string.opt_continue),new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int arg1) {
	    		    //nothing
	    		}
	            });
		    AlertDialog doneBox = doneBuilder.create();
	    	    doneBox.show();
		} catch (Exception ex) {
		    //ignore
		}
	    }
	}.execute((Void)null);
    }

    private MapView mMapView = null;
    private List<Checkin> mCheckinsList = null;
    private String mErr = null;
    
    /**
     * This padding is passed with the red upgrade bitmap when a new referral score arrives.
     */
    public static int mIconPaddingTopBottom = 9;

    private List<Friend> mTaggedFriends = null;
    private SparseBooleanArray mTaggedFriendsCheckedPositions = null;
    private Facebook mFacebook;
    
    public static int mMonitoringRadius = 100;

    CustomImageButton mUpgradeButton;
    private TextView mStatusText;
    private TextView mStatusText2;

    public static boolean mUserClickedLogout = false;
    
    private AutoCheckinService mGeoTimerService = null;
    
}
