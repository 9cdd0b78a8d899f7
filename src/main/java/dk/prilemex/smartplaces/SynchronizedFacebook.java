/*
 * Routes Facebook SDK requests through static synchronized methods that all lock the class, so
 * only one such request runs at a time across the app. The two Graph-path variants retry once when
 * the host cannot be resolved. The parameter-only variant makes a single attempt and lets every
 * exception through.
 */
package dk.prilemex.smartplaces;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class SynchronizedFacebook {

	private static HostnameVerifier mOriginalHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	public static synchronized String request(Facebook facebook, String graphPath, Bundle parameters) throws MalformedURLException, IOException {     	
			
    	// A second UnknownHostException from the retry, or any other IOException, reaches the
    	// caller.
    	try {
			return facebook.request(graphPath, parameters);
    	} catch (UnknownHostException e) {
    		// Retry once
    		return facebook.request(graphPath, parameters);
    	}
    }
	
	public static synchronized String request(Facebook facebook, String graphPath, Bundle parameters, 
            String httpMethod) throws FileNotFoundException,
            MalformedURLException, IOException {
		
    	try {
    		Log.d("Smart Places", "In SyncFacebook.request...");
			return facebook.request(graphPath, parameters, httpMethod);
    	} catch (UnknownHostException e) {
    		// Resolve the host again before retrying
    		InetAddress.getByName("graph.facebook.com");
    		// If the lookup itself fails, its UnknownHostException reaches the caller without a
    		// retry.
    		return facebook.request(graphPath, parameters, httpMethod);
    	}
    }
	
	public static synchronized String request(Facebook facebook, Bundle parameters) throws FileNotFoundException,
		MalformedURLException, IOException {
		
		String ret = facebook.request(parameters);
		return ret;
	}
}
