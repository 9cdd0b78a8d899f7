package dk.prilemex.smartplaces;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Fetches the profile picture of the widget's latest check-in off the main thread, then shows it
 * in the widget and stops.
 */
public class WidgetUpdateService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread() {
			@Override
			public void run() {
				String url = SmartPlacesWidget.mProfileBitmapURL;
				if (url != null) {
					Bitmap bitmap = new Downloader().downloadBitmap(url, getApplicationContext());
					// Only kept while the widget still shows the check-in it was fetched for.
					if (bitmap != null && url.equals(SmartPlacesWidget.mProfileBitmapURL)) {
						SmartPlacesWidget.mProfileBitmap = bitmap;
					}
				}
				// The widget is drawn on the main thread, as the widget's own updates are.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						SmartPlacesWidget.setText(getApplicationContext());
						stopSelf(startId);
					}
				});
			}
		}.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
