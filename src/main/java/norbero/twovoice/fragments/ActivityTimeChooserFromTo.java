/*
 * Lets the user pick a from-to time range with two 24-hour TimePickers and an optional checkbox,
 * and returns them as an activity result. onCreate loads both times from the extras and shows the
 * checkbox only when CHECKENABLED is true. On OK, checkTimeInterval must accept the range before
 * the two times and the checkbox state are returned under the input keys with RESULT_OK. A
 * rejected range shows a toast and keeps the activity open.
 */
package norbero.twovoice.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import norbero.twovoice.R;

public class ActivityTimeChooserFromTo extends Activity implements View.OnClickListener {
	TimePicker tp = null;
	TimePicker tpto = null;
	CheckBox check = null;
		
	public static final String TAG = "ActivityTimeChooser";
	public static final String ICON = "ICON";
	public static final String TEXT = "TEXT";
	public static final String HOUR = "HOUR";
	public static final String HOURTO = "HOURTO";
	public static final String MINUTE = "MINUTE";
	public static final String MINUTETO = "MINUTETO";
	public static final String CHECKENABLED = "CHECKENABLED";
	public static final String CHECKVALUE = "CHECKVALUE";

		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timechooserfromtolayout);
            
        tp = (TimePicker) this.findViewById(R.id.timechooserfromtolayout$timePicker);
        tp.setIs24HourView(true);

        tpto = (TimePicker) this.findViewById(R.id.timechooserfromtolayout$timPickerTo);
        tpto.setIs24HourView(true);
        
        check = (CheckBox) this.findViewById(R.id.timechooserfromtolayout$checkBoxEnabled);
        // Hidden by default; only a true CHECKENABLED extra makes it visible.
        check.setVisibility(View.GONE);
        
        Bundle b = getIntent().getExtras();
        if (null != b) {
	        int imgresid = b.getInt(ICON);
	        if (0 != imgresid) {
	        	ImageView img = (ImageView)this.findViewById(R.id.timechooserfromtolayout$imageViewPassword);
	        	img.setImageResource(imgresid);
	        }
	        
	        int textresid = b.getInt(TEXT);
	        if (0 != textresid) {
	        	TextView text = (TextView)this.findViewById(R.id.timechooserfromtolayout$textViewPassword);
	        	text.setText(textresid);
	        }
	        
	        // Missing time extras read as 0, so an absent start or end time shows as 00:00.
	        int hour = b.getInt(HOUR);
	        int minute = b.getInt(MINUTE);
	        
	        tp.setCurrentHour(hour);
	        tp.setCurrentMinute(minute);

	        hour = b.getInt(HOURTO);
	        minute = b.getInt(MINUTETO);
	        
	        tpto.setCurrentHour(hour);
	        tpto.setCurrentMinute(minute);
	        
	        boolean checkenabled = b.getBoolean(CHECKENABLED, false); 
	        if (checkenabled) {
        		check.setVisibility(View.VISIBLE);
	        }
	        
	        // CHECKVALUE is applied only when the box is shown; otherwise the box keeps the state
	        // the layout gave it.
	        boolean value = b.getBoolean(CHECKVALUE, false);
	        if (checkenabled) {
	        	check.setChecked(value);
	        }
		}

		
        Button buttonCancel = (Button) this.findViewById(R.id.timechooserfromtolayout$buttonCancel);
        buttonCancel.setOnClickListener(this);
        
        Button buttonOk = (Button) this.findViewById(R.id.timechooserfromtolayout$buttonOk);
        buttonOk.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.timechooserfromtolayout$buttonOk:
				// An invalid range falls through to the toast branch, and the break keeps the
				// activity open so the user can correct it.
				if(checkTimeInterval()){
					Intent intent = new Intent();
	
					intent.putExtra(ActivityTimeChooserFromTo.HOUR, tp.getCurrentHour());
					intent.putExtra(ActivityTimeChooserFromTo.MINUTE, tp.getCurrentMinute());
					
					intent.putExtra(ActivityTimeChooserFromTo.HOURTO, tpto.getCurrentHour());
					intent.putExtra(ActivityTimeChooserFromTo.MINUTETO, tpto.getCurrentMinute());
									
					// The check state is returned whether or not the box was made visible.
					if(null != check)
						intent.putExtra(ActivityTimeChooserFromTo.CHECKVALUE, check.isChecked());
					
					setResult(RESULT_OK, intent);
					finish();
				}else{
					Toast.makeText(this, getResources().getString(R.string.erroreintervallononvalido), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.timechooserfromtolayout$buttonCancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				break;
		}
	}
	
	// the end time must be strictly after the start time
	protected boolean checkTimeInterval(){
		boolean bret = true;
		// Fails when the end hour is earlier, or when the hours match and the end minute is not
		// greater than the start minute. For example, 09:00-10:00 passes on the hour alone and
		// 10:30-10:45 passes on the minutes, while 10:30-10:30 and 11:00-10:59 fail. An overnight
		// range such as 22:00-02:00 also fails.
		if(tpto.getCurrentHour() <= tp.getCurrentHour() && !(tpto.getCurrentHour() == tp.getCurrentHour() && tpto.getCurrentMinute() > tp.getCurrentMinute())){
			bret = false;
		}
		return bret;
	}
}
