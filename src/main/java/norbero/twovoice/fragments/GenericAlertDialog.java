/*
 * Shows a message dialog whose OK and Cancel buttons can each be hidden, and sends the user's
 * choice to the hosting activity. newInstance packs the message and a button mask into the
 * fragment arguments. onCreateView reads them back to set the text and the button visibility.
 * onClick sends the press to the listener captured in onAttach, then dismisses.
 */
package norbero.twovoice.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import norbero.twovoice.R;

public class GenericAlertDialog extends DialogFragment implements android.view.View.OnClickListener {
	
   
	/**
	 * These are bit flags combined into the buttons argument: 0 hides both buttons, 1 shows only
	 * OK, 2 shows only Cancel, and 3 (1|2) shows both.
	 */
	public static int NO_BUTTONS = 0;
	public static int OK_BUTTON = 1;
	public static int CANCEL_BUTTON = 2;
	
	
	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface GenericAlertDialogListener {
	    public void doPositiveClick();
	    public void doNegativeClick();
	}
	
	
	private GenericAlertDialogListener mListener = null;
	
	@Override
	public void onClick(View v) {
		// The OK button's id selects doPositiveClick, and any other clicked view, here Cancel,
		// selects doNegativeClick. The dialog is dismissed whether or not a listener is set.
		if ( mListener != null ) {
			if (R.id.buttonOk == v.getId())
				mListener.doPositiveClick();
			else
				mListener.doNegativeClick();
		}			
		dismiss();
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Throws ClassCastException if the activity does not implement GenericAlertDialogListener.
	    mListener = (GenericAlertDialogListener) activity;
	}
	
	
	public static GenericAlertDialog newInstance(GenericAlertDialogListener listener, String title, int buttons, int icon, String msg) {
		GenericAlertDialog frag = new GenericAlertDialog();
	    Bundle args = new Bundle();
	    args.putString("title", title);
	    args.putInt("style", buttons);
	    args.putInt("icon", icon);	 
	    args.putString("text", msg);
	    frag.setArguments(args);		
		return frag;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.PassmanDialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    int what_to_show = getArguments().getInt("style");
	    int icon = getArguments().getInt("icon");
	    String title = getArguments().getString("title");
	    String msg = getArguments().getString("text");	    
	    
	    
	    // Inflate the layout for this fragment
	    View v = inflater.inflate(R.layout.dialog_yesno, container, false);
	    
	    TextView textview = (TextView) v.findViewById(R.id.textViewLabel);
	    textview.setText(msg);

	    Button butt = (Button)v.findViewById(R.id.buttonCancel);
	    butt.setOnClickListener(this);
	    // Only visibility depends on the mask. For example, mask 1 gives 2 & 1 = 0, so Cancel is
	    // hidden.
	    if (0 == (CANCEL_BUTTON & what_to_show)) {
	    	butt.setVisibility(View.GONE);
	    }
	    
	    butt = (Button)v.findViewById(R.id.buttonOk);
	    butt.setOnClickListener(this);
	    if (0 == (OK_BUTTON & what_to_show)) {
	    	butt.setVisibility(View.GONE);
	    }
	    	    
	    return v;

	}	

}
