package dk.prilemex.smartplaces;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The friends who use the app, numbered, for the upgrade dialog. A friend whose name is not
 * loaded yet shows the ID.
 */
public class FriendsUsingAppArrayAdapter extends ArrayAdapter<FriendUsingApp> {

	private final LayoutInflater mInflater;

	public FriendsUsingAppArrayAdapter(Context context, List<FriendUsingApp> friends) {
		super(context, R.layout.friend_using_app_listview_item, friends);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.friend_using_app_listview_item, parent, false);
		}
		FriendUsingApp friend = getItem(position);
		((TextView) convertView.findViewById(R.id.friend_number_textview)).setText((position + 1) + ".");
		((TextView) convertView.findViewById(R.id.friend_name_textview)).setText(friend.mName != null ? friend.mName : friend.mID);
		return convertView;
	}
}
