package dk.prilemex.smartplaces;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Friends as rows that can be checked, for the tag-friends and privacy pickers.
 */
public class FriendListAdaptor extends ArrayAdapter<Friend> {

	public FriendListAdaptor(Context context, List<Friend> friends) {
		super(context, R.layout.custom_simple_list_item_multiple_choice, friends);
	}
}
