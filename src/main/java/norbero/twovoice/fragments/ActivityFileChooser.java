/*
 * Shows a single-choice list of files and returns the checked one to the caller. onCreate reads an
 * optional icon, a label, a preset list, the row to check and an extension from the launching
 * intent. When no preset list is given, loadFiles scans external storage for files with that
 * extension instead. OK returns the checked row. Browse starts the library FileChooserActivity
 * filtered by the extension, and onActivityResult returns its first pick in place of the list.
 * values and listAdapter are shared between onCreate and loadFiles, so the adapter is built once
 * and refilled later.
 */
package norbero.twovoice.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.util.ArrayList;
import java.util.List;

import norbero.twovoice.R;
import norbero.twovoice.file.FileManager;
import norbero.twovoice.file.NorberoFile;

/**
 * Dialog-style picker for an NorberoFile. The chosen file is returned under TAG and its list
 * position under INDEX. The list comes from the caller, or from external storage when the caller
 * sends none.
 */
public class ActivityFileChooser extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
	
	/**
	 * Also used as the result extra key that carries the chosen file.
	 */
	public static final String TAG = "ActivityFileChooser";
	public final static String ICON = "ICON"; 
	public final static String TEXT = "TEXT"; 
	public final static String VALUES = "VALUES"; 
	public final static String VALUE = "VALUE";
	public final static String INDEX = "LIST_INDEX";
	public final static String EXTENSION = "EXTENSION";
	
	/**
	 * Preset list read from the extras under NorberoFile.PARCELABLE_KEY; null when the caller
	 * sends none.
	 */
	protected ArrayList<NorberoFile> values =  null;
	/**
	 * The browse filter drops its first character, so a value like ".cfg" becomes the pattern
	 * ".*\\.(cfg|CFG)$".
	 */
	protected String extension =  null;
	protected ListView list = null;
	/**
	 * Created once, by onCreate or by the first loadFiles call; later loads reuse it.
	 */
	protected ArrayAdapter<NorberoFile> listAdapter = null;
	protected RadioGroup radioGroup = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filechooserlayout);
        Button b = (Button) findViewById(R.id.filechooserlayout$buttonOk);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.filechooserlayout$buttonCancel);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.filechooserlayout$buttonBrowse);
        b.setOnClickListener(this);
        list = (ListView) findViewById(R.id.filechooserlayout$listViewOptions);
       	Bundle extras = getIntent().getExtras();
    	if (extras != null){
    		// getInt returns 0 for a missing key, so 0 keeps the layout's default image and text.
    		int nRes = extras.getInt(ICON);
    		if (nRes != 0){
    			ImageView iv = (ImageView) findViewById(R.id.filechooserlayout$imageViewPassword);
    			iv.setImageResource(nRes);
    		}
    		nRes = extras.getInt(TEXT);
    		if(nRes!=0){
    			TextView tv = (TextView) findViewById(R.id.filechooserlayout$textViewPassword );
    			tv.setText(nRes);
    		}
    		
    		values = extras.getParcelableArrayList(NorberoFile.PARCELABLE_KEY);
    		// Row to check; a missing key gives 0, the first row.
    		int value = extras.getInt(VALUE);
    		extension = extras.getString(EXTENSION);
    		
    		// An empty preset list is treated like a missing one and falls back to the storage
    		// scan.
    		if(values != null && values.size()>0){	
			    listAdapter = 
			    	    new ArrayAdapter<NorberoFile>(
			    	       this, 
			    	       android.R.layout.simple_list_item_single_choice, 
			    	       values );
				list.setAdapter(listAdapter); 
				list.setItemChecked(value, true);
				list.setSelection(value);
    		}
    		else
    		{
    			loadFiles();
    		}
    	}
    }
	
	/**
	 * Lists the files with the current extension under /norbero/2Voice. The first call creates the
	 * adapter and checks row 0 if there is one. Later calls keep the same adapter and replace its
	 * contents, so the checked position is left as it was.
	 */
	protected void loadFiles()
	{
		// The same folder is given to the constructor and to the scan below.
		FileManager fm = new FileManager(this, "/urmet/2Voice");
		ArrayList<NorberoFile> array = new ArrayList<NorberoFile>();
		fm.getExternalFiles(array, extension, "/urmet/2Voice");
		if(listAdapter != null)
		{
			listAdapter.clear();
		}
		
		if(listAdapter == null)
		{
			listAdapter = 
		    	    new ArrayAdapter<NorberoFile>(
		    	       this, 
		    	       android.R.layout.simple_list_item_single_choice, 
		    	       array );
			list.setAdapter(listAdapter); 
			// With an empty folder nothing is checked, so OK finds INVALID_POSITION.
			list.setItemChecked(0, !array.isEmpty());
			list.setSelection(0);
		}
		else
		{
			for (NorberoFile uf: array) {
				listAdapter.add(uf);
			}
		}
		// Tells the ListView to redraw after the adapter's contents are replaced.
		listAdapter.notifyDataSetChanged();
	}
	
	@Override
    public void onClick(View v) {
    	switch (v.getId()){
		case R.id.filechooserlayout$buttonBrowse:{
			// Only all-lower or all-upper extensions match; with ".cfg" a name ending ".Cfg" is
			// hidden.
			String regex = ".*\\.(" + extension.substring(1).toLowerCase() + "|" + extension.substring(1).toUpperCase()  + ")$";
			Intent intent = new Intent(this, FileChooserActivity.class);
	        intent.putExtra(FileChooserActivity._RegexFilenameFilter, regex);
	        // Request code 11 is matched in onActivityResult.
	        startActivityForResult(intent,  11);   
		}
		break;
		case R.id.filechooserlayout$buttonOk:{
			Intent result = new Intent();
			    	  
	    	int pos = list.getCheckedItemPosition();
	    	
			// With nothing checked no result is set, so finish returns RESULT_CANCELED, the
			// Activity default.
			if(ListView.INVALID_POSITION != pos){
	    	  	//And set the results in the intent
				  NorberoFile uf = (NorberoFile) list.getItemAtPosition(list.getCheckedItemPosition());
				  if(uf!=null){	    	  	  
					  // The cast selects the Parcelable overload of putExtra.
					  result.putExtra(TAG, (Parcelable) uf);
			    	  result.putExtra(INDEX, list.getCheckedItemPosition());
			    	  	/* Pass it along and return sucessful */
			    	  	setResult(RESULT_OK, result);
				 }
				 else
				 {
					 setResult(RESULT_CANCELED);
				 }
	    	  	
			}
			
			finish();
		}
		break;
		case R.id.filechooserlayout$buttonCancel: {
	    	  setResult(RESULT_CANCELED);
			  finish();
		}
		break;
		default: break;
    	}
    	
    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reloading needs an extension to filter by.
		if(this.extension != null)
		{
			loadFiles();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch(requestCode) { 
    	  case (11) : { 
    	    // Any other result code leaves this activity open so the user can still pick from the
    	    // list.
    	    if (RESULT_OK == resultCode) {
    	    	// Get the results
		        @SuppressWarnings("unchecked")
				List<LocalFile> files = (List<LocalFile>) data
		                .getSerializableExtra(FileChooserActivity._Results);
		        
		        NorberoFile uf = null;
		        // Only the first returned file is used; an empty result cancels.
		        if (files.size() > 0)
		        	uf = new NorberoFile(files.get(0));
		        
	    	  	// Construct an Intent that includes the results 
	    	  	if(uf!=null){
	    	  		Intent result = new Intent();
	    	  		result.putExtra(TAG, (Parcelable) uf);
			    	// INDEX here is the list's current checked row, not a position of the browsed
			    	// file, and can be INVALID_POSITION.
			    	result.putExtra(INDEX, list.getCheckedItemPosition());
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
