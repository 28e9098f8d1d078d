/*
 * Shows a single-line text editor that the caller sets up through Intent extras, and hands the
 * entered string back as an activity result. onCreate reads the extras into the limit fields, sets
 * the optional icon, prompt and initial text, and attaches a TextEditWatcher. The watcher enforces
 * upper-casing, the character limit and the UTF-8 byte limit while the user types. onClick on OK
 * then checks the allowed characters and the minimum length, and only when both pass returns the
 * text under the key ActivityTextEdit.TAG with RESULT_OK; Cancel and the back key report
 * RESULT_CANCELED.
 */
package norbero.twovoice.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import norbero.twovoice.R;
import norbero.twovoice.file.NorberoFile;

public class ActivityTextEdit extends Activity implements View.OnClickListener {
	EditText pinTextEdit = null;
	
	/**
	 * -1 means no minimum; any other value is compared with the character count when OK is
	 * pressed.
	 */
	int	mMinLength = -1;
	int mMaxBuffer = -1; // maximum size of the string in UTF-8 bytes
	int mMaxLength = -1; // says how much chars we are limiting the string
	String ext;
	boolean mAllCaps = false;
	/**
	 * When non-null, every character of the result must occur in this string; null turns the check
	 * off.
	 */
	String	mAllowedChars = null;
	
