package dk.prilemex.smartplaces;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number between a lower and an upper bound, changed with + and - buttons or typed in.
 */
public class NumberPicker extends LinearLayout {

	private final EditText mText;
	private final View mIncrement;
	private final View mDecrement;
	private int mStart = 0;
	private int mEnd = Integer.MAX_VALUE;
	private int mCurrent = 0;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		mText = (EditText) findViewById(R.id.timepicker_input);
		mIncrement = findViewById(R.id.increment);
		mDecrement = findViewById(R.id.decrement);
		mIncrement.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changeCurrent(getCurrent() + 1);
			}
		});
		mDecrement.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				changeCurrent(getCurrent() - 1);
			}
		});
		updateView();
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		changeCurrent(mCurrent);
	}

	public void setCurrent(int current) {
		changeCurrent(current);
	}

	/** The shown value, with typed text taken in and kept within the range. */
	public int getCurrent() {
		try {
			changeCurrent(Integer.parseInt(mText.getText().toString().trim()));
		} catch (NumberFormatException e) {
			updateView();
		}
		return mCurrent;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mText.setEnabled(enabled);
		mIncrement.setEnabled(enabled);
		mDecrement.setEnabled(enabled);
	}

	private void changeCurrent(int current) {
		mCurrent = Math.max(mStart, Math.min(mEnd, current));
		updateView();
	}

	private void updateView() {
		mText.setText(String.valueOf(mCurrent));
	}
}
