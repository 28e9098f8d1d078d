/*
 * Shows a progress dialog without a title, either as an indeterminate layout or as a determinate
 * bar with a text label. The factories put the style, bounds and text into the fragment arguments.
 * onCreateView reads them back, picks the layout, and for a determinate bar sets its maximum and
 * label. After that, the caller pushes progress through setProgressValue.
 */
package norbero.twovoice.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import norbero.twovoice.R;

public class ProgressDialogFragment extends DialogFragment  {
	
    public boolean mIsIndeterminate;
	public int mMinValue;
	public int mMaxValue;	
	public String mText;
	ProgressBar mProgressBar;
	
	
	public static ProgressDialogFragment newInstance(){
		ProgressDialogFragment pdf = new ProgressDialogFragment();
		Bundle b = new Bundle();
		// Only the style is stored, so this variant is always indeterminate and never reads min,
		// max or text.
		b.putBoolean("style", true);
		pdf.setArguments(b);
		return pdf;
	}
	
	public static ProgressDialogFragment newInstance(boolean indeterminate, int min, int max, String txt){
		ProgressDialogFragment pdf = new ProgressDialogFragment();
		Bundle b = new Bundle();
		b.putBoolean("style", indeterminate);
		b.putInt("minValue", min);
		b.putInt("maxValue", max);
		b.putString("text", txt);
		pdf.setArguments(b);
		return pdf;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v;
		
		mIsIndeterminate = true;
		if(null!=getArguments()){
			// With no arguments, or no "style" key, the dialog stays indeterminate. An absent
			// maxValue becomes -1.
			mIsIndeterminate = getArguments().getBoolean("style",true);
			mMinValue = getArguments().getInt("minValue",-1);
			mMaxValue = getArguments().getInt("maxValue",-1);
			mText = getArguments().getString("text");
		}

		if(true==mIsIndeterminate){
	        v = inflater.inflate(R.layout.progressdialoglayout, container, false);
		}
		else{
	        v = inflater.inflate(R.layout.progressdialoglayoutdeterminate, container, false);
		}
        
		if(false==mIsIndeterminate){
          mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
          if(null!=mProgressBar){
        	  // The bar's maximum also serves as the upper bound in setProgressValue.
        	  mProgressBar.setMax(mMaxValue);
          }
          if(null!=mText){
        	  ((TextView) v.findViewById(R.id.textViewProgress)).setText(mText);
          }
          else{
        	  // A null text falls back to the generic wait string, so the label is never left with
        	  // the layout's default text.
        	  String s = getResources().getString(R.string.wait);
        	  ((TextView) v.findViewById(R.id.textViewProgress)).setText(s);
          }
		}
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// A window feature has to be requested before content is added. Doing it on the freshly
		// created dialog, before the fragment sets its view, satisfies that.
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dlg;
	}
	
	/**
	 * Call only after onCreateView has run, because mProgressBar is assigned there. Indeterminate
	 * dialogs ignore the call, and so do values above the maximum: with max 100, a value of 150 is
	 * dropped and 100 is shown.
	 */
	public void setProgressValue(int value){
		if(false==mIsIndeterminate){
			if(value<=mMaxValue){
				mProgressBar.setProgress(value);
			}
		}
	}
}