	/**
	 * Keys of the Intent extras read in onCreate.
	 */
	static final String	ALL_CAPS		= "ALL_CAPS";
	static final String EXTENSION		= "EXTENSION";
	static final String VALUE			= "VALUE";
	public static final String MINLENGTH		= "MINLENGTH";
	public static final String MAXLENGTH		= "MAXLENGTH";
	public static final String MAXBUFFER		= "MAXBUFFER";
	public static final String ALLOWEDCHARS	= "ALLOWEDCHARS";
	static final String TAG = "ActivityTextEdit";
	public static final String ICON = "ICON";
	public static final String TEXT = "TEXT";
	public static final String TEXTVALUE ="TEXTVALUE";
	
	
	protected RadioGroup radioGroup;
	protected boolean radioInternal;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.texteditlayout);
        
        pinTextEdit = (EditText) this.findViewById(R.id.texteditlayout$editTextPin);
        
        // Without extras no limits are read and no watcher is attached, so the field accepts free
        // text and only the buttons are wired.
        Bundle b = getIntent().getExtras();
        if (null != b) {
	        // getInt returns 0 for a missing key, so 0 keeps the layout's own image.
	        int imgresid = b.getInt(ICON);
	        if (0 != imgresid) {
	        	ImageView img = (ImageView)this.findViewById(R.id.texteditlayout$imageViewPassword);
	        	img.setImageResource(imgresid);
	        }
	        
	        int textresid = b.getInt(TEXT);
	        if (0 != textresid) {
	        	TextView text = (TextView)this.findViewById(R.id.texteditlayout$textViewPassword);
	        	text.setText(textresid);
	        }

	        
	        ext = b.getString(EXTENSION);
		    // Falls back to NorberoFile.EXT_CFG when the caller passes no extension.
		    if(null == ext) ext = NorberoFile.EXT_CFG;
		    
		    // Missing limits stay -1, which the watcher and onClick treat as switched off.
		    mMaxLength = b.getInt(MAXLENGTH, -1);
		    mMaxBuffer = b.getInt(MAXBUFFER, -1);
		    mAllCaps= b.getBoolean(ALL_CAPS, false);
		    mAllowedChars = b.getString(ALLOWEDCHARS);
		    // This only asks the keyboard for capitals; the watcher and onClick still upper-case
		    // the text themselves.
		    if(mAllCaps)
		    	pinTextEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		    
		    mMinLength = b.getInt(MINLENGTH, -1);
		    
		    String text = b.getString(TEXTVALUE);
		    if ((null != text) && (0 < text.length())) {
		    	pinTextEdit.setText(text);
		    	// Places the cursor after the preset text.
		    	pinTextEdit.setSelection(text.length());
		    }
			
			
			// Attached after the initial setText, so a preset value is not trimmed by the limits
			// until the user edits it.
			pinTextEdit.addTextChangedListener(new TextEditWatcher(pinTextEdit));
		}
		
        Button buttonCancel = (Button) this.findViewById(R.id.texteditlayout$buttonCancel);
        buttonCancel.setOnClickListener(this);
        
        Button buttonOk = (Button) this.findViewById(R.id.texteditlayout$buttonOk);
        buttonOk.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.texteditlayout$buttonOk:
				String text = pinTextEdit.getText().toString();
				
				// Records RESULT_CANCELED for an empty text without leaving the method, so the
				// checks below still run.
				if (0 == text.length())
					setResult(RESULT_CANCELED);
				
				if (null != mAllowedChars) {
					if (null != text) {
						for(int i = 0; i < text.length(); i++) {
							// indexOf gives -1 for a character absent from mAllowedChars; with
							// allowed "0123456789", the text "12a" stops at 'a', shows the dialog
							// listing the allowed characters, and returns with the activity still
							// open.
							if ( 0 > mAllowedChars.indexOf(text.charAt(i))) {
								AlertDialog.Builder builder = new AlertDialog.Builder(this); 
					
								builder.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
										@Override
											public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();											
										}
								});
							
								builder.setTitle(getResources().getString(R.string.error));
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setMessage(getResources().getString(R.string.errorallowedchars) + "\n" + mAllowedChars); 
							
								final AlertDialog dialog = builder.create();
								dialog.show();
								return;
							}
						}
					}
				}
								
				// With mMinLength 4, the text "123" shows a toast, and the break leaves the
				// activity open for more input.
				if(-1 != mMinLength) {
					if (mMinLength > text.length()) {
						String str = getResources().getString(R.string.lunghezzacampo) + " " + Integer.toString(mMinLength) + " " + getResources().getString(R.string.caratteri);
							
						Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
						break;
					}
				}
				
				Intent intent = new Intent();
				// Upper-cases again with the default locale, covering preset text that the watcher
				// never rewrote.
				if(mAllCaps)
					text = text.toUpperCase();
				intent.putExtra(ActivityTextEdit.TAG, text);
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.texteditlayout$buttonCancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				break;
		}
	}
	

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key sets the result; the key is then passed on to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Rewrites the field from onTextChanged whenever the upper-case or length rules change the
	 * text.
	 */
	public class TextEditWatcher implements TextWatcher {
		private EditText editText = null;
		
		public TextEditWatcher(EditText et) {
			super();
			editText = et;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads the whole content from the EditText rather than the changed range, so every
			// rule is applied to the complete string.
			Editable ed = editText.getText();
			
			int currentPosition = ed.length();
			
			String text = ed.toString();
			// Copy of the text before the rules run, compared at the end to decide whether the
			// field must be rewritten.
			String dbg = new String(text);
						
			
			if (mAllCaps) {
				text = text.toUpperCase();
			}
			
			if (0 < mMaxLength) {
				if (mMaxLength < text.length()) {
					// Cuts by char count; with mMaxLength 5, "abcdefg" becomes "abcde".
					text = text.substring(0, mMaxLength);
				}
			}
			
			// drops the last char when the UTF-8 size exceeds the limit
			if (0 < mMaxBuffer) {
				byte buffer[] = null;
				try {
					buffer= text.getBytes("UTF8");
					
					if (mMaxBuffer < buffer.length) {
						// Only one char is removed per call, but setText re-enters onTextChanged,
						// so the cut repeats until the bytes fit; with mMaxBuffer 4, "ééé" (6
						// bytes) becomes "éé" (4 bytes), and the next pass leaves it unchanged.
						text = new String(text.toCharArray(), 0, text.length()-1);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			// This comparison ends the re-entry: setText triggers this watcher again, and that
			// call makes no further change once the text stays the same.
			if (!dbg.equals(text)) {
				editText.setText(text);
				// Moves the cursor to the end of the rewritten text.
				editText.setSelection(text.length());
			}
		}
	}	
}
