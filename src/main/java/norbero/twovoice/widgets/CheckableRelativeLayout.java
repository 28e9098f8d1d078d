/*
 * Keeps a checked flag on a RelativeLayout row so that a single-choice ListView can set and query
 * it through Checkable; setChecked only stores the flag, and toggle flips it through setChecked.
 */
package norbero.twovoice.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * Row root that a single-choice ListView can check.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	/**
	 * Starts false, so a new row reads as unchecked.
	 */
	private boolean mChecked = false;

	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}
}
