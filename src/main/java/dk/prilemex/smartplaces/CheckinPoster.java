/*
 * Posts a Facebook checkin, optionally with an uploaded photo and a thumbnail. It retries failed
 * posts and keeps error state that decides whether a failure notification is shown. postCheckin
 * restores the session when needed, uploads the photo once, builds the checkin parameters and
 * posts to me/checkins, turning any exception into a user-facing message. It then calls onSuccess
 * or onFailure, which share mFirstErrorTime, mErr, mReportedErrorToFlurry and mNumCheckins.
 * onFailure starts an error clock and notifies only after failures have lasted a while; onSuccess
 * resets that state and cancels the notification.
 */
package dk.prilemex.smartplaces;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import dk.prilemex.smartplaces.facebook.SessionStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinPoster
{
  /**
   * Bounds the number of post attempts made by one postCheckin call.
   */
  private static final int MAX_FAILED_ATTEMPTS = 3;
  private Context mCtx = null;
  public String mErr = null;
  /**
   * Time in milliseconds of the first failure since the last success, or -1 while no failure is
   * outstanding; onFailure sets it and onSuccess resets it.
   */
  public long mFirstErrorTime = -1;
  private int mNumCheckins = 0;
  public String mCheckinID = null;
  public String mLastCheckinMessage = null;
  /**
   * Makes each run of consecutive failures produce at most one Flurry error report; onSuccess
   * clears it.
   */
  private boolean mReportedErrorToFlurry = false;
  
  /**
   * Reset at the start of every attempt and set by each FacebookError branch, so after postCheckin
   * returns it reflects only the final attempt.
   */
  public boolean mNeedToLogOut = false;
  
  public CheckinPoster(Context ctx)
  {
    mCtx = ctx;
  }
  
  /**
   * Restores the stored session into a fresh Facebook object, so the result depends on saved
   * credentials rather than the caller's object. It is true only when failures have been
   * outstanding for over 7,200,000 ms (two hours), the user has not clicked logout, and the stored
   * session is valid. For example, a first failure at t=0 and another at t=1 h give false; a
   * failure at t=2 h 1 min gives true.
   */
  public boolean canShowErrorNotification()
  {
    String appId = Util.getAppID(mCtx);
    Facebook fb = new Facebook(appId);
    SessionStore.restore(fb, mCtx);
    boolean retval = (mFirstErrorTime > 0
        && System.currentTimeMillis() - mFirstErrorTime > 7200000
        && PlacesMapActivity.mUserClickedLogout == false  && fb.isSessionValid());
    return retval;
  }
  
  private void onFailure()
  {
    // This log line evaluates the check before mFirstErrorTime is set, so on the first failure of
    // a run it logs false.
    Log.d("Smart Places", "In CheckinPoster.onFailure. CSEN: " + canShowErrorNotification() + ", " + mFirstErrorTime + ", " + System.currentTimeMillis());
    // Only the first failure of a run records the time, so the two-hour window is measured from
    // the start of the run, not from the latest failure.
    if (mFirstErrorTime < 0)
      mFirstErrorTime = System.currentTimeMillis();
    boolean canShowErrorNotification = canShowErrorNotification();

    // Any exception from reporting or notifying is swallowed, so postCheckin still returns false
    // normally.
    try
    {
      if (canShowErrorNotification)
      {
        if (!mReportedErrorToFlurry)
        {
          mReportedErrorToFlurry = true;
          FlurryAgent.onStartSession(mCtx, "YOUR_FLURRY_API_KEY");
          // The report carries the tracking number, the count of successful checkins and the
          // stored error text, or "(none)" when there is none.
          String flurryMessage = "[" + AutoCheckinService.mTrackingNumber + "][" + mNumCheckins + "]" 
              + (mErr == null ? "(none)" : mErr);
          FlurryAgent.onError("default", flurryMessage, CheckinPoster.class.getName());
          FlurryAgent.onEndSession(mCtx);
        }
        showNotification(mCtx, "Failed to checkin.", "Failed to checkin", "Select to view details.", PlacesMapActivity.NOTIFICATION_ERROR_ID);
      }
    }
    catch (Exception e)
    {
    }
  }
  
  /**
   * Ends a failure run: the next failure starts a fresh clock and may send a fresh Flurry report.
   * It also counts the checkin and removes any error notification.
   */
  private void onSuccess()
  {
    mFirstErrorTime = -1;
    mErr = null;
    mNumCheckins++;
    mReportedErrorToFlurry = false;
    try
    {
      NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.cancel(PlacesMapActivity.NOTIFICATION_ERROR_ID);
    }
    catch (Exception e)
    {
      
    }
  }
  
  /**
   * Tapping the notification opens PlacesMapActivity with an extra marking the launch as coming
   * from a notification, and FLAG_AUTO_CANCEL dismisses it. Reusing one id lets onSuccess cancel
   * it, and a later failure replaces it instead of adding another.
   */
  private void showNotification(Context ctx, String ticker, String title, String text, int notificationId)
  {
    int icon = R.drawable.notification_icon;
    CharSequence tickerText = ticker;
    long when = System.currentTimeMillis();
    Notification notification = new Notification(icon, tickerText, when);

    CharSequence contentTitle = title;
    CharSequence contentText = text;
    Intent notificationIntent = new Intent(ctx, PlacesMapActivity.class);
    notificationIntent.putExtra("intent_extra_from_notification", true);
    PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

    notification.setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);
    notification.flags = Notification.FLAG_AUTO_CANCEL;
    
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(notificationId, notification);
  }
  
  /**
   * Returns true when the checkin was posted, leaving its id in mCheckinID; otherwise it returns
   * false with mErr set. It blocks the calling thread through up to three network attempts, with
   * 15 s and 30 s sleeps between them. Null tags are treated as an empty list.
   */
  public synchronized boolean  postCheckin(Facebook facebook, double lat, double lon, String placeID, String placeName, String message, 
                                              List<Friend> tags, String photoFile, boolean isAuto, Context ctx)
  {
    // Cleared first so a failing call never leaves the id of an earlier checkin behind.
    mCheckinID = null;
    mLastCheckinMessage = message;
    if (tags == null)
      tags = new ArrayList<Friend>();
    
    if (facebook != null)
    {
      // An invalid session is restored from storage once; if it is still invalid, the call fails
      // at once with no retries.
      if (!facebook.isSessionValid())
      {
        SessionStore.restore(facebook, ctx);
        if (!facebook.isSessionValid())
        {
          mErr = "It appears that Facebook has logged you out"
              + " (exp: " + facebook.getAccessExpires() + ")"
              + ". To continue, please log out of Smart Places and then log in again.\n\nWe apologize for the inconvenience.\n\n";
          onFailure();
          return false;
        }
      }

      // Try up to three times, waiting longer after each failed attempt
      int numRetries = 0;
      String err;
      // Kept across attempts, so a retry posts the checkin without uploading the photo again.
      String photoURL = null;
      String thumbnailURL = null;
      do
      {
        mNeedToLogOut = false;
        err = null;
        numRetries++;
        try
        {
          String privacyStr = Util.constructPrivacyStr(isAuto, ctx);
          
          Bundle params = new Bundle();
          // The upload runs only while photoURL is null, so once a link is obtained, retries skip
          // it. If the upload throws, the error is only logged and this attempt posts the checkin
          // without a photo; photoURL stays null, so a later retry uploads again.
          if (photoFile != null && photoURL == null)
          {
            try
            {
              if (privacyStr != null)
                params.putString("privacy", privacyStr);
              
              params.putString("no_story", "1");
              params.putString("caption", placeName);
              Bitmap imageBitmap = Util.resizeBitMapImage1(photoFile, 400, 400);
              byte[] imageBytes = Util.bitmapToBytes(imageBitmap);
              
              params.putByteArray("picture", imageBytes);
              
              // The upload returns only the photo id, so a second request reads the photo object
              // to get its link, which becomes the checkin link.
              String responseImage = facebook.request("me/photos", params, "POST");
              JSONObject jsonPost = com.facebook.android.Util.parseJson(responseImage);
              String imageID = jsonPost.getString("id");
                
              Bundle imageParams = new Bundle();
              imageParams.putString("no_story", "1");
              String responseImageGet = SynchronizedFacebook.request(facebook, imageID, imageParams);
              JSONObject jsonImageGet = com.facebook.android.Util.parseJson(responseImageGet);
              photoURL = jsonImageGet.getString("link");
              imageBytes = null;
              
              SharedPreferences settings = mCtx.getSharedPreferences("preferences", 0);
              boolean postThumbnail = settings.getBoolean("prefs_key_include_thumbnails_in_photo_checkins", false);
              if (postThumbnail)
              {
                // Scales the image so its longer side becomes 100 px while keeping the aspect
                // ratio: 400x300 gives scale 0.25 and a 100x75 thumbnail. Rounding up keeps a thin
                // side at least 1 px, so 400x1 becomes 100x1 rather than 100x0.
                float w = imageBitmap.getWidth();
                float h = imageBitmap.getHeight();
                
                double scale;
                if (w > h)
                  scale = 100.0 / w;
                else
                  scale = 100.0 / h;
                Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(imageBitmap, (int)Math.ceil(w*scale), (int)Math.ceil(h*scale), true);
                
                byte[] thumbnailImageBytes = Util.bitmapToBytes(thumbnailBitmap);
                
                // The thumbnail is hosted separately, and its URL becomes the checkin picture.
                thumbnailURL = Util.postPictureToAppEngine(thumbnailImageBytes);
                Log.d("..........", "Posted image to appengine, response: " + thumbnailURL);
                if (thumbnailBitmap != null)
                  thumbnailBitmap.recycle();
              }
              if (imageBitmap != null)
                imageBitmap.recycle();
            }
            catch (Exception e)
            {
              Log.d("...........", "Caught exception while uploading photos: " + e + "/" + e.getMessage());
            }
          }
          // Joins the tag ids with commas, so ids 1 and 2 give "1,2".
          String tagStr = "";
          for (int i = 0; i < tags.size(); i++)
          {
            if (tagStr.equals("") != true)
              tagStr += ",";
            tagStr += tags.get(i).mID;
          }
          
          Bundle checkinParams = new Bundle();
          if (privacyStr != null)
            checkinParams.putString("privacy", privacyStr);
          // A photo checkin shows the thumbnail, or the default icon when there is none, and links
          // to the full-sized photo.
          if (photoURL != null)
          {
            if (thumbnailURL != null)
              checkinParams.putString("picture", thumbnailURL);
            else
              checkinParams.putString("picture", "http://cloud-services.example/static/smartplacesicon.png");
            checkinParams.putString("link", photoURL);
            checkinParams.putString("caption", "Follow link to view full-sized photo for this checkin.");
          }
          else if (!isAuto)
          {
            SharedPreferences settings = mCtx.getSharedPreferences("preferences", 0);
            boolean allowPromo = settings.getBoolean("prefs_key_allow_promotion_in_checkin", false);
            int numCheckins = settings.getInt("prefs_key_num_checkins", 0);
            if (allowPromo && numCheckins % 3 == 0)
            {
              if (Math.random() > 0.5)
                checkinParams.putString("picture", "http://cloud-services.example/static/smartplacesicon.png");
              checkinParams.putString("link", "http://market.android.com/details?id=com.example.smartplaces");
              checkinParams.putString("caption", mCtx.getString(R.string.fb_promo_caption));
              checkinParams.putString("name", mCtx.getString(R.string.fb_promo_title));
            }
            Log.d("...........", "numCheckins: " + numCheckins + ", allow promo: " + allowPromo);
            // The counter is bumped only on the first attempt, so retries of the same checkin are
            // not counted again.
            if (numRetries == 1)
            {
              SharedPreferences.Editor editor = settings.edit();
              editor.putInt("prefs_key_num_checkins", numCheckins + 1);
              editor.commit();
            }
          }
          String appId = Util.getAppID(mCtx);
          // Builds both values as JSON text by concatenation: lat 55.6 and lon 12.5 give
          // {"latitude":"55.6", "longitude":"12.5"}.
          checkinParams.putString("application", "{\"name\":\"Smart Places\", \"id\":\"" + appId + "\"}");
          checkinParams.putString("coordinates", "{\"latitude\":\"" + lat + "\", \"longitude\":\"" + lon + "\"}");
          System.out.println("Coordinates param: " + checkinParams.getString("coordinates"));
          checkinParams.putString("place", placeID);
          checkinParams.putString("message", message);
          // The tags parameter is left out entirely when there are no tags.
          if (tags.size() > 0)
            checkinParams.putString("tags", tagStr);
          String response = SynchronizedFacebook.request(facebook, "me/checkins", checkinParams, "POST");
          Log.d("Smart Places", "Posted checkin, response: " + response);
          // A response without an id throws JSONException, which the handler below treats as a
          // failed attempt.
          JSONObject json = com.facebook.android.Util.parseJson(response);
          mCheckinID = json.getString("id");
        }
        catch (FacebookError e)
        {
          Log.d("Smart Places", "Ex posting checkin: " + e.getMessage());
          // Reloads the stored session before the next attempt, since the error may come from
          // stale credentials.
          SessionStore.restore(facebook, mCtx);
          
          // Every FacebookError branch sets mNeedToLogOut. Only token errors also store a lasting
          // preference flag recording that Facebook logged the user out.
          if (e.getMessage().contains("Invalid OAuth") || e.getMessage().contains("validating access token"))
          {
            err = "Smart Places failed to checkin to " + placeName
              + ".\n\nThis is caused by a known bug with Facebook. To resolve this, please log out and log in again.\n\nError details: "
              + e.getMessage();
            

            mNeedToLogOut = true;
            
            SharedPreferences settings = mCtx.getSharedPreferences("preferences", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("prefs_key_user_logged_out_by_facebook", true);
            editor.commit();
          }
          else if (e.getMessage().contains("too frequently"))
          {
            err = "Smart Places failed to checkin to " + placeName
                + ".\n\nFacebook is reporting that you checkin too frequently. Perhaps you have to many, closely spaced or overlapping checkin-zones?\n\nError details: "
                + e.getMessage();
              

              mNeedToLogOut = true;
          } 
          else 
          {
            err = "Smart Places failed to checkin to " + placeName
              + ".\n\nThis appears to be caused by an error by Facebook. To resolve this, please try to log out and log in again.\n\nError details: "
              + e.getMessage();
            

            mNeedToLogOut = true;
          }
          
          // The API-key switch is tried only after the first failed attempt, not on retries.
          if (numRetries == 1)
            Util.switchAPIKeysIfInstructed(mCtx);
          
          
        }
        catch (JSONException e)
        {
          Log.d("Smart Places", "Ex posting checkin: " + e.getMessage());
          
          err = ctx.getString(R.string.err_unknown_io) + " (2). " + ctx.getString(R.string.details) + ": " + e.getMessage();
          if (numRetries == 1)
            Util.switchAPIKeysIfInstructed(mCtx);
        }
        catch (IOException ioe)
        {
          Log.d("Smart Places", "Ex posting checkin: " + ioe.getMessage());
          // Whether mobile data is available decides which of the two unstable-connection messages
          // the user sees.
          ConnectivityManager connMgr = (ConnectivityManager) ctx
              .getSystemService(Context.CONNECTIVITY_SERVICE);
          NetworkInfo mobileInfo = connMgr
              .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
          NetworkInfo wifiInfo = connMgr
              .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
          // A phone without a mobile radio has no mobile network info.
          String flurryMessage = ioe.getMessage() + "Net status: "
              + (mobileInfo == null ? "none" : mobileInfo.isAvailable() + "," + mobileInfo.isConnected()
              + "," + mobileInfo.isConnectedOrConnecting()) + "/"
              + wifiInfo.isAvailable() + "," + wifiInfo.isConnected() + ","
              + wifiInfo.isConnectedOrConnecting();
          
          if (mobileInfo != null && mobileInfo.isAvailable()) {
            err = mCtx
              .getString(R.string.err_checkin_poster_post_checkins) + " " + placeName + " "
                

              + mCtx
              .getString(R.string.err_unstable_internet_connection)
              + " " + ioe.getMessage();
          } else {
            err = mCtx
              .getString(R.string.err_checkin_poster_post_checkins) + " " + placeName + ". "
                

              + mCtx
              .getString(R.string.err_unstable_internet_connection_no_mobile_net)
              + " "
              + ioe.getMessage();

          }
          
        }
        catch (Exception e)
        {
          Log.d("Smart Places", "Ex posting checkin: " + e.getMessage());
          
          // Any other exception gets a generic message, and the loop still retries it.
          err = ctx.getString(R.string.err_unknown_io) + ". " + ctx.getString(R.string.details) + ": " + e.getMessage();
        }
        // Sleeps 15 s after the first failure and 30 s after the second; the final attempt does
        // not sleep.
        if ((err != null) && (numRetries < MAX_FAILED_ATTEMPTS))
          try
          {
            Thread.sleep(numRetries * 15000);
          }
          catch (InterruptedException e)
          {
          }
      } while ((err != null) && (numRetries < MAX_FAILED_ATTEMPTS));
      // Only the last attempt's error is kept and reported.
      if (err != null)
      {
        mErr = err;
        onFailure();
        return false;
      }
      onSuccess();
      return true;
    }
    // With no Facebook object, no post is tried: the failure is reported to Flurry and then
    // handled like any other.
    mErr = "Facebook object was null.";
    FlurryAgent.onStartSession(ctx, "YOUR_FLURRY_API_KEY");
    String flurryMessage = "[" + AutoCheckinService.mTrackingNumber + "][" + mNumCheckins
        + "]Facebook was null.";
    FlurryAgent.onError("default", flurryMessage, CheckinPoster.class.getName());
    FlurryAgent.onEndSession(ctx);
    onFailure();
    return false;
  }
}
