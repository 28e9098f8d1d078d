/*
 * A list row holding a door code of up to four decimal digits, kept as a digit string. It converts
 * that code to and from a four-byte record with one digit per byte, to and from an XML
 * DOORCODE/VALUE element, and through a Parcel. compare sorts codes by numeric value with empty
 * codes last. getView shows the code zero-padded and colours the row by its selection state.
 */
package norbero.twovoice.list;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

import norbero.twovoice.R;
import norbero.twovoice.widgets.CheckableRelativeLayout;
import norbero.xmlparser.XMLFunctions;
import norbero.xmlparser.XMLTagsIntf;

public class DoorCodeListItem extends GenericListItem implements Parcelable{

	
	public int mDescriptionResId;
	public String mValueStr;

	private View.OnClickListener mClickListener;
	private boolean mClickable;
	
	/**
	 * Null or empty codes sort after all others, and two empty codes are equal. Otherwise the
	 * order is numeric: comparing "12" with "3" returns 9, so "3" comes first. Non-empty codes
	 * must contain only digits for parseInt.
	 */
	public int compare(GenericListItem g1, GenericListItem g2) {
		DoorCodeListItem t1 = (DoorCodeListItem) g1;
		DoorCodeListItem t2 = (DoorCodeListItem) g2;
		if(((null==t1.mValueStr) || (0==t1.mValueStr.length())) && ((null==t2.mValueStr) || (0==t2.mValueStr.length()))){
			return 0;
		}
		if((null==t1.mValueStr) || (0==t1.mValueStr.length())){
			return 1;
		}
		if((null==t2.mValueStr) || (0==t2.mValueStr.length())){
			return -1;
		}
		return Integer.parseInt(t1.mValueStr)-Integer.parseInt(t2.mValueStr);
	}
	
	public DoorCodeListItem() {		
		super(R.layout.doorcodelistitem);
		mDescriptionResId = R.string.codiceapriporta;
		// The no-argument item starts with code "1".
		mValueStr = "1";
	}
	
	public DoorCodeListItem(int descriptionId, String value) {		
		super(R.layout.doorcodelistitem);
		mDescriptionResId = descriptionId;
		mValueStr = value;
	}

	public DoorCodeListItem(String value) {		
		super(R.layout.doorcodelistitem);
		mDescriptionResId = R.string.codiceapriporta;
		mValueStr = value;
	}

	public DoorCodeListItem(byte[] record) {		
		super(R.layout.doorcodelistitem);
		mDescriptionResId = R.string.codiceapriporta;
		parseFromByteString(record);
	}

	public void parseFromByteString(byte[] record) {
		mValueStr="";
		// Any record that is not exactly four bytes long yields an empty code.
		if(4!=record.length){
			mValueStr = "";
		}
		else{
			int n;
			for(int i=0;i<4;i++){
				// Masking gives each byte a value from 0 to 255, and only digits 0–9 are kept. So
				// {0,0,4,2} becomes "0042", keeping leading zeros, while {0xFF,0xFF,1,2} becomes
				// "12".
				n = (int)(record[i] & 0xFF);
				if(255!=n && n>=0 && n<=9){
					mValueStr=mValueStr.concat(Integer.toString(record[i]));
				}
			}
		}
		
	}

	public void parseFromXML(Element el) {
		// Whether the element is null or lacks a VALUE, mValueStr ends as "", never null.
		mValueStr = null;
		if(null!=el){
			String nodeValue=XMLFunctions.getValue(el, XMLTagsIntf.VALUE);
			if(null!=nodeValue) {
				mValueStr = new String(nodeValue);
			}
		}
		if(null==mValueStr){
			mValueStr="";
		}
	}

	public void toXML(XmlSerializer serializer) throws Exception{
		serializer.startTag(null, XMLTagsIntf.DOORCODE);
		serializer.startTag(null, XMLTagsIntf.VALUE);
		// An empty code is written as an empty VALUE element, which parseFromXML reads back as "".
		serializer.text(mValueStr);
		serializer.endTag(null, XMLTagsIntf.VALUE);
		serializer.endTag(null, XMLTagsIntf.DOORCODE);
	}

	/**
	 * Right-aligns the digits into four bytes and zero-fills the rest. Subtracting 48, the code of
	 * '0', turns each character into its digit, so "42" becomes {0,0,4,2}. mValueStr must be
	 * non-null and hold at most four digits.
	 */
	public byte[] toByteString(int firmware) {
		byte b[] = null;
		byte mastercode[] = new byte[4];
		int i,c;
		for(i=0;i<4;i++){
			mastercode[i]=0;
		}
		i=3;
		c = mValueStr.length()-1;
		// The loop runs once per character, with c walking the string from its last character
		// while i walks the array from index 3 down.
		while(i>=4-mValueStr.length()){
			mastercode[i] = (byte) (mValueStr.charAt(c)-48);
			i--;
			c--;
		}
		b = mastercode;
		return b;
	}

	public byte[] toUTF8ByteString(int firmware) {
		// The UTF-8 form is the same four digit bytes.
		return toByteString(firmware);
	}

	public View getView(View v, LayoutInflater vi) {
		if(v==null){
			v = vi.inflate(getLayoutResId(), null);
		}
       
        // The layout must contain this CheckableRelativeLayout. Selected rows get one background,
        // all others the second.
        CheckableRelativeLayout rl = (CheckableRelativeLayout) v.findViewById(R.id.doorcodelistitem$MainLayout);
        if(isSelected()){
        	rl.setBackgroundResource(R.drawable.shape_gs_bb);
        }
        else{
        	rl.setBackgroundResource(R.drawable.shape_ws_bb);
        }
        
        TextView descView = (TextView) v.findViewById(R.id.doorcodelistitem$textViewDescription);
        TextView valueView = (TextView) v.findViewById(R.id.doorcodelistitem$textViewValue);
        if(descView != null){
            descView.setText(mDescriptionResId);
        }
        if(valueView != null){
            // Shows the code zero-padded to four digits, e.g. "42" -> "0042"; an empty code, as an
            // unset record or a file without a value gives, is shown empty.
            valueView.setText(mValueStr.isEmpty() ? mValueStr : String.format("%04d",Integer.parseInt(mValueStr)));
        }
		
		return v;
	}

	public void setClickable(boolean clickable, View.OnClickListener clicklistener) {
		mClickable = clickable;
		mClickListener = clicklistener;
	}

	/**
	 * The id is the label resource, so every door code built with the default label reports the
	 * same id.
	 */
	public int getId() {
		return mDescriptionResId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The base fields go first, then the label and the code. The Parcel constructor must read
		// them in this same order.
		super.writeToParcel(out, flags);
		out.writeInt(mDescriptionResId);
		out.writeString(mValueStr);
	}

	/**
	 * Reads in the exact order writeToParcel wrote, starting with the base fields through
	 * super(in).
	 */
	private DoorCodeListItem(Parcel in){
		super(in);
		mDescriptionResId = in.readInt();
		mValueStr = in.readString();
	}
	   
	/**
	 * The Parcelable contract requires this public static CREATOR to rebuild items from a Parcel.
	 */
	public static final Parcelable.Creator<DoorCodeListItem> CREATOR = new Parcelable.Creator<DoorCodeListItem>() {
	    public DoorCodeListItem createFromParcel(Parcel in) {
	        return new DoorCodeListItem(in); 
	    }

	    public DoorCodeListItem[] newArray(int size) {
	        return new DoorCodeListItem[size];
	    }
	};
}
