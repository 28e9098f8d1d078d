/*
 * Shows a full-screen date picker, seeded from the DAY, MONTH and YEAR arguments, and reports the
 * chosen date to the hosting activity. The picker listener keeps mYear, mMonth and mDay current as
 * the user scrolls. OK hands these values to the activity through DatePickerDialogIntf, and Cancel
 * only closes the dialog.
 */
package norbero.twovoice.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import norbero.twovoice.R;

public class DatePickerDialogFragment extends DialogFragment implements DatePicker.OnDateChangedListener {
	public static final String DAY = "DAY";
	public static final String MONTH = "MONTH";
	public static final String YEAR = "YEAR";
	
	DatePicker mDatePicker = null;
    int mDay, mMonth, mYear;  
    Dialog mDialog;
    
    /**
     * The hosting activity must implement this, because the OK handler casts getActivity() to it.
     */
    public interface DatePickerDialogIntf {
		public void onDateSet(int year, int month, int day);
 	}

	
	/**
	 * Sets no arguments, so callers must attach DAY, MONTH and YEAR with setArguments before the
	 * view is created, since onCreateView reads them.
	 */
	static DatePickerDialogFragment newInstance() {
		DatePickerDialogFragment frag = new DatePickerDialogFragment();
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.fullscreendialog);
		
	}
	
	@Override 
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialog = super.onCreateDialog(savedInstanceState);
		mDialog.setTitle(R.string.date);
		return mDialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    mDay = getArguments().getInt(DAY);
	    mMonth = getArguments().getInt(MONTH);
	    mYear = getArguments().getInt(YEAR);		
	    
	    
	    // Inflate the layout for this fragment
	    View v = inflater.inflate(R.layout.datepickerdialog, container, false);	
	    
	    mDatePicker = (DatePicker) v.findViewById(R.id.datePicker);
	    mDatePicker.setCalendarViewShown(false);
	    
	    // mMonth is 1-based, the picker wants a 0-based month
	    mDatePicker.init(mYear, mMonth - 1, mDay, this);
	    
		Button buttonok = (Button) v.findViewById(R.id.datepickerdialog$buttonok);
		buttonok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing focus commits a value still being typed into the picker, so
				// onDateChanged runs before the fields are read.
				mDatePicker.clearFocus();
				((DatePickerDialogIntf)getActivity()).onDateSet(mYear, mMonth, mDay);
				dismiss();
			}
		});	
		
		Button buttoncancel = (Button) v.findViewById(R.id.datepickerdialog$buttoncancel);
		buttoncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});		
		
	    return v;
	}	
	
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mYear = year;
        // Picker months run from 0 to 11, while this class stores 1 to 12: for example, 11
        // (December) is stored as 12, and the callback receives 12.
        mMonth = monthOfYear + 1;
        mDay = dayOfMonth;        
    }	
}
