/*
 * Sets up the small widget, whose only view is a check-in button. The button opens
 * PlacesMapActivity with the extra that asks for the check-in dialog on launch.
 */
package dk.prilemex.smartplaces;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;

public class SmartPlacesWidgetSmall extends AppWidgetProvider {
		
	@Override
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		RemoteViews updateViews = new RemoteViews(ctx.getPackageName(), R.layout.widget_small);

        int id = R.id.button_checkin_small_widget;
 		// The action:3 data URI keeps this pending intent apart from the large widget's intents,
 		// which target the same activity with request code 0.
 		Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse("action:3"));
		intent.putExtra("dk.michfaeldavid.geotimer.WidgetOpenCheckinDialogOnLaunch", true);
		intent.setClass(ctx, PlacesMapActivity.class);
		
		// FLAG_CANCEL_CURRENT replaces any earlier matching pending intent with this one.
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		updateViews.setOnClickPendingIntent(id, pendingIntent);
		
		ComponentName thisWidget = new ComponentName(ctx, SmartPlacesWidgetSmall.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
		
		// Every instance of this provider gets the same views; a failure is printed and reported
		// to Flurry.
		try {
			manager.updateAppWidget(thisWidget, updateViews);

			Log.d("......", "PREPARED WIDGET!");
		} catch(Exception ex) {
			ex.printStackTrace();
			FlurryAgent.onStartSession(ctx, PlacesMapActivity.FLURRY_KEY_TARGETED);
			FlurryAgent.onError("...", "Widget: "+ex.getMessage(), "SmartPlacesWidgetSmall");
			FlurryAgent.onEndSession(ctx);			
		}
	}
}
