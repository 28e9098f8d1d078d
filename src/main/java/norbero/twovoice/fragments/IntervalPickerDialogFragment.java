/*
 * Shows a dialog where the user picks a start and an end time of day, with an optional checkbox
 * for enabling the day, and reports the result to the hosting activity. onCreateDialog copies the
 * initial values from the fragment arguments into fields. onCreateView later loads those fields
 * into two 24-hour TimePickers and wires the OK and Cancel buttons. onTimeChanged keeps the fields
 * in step with both pickers. OK checks the interval against the pickers; if it is valid, the field
 * values, the checkbox state and the day of week go to the activity through
 * IntervalPickerDialogIntf.
 */
package norbero.twovoice.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TimePicker;
import android.widget.Toast;

import norbero.twovoice.R;

public class IntervalPickerDialogFragment extends DialogFragment implements TimePicker.OnTimeChangedListener{
	
	/**
	 * Argument keys: HOUR and MINUTE give the interval start, HOURTO and MINUTETO the end, and
	 * DAYOFWEEK is passed back unchanged. Whether ENABLED is present at all also decides whether
	 * the checkbox is shown.
	 */
	public static final String HOUR = "HOUR";
	public static final String MINUTE = "MINUTE";
	public static final String HOURTO = "HOURTO";
	public static final String MINUTETO = "MINUTETO";
	public static final String ENABLED = "ENABLED";
	public static final String DAYOFWEEK = "DAYOFWEEK";

	
	TimePicker mTimePickerFrom=null;
	TimePicker mTimePickerTo=null;
	CheckBox mEnableDay;
	
	int mHourFrom;
	int mMinuteFrom;
	int mDayOfWeek;
	int mHourTo;
	int mMinuteTo;
	boolean mEnabled;
	/**
	 * True only when the arguments contain ENABLED. This tells "not supplied" apart from "supplied
	 * as false", which getBoolean alone cannot do.
	 */
	boolean mEnabledPresent;

	Dialog mDialog;
	
	static IntervalPickerDialogFragment newInstance(){
		return new IntervalPickerDialogFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// restore values
		mHourFrom = getArguments().getInt(HOUR);
		// getArguments() must have been set by the caller, or these reads hit null. Keys that are
		// absent read as 0, or false for ENABLED.
		mMinuteFrom = getArguments().getInt(MINUTE);
		mHourTo = getArguments().getInt(HOURTO);
		mMinuteTo = getArguments().getInt(MINUTETO);
		mDayOfWeek = getArguments().getInt(DAYOFWEEK);
		mEnabled = getArguments().getBoolean(ENABLED);
		mEnabledPresent = getArguments().containsKey(ENABLED);

		mDialog = super.onCreateDialog(savedInstanceState);
		mDialog.setTitle(R.string.intervalloditempo);
		return mDialog;	
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.intervalpickerdialog, container, false);
        
        mTimePickerFrom = (TimePicker) v.findViewById(R.id.timePickerFrom);
        mTimePickerFrom.setIs24HourView(true);
        mTimePickerFrom.setCurrentHour(mHourFrom);
        mTimePickerFrom.setCurrentMinute(mMinuteFrom);
        // The listener is attached after the initial values are set, so the fields change only on
        // later edits.
        mTimePickerFrom.setOnTimeChangedListener(this);
        
        mTimePickerTo = (TimePicker) v.findViewById(R.id.timePickerTo);
        mTimePickerTo.setIs24HourView(true);
        mTimePickerTo.setCurrentHour(mHourTo);
        mTimePickerTo.setCurrentMinute(mMinuteTo);
        mTimePickerTo.setOnTimeChangedListener(this);

        mEnableDay = (CheckBox) v.findViewById(R.id.intervalpickerdialog$checkboxEnableDay);
        mEnableDay.setChecked(mEnabled);
        // When the checkbox is hidden it still reports its state, which is false because ENABLED
        // was absent.
        if (false==mEnabledPresent){
        	// hide enabled checkbox
        	mEnableDay.setVisibility(View.GONE);
        }
        
        // The OK handler casts getActivity() to IntervalPickerDialogIntf, so the hosting activity
        // must implement it.
        Button btn = (Button) v.findViewById(R.id.timepickerdialog$buttonok);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

		        // clear focus
				mTimePickerFrom.clearFocus();
				// Clearing focus makes a picker commit a value still being typed, which fires
				// onTimeChanged. The fields therefore hold the shown time before they are sent.
				mTimePickerTo.clearFocus();
				// check that interval start < interval end
				if(checkTimeInterval()){
					// call activity and quit
			        ((IntervalPickerDialogIntf)getActivity()).onIntervalSet(mHourFrom, mMinuteFrom,mHourTo,mMinuteTo,mEnableDay.isChecked(), mDayOfWeek);
			        dismiss();
				}
				else{
					// show toast and stay open
					Toast.makeText(getActivity(), getResources().getString(R.string.erroreintervallononvalido), Toast.LENGTH_SHORT).show();				
				}
				
			}
		});
        
        btn = (Button) v.findViewById(R.id.timepickerdialog$buttoncancel);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        
        return v;
		
	}

	/**
	 * Reads the pickers, not the fields, and accepts only an end strictly later on the same day.
	 * For example, 08:30–08:31 passes, while 08:30–08:30 and 22:00–02:00 fail, so intervals across
	 * midnight cannot be entered.
	 */
	protected boolean checkTimeInterval() {
		boolean ret=true;
		int fh = mTimePickerFrom.getCurrentHour();
		int fm = mTimePickerFrom.getCurrentMinute();
		int th = mTimePickerTo.getCurrentHour();
		int tm = mTimePickerTo.getCurrentMinute();
		if(th>fh || (th==fh && tm>fm)){
			ret=true;
		}
		else{
			ret = false;
		}
		return ret;
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Both pickers share this listener, so the view id decides which pair of fields is
		// updated.
		switch(view.getId()){
		case R.id.timePickerFrom:
			mHourFrom = hourOfDay;
			mMinuteFrom = minute;
			break;
		case R.id.timePickerTo:
			mHourTo = hourOfDay;
			mMinuteTo = minute;
			break;
		}			
	}

	/**
	 * Callback that the hosting activity implements to receive a validated interval. dayOfWeek is
	 * the value passed in the arguments.
	 */
	public interface IntervalPickerDialogIntf{
		public void onIntervalSet(int hourFrom, int minuteFrom, int hourTo, int minuteTo, boolean enabled, int dayOfWeek);
	}
	
}
