/*
 * A button that draws a left icon scaled to its height and placed so that the icon and text sit
 * together near the centre. setBitmaps loads the icon, and the icon is laid out through addBitmaps
 * once the height is known from onSizeChanged. mDirty limits recomputation to calls that follow a
 * change. onDraw redoes the layout once after the first draw, when width and text measurements are
 * settled.
 */
package dk.prilemex.smartplaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Map;

public class CustomImageButton extends Button {
	private Bitmap mBitmap1 = null;
	/**
	 * Height from the last onSizeChanged; it stays 0 until the view is measured, and addBitmaps
	 * waits for it.
	 */
	private int mHeight = 0;
	private boolean mDirty = false;
	private int mLeftIconPadding = 0;
	private int mIconTopBottomPadding = 0;
	public int mResId = 0;
	private boolean hasDrawn = false;
	private boolean haveFixed = false;

	public CustomImageButton(Context context) {
		super(context);
	}

	public CustomImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Ignores attrs and the Map and builds the button as the single-context constructor does.
	 */
	public CustomImageButton(Context context, AttributeSet attrs, Map inflateParams) {
		this(context, null);
	}
	
	/**
	 * Decodes the resource and applies it. If decoding runs out of memory, the error is swallowed
	 * and the previous icon, if any, stays in place.
	 */
	public void setBitmaps(int resId, int iconPadding, int topBottomIconPadding) {
		mResId = resId;
		
		try {
			Bitmap bmp1 = BitmapFactory.decodeResource(getResources() ,resId);
			
			mDirty = true;
			
			setBitmaps(bmp1, iconPadding, topBottomIconPadding);
		}
		catch (OutOfMemoryError e) {
			// Ignore this.
		}
	}		

	
	private void setBitmaps(Bitmap bmp1, int iconPadding, int topBottomIconPadding) {
		mBitmap1 = bmp1;
		mLeftIconPadding = iconPadding;
		mIconTopBottomPadding = topBottomIconPadding;
		mDirty = true;
		
		// Before the first layout the icon is only stored; onSizeChanged applies it once the
		// height is known.
		if (mHeight > 0) {
			addBitmaps();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Every size change forces a new layout of the icon for the new height.
		mHeight = h;
		
		mDirty = true;
		
		addBitmaps();
	}
	
	private void addBitmaps() {
		if (mDirty) {
			
	        Paint tp = new Paint();
	        float textSize = this.getTextSize();
			tp.setTextSize(textSize);
	        
	        Rect bounds = new Rect();
		    // Empty or null text is measured as zero width, so the icon alone is centred.
		    if (getText() != null && !getText().equals("")) {
		    	tp.getTextBounds((String)getText(), 0, getText().length(), bounds);
		    }
		    else {
		    	bounds.set(0, 0, 0, 0);
		    }
			
			BitmapDrawable bd1 = null;
			BitmapDrawable bd2 = null;
			
			if (mBitmap1 != null) {
				// The target is a square of the height minus padding on both sides, for example 60
				// - 2*10 = 40. The scaled bitmap replaces mBitmap1, so each later resize starts
				// from the previous result.
				mBitmap1 = resizeBitmap(mBitmap1, mHeight - mIconTopBottomPadding*2, mHeight - mIconTopBottomPadding*2);
				
				// Set left icon padding dynamically to ensure we achieve the target padding.
				int calculatedPadding = (this.getWidth() - bounds.width())/2 - mBitmap1.getWidth()/2 - mLeftIconPadding + 0;
	        
		        bd1 = new BitmapDrawable(mBitmap1);
	            bd1.setBounds(calculatedPadding, 0, calculatedPadding + mBitmap1.getWidth(), mBitmap1.getHeight());
			}
			
	        this.setCompoundDrawablePadding(mLeftIconPadding);
	        // The right drawable bd2 is always null here, so only a left icon is set.
	        this.setCompoundDrawables(bd1, null, bd2, null);
	        
	        mDirty = false;
		}
	}

	
	/**
	 * Fits the bitmap into maxWidth by maxHeight, keeping its aspect ratio.
	 */
	private Bitmap resizeBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
    	Bitmap bitmap2 = bitmap;
    	
        int realWidth = bitmap.getWidth();
        int realHeight = bitmap.getHeight();
        
    	if (realWidth != maxWidth || realHeight != maxHeight) 
    	{
    		double scaleFactor;
    		
        	// Scale by the longer edge to keep the aspect ratio.
        	if (realWidth > realHeight)
        	{
        		scaleFactor = (double)maxWidth / (double)realWidth;
        	}
        	else
        	{
        		scaleFactor = (double)maxHeight / (double)realHeight;
        	}
        	
            // For example, 80x40 scaled to fit 40x40 uses factor 0.5 and gives 40x20. Math.ceil
            // rounds fractional sizes up, so an edge can come out one pixel over the limit.
            bitmap2 = Bitmap.createScaledBitmap(bitmap, (int)Math.ceil(realWidth*scaleFactor), (int)Math.ceil(realHeight*scaleFactor), true);
            // The source bitmap is recycled, so callers must use only the returned one. At scale 1
            // the source itself is returned and stays in use.
            if (bitmap2 != bitmap)
            	bitmap.recycle();
        }

    	return bitmap2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Lay out the icon once more after the first draw.
		if (hasDrawn && !haveFixed) {
			mDirty = true;
			addBitmaps();
			haveFixed = true;
			postInvalidate();
		}
		
		// The first draw only schedules a second one, which runs the correction above.
		if (!hasDrawn) {
			postInvalidate();
			hasDrawn = true;
		}
	}
}
