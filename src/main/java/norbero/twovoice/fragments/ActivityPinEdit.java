/*
 * Edits one text value under optional rules passed as extras. The rules are a maximum length, a
 * fixed length, minimum and maximum integer values, an address-format check and whether empty
 * input is allowed. Length limits act while typing, through a LengthFilter and through
 * TextEditWatcher, which cuts text that is too long. OK trims the text and checks the rules in
 * turn: empty, fixed length, maximum length, minimum, maximum, then address. The first rule that
 * fails shows a toast and keeps the dialog open. When all pass, the text is returned under TAG.
 */
package norbero.twovoice.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import norbero.twovoice.R;

public class ActivityPinEdit extends Activity implements View.OnClickListener {
	/**
	 * Also used as the result extra key for the entered text.
	 */
	static final String TAG = "ActivityPinEdit";
	
	static final String ICON = "ICON"; 
	static final String TEXT = "TEXT"; 
	static final String TEXTVALUE = "TEXTVALUE"; 
	static final String FIXEDLENGTH = "FIXEDLENGTH"; 
	/**
	 * The key strings differ from the constant names: MAXLENGTH is read from "LENGTH" and MAXVALUE
	 * from "VALUE".
	 */
	static final String MAXLENGTH = "LENGTH"; 
	static final String MINVALUE = "MIN"; 
	static final String MAXVALUE = "VALUE";
	static final String CHECKPHYSCODE = "CHECKPHYSCODE"; 
	static final String ALLOWEMPTY = "ALLOWEMPTY"; 
	
