package dk.prilemex.smartplaces;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.maps.MapActivity;

public class PlacesMapActivity extends MapActivity {
	public static int mIconPaddingTopBottom = 9;
	
	private CheckinZone mGeoTimerClicked = null;
	
	private void addStatVariable(final EditText messageEditText, final Button previewButton, final CheckinZone geoTimer)
	{
		final Dialog dialog = new Dialog(this, R.style.PopUpDialogTheme);
		dialog.setContentView(R.layout.tag_friends_dialog);
		
		ListView listView = (ListView) dialog.findViewById(R.id.tagged_friends_listview);
		StatVarArrayAdapter adapter = new StatVarArrayAdapter(this, geoTimer);
		
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setFastScrollEnabled(true);
		
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				// Do nothing for now.
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				int idx = (int) arg2;
				// Insert only for positions that index into CheckinZone.mStatVars.
				if ((idx >= 0) && (idx < CheckinZone.mStatVars.length)) {
					String varStr = CheckinZone.mStatVars[idx];
					
					// Replace the current selection with the chosen variable:
					int start = messageEditText.getSelectionStart();
					int end = messageEditText.getSelectionEnd();
					// Selection start can exceed end when text was selected backwards, so order
					// them. With no selection both equal the cursor, and the variable is inserted
					// there.
					messageEditText.getText().replace(Math.min(start, end), Math.max(start, end), 
							varStr, 0, varStr.length());
					dialog.dismiss();
				}
			}
		});
		
		// If showing the dialog throws, the error is swallowed and no dialog appears.
		try { dialog.show(); } catch (Exception ex) { }
	}
	
	
	/**
	 * tabs and tabStr must be parallel and non-empty. Zero length makes the modulo divide by zero.
	 */
	public void changeTab(View tabs[], String tabStr [], TextView title, int step, CustomImageButton leftBtn, CustomImageButton rightBtn)
	{
		// Find current tab:
		int currentTabIdx = 0;
		// Hides every tab. If several were visible, the last one counts as current. If none was,
		// tab 0 does.
		for (int i = 0; i < tabs.length; i++) {
			if (tabs[i].getVisibility() == View.VISIBLE) {
				currentTabIdx = i;
			}
			tabs[i].setVisibility(View.GONE);
		}

		
		// Wraps past the last tab, e.g. 3 tabs, current 2, step 1 gives 0.
		int nextTabIdx = (currentTabIdx + step) % tabs.length;
		tabs[nextTabIdx].setVisibility(View.VISIBLE);
		title.setText(tabStr[nextTabIdx]);

		int leftIcon = nextTabIdx == 0 ? R.drawable.left_button_disabled : R.drawable.left_button;
		int rightIcon = nextTabIdx == tabs.length - 1 ? R.drawable.right_button_disabled : R.drawable.right_button;
		leftBtn.setBitmaps(leftIcon, 0, mIconPaddingTopBottom);
		rightBtn.setBitmaps(rightIcon, 0, mIconPaddingTopBottom);
		leftBtn.setEnabled(nextTabIdx > 0);
		rightBtn.setEnabled(nextTabIdx < tabs.length - 1);
	}
	
	
	/**
	 * Updates the preview based on the current selection.
	 */
	private void updatePreview(EditText messageEditText, EditText messagePreviewEditText, Spinner selectPlaceSpinner, boolean forCheckout, boolean showPreview)
	{
		if (!showPreview) {
			// -----
			// Hide the preview:
			// -----
			messagePreviewEditText.setVisibility(View.GONE);
		} else {
			messagePreviewEditText.setVisibility(View.VISIBLE);
			
			// -----
			// Read settings back from GUI:
			// -----
			if (forCheckout) {
				// Needs mGeoTimerClicked to be set before a preview is shown.
				mGeoTimerClicked.mMessageCheckout = messageEditText.getText().toString();
			} else {
				mGeoTimerClicked.mMessage = messageEditText.getText().toString();
			}
			// With a null or empty place list, mSelectedPlace is left as it was.
			if ((mGeoTimerClicked.mPlaceList != null) && (mGeoTimerClicked.mPlaceList.size() > 0)) {
				// Spinner position 0 means no place. Position p maps to mPlaceList entry p-1.
				int selectedPlaceIdx = selectPlaceSpinner.getSelectedItemPosition() - 1;
				if ((selectedPlaceIdx >= 0) && (selectedPlaceIdx < mGeoTimerClicked.mPlaceList.size())) {
					Place place = mGeoTimerClicked.mPlaceList.get(selectedPlaceIdx);
					mGeoTimerClicked.mSelectedPlace = place;
				} else {
					// No specific place selected:
					mGeoTimerClicked.mSelectedPlace = null;
				}
			}
	
			
			// -----
			// Update preview (based on current selection):
			// -----
			messagePreviewEditText.setVisibility(View.VISIBLE);
			messagePreviewEditText.setText(mGeoTimerClicked.getFullMessage(getApplicationContext(), forCheckout));
		}
	}
}
