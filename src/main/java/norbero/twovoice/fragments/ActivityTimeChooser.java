/*
 * Lets the user pick one time of day on a 24-hour TimePicker and returns it as an activity result.
 * onCreate applies the optional icon, prompt and starting time from the Intent extras. onClick
 * answers OK with the picked hour and minute under the HOUR and MINUTE keys, or answers Cancel
 * with RESULT_CANCELED.
 */
package norbero.twovoice.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import norbero.twovoice.R;

public class ActivityTimeChooser extends Activity implements View.OnClickListener {
	TimePicker tp = null;
	
	public static final String TAG = "ActivityTimeChooser";
	public static final String ICON = "ICON";
	public static final String TEXT = "TEXT";
	public static final String HOUR = "HOUR";
	public static final String MINUTE = "MINUTE";
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.timechooserlayout);
            
        tp = (TimePicker) this.findViewById(R.id.timechooserlayout$timePicker);
        tp.setIs24HourView(true);
        
        // Without extras the picker keeps the time it starts with; with extras, a missing HOUR or
        // MINUTE reads as 0, so leaving both out starts the picker at 00:00.
        Bundle b = getIntent().getExtras();
        if (null != b) {
	        // 0 from getInt means no icon was supplied, so the layout's image stays.
	        int imgresid = b.getInt(ICON);
	        if (0 != imgresid) {
	        	ImageView img = (ImageView)this.findViewById(R.id.timechooserlayout$imageViewPassword);
	        	img.setImageResource(imgresid);
	        }
	        
	        int textresid = b.getInt(TEXT);
	        if (0 != textresid) {
	        	TextView text = (TextView)this.findViewById(R.id.timechooserlayout$textViewPassword);
	        	text.setText(textresid);
	        }
	        
	        int hour = b.getInt(HOUR);
	        int minute = b.getInt(MINUTE);
	        
	        tp.setCurrentHour(hour);
	        tp.setCurrentMinute(minute);
		}
							

		
        Button buttonCancel = (Button) this.findViewById(R.id.timechooserlayout$buttonCancel);
        buttonCancel.setOnClickListener(this);
        
        Button buttonOk = (Button) this.findViewById(R.id.timechooserlayout$buttonOk);
        buttonOk.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.timechooserlayout$buttonOk:
				Intent intent = new Intent();

				// The result uses the same keys as the input, so the returned extras can be passed
				// straight back in as the next starting time.
				intent.putExtra(ActivityTimeChooser.HOUR, tp.getCurrentHour());
				intent.putExtra(ActivityTimeChooser.MINUTE, tp.getCurrentMinute());
				
				setResult(RESULT_OK, intent);
				finish();
				break;
			// Cancel returns no Intent, so the caller receives null data.
			case R.id.timechooserlayout$buttonCancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				break;
		}
	}
}
