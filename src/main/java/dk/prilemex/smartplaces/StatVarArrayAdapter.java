package dk.prilemex.smartplaces;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * One row per statistics variable of CheckinZone.mStatVars: its description and the value it has
 * for the zone right now.
 */
public class StatVarArrayAdapter extends ArrayAdapter<String> {

	private final LayoutInflater mInflater;
	private final CheckinZone mZone;
	private final String[] mDescriptions;

	public StatVarArrayAdapter(Context context, CheckinZone zone) {
		super(context, R.layout.custom_list_item_add_var, CheckinZone.mStatVars);
		mInflater = LayoutInflater.from(context);
		mZone = zone;
		mDescriptions = CheckinZone.getStatDesc(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.custom_list_item_add_var, parent, false);
		}
		((TextView) convertView.findViewById(R.id.variable_desc_textview)).setText(mDescriptions[position]);
		((TextView) convertView.findViewById(R.id.variable_example_textview))
				.setText(mZone.instantiateVar(getContext(), CheckinZone.mStatVars[position]));
		return convertView;
	}
}
