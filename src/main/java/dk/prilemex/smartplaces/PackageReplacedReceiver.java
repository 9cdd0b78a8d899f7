/*
 * Starts AutoCheckinService again after this app's package is replaced, if the service is not
 * already running. Broadcasts for other packages are ignored, and every exception or error is
 * swallowed so that none leaves onReceive.
 */
package dk.prilemex.smartplaces;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class PackageReplacedReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
        try {
              if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
            	  
            	  // A null data string throws inside this try and is ignored, so the service check
            	  // still runs.
            	  try {
	            	  String dataString = intent.getDataString();
	            	  
	            	  if (!dataString.startsWith("package:" + context.getPackageName())) {
	            		  return;
	            	  }
            	  } catch (Exception e) {}
            	  
            	  boolean isRunning = AutoCheckinService.isRunning(context);
            	  
            	  if (!isRunning) {
            		  
        	  		  ComponentName comp = new ComponentName(
        	  				  context.getPackageName(),
        	  				  AutoCheckinService.class.getName()
        	  		  );
	            	  
	            	  Intent serviceIntent = new Intent().setComponent(comp);
		      		  // Sends the boot extra set to true, so the service starts the same way it
		      		  // does on boot.
		      		  serviceIntent.putExtra("dk.example.geotimer.OnBoot", true);
		      		  context.startService(serviceIntent);
            	  }
              }
        } catch (Exception e) {
        	
        } catch (Error e) {
        	
        }
    }
}
