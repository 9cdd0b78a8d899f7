// Stand-in for the part of the Android widget host that Robolectric's ShadowAppWidgetManager
// leaves out: an update addressed to a provider's ComponentName reaches each of its widgets, as
// the system's AppWidgetService does. Registered in robolectric.properties; tests and start only.
package standin;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
