package norbero.twovoice.list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.w3c.dom.Element;

import norbero.twovoice.R;

/**
 * Row with a label, a value and an enable checkbox. Checkbox toggles and taps on the value are
 * reported to onClickIntf with the label id.
 */
public class ConfigurationListItemCheck extends GenericListItem {

	
	private boolean mFirstCreation ;
	public int mDescriptionResId = -1;
	public String mValueStr=null;
	public boolean mEnabled=false;

	private onClickIntf mOnClickListener=null;
	
	public interface onClickIntf{
		public void onCheckBoxClick(int descriptionResId, boolean checked);
		public void onIntervalClick(int descriptionResId);
	}
	
	public byte[] toByteString(int firmware) {
		byte[] b = null;
		return b;
	}

	public void parseFromByteString(byte[] record) {
		// nothing to do here		
	}
	
	public void parseFromXML(Element el) {
		// nothing to do here				
	}
	
	public byte[] toUTF8ByteString(int firmware) {
		byte[] b = null;
		return b;
	}

	public View getView(View v, LayoutInflater vi) {
		// On the first call, or when the recycled view offered was built for another item, a new
		// view is inflated, so the listeners below are attached to a view built for this item.
		if(v==null || true==mFirstCreation || v.getId()!=getId()) {
			v = vi.inflate(getLayoutResId(), null);
			v.setId(getId());
			mFirstCreation = true;
		}
       
		TextView descView = (TextView) v.findViewById(R.id.configurationlistitem$textViewDescription);
        TextView valueView = (TextView) v.findViewById(R.id.configurationlistitem$textViewValue);
        CheckBox chkEnabled = (CheckBox) v.findViewById(R.id.configurationlistitem$checkBoxEnabled);
        
		if(null!=descView){
            descView.setText(mDescriptionResId);
        }
        if(null!=valueView){
            valueView.setText(mValueStr);
        }
        if(null!=chkEnabled){
        	// setChecked does not fire the OnClickListener, so refreshing the row never reports a
        	// click.
        	chkEnabled.setChecked(mEnabled);
        }
        
        if(true==mFirstCreation){
        	// set listeners on views only if it's the first creation of the list item; later updates
        	// of the list item only refresh the text inside the text views
            mFirstCreation = false;
            
            if(null!=chkEnabled){
            	chkEnabled.setOnClickListener(new View.OnClickListener() {

    				public void onClick(View v) {
    					// The listener comes only from the four-argument constructor; the
    					// no-argument constructor leaves it null. The state reported is the one
    					// after the toggle.
    					mOnClickListener.onCheckBoxClick(mDescriptionResId, ((CheckBox)v).isChecked());
    				}
    			});        	
            }
            if(null!=valueView){
            	valueView.setOnClickListener(new View.OnClickListener() {

    				public void onClick(View v) {
    					mOnClickListener.onIntervalClick(mDescriptionResId);
    				}
    			});
            }
        }
        
		return v;
	}

	public int getId() {
		return mDescriptionResId;
	}

	public ConfigurationListItemCheck(){		
		super(R.layout.configurationlistitem_check);
		mFirstCreation = true;
		mDescriptionResId = -1;
		mValueStr = null;
		mEnabled = false;
	}
	
	public ConfigurationListItemCheck(int descriptionId, String value, boolean enabled, onClickIntf onClickListener){		
		super(R.layout.configurationlistitem_check);
		mFirstCreation = true;
		mDescriptionResId = descriptionId;
		mValueStr = value;
		mEnabled = enabled;
		mOnClickListener = onClickListener;
	}
}
