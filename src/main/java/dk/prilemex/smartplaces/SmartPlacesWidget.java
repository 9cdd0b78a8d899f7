/*
 * Drives the home-screen widget that shows one recent check-in. Its state lives in static fields.
 * onReceive fills these fields from the extras of a WidgetUpdateEvent broadcast. setText reads
 * them, builds the RemoteViews and pushes them to every instance of this provider. When a picture
 * URL arrives without a usable bitmap, onReceive starts WidgetUpdateService instead of redrawing.
 * onUpdate asks for fresh data when the session is valid and either no picture is held or no
 * broadcast has come in two hours; it then always redraws from the cached fields.
 */
package dk.prilemex.smartplaces;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;

import dk.prilemex.smartplaces.facebook.SessionStore;

public class SmartPlacesWidget extends AppWidgetProvider {
	
	/**
	 * Fallback text for the first line; setText replaces it with a login prompt when the session
	 * is invalid, or a waiting prompt when it is empty.
	 */
	static String mOtherInfoStr = null;
	static String mWhoStr = null;
	static String mWhereStr = null;
	static String mWhenStr = null;
	static String mMessageStr = null;
	/**
	 * Shown in the "more" label; zero or below shows as 0 without the ellipsis.
	 */
	static int mNumOtherRecentCheckins = 0;
	/**
	 * onReceive only ever clears this, dropping it whenever the picture URL changes or is absent.
	 */
	static Bitmap mProfileBitmap = null;
	static String mProfileBitmapURL = null;
	
	// Static, since the host makes a new receiver for each broadcast.
	private static long mLastUpdateFromServiceTime = 0;
	
	/**
	 * If the check-in service is running, asks it by broadcast to resend widget data; otherwise
	 * stores refresh-interval index 4 and starts the service.
	 */
	private void updateStatusString(Context ctx){

		if ( AutoCheckinService.isRunning(ctx) ) {
			
			Intent myIntent = new Intent("dk.prilemex.smartplaces.WidgetUpdateRequestEvent");
			ctx.sendBroadcast(myIntent);
						
		} else {
			SharedPreferences prefs = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("prefs_key_checkins_refresh_interval_index", 4);
			editor.commit();
			
			Intent myIntent = new Intent(ctx, AutoCheckinService.class);
			myIntent.putExtra("dk.michfaeldavid.geotimer.OnBoot", false);
		    myIntent.setAction(ctx.getPackageName()+"."+System.currentTimeMillis());
			ctx.startService(myIntent);
		}
	}


