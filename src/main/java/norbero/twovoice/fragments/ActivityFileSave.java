/*
 * Asks for a file name and returns a file object to save to. onCreate fills the name field from a
 * TEXT resource, then from the short name of an incoming FILENAME file, and sets the extension. OK
 * reuses the incoming file or builds a new path from the typed name. FileManager then checks
 * whether that file exists, and an overwrite dialog must be confirmed before finishActivity
 * returns it. Browse opens the library chooser in save mode instead. Its first pick is returned,
 * with the extension appended when missing. mFile and ext are shared by onClick, the dialog and
 * onActivityResult.
 */
package norbero.twovoice.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.util.List;

import norbero.twovoice.R;
import norbero.twovoice.file.FileManager;
import norbero.twovoice.file.NorberoFile;

/**
 * Asks for a file name and returns the resulting NorberoFile under TAG. The file is placed in
 * /norbero/2Voice on external storage with the extension ext.
 */
public class ActivityFileSave extends Activity implements View.OnClickListener {
	public static final String TAG = "ActivityFileSave";
	public final static String ICON = "ICON"; 
	public final static String TEXT = "TEXT"; 
	public final static String FILENAME = "FILENAME"; 
	public final static String VALUE = "VALUE";
	public final static String EXTENSION = "EXTENSION";
	/**
	 * Holds the typed file name, without extension.
	 */
	EditText pinTextEdit = null;
	/**
	 * The file to return; replaced by OK or Browse before it is sent back.
	 */
	protected NorberoFile mFile =  null;
	protected RadioGroup radioGroup;
	/**
	 * Appended to typed names and used for the browse filter, for example ".cfg".
	 */
	String ext =  null;
	protected boolean radioInternal;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filesavelayout);
        pinTextEdit = (EditText) findViewById(R.id.filesavelayout$editTextPin);
        Bundle extras = getIntent().getExtras();
    	if (extras != null){
    		int nRes = extras.getInt(ICON);
    		if (nRes != 0){
    			ImageView iv = (ImageView) findViewById(R.id.filesavelayout$imageViewPassword);
    			iv.setImageResource(nRes);
    		}
    		nRes = extras.getInt(TEXT);
    		if(nRes!=0){
    			// A later FILENAME short name overwrites this text, so the incoming file wins over
    			// the resource.
    			pinTextEdit.setText(nRes);
    		}
    		mFile = extras.getParcelable(FILENAME);
    		if(mFile!=null)
    		{
    			String filename = mFile.toShortNameNoExtension();
    			if(filename!=null)
    				pinTextEdit.setText(filename);
    		}
    		// If EXTENSION is not supplied, ext falls back to NorberoFile.EXT_CFG.
    		ext = extras.getString(EXTENSION);
    		if(ext == null)
    			ext = NorberoFile.EXT_CFG;
    		
    	}

        Button b = (Button) findViewById(R.id.filesavelayout$buttonCancel);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.filesavelayout$buttonOk);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.filesavelayout$buttonBrowse);
        b.setOnClickListener(this);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press sets the result; auto-repeated presses are ignored and the
        // base class still handles finishing.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
        	setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
    	String text = null;
    	
    	switch (v.getId()){
		case R.id.filesavelayout$buttonBrowse:{
			text = pinTextEdit.getText().toString();   
    	  
    	    // With ext ".cfg" this gives ".*\\.(cfg|CFG)$", matching only all-lower or all-upper
    	    // endings.
    	    String regex = ".*\\.(" + ext.substring(1).toLowerCase() + "|" + ext.substring(1).toUpperCase()  + ")$";
    	    Intent intent = new Intent(this, FileChooserActivity.class);
    	    intent.putExtra(FileChooserActivity._RegexFilenameFilter, regex);
	        // Puts the library chooser in save mode, so it can return a name that does not exist
	        // yet.
	        intent.putExtra(FileChooserActivity._SaveDialog, true);
	        
	        // The typed name is offered as the default only when there is one.
	        if (text != null && text.length()>0)
	        	intent.putExtra(FileChooserActivity._DefaultFilename, text);

	        // Start the activity
    	    startActivityForResult(intent, 11);   
		}
		break;
		case R.id.filesavelayout$buttonOk:{
						
			text = pinTextEdit.getText().toString();
    	  
			// An empty field does nothing and leaves the dialog open.
			if(text != null && text.length() != 0){
    	  		
    	  		text = text.trim();
    	  		String filename;
    	  		
    	  		if(mFile!=null)
    	  		{
    	  			// The incoming file is kept when its short name is the typed text. Otherwise a
    	  			// new path is built, e.g. "plant" with ".cfg" gives plant.cfg in the app's folder.
    	  			if (!(mFile.toShortNameNoExtension()!=null 
    					&& mFile.toShortNameNoExtension().equals(text)))
    	  			{
    	  				
    	  				filename = text + ext;
        					// Built on the external storage root, so the typed name becomes a file
        					// in the app's folder there.
        					filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/urmet/2Voice/" + filename;
        					mFile = new NorberoFile(filename, false, true, ext);
        				}
    	  			
    	  			
    	  		}
    	  		else
    	  		{
    	  			filename = text + ext;
    				filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/urmet/2Voice/" + filename;
    				mFile = new NorberoFile(filename, false, true, ext);
    	  		}
    	  		
    	  			
    	  		// An existing file needs confirmation through the dialog; a new one is returned at
    	  		// once.
    	  		FileManager fm = new FileManager(this);
    			if(fm.fileExists(mFile, ext))
    			{
    				buildAlertDialog();
    			}
				else
					finishActivity();
    	  	}
			
		}
		break;
		case R.id.filesavelayout$buttonCancel: {
			setResult(RESULT_CANCELED);
			finish();
		}
		break;
		default: break;
    	}
    }

	/**
	 * Reads the field again and returns mFile only while it is non-empty; otherwise the activity
	 * stays open.
	 */
	protected void finishActivity()
	{
		String text = pinTextEdit.getText().toString();
  	  
		if(text != null && text.length() != 0){

  			Intent result = new Intent();
  			result.putExtra(TAG, (Parcelable) mFile);

    		setResult(RESULT_OK, result);
    	  	finish();			
	  	}
	}
	
    /**
     * OK returns mFile; Cancel only closes the dialog, so the user can change the name and try
     * again.
     */
    protected void buildAlertDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.fileesistesovrascrivere);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finishActivity();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, 
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) 
                { dialog.dismiss(); }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) { 
    	  case (11) : { 
    	    if (RESULT_OK == resultCode) {
    	    	// Get the results
		        @SuppressWarnings("unchecked")
				List<LocalFile> files = (List<LocalFile>) data
		                .getSerializableExtra(FileChooserActivity._Results);
		        // Only the first pick is used; an empty list clears mFile and cancels.
		        if (files.size() > 0)
		        {
		        	mFile = new NorberoFile(files.get(0));
					// The check ignores case, so "PLANT.CFG" is kept and "plant" becomes
					// "plant.cfg" when ext is ".cfg".
					if(!(mFile.filename).toLowerCase().endsWith(ext.toLowerCase()))
					{
						mFile.filename = mFile.filename.concat(ext);
					}		        		
		        }
		        else				
		        	mFile = null;
		        
	    	  	// Construct an Intent that includes the results 
	    	  	if(mFile!=null){
	    	  		Intent result = new Intent();
	    	  		result.putExtra(TAG, (Parcelable) mFile);
	    	  		setResult(RESULT_OK, result);
	    	  	}
	    	  	else
	    	  	{
	    	  		setResult(RESULT_CANCELED);
	    	  	}
	    	  	
    	   	finish();
    	   }
		 break;
    	  } 
		default: break;
    	}
	}
}
