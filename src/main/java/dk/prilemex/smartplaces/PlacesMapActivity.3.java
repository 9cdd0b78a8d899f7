package dk.prilemex.smartplaces;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PlacesMapActivity extends MapActivity {
    public static String FLURRY_KEY_TARGETED = "YOUR_FLURRY_API_KEY";

    /**
     * Computed once when the class loads, so every check-in uses the same file path.
     */
    static final String PATH_TO_PHOTO = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "smart_places_photo";

    private Facebook mFacebook;
    private CheckinZone mGeoTimerClicked = null;
    private boolean mIsPaused = false;
    Dialog mCheckinDialog = null;
    private String mErr = null;
    PlaceLoader mPlaceLoader = new PlaceLoader();
    private boolean mHaveTakenPhoto = false;
    private Bitmap mHaveTakenPhotoThumbnailBitmap = null;
    private AutoCheckinService mGeoTimerService = null;

    private void loadPlaces(final Context ctx, final CheckinZone geoTimer, final Spinner spinner) {

        new AsyncTask<Void, Void, String>() {
            List<Place> placesList = null;
            boolean placesUnavailable = false;

            @Override
            protected String doInBackground(Void... nothings) {
                String err = null;

                // A zone that already holds a place list reuses it and skips the network load. err
                // then stays null.
                if (geoTimer.mPlaceList != null) {
                    this.placesList = geoTimer.mPlaceList;
                } else {
                    // load places
                    this.placesList = mPlaceLoader.loadPlaces(mFacebook, geoTimer.mCenterLat, geoTimer.mCenterLon,
                            (int) geoTimer.mRadius, getApplicationContext());
                    err = mPlaceLoader.mErr;
                }

                // update distance and sort
                if (this.placesList != null) {
                    for (int i = 0; i < this.placesList.size(); i++) {
                        Place place = this.placesList.get(i);
                        float[] result = new float[1];
                        double currentLat = geoTimer.mCenterLat;
                        double currentLon = geoTimer.mCenterLon;
                        Location.distanceBetween(place.mLat, place.mLon, currentLat,
                                currentLon, result);
                        place.mDistanceToReference = result[0];
                    }
                    // Distances are updated just before sorting, so Place's ordering sees the
                    // current distances to the zone centre.
                    Collections.sort(this.placesList);
                }

                // find the zone's location, used to find the country and city name
                try {
                    Geocoder geocoder = new Geocoder(ctx, Locale.getDefault());
                    List<Address> addresses = geocoder.getFromLocation(geoTimer.mCenterLat,
                            geoTimer.mCenterLon, 1);
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        geoTimer.mCountry = address.getCountryName();
                        geoTimer.mCity = address.getLocality();
                        // Falls back from locality to sub-admin area to admin area, so mCity is
                        // filled for places without a town name.
                        if (geoTimer.mCity == null)
                            geoTimer.mCity = address.getSubAdminArea();
                        if (geoTimer.mCity == null)
                            geoTimer.mCity = address.getAdminArea();
                    }
                } catch (IOException e) {
                }

                return err;
            }

            @Override
            protected void onPostExecute(String dummy) {
                // Index 0 is the "select place" prompt, which stays selected when no place
                // matches.
                int selectedIndex = 0;

                // make sure the selected place is in the list
                if (this.placesList != null && geoTimer.mSelectedPlace != null) {
                    boolean found = false;
                    for (int i = 0; i < this.placesList.size(); i++) {
                        if (geoTimer.mSelectedPlace != null &&
                                this.placesList.get(i).mID.equals(geoTimer.mSelectedPlace.mID))
                            found = true;
                    }
                    // A selected place missing from the loaded list is inserted first, so it shows
                    // at spinner index 1 and can still be selected.
                    if (found == false)
                        this.placesList.add(0, geoTimer.mSelectedPlace);
                }

                String[] spinnerArray;
                if (this.placesList == null) {
                    spinnerArray = new String[1];
                    spinnerArray[0] = "[" + getString(R.string.kw_error) + ": " + dummy + "]";
                } else if (this.placesList.size() == 0) {
                    spinnerArray = new String[2];
                    spinnerArray[0] = getString(R.string.lbl_no_place_in_zone);
                    spinnerArray[1] = getString(R.string.lbl_add_new_place);
                } else {
                    // Layout is prompt, places, "add new place". For example, 3 places give 5
                    // entries, with "add new place" at index 4.
                    spinnerArray = new String[this.placesList.size() + 2];
                    spinnerArray[0] = getString(R.string.lbl_select_place);
                    for (int i = 0; i < this.placesList.size(); i++) {
                        spinnerArray[i + 1] = this.placesList.get(i).mName;
                        if (geoTimer.mSelectedPlace != null &&
                                this.placesList.get(i).mID.equals(geoTimer.mSelectedPlace.mID))
                            selectedIndex = i + 1;
                    }
                    spinnerArray[spinnerArray.length - 1] = getString(R.string.lbl_add_new_place);
                }

                try {
                    // Caches the list on the clicked zone, so the next call for that zone skips
                    // the load.
                    mGeoTimerClicked.mPlaceList = this.placesList;

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                            R.layout.custom_spinner_item, spinnerArray);
                    adapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(selectedIndex);
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    private void loadPlacesForCheckin(final Context ctx, final ListView placesListview,
            final List<Place> initPlaces, final View.OnClickListener oclAddToGeozone, final View.OnClickListener oclCheckin,
            final View.OnClickListener oclShowDescription, final ProgressBar progressbar,
            final TextView statusTextView, final EditText searchEditText) {

        new AsyncTask<Void, Boolean, Void>() {
            List<Place> mInitPlaces = initPlaces;
            List<Place> mNearbyPlaces = new ArrayList<Place>();
            String mErr = null;
            boolean mRunning = true;
            boolean mFirstIteration = true;
            // Starts different from mCurrentSearchText, and a change time of 0 is long past, so
            // the first loop pass always loads, with an empty search.
            String mLastSearchText = "[initially different from mCurrentSearchText]";
            String mCurrentSearchText = "";
            long mCurrentSearchTextChangeTime = 0;
            ComplexArrayAdapter mAdapter = null;

            // Debounces typing: a reload happens only when the text differs from the last searched
            // text and 750 ms have passed since the last edit.
            private boolean doRefresh() {
                return !mLastSearchText.equals(mCurrentSearchText)
                        && System.currentTimeMillis() - mCurrentSearchTextChangeTime > 750;
            }

            @Override
            protected void onPreExecute() {
                // Until the first load finishes, the list shows only the prioritised places passed
                // in.
                for (Place p : initPlaces)
                    if (p.mPrioritiseInSorting)
                        mNearbyPlaces.add(p);
                mAdapter = new ComplexArrayAdapter(ctx, mNearbyPlaces, oclAddToGeozone,
                        oclCheckin, oclShowDescription);
                placesListview.setAdapter(mAdapter);

                searchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        progressbar.setVisibility(View.VISIBLE);
                        mCurrentSearchText = searchEditText.getText().toString();
                        mCurrentSearchTextChangeTime = System.currentTimeMillis();
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... nothings) {
                try {
                    int numIterations = 0;

                    // Polls instead of reacting to each keystroke. Idle passes also count toward
                    // the iteration limit below, so with no typing the loop ends after about 8 ×
                    // 750 ms = 6 s.
                    while (mRunning) {
                        numIterations++;

                        mErr = null;

                        if (!doRefresh()) {
                            Thread.sleep(750);
                        } else {
                            // 1: Signal to interface that we are working
                            publishProgress(true);

                            // 2: Load places from Facebook, using the current GPS location from AutoCheckinService
                            if (mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null) {
                                // make a local copy of the search string, in case it changes while
                                // the search is running
                                mLastSearchText = mCurrentSearchText;
                                List<Place> places = mPlaceLoader.loadPlaces(mFacebook,
                                        mGeoTimerService.mCurrentLocation.getLatitude(),
                                        mGeoTimerService.mCurrentLocation.getLongitude(), 1000,
                                        mLastSearchText, getApplicationContext(), 60);

                                // (done loading)
                                if (places != null) {
                                    // transfer check-in time and prioritisation info from the passed-in (checkin)
                                    // places...
                                    for (Place place : places) {
                                        // Places from the loader have no check-in history.
                                        // Matching on mID copies it from the passed-in places, so
                                        // sorting can use it.
                                        for (Place placei : mInitPlaces) {
                                            if (placei.mID.equals(place.mID)) {
                                                place.mLastCheckedInTime = placei.mLastCheckedInTime;
                                                place.mPrioritiseInSorting = placei.mPrioritiseInSorting;
                                            }
                                        }
                                        // update the distance
                                        float[] result = new float[1];
                                        double currentLat = mGeoTimerService.mCurrentLocation.getLatitude();
                                        double currentLon = mGeoTimerService.mCurrentLocation.getLongitude();
                                        Location.distanceBetween(place.mLat, place.mLon, currentLat,
                                                currentLon, result);
                                        place.mDistanceToReference = result[0];
                                    }
                                    Collections.sort(places);
                                } else {
                                    mErr = mPlaceLoader.mErr;
                                }
                                // May be null when loading failed. onProgressUpdate(false) turns
                                // that into an error message and an empty list.
                                mNearbyPlaces = places;
                                publishProgress(false);
                            } else {
                                mErr = s(R.string.desc_location_unavailable_ticker);
                                mRunning = false;
                                publishProgress(false);
                            }
                        }

                        // 3: Stop when paused, or after a few iterations unless the check-in dialog is showing
                        if (mIsPaused || (numIterations >= 8 && (mCheckinDialog == null
                                || !mCheckinDialog.isShowing()))) {
                            mRunning = false;
                        }
                    }
                } catch (Exception e) {
                    // The Flurry session is opened only to report this error and is closed right
                    // away.
                    FlurryAgent.onStartSession(PlacesMapActivity.this, FLURRY_KEY_TARGETED);
                    FlurryAgent.onError("PlaceRefreshAsynTask", "Place load thread failed: " + e.getMessage(), "PlaesMapActivity");
                    FlurryAgent.onEndSession(PlacesMapActivity.this);
                    Log.d("Smart Places", "Failed to load places: " + e.getMessage());
                    e.printStackTrace();
                    mNearbyPlaces = null;
                    mErr = "Failed to load places: " + e.getMessage();
                    publishProgress(false);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Boolean... isWorking) {
                try {
                    if (isWorking[0]) {
                        progressbar.setVisibility(View.VISIBLE);
                        statusTextView.setVisibility(View.GONE);
                        // On the first load the list keeps showing the prioritised places set in
                        // onPreExecute. Later loads hide the old results until new ones arrive.
                        if (!mFirstIteration)
                            placesListview.setVisibility(View.GONE);
                        mFirstIteration = false;
                    } else {
                        progressbar.setVisibility(View.GONE);

                        if (mNearbyPlaces == null || mErr != null) {
                            if (mErr == null)
                                mErr = s(R.string.lbl_could_not_load_places);
                            statusTextView.setText(mErr);
                            statusTextView.setVisibility(View.VISIBLE);
                            // Avoids a null list after an error, so later passes and the adapter
                            // do not need null checks.
                            mNearbyPlaces = new ArrayList<Place>();
                        } else {
                            if (mNearbyPlaces.size() == 0) {
                                // An empty search means nothing is nearby at all. Otherwise the
                                // search text filtered everything out.
                                if (mLastSearchText.equals(""))
                                    statusTextView.setText(s(R.string.lbl_no_nearby_places));
                                else
                                    statusTextView.setText(s(R.string.lbl_no_matching_nearby_places));
                                statusTextView.setVisibility(View.VISIBLE);
                            } else {
                                statusTextView.setVisibility(View.GONE);
                                progressbar.setVisibility(View.GONE);
                                placesListview.setVisibility(View.VISIBLE);
                                mAdapter.setData(mNearbyPlaces);
                                placesListview.postInvalidate();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d("Smart Places", "Failed to display places: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    private void checkin(final Place place, final List<Friend> taggedFriends,
            final String message, final boolean exit) {
        new AsyncTask<Void, Void, String>() {
            private ProgressDialog pd;
            @Override
            protected void onPreExecute() {
                try {
                    pd = ProgressDialog.show(PlacesMapActivity.this,
                            s(R.string.lbl_please_wait),
                            s(R.string.lbl_checking_in), true, true);
                } catch (Exception exx) {}
            }

            @Override
            protected String doInBackground(Void... nothings) {
                // The photo file is attached only when a thumbnail exists. A file left at
                // PATH_TO_PHOTO without a thumbnail is ignored.
                String photoToUpload = mHaveTakenPhotoThumbnailBitmap != null ? PATH_TO_PHOTO : null;
                boolean succeeded = mGeoTimerService.mCheckinPoster.postCheckin(mFacebook, place.mLat,
                        place.mLon, place.mID, place.mName, message, taggedFriends,
                        photoToUpload, false, getApplicationContext());

                if (succeeded) {
                    AutoCheckinService.mJustCheckedInPlace = place;
                    AutoCheckinService.mJustCheckedInMessage = message;
                    mGeoTimerService.sendWidgetBroadcast();
                    Place.addCheckedInPlace(place, getApplicationContext());

                    // The photo is deleted only after a successful post, so a failed check-in can
                    // be retried with the same photo.
                    Util.deleteFile(PATH_TO_PHOTO);
                    mHaveTakenPhoto = false;
                    mHaveTakenPhotoThumbnailBitmap = null;
                }
                // A null error means success. onPostExecute relies on this to pick between the
                // failure dialog and the success messages.
                return mGeoTimerService.mCheckinPoster.mErr;
            }

            @Override
            protected void onPostExecute(String errmsg) {
                try {
                    pd.dismiss();

                    if (errmsg != null) {
                        AlertDialog.Builder messageAdb = new AlertDialog.Builder(PlacesMapActivity.this);
                        messageAdb.setIcon(R.drawable.icon);
                        messageAdb.setTitle(s(R.string.lbl_checkin_failed));
                        messageAdb.setMessage(errmsg);
                        messageAdb.setPositiveButton(s(R.string.opt_continue),
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(
                                            DialogInterface dialog, int which) {}
                                });
                        Dialog dialog = messageAdb.create();
                        dialog.setCancelable(true);
                        dialog.show();
                    } else {
                        loadCheckins(true, true);

                        SharedPreferences prefs = getSharedPreferences("preferences",
                                Context.MODE_PRIVATE);
                        // A missing key defaults to true, so the first-check-in messages appear
                        // only when the key was stored as false. The key is then set to true, so
                        // they appear at most once.
                        boolean checkedInBefore = prefs.getBoolean("prefs_key_checked_in", true);
                        boolean promotionAllowed = prefs.getBoolean("prefs_key_allow_promotion_in_checkin", false);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("prefs_key_checked_in", true);
                        editor.commit();

                        // Both flags are plain booleans, so & gives the same result as &&.
                        if (!checkedInBefore & promotionAllowed) {
                            AlertDialog.Builder messageAdb = new AlertDialog.Builder(PlacesMapActivity.this);
                            messageAdb.setIcon(R.drawable.icon);
                            messageAdb.setTitle(s(R.string.lbl_checkin_succeeded));
                            String message = s(R.string.desc_first_checkin_with_promo);
                            messageAdb.setMessage(message);
                            messageAdb.setPositiveButton(s(R.string.opt_continue),
                                    new DialogInterface.OnClickListener() {
                                        @Override public void onClick(
                                                DialogInterface dialog, int which) {}
                                    });
                            Dialog dialog = messageAdb.create();
                            dialog.setCancelable(true);
                            dialog.show();
                        } else if (!checkedInBefore) {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    s(R.string.lbl_checkin_succeeded) + "\n\n" +
                                            s(R.string.desc_touch_to_checkout),
                                    Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            // toast showing it worked
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    s(R.string.lbl_checkin_succeeded),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }

                    // The activity finishes whether or not the check-in succeeded, after any
                    // dialog or toast has been shown.
                    if (exit == true)
                        finish();
                } catch (Exception e) {}
            }
        }.execute();
    }

    private void checkout(final Checkin checkin) {
        new AsyncTask<Void, Void, String>() {
            private ProgressDialog pd;
            @Override
            protected void onPreExecute() {
                try {
                    pd = ProgressDialog.show(PlacesMapActivity.this,
                            s(R.string.lbl_please_wait),
                            s(R.string.lbl_checking_out), true, true);
                } catch (Exception exx) {}
            }

            @Override
            protected String doInBackground(Void... nothings) {
                // The checkout is posted first. Local zone state is updated only when the post
                // succeeds.
                boolean succeeded = mGeoTimerService.mCheckoutPoster.postCheckout(mFacebook,
                        checkin.mID, "(unknown)", null, getApplicationContext());
                if (succeeded) {
                    try {
                        for (int i = 0; i < mGeoTimerService.mZones.size(); i++) {
                            CheckinZone zone = mGeoTimerService.mZones.get(i);
                            // Uses the iterator's remove so entries can be dropped during the loop
                            // without a ConcurrentModificationException. Every copy of the ID is
                            // removed from every zone.
                            Iterator<String> lastCheckinIDsIter = zone.mLastCheckinIDs.iterator();
                            while (lastCheckinIDsIter.hasNext()) {
                                String checkinID = lastCheckinIDsIter.next();
                                if (checkinID.equals(checkin.mID)) {
                                    lastCheckinIDsIter.remove();
                                }
                            }
                        }
                    } catch (Exception e) { }
                }

                // A null error means success, which triggers a reload of check-ins and the success
                // toast.
                return mGeoTimerService.mCheckoutPoster.mErr;
            }

            @Override
            protected void onPostExecute(String errmsg) {
                try {
                    pd.dismiss();

                    Toast toast;
                    if (errmsg != null) {
                        toast = Toast.makeText(getApplicationContext(),
                                errmsg, Toast.LENGTH_LONG);
                    } else {
                        loadCheckins(true, true);
                        toast = Toast.makeText(getApplicationContext(),
                                s(R.string.lbl_checkout_succeeded),
                                Toast.LENGTH_SHORT);
                    }
                    toast.show();
                } catch (Exception e) {}
            }
        }.execute();
    }
}
