/*
 * Shows a single 24-hour time picker in a dialog and hands the chosen time to the hosting
 * activity. onCreateDialog reads HOUR and MINUTE from the arguments into fields, and onCreateView
 * loads them into the picker. onTimeChanged overwrites the fields on each edit. OK sends the
 * fields through TimePickerDialogIntf; Cancel dismisses without any callback.
 */
package norbero.twovoice.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TimePicker;

import norbero.twovoice.R;

public class TimePickerDialogFragment extends DialogFragment implements TimePicker.OnTimeChangedListener{
	
	public static final String HOUR = "HOUR";
	public static final String MINUTE = "MINUTE";

	TimePicker mTimePicker=null;
	int mHour;
	int mMinute;
	
	Dialog mDialog;
	
	static TimePickerDialogFragment newInstance(){
		return new TimePickerDialogFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// restore values
		mHour = getArguments().getInt(HOUR);
		// The arguments must be set before showing; absent keys start the picker at 0.
		mMinute = getArguments().getInt(MINUTE);

		mDialog = super.onCreateDialog(savedInstanceState);
		mDialog.setTitle(R.string.ora);
		
		return mDialog;	
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.timepickerdialog, container, false);
        
        mTimePicker = (TimePicker) v.findViewById(R.id.timePicker);
        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(mHour);
        mTimePicker.setCurrentMinute(mMinute);
        // Attaching the listener after the initial values keeps the fields unchanged until the
        // user edits.
        mTimePicker.setOnTimeChangedListener(this);
        
        // OK does no validation. It casts getActivity() to TimePickerDialogIntf, so the activity
        // must implement it.
        Button btn = (Button) v.findViewById(R.id.timepickerdialog$buttonok);
        btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// clear focus
				mTimePicker.clearFocus();
				// call activity and quit
		        ((TimePickerDialogIntf)getActivity()).onTimeSet(mHour, mMinute);
		        dismiss();
		        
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


	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// The picker bounds the values, so these stay within 0–23 and 0–59 without checks here.
		mHour = hourOfDay;
		mMinute = minute;
	}

	public interface TimePickerDialogIntf{
		public void onTimeSet(int hourOfDay, int minute);
	}

	
}
