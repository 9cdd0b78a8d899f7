package dk.prilemex.smartplaces;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdView;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import dk.prilemex.smartplaces.facebook.LoginButton;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PlacesMapActivity extends MapActivity
{
	private LoginButton mLoginButton;
	private MapView mMapView = null;
	private AdView mAdView = null;
    
    /**
     * Multiplies density-independent sizes into pixels; for example, 5 × 2.0 gives 10 px.
     */
    private float mScreenDensity = 1.0f;
    
    /**
     * The zone that zone dialogs and their confirmations act on. Dialogs 0, 2 and 7 read it when
     * their buttons are used, not when they are built.
     */
    private CheckinZone mGeoTimerClicked = null;
    private CheckinZone mGeoTimerLongPressed = null;
    private boolean mHaveLongPressed = false;
    private boolean mZoneJustCreated = false;
    /**
     * Zones near a map tap. Dialog 1 lists them in this order and picks one by index.
     */
    private ArrayList<CheckinZone> mPotentialGeoTimersClicked = new ArrayList<CheckinZone>();
    
    private boolean mDialogShowing = false;
    private Dialog mZoneDialog = null;
    private Dialog mCheckinsListDialog = null;
    /**
     * Read under the activity's lock when the check-ins list dialog is built.
     */
    private List<Checkin> mCheckinsList = null;
    Dialog mCheckinDialog = null;
    
    private String mServiceErr = null;
	private String mServiceErrTitle = "";
	private String mLogonErr = null;

    private boolean mShowButtonForEnablingNetLoc = false;
    private boolean mShowButtonForEnablingWireless = false;
    
    private boolean mLastLogonThroughSingleSignon = false;
    
    private boolean mSingleSignonAttempted = false;
    
	public static int mIconPaddingTopBottom = 9;
	public static int mIconPaddingTopBottomSmall = 7;
	
	private boolean mHaveTakenPhoto = false;
    
    private List<Friend> mTaggedFriends = null;
    private SparseBooleanArray mTaggedFriendsCheckedPositions = null;
    
    private boolean mSuggestedWiFiForLogin = false;
    
	/**
	 * Saved as an index under the refresh-interval key, so entries must not be reordered.
	 */
	public static String[] mAlarmManagerIntervalDescriptions = {
		"Never", 		
		"Fifteen minutes",
		"Half hour",
		"Hour",
		"Two hours",
		"Six hours",		
    };
	
	/**
	 * Refers to the metre descriptions array itself rather than a copy. The saved radius is an
	 * index into it.
	 */
	public static String[] mCheckinNotificationRadiusDescriptions = PlacesMapActivity.mCheckinNotificationRadiusDescriptionsMeters;
	
	private AutoCheckinService mGeoTimerService = null;
		
	/**
	 * Computed once when the class loads. Every photo capture writes to this one path.
	 */
	static final String PATH_TO_PHOTO = Environment.getExternalStorageDirectory().getAbsolutePath() 
			+ File.separator + "smart_places_photo";
	private Bitmap mHaveTakenPhotoThumbnailBitmap = null; 

	/**
	 * Builds every dialog of the activity by id. Ids whose dismiss handler calls removeDialog are
	 * rebuilt on each showing. The others are created once and reused by the framework.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// Every dialog marks itself as showing here. Only some dismiss handlers clear the flag
		// again.
		mDialogShowing = true;
		Dialog dialog = null;
		
		switch(id)
		{
			// Edit/create geo-timer dialog
			case 0:
			{
				// An anonymous Dialog subclass lets the menu key open the zone menu while this
				// dialog has focus.
				dialog = new Dialog(this, R.style.CustomDialogTheme)
				{
					@Override
					public boolean onPrepareOptionsMenu(Menu menu) 
					{
						// Build the zone menu
						menu.clear();
						menu.add(Menu.NONE, 9, 0, s(R.string.menu_zone_edit)).setIcon(R.drawable.menu_myplaces);
						menu.add(Menu.NONE, 6, 0, s(R.string.menu_zone_delete)).setIcon(R.drawable.menu_clear_all);
						menu.add(Menu.NONE, 7, 0, s(R.string.menu_zone_reset)).setIcon(R.drawable.menu_revert);
				    	menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				    		@Override
				    		public boolean onMenuItemClick(MenuItem item) 
				    		{				    			
				    			// Edit switches the map into long-press editing of the same zone.
				    			// The flags are set before dismissing so the dismiss handler still
				    			// saves this zone.
				    			mGeoTimerLongPressed = mGeoTimerClicked;
				    			mGeoTimerLongPressed.mIsLongPressed = true;
				    			mZoneJustCreated = false;
				    			setZoneDimensionsControlVisibility();
				    			mHaveLongPressed = true;
				    			
				    			dismiss();
				    			return true;
				    		}
				    	});
				    	menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				    		@Override
				    		public boolean onMenuItemClick(MenuItem item) 
				    		{				    			
				    			// Have user accept to delete the timer
				    			PlacesMapActivity.this.showDialogSafe(2);
				    			
				    			dismiss();
				    			return true;
				    		}
				    	});
				    	menu.getItem(2).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				    		@Override
				    		public boolean onMenuItemClick(MenuItem item) 
				    		{
				    			// Have user accept to reset the timer
					    		PlacesMapActivity.this.showDialogSafe(7);			    							    			
				    			
				    			dismiss();
				    			return true;
				    		}
				    	});				    	
				    	return true;
					}
				};
				dialog.setContentView(R.layout.timer);
				
				final View configLayout = dialog.findViewById(R.id.config_layout);
				final View checkoutLayout = dialog.findViewById(R.id.checkout_layout);
				final View timeStatsLayout = dialog.findViewById(R.id.time_stats_layout);
				final View targetLayout = dialog.findViewById(R.id.target_layout);
				
				final TextView titleTextView = (TextView)dialog.findViewById(R.id.title_textview);
				
				// Only unlocked premium tabs are added. The tab order and the title order must
				// stay parallel because changeTab indexes both arrays together.
				final ArrayList<View> tabsLst = new ArrayList<View>();
				final ArrayList<String> tabsTitlesLst = new ArrayList<String>();
				
				tabsLst.add(configLayout);
				tabsTitlesLst.add(getString(R.string.lbl_tab_checkin));
				
				if (isPremiumFeatureUnlocked("premium_feature_auto_checkouts"))
				{
					tabsLst.add(checkoutLayout);
					tabsTitlesLst.add(getString(R.string.lbl_tab_checkout));
				}
				tabsLst.add(timeStatsLayout);
				tabsTitlesLst.add(getString(R.string.lbl_tab_stats));
				
				if (isPremiumFeatureUnlocked("premium_feature_targets"))
				{
					tabsLst.add(targetLayout);
					tabsTitlesLst.add(getString(R.string.lbl_tab_targets));
				}
				
				final View[] tabs = tabsLst.toArray(new View[0]);				
				final String[] tabTitles = tabsTitlesLst.toArray(new String[0]);
				
				// All four layouts start hidden, including locked ones that are never added to
				// tabs, so changeTab alone decides which one is visible.
				configLayout.setVisibility(View.GONE);
				checkoutLayout.setVisibility(View.GONE);
				timeStatsLayout.setVisibility(View.GONE);
				targetLayout.setVisibility(View.GONE);
				
				// Defined in this scope to allow saving selected place in dialog dismiss listener
				final Spinner placesSpinner = (Spinner)dialog.findViewById(R.id.places_spinner);
				final Spinner minTimeSpinner = (Spinner)dialog.findViewById(R.id.min_time_spinner);	
				final Spinner recheckinSpinner = (Spinner)dialog.findViewById(R.id.recheckin_spinner);
				
				final EditText messageEditText = (EditText)dialog.findViewById(R.id.message_edit_text);
				final EditText messagePreviewEditText = (EditText)dialog.findViewById(R.id.message_edit_text_preview);
				
				final Spinner minTimeSpinnerCheckout = (Spinner)dialog.findViewById(R.id.min_time_spinner_checkout);	
				final Spinner conditionSpinnerCheckout = (Spinner)dialog.findViewById(R.id.condition_spinner_checkout);
				final Spinner actionSpinnerCheckout = (Spinner)dialog.findViewById(R.id.action_spinner_checkout);				
				
				final EditText messageEditTextCheckout = (EditText)dialog.findViewById(R.id.message_edit_text_checkout);
				final EditText messagePreviewEditTextCheckout = (EditText)dialog.findViewById(R.id.message_edit_text_preview_checkout);
				final CheckBox appendStatsCheckBoxCheckout = (CheckBox)dialog.findViewById(R.id.append_stats_checkbox_checkout);
				final CheckBox previewButtonCheckout = (CheckBox)dialog.findViewById(R.id.preview_button_checkout);
				final CustomImageButton addStatButtonCheckout = (CustomImageButton)dialog.findViewById(R.id.add_stat_variable_button_checkout);
				
				final TextView createdTextView = (TextView)dialog.findViewById(R.id.timer_created_textview);
				final TextView lastCheckinTextView = (TextView)dialog.findViewById(R.id.timer_last_checkin_textview);
				final TextView totalTextView = (TextView)dialog.findViewById(R.id.timer_total_textview);
				final TextView todayTextView = (TextView)dialog.findViewById(R.id.timer_today_textview);
				final TextView thisWeekTextView = (TextView)dialog.findViewById(R.id.timer_this_week_textview);
				final TextView thisMonthTextView = (TextView)dialog.findViewById(R.id.timer_this_month_textview);
				final TextView avgPerDayTextView = (TextView)dialog.findViewById(R.id.timer_avg_per_day_textview);
				final TextView avgPerWeekTextView = (TextView)dialog.findViewById(R.id.timer_avg_per_week_textview);
				final TextView avgPerMonthTextView = (TextView)dialog.findViewById(R.id.timer_avg_per_month_textview);
				final TextView checkinsTotalTextView = (TextView)dialog.findViewById(R.id.timer_checkins_total);
				final TextView checkinsDayTextView = (TextView)dialog.findViewById(R.id.timer_checkins_day);
				final TextView checkinsWeekTextView = (TextView)dialog.findViewById(R.id.timer_checkins_week);
				final TextView checkinsMonthTextView = (TextView)dialog.findViewById(R.id.timer_checkins_month);
				
				final CheckBox appendStatsCheckBox = (CheckBox)dialog.findViewById(R.id.append_stats_checkbox);
				final CheckBox previewButton = (CheckBox)dialog.findViewById(R.id.preview_button);
				final CustomImageButton addStatButton = (CustomImageButton)dialog.findViewById(R.id.add_stat_variable_button);
				
				final CustomImageButton leftButton = (CustomImageButton)dialog.findViewById(R.id.left_button);
				final CustomImageButton rightButton = (CustomImageButton)dialog.findViewById(R.id.right_button);					
				final CustomImageButton helpButton = (CustomImageButton)dialog.findViewById(R.id.help_button);
				
				// The left padding scales with screen density; for example, 5 × 1.5 = 7 px after
				// the int cast on a 1.5 density screen.
				addStatButton.setBitmaps(R.drawable.add_place_button, (int)(5*mScreenDensity), mIconPaddingTopBottomSmall);
				addStatButtonCheckout.setBitmaps(R.drawable.add_place_button, (int)(5*mScreenDensity), mIconPaddingTopBottomSmall);
				
				helpButton.setBitmaps(R.drawable.help_button, 0, mIconPaddingTopBottom);
					
				// The dialog opens on the first tab, always the check-in configuration.
				changeTab(tabs, tabTitles, titleTextView, 0, leftButton, rightButton);				
				
				final TextView targetTimeTextView = (TextView)dialog.findViewById(R.id.set_target_time_textview);
				final CustomImageButton targetTimeButton = (CustomImageButton)dialog.findViewById(R.id.set_target_time_button);
				
				final RadioGroup targetPeriodGroup = (RadioGroup)dialog.findViewById(R.id.target_period_group);
				final RadioButton targetPeriodWeekOption = (RadioButton)dialog.findViewById(R.id.week_option);
				final RadioButton targetPeriodMonthOption = (RadioButton)dialog.findViewById(R.id.month_option);
				
				final TextView excludedDaysTextView = (TextView)dialog.findViewById(R.id.set_days_textview);
				final CustomImageButton excludedDaysButton = (CustomImageButton)dialog.findViewById(R.id.set_days_button);
				
 				final TargetView targetView = (TargetView)dialog.findViewById(R.id.targetview);
				
				helpButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{						
						AlertDialog.Builder helpAdb = new AlertDialog.Builder(PlacesMapActivity.this);
						helpAdb.setIcon(R.drawable.icon);
						helpAdb.setTitle(s(R.string.lbl_help_checkin));
						String message = "";
						// The help text follows whichever layout is currently visible. If none is
						// visible, the message stays empty.
						if (configLayout.getVisibility() == View.VISIBLE)
						{
							message = s(R.string.desc_auto_checkin_screen);
						}
						else if (checkoutLayout.getVisibility() == View.VISIBLE)
						{
							message = s(R.string.desc_auto_checkout_screen);
						}
						else if (timeStatsLayout.getVisibility() == View.VISIBLE)
						{
							message = s(R.string.desc_stats_screen);
						}
						else if (targetLayout.getVisibility() == View.VISIBLE)
						{
							message = s(R.string.desc_targets_screen);							
						}
						helpAdb.setMessage(message);
						helpAdb.setPositiveButton(s(R.string.opt_continue), new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int arg1) 
			                {
			                	dialog.dismiss();
			                }
			            });
						
						AlertDialog reloginDialog = helpAdb.create();
						reloginDialog.setCancelable(false);

						// show() can throw when the activity window is gone. The exception is
						// swallowed and no help is shown.
						try 
						{
							reloginDialog.show();
						} 
						catch (Exception e) 
						{
							// For some reason the dialog is not shown, but it does not matter
						}												
					}					
				});
								
				// One "loading" entry keeps the spinner non-empty until loadPlaces replaces the
				// adapter. Selecting index 0 keeps the "> 1" guard in the listener from firing on
				// it.
				String[] spinnerLoadingArray = new String[1];
				spinnerLoadingArray[0] = s(R.string.lbl_loading);				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getApplicationContext(), R.layout.custom_spinner_item, spinnerLoadingArray);
                adapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
                placesSpinner.setAdapter(adapter);
                
                placesSpinner.setSelection(0);
				
				// Load nearby places including the place the zone is associated with (if such a place has previously been selected)
				loadPlaces(getApplicationContext(), mGeoTimerClicked, placesSpinner);
								
				placesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) 
					{						
						int spinnerSize = placesSpinner.getAdapter().getCount();
						
						// When places have loaded, the last spinner entry is an "add place" action
						// rather than a place. The size check keeps the lone "loading" placeholder
						// from being treated as that action.
						if (spinnerSize > 1 && arg2 == spinnerSize-1)
						{							
							// Show add place dialog
							
							boolean currentLocation = false;
							try
							{
								// Find distance between current location and zone
								float[] radiusMeters = new float[1];
								double lat1 = mGeoTimerService.mCurrentLocation.getLatitude();
								double lon1 = mGeoTimerService.mCurrentLocation.getLongitude();
								double lat2 = mGeoTimerClicked.mCenterLat;
								double lon2 = mGeoTimerClicked.mCenterLon;
								Location.distanceBetween(lat1, lon1, lat2, lon2, radiusMeters);
								
								// A zone centre within 150 m of the last known position counts as
								// the user's current location for the add-place dialog. For
								// example, 120 m counts as current and 200 m does not.
								if (radiusMeters[0] < 150)
								{
									currentLocation = true;	
								}
								else
								{
									currentLocation = false;
								}
							}
							catch (Exception e)
							{
								// If weird null pointers happen, we just assume the zone is not the user's current location
								currentLocation = false;
							}
							
							showAddPlaceDialog(currentLocation);
							
							// Jumps back to position 0 so the add-place entry never stays
							// selected. If it did, the dismiss handler would save it as no place.
							placesSpinner.setSelection(0);
						}						
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) 
					{
						// Unused
					}
				});
				
				// Values are delays in milliseconds; for example, 300000 = 5 × 60 × 1000 = five
				// minutes. The first entry is 1 rather than 0. The labels show ranges, e.g. "5-15
				// minutes" for the 300000 entry.
				final long[] minTimeArray = { 1, // ASAP
						300000L, // Five minutes
						900000L, // Fifteen minutes
						1800000L, // Half hour
						2700000L, // Forty-five minutes
						Long.MAX_VALUE // Never
						}; 

				String after = getString(R.string.kw_after);				
				String[] minTimeStrArray = new String[] { s(R.string.lbl_asap_after_arriving),
						after + " 5-15 " + getString(R.string.kw_minutes), 
						after + " 15-30 " + getString(R.string.kw_minutes), 
						after + " 30-45 " + getString(R.string.kw_minutes), 
						after + " 45-60 " + getString(R.string.kw_minutes), 
						getString(R.string.kw_never) 
						}; 
				
				ArrayAdapter<String> minTimeAdapter = new ArrayAdapter<String>(
						this.getApplicationContext(), 
						R.layout.custom_spinner_item, 
						minTimeStrArray);
				minTimeAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				minTimeSpinner.setAdapter(minTimeAdapter);				
				// Index 1, five minutes, is shown when the stored delay matches no entry.
				minTimeSpinner.setSelection(1);
				for (int i=0; i<minTimeArray.length; i++)
				{
					if (mGeoTimerClicked.minTimeBeforeCheckin == minTimeArray[i])
					{
						minTimeSpinner.setSelection(i);						
					}
				}
				
				// A disabled zone always shows the last entry, "never", whatever delay is stored.
				// Saving keeps it disabled because 1045 derives enabled from this choice.
				if (mGeoTimerClicked.getEnabled() == false)
				{
					// A disabled zone is shown as never checking in
					minTimeSpinner.setSelection(minTimeArray.length-1);
				}
				
				// Re-check-in delays in milliseconds; for example, 43200000 = 12 × 3600000 =
				// twelve hours. The order must match recheckinTimeStrArray.
				final long[] recheckinTimeArray = { 
						3600000L, // One hour
						7200000L, // Two hours
						10800000L, // Three hours
						21600000L, // Six hours
						43200000L, // Twelve hours
						64800000L, // Eighteen hours
						86400000L, // One day
						Long.MAX_VALUE // Never
						}; 
				
				String[] recheckinTimeStrArray = new String[] {
						after + " 1 " + getString(R.string.kw_hour), 
						after + " 2 " + getString(R.string.kw_hours), 
						after + " 3 " + getString(R.string.kw_hours),
						after + " 6 " + getString(R.string.kw_hours), 
						after + " 12 " + getString(R.string.kw_hours),
						after + " 18 " + getString(R.string.kw_hours),
						after + " 24 " + getString(R.string.kw_hours), 
						getString(R.string.kw_never)
						}; 
																		
				ArrayAdapter<String> recheckinTimeAdapter = new ArrayAdapter<String>(
						this.getApplicationContext(), 
						R.layout.custom_spinner_item, 
						recheckinTimeStrArray);
				recheckinTimeAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				recheckinSpinner.setAdapter(recheckinTimeAdapter);
				// Index 4, twelve hours, is the fallback when the stored value matches no entry.
				recheckinSpinner.setSelection(4);
				for (int i=0; i<recheckinTimeArray.length; i++)
				{
					if (mGeoTimerClicked.minTimeBeforeRecheckin == recheckinTimeArray[i])
					{
						recheckinSpinner.setSelection(i);						
					}
				}
				
				if (mGeoTimerClicked.mMessage != null)
				{
					messageEditText.setText(mGeoTimerClicked.mMessage);
				}				
						
				// With custom time stats on, the append-stats checkbox is hidden and the add-stat
				// button shown instead. Both the check-in and checkout tabs follow this one
				// setting.
				SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
				final boolean customTimeStats = settings.getBoolean("prefs_key_custom_time_stats", false);
				
				appendStatsCheckBox.setVisibility(customTimeStats ? View.GONE : View.VISIBLE);
				
				appendStatsCheckBox.setChecked(mGeoTimerClicked.mAppendTimeStats);
				
				appendStatsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{
						mGeoTimerClicked.mAppendTimeStats = isChecked;
						
						// The zone's message is refreshed from the edit field whenever
						// append-stats is toggled, not only on dismiss.
						mGeoTimerClicked.mMessage = messageEditText.getText().toString();
						if (isChecked)
						{							
							previewButton.setVisibility(View.VISIBLE);
							updatePreview(messageEditText, messagePreviewEditText, placesSpinner, false, previewButton.isChecked());
						}
						else
						{
							previewButton.setVisibility(View.GONE);
							updatePreview(messageEditText, messagePreviewEditText, placesSpinner, false, false);							
						}
					}					
				});
				
				messageEditText.addTextChangedListener(new TextWatcher() 
				{					
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) 
					{
						// Unused
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) 
					{
						// Unused						
					}
					
					@Override
					public void afterTextChanged(Editable s) 
					{
						// The preview is shown only when the preview box is ticked and either
						// custom stats or append-stats applies. This is the same rule used on
						// first display.
						boolean z1 = customTimeStats && previewButton.isChecked();
						boolean z2 = appendStatsCheckBox.isChecked() && previewButton.isChecked();
						boolean previewShown = z1 || z2;
						updatePreview(messageEditText, messagePreviewEditText, placesSpinner, false, previewShown);						
					}
				});
				
				boolean showPreview = false;
				// This condition reduces to customTimeStats or the zone's append flag.
				if (customTimeStats || (!customTimeStats && mGeoTimerClicked.mAppendTimeStats))
				{
					showPreview = true;
				}
				if (showPreview)
				{					
					previewButton.setVisibility(View.VISIBLE);
				}
				else
				{
					previewButton.setVisibility(View.GONE);
				}
				// The first preview call always passes false, so the preview starts hidden even if
				// the preview box is visible.
				updatePreview(messageEditText, messagePreviewEditText, placesSpinner, false, false);				
				
				previewButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{						
						updatePreview(messageEditText, messagePreviewEditText, placesSpinner, false, isChecked);						
					}					
				});
				
				// The add-stat button exists only in custom-stats mode, the reverse of the append
				// checkbox at 457.
				addStatButton.setVisibility(customTimeStats ? View.VISIBLE : View.GONE);
				
				addStatButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						addStatVariable(messageEditText, previewButton, mGeoTimerClicked);
						if (messagePreviewEditText.getVisibility() == View.VISIBLE)
						{
							updatePreview(messageEditText, messagePreviewEditText, placesSpinner, false, true);
						}
					}
				});
											
				// Checkout tab:				
				
				final long[] minTimeArrayCheckout = { 
						1, // ASAP
						300000L, // Five minutes
						900000L, // Fifteen minutes
						1800000L, // Half hour
						2700000L, // Forty-five minutes
						Long.MAX_VALUE // Never
						}; 
				
				String[] minTimeStrArrayCheckout = new String[] { 
						getString(R.string.lbl_asap_after_leaving),
						after + " 5-15 " + getString(R.string.kw_minutes), 
						after + " 15-30 " + getString(R.string.kw_minutes), 
						after + " 30-45 " + getString(R.string.kw_minutes), 
						after + " 45-60 " + getString(R.string.kw_minutes), 
						getString(R.string.kw_never) 
						}; 
				
				ArrayAdapter<String> minTimeAdapterCheckout = new ArrayAdapter<String>(
						this.getApplicationContext(), 
						R.layout.custom_spinner_item, 
						minTimeStrArrayCheckout);
				minTimeAdapterCheckout.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				minTimeSpinnerCheckout.setAdapter(minTimeAdapterCheckout);				
				
				// The fallback for checkout is index 5, "never", so an unknown stored value
				// disables automatic checkout in the UI.
				minTimeSpinnerCheckout.setSelection(5);
				for (int i=0; i<minTimeArray.length; i++)
				{
					if (mGeoTimerClicked.mMinTimeAwayBeforeCheckout == minTimeArrayCheckout[i])
					{
						minTimeSpinnerCheckout.setSelection(i);						
					}
				}
				
				minTimeSpinnerCheckout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) 
					{
						// The last entry, "never", needs no permission. Any other checkout delay
						// requires the publish permission, checked below.
						if (arg2 == minTimeSpinnerCheckout.getCount()-1)
						{
							// Never checkout, do nothing (no permissions needed)
						}
						else
						{
							final SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
							boolean havePublishStreamPermission = settings.getBoolean("prefs_key_have_publish_stream", false);									
							
							if (!havePublishStreamPermission)
							{
								AlertDialog.Builder reloginAdb = new AlertDialog.Builder(PlacesMapActivity.this);
								reloginAdb.setIcon(R.drawable.icon);
								reloginAdb.setTitle(s(R.string.lbl_permission_needed));
								reloginAdb.setMessage(s(R.string.desc_permission_needed_post));
								reloginAdb.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
					            {
					                @Override
					                public void onClick(DialogInterface dialog, int arg1) 
					                {                	
					                	// Request stream_publish permission
					                	SharedPreferences.Editor editor = settings.edit();
					    				// Sets a preference flag and starts a login. The toast
					    				// asks the user to log out and in again, presumably so the
					    				// publish permission is requested.
					    				editor.putBoolean("prefs_key_request_publish_stream", true);
					    				editor.commit();
					    				initLogin();
					    				
					    				try
										{
											// Tell the user to log in again
											Toast toast = Toast.makeText(getApplicationContext(), s(R.string.toast_logout_login), Toast.LENGTH_LONG);
											toast.show();
										} 
										catch (Exception e) 
										{
											// App window is not visible --> no Toast
										}
					    				
					    				// Falls back to "never" until the permission has been
					    				// granted, on either answer.
					    				minTimeSpinnerCheckout.setSelection(minTimeSpinnerCheckout.getCount()-1);
					                }
					            });
								reloginAdb.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
					            {
					                @Override
					                public void onClick(DialogInterface dialog, int arg1) 
					                {                	
					                	minTimeSpinnerCheckout.setSelection(minTimeSpinnerCheckout.getCount()-1);
					                }
					            });								
								Dialog reloginDialog = reloginAdb.create();
								reloginDialog.setCancelable(false);

								try 
								{
									reloginDialog.show();
								} 
								catch (Exception e) 
								{
									// For some reason the dialog is not shown, but it does not matter
								}
							}													
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) 
					{						
					}
				});				
				
				// Index 0 holds Long.MAX_VALUE and means "only when checked in" rather than a
				// duration. The remaining entries are minutes or hours inside the zone, in
				// milliseconds; for example, 600000 = ten minutes.
				final long[] checkoutConditionArray = { 
						Long.MAX_VALUE, // Checked in
						600000L, // Ten minutes
						1800000L, // Half hour
						3600000L, // One hour
						7200000L, // Two hours
						10800000L, // Three hours
						21600000L, // Six hours
						43200000L, // Twelve hours
						}; 
				
				String[] checkoutConditionStrArray = new String[] { 
						getString(R.string.lbl_checked_in), 
						"10" + " " + getString(R.string.kw_minutes) + " " + getString(R.string.kw_in_zone),
						"30" + " " + getString(R.string.kw_minutes) + " " + getString(R.string.kw_in_zone),
						"1" + " " + getString(R.string.kw_hour) + " " + getString(R.string.kw_in_zone),
						"2" + " " + getString(R.string.kw_hours) + " " + getString(R.string.kw_in_zone),
						"3" + " " + getString(R.string.kw_hours) + " " + getString(R.string.kw_in_zone),
						"6" + " " + getString(R.string.kw_hours) + " " + getString(R.string.kw_in_zone),
						"12" + " " + getString(R.string.kw_hours) + " " + getString(R.string.kw_in_zone),
						}; 
				
				ArrayAdapter<String> checkoutConditionAdapter = new ArrayAdapter<String>(
						this.getApplicationContext(), 
						R.layout.custom_spinner_item, 
						checkoutConditionStrArray);
				checkoutConditionAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				conditionSpinnerCheckout.setAdapter(checkoutConditionAdapter);				
				
				// Index 0, "checked in", is the fallback when the stored condition matches no
				// entry.
				conditionSpinnerCheckout.setSelection(0);
				for (int i=0; i<checkoutConditionArray.length; i++)
				{
					if (mGeoTimerClicked.mMinTimeInsideBeforeCheckout == checkoutConditionArray[i])
					{
						conditionSpinnerCheckout.setSelection(i);						
					}
				}
				
				String[] checkoutActionStrArray = new String[] { 						 
						getString(R.string.lbl_delete_checkin), 
						getString(R.string.lbl_post_message),
						getString(R.string.lbl_delete_and_post),						
					}; 
				
				ArrayAdapter<String> checkoutActionAdapter = new ArrayAdapter<String>(
						this.getApplicationContext(), 
						R.layout.custom_spinner_item, 
						checkoutActionStrArray);
				checkoutActionAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				actionSpinnerCheckout.setAdapter(checkoutActionAdapter);				
				
				// The action spinner encodes two flags. Index 0 is delete only. Index 1 is post
				// only. Index 2 leaves both flags false and means delete and post.
				if (mGeoTimerClicked.mOnlyDeleteCheckinOnCheckout)
				{
					actionSpinnerCheckout.setSelection(0);
				}
				else if (mGeoTimerClicked.mOnlyPostMessageOnCheckout)
				{
					actionSpinnerCheckout.setSelection(1);
				}
				else // delete and post
				{
					actionSpinnerCheckout.setSelection(2);
				}
				
				actionSpinnerCheckout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) 
					{
						// Deleting the check-in needs no publish permission, so index 0 is applied
						// immediately.
						if(arg2 == 0)
						{
							// Only delete the checkin on checkout
							mGeoTimerClicked.mOnlyPostMessageOnCheckout = false;							
							mGeoTimerClicked.mOnlyDeleteCheckinOnCheckout = true;
						}
						else // post only/post and delete
						{
							final SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
							boolean havePublishStreamPermission = settings.getBoolean("prefs_key_have_publish_stream", false);
							
							// Without the publish permission the flags are left unchanged. Both
							// answers of the prompt move the spinner back to index 0, which
							// re-enters this listener and stores delete-only.
							if (havePublishStreamPermission)
							{
								if(arg2 == 1)
								{
									mGeoTimerClicked.mOnlyDeleteCheckinOnCheckout = false;
									mGeoTimerClicked.mOnlyPostMessageOnCheckout = true;
								}
								else // post and delete
								{
									mGeoTimerClicked.mOnlyDeleteCheckinOnCheckout = false;
									mGeoTimerClicked.mOnlyPostMessageOnCheckout = false;
								}
							}
							else
							{
								AlertDialog.Builder reloginAdb = new AlertDialog.Builder(PlacesMapActivity.this);
								reloginAdb.setIcon(R.drawable.icon);
								reloginAdb.setTitle(s(R.string.lbl_permission_needed));
								reloginAdb.setMessage(s(R.string.desc_permission_needed_post));
								reloginAdb.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
					            {
					                @Override
					                public void onClick(DialogInterface dialog, int arg1) 
					                {                	
					                	// Request stream_publish permission
					                	SharedPreferences.Editor editor = settings.edit();
					    				editor.putBoolean("prefs_key_request_publish_stream", true);
					    				editor.commit();
					    				initLogin();
					    				
					    				try
										{
											// Tell the user to log in again
											Toast toast = Toast.makeText(getApplicationContext(), s(R.string.toast_logout_login), Toast.LENGTH_LONG);
											toast.show();
										} 
										catch (Exception e) 
										{
											// App window is not visible --> no Toast
										}					    				
					    				
					    				// Default to only delete checkin
										actionSpinnerCheckout.setSelection(0);
					                }
					            });
								reloginAdb.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
					            {
					                @Override
					                public void onClick(DialogInterface dialog, int arg1) 
					                {             
					                	// Default to only delete checkin
										actionSpinnerCheckout.setSelection(0);
					                }
					            });								
								Dialog reloginDialog = reloginAdb.create();
								reloginDialog.setCancelable(false);

								try 
								{
									reloginDialog.show();
								} 
								catch (Exception e) 
								{
									// For some reason the dialog is not shown, but it does not matter
								}
							}
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) 
					{						
					}
				});
				
				if (mGeoTimerClicked.mMessageCheckout != null)
				{
					messageEditTextCheckout.setText(mGeoTimerClicked.mMessageCheckout);
				}
				
				appendStatsCheckBoxCheckout.setVisibility(customTimeStats ? View.GONE : View.VISIBLE);
				
				appendStatsCheckBoxCheckout.setChecked(mGeoTimerClicked.mAppendTimeStatsCheckout);
				
				appendStatsCheckBoxCheckout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{
						mGeoTimerClicked.mAppendTimeStatsCheckout = isChecked;
						
						mGeoTimerClicked.mMessageCheckout = messageEditTextCheckout.getText().toString();
						
						if (isChecked)
						{
							previewButtonCheckout.setVisibility(View.VISIBLE);
							updatePreview(messageEditTextCheckout, messagePreviewEditTextCheckout, placesSpinner, true, previewButtonCheckout.isChecked());
						}
						else
						{
							// Unticking append-stats on the checkout tab makes the preview box
							// INVISIBLE, so it keeps its space. The check-in tab uses GONE at 477.
							previewButtonCheckout.setVisibility(View.INVISIBLE);
							updatePreview(messageEditTextCheckout, messagePreviewEditTextCheckout, placesSpinner, true, false);							
						}
					}					
				});
				
				messageEditTextCheckout.addTextChangedListener(new TextWatcher() 
				{					
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) 
					{
						// Unused
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) 
					{
						// Unused						
					}
					
					@Override
					public void afterTextChanged(Editable s) 
					{
						boolean z1 = customTimeStats && previewButtonCheckout.isChecked();
						boolean z2 = appendStatsCheckBoxCheckout.isChecked() && previewButtonCheckout.isChecked();
						boolean previewShown = z1 || z2; 
						updatePreview(messageEditTextCheckout, messagePreviewEditTextCheckout, placesSpinner, true, previewShown);						
					}
				});
				
				// Same visibility rule as the check-in tab: custom stats, or this zone's checkout
				// append flag.
				if (customTimeStats || (!customTimeStats && mGeoTimerClicked.mAppendTimeStatsCheckout))
				{
					previewButtonCheckout.setVisibility(View.VISIBLE);
				}
				else
				{
					previewButtonCheckout.setVisibility(View.GONE);
				}
				updatePreview(messageEditTextCheckout, messagePreviewEditTextCheckout, placesSpinner, true, false);				
				
				previewButtonCheckout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) 
					{						
						updatePreview(messageEditTextCheckout, messagePreviewEditTextCheckout, placesSpinner, true, isChecked);						
					}					
				});
				
				addStatButtonCheckout.setVisibility(customTimeStats ? View.VISIBLE : View.GONE);
				
				addStatButtonCheckout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						addStatVariable(messageEditTextCheckout, previewButton, mGeoTimerClicked);
						if (messagePreviewEditTextCheckout.getVisibility() == View.VISIBLE)
						{
							updatePreview(messageEditTextCheckout, messagePreviewEditTextCheckout, placesSpinner, true, true);
						}
					}
				});
				
				long timeCreated = mGeoTimerClicked.mTimeCreated;
								
				// Time created/active:
				{
					// Relative span strings such as "3 days ago" are computed once when the dialog
					// is built, not refreshed while it stays open.
					String createdStr = (String)DateUtils.getRelativeTimeSpanString(getApplicationContext(), timeCreated, false);
					createdTextView.setText(createdStr);
				}
				
				// Time last checked in
				{
					long lastTimeCheckedIn = mGeoTimerClicked.mLastCheckinTime;
					// A last check-in time of 0 means the zone has never checked in, so "n/a" is
					// shown instead of a relative time.
					if (mGeoTimerClicked.mLastCheckinTime == 0)
					{
						lastCheckinTextView.setText("n/a");
					}
					else
					{
						String lastCheckinStr = (String)DateUtils.getRelativeTimeSpanString(getApplicationContext(), lastTimeCheckedIn, false);
						lastCheckinTextView.setText(lastCheckinStr);
					}
				}
				// Total time recorded:				
				long totalTimeRecorded = mGeoTimerClicked.getTime();
				String totalStr = formatElapsedTime(totalTimeRecorded, getApplicationContext());					
				totalTextView.setText(totalStr);
				// Time recorded today
				{					
					String todayStr = formatElapsedTime(mGeoTimerClicked.getTimeToday(), getApplicationContext());					
					todayTextView.setText(todayStr);
				}
				// Time recorded this week
				{					
					String thisWeekStr = formatElapsedTime(mGeoTimerClicked.getTimeThisWeek(), getApplicationContext());					
					thisWeekTextView.setText(thisWeekStr);
				}
				// Time recorded this month
				{					
					String thisMonthStr = formatElapsedTime(mGeoTimerClicked.getTimeThisMonth(), getApplicationContext());					
					thisMonthTextView.setText(thisMonthStr);
				}
				// Average time per day/week/month
				float totalTimeActive = System.currentTimeMillis() - timeCreated;				
				// 86400000 ms per day, 604800000 per week and 2592000000 per 30-day month. For
				// example, 10 days active gives 10 days, about 1.43 weeks and about 0.33 months.
				float totalDaysActive = totalTimeActive / 86400000f;
				float totalWeeksActive = totalTimeActive / 604800000f;
				// A month is counted as 30 days
				float totalMonthsActive = totalTimeActive / 2592000000f;
				
				String notAvailableStr = s(R.string.lbl_not_available);
				
				{					
					String avgTimePerDayStr = notAvailableStr;
					// An average is shown only after at least one full period. With 10 hours
					// recorded over 5 days the daily average is 2 hours, while week and month stay
					// "n/a".
					if (totalDaysActive >= 1)
					{	
						long avgPerDay = (long)(totalTimeRecorded / totalDaysActive);						
						avgTimePerDayStr = formatElapsedTime(avgPerDay, getApplicationContext());
					}				
					avgPerDayTextView.setText(avgTimePerDayStr);
				}
				{
					String avgTimePerWeekStr = notAvailableStr;
					if (totalWeeksActive >= 1)
					{
						long avgPerWeek = (long)(totalTimeRecorded / totalWeeksActive);						
						avgTimePerWeekStr = formatElapsedTime(avgPerWeek, getApplicationContext());
					}
					avgPerWeekTextView.setText(avgTimePerWeekStr);
				}
				{
					String avgTimePerMonthStr = notAvailableStr;
					if (totalMonthsActive >= 1)
					{
						long avgPerMonth = (long)(totalTimeRecorded / totalMonthsActive);						
						avgTimePerMonthStr = formatElapsedTime(avgPerMonth, getApplicationContext());
					}
					avgPerMonthTextView.setText(avgTimePerMonthStr);
				}
				
				{
					// Number of total check-ins
					checkinsTotalTextView.setText(Integer.toString(mGeoTimerClicked.mNumCheckins));
				}
				
				{
					// Number of check-ins today
					checkinsDayTextView.setText(Integer.toString(mGeoTimerClicked.mNumCheckinsDay));
				}
				
				{
					// Number of check-ins this week
					checkinsWeekTextView.setText(Integer.toString(mGeoTimerClicked.mNumCheckinsWeek));
				}
				
				{
					// Number of check-ins this month
					checkinsMonthTextView.setText(Integer.toString(mGeoTimerClicked.mNumCheckinsMonth));
				}

				rightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						// The target tab is last, so it can only be entered by moving right. The
						// graph is refreshed at that moment.
						changeTab(tabs, tabTitles, titleTextView, 1, leftButton, rightButton);
						if (targetLayout.getVisibility() == View.VISIBLE)
						{
							updateTargetGraph(mGeoTimerClicked, targetView);
						}
					}
				});
				leftButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) 
					{
						changeTab(tabs, tabTitles, titleTextView, -1, leftButton, rightButton);
					}
				});
				
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						// Activity caches managed dialogs by id. Removing id 0 here makes the next
						// showDialog(0) rebuild the dialog against whichever zone is then in
						// mGeoTimerClicked, instead of reusing views bound to this one.
						removeDialog(0);
						mDialogShowing = false;
						mZoneDialog = null;
						// Listeners in this dialog read the mGeoTimerClicked field at event time
						// rather than a captured local. If the field changes while the dialog is
						// open, edits and this save go to the new zone.
						if (mGeoTimerClicked != null)
						{
							// First, save place for zone:							
							if (mGeoTimerClicked.mPlaceList != null && mGeoTimerClicked.mPlaceList.size() > 0)
							{
								// Spinner position 0 does not map to a place, so positions are
								// shifted down by one into mPlaceList. A result outside the list,
								// such as position 0 or the trailing add-place entry, clears the
								// zone's selected place instead of keeping a stale one.
								int selectedIndex = placesSpinner.getSelectedItemPosition()-1;
								if (selectedIndex >= 0 && selectedIndex < mGeoTimerClicked.mPlaceList.size())
								{
									Place place = mGeoTimerClicked.mPlaceList.get(selectedIndex);
									mGeoTimerClicked.mSelectedPlace = place;
								}
								else
								{
									mGeoTimerClicked.mSelectedPlace = null;
								}																
							}
							// Each array is indexed by its spinner's position, so every value
							// array must keep the same length and order as its label array. A
							// stored value that matches no entry is saved back as the spinner's
							// default index.
							mGeoTimerClicked.minTimeBeforeCheckin = minTimeArray[minTimeSpinner.getSelectedItemPosition()];
							mGeoTimerClicked.minTimeBeforeRecheckin = recheckinTimeArray[recheckinSpinner.getSelectedItemPosition()];
							mGeoTimerClicked.mMessage = messageEditText.getText().toString();
							// Long.MAX_VALUE, the "never" entry, is the only value that disables
							// the zone. Every other check-in delay leaves it enabled.
							mGeoTimerClicked.setEnabled(mGeoTimerClicked.minTimeBeforeCheckin != Long.MAX_VALUE);
							mGeoTimerClicked.mMinTimeAwayBeforeCheckout = minTimeArrayCheckout[minTimeSpinnerCheckout.getSelectedItemPosition()];
							mGeoTimerClicked.mMinTimeInsideBeforeCheckout = checkoutConditionArray[conditionSpinnerCheckout.getSelectedItemPosition()];
							// Position 0 of the condition spinner is the "checked in" entry, which
							// also turns on the check-in requirement for checkout.
							if (conditionSpinnerCheckout.getSelectedItemPosition() == 0) // Require checkin
							{
								mGeoTimerClicked.mRequireCheckinForCheckout = true;
							}
							mGeoTimerClicked.mMessageCheckout = messageEditTextCheckout.getText().toString();
							mGeoTimerService.timerSettingsChanged();
						}						
					}
				});
							
				// Target time in milliseconds from hours and minutes; for example, 2 h 30 min
				// gives (120 + 30) × 60 × 1000 = 9000000.
				long targetTimeMillis = (mGeoTimerClicked.mTargetHours * 60 + mGeoTimerClicked.mTargetMins) * 60 * 1000;				
				targetTimeTextView.setText(formatElapsedTime(targetTimeMillis, getApplicationContext()));
								
				targetTimeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{		
						Dialog timeDialog = new Dialog(PlacesMapActivity.this, R.style.PopUpDialogTheme);
						timeDialog.setContentView(R.layout.target_time_chooser_dialog);
						
						final NumberPicker hoursNumberPicker = (NumberPicker)timeDialog.findViewById(R.id.hours_number_picker);
						// Hours range from 0 to 1000 and minutes from 0 to 60. The values are
						// written back to the zone when the picker dialog is dismissed, however it
						// is closed.
						hoursNumberPicker.setRange(0, 1000);
						hoursNumberPicker.setEnabled(true);
						hoursNumberPicker.setCurrent(mGeoTimerClicked.mTargetHours);
						
						final NumberPicker minutesNumberPicker = (NumberPicker)timeDialog.findViewById(R.id.minutes_number_picker);
						minutesNumberPicker.setRange(0, 60);
						minutesNumberPicker.setEnabled(true);
						minutesNumberPicker.setCurrent(mGeoTimerClicked.mTargetMins);
						
						timeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) 
							{
								mGeoTimerClicked.mTargetHours = hoursNumberPicker.getCurrent();
								mGeoTimerClicked.mTargetMins = minutesNumberPicker.getCurrent();
								
								long targetTimeMillis = (mGeoTimerClicked.mTargetHours * 60 + mGeoTimerClicked.mTargetMins) * 60 * 1000;
								targetTimeTextView.setText(formatElapsedTime(targetTimeMillis, getApplicationContext()));
								
								// The label and the target graph are recomputed after every change
								// of target time.
								updateTargetGraph(mGeoTimerClicked, targetView);
							}
						});
																		
						try 
						{
							timeDialog.show();
						} 
						catch (Exception e) 
						{
							// For some reason the dialog is not shown, but it does not matter
						}
						
					}
				});
				
				excludedDaysTextView.setText(mGeoTimerClicked.formatExcludedDays(getApplicationContext()));
				
				excludedDaysButton.setOnClickListener(new View.OnClickListener() {
										
					@Override
					public void onClick(View v) 
					{
						Dialog exDaysDialog = new Dialog(PlacesMapActivity.this, R.style.PopUpDialogTheme);
						exDaysDialog.setContentView(R.layout.tag_friends_dialog);
	
						final ListView exDaysListView = (ListView)exDaysDialog.findViewById(R.id.tagged_friends_listview);
											
						ArrayAdapter<String> exDaysAdapter = new ArrayAdapter<String>(
									PlacesMapActivity.this,
									R.layout.custom_simple_list_item_multiple_choice, 
									CheckinZone.getDayNames(getApplicationContext()));							
		
						exDaysListView.setAdapter(exDaysAdapter);
						exDaysListView.setItemsCanFocus(false);
						exDaysListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
						exDaysListView.setFastScrollEnabled(true);
														
						// Existing excluded days are pre-ticked. A null array leaves every day
						// unticked.
						if (mGeoTimerClicked.mExcludedDays != null)
						{
							for (int i=0; i<mGeoTimerClicked.mExcludedDays.length; i++)
							{
								if (mGeoTimerClicked.mExcludedDays[i] == true)
								{
									exDaysListView.setItemChecked(i, true);
								}
							}
						}

						exDaysDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
						{						
							@Override
							public void onDismiss(DialogInterface dialog) 
							{
								try 
								{								
									// Positions are read back by day index, so mExcludedDays must
									// be indexed in the same order as getDayNames. Unticked
									// positions read as false.
									SparseBooleanArray checkedPositions = exDaysListView.getCheckedItemPositions();
									for (int i=0; i<CheckinZone.getDayNames(getApplicationContext()).length; i++)
									{
										mGeoTimerClicked.mExcludedDays[i] = checkedPositions.get(i);
									}
								} 
								catch (Exception e) 
								{								
								}
								
								excludedDaysTextView.setText(mGeoTimerClicked.formatExcludedDays(getApplicationContext()));
								
								updateTargetGraph(mGeoTimerClicked, targetView);
							}
						});
																		
						try 
						{
							exDaysDialog.show();
						} 
						catch (Exception e) 
						{
							// For some reason the dialog is not shown, but it does not matter
						}
						
					}
				});
				
				// Weekly and monthly targets are mutually exclusive. The zone stores only the
				// weekly flag, and monthly is its negation.
				targetPeriodWeekOption.setChecked(mGeoTimerClicked.mTargetWeekly);
				targetPeriodMonthOption.setChecked(!mGeoTimerClicked.mTargetWeekly);
				targetPeriodGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) 
					{	
						try
						{
							mGeoTimerClicked.mTargetWeekly = targetPeriodWeekOption.isChecked();
							updateTargetGraph(mGeoTimerClicked, targetView);
						}
						catch (Exception e)
						{						
							String err = "[" + AutoCheckinService.mTrackingNumber + "/" + Build.VERSION.SDK_INT + "] Error updating target: " + e.getMessage();
							FlurryAgent.onError("default", err, PlacesMapActivity.class.getName());
						}					
						
					}
				});				
				
				dialog.setCancelable(true);
				mZoneDialog = dialog;
			}
			break;
			// Display list of nearby geo-timers
			case 1:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(getString(R.string.lbl_zones) + "        ");
				adb.setIcon(R.drawable.icon);
								
				if (mPotentialGeoTimersClicked.size() != 0)
				{				
					// Labels are built in list order so that `which` in the click handler indexes
					// mPotentialGeoTimersClicked directly. Zones without a selected place show a
					// "no place selected" label.
					CharSequence[] items = new CharSequence[mPotentialGeoTimersClicked.size()];
					
					int i = 0;					
					Iterator<CheckinZone> iter = mPotentialGeoTimersClicked.iterator();							

					while(iter.hasNext())
					{
						CheckinZone p = iter.next();
						items[i] = (p.mSelectedPlace != null) ? p.mSelectedPlace.mName : s(R.string.lbl_no_place_selected);			
						i++;		    	
					}
					
					ListAdapter zoneAdapter = new ArrayAdapter<CharSequence>(this, R.layout.custom_spinner_item_dropdown, items);
					
					// Put list into the alert dialog
					adb.setAdapter(zoneAdapter, new DialogInterface.OnClickListener()
			        {
			            @Override
			            public void onClick(DialogInterface dialog, int which) 
			            {
			            	// The picked zone becomes the current one before showGeoTimer runs,
			            	// because zone dialogs read mGeoTimerClicked.
			            	mGeoTimerClicked = mPotentialGeoTimersClicked.get(which);
			            	
			            	showGeoTimer(mGeoTimerClicked);			            		
			            	
			            	dialog.dismiss();
			            }	            
			        });
				}
				else
				{
					adb.setMessage(getString(R.string.desc_zones));
					adb.setPositiveButton(getString(R.string.opt_continue), new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int arg1) 
		                {
		                	dialog.dismiss();
		                }
		            });
				}
				
				Dialog zonesDialog = adb.create();
				
				zonesDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						// Removed on dismiss so the next showing is rebuilt from the current
						// candidate list.
						removeDialog(1);
						
						mDialogShowing = false;
					}
				});
				
				dialog = zonesDialog;
			}
			break;
			// Query user with regards to deletion of geo-timer
			case 2:
			{
				AlertDialog.Builder adb0 = new AlertDialog.Builder(this);
				adb0.setIcon(R.drawable.icon);
				adb0.setTitle(s(R.string.lbl_confirm_zone_deletion));
				adb0.setMessage(s(R.string.desc_confirm_zone_deletion));
				adb0.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	// The zone is removed from the service's list and the service is told that
	                	// settings changed. The confirm dialog is cached and reused, since it
	                	// shows nothing zone-specific.
	                	mGeoTimerService.mZones.remove(mGeoTimerClicked);
	                	mGeoTimerService.timerSettingsChanged();
	                	dialog.dismiss();
	                }
	            });
				adb0.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                }
	            });
				
				Dialog confirmDialog = adb0.create();
				
				confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						mDialogShowing = false;						
					}
				});
				
				dialog = confirmDialog;
			}
			break;
			// Query user with regards to reset of geo-timer
			case 7:
			{
				AlertDialog.Builder adb0 = new AlertDialog.Builder(this);
				adb0.setIcon(R.drawable.icon);
				adb0.setTitle(s(R.string.lbl_confirm_zone_reset));
				adb0.setMessage(s(R.string.desc_zone_reset));
				adb0.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	// Reset works on mGeoTimerClicked as it stands when Yes is pressed.
	                	mGeoTimerClicked.reset();
	                	mGeoTimerService.timerSettingsChanged();	                	
	                	dialog.dismiss();
	                }
	            });
				adb0.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                }
	            });
				
				Dialog confirmDialog = adb0.create();
				
				confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						mDialogShowing = false;						
					}
				});
				
				dialog = confirmDialog;
			}
			break;
			case 9:
			{
				// The flag set at the top of this method is cleared straight away, so the terms
				// dialog is not counted as an open dialog.
				mDialogShowing = false;
				
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				adb.setTitle(s(R.string.lbl_terms_of_use));
				String termsMessage = s(R.string.desc_terms_of_use_limited);

				adb.setMessage(termsMessage);
				adb.setPositiveButton(s(R.string.opt_accept), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();
	                	
	                	// Accepting the terms also marks the beta-complete dialog as already
	                	// shown. Users who accept here never see dialog 28.
	                	SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    				SharedPreferences.Editor editor = settings.edit();
	    				
	    				editor.putBoolean("prefs_key_disclaimer_not_shown", false);
	    				editor.putBoolean("prefs_key_is_beta_user", false);
	    				editor.putBoolean("prefs_key_have_shown_beta_complete_dialog", true);	    					    				
	    				editor.putBoolean("prefs_key_offer_ad_free_on_rating", false);
	    				editor.putBoolean("prefs_key_new_default_stats", true);
	    				    				
	    				// Only year, month, day and hour are set. Minutes, seconds and
	    				// milliseconds keep the current time's values.
	    				Calendar cal = Calendar.getInstance();
	    				cal.set(Calendar.YEAR, 2011);
		    			cal.set(Calendar.MONTH, Calendar.OCTOBER);
		    			cal.set(Calendar.DAY_OF_MONTH, 14);
		    			cal.set(Calendar.HOUR_OF_DAY, 23);
		    			
	    				// Before the deadline, enable promotion outside the US, or in the US during weekends
		    			Calendar cal2 = Calendar.getInstance();
		    			boolean isWeekend = false;
		    			int day = cal2.get(Calendar.DAY_OF_WEEK);
		    			if (day == Calendar.SATURDAY || day == Calendar.SUNDAY)
		    			{
		    				isWeekend = true;
		    			}
		    			// Only a default locale exactly equal to en_US counts. Other English
		    			// locales are treated as outside the US.
		    			boolean coolLocation = Locale.getDefault().equals(Locale.US);		    			

	    				// The promotion preference is switched on only before the deadline, and
	    				// then only outside en_US or at weekends. Otherwise the key is left unset.
	    				if (System.currentTimeMillis() < cal.getTimeInMillis() && (!coolLocation || isWeekend))
	    				{
		    				editor.putBoolean("prefs_key_allow_promotion_in_checkin", true);
	    				}

	    				editor.putBoolean("prefs_key_checked_in", false);

	    				editor.commit();	    				
	    			
	                	FlurryAgent.onEvent("User accepted Terms of Use.");
	                }
	            });
				adb.setNeutralButton(s(R.string.opt_view), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();	                	
	                	// "View" opens the full terms, id 20, whose Continue button re-opens this
	                	// dialog. The user can move between them until they accept or decline.
	                	PlacesMapActivity.this.showDialog(20);	                	
	                }
	            });
				adb.setNegativeButton(s(R.string.opt_decline), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();
	                	// Declining closes the activity. Acceptance is recorded only through the
	                	// preferences written in the accept handler.
	                	PlacesMapActivity.this.finish();
	                	FlurryAgent.onEvent("User declined Terms of Use.");
	                }
	            });
								
				Dialog termsDialog = adb.create();				
				
				dialog = termsDialog;
			}
			break;			
			// Show settings dialog
			case 11:
			{				
				Dialog notificationsDialog = new Dialog(this, R.style.CustomDialogTheme);
				notificationsDialog.setContentView(R.layout.notifications_dialog);
				
				final Spinner spinnerRefreshInterval = (Spinner)notificationsDialog.findViewById(R.id.refresh_interval);
				final Spinner spinnerCheckinRadius = (Spinner)notificationsDialog.findViewById(R.id.checkin_radius);
							
				final CheckBox checkboxSound = (CheckBox)notificationsDialog.findViewById(R.id.sound);
				final CheckBox checkboxVibration = (CheckBox)notificationsDialog.findViewById(R.id.vibration);
				final CheckBox checkboxFlash = (CheckBox)notificationsDialog.findViewById(R.id.flash);
				final CheckBox checkboxHideOngoing = (CheckBox)notificationsDialog.findViewById(R.id.hide_ongoing_icon);
				final CheckBox checkboxAllowPromotions = (CheckBox)notificationsDialog.findViewById(R.id.allow_promotion_checkbox);
				final CheckBox checkboxAllowGPS = (CheckBox)notificationsDialog.findViewById(R.id.allow_gps_checkbox);
				final CheckBox checkboxDistanceInMiles = (CheckBox)notificationsDialog.findViewById(R.id.distance_in_miles_checkbox);
				final CheckBox checkboxSortPlacesByName = (CheckBox)notificationsDialog.findViewById(R.id.sort_by_name_checkbox);
				final CheckBox checkboxSatelliteMap = (CheckBox)notificationsDialog.findViewById(R.id.sattelite_map_checkbox);
				final CheckBox checkboxExternalThumbnails = (CheckBox)notificationsDialog.findViewById(R.id.external_thumbnails_checkbox);
				final CheckBox checkboxCustomStat = (CheckBox)notificationsDialog.findViewById(R.id.enable_advanced_stats_checkbox);
				final CheckBox checkboxFavourites = (CheckBox)notificationsDialog.findViewById(R.id.favourites_checkbox);
				
				final View favouritesView = notificationsDialog.findViewById(R.id.enable_favourites_layout);
				final View customStatView = notificationsDialog.findViewById(R.id.enable_advanced_stats_layout);
				final View satelliteMapView = notificationsDialog.findViewById(R.id.enable_satellite_map_layout);
				final View externalThumbnailsView = notificationsDialog.findViewById(R.id.enable_external_thumbnails_layout);
				final View privacyView = notificationsDialog.findViewById(R.id.enable_privacy_layout);
				final View customStatDivider = notificationsDialog.findViewById(R.id.enable_advanced_stats_divider);
				final View satelliteMapDivider = notificationsDialog.findViewById(R.id.enable_satellite_map_divider);
				final View externalThumbnailsDivider = notificationsDialog.findViewById(R.id.enable_external_thumbnails_divider);
				final View favouritesDivider = notificationsDialog.findViewById(R.id.enable_favourites_divider);
				
				final View premiumTitleView = notificationsDialog.findViewById(R.id.premium_textview);
				
				final TextView privacyCheckinTextView = (TextView)notificationsDialog.findViewById(R.id.set_checkin_privacy_textview);
				final TextView privacyAutoCheckinTextView = (TextView)notificationsDialog.findViewById(R.id.set_auto_checkin_privacy_textview);							
			
				// Each premium row is shown together with its divider, so the two must always
				// share a visibility.
				if (isPremiumFeatureUnlocked("premium_feature_favourites"))
				{
					favouritesView.setVisibility(View.VISIBLE);
					favouritesDivider.setVisibility(View.VISIBLE);
				}
				else
				{
					favouritesView.setVisibility(View.GONE);
					favouritesDivider.setVisibility(View.GONE);
				}
				
				if (isPremiumFeatureUnlocked("premium_feature_custom_stats"))
				{
					customStatView.setVisibility(View.VISIBLE);
					customStatDivider.setVisibility(View.VISIBLE);
				}
				else
				{
					customStatView.setVisibility(View.GONE);
					customStatDivider.setVisibility(View.GONE);
				}
				
				if (isPremiumFeatureUnlocked("premium_feature_satellite_map"))
				{
					satelliteMapView.setVisibility(View.VISIBLE);
					satelliteMapDivider.setVisibility(View.VISIBLE);
				}
				else
				{
					satelliteMapView.setVisibility(View.GONE);
					satelliteMapDivider.setVisibility(View.GONE);
				}
				
				if (isPremiumFeatureUnlocked("premium_feature_photo"))
				{
					externalThumbnailsView.setVisibility(View.VISIBLE);
					externalThumbnailsDivider.setVisibility(View.VISIBLE);
				}
				else
				{
					externalThumbnailsView.setVisibility(View.GONE);
					externalThumbnailsDivider.setVisibility(View.GONE);
				}
				
				if (isPremiumFeatureUnlocked("premium_feature_privacy"))
				{
					privacyView.setVisibility(View.VISIBLE);
				}
				else
				{
					privacyView.setVisibility(View.GONE);
				}
				
				// The premium heading depends only on favourites, custom stats and satellite map.
				// Photo and privacy rows can appear under a hidden heading.
				if (!(isPremiumFeatureUnlocked("premium_feature_favourites") || 
						isPremiumFeatureUnlocked("premium_feature_custom_stats") ||
						isPremiumFeatureUnlocked("premium_feature_satellite_map")))
				{
					premiumTitleView.setVisibility(View.GONE);
				}
				else
				{
					premiumTitleView.setVisibility(View.VISIBLE);
				}
				
				final SharedPreferences notificationSettings = getSharedPreferences("preferences", MODE_PRIVATE);
				
				ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item_for_settings, mAlarmManagerIntervalDescriptions);
				ArrayAdapter<String> radiusAdapter = new ArrayAdapter<String>(this, R.layout.custom_spinner_item_for_settings, mCheckinNotificationRadiusDescriptions);
				intervalAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				radiusAdapter.setDropDownViewResource(R.layout.custom_spinner_item_dropdown);
				spinnerRefreshInterval.setAdapter(intervalAdapter);
				spinnerCheckinRadius.setAdapter(radiusAdapter);
				
				// The spinners store indexes, not values. The description arrays must keep their
				// order, or saved indexes will point to different intervals or radii.
				spinnerRefreshInterval.setSelection(notificationSettings.getInt("prefs_key_checkins_refresh_interval_index", 0));
				spinnerCheckinRadius.setSelection(notificationSettings.getInt("pref_key_monitoring_radius", 4));
				
				checkboxSound.setChecked(notificationSettings.getBoolean("prefs_key_notification_sound", false));
				checkboxVibration.setChecked(notificationSettings.getBoolean("prefs_key_notification_vibrate", true));
				checkboxFlash.setChecked(notificationSettings.getBoolean("prefs_key_notification_flash", true));
				// The old value is captured so that dismiss refreshes the ongoing notification
				// only when this setting actually changed.
				final boolean hide = notificationSettings.getBoolean("prefs_key_notification_hide_ongoing", false);
				checkboxHideOngoing.setChecked(hide);
				checkboxAllowPromotions.setChecked(notificationSettings.getBoolean("prefs_key_allow_promotion_in_checkin", false));	
				checkboxCustomStat.setChecked(notificationSettings.getBoolean("prefs_key_custom_time_stats", false));
				checkboxAllowGPS.setChecked(notificationSettings.getBoolean("prefs_key_allow_gps", false));
				checkboxDistanceInMiles.setChecked(isDistanceInMiles(this.getApplicationContext()));
				checkboxSortPlacesByName.setChecked(notificationSettings.getBoolean("prefs_key_sort_places_by_name", false));
				checkboxSatelliteMap.setChecked(notificationSettings.getBoolean("prefs_key_map_sattelite", false));
				checkboxExternalThumbnails.setChecked(notificationSettings.getBoolean("prefs_key_include_thumbnails_in_photo_checkins", false));
				checkboxFavourites.setChecked(notificationSettings.getBoolean("prefs_key_favourites", true));
												
				// These friend-ID lists are shared with the privacy pickers below and written back
				// to their files when the dialog is dismissed.
				final ArrayList<String> privacyCheckinFriendIDList = Util.loadList("checkin_privacy_file", getApplicationContext());
				final ArrayList<String> privacyAutoCheckinFriendIDList = Util.loadList("auto_checkin_privacy_file", getApplicationContext());
										
				privacyCheckinTextView.setText(notificationSettings.getString("prefs_key_privacy_checkin_summary", ""));
				privacyAutoCheckinTextView.setText(notificationSettings.getString("prefs_key_privacy_auto_checkin_summary", ""));
								
				privacyCheckinTextView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) 
					{						
						loadTaggedFriendDialogGeneral(privacyCheckinTextView, privacyCheckinFriendIDList);
					}
				});
				privacyAutoCheckinTextView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) 
					{						
						loadTaggedFriendDialogGeneral(privacyAutoCheckinTextView, privacyAutoCheckinFriendIDList);
					}
				});
				
				notificationsDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{					
					public void onDismiss(DialogInterface di)
					{
						try
						{
							SharedPreferences.Editor editor = notificationSettings.edit();
							editor.putInt("prefs_key_checkins_refresh_interval_index", spinnerRefreshInterval.getSelectedItemPosition());
							editor.putInt("pref_key_monitoring_radius", spinnerCheckinRadius.getSelectedItemPosition());
																
							editor.putBoolean("prefs_key_notification_sound", checkboxSound.isChecked());
							editor.putBoolean("prefs_key_notification_vibrate", checkboxVibration.isChecked());
							editor.putBoolean("prefs_key_notification_flash", checkboxFlash.isChecked());
							final boolean hideNew = checkboxHideOngoing.isChecked();
							editor.putBoolean("prefs_key_notification_hide_ongoing", hideNew);
							editor.putBoolean("prefs_key_allow_promotion_in_checkin", checkboxAllowPromotions.isChecked());
							editor.putBoolean("prefs_key_custom_time_stats", checkboxCustomStat.isChecked());
							editor.putBoolean("prefs_key_allow_gps", checkboxAllowGPS.isChecked());	
							editor.putBoolean("prefs_key_distance_in_miles", checkboxDistanceInMiles.isChecked());
							editor.putBoolean("prefs_key_sort_places_by_name", checkboxSortPlacesByName.isChecked());
							// The static sort flag takes effect immediately, not only after the
							// preference is read again.
							Place.mSortByName = checkboxSortPlacesByName.isChecked();
							editor.putBoolean("prefs_key_map_sattelite", checkboxSatelliteMap.isChecked());
							editor.putBoolean("prefs_key_include_thumbnails_in_photo_checkins", checkboxExternalThumbnails.isChecked());
							editor.putBoolean("prefs_key_favourites", checkboxFavourites.isChecked());
							
							// The map view can be absent, in which case only the preference
							// changes.
							if (mMapView != null)
							{
								mMapView.setSatellite(checkboxSatelliteMap.isChecked());
							}
							
							editor.putString("prefs_key_privacy_checkin_summary", privacyCheckinTextView.getText().toString());
							editor.putString("prefs_key_privacy_auto_checkin_summary", privacyAutoCheckinTextView.getText().toString());
							
							Util.saveList(privacyCheckinFriendIDList, "checkin_privacy_file", getApplicationContext());
							Util.saveList(privacyAutoCheckinFriendIDList, "auto_checkin_privacy_file", getApplicationContext());											
							
							// commit() writes synchronously, so the calls below read the updated
							// preferences.
							editor.commit();
							
							updateMonitoringRadius(getApplicationContext());
							
							loadCheckins(true, false);
							
							mGeoTimerService.timerSettingsChanged();
							
							if (hide != hideNew)
							{
								// Refreshing the notification can fail if the service is not
								// running. The error is ignored because the preference is already
								// saved.
								try
								{
									mGeoTimerService.refreshOngoingNotificationSettings();
								}
								catch (Exception e)
								{
									// In case Smart Places is not running
								}
							}
												
							// The dialog is removed only on success. After an exception the cached
							// instance is reused on the next showing.
							removeDialog(11);
						}
						catch (Exception e)
						{
							// Report the error in a session of its own
							FlurryAgent.onStartSession(getApplicationContext(), "FLURRY_API_KEY");

							String msg = "Settings dialog: " + e.getMessage();
							FlurryAgent.onError("...", msg, "PlacesMapActivity");

							FlurryAgent.onEndSession(getApplicationContext());
						}
					}
				});
				
				dialog  = notificationsDialog;	
			}
			break;
			// Ask the user to rate the app
			case 13:
			{				
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				adb.setCancelable(false);
				String title = s(R.string.lbl_rate) + "?";
				String rateMessage = s(R.string.desc_thanks_for_using_so_far);
				SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
				settings.getBoolean("prefs_key_offer_ad_free_on_rating", true);
								
				adb.setMessage(rateMessage);
				adb.setTitle(title);
				
				adb.setPositiveButton(s(R.string.lbl_rate), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	// Remember that the user has rated
	                	SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    				SharedPreferences.Editor editor = settings.edit();
	    				
	    				editor.putBoolean("prefs_key_has_rated", true);
	    				editor.putBoolean("prefs_key_show_please_rate_in_menu", false);
	    				
	    				editor.commit();

	    				editor.commit();

	    				try
	    				{
	    					Intent i = new Intent(Intent.ACTION_VIEW);
	    					// The rating link points to the premium key's store page when that key
	    					// is installed, and to the free app's page otherwise.
	    					if (keyInstalled(PlacesMapActivity.this.getApplicationContext()))
	    					{
	    						i.setData(Uri.parse("market://details?id=com.example.smartplaces.key"));
	    					}
	    					else
	    					{
	    						i.setData(Uri.parse("market://details?id=com.example.smartplaces"));
	    					}	    					
	    					startActivity(i);
	    					Toast toast = Toast.makeText(PlacesMapActivity.this.getApplicationContext(), s(R.string.desc_opening_the_market), Toast.LENGTH_LONG);
							toast.show();
							FlurryAgent.onEvent("User ACCEPTED request to rate!");
						}
	    				catch (Exception e) 
	    				{
	    					// App window is not visible --> no Toast
	    				}
	                	
	                	dialog.dismiss();
	                }
	            });
				adb.setNegativeButton(s(R.string.opt_no_thanks), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {                    
	                	try 
	                	{
							dialog.dismiss();
						} 
	                	catch (Exception e) 
						{							
						}
	                	
	                	// Offer rating from the menu instead
	                	SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    				SharedPreferences.Editor editor = settings.edit();
	    				
	    				editor.putBoolean("prefs_key_show_please_rate_in_menu", true);
	    				
	    				editor.commit();

	    				FlurryAgent.onEvent("User DECLINED request to rate!");
	                }
	            });
				adb.setOnCancelListener(new DialogInterface.OnCancelListener()
				{					
					@Override
					public void onCancel(DialogInterface dialog) 
					{
					}
				});
								
				Dialog notRatedYetDialog = adb.create();	
			
				dialog = notRatedYetDialog;					
			}
			break;
			// Display welcome message when Smart Places starts
			case 14:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				adb.setTitle(s(R.string.kw_welcome));
				adb.setMessage(R.string.brief_instructions);

				adb.setPositiveButton(s(R.string.lbl_get_started), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                    dialog.dismiss();
	                }
	            });
								
				Dialog welcomeDialog = adb.create();
								
				dialog = welcomeDialog;							
			}
			break;
			// Help dialog affiliated with Menu -> Help
			case 15:
			{				
				Dialog helpDialog = new Dialog(this, R.style.CustomDialogTheme);
				helpDialog.setContentView(R.layout.help_dialog);
											
				final CustomImageButton supportButton = (CustomImageButton)helpDialog.findViewById(R.id.support_button);
				final CustomImageButton videoButton = (CustomImageButton)helpDialog.findViewById(R.id.video_button);
				
				supportButton.setBitmaps(R.drawable.email_button, 0, mIconPaddingTopBottom);
				videoButton.setBitmaps(R.drawable.movie_button, 0, mIconPaddingTopBottom);
				
				supportButton.setOnClickListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v) 
					{
						try 
						{
						   Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						   emailIntent.setType("plain/text");
						   emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
								   new String[]{"support@smartplaces.example"});
						   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Smart Places help");
						   emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
						   
						   startActivity(Intent.createChooser(emailIntent, "Send mail..."));
						}  
						catch (Exception e)
						{
						  e.printStackTrace();
					   }
					}
				});
				
				videoButton.setOnClickListener(new View.OnClickListener()
				{					
					@Override
					public void onClick(View v) 
					{
						try 
						{
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse("http://www.youtube.com/watch?v=zMqAx9_ER0o"));
							startActivity(i);
						}  
						catch (Exception e)
						{
						  e.printStackTrace();
					   }
					}
				});				
				
				helpDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{					
					public void onDismiss(DialogInterface dialog)
					{
						removeDialog(15);
					}
				});
				
				dialog = helpDialog;
			}
			break;
			// Show dialog for Facebook log-in problems
			case 16:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				adb.setTitle(s(R.string.lbl_login_problems));
				
				String loginErrorMessage = s(R.string.desc_the_login_was_cancelled);
				
				ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// The hint depends on how the last login went. After single sign-on it offers web
				// login. If single sign-on was never attempted it offers the app store. Otherwise
				// the Wi-Fi hint is given once, and after that the generic support text.
				if (mLastLogonThroughSingleSignon)
				{
					loginErrorMessage += s(R.string.desc_did_something_go_wrong1);
				}
				else if (!mSingleSignonAttempted)
				{
					loginErrorMessage += s(R.string.desc_did_something_go_wrong2);
					// Set here and at 1844 and never cleared in this method, so the Wi-Fi
					// suggestion is made at most once per activity instance.
					mSuggestedWiFiForLogin = true;
				}
				else if (mSuggestedWiFiForLogin || (wifiInfo.isAvailable() && wifiInfo.isConnected())) 
				{					
					loginErrorMessage += s(R.string.desc_did_something_go_wrong4);
				}
				else
				{
					mSuggestedWiFiForLogin = true;
					loginErrorMessage += s(R.string.desc_did_something_go_wrong3);
				}
				
				loginErrorMessage += s(R.string.desc_concerned_about_permissions);
				
				// The raw login error is appended so it can be quoted to support.
				loginErrorMessage += s(R.string.desc_details_of_failure) + mLogonErr;
				
				adb.setMessage(loginErrorMessage);
				
				if (mLastLogonThroughSingleSignon)
				{				
					adb.setNeutralButton(s(R.string.opt_web_login), new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int arg1) 
		                {
		                	dialog.dismiss();		                	
		                	mLoginButton.loginNoSignleSignon();		                			                	
		                }
		            });
				}
				else if (!mSingleSignonAttempted)
				{				
					adb.setNeutralButton(s(R.string.opt_market), new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int arg1) 
		                {
		                	dialog.dismiss();
		                	Intent i = new Intent(Intent.ACTION_VIEW);
		                	i.setData(Uri.parse("market://details?id=com.facebook.katana"));
		                	startActivity(i);		                	
		                }
		            });
				}
				else
				{
					adb.setNeutralButton(s(R.string.opt_support), new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int arg1) 
		                {	
		                	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
							emailIntent.setType("plain/text");
							emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
							   new String[]{"support@smartplaces.example"});
							emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Smart Places help");
							startActivity(Intent.createChooser(emailIntent, "Send mail..."));		                	
		                }
		            });
				}
				
				adb.setPositiveButton(s(R.string.opt_policy), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	Intent i = new Intent(Intent.ACTION_VIEW);
	                	i.setData(Uri.parse("https://policy.example/smart-places-privacy-policy"));
	                	startActivity(i);	                	
	                }
	            });
				
				adb.setNegativeButton(s(R.string.opt_cancel), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                    dialog.dismiss();
	                }
	            });
				
				// Cleared once the message has been built, so the next failure is not attributed
				// to single sign-on.
				mLastLogonThroughSingleSignon = false;
				
				Dialog loginErrorDialog = adb.create();
				
				loginErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{					
					public void onDismiss(DialogInterface dialog)
					{
						// Removed on dismiss so the next failure rebuilds the message from the
						// current flags and error text.
						removeDialog(16);
						
    					mAdView.setVisibility(View.GONE);    					    					
					}
				});
				
				dialog = loginErrorDialog;
			}
			break;
			case 17:
			{
				AlertDialog.Builder adb1 = new AlertDialog.Builder(this);
				adb1.setIcon(R.drawable.icon);
				adb1.setTitle(mServiceErrTitle);
				adb1.setMessage(mServiceErr);
				adb1.setPositiveButton(s(R.string.lbl_im_ok), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {	                	
	                    dialog.dismiss();
	                }
	            });
				
				String supportStr = s(R.string.lbl_email_support);
				
				// AlertDialog.Builder keeps a single neutral button, so if both flags are set the
				// wireless-settings button replaces this one.
				if (mShowButtonForEnablingNetLoc) 
				{
					// When a settings button is offered, the negative button gets the shorter
					// "support" label.
					supportStr = s(R.string.kw_support);
					adb1.setNeutralButton(s(R.string.opt_settings), new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int arg1) 
		                {
		                	Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);									
		                	try 
		                	{
								startActivity(i);
								// This dialog stays open when location settings cannot be opened.
								// The wireless variant below dismisses either way.
								dialog.dismiss();
							} 
		                	catch (Exception e) 
							{
		                		FlurryAgent.onError("default", "Failed to open location settings", PlacesMapActivity.class.getName());
							}			                	
		                }
		            });
				}
				if (mShowButtonForEnablingWireless) 
				{
					supportStr = s(R.string.kw_support);
					adb1.setNeutralButton(s(R.string.opt_settings), new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int arg1) 
		                {
		                	Intent i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);		
		                	try 
		                	{
								startActivity(i);
							} 
		                	catch (Exception e) 
							{
		                		FlurryAgent.onError("default", "Failed to open wireless settings", PlacesMapActivity.class.getName());
							}
		                	dialog.dismiss();
		                }
		            });
				}
				adb1.setNegativeButton(supportStr, new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	try 
	                	{
		                   Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						   emailIntent.setType("plain/text");
						   emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 
								   new String[]{"support@smartplaces.example"});
						   emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Smart Places help");
						   // The service error text is pre-filled into the support mail body.
						   emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Error message: " + mServiceErr);						   
						   startActivity(Intent.createChooser(emailIntent, "Send mail..."));	                	
	                	}  
				   		catch (Exception e)
				   		{
				   			e.printStackTrace();
	                	}					
	                	dialog.dismiss();
	                }
	            });
				
				Dialog errorDialog = adb1.create();
				
				errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						removeDialog(17);
					}
				});
				
				dialog = errorDialog;
			}
			break;
			case 18:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				String title = "Out of memory";
				String outOfMemoryMessage = "Your phone has run out of memory and Smart Places has to close.";
				outOfMemoryMessage += "\n\n";				
				outOfMemoryMessage += "If you have other applications running in the background, please close some of them and try again.";
				outOfMemoryMessage += "\n\n";				
				outOfMemoryMessage += "We apologize for the inconvenience.";
				adb.setTitle(title);
				adb.setMessage(outOfMemoryMessage);
				adb.setPositiveButton("Close", new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
                		dialog.dismiss();
                		// Throwing from the click handler ends the app, as the message says it has
                		// to close.
                		throw new OutOfMemoryError();
	                }
	            });
				
				Dialog outOfMemoryDialog = adb.create();
				// Not cancelable, so Close is the only way out and always ends in the throw above.
				outOfMemoryDialog.setCancelable(false);
								
				outOfMemoryDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						removeDialog(18);
					}
				});
			
				dialog = outOfMemoryDialog;
			}
			break;
			case 19:
			{
				final Dialog checkinDialog = new Dialog(this, R.style.CustomDialogTheme);
				checkinDialog.setContentView(R.layout.checkin_dialog);
				
				final ListView placesListView = (ListView)checkinDialog.findViewById(R.id.places_listview);
				final EditText messageEditTextCheckin = (EditText)checkinDialog.findViewById(R.id.message_edit_text);
				final ImageButton setImageButton = (ImageButton)checkinDialog.findViewById(R.id.set_image_button);
				final EditText searchEditText = (EditText)checkinDialog.findViewById(R.id.search_edit_text);
				final View searchLayout = checkinDialog.findViewById(R.id.search_layout);
				final TextView setTaggedFriendsTextView = (TextView)checkinDialog.findViewById(R.id.set_tagged_friends_textview);
				final View setTaggedFriendsLayout = checkinDialog.findViewById(R.id.set_tagged_friends_layout);
				final CustomImageButton exitOnCheckinButton = (CustomImageButton)checkinDialog.findViewById(R.id.exit_on_checkin_button);
				final CustomImageButton showSearchButton = (CustomImageButton)checkinDialog.findViewById(R.id.show_search_textview_button);
				final CustomImageButton showPhotoButton = (CustomImageButton)checkinDialog.findViewById(R.id.show_photo_button);
				final CustomImageButton addPlaceButton = (CustomImageButton)checkinDialog.findViewById(R.id.add_place_button);
				final CustomImageButton helpButtonCheckin = (CustomImageButton)checkinDialog.findViewById(R.id.help_button);
				final ProgressBar placeLoadProgressBar = (ProgressBar)checkinDialog.findViewById(R.id.place_load_progress_bar);
				final TextView placeLoadStatus = (TextView)checkinDialog.findViewById(R.id.place_load_status);
				
                addPlaceButton.setBitmaps(R.drawable.add_place_button, 0, mIconPaddingTopBottom);
                addPlaceButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						showAddPlaceDialog(true);
					}
				});
                
                
                helpButtonCheckin.setBitmaps(R.drawable.help_button, 0, mIconPaddingTopBottom);								

				helpButtonCheckin.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{						
						AlertDialog.Builder adbHelp = new AlertDialog.Builder(PlacesMapActivity.this);
						adbHelp.setIcon(R.drawable.icon);
						adbHelp.setTitle(getString(R.string.lbl_help_checkin));
						String message = getString(R.string.desc_help_checkin);
						adbHelp.setMessage(message);
						adbHelp.setPositiveButton(getString(R.string.opt_continue), new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int arg1) 
			                {
			                	dialog.dismiss();
			                }
			            });
						adbHelp.setNegativeButton(getString(R.string.opt_add_place), new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int arg1) 
			                {
			                	dialog.dismiss();
			                	startFacebook(getApplicationContext());
			                }
			            });
						Dialog dHelp = adbHelp.create();
						dHelp.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							public void onDismiss(DialogInterface di)
							{
								mDialogShowing = false;
							}
						});
						try 
						{
							dHelp.show();
						} 
						catch (Exception e) 
						{
							// For some reason the dialog is not shown, but it does not matter
						}						
					}					
				});	
				
				final SharedPreferences checkinSettings = getSharedPreferences("preferences", MODE_PRIVATE);
								
				{
					boolean exit = checkinSettings.getBoolean("prefs_key_exit_after_checkin", false);
								
					// Each toggle's on/off state lives only in the button's current bitmap id,
					// mResId. The check-in click and the dismiss handler both read it back from
					// there.
					int exitButtonRes = (exit ? R.drawable.exit_on_checkin_button_enabled : R.drawable.exit_on_checkin_button_disabled);
					
					exitOnCheckinButton.setBitmaps(exitButtonRes, 0, mIconPaddingTopBottom);
					
					exitOnCheckinButton.setOnClickListener(new View.OnClickListener() 
					{						
						@Override
						public void onClick(View v) 
						{
							CustomImageButton cib = (CustomImageButton)v;
							// The current state is read from the bitmap before flipping it, so a
							// single click both switches the icon and chooses the toast text.
							boolean enabled = (cib.mResId == R.drawable.exit_on_checkin_button_enabled);
							
							try 
							{
								int exitRes = (!enabled ? R.drawable.exit_on_checkin_button_enabled : R.drawable.exit_on_checkin_button_disabled); 									
								
								exitOnCheckinButton.setBitmaps(exitRes, 0, mIconPaddingTopBottom);
								
								String s = !enabled ? s(R.string.toast_exit_app_after_checkin) : s(R.string.toast_stay_in_app_after_checkin);
								
								// Inform the user about the new value
								Toast toast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
								toast.show();
								
						    } 
							catch (Exception e) 
						    {		
							}							
						}
					});
				}
				
				{
					boolean search = checkinSettings.getBoolean("prefs_key_show_search_edit_text", false);
								
					int searchRes = (search ? R.drawable.show_search_button_enabled : R.drawable.show_search_button_disabled);
								
					// The search field's visibility follows the saved preference when the dialog
					// is built, and the button toggles it afterwards.
					searchLayout.setVisibility(search ? View.VISIBLE : View.GONE);
					
					showSearchButton.setBitmaps(searchRes, 0, mIconPaddingTopBottom);
					
					showSearchButton.setOnClickListener(new View.OnClickListener() 
					{						
						@Override
						public void onClick(View v) 
						{
							CustomImageButton cib = (CustomImageButton)v;
							boolean enabled = (cib.mResId == R.drawable.show_search_button_enabled);
							
							try 
							{
								int searchRes = (!enabled ? R.drawable.show_search_button_enabled : R.drawable.show_search_button_disabled); 									
								showSearchButton.setBitmaps(searchRes, 0, mIconPaddingTopBottom);
								searchLayout.setVisibility(!enabled ? View.VISIBLE : View.GONE);
						    } 
							catch (Exception e) 
						    {		
							}							
						}
					});
				}
				
				{
					boolean photo = checkinSettings.getBoolean("prefs_key_show_photo_button", true);
								
					int photoRes = (photo ? R.drawable.show_photo_button_enabled : R.drawable.show_photo_button_disabled);
								
					// Preference-based visibility is applied first. The premium check at 2241 can
					// still hide both photo controls afterwards.
					setImageButton.setVisibility(photo ? View.VISIBLE : View.GONE);
					
					showPhotoButton.setBitmaps(photoRes, 0, mIconPaddingTopBottom);
					
					showPhotoButton.setOnClickListener(new View.OnClickListener() 
					{						
						@Override
						public void onClick(View v) 
						{
							CustomImageButton cib = (CustomImageButton)v;
							boolean enabled = (cib.mResId == R.drawable.show_photo_button_enabled);
							
							try 
							{
								int photoRes = (!enabled ? R.drawable.show_photo_button_enabled : R.drawable.show_photo_button_disabled); 									
								showPhotoButton.setBitmaps(photoRes, 0, mIconPaddingTopBottom);
								setImageButton.setVisibility(!enabled ? View.VISIBLE : View.GONE);
						    } 
							catch (Exception e) 
						    {		
							}							
						}
					});
				}
				
				// Without the photo feature, the photo button and its toggle are hidden whatever
				// the saved preference says.
				if (isPremiumFeatureUnlocked("premium_feature_photo") == false)
				{
					setImageButton.setVisibility(View.GONE);
					showPhotoButton.setVisibility(View.GONE);
				}
				
				// Create zone button
				final View.OnClickListener onCreateZoneClick = new View.OnClickListener()
				{
					@Override
					public void onClick(final View v) 
					{
						AlertDialog.Builder adbAddDef = new AlertDialog.Builder(PlacesMapActivity.this);
						adbAddDef.setIcon(R.drawable.icon);
						adbAddDef.setTitle(s(R.string.lbl_create_default_zone));
						String message = s(R.string.desc_create_default_zone);
						adbAddDef.setMessage(message);
						adbAddDef.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int arg1) 
			                {
			                	// Row buttons carry their adapter ViewHolder as a tag, and that is
			                	// where the row's place comes from.
			                	ComplexArrayAdapter.ViewHolder viewHolder = (ComplexArrayAdapter.ViewHolder)v.getTag();
			                	Place place = viewHolder.mPlace;
			                	
			                	// Navigate and find out if there is already a zone associated with the place
			                	boolean found = false;
			                	// Zones are matched by place ID, so at most one zone is created
			                	// per place.
			                	for (int i=0; i<mGeoTimerService.mZones.size(); i++)
			    				{
			                		CheckinZone ct = mGeoTimerService.mZones.get(i);
			                		Place existingPlace = ct.mSelectedPlace;
			                		if (existingPlace != null && existingPlace.mID.equals(place.mID))
			                		{
			                			found = true;
			                			break;
			                		}
			    				}
			                	
			                	if (found)
			                	{
			                		try
			                		{
			                			dialog.dismiss();				                							                		
			                			
			                			Toast toast = Toast.makeText(getApplicationContext(), s(R.string.toast_zone_exists), Toast.LENGTH_LONG);
				            			toast.show();				                			
			                		}
			                		catch (Exception e) 
									{
										// App window is not visible --> no Toast
									}
			                	}
			                	else
			                	{
			                		// Create a zone centered at the place's coordinates with a default radius of 100 meters
				                	double centerLat = viewHolder.mPlace.mLat;
				    				double centerLon = viewHolder.mPlace.mLon;
				    				double currentLat = mGeoTimerService.mCurrentLocation.getLatitude();
				    				double currentLon = mGeoTimerService.mCurrentLocation.getLongitude();
				    				// A new zone is centred on the place with a 100 m radius. The
				    				// service's current position is also passed to the
				    				// constructor.
				    				CheckinZone zone = new CheckinZone(centerLat, centerLon, 100.0f, currentLat, currentLon);
				    				zone.mSelectedPlace = viewHolder.mPlace;
				    				
				    				mGeoTimerService.addZone(zone);
				    				mGeoTimerService.timerSettingsChanged();
				                	 
				    				dialog.dismiss();
				    				                
				    				try
				    				{
				    					Toast toast = Toast.makeText(getApplicationContext(), s(R.string.toast_zone_created), Toast.LENGTH_LONG);
				    					toast.show();
				    				} 
				    				catch (Exception e) 
				    				{
				    					// App window is not visible --> no Toast
				    				}
			                	}			                	
			                }
			            });
						adbAddDef.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
			            {
			                @Override
			                public void onClick(DialogInterface dialog, int arg1) 
			                {                	
			                	// Do nothing
			                }
			            });
						Dialog dAddDef = adbAddDef.create();
						
						dAddDef.setOnDismissListener(new DialogInterface.OnDismissListener()
						{
							public void onDismiss(DialogInterface di)
							{
								mDialogShowing = false;
							}
						});
						
						try 
						{
							dAddDef.show();
						} 
						catch (Exception e) 
						{
							// For some reason the dialog is not shown, but it does not matter
						}												
					}
				};
				
				final View.OnClickListener onCheckinClick = new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{
						// A hidden photo button means no photo is attached, so any thumbnail and
						// photo flag from an earlier capture are discarded before checking in.
						if (setImageButton.getVisibility() == View.GONE)
						{
							// Forget any taken photo when the photo button is hidden
							mHaveTakenPhotoThumbnailBitmap = null;
							mHaveTakenPhoto = false;
						}						
						
						ComplexArrayAdapter.ViewHolder viewHolder = (ComplexArrayAdapter.ViewHolder)v.getTag();																		
						// Exit-after-check-in follows the toggle's current bitmap, not the saved
						// preference.
						boolean exit = (exitOnCheckinButton.mResId == R.drawable.exit_on_checkin_button_enabled);
						Place p = viewHolder.mPlace;
						String message = messageEditTextCheckin.getText().toString();
						
						// Uses the friends picked in this dialog, which are reset each time the
						// dialog is built (2459).
						checkin(p, mTaggedFriends, message, exit);
						
						checkinDialog.dismiss();						
					}
				};
				
				// Priority (favourite) button
				final View.OnClickListener onFavouriteClick = new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{
						AlertDialog.Builder adb = new AlertDialog.Builder(PlacesMapActivity.this);
						adb.setIcon(R.drawable.icon);
						
						ComplexArrayAdapter.ViewHolder viewHolder = (ComplexArrayAdapter.ViewHolder)v.getTag();																		
						final Place place = viewHolder.mPlace;
						// A place counts as a favourite when it has a positive last check-in time.
						// Removing it clears that state, and the list is refreshed.
						boolean isFavourite = (place.mLastCheckedInTime > 0);
						
						String title = isFavourite ? s(R.string.lbl_remove_priority) : s(R.string.lbl_instructions);
						
						adb.setTitle(title);
						String removeMessage = s(R.string.desc_remove_priority);
						
						String explainMessage = s(R.string.desc_explain_checkin_and_priority);
						
						adb.setMessage(isFavourite ? removeMessage : explainMessage);
						
						if (!isFavourite)
						{
							adb.setPositiveButton(s(R.string.opt_ok), new DialogInterface.OnClickListener() 
				            {
				                @Override
				                public void onClick(DialogInterface dialog, int arg1) 
				                {		
				                }
				            });
						}
						else
						{
							adb.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
				            {
				                @Override
				                public void onClick(DialogInterface dialog, int arg1) 
				                {
				                	Place.removeCheckedInPlace(place, PlacesMapActivity.this.getApplicationContext());
				                	
				                	((ComplexArrayAdapter)placesListView.getAdapter()).updateList();	                		
				                }
				            });
							adb.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
			                {
			                    @Override
			                    public void onClick(DialogInterface dialog, int arg1) 
			                    {
			                    }
			                });
						}
																								
						try 
						{
							adb.show();
						} 
						catch (Exception e) 
						{
							// For some reason the dialog is not shown, but it does not matter
						}
					}
				};
								
				// Without a known position, nearby favourites are looked up around latitude 0,
				// longitude 0.
				double lat = 0;
				double lon = 0;

				if (mGeoTimerService != null && mGeoTimerService.mCurrentLocation != null)
				{
					lat = mGeoTimerService.mCurrentLocation.getLatitude();
					lon = mGeoTimerService.mCurrentLocation.getLongitude();					
				}
								
				List<Place> nearbyFavouritePlaces = Place.loadNearbyCheckedInPlaces(lat, lon, 1000, 500, 3, getApplicationContext());
								
				// The list starts with nearby favourite places. The same list and click handlers
				// are handed to loadPlacesForCheckin, which receives the progress bar, status text
				// and search field.
				ComplexArrayAdapter placesAdapter = new ComplexArrayAdapter(
						getApplicationContext(), 
						nearbyFavouritePlaces,
						onCreateZoneClick, 
						onCheckinClick, 
						onFavouriteClick);
											
                placesListView.setAdapter(placesAdapter);
                
                loadPlacesForCheckin(getApplicationContext(), placesListView, nearbyFavouritePlaces, onCreateZoneClick, onCheckinClick, onFavouriteClick, placeLoadProgressBar, placeLoadStatus, searchEditText);
																
								
				// Tagged friends are cleared each time the check-in dialog is built, so each
				// check-in starts with no one tagged.
				mTaggedFriendsCheckedPositions = null;
				mTaggedFriends = null;

				setTaggedFriendsLayout.setOnClickListener(new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{						
						loadTaggedFriendDialog(setTaggedFriendsTextView);
					}
				});
								
				// A thumbnail from an earlier capture replaces the camera icon when the dialog is
				// rebuilt.
				if (mHaveTakenPhotoThumbnailBitmap != null)
				{
					setImageButton.setImageBitmap(mHaveTakenPhotoThumbnailBitmap);	
				}
				else
				{
					setImageButton.setImageResource(R.drawable.camera_icon);
				}
				
				setImageButton.setOnClickListener(new View.OnClickListener() 
				{					
					@Override
					public void onClick(View v) 
					{
						try
						{
							final SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
							boolean haveUserPhotosPermission = settings.getBoolean("prefs_key_have_user_photos_perm", false);
							
							// Without the photo permission, the user is asked to log in again with
							// both the publish and photo permissions requested.
							if (!haveUserPhotosPermission)
							{
								AlertDialog.Builder reloginAdb = new AlertDialog.Builder(PlacesMapActivity.this);
								reloginAdb.setIcon(R.drawable.icon);
								reloginAdb.setTitle(s(R.string.lbl_permission_needed));
								reloginAdb.setMessage(s(R.string.desc_permission_needed_photo));
								reloginAdb.setPositiveButton(s(R.string.opt_yes), new DialogInterface.OnClickListener() 
					            {
					                @Override
					                public void onClick(DialogInterface dialog, int arg1) 
					                {                	
					                	// Request stream_publish and user_photos permissions
					                	SharedPreferences.Editor editor = settings.edit();
					    				editor.putBoolean("prefs_key_request_publish_stream", true);
					    				editor.putBoolean("prefs_key_request_user_photos", true);
					    				editor.commit();
					    				initLogin();								    				
					    				
					    				try
										{
											// Tell the user to log in again
											Toast toast = Toast.makeText(getApplicationContext(), s(R.string.toast_logout_login), Toast.LENGTH_LONG);
											toast.show();
					                		
											// Then close the dialog:
						                	checkinDialog.dismiss();								    		
										} 
										catch (Exception e) 
										{
											// App window is not visible --> no Toast
										}					    				
					                }
					            });
								reloginAdb.setNegativeButton(s(R.string.opt_no), new DialogInterface.OnClickListener() 
					            {
					                @Override
					                public void onClick(DialogInterface dialog, int arg1) 
					                {	    					                                	
					                }
					            });								
								Dialog reloginDialog = reloginAdb.create();
								reloginDialog.setCancelable(false);
								reloginDialog.show();
							}
							else
							{						
								// The photo always goes to the same file on external storage, so
								// each capture overwrites the last one.
								File file = new File(PATH_TO_PHOTO);											
								Uri outputFileUri = Uri.fromFile(file);
								
								Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
								
								intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputFileUri);
								
								// The dialog is dismissed before the camera starts, and removed on
								// dismiss, so it is rebuilt when the user returns.
								checkinDialog.dismiss();										
								
								// The request code identifies this capture when the result comes
								// back to the activity.
								startActivityForResult(intent, 2343);
							}
						}
						catch (Exception e)
						{
							// Exception happened while showing dialog, or when taking photo
						}
					}
				});	
				
				checkinDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface di)
					{
						// Removing id 19 makes the next check-in dialog start fresh, picking up
						// the current photo thumbnail and places.
						PlacesMapActivity.this.removeDialog(19);
						PlacesMapActivity.this.mDialogShowing = false;
						
						boolean exit = false;
						if (exitOnCheckinButton.mResId == R.drawable.exit_on_checkin_button_enabled)
						{
							exit = true;
						}
						
						// All three toggle states are saved from the buttons' bitmaps every time
						// the dialog closes, including after a check-in.
						SharedPreferences.Editor editor = checkinSettings.edit();
						
						editor.putBoolean("prefs_key_exit_after_checkin", exit);							
						
						boolean search = false;
						if (showSearchButton.mResId == R.drawable.show_search_button_enabled)
						{
							search = true;
						}
						editor.putBoolean("prefs_key_show_search_edit_text", search);
						
						boolean photo = false;
						if (showPhotoButton.mResId == R.drawable.show_photo_button_enabled)
						{
							photo = true;
						}
						editor.putBoolean("prefs_key_show_photo_button", photo);							
						
						editor.commit();
						
						mCheckinDialog = null;
					}
				});
				
				checkinDialog.setCancelable(true);
				
				mCheckinDialog = checkinDialog;
				
				dialog  = checkinDialog;							
			}
			break;
			// Show terms of service dialog
			case 20:
			{						
				// Like the short terms dialog, the full terms do not count as an open dialog.
				mDialogShowing = false;
				
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				adb.setTitle(s(R.string.lbl_terms_of_use));
				String disclaimerMessage = "";
				
				disclaimerMessage += "1. Disclaimer of Warranty.";
				disclaimerMessage += "\n\n";				
				disclaimerMessage += "THERE IS NO WARRANTY FOR THE PROGRAM, TO THE EXTENT PERMITTED BY APPLICABLE LAW. " +
						"THE COPYRIGHT HOLDERS PROVIDE THE PROGRAM \u00ecAS IS\u00ee WITHOUT WARRANTY OF ANY KIND, EITHER EXPRESSED OR IMPLIED, INCLUDING, " +
						"BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND " +
						"FITNESS FOR A PARTICULAR PURPOSE. THE ENTIRE RISK AS TO THE QUALITY AND PERFORMANCE OF THE PROGRAM IS WITH YOU.";		
				disclaimerMessage += "\n\n";				
				disclaimerMessage += "2. Limitation of Liability.";
				disclaimerMessage += "\n\n";
				disclaimerMessage += "IN NO EVENT UNLESS REQUIRED BY APPLICABLE LAW OR AGREED TO IN WRITING WILL ANY COPYRIGHT HOLDER " +
						"BE LIABLE TO YOU FOR DAMAGES, INCLUDING ANY GENERAL, SPECIAL, INCIDENTAL OR " +
						"CONSEQUENTIAL DAMAGES ARISING OUT OF THE USE OR INABILITY TO " +
						"USE THE PROGRAM (INCLUDING BUT NOT LIMITED TO: DISCLOSURE OF USER DATA OR LOCATION, " +
						"LOSS OF DATA, REVENUE, PRODUCTION, ANTICIPATED SAVINGS, COMMERCIAL OPPORTUNITIES OR GODWILL, " +
						"DAMAGE TO PERSONAL RELATIONSHIPS), EVEN IF SUCH HOLDER OR OTHER PARTY HAS BEEN " +
						"ADVISED OF THE POSSIBILITY OF SUCH DAMAGES.";
				disclaimerMessage += "\n\n";
				disclaimerMessage += "3. Third-Party Services and Privacy.";
				disclaimerMessage += "\n\n";
				disclaimerMessage += ""
						+ " THE APPLICATION WILL STORE AN ACCESS TOKEN WHICH ALLOWS CONTINUOUS ACCESS TO YOUR FACEBOOK ACCOUNT, " +
						"UNTIL YOU EXPLICITLY LOGOUT. THE APPLICATION WILL MONITOR YOUR LOCATION AND MAY USE THE ACCESS TOKEN TO " +
						"DISCLOSE YOUR LOCATION TO FACEBOOK. " +
						"YOUR LOCATION MAY ALSO BE USED FOR TARGETED ADVERTISING. " +
						"ANONYMOUS USAGE DATA MAY BE COLLECTED FOR THE PURPOSE OF MONITORING AND IMPROVING THIS PROGRAM.";
				disclaimerMessage += "\n\n";
				disclaimerMessage += "4. Governing Law";
				disclaimerMessage += "\n\n";
				disclaimerMessage += "ANY DISPUTE OR CLAIM CONCERNING OR ARISING FROM THIS PROGRAM SHALL BE DETERMINED IN ACCORDANCE WITH " +
						"THE LAW OF ENGLAND AND WALES, AND THE COURTS OF ENGLAND AND WALES " +
						"SHALL HAVE EXCLUSIVE JURISDICTION IN DETERMINING SUCH DISPUTES OR CLAIMS.";
																			
				adb.setMessage(disclaimerMessage);
				
				adb.setPositiveButton(s(R.string.opt_continue), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();
	                	
	                	PlacesMapActivity.this.showDialog(9);
	                }
	            });				
								
				Dialog termsDialog = adb.create();
				
				dialog = termsDialog;
			}
			break;
			case 21:
			{						
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				
				getFacebookAppVersionCode(getApplicationContext());
				
				String facebookMessage;
				String title;
				
				// A positive version code is taken to mean an installed but outdated app. Anything
				// else shows the "not installed" text.
				if (getFacebookAppVersionCode(getApplicationContext()) > 0)
				{
					title = "Facebook out-of-date";
					facebookMessage = "Smart Places has detected an old version of the official Facebook app on your phone."
							+ "\n\n" + "We strongly recommend that you upgrade to the latest version by pressing the \"Market\" button below."
							+ "\n\n" + "The old version has a known bug which may prevent you from logging in, and hence you may not be able to use Smart Places.";
				}
				else
				{
					title = "Facebook not installed";
					facebookMessage = "Smart Places has detected that the official Facebook app is not installed on your phone."
							+ "\n\n" + "We strongly recommend that you install it by pressing the \"Market\" button below."
							+ "\n\n" + "Without the official Facebook app, you may not be able to log in due to a known bug in Facebook's web interface." +
									" Hence you may not be able to use Smart Places."
							+ "\n\n" + "The Facebook app also streamlines the log-in process, e.g. by not requireing you to enter username and password).";
				}
				
				adb.setTitle(title);
				adb.setMessage(facebookMessage);
				
				adb.setPositiveButton("Ignore", new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();
	                	
	                	FlurryAgent.onEvent("User ingored request to install Facebook. En: " + isUserLanguageEnglish());
	                }
	            });
				
				adb.setNegativeButton("Market", new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();

	                	Intent i = new Intent(Intent.ACTION_VIEW);
	                	i.setData(Uri.parse("market://details?id=com.facebook.katana"));
	                	startActivity(i);
	                	
	                	FlurryAgent.onEvent("User accepted request to install Facebook. En: " + isUserLanguageEnglish());
	                }
	            });
								
				Dialog facebookDialog = adb.create();
				
				facebookDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						removeDialog(21);
					}
				});
			
				dialog = facebookDialog;
			}
			break;
			case 25:
			{
				final Dialog checkinsDialog = new Dialog(this, R.style.CustomDialogTheme);
				checkinsDialog.setContentView(R.layout.checkin_list_dialog);
				
				final ListView checkinsListView = (ListView)checkinsDialog.findViewById(R.id.checkins_listview);
								
				// Building the adapter is synchronized on the activity, and a null check-in list
				// is replaced by an empty one because the adapter needs a list.
				synchronized(this)
				{					
					List<Checkin> checkinsList = mCheckinsList != null ? mCheckinsList : new ArrayList<Checkin>(); // The adapter needs a list
					
					CheckinArrayAdapter checkinsAdapter = new CheckinArrayAdapter(
							this.getApplicationContext(), 
							checkinsList); 
					
		            checkinsListView.setAdapter(checkinsAdapter);
				}
				
				checkinsDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						PlacesMapActivity.this.mCheckinsListDialog = null;
					}
				});
				
				// The dialog is kept in a field while it is open and cleared on dismiss, so the
				// field is non-null only while it is showing.
				mCheckinsListDialog = checkinsDialog;
				
				dialog = checkinsDialog;
			}
			break;
			case 26:
			{						
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				
				adb.setTitle(s(R.string.lbl_thanks_for_upgrading));
				
				String message = s(R.string.desc_thanks_for_upgrading);
								
				adb.setMessage(message);
				
				adb.setPositiveButton(s(R.string.opt_continue), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	dialog.dismiss();
	                }
	            });
								
				Dialog upgradeDialog = adb.create();
			
				dialog = upgradeDialog;
			}
			break;
			case 27:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				adb.setCancelable(true);
				
				String title = s(R.string.lbl_rate_premium);
				
				adb.setTitle(title);
				adb.setMessage(s(R.string.desc_rate_premium));
				adb.setPositiveButton(s(R.string.lbl_rate), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	try
	    				{
	    					Intent i = new Intent(Intent.ACTION_VIEW);
    						i.setData(Uri.parse("market://details?id=com.example.smartplaces.key"));
	    					startActivity(i);
	    					Toast toast = Toast.makeText(PlacesMapActivity.this.getApplicationContext(), s(R.string.desc_opening_the_market), Toast.LENGTH_LONG);
							toast.show();
						}
	    				catch (Exception e) 
	    				{
	    					// App window is not visible --> no Toast
	    				}
	                	
	                	dialog.dismiss();
	                }
	            });
				
				adb.setNegativeButton(s(R.string.opt_no_thanks), new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {                    
	                	try 
	                	{
							dialog.dismiss();
						} 
	                	catch (Exception e) 
						{							
						}
	                }
	            });
				
								
				Dialog premiumRateDialog = adb.create();
							
				dialog = premiumRateDialog;
			}
			break;
			case 28:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setIcon(R.drawable.icon);
				adb.setCancelable(false);
				
				String title = "Beta Complete!";
				
				adb.setTitle(title);
				
				String message = "Smart Places has now completed its Beta period after more than 6 months of development and testing. Thanks for taking part, and for your patience during this time!";
				message += "\n\n";
				message += "For new users, the free version of Smart Places is now limited, and a full set of features is unlocked by purchasing a separate Premium key app." +
						" But don't worry: as an early adopter, you will of course continue to have access to the full set of features without any need to purchase" +
						" the Premium key app. Optional donations through upgrades are, however, warmly welcomed.";
				message += "\n\n";
				message += "There are two cool new features in this release, namely Priority Places for checkins and Custom Stat Messages for zones. " +
						"Learn more and enable these features by going to the Menu -> Settings dialog, under the Premium section.";
				
				adb.setMessage(message);
				adb.setPositiveButton("Continue", new DialogInterface.OnClickListener() 
	            {
	                @Override
	                public void onClick(DialogInterface dialog, int arg1) 
	                {
	                	SharedPreferences settings = getSharedPreferences("preferences", MODE_PRIVATE);
	    				SharedPreferences.Editor editor = settings.edit();
	    				// Once the flag is written, the beta dialog is considered shown. Not
	    				// cancelable, so Continue is the only way to close it.
	    				editor.putBoolean("prefs_key_have_shown_beta_complete_dialog", true);
	    				editor.commit();
	                	dialog.dismiss();
	                }
	            });
								
				Dialog betaDialog = adb.create();
							
				dialog = betaDialog;
			}
			break;
		}
	
		// Null is returned for any id not handled above, so no dialog is shown for it.
		return dialog;
	}
	
}
