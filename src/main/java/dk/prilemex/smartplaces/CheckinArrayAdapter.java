package dk.prilemex.smartplaces;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

//  Custom array adapter to populate our
//  geo location checkin network list
//  of locations

class CheckinArrayAdapter extends BaseAdapter {

	private List<Checkin> mData = null;
    private Context mCtx = null;
    private LayoutInflater mInflater;
    
	public CheckinArrayAdapter(Context ctx, List<Checkin> data) {
		mData = data;
    	mCtx = ctx;
    	
        mInflater = LayoutInflater.from(ctx);
		
	}

	public int getCount() {
		// mData must not be null. The adapter reads the caller's list directly, so later changes
		// to it show up here.
		return mData.size();
	}

	
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the Checkin. getView casts it back and
		// uses it as the list index.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.checkin_list_item, null);

            // Creates a ViewHolder and store references to the child views
            holder = new ViewHolder();
            holder.text1 = (TextView) convertView.findViewById(R.id.checkin_textview1);
            holder.text2= (TextView) convertView.findViewById(R.id.checkin_textview2);
            holder.text3= (TextView) convertView.findViewById(R.id.checkin_textview3);
            holder.image = (ImageView) convertView.findViewById(R.id.checkin_imageview);
            
         
            
			convertView.setTag(holder);
			// Tagging every child with the holder lets a click on any view in the row lead back to
			// its ViewHolder and Checkin.
			setViewTag(convertView, holder);

        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }
        
        int dataPos = ((Integer)getItem(position)).intValue();
        // Reassigned on every bind, so a recycled row's holder always points at the checkin now
        // shown.
        holder.mCheckin = mData.get(dataPos);
        if (holder.mCheckin != null) {
        	Checkin checkin = holder.mCheckin;
        	
        	String friendName = checkin.mFriendName;
        	if (checkin.mIsLoggedInUser) {
        		friendName = mCtx.getString(R.string.kw_you2) + "!";
        	}
        	
        	holder.text1.setText(friendName);
        	// mPlace must be set on every checkin in the list, or binding throws.
        	holder.text2.setText(checkin.mPlace.mName + " " + checkin.getTimeElapsedStr(mCtx));
        	if (checkin.mMessage == null || checkin.mMessage.equals("")) {
        		holder.text3.setVisibility(View.GONE);
        		// The text is cleared as well as hidden, so a recycled row shows no message left
        		// over from an earlier checkin.
        		holder.text3.setText("");
        	}
        	else {
        		holder.text3.setVisibility(View.VISIBLE);
        		holder.text3.setText(checkin.mMessage);
        	}

        	
        	boolean hasBitmap = checkin.mBitmap != null;
            // A recycled bitmap cannot be drawn, so that case falls back to the anonymous profile
            // picture.
            if (hasBitmap && !checkin.mBitmap.isRecycled()) {
            	holder.image.setImageBitmap(checkin.mBitmap);
            }
            else  {
            	// Cleared, so a recycled row shows no picture left over from an earlier checkin.
            	holder.image.setImageDrawable(null);
            	holder.image.setBackgroundResource(R.drawable.profile_anonymous);
            }
        }

        
        
        return convertView;        
        
	}
	
	
    public static class ViewHolder {
        TextView text1;
        TextView text2;
        TextView text3;
        ImageView image;
        Checkin mCheckin;
    }
    
    
    
	/**
	 * Sets a tag on all specified views which has just been inflated from XML,
	 * including all views contained by that View if it is a ViewGroup.
	 * */
	private void setViewTag(View v, Object tag) {
		v.setTag(tag);
		// Recurses depth-first through nested groups, so every descendant carries the same tag.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				setViewTag(((ViewGroup)v).getChildAt(i), tag);
			}
		}
	}
    
	
}
