/*
 * Feeds the list of places to a list view, one row per Place, with a name, two icon buttons and a
 * favourite marker. Rows are recycled through a ViewHolder stored as the tag on the row and on
 * every child view. The three click listeners are shared by all rows, and each holder's mPlace is
 * updated on every bind to the place that row is showing. setData swaps the list, and updateList
 * redraws after the caller has changed the list in place.
 */
package dk.prilemex.smartplaces;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class ComplexArrayAdapter extends BaseAdapter {
	private Context mCtx = null;
	private LayoutInflater mInflater;
    private List<Place> mData = null;
	/**
	 * Shared by every row for the first button; likewise the second listener serves the check-in
	 * button, and the third serves the name text and the favourite image.
	 */
	private View.OnClickListener mOnClickListener1 = null;
	private View.OnClickListener mOnClickListener2 = null;
	private View.OnClickListener mOnClickListener3 = null;

    public ComplexArrayAdapter(Context context, List<Place> data, View.OnClickListener onClickListener1, View.OnClickListener onClickListener2, View.OnClickListener onClickListener3) {
        mData = data;
        mOnClickListener1 = onClickListener1;
        mOnClickListener2 = onClickListener2;
        mOnClickListener3 = onClickListener3;
        
        mCtx = context;
        mInflater = LayoutInflater.from(context);
    }
    
    /**
     * Use this after changing the current list in place; setData replaces the list itself.
     */
    public void updateList() {
    	notifyDataSetChanged();
    }

    public void setData(List<Place> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the Place, so getView uses it as an index into mData.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }   

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;

    		// A new row is inflated and wired up only when there is no view to recycle. Recycled
    		// rows keep their listeners and icons and only get new data below.
    		if (convertView == null) {
                convertView = mInflater.inflate(R.layout.place_listview_item, null);
    				
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.place_name_textview);
                holder.button1 = (CustomImageButton) convertView.findViewById(R.id.create_default_zone_button);
                holder.button2 = (CustomImageButton) convertView.findViewById(R.id.checkin_button);
    			holder.image = (ImageView) convertView.findViewById(R.id.favourite_image);

                holder.button1.setOnClickListener(mOnClickListener1);
                holder.button2.setOnClickListener(mOnClickListener2);

                holder.text.setOnClickListener(mOnClickListener3);
                holder.image.setOnClickListener(mOnClickListener3);
                
                holder.button1.setBitmaps(R.drawable.zones_button, 0, PlacesMapActivity.mIconPaddingTopBottomSmall);
                holder.button2.setBitmaps(R.drawable.checkin_button, 0, PlacesMapActivity.mIconPaddingTopBottomSmall);

                convertView.setTag(holder);
                // Tags every descendant with the holder, so a shared listener can reach the
                // holder, and through it mPlace, from whichever child view was clicked.
                setViewTag(convertView, holder);
            } 
    		else {
                holder = (ViewHolder) convertView.getTag();
            }
            
            int currentPos = (Integer)getItem(position);
            // Updated on every bind because a recycled row may have shown a different place
            // before.
            holder.mPlace = mData.get(currentPos);
            holder.text.setText(mData.get(position).toString());
            
            // The favourite image shows only for places with a recorded check-in time; GONE also
            // removes its space from the row layout.
            if (holder.mPlace.mLastCheckedInTime > 0)
            {
				holder.image.setVisibility(View.VISIBLE);
            }
            else {
				holder.image.setVisibility(View.GONE);
            }

            return convertView;
    }
    
	// Sets the tag on the view and all of its descendants.
	private void setViewTag(View v, Object o) {
		v.setTag(o);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)v;
			for (int i = 0; i < g.getChildCount(); i++) {
				setViewTag(g.getChildAt(i), o); 
			}
		}
	}

    /**
     * Caches a row's child views so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder 
    {
        TextView text;
        CustomImageButton button1;
        CustomImageButton button2;
        ImageView image;
        
        // Reference to the current place that this view is showing.
        Place mPlace;
    }
}
