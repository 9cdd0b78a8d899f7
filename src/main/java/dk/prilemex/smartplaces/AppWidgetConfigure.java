/*
 * Serves as the configuration step that a widget host launches when a widget is placed, and
 * answers with either acceptance or cancellation. onCreate first marks the result as cancelled,
 * then reads the widget id from the launch extras and finishes at once if there is none. If the
 * premium widget feature is unlocked, startWidget returns RESULT_OK with the same id. Otherwise a
 * dialog offers the store page, and closing that dialog finishes the activity with the result
 * still cancelled. The id field is shared between onCreate and startWidget.
 */
package dk.prilemex.smartplaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class AppWidgetConfigure extends Activity
{
    static final String TAG = "AppWidgetConfigure";
    /**
     * Stays invalid unless the launch extras carry an id, and in that case onCreate finishes
     * without going further.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	

	// Method invoked when user clicks button 
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                startWidget();
            }
    };

    private void showKeyRequiredDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		adb.setIcon(R.drawable.icon);
		adb.setTitle(getString(R.string.widget_premium_upgrade_required));
		String appName = getString(R.string.widget_premium_upgrade_required_message);
		adb.setMessage(appName);
		adb.setPositiveButton(getString(R.string.opt_market), new DialogInterface.OnClickListener()      {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					// Opens the store listing for the key package; any failure, such as no app
					// handling the URI, is swallowed so the dialog still closes normally.
					marketIntent.setData(Uri.parse("market://details?id=dk.prilemex.smartplaces.key"));
					startActivity(marketIntent);
				} catch (Exception ig) {

				}
			}
		});
		adb.setNegativeButton(getString(R.string.opt_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		try {
			Dialog dialog = adb.create();
			dialog.setCancelable(true);
			// Every way of closing the dialog (either button, back, or touching outside) ends
			// here, so the activity finishes while the result is still RESULT_CANCELED and the
			// host drops the widget.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		} catch (Exception ig) {

		}
	}

    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        
        Log.d("Smart Places", "In AppWidgetConfigure.onCreate()");

        //  Set the result to CANCELED.  This will cause the widget host to cancel
        //  out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);
        
        //  Set the view layout resource to use.
        setContentView(R.layout.appwidget_configure);

        
    //  Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Falls back to the invalid id when the extras exist but lack the key.
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        //  If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

		// Only an unlocked feature accepts the widget straight away; otherwise the user must first
		// see the upgrade dialog.
		if (PlacesMapActivity.isPremiumFeatureUnlocked("premium_feature_widget", getApplicationContext())) {
			startWidget();
		}
		else {
			showKeyRequiredDialog();
		}
        
    }
    

    
    private void startWidget() {
        Log.d("Smart Places", "In AppWidgetConfigure.startWidget()");
        Log.d("Smart Places", "In AppWidgetConfigure.startWidget() 2...");

    	//  Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // The host accepts the placement only when the returned id matches the one it sent.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
        // finish only schedules the close, so this log line still runs.
        Log.d("Smart Places", "In AppWidgetConfigure.startWidget() 3...");

    }
}
