/*
 * Draws a semicircular gauge: a translucent fan and needle sweep from the left end of the arc up
 * to an animated score, and a pacer marker is drawn as a rotated bitmap or as a line. The backdrop
 * is a scaled bitmap, or tick marks plus a stroked arc when no bitmap is loaded. setScore stores
 * the values and starts a thread that eases mAnimatedScore toward the target over the animation
 * time, asking for a redraw every 10 ms; once it arrives, onDraw adds the percent text and
 * message. onMeasure keeps the width at twice the height, and onSizeChanged rescales the bitmaps.
 */
package dk.prilemex.smartplaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Map;

public class TargetView extends View {

	/**
	 * Length of the easing; once elapsed time reaches it the thread snaps to the final score and
	 * stops.
	 */
	private static int TOTAL_ANIMATION_TIME = 3500; // ms

	private Context mContext;

	private String mMessage = "";
	
	private int mWidth, mHeight;
	private int mSweepPointMarksOffset;
	private float mScreenDensity;
	private float mSweepLineWidth;
	private float mSemiCircleWidth;
	private float mSweepPointMarksWidth;
	private float mTextHeightAtFontSize20;

	private int mMargin;
	/**
	 * mScore is the value used for drawing, forced into 0..1; mActualScore is the raw value shown
	 * as percent text; -1 means nothing has been set yet, which keeps animateScore from starting.
	 */
	private float mScore = -1;
	private float mActualScore = -1;
	private float mPacer = -1;
	private float mAnimatedScore = 0;
	
	private long mAnimationStartTime = 0;
	private Thread mScoreAnimationThread = null;
	
	Paint mPaint = new Paint();
	// Stuff for background etc (paints)
	Paint mPaintBitmap = new Paint();

	Bitmap mBitmapBackground = null;
	Bitmap mBitmapPacer = null;

	public TargetView(Context context) {
		super(context);
		initialise(context);
	}
	