    /**
     * Rebuilds the whole widget from the static fields. Without the premium widget feature, it
     * shows only an upgrade notice and blanks the other two lines. A Facebook session is restored
     * here only to choose the first line's fallback text.
     */
    static void setText(Context ctx) {
		RemoteViews updateViews = new RemoteViews(ctx.getPackageName(), R.layout.widget);
	
		if(!PlacesMapActivity.isPremiumFeatureUnlocked("premium_feature_widget", ctx)) {
		    try {
				updateViews.setTextViewText(R.id.widget_textview1, ctx.getString(R.string.widget_premium_upgrade_required));
				updateViews.setTextViewText(R.id.widget_textview2, "");
				updateViews.setTextViewText(R.id.widget_textview3, "");
		
				ComponentName thisWidget = new ComponentName(ctx, SmartPlacesWidget.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
				
				manager.updateAppWidget(thisWidget, updateViews);
			} catch (Exception e) {
			}
		} else {
		
			String loadingStr = ctx.getString(R.string.widget_loading);
			String appID = Util.getAppID(ctx);
			Facebook facebook = new Facebook(appID);
			SessionStore.restore(facebook, ctx);
	
			String otherInfoStr;
			// An invalid session outranks any cached service text.
			if(!facebook.isSessionValid()) {
				otherInfoStr = ctx.getString(R.string.widget_please_login);
			}
			else if(mOtherInfoStr == null || mOtherInfoStr.equals("")) {
				otherInfoStr = ctx.getString(R.string.widget_waiting_for_update);
			} else {
				otherInfoStr = mOtherInfoStr;
			}
			
			// The first line shows when and who, e.g. when text "Today" and who text "X" give
			// "Today: X", or the fallback text when who is empty.
			if(mWhoStr == null || mWhoStr.equals("")) {
				updateViews.setTextViewText(R.id.widget_textview1, otherInfoStr);
				Log.d("Smart Places", "In widget setText: "+otherInfoStr);
			} else {
				
				String str = mWhoStr;
				
				if(mWhenStr != null && !mWhenStr.equals("")) {
					str = mWhenStr + ": " + str;
				}
				
				updateViews.setTextViewText(R.id.widget_textview1, str);
				Log.d("Smart Places", "In widget setText: "+str);
			}
			
			if(mWhereStr == null || mWhereStr.equals("")) {
				updateViews.setTextViewText(R.id.widget_textview2, "");
			} else {
				// Prefixes the place with the localized word for "at".
				updateViews.setTextViewText(R.id.widget_textview2, ctx.getString(R.string.widget_at) + " " + mWhereStr);
			}
	
			if(mMessageStr == null || mMessageStr.equals("")) {
				updateViews.setTextViewText(R.id.widget_textview3, "");
			} else {
				updateViews.setTextViewText(R.id.widget_textview3, mMessageStr);
			}
			
			if(mNumOtherRecentCheckins <= 0) {
				updateViews.setTextViewText(R.id.more_textview, "0 "+ctx.getString(R.string.kw_more));
			} else {
				updateViews.setTextViewText(R.id.more_textview, mNumOtherRecentCheckins + " " + ctx.getString(R.string.kw_more) + "...");
			}
			
			if(mProfileBitmap != null && !mProfileBitmap.isRecycled()) {
				updateViews.setImageViewBitmap(R.id.profile_image_view, mProfileBitmap);
			} else {
				updateViews.setImageViewResource(R.id.profile_image_view, R.drawable.profile_anonymous);
			}
	
			Log.d("Smart Places", "In widget setText...");
			
			Intent intent;
			PendingIntent pendingIntent;
			
			// The distinct data URIs action:1 and action:2 keep these pending intents from
			// matching each other, although both target the same activity with request code 0.
			intent = new Intent(Intent.ACTION_MAIN, android.net.Uri.parse("action:1"));
			intent.setClass(ctx, PlacesMapActivity.class);
			
			pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			updateViews.setOnClickPendingIntent(R.id.widget_textview1, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.profile_image_view, pendingIntent);
	
			intent = new Intent(Intent.ACTION_MAIN, android.net.Uri.parse("action:2"));
			intent.putExtra("dk.michfaeldavid.geotimer.WidgetOpenCheckinDialogOnLaunch", true);
			intent.setClass(ctx, PlacesMapActivity.class);
			
			// FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so the extra that
			// opens the check-in dialog is current.
			pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			updateViews.setOnClickPendingIntent(R.id.button_checkin, pendingIntent);
				
			Intent newIntent = null;
			// A Facebook app below the minimum version code throws on purpose to reach the browser
			// fallback, as does any error while reading the version.
			try {
				int facebookAppVersion = PlacesMapActivity.getFacebookAppVersionCode(ctx);
				if(facebookAppVersion < PlacesMapActivity.MIN_FACEBOOK_APP_VERSION_CODE) {
					throw new Exception();
				} else {
					newIntent = new Intent(Intent.ACTION_MAIN);
					newIntent.setClassName("com.facebook.katana", "com.facebook.katana.HomeActivity");
				}
			} catch (Exception ex) {
				try {
					newIntent = new Intent(Intent.ACTION_VIEW);
					newIntent.setData(Uri.parse("http://touch.facebook.com")); 
				}
				catch(Exception ex2) {
					
				}
			}

			pendingIntent = PendingIntent.getActivity(ctx, 0, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	
			ComponentName thisWidget = new ComponentName(ctx, SmartPlacesWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
			
			// Failures to push the views are reported to Flurry instead of being thrown.
			try {
				manager.updateAppWidget(thisWidget, updateViews);
			} catch(Exception ex) {
				FlurryAgent.onStartSession(ctx, PlacesMapActivity.FLURRY_KEY_TARGETED);
				FlurryAgent.onError("...", "Widget: "+ex.getMessage(), "SmartPlacesWidget");
				FlurryAgent.onEndSession(ctx);		
			}
		}
    }
    
    /**
     * The superclass still dispatches the standard widget actions; only WidgetUpdateEvent is
     * handled here.
     */
    @Override
	public void onReceive(Context ctx, Intent intent) {
    	super.onReceive(ctx, intent);
    	if(intent != null && intent.getAction() != null) {
    		if(intent.getAction().equals("dk.prilemex.smartplaces.WidgetUpdateEvent")) {
    			// Read by onUpdate's two-hour staleness test.
    			mLastUpdateFromServiceTime = System.currentTimeMillis();
    			
    			Log.d("Smart Places", "In widget onReceive...:" + intent.getAction() + "/" + intent.toString() + "/" + intent.getExtras().toString());
    			
    			// Each field is cleared before it is read, so an extra missing from this broadcast
    			// blanks what an earlier one set.
    			mWhoStr = null;
    			if(intent.hasExtra("dk.michfaeldavid.geotimer.WidgetWho")) {
    				mWhoStr = intent.getStringExtra("dk.michfaeldavid.geotimer.WidgetWho");
    			}
    			
    			mWhenStr = null;
    			if(intent.hasExtra("dk.michfaeldavid.geotimer.WidgetWhen")) {
    				mWhenStr = intent.getStringExtra("dk.michfaeldavid.geotimer.WidgetWhen");
    			}
    			
    			mWhereStr = null;
    			if(intent.hasExtra("dk.michfaeldavid.geotimer.WidgetWhere")) {
    				mWhereStr = intent.getStringExtra("dk.michfaeldavid.geotimer.WidgetWhere");
    			}
    			
    			mMessageStr = null;
    			if(intent.hasExtra("dk.michfaeldavid.geotimer.WidgetMessage")) {
    				mMessageStr = intent.getStringExtra("dk.michfaeldavid.geotimer.WidgetMessage");
    			}
    			
    			mOtherInfoStr = null;
    			if(intent.hasExtra("dk.michfaeldavid.geotimer.WidgetOtherInfo")) {
    				mOtherInfoStr = intent.getStringExtra("dk.michfaeldavid.geotimer.WidgetOtherInfo");
    			}

    			// Defaults to 0 when the extra is absent.
    			mNumOtherRecentCheckins = intent.getIntExtra("dk.michfaeldavid.geotimer.WidgetNumOthers", 0);

    			if(intent.hasExtra("dk.michfaeldavid.geotimer.WidgetProfilePicURL")) {
	    			String newProfileBitmapURL = intent.getStringExtra("dk.michfaeldavid.geotimer.WidgetProfilePicURL");
	    			// A different non-null URL drops the cached picture and the same URL keeps it;
	    			// a null URL extra keeps the bitmap but clears the URL.
	    			if(newProfileBitmapURL != null && !newProfileBitmapURL.equals(mProfileBitmapURL)) {
	    				mProfileBitmap = null;
	    			}
	    			
	    			mProfileBitmapURL = newProfileBitmapURL;    			
    			} else {
    				mProfileBitmapURL = null;
    				mProfileBitmap = null;
    			}
    			
    			// Without a usable bitmap for a known URL, the service is started instead of
    			// redrawing here; otherwise the widget redraws right away.
    			if((mProfileBitmap == null || mProfileBitmap.isRecycled()) && mProfileBitmapURL != null) {
    				// Let the update service fetch the profile picture
    				Log.d("Smart Places", "In widget onReceive... starting service to fetch profile bitmap...: ");
    				Intent myIntent = new Intent(ctx, WidgetUpdateService.class);
	    			ctx.startService(myIntent);
    			} else {
					setText(ctx);
    			}
    			Log.d("Smart Places", "Ending widget onReceive... " + mProfileBitmap + "/" + mProfileBitmapURL +"/"+mWhoStr+"/"+mOtherInfoStr);
    		}
    	}
	}



	@Override
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.d("Smart Places", "In widget onUpdate................... ");
		
		String appID = Util.getAppID(ctx);
		Facebook facebook = new Facebook(appID);
		SessionStore.restore(facebook, ctx);
 
		// Requests fresh data only with a valid session and either no picture or no broadcast for
		// over two hours (7,200,000 ms).
		if(facebook.isSessionValid() &&
				(mProfileBitmap == null || (System.currentTimeMillis() - mLastUpdateFromServiceTime > (1000L*60L*60L*2L)))) { // We have not gotten update from service in 2 hours
			Log.d("Smart Places", "In widget onUpdate, calling updateStatusString................... ");
			updateStatusString(ctx);
		}

		// Redraws from cached values in every case, even right after a refresh request.
		setText(ctx);
	}
}
