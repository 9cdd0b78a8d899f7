/*
 * Downloads one resource by HTTP GET and turns its body into either a Bitmap or a list of
 * CheckinZone objects. Both methods follow the same path: a fresh client per call, one redirect
 * hop at most, the whole body buffered in memory, then decoding, with the stream, entity and
 * client released in finally blocks. Each method returns null on failure and leaves a localized
 * message in mErrMsg, which it resets at the start of every call. Because both methods share that
 * field, read it before starting another download on the same instance.
 */
package dk.prilemex.smartplaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

public class Downloader {
    /**
     * Null after a successful call and set to a message when a call fails; each call overwrites
     * it.
     */
    String mErrMsg = null;
    
    Bitmap downloadBitmap(String url, Context ctx) {
        mErrMsg = null;
        // A new client per call, closed in the outer finally whichever path is taken.
        AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200, not only 3xx, is treated as a redirect if a Location
            // header is present. Only one hop is followed, so a second non-200 reply fails even if
            // it also redirects.
            if (statusCode != HttpStatus.SC_OK) {
                // Check for redirection:
            	Header locationHeader = response.getLastHeader("Location");
            	if(locationHeader == null)
            	{
	                // The message carries the status code and the URL first requested, for example
	                // "404" and the original url.
	                mErrMsg = ctx.getString(R.string.err_getting_bitmap, ""+statusCode, url);
	                return null;
            	}
            	    
            	// We got a redirection. Perform request on the new URL: 
            	String newUrl = locationHeader.getValue();
            	Log.d("Smart Places", "ImageDownloader redirected from: " + url + " to: " + newUrl);
            	getRequest = new HttpGet(newUrl);
            	response = client.execute(getRequest);
                final int statusCode2 = response.getStatusLine().getStatusCode();
                if (statusCode2 != HttpStatus.SC_OK) {
                	// Another error. Give up.
                    mErrMsg = ctx.getString(R.string.err_getting_bitmap, ""+statusCode2, url);
            		return null;
                }
            }

            Log.d("Smart Places", "ImageDownloader successfully accessed: " + url);
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    // BufferedHttpEntity reads the whole body into memory first, so the decoder
                    // works from a complete in-memory copy.
                    inputStream = new BufferedHttpEntity(entity).getContent();
                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // decodeStream yields null for data it cannot decode; that null is still
                    // returned, with mErrMsg explaining it.
                    if(bitmap == null)
                    	mErrMsg = ctx.getString(R.string.err_getting_bitmap, "(decodeStream returned null)", url);
                    return bitmap;
                } 
                catch (Exception e) {
                	mErrMsg = ctx.getString(R.string.err_getting_bitmap, "(none)", url) + ": " + e;
                }
                finally {
                    // If close or consumeContent throws, the exception reaches the outer catch,
                    // which aborts and overwrites mErrMsg. A bitmap about to be returned is then
                    // dropped, and null is returned at the end.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } 
        catch (Exception e) {
        	// abort acts on the request built last, which after a redirect is the second one.
        	getRequest.abort();
        	mErrMsg = ctx.getString(R.string.err_getting_bitmap, "(none)", url) + ": " + e;
        }
        finally {
            if (client != null) {
                client.close();
            }
        }
        // Reached after a caught exception or when the response has no entity; in the no-entity
        // case mErrMsg stays null.
        return null;
    }
    
    /**
     * Same request, redirect and cleanup path as downloadBitmap, but the body is read as a
     * serialized zone list.
     */
    ArrayList<CheckinZone> downloadZones(String url, Context ctx) {
        mErrMsg = null;
        AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        HttpGet getRequest = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                // Check for redirection:
            	Header locationHeader = response.getLastHeader("Location");
            	if(locationHeader == null)
            	{
	                mErrMsg = ctx.getString(R.string.err_getting_bitmap, ""+statusCode, url);
	                return null;
            	}
            	    
            	// We got a redirection. Perform request on the new URL: 
            	String newUrl = locationHeader.getValue();
            	Log.d("Smart Places", "Downloader redirected from: " + url + " to: " + newUrl);
            	getRequest = new HttpGet(newUrl);
            	response = client.execute(getRequest);
                final int statusCode2 = response.getStatusLine().getStatusCode();
                if (statusCode2 != HttpStatus.SC_OK) {
                	// Another error. Give up.
                    mErrMsg = ctx.getString(R.string.err_getting_bitmap, ""+statusCode2, url);
            		return null;
                }
            }

            Log.d("Smart Places", "Downloader successfully accessed: " + url);
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = new BufferedHttpEntity(entity).getContent();
                    // Only the classes that an exported zone list holds are read; any other is refused.
                    ObjectInputStream ois = new ObjectInputStream(inputStream) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            String name = desc.getName();
                            // "[Z" is the JVM binary name of boolean[]. Any class outside this set
                            // throws InvalidClassException before it is loaded, and the catch
                            // below turns that into mErrMsg and a null result.
                            if (!name.equals(ArrayList.class.getName()) && !name.equals(CheckinZone.class.getName())
                                    && !name.equals(Place.class.getName()) && !name.equals("[Z")) {
                                throw new InvalidClassException(name, "not part of a zone list");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    // The cast to ArrayList is checked at runtime, but the element type is not.
                    final ArrayList<CheckinZone> returnValue = (ArrayList<CheckinZone>) ois.readObject();
                    // A stream whose top object is null gives null here, reported through mErrMsg
                    // like any other failure.
                    if(returnValue == null)
                    	mErrMsg = ctx.getString(R.string.err_getting_bitmap, "(decodeStream returned null)", url);
                    return returnValue;
                } 
                catch (Exception e) {
                	mErrMsg = ctx.getString(R.string.err_getting_bitmap, "(none)", url) + ": " + e;
                }
                finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } 
        catch (Exception e) {
        	getRequest.abort();
        	mErrMsg = ctx.getString(R.string.err_getting_bitmap, "(none)", url) + ": " + e;
        }
        finally {
            if (client != null) {
                client.close();
            }
        }
        // As in downloadBitmap, a missing entity ends here with mErrMsg left null.
        return null;
    }

}
