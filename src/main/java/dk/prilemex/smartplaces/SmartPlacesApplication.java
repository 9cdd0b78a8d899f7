/*
 * Installs a process-wide uncaught-exception handler at startup. The handler reports the crash to
 * Flurry and then passes it on to the handler that was in place before. The report joins the stack
 * frames of the exception's cause, or of the exception itself when there is no cause. Frames from
 * the app's own package are gathered separately and placed first in the message.
 */
package dk.prilemex.smartplaces;

import android.app.Application;

import com.flurry.android.FlurryAgent;

public class SmartPlacesApplication extends Application {
	@Override
	public void onCreate() {
		
		// Captured before being replaced, so each crash still reaches the previous handler after
		// reporting.
		final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

	    // setup handler for uncaught exception 
	    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	        @Override
	        public void uncaughtException(Thread thread, Throwable ex) {
	        	try {
	        		FlurryAgent.onStartSession(SmartPlacesApplication.this, PlacesMapActivity.FLURRY_KEY_TARGETED);
	        		FlurryAgent.onError("UncaughtExceptionHandler", "Caught unhandled exception.", "BetterPlacesApplication");
	        		
	        		String geoStr = "";
	        		String stStr = "";

	        		StackTraceElement[] steLst = null;
	        		// A cause's frames are used whenever a cause exists; the outer exception's own
	        		// frames are used only otherwise.
	        		if(ex.getCause() != null) {
	        			steLst = ex.getCause().getStackTrace();
	        		} else if(ex.getStackTrace() != null) {
	        			steLst = ex.getStackTrace();
	        		}
	        		
	        		for(int i=0; i<steLst.length; i++) {
	        			if(steLst[i] != null) {
	        				String steStr = steLst[i].toString();
	        				stStr += steStr;
	        				// Matching frames also go into geoStr, which leads the message ahead
	        				// of the exception and the full trace.
	        				if(steStr.contains("dk.prilemex")) {
	        					geoStr += steStr;
	        				}
	        			}	        			
	        		}
	        		String message = "["+AutoCheckinService.mTrackingNumber+"] Uncaught: " + geoStr + ", " + ex + ", " + stStr;
	        		FlurryAgent.onError("UncaughtExceptionHandler", message, SmartPlacesApplication.class.getName());
	        		
	        		FlurryAgent.onEndSession(SmartPlacesApplication.this);
	            }catch(Exception e) {
	            	
	            } finally {
		            // Reached even if a reporting step above throws.
		            defaultExceptionHandler.uncaughtException(thread, ex);	            
	            }
	        }

	    });
	}
}
