/*
 * Models a proximity key as both an 8-byte array and the 8-character uppercase hex text of its
 * bytes 3 to 6. createFromString builds the bytes from hex text and then calls parseFromByteString
 * to rebuild the text, keeping both forms in step. parseFromXML reads the text from a value tag
 * and feeds it to createFromString, while toXML writes it back under a keycode tag. The item also
 * draws itself into a key list row and travels through a Parcel.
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

public class ProximityKeyListItem extends GenericListItem implements Parcelable
{
	/**
	 * Fixed size of the byte form; parseFromByteString ignores arrays of any other length.
	 */
	public static int LENGTH_PROXIMITY_KEY = 8; 
	
	public int mDescriptionResId;
	public String mValueStr;
	public byte[] mByteArray;
    
	//needed for Parcelable
	public static final Parcelable.Creator<ProximityKeyListItem> CREATOR = new Parcelable.Creator<ProximityKeyListItem>() 
	{
		public ProximityKeyListItem createFromParcel(Parcel in) 
		{
			return new ProximityKeyListItem(in);
		}

		public ProximityKeyListItem[] newArray(int size) 
		{
			return new ProximityKeyListItem[size];
		}
	};
	
	/**
	 * Builds both forms through createFromString, unlike the string constructors below, which set
	 * only mValueStr and leave mByteArray null.
	 */
	public ProximityKeyListItem()
	{
		super(R.layout.keylistitem);
		mDescriptionResId = R.string.proximitykey;
		createFromString("00000000");
	}

	public ProximityKeyListItem(int descriptionResId, String valueStr)
	{
		super(R.layout.keylistitem);
		mDescriptionResId = descriptionResId;
		mValueStr = valueStr;
	}
	
	public ProximityKeyListItem(String valueStr)
	{
		super(R.layout.keylistitem);
		mDescriptionResId = R.string.proximitykey;
		mValueStr = valueStr;
	}

	public ProximityKeyListItem(byte[] byteString)
	{
		super(R.layout.keylistitem);
		mDescriptionResId = R.string.proximitykey;
		
		//just in case...
		if(null==byteString || 0==byteString.length)  
			return;
		
		// Input is copied into a fresh 8-byte array: longer input is cut to its first 8 bytes and
		// shorter input is padded with zeros, e.g. a 5-byte array leaves bytes 5 to 7 as 0.
		int nlen = byteString.length<LENGTH_PROXIMITY_KEY ? byteString.length : LENGTH_PROXIMITY_KEY;
		mByteArray = new byte[LENGTH_PROXIMITY_KEY];
		for (int i=0; i< nlen; i++)
		{
			mByteArray[i] = byteString[i];
		}
		parseFromByteString(mByteArray);
	}

	@Override
	public void parseFromByteString(byte[] byteString) 
	{
		mValueStr = "";
		
		// A wrong length leaves mValueStr empty rather than throwing.
		if (LENGTH_PROXIMITY_KEY != byteString.length)
			return;
		
		mValueStr = String.format("%02x",byteString[3]).toUpperCase() + 
					String.format("%02x",byteString[4]).toUpperCase() + 
					String.format("%02x",byteString[5]).toUpperCase() + 
					String.format("%02x",byteString[6]).toUpperCase();	
	}
	
	public void createFromString(String user) 
	{
		// Text that is null or not exactly 8 characters leaves both fields untouched; non-hex
		// characters make parseInt throw NumberFormatException.
		if (null==user || 8!=user.length())
			return;
		
		mByteArray = new byte[LENGTH_PROXIMITY_KEY];

		// Each pair of hex digits fills one of bytes 3 to 6, e.g. "1a2b3c4d" gives 0x1A, 0x2B,
		// 0x3C, 0x4D, which parseFromByteString turns back into "1A2B3C4D".
		for (int i=0; i<4; i++)
		{
			mByteArray[3+i] = (byte)Integer.parseInt(user.substring(i*2, 2+i*2), 16);
		}
		
		mByteArray[0] = (byte)0xF2;
		mByteArray[1] = (byte)0x00;
		mByteArray[2] = (byte)0x00;
		mByteArray[7] = (byte)0xCC;
		
		parseFromByteString(mByteArray);
	}
	
	@Override
	public void parseFromXML(Element xmlItem) 
	{
		mValueStr = null;
		
		if (null!=xmlItem)
		{
			String user = XMLFunctions.getValue(xmlItem, XMLTagsIntf.VALUE);
			if(user!=null)
				mValueStr = new String(user);
		}
		
		// A missing element or value tag falls back to a fixed default key.
		if(mValueStr == null)
			mValueStr = "DEADBEEF";
	
		createFromString(mValueStr);
	}
	
	public void toXML(XmlSerializer serializer) throws Exception 
	{
		serializer.startTag(null, XMLTagsIntf.KEYCODE);
		serializer.startTag(null, XMLTagsIntf.VALUE);
		serializer.text(mValueStr);
		serializer.endTag(null, XMLTagsIntf.VALUE);
		serializer.endTag(null, XMLTagsIntf.KEYCODE);
	}

	/**
	 * Returns the stored array itself whatever the version; it is null when only a string
	 * constructor ran.
	 */
	@Override
	public byte[] toByteString(int version) 
	{
		return mByteArray;
	}
	
	public byte[] toUTF8ByteString(int version) 
	{
		return toByteString(version);
	}

	
	@Override
	public int getId() 
	{
		return mDescriptionResId;
	}

	public View getView(View v, LayoutInflater vi)
	{
				if (v == null) 
				{
					v = vi.inflate(getLayoutResId(), null);
				}

		CheckableRelativeLayout rl = (CheckableRelativeLayout)v.findViewById(R.id.keylistitem$MainLayout);

		if(isSelected())
			rl.setBackgroundResource(R.drawable.shape_gs_bb);
		else
			rl.setBackgroundResource(R.drawable.shape_ws_bb);

		TextView descView = (TextView) v.findViewById(R.id.keylistitem$textViewDescription);
		TextView valueView = (TextView) v.findViewById(R.id.keylistitem$textViewValue);
	
		if (descView != null)
		{
			descView.setText(mDescriptionResId);
		}

		if(valueView !=  null)
		{
			valueView.setText(mValueStr);
		}
		
		return v;
	}
	
	private boolean mClickable;
	private View.OnClickListener mClickListener;

	public void setClickable(boolean clickable, View.OnClickListener listener) 
	{
		mClickable = clickable;
		mClickListener = listener;
	}
	

	/**
	 * Reads fields in the same order writeToParcel writes them, after the superclass part;
	 * changing one order without the other corrupts the item.
	 */
	private ProximityKeyListItem(Parcel in)
	{
		super(in);
		mDescriptionResId = in.readInt();
		mValueStr = in.readString();
		mByteArray = in.createByteArray();
	}
		 
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		super.writeToParcel(dest, flags);
		dest.writeInt(mDescriptionResId);
		dest.writeString(mValueStr);
		dest.writeByteArray(mByteArray);
	}

}
