/*
 * Holds one checkin with its place, friend, time, message and picture, and turns it into display
 * text. Only mID and mTimeCreated are serialized; every transient field comes back as null, zero
 * or false. compareTo orders checkins newest first, and equals matches them by id. getCheckinStr
 * builds a sentence from the name, the distance (from getDistanceStr), and the relative time (from
 * getTimeElapsedStr).
 */
package dk.prilemex.smartplaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.text.format.DateUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Checkin implements Comparable, Serializable
{
	private static final long serialVersionUID = 1L;
	
    public transient Place mPlace = null;
    public transient String mFriendID = null;
    public transient String mFriendName = null;
    public transient int mScreenX;
    public transient int mScreenY;
    public String mID = null;
    public long mTimeCreated;
    public transient Bitmap mBitmap = null;
	public transient boolean mIsNews = false;
	public transient boolean mIsLoggedInUser = false;
	public transient String mProfilePicURL = null;
	public transient String mMessage = null;
	public transient String mApplicationID = null;
	
	
	//  From the Comparable interface
	public int compareTo(Object object) {
		// The order is reversed so that an ascending sort puts the newest first: this=1000 and
		// other=2000 gives 1. A null or non-Checkin argument throws inside the try and leaves -1.
		int returnVal = -1;
		try
		{
			Checkin checkin = (Checkin)object;
			if (this.mTimeCreated < checkin.mTimeCreated) {
				returnVal = 1;
			}
			else if (this.mTimeCreated > checkin.mTimeCreated) {
				returnVal = -1;
			}
			else returnVal = 0;
		} catch (Exception ig) { }
		return returnVal;
	}

	
	public String getTimeElapsedStr(Context ctx) {
		String result = "";
		// Clamps future timestamps to 10 ms in the past so the text reads as past time; note that
		// this rewrites the field.
		if (mTimeCreated >= System.currentTimeMillis()) {
			mTimeCreated = System.currentTimeMillis() - 10;
		}
		// Uses minute resolution, and switches to an absolute date and time beyond one week.
		result = (String)DateUtils.getRelativeDateTimeString(ctx, mTimeCreated, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
		return result;
	}
	
    public String getDistanceStr(double centerLat, double centerLon, boolean isMiles) {
    	float distanceMeters = 0;
    	
       	float[] results = new float[1];
     	// Needs mPlace to be set; the distance in meters is written into results[0].
     	Location.distanceBetween(centerLat, centerLon, mPlace.mLat, mPlace.mLon, results);
     	
    	distanceMeters = results[0];
    	
    	NumberFormat nf = DecimalFormat.getInstance();
    	// Example: 2500 m gives "2.5 km", or 1.553 miles rounded to "1.6 miles", using locale
    	// separators.
    	nf.setMaximumFractionDigits(1);
    	distanceMeters = isMiles ? metersToMiles(distanceMeters) : metersToKilometers(distanceMeters);
        String distance = nf.format(distanceMeters);
    	distance += " " + (isMiles ? "miles" : "km");
   	
    	return distance;
    }
    
    public String getCheckinStr(Context ctx, double centerLat, double centerLon, boolean isMiles) {
    	
    	String unit = getDistanceStr(centerLat, centerLon, isMiles);
    	
    	String distanceStr = "(" + unit + ")";
    	String result = (mIsLoggedInUser) ? ctx.getString(R.string.kw_you) : mFriendName;
    	result += " " + ctx.getString(R.string.desc_checked_in_to) + " " + mPlace.mName + " " + distanceStr + " " + getTimeElapsedStr(ctx) + ". ";
	
    	
    	// A message is appended only for other people's checkins, and only when it is non-empty.
    	if (mMessage != null && !mMessage.equals("") && !mIsLoggedInUser) {
    		result += ctx.getString(R.string.lbl_checkin_message) + ": " + mMessage;
    	}
    	
    	return result;
    }
    

    
    public float metersToMiles(double meters)
    {
             // A mile is 1609.34 meters.
             return (float) (meters/1609.34);
     }
    
    public float metersToKilometers(double meters)
    {
             return (float) (meters/1000);
     }


	
	//  We redefine this because we want a
	//  custom comparison that takes our
	//  checkin's id into account
	public boolean equals(Object object) {
		// A null argument, a non-Checkin, or a null id on the other object throws and yields
		// false, so two checkins with null ids are never equal.
		boolean returnVal = false;
		try {
			Checkin checkin = (Checkin)object;
			returnVal = checkin.mID.equals(mID);
		} catch (Exception ig) { }
		return returnVal;
	}
}
