/*
 * Shows a single-choice list of strings and returns the chosen string under TAG and its row under
 * INDEX. The row to check comes from VALUE. When VALUE is missing it comes from STRVALUE, matched
 * to the list ignoring case, or else it is row 0.
 */
package norbero.twovoice.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import norbero.twovoice.R;

public class ActivityNumberPicker extends Activity implements View.OnClickListener {
	/**
	 * Also used as the result extra key for the chosen string.
	 */
	public static final String TAG = "ActivityPinEdit";
	public final static String ICON = "ICON"; 
	public final static String TEXT = "TEXT"; 
	public final static String VALUES = "VALUES"; 
	public final static String VALUE = "VALUE";
	public final static String INDEX = "LIST_INDEX";
	public final static String STRVALUE = "STRVALUE";	
	
	protected String[] values =  null;
	protected ListView list = null;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.numberpickereditlayout);
       	Bundle extras = getIntent().getExtras();
    	if (extras != null){
    		int nRes = extras.getInt(ICON);
    		if (nRes != 0){
    			ImageView iv = (ImageView) findViewById(R.id.numberpickereditlayout$imageViewPassword);
    			iv.setImageResource(nRes);
    		}
    		nRes = extras.getInt(TEXT);
    		if(nRes!=0){
    			TextView tv = (TextView) findViewById(R.id.numberpickereditlayout$textViewPassword );
    			tv.setText(nRes);
    		}
    		
    		values = extras.getStringArray(VALUES);
    		// -1 marks VALUE as missing, so a real index 0 can still be passed.
    		int value = extras.getInt(VALUE, -1);
    		
    		if(-1 == value){
    			String sValue = extras.getString(STRVALUE);
    			// An empty or missing STRVALUE falls back to row 0.
    			if(sValue!=null && sValue.length()!=0)
					value = findIndexFromStrValue(values, sValue);
    			else
    				value = 0;
    		}
    			
    		// The list and adapter are set up only when there are values to show.
    		if(values != null && values.length>0){
    			list = (ListView) findViewById(R.id.numberpickereditlayout$listViewOptions);
			    ArrayAdapter<String> adapter = 
			    	    new ArrayAdapter<String>(
			    	       this, 
			    	       android.R.layout.simple_list_item_single_choice, 
			    	       values );
				list.setAdapter(adapter); 
				list.setItemChecked(value, true);
				list.setSelection(value);
    		}
    	}
    	
        Button b = (Button) findViewById(R.id.numberpickereditlayout$buttonOk);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.numberpickereditlayout$buttonCancel);
        b.setOnClickListener(this);
    }


	/**
	 * Returns the first index whose entry equals sValue ignoring case, or 0 when none does. With
	 * {"1","2","3"} and "2", i = 0 fails, ++i gives 1, which matches and is returned; with "9", i
	 * reaches 3 and is reset to 0. The do-while needs the length check above it because it reads
	 * values2[0] before testing i.
	 */
	private int findIndexFromStrValue(String[] values2, String sValue) {
		
		int i=0;
		
		if(values2!=null && values2.length>0 && sValue!=null)
		{
			do 
				if(sValue.equalsIgnoreCase(values2[i]))
					break;
			while(++i < values2.length);
		}
		
		if(i>=values2.length)
			i=0;
		
			
		return i;
	}


	@Override
    public void onClick(View v) {
    	switch (v.getId()){
		case R.id.numberpickereditlayout$buttonOk:{
			Intent result = new Intent();
	    	  
	    	  // The row checked in onCreate stays checked until the user taps another one.
	    	  String pin = (String) list.getItemAtPosition(list.getCheckedItemPosition());
	    	  result.putExtra(TAG, pin);
	    	  result.putExtra(INDEX, list.getCheckedItemPosition());
	    	  
	    	  setResult(RESULT_OK, result);
			  finish();
		}
		break;
		case R.id.numberpickereditlayout$buttonCancel: {
			  setResult(RESULT_CANCELED);
			  finish();
		}
		break;
		default: break;
    	}
    }

}