	public TargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise(context);
	}

	/**
	 * Delegates with null attributes, so attrs given here are not used; it also makes the view
	 * focusable.
	 */
	public TargetView(Context context, AttributeSet attrs, Map inflateParams) {
		this(context, null);
		setFocusable(true);
	}

	public void initialise(Context context) {
		mContext = context;
		
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		// Density turns dp sizes into pixels, e.g. density 2 gives a 20 px semicircle stroke and a
		// 40 px margin.
		mScreenDensity = outMetrics.density;
		
		mSweepLineWidth = 1 * mScreenDensity;
		mSweepPointMarksWidth = 3 * mScreenDensity;
		mSemiCircleWidth = 10 * mScreenDensity;
		mSweepPointMarksOffset = (int) (10 * mScreenDensity);
		mMargin = (int) (20 * mScreenDensity);
		
		// The height of "10" at text size 20 is measured once so onDraw can scale text in
		// proportion to the view height.
		String sampleMaxTextLength = "10";
		mPaint.setTextSize(20);
		mPaint.setAntiAlias(true);
		Rect textBounds = new Rect();
		mPaint.getTextBounds(sampleMaxTextLength, 0, sampleMaxTextLength.length(), textBounds);
		mTextHeightAtFontSize20 = textBounds.height();

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeCap(Paint.Cap.BUTT);
		mPaint.setAntiAlias(true);
		
		// Stuff for background etc
		mPaintBitmap.setAlpha(255);
		mPaintBitmap.setAntiAlias(true);
		mPaintBitmap.setDither(true);
		mPaintBitmap.setFilterBitmap(true);
		
		// Load bitmap
		loadBitmap(mContext);
	}

	/**
	 * The message must be non-null, since onDraw calls length() on it; pacer and message are
	 * stored as given.
	 */
	public void setScore(float score, float pacer, String message) {
		mActualScore = score;
		mPacer = pacer;
		mMessage = message;

		// Out-of-range scores become 1, not the nearest bound, so -0.2 draws a full fan while the
		// text still shows the raw value.
		if (score > 1 || score < 0) {
			score = 1;
		}

		mScore = score;
		
        // If a thread is still animating, no new one starts; the running thread reads the new
        // mScore on its next tick.
        animateScore();
	}

	/**
	 * @return the actual (not necessarily animated) score
	 */
	public float getScore() {
		return mActualScore;
	}

	/**
	 * Just a scalar function, scaling a value against its maximum.
	 * 
	 * @param solved
	 * @param answered
	 * @return score (solved / answered)
	 */
	public float fn(float solved, float answered) {
		return solved / answered;
	}

	/**
	 * fn(x) goes from 1.0 to 0.0 in this by x. Used to determine the new value
	 * value of x in an animation of x up to time t.
	 * 
	 * Function: y=((1-x)^3)/(1^3)
	 * 
	 * @param x
	 *            x value
	 * @param max
	 *            x(max)
	 * @return y value, ranging from 1.0 to 0.0
	 */
	public float fnAnimate(float x, float max) {
		// Computes ((max - x) / max)^3; the factor 100 cancels out. E.g. x=1750, max=3500 gives
		// 0.5^3 = 0.125, so the fan is at 87.5% of the target halfway through.
		float scaledMax = max * 100.0f;
		double numerator = Math.pow(scaledMax - x * 100.0f, 3f);
		double denominator = Math.pow(scaledMax, 3f);
		float result = (float) (numerator / denominator);

		return result;
	}

	private void animateScore() {
		// A negative raw score stops the animation from starting, leaving mAnimatedScore at its
		// previous value.
		if (	(mScoreAnimationThread == null || !mScoreAnimationThread.isAlive()) &&
				!(mScore < 0) && !(mActualScore < 0)) {
			
			mScoreAnimationThread = new Thread() {
				@Override
				public void run() {
					mAnimationStartTime = System.currentTimeMillis();
	
					boolean bContinue = true;
	
					while (bContinue) {
						try {
							long runningTime = (System.currentTimeMillis() - mAnimationStartTime);
							
							if (runningTime >= TOTAL_ANIMATION_TIME ) {
								bContinue = false;
								mAnimatedScore = mScore;
							} else {
								// 1 - (1 - t)^3 rises fast and then slows as it nears the target.
								mAnimatedScore = (1 - fnAnimate(runningTime,
										TOTAL_ANIMATION_TIME)) * mScore;
							}
	
							// postInvalidate is used because this runs off the UI thread.
							postInvalidate();
							sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
							mAnimatedScore = mScore;
							bContinue = false;
						}
					}
				}
			};
			mScoreAnimationThread.start();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		
		// Bitmaps are scaled to the view, so they can only be built once a size is known; during
		// construction the size is 0 and loadBitmap does nothing.
		loadBitmap(mContext);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = 0xff003399;
		// Gray when the pacer is ahead of the actual score, blue otherwise.
		if (mPacer > mActualScore)
		{
			color = 0xff404040;
		}
		mPaint.setColor(color);
		mPaint.clearShadowLayer();

		// The square uses the width for both sides; with height = width / 2 from onMeasure its
		// center sits on the bottom edge, so only the upper half shows.
		RectF r = new RectF(mMargin, mMargin, mWidth - mMargin, mWidth - mMargin);
		Point zeroPoint = new Point((int) r.centerX(), (int) r.centerY());
		int radius = (int) (((mWidth - mMargin * 2) / 2f));

		// Fan for the animated score
		mPaint.setAlpha(80);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(mSweepLineWidth);
		float sweepAngle = scoreToSweepAngle(mAnimatedScore, 1);
		Point pointInCircle = scoreToCircleXY(mAnimatedScore, 1, zeroPoint, radius);

		// Starting at 180 degrees (the left end), a positive sweep goes over the top; score 0.5
		// gives 90 degrees, straight up.
		canvas.drawArc(r, 180, sweepAngle, true, mPaint);
		canvas.drawLine(zeroPoint.x, zeroPoint.y, pointInCircle.x, pointInCircle.y, mPaint);

		if (mBitmapPacer != null) {
			// Draw pacer:
			int angle = (int) (scoreToSweepAngle(mPacer, 1));
			canvas.save();
			// Pivots on the gauge center (bottom middle); the bitmap is drawn pointing right from
			// there, so rotating by 180 + angle aims it at the pacer score, e.g. pacer 0 points
			// left.
			canvas.rotate(180 + angle, mWidth / 2, mHeight);
			canvas.drawBitmap(mBitmapPacer, mWidth / 2, mHeight - mBitmapPacer.getHeight() / 2, mPaintBitmap);
			canvas.restore();
		} else {
			// Pacer
			mPaint.setStrokeWidth(mSweepLineWidth * mScreenDensity);
			pointInCircle = scoreToCircleXY(mPacer, 1, zeroPoint, radius);
			mPaint.setColor(0xff6699ff);
			canvas.drawLine(zeroPoint.x, zeroPoint.y, pointInCircle.x, pointInCircle.y, mPaint);
		}
		
		// Background
		if (mBitmapBackground == null) {
			mPaint.setColor(color);
			mPaint.setStrokeWidth(mSweepPointMarksWidth);
			mPaint.setAlpha(255);
			// Fill steps from (0.0) to (1.0) in steps of 0.1
			for (int i = 0; i <= 10; i++) {
				float step = i / 10f;
				Point p1 = scoreToCircleXY(step, 1, zeroPoint, radius
						- mSweepPointMarksOffset);
				Point p2 = scoreToCircleXY(step, 1, zeroPoint, radius
						+ mSweepPointMarksOffset);
				canvas.drawLine(p1.x, p1.y, p2.x, p2.y, mPaint);
			}
	
			mPaint.setColor(color);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setAlpha(175);
			mPaint.setStrokeWidth(mSemiCircleWidth);
			mPaint.setShadowLayer(3.0f * mScreenDensity, 0.0F, 0.0F, Color.BLACK);
			canvas.drawArc(r, 180, 180, false, mPaint);
			// End background
		} else {
			canvas.drawBitmap(mBitmapBackground, 0, 0, mPaintBitmap);
		}
		
		// True only after the thread has assigned mScore exactly, at its end or on interrupt.
		if (mAnimatedScore == mScore) {
			// E.g. height 300 and a measured "10" height of 15 give factor 6.67, so the score text
			// is size ~133, about a third of the view tall; the message uses a quarter of that
			// size.
			float textSizeFactor = (mHeight / 3f) / mTextHeightAtFontSize20;
			mPaint.setTextSize(20 * textSizeFactor);
			mPaint.setStyle(Paint.Style.FILL);
			
			// Score in percent:
			String scoreText = Math.round(mActualScore * 100) + "%";
			int textWidth, textHeight, textWidthMsg;
			Rect bounds = new Rect();
			mPaint.getTextBounds(scoreText, 0, scoreText.length(), bounds);
			textWidth = bounds.width();
			textHeight = bounds.height();
	
			mPaint.setAlpha(255);
			mPaint.setColor(color);
			canvas.drawText(scoreText, zeroPoint.x - (textWidth / 2), zeroPoint.y, mPaint);
	
			// Message:
			mPaint.setTextSize(5 * textSizeFactor);
			mPaint.getTextBounds(mMessage, 0, mMessage.length(), bounds);
			textWidthMsg = bounds.width();
			// The message sits above the score by 1.2 times the score text height.
			canvas.drawText(mMessage, zeroPoint.x - (textWidthMsg / 2), zeroPoint.y - (textHeight * 1.2f), mPaint);
		}
	}

	private float scoreToSweepAngle(float score, long sweepMax) {
		return fn(score, sweepMax) * 180f;
	}

	private Point scoreToCircleXY(float score, long sweepMax, Point zeroPoint, int radius) {
		float angle = scoreToSweepAngle(score, sweepMax);

		// Subtracting cos and sin puts 0 degrees left of center and 90 straight up; score 1 (180
		// degrees) lands at center x + radius.
		int x = zeroPoint.x - (int) (Math.cos(Math.toRadians(angle)) * radius);
		int y = zeroPoint.y - (int) (Math.sin(Math.toRadians(angle)) * radius);

		return new Point(x, y);
	}

	private int calculatePreferredWidth() {
		Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The smaller screen side is the preferred width.
		int width = Math.min(display.getWidth(), display.getHeight());
			
		return width;
	}

	private void loadBitmap(Context context) {
		// Skips work until the view has a real size.
		if (mWidth > 5 && mHeight > 5) {

			// Old bitmaps are recycled before replacement so their memory is released.
			if (mBitmapBackground != null) {
				mBitmapBackground.recycle();
				mBitmapBackground = null;
			}
			
			if (mBitmapPacer != null) {
				mBitmapPacer.recycle();
				mBitmapPacer = null;
			}
						
			try {
				Bitmap tmpImage;
				
				// Background:
				tmpImage = BitmapFactory.decodeResource(getResources(), R.drawable.target_background);
				mBitmapBackground = Bitmap.createScaledBitmap(tmpImage, mWidth, mHeight, true);
				tmpImage.recycle();
				
				// Pacer:
				tmpImage = BitmapFactory.decodeResource(getResources(), R.drawable.pacer_arrow);
				// The arrow is 75% of half the view width with its aspect ratio kept: width 400
				// gives 150 px, and a 100x20 source becomes 150x30.
				int width = (int) ((mWidth / 2) * 0.75);
				int height = (int) (((float) width / (float) tmpImage
						.getWidth()) * tmpImage.getHeight());
				Log.d("Smart Places", "New bitmap width and height: " + width
						+ "/" + height);
				mBitmapPacer = Bitmap.createScaledBitmap(tmpImage, width,
						height, true);
				tmpImage.recycle();
			} catch (OutOfMemoryError e) {
				mBitmapBackground = null;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		
		// Forces a 2:1 shape by shrinking one side: 600x400 becomes 600x300, 1000x300 becomes
		// 600x300.
		if (width > height * 2) {
			width = height * 2;
		} else {
			height = width / 2;
		}
		
		setMeasuredDimension(width, height);
	}

	/**
	 * Determines the width of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The width of the view, honoring constraints from measureSpec
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;

		int specSize = MeasureSpec.getSize(measureSpec);
		int preferred = calculatePreferredWidth();

		switch(MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			// We were told how big to be
			result = specSize;
			break;

		case MeasureSpec.AT_MOST:
			// Take the minimum of the preferred size and what
			// we were told to be.
			result = Math.min(preferred, specSize);
			break;
			
		default:
			result = preferred;
			break;
		}

		return result;
	}

	/**
	 * Determines the height of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @return The height of the view, honoring constraints from measureSpec
	 */
	private int measureHeight(int measureSpec) {
		int result = 0;
		// A very large preferred height means an AT_MOST limit decides, after which onMeasure
		// usually cuts the height to width / 2.
		int preferred = 100000;

		int specSize = MeasureSpec.getSize(measureSpec);

		switch (MeasureSpec.getMode(measureSpec)) {
		case MeasureSpec.EXACTLY:
			// We were told how big to be
			result = specSize;
			break;

		case MeasureSpec.AT_MOST:
			// Take the minimum of the preferred size and what
			// we were told to be.
			result = Math.min(preferred, specSize);
			break;
			
		default:
			result = preferred;
			break;
		}

		return result;
	}
}