	EditText pinTextEdit = null;
	/**
	 * Any value of 0 or below means no length limit; the same holds for mFixedLength.
	 */
	protected int mTextLength = -1;
	/**
	 * null means no bound; the same holds for mMaxValue.
	 */
	protected Integer mMinValue = null;
	protected Integer mMaxValue = null;
	protected int mFixedLength = -1;
	protected boolean mConsistencyCheck = false;
	protected boolean mAllowEmpty = false;

@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pineditlayout);
        pinTextEdit = (EditText) findViewById(R.id.pineditlayout$editTextPin);
        Bundle extras = getIntent().getExtras();
    	if (extras != null){
    		int nRes = extras.getInt(ICON);
    		if (nRes != 0){
    			ImageView iv = (ImageView) findViewById(R.id.pineditlayout$imageViewPassword);
    			iv.setImageResource(nRes);
    		}
    		nRes = extras.getInt(TEXT);
    		if(nRes!=0){
    			TextView tv = (TextView) findViewById(R.id.pineditlayout$textViewPassword );
    			tv.setText(nRes);
    		}
    		
    		// Lunghezza massima del testo
    		mTextLength = extras.getInt(MAXLENGTH, -1);
    		if(mTextLength > 0){
    			InputFilter[] FilterArray = new InputFilter[1];
    	        FilterArray[0] = new InputFilter.LengthFilter(mTextLength);
    	        pinTextEdit.setFilters(FilterArray);
    		}
					
    		// Lunghezza fissa, controlli e valori minimo e massimo
    		mFixedLength = extras.getInt(FIXEDLENGTH, -1);
    		mConsistencyCheck = extras.getBoolean(CHECKPHYSCODE);
    		mAllowEmpty = extras.getBoolean(ALLOWEMPTY);

    		try {
				// A missing key gives null, and Integer.valueOf(null) throws
				// NumberFormatException, so a missing bound also ends as null.
				mMinValue = Integer.valueOf(extras.getString(MINVALUE));
			} catch (NumberFormatException e) {
				mMinValue = null;
			}
    		try {
				mMaxValue = Integer.valueOf(extras.getString(MAXVALUE));
			} catch (NumberFormatException e) {
				mMaxValue = null;
			}
    		
    		// Imposta il testo
    		String txt = extras.getString(TEXTVALUE);
    		
    		if(txt != null && txt.length() != 0){
				pinTextEdit.setText(txt);
				// Puts the cursor after the preset text.
				pinTextEdit.setSelection(txt.length());
    		}
    	}
    	
    	// Added after the preset text is set, so that setText does not trigger it.
    	TextWatcher textEditWatcher = new TextEditWatcher(pinTextEdit);

        // add a TextWatcher to EditText
    	pinTextEdit.addTextChangedListener(textEditWatcher);

        Button b = (Button) findViewById(R.id.pineditdlayout$buttonOk);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.pineditlayout$buttonCancel);
        b.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()){
		case R.id.pineditdlayout$buttonOk:{
			String pn;
			
			if(pinTextEdit.getText() != null)
				pn = pinTextEdit.getText().toString();
			else
				pn = null;
    	  
    		if(pn!=null)
    			pn = pn.trim();
    		
			if(null == pn || pn.length() == 0)
				pn = "";
				
			// An empty field is refused only when the caller sets ALLOWEMPTY to false.
			if(pn.length()==0 && !getIntent().getBooleanExtra(ALLOWEMPTY, true)){
				Toast.makeText(getApplicationContext(), R.string.errorecampovuoto, Toast.LENGTH_SHORT).show();
				break;
			}

			// Example: with a fixed length of 5, "123" shows a toast naming 5 and the dialog stays
			// open; empty text skips this only when ALLOWEMPTY is true.
			if(mFixedLength > 0 && !(mAllowEmpty && pn.length()==0)){
				
				if(mFixedLength != pn.length()){
					String sMsg = getResources().getString(R.string.lunghezzacampo) 
						    + " " + Integer.toString(mFixedLength) + " " + getResources().getString(R.string.caratteri);
					Toast.makeText(getApplicationContext(), sMsg, 
							 Toast.LENGTH_SHORT).show();
					break;
				}
			}
			
			// The remaining checks run only on non-empty text. Empty text is returned when no fixed
			// length is set, unless ALLOWEMPTY is false.
			if(pn!=null && pn.length()>0)
			{
				// Example: with a maximum of 3, "1234" is refused here.
				if(mTextLength > 0 && pn.length() > mTextLength){
					String sMsg = getResources().getString(R.string.lunghezzatesto) 
							    + " " + Integer.toString(mTextLength) + " " + getResources().getString(R.string.caratteri);
					Toast.makeText(getApplicationContext(), sMsg, 
							 Toast.LENGTH_SHORT).show();
					break;
				}
			
				// Parsing runs only when a bound is set, so non-numeric text passes when there are
				// no bounds. With minimum 1 and maximum 99, "100" fails the maximum and "abc"
				// shows the format error.
				try {
    				if(pn!=null && mMinValue!=null && mMinValue > Integer.parseInt(pn)){
						String sMsg = getResources().getString(R.string.valoreminimo) + " " + mMinValue.toString();
						Toast.makeText(getApplicationContext(), sMsg, 
								 Toast.LENGTH_SHORT).show();

						break;				
					}

    				if(pn!=null && mMaxValue!=null && mMaxValue < Integer.parseInt(pn)){
						String sMsg = getResources().getString(R.string.valoremassimo) + " " + mMaxValue.toString();
						Toast.makeText(getApplicationContext(), sMsg, 
								 Toast.LENGTH_SHORT).show();

						break;				
					}
					
				} catch (NumberFormatException e) {
					Toast.makeText(getApplicationContext(), R.string.erroreformatostringa, 
							 Toast.LENGTH_SHORT).show();
					break;
				}
				
				// Runs last, and only on non-empty text that passed every check above.
				if (mConsistencyCheck)
					if (!checkPhysCode(pn)){
						Toast.makeText(getApplicationContext(), R.string.erroreformatostringa, 
								 Toast.LENGTH_SHORT).show();
						break;				
					}
			}
			
			Intent result = new Intent();
			result.putExtra(TAG, pn);
			setResult(RESULT_OK, result);
			finish();			
		}
		break;
		case R.id.pineditlayout$buttonCancel: {
			  setResult(RESULT_CANCELED);
			  finish();
		}
		break;
                default: break;
                }
    }

	/**
	 * Checks that the first two characters parse to 0..31 and the next three to 0..127; characters
	 * after the fifth are ignored. Example: "03120" gives 3 and 120 and passes; "32000" gives 32
	 * and fails; fewer than five characters always fail.
	 */
	protected boolean checkPhysCode(String txt) {
		boolean ret = false;
		
		if(txt != null && 5 <= txt.length()){

			try {
				// Legge il numero di centrale e fancoil
				int cc = Integer.parseInt(txt.substring(0, 2));
				int nnn = Integer.parseInt(txt.substring(2, 5));

				// Verifica i limiti dell'indirizzo fisico
				if(cc>=0 && 31>=cc && nnn>=0 && 127>=nnn)
					ret = true;
			} catch (NumberFormatException e) {
				// not digits: not an address
			}
		}
		
		return ret;
	}

	/**
	 * Cuts the text to the fixed length, then to the maximum length, on every change. For example,
	 * with a fixed length of 5, typing "123456" leaves "12345" with the cursor at the end.
	 */
	public class TextEditWatcher implements TextWatcher 
	{

	    public TextEditWatcher(EditText editText) 
	    {
	        super();
	        this.editText = editText;
	    }

	    private EditText editText = null;
	    @Override
	    public void afterTextChanged(Editable s) 
	    {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) 
	    {
	    }

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	        Editable ed1 = editText.getText();
	        int length = ed1.length();
	        String strTemp = ed1.toString();
	        // Kept as a copy so the cut text can be compared with what was typed.
	        String strOld = new String(strTemp);
	        
	        if(mFixedLength > 0 && mFixedLength < strTemp.length())
	        {
	        	strTemp = strTemp.substring(0, mFixedLength);
	        }
	        
	        if(mTextLength > 0 && mTextLength < strTemp.length())
	        {
	        	strTemp = strTemp.substring(0, mTextLength);
	        }
	        
		    // setText fires this watcher again; rewriting only when the text changed stops that
		    // from looping.
		    if(!strOld.equals(strTemp))
	        {
	        	editText.setText(strTemp);
	            editText.setSelection(strTemp.length());
	        }
	    }    
	};
}
