/*
 * Models a place with an ID, name and coordinates that sorts by a priority flag, then by name or
 * distance. Static helpers keep the places the user checked into in a private file, capped at
 * MAX_NUM_SAVED_FAVOURITES. Each helper reads the whole list, changes it and writes it back.
 * loadNearbyCheckedInPlaces filters that list by distance from a given point and flags the nearest
 * ones for prioritised sorting. Transient fields are not stored, so loaded places hold Java
 * defaults (0, false) for them, not the initializers shown.
 */
package dk.prilemex.smartplaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Place implements Serializable, Comparable<Place> {

	private static final long serialVersionUID = 1L;
	public static boolean mSortByName = false;
	private static final int MAX_NUM_SAVED_FAVOURITES = 100;
	
	public transient int mScreenX, mScreenY;
	public transient float mDistanceToReference = 0;
	public transient boolean mPrioritiseInSorting = false;
	public long mLastCheckedInTime = 0;
	public String mID = null;
	public String mName = null;
	public double mLat,mLon = 0;
	public transient boolean mDraw = true;
	
	/**
	 * Places are equal when their IDs match. An object that is not a Place fails the cast and
	 * gives false.
	 */
	@Override
    public boolean equals(Object obj) {
        
    	Place place;
    	
    	try {
    		place = (Place) obj;
    	} catch (Exception e) {
    		return false;
    	}
    	
    	return mID.equals(place.mID);
    }
	
	/**
	 * Prioritised places come first: one at 500 m sorts before an unprioritised one at 10 m. The
	 * global mSortByName flag then orders by name; otherwise places sort by ascending distance,
	 * and equal distances compare as 0.
	 */
	@Override
	public int compareTo(Place another) {
		
		if (mPrioritiseInSorting && !another.mPrioritiseInSorting) {
			
			return -1;
		} else if (!mPrioritiseInSorting && another.mPrioritiseInSorting) {
			
			return 1;
		} else if (mSortByName) {
			return mName.compareTo(another.mName);
		} else if (mDistanceToReference < another.mDistanceToReference) {
			return -1;
		} else if (mDistanceToReference > another.mDistanceToReference) {
			return 1;
		}
		
		return 0;
	}
	
	@Override
	public String toString() {
		
		// Return the location name.
		return mName;
	}
	
	/**
	 * Any failure, including a missing file, gives a new empty list, so callers never get null.
	 */
	public static List<Place> loadCheckedInPlaces(Context ctx) {
		
		List<Place> favourites;
		
		try {
	        FileInputStream fis = ctx.openFileInput(FAVOURITE_PLACES_FILENAME);
	        try {
	        	ObjectInputStream ois = new ObjectInputStream(fis);
	        	favourites = (ArrayList<Place>) ois.readObject();
	        	ois.close();
	        } finally {
	        	fis.close();
	        }
		} catch (Exception e) {
			favourites = new ArrayList<Place>();
		}
		
		return favourites;
	}
	
	/**
	 * Removes any entry with the same ID and appends the new one, so the list runs from oldest to
	 * newest check-in. Once it passes 100 entries, the oldest at index 0 is dropped. Write errors
	 * are ignored.
	 */
	public static void addCheckedInPlace(Place newPlace, Context ctx) {
		
		List<Place> checkedInPlaces = loadCheckedInPlaces(ctx);
		
		newPlace.mLastCheckedInTime = System.currentTimeMillis();
		
		Iterator<Place> it = checkedInPlaces.iterator();
		while (it.hasNext()) {
			
			Place p = it.next();
			
			if (p.mID.equals(newPlace.mID)) {

				it.remove();
			}
		}
		
		checkedInPlaces.add(newPlace);
		
		if (checkedInPlaces.size() > MAX_NUM_SAVED_FAVOURITES) {
			checkedInPlaces.remove(0);
		}
		
		try {
            FileOutputStream fos = ctx.openFileOutput(FAVOURITE_PLACES_FILENAME, Context.MODE_PRIVATE);
            try {
            	ObjectOutputStream oos = new ObjectOutputStream(fos);
            	oos.writeObject(checkedInPlaces);
            	oos.close();
            } finally {
            	fos.close();
            }
		} catch (Exception e) {
			
		}
		
	}
	
	/**
	 * Also resets the time and priority fields on the object passed in, not only the stored copy.
	 */
	public static void removeCheckedInPlace(Place newPlace, Context ctx) {
		
		newPlace.mLastCheckedInTime = 0;
		newPlace.mPrioritiseInSorting = false;
		List<Place> checkedInPlaces = loadCheckedInPlaces(ctx);
		
		Iterator<Place> it = checkedInPlaces.iterator();
		while (it.hasNext()) {
			
			Place p = it.next();
			
			if (p.mID.equals(newPlace.mID)) {

				it.remove();
			}
		}
		
		try {
            FileOutputStream fos = ctx.openFileOutput(FAVOURITE_PLACES_FILENAME, Context.MODE_PRIVATE);
            try {
            	ObjectOutputStream oos = new ObjectOutputStream(fos);
            	oos.writeObject(checkedInPlaces);
            	oos.close();
            } finally {
            	fos.close();
            }
		} catch (Exception e) {
			
		}
		
	}
	
	/**
	 * Returns an empty list unless the premium favourites feature is unlocked and the setting is
	 * on; the setting defaults to on. Distances are in metres. With a 1000 m radius, a 200 m
	 * priority radius and two priority places, places at 50, 150 and 300 m are kept. Only the 50 m
	 * and 150 m places are flagged, assuming distance ordering.
	 */
	public static List<Place> loadNearbyCheckedInPlaces(double myLatitude, double myLongitude, int checkedInPlacesRadius, int checkedInPlacesPriorityRadius, int numPriorityPlaces, Context ctx) {
		
		boolean premiumUnlocked = PlacesMapActivity.isPremiumFeatureUnlocked("premium_feature_favourites", ctx);
		
		if (!premiumUnlocked) {
			return new ArrayList<Place>();
		} else {
		
			SharedPreferences settings = ctx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
			boolean enabledInSettings = settings.getBoolean("prefs_key_favourites", true);
			
			if (enabledInSettings) {
				List<Place> checkedInPlaces = loadCheckedInPlaces(ctx);
				List<Place> checkedInPlacesShortList = new ArrayList<Place>();
				
				Iterator<Place> it = checkedInPlaces.iterator();
				while (it.hasNext()) {
					
					Place p = it.next();
					
					float[] result = new float[1];
					Location.distanceBetween(p.mLat, p.mLon, myLatitude, myLongitude, result);
					
					if (result[0] < checkedInPlacesRadius) {
						// Stored so that the sort below and the priority check can use it.
						p.mDistanceToReference = result[0];
						checkedInPlacesShortList.add(p);
					}
				}
				
				Collections.sort(checkedInPlacesShortList);
				
				// Only the first numPriorityPlaces entries after sorting are checked. When
				// mSortByName is set, these are the first by name, not the nearest.
				for (int i=0; i<Math.min(numPriorityPlaces, checkedInPlacesShortList.size()); i++) {
					if (checkedInPlacesShortList.get(i).mDistanceToReference < checkedInPlacesPriorityRadius) {
						checkedInPlacesShortList.get(i).mPrioritiseInSorting = true;
					}
				}
				
				return checkedInPlacesShortList;
			} else {
				return new ArrayList<Place>();
			}
		}
	}
	
	private static final String FAVOURITE_PLACES_FILENAME = "favourite_places";
}
