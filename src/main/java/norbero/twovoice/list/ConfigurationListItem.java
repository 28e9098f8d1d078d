/*
 * A list row that shows a label string resource beside a value string, with no byte or XML form.
 * The serializers return null and the parsers do nothing. getView reuses any non-null recycled
 * view and only refreshes its two texts and its clickability.
 */
package norbero.twovoice.list;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.w3c.dom.Element;

import norbero.twovoice.R;

public class ConfigurationListItem extends GenericListItem {

	
	public int mDescriptionResId = -1;
	public String mValueStr=null;
	public boolean mShowEmpty = false;
	

	public byte[] toByteString(int firmware) {
		byte[] b = null;
		return b;
	}

	public byte[] toUTF8ByteString(int firmware) {
		byte[] b = null;
		return b;
	}

	public void parseFromByteString(byte[] record) {
		// nothing to do here		
	}
	
	public void parseFromXML(Element el) {
		// nothing to do here				
	}

	public View getView(View v, LayoutInflater vi) {
		if(v==null){
			v = vi.inflate(getLayoutResId(), null);
			// The row view takes the description resource id as its id, so rows sharing a label
			// also share a view id.
			v.setId(getId());
		}
       
        TextView descView = (TextView) v.findViewById(R.id.configurationlistitem$textViewDescription);
        TextView valueView = (TextView) v.findViewById(R.id.configurationlistitem$textViewValue);
        
		if(descView != null){
            // mDescriptionResId must name a string resource by the time the row is shown. After
            // the no-argument constructor, setLabel has to be called first.
            descView.setText(mDescriptionResId);
        }
        if(valueView != null){
            valueView.setText(mValueStr);
        }
        // Both constructors leave mShowEmpty false, so the row becomes clickable only when a
        // caller sets that public field.
        v.setClickable(mShowEmpty);
		
		return v;
	}

	public int getId() {
		return mDescriptionResId;
	}

	public ConfigurationListItem(){		
		super(R.layout.configurationlistitem);
		mDescriptionResId = -1;
		mValueStr = null;
		mShowEmpty = false;
	}
	
	public ConfigurationListItem(int descriptionId, String value){		
		super(R.layout.configurationlistitem);
		mShowEmpty = false;
		mDescriptionResId = descriptionId;
		mValueStr = value;
	}


	public void setLabel(int descriptionId) {
		mDescriptionResId = descriptionId;
	}
}
