/*
 * Lets the user pick an integer between a minimum and a maximum on a seek bar and returns it to
 * the calling activity. onCreate reads an optional icon and label, the start value and the bounds
 * from the intent extras, then maps the value onto a fixed 0–1000 bar. fromValueToRange and
 * fromRangeToValue convert between the two scales, and both need mMinValue and mMaxValue set
 * first.
 */
package norbero.twovoice.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import norbero.twovoice.R;

public class ActivityProgressEdit extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	final public static String TAG = "ActivityPinEdit";
	final public static String VALUES = "VALUES";
	final public static String TEXT = "TEXT";
	final public static String ICON = "ICON";
	final public static String VALUE = "VALUE";
    final public static String MINVALUE = "MINVALUE";
    final public static String MAXVALUE = "MAXVALUE";
	final public static String INDEX = "LIST_INDEX";
	/**
	 * The bar always spans 0..PROGRESS_RANGE whatever the value range. A wider range skips values
	 * between steps, and a narrower one maps several positions to the same value.
	 */
	final public int PROGRESS_RANGE = 1000;
	protected SeekBar seek = null;
	protected TextView textView = null;
	protected int mMinValue = -1;
	protected int mMaxValue = -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progresseditlayout);
        
        textView = (TextView) findViewById(R.id.progresseditlayout$textviewValue);
        
        Bundle bundle = getIntent().getExtras();
        
		if (null!=bundle)
		{
			int resId = bundle.getInt(ICON);
			if (0!=resId)
			{
				ImageView iconView = (ImageView)findViewById(R.id.progresseditlayout$imageViewPassword);
				iconView.setImageResource(resId);	// icon
			}
			resId = bundle.getInt(TEXT);
			if (0!=resId)
			{
				// This local label view shadows the textView field, which stays bound to the value
				// display.
				TextView textView = (TextView) findViewById(R.id.progresseditlayout$textViewPassword);
				textView.setText(resId);
			}
			seek = (SeekBar)findViewById(R.id.progresseditlayout$progressbar);
	        int value = bundle.getInt(VALUE);
	        // Without these extras the range is 0..1; the bounds must be set here, before
	        // fromValueToRange runs below.
	        mMinValue = bundle.getInt(MINVALUE, 0);
	        mMaxValue = bundle.getInt(MAXVALUE, 1);
	        seek.setMax(PROGRESS_RANGE);
	        seek.setProgress(fromValueToRange(value));//limit the maximum value to 1000
	        seek.setOnSeekBarChangeListener(this);
	        textView.setText(Integer.toString(fromRangeToValue(seek.getProgress())));		
		}

		Button buttonCancel = (Button) findViewById(R.id.progresseditlayout$buttonCancel);
		buttonCancel.setOnClickListener(this);
		Button buttonOk = (Button) findViewById(R.id.progresseditlayout$buttonOk);
		buttonOk.setOnClickListener(this);
    }

    /**
     * Scales progress back and rounds up any fraction. With min 0, max 7 and progress 500,
     * 3500/1000 is 3 with remainder 500, so the result is 4. Progress 0 gives min and progress
     * 1000 gives max.
     */
    private int fromRangeToValue(int progress) {
    	int range = mMaxValue - mMinValue;
		int value = mMinValue + ((range * progress)/PROGRESS_RANGE);
		return value + ((((range * progress)%PROGRESS_RANGE)!=0)?1:0);
	}

	/**
	 * Inverse mapping, which truncates: value 4 in 0..7 gives 4000/7 = 571.4, so 571.
	 * fromRangeToValue(571) then gives 3997/1000 = 3 plus 1 for the remainder, which is 4 again.
	 */
	private int fromValueToRange(int value) {
		int range = mMaxValue - mMinValue;
		return  (int) (((value - mMinValue)*(1.0f * PROGRESS_RANGE))/range);
	}

	public void onClick(View view) {
		Intent result = null;
		switch(view.getId())
		{
		case R.id.progresseditlayout$buttonCancel:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.progresseditlayout$buttonOk:
			result = new Intent();
			int value = fromRangeToValue(seek.getProgress());
			// The same value goes under both TAG and INDEX, so the caller can read either key.
			result.putExtra(TAG, value);
			result.putExtra(INDEX, fromRangeToValue(seek.getProgress()));
			setResult(Activity.RESULT_OK, result);
			finish();
			break;
		}
	}

	/**
	 * Reads through the seek field rather than the arguments; only seek registers this listener,
	 * so both refer to the same bar.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		textView.setText(Integer.toString(fromRangeToValue(seek.getProgress())));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {}

	public void onStopTrackingTouch(SeekBar seekBar) {}
	
}
