/*
 * Holds one user's name, physical code, logic code and door code together with a firmware level.
 * It converts them to and from a binary record whose layout depends on that level, a 72-byte UTF-8
 * record, an XML element and an Android Parcel. Each constructor and parse method first calls
 * setDefaults and then overwrites the fields it can read, so fields it cannot read end as empty
 * strings or "00000". The writers mirror the parsers' byte order, so a record written for a
 * firmware level parses back under the same level. getView draws the item as a list row whose look
 * follows the selection, code-error and clickable state.
 */
package norbero.twovoice.list;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

import norbero.twovoice.R;
import norbero.twovoice.fragments.CharsetConverter;
import norbero.xmlparser.XMLFunctions;
import norbero.xmlparser.XMLTagsIntf;

public class UserListItem extends  GenericListItem implements Parcelable
{
	public static final String 	PARCEL_KEY = "norbero.twovoice.fragments.UserListItem";

	public static final String 	PARCEL_NAME_KEY = "KEY";
	public static final String 	PARCEL_NAME_FIRMWARE = "FIRMWARE";
	public static final String 	PARCEL_NAME_PHYS_CODE = "PHYS_CODE";
	public static final String 	PARCEL_NAME_LOGIC_CODE = "LOGIC_CODE";
	public static final String 	PARCEL_NAME_DOOR_CODE = "DOOR_CODE";
		
	/**
	 * 32 name bytes plus 10 code bytes: two physical, four logic and four door.
	 */
	public static final int USER_LENGTH_NEWFW = 42;					// length of a user data record
	/**
	 * 32 name bytes plus 8 code bytes, with the logic code taking only two.
	 */
	public static final int USER_LENGTH_OLDFW = 40;					// length of a user data record
	/**
	 * Its length is the name field size, and its text pads short names in toByteString.
	 */
	private static final String FULL_NAME = "                                ";	// 32 spaces max length of name
	
	public String 	mUserName;
	private boolean	mCodeError;
	public String 	mPhysCode;
	public String 	mLogicCode;
	public String 	mDoorCode;
	public int mDescriptionResId;
	public String mValueStr;
	/**
	 * Levels up to 1 use the 40-byte layout and higher levels the 42-byte one; only level 3 keeps
	 * a third logic code byte.
	 */
	public int mFirmware;
	
	private View.OnClickListener mClickListener;
	private boolean mClickable;

	@Override
	public int compare(GenericListItem lhs, GenericListItem rhs) {
		UserListItem		t1 = (UserListItem)lhs;
		UserListItem		t2 = (UserListItem)rhs;

		if( (null == t1.mUserName) || (0 == t1.mUserName.length()) ) {
			if( (null == t2.mUserName) || (0 == t2.mUserName.length()) ) 
				return 0;
		} else {
			if( (null == t2.mUserName) || (0 == t2.mUserName.length()) ) 
				return -1;
			else
				return t1.mUserName.toUpperCase().compareToIgnoreCase(t2.mUserName.toUpperCase());
		}	    	

		// Reached only when lhs has no name and rhs has one, which places lhs after rhs.
		return 1;
	} 
	  
	public UserListItem( int firmware) {
		super(R.layout.userlistrow);
		
		// setDefaults leaves mPhysCode as "00000" and the other strings empty.
		setDefaults();
		setCodeError(false);
		mClickListener = null;
		mClickable = false;
		mFirmware = firmware;
	}
	
	public UserListItem( String username, String physcode, String logiccode, String door, int firmware) {
		super(R.layout.userlistrow);
		
		mUserName = username;
		mPhysCode = physcode;
		mLogicCode = logiccode;
		mDoorCode = door;
		mFirmware = firmware;
		
		setCodeError(false);
		mClickListener = null;
		mClickable = false;
	}

	
	public UserListItem( byte[] record, int firmware) {
		super(R.layout.userlistrow);
		
		mFirmware = firmware;
		// A record whose length doesn't match the firmware's layout, e.g. 42 bytes at level 1, is
		// ignored and the item keeps its defaults.
		if( ((1 >= mFirmware) && (USER_LENGTH_OLDFW == record.length)) || ((1 < mFirmware) && (USER_LENGTH_NEWFW == record.length)) )
			parseFromByteString(record);
		else
			setDefaults();
		
		setCodeError(false);
		mClickListener = null;
		mClickable = false;
	}
	
	public UserListItem( byte[] record, boolean isElekta, int firmware) {
		super(R.layout.userlistrow);
		
		mFirmware = firmware;		
		// There is no length check here, and the UTF-8 parser reads up to index 71.
		if(isElekta)
			parseFromUTF8ByteString(record);
		else
			parseFromByteString(record);
		
		setCodeError(false);
		mClickListener = null;
		mClickable = false;
	}

	@Override
	public void parseFromByteString( byte[] record) {
		int recLen;
		setDefaults();
		
		// A record shorter than this layout returns early and leaves the defaults in place.
		recLen = (1 < mFirmware) ? USER_LENGTH_NEWFW : USER_LENGTH_OLDFW;
		if( record.length < recLen ) return;

		ByteBuffer bb = ByteBuffer.allocate( FULL_NAME.length() );
		bb.put(record, 0, FULL_NAME.length());
		recLen -= FULL_NAME.length();
		
		// username
		// trim right
		int i = FULL_NAME.length();
		while( (32 == record[i-1] || 0 == record[i-1]) && --i > 0);
		
		// The loop above drops trailing spaces and zero bytes, so a name "BOB" followed by 29
		// spaces decodes from its first 3 bytes only, and an all-blank name gives length 0.
		mUserName = CharsetConverter.decode(bb, i);
		
		// Copies the 10 or 8 code bytes that follow the name; clear and limit then restrict reads
		// to those bytes, starting at the buffer's start.
		bb.put(record, FULL_NAME.length(), recLen);
		((Buffer) bb).clear();
		((Buffer) bb).limit(recLen);
		
		// phys code
   	 	mPhysCode = String.format("%02d%03d", (bb.get() & 0xFF), (bb.get() & 0xFF));
		
		// logical code:
		byte lc1 = bb.get();
		byte lc2 = bb.get();
		byte lc3 = 0;
		byte lc4 = 0;
		// All-zero or all-0xFF logic bytes mean no code; 0xFF is the same filler toByteString
		// writes for an empty logic code.
		boolean lcValid = true;
		
		if( 1 < mFirmware )
		{
			lc3 = bb.get();
			lc4 = bb.get();
			// check if valid
			if( (0 == lc1) && (0 == lc2) && (0 == lc3) && (0 == lc4) )
				lcValid = false;
			else if( ((byte)0xff == lc1) && ((byte)0xff == lc2) && ((byte)0xff == lc3) && ((byte)0xff == lc4) )
				lcValid = false;
			else 
				lcValid = true;
		}
		else {
			if( (0 == lc1) && (0 == lc2) )
				lcValid = false;
			else if( ((byte)0xff == lc1) && ((byte)0xff == lc2) )
				lcValid = false;
			else 
				lcValid = true;
		}
		
		if( lcValid) {
			// Level 3 shows three bytes as six hex digits and other levels show two, e.g. 0x12
			// 0x34 gives "1234"; the fourth byte is never shown.
			if( 3 == mFirmware )
				 mLogicCode = String.format("%02x%02x%02x", (lc1 & 0xFF), (lc2 & 0xFF), (lc3 & 0xFF));
			else
				 mLogicCode = String.format("%02x%02x", (lc1 & 0xFF), (lc2 & 0xFF));
		}
		else
			mLogicCode = "";

		// door code
		byte dc;
		mDoorCode = "";
		// Each of the four bytes must be a digit value from 0 to 9, e.g. 1,2,3,4 gives "1234". Any
		// other byte, such as the 0xFF filler read as -1, empties the whole door code.
		for( i = 0; i < 4; ++i)
		{
			dc = (byte)bb.get();
			if( dc < 0 || dc > 9 )
			{
				mDoorCode="";
				break;
			}
			else
				mDoorCode = mDoorCode.concat( Integer.toString(dc));
		}
	}

	public void parseFromUTF8ByteString( byte[] record) {
		setDefaults();
		
		// Bytes 0 to 63 hold the name. Trailing spaces and zeros are trimmed, but byte 0 is always
		// kept, so an all-blank name yields a one-character string.
		int i = 63;
		while( i > 0 && ((32 == record[i]) || (0x00 == record[i])) )
			--i;
		
		byte[] temp = new byte[i + 1];
		for( i = 0; i < temp.length; ++i)
			temp[i] = record[i];
		
		try {
			mUserName = new String(temp, "UTF8");
		} catch (UnsupportedEncodingException e) {
			mUserName = "INVALID";
			e.printStackTrace();
		}
		
		// phys code
   	 	mPhysCode = String.format("%02d", (record[64] & 0xFF)) + String.format("%03d", (record[65] & 0xFF));
		
		// logical code: 00 00 and FF FF mean no code
		boolean lcValid = true;
		
		// Bytes 64 and 65 give the physical code as in the binary record, and bytes 66 and 67 are
		// the two logic code bytes.
		if( (0 == record[66] && 0 == record[67])
			|| ( 255 == (record[66] & 0xFF) && 255 == (record[67] & 0xFF))
		)
			lcValid = false;
		
		if( lcValid) 
			 mLogicCode = String.format("%02x", (record[66] & 0xFF)) + String.format("%02x", (record[67] & 0xFF));
		else
			mLogicCode = "";

		// door code: digits that are not 0..9 are skipped
		int dc;
		mDoorCode = "";
		for( i = 0; i < 4; ++i)
		{
			// Digits are read from bytes 68 to 71. Unlike the binary parser, a bad byte is skipped
			// rather than clearing the code, so 0xFF,0xFF,1,2 gives "12".
			dc = (record[68 + i] & 0xFF);
			if( 255 != dc && dc >= 0 && dc <= 9 )
				mDoorCode = mDoorCode.concat( Integer.toString( record[68 + i]));
		}
	} // public void parseFromUTF8ByteString( byte[] record)

	@Override
	public void parseFromXML(Element el) {
		// setDefaults keeps non-null values, so a missing child tag leaves that field as it was
		// before the call.
		setDefaults();
		
		if (el == null)
			return;
		
		String childStr;
		// The four USERNODES entries are read in the same order toXML writes them: name, physical,
		// logic, door.
		childStr = XMLFunctions.getValue(el, XMLTagsIntf.USERNODES[0]);
		if (null != childStr) {
			mUserName = new String(childStr);
		}
		
		childStr = XMLFunctions.getValue(el, XMLTagsIntf.USERNODES[1]);
		if (null != childStr) {
			mPhysCode = new String(childStr);
		}

		childStr = XMLFunctions.getValue(el, XMLTagsIntf.USERNODES[2]);
		if (null != childStr) {
			mLogicCode = new String(childStr);
		}
		
		childStr = XMLFunctions.getValue(el, XMLTagsIntf.USERNODES[3]);
		if (null != childStr) {
			mDoorCode = new String(childStr);
		}
		
		if( null == mLogicCode || 0 == mLogicCode.length())
			mLogicCode = "";
		if( null == mDoorCode || 0 == mDoorCode.length())
			mDoorCode = "";
	}
	
	public void toXML(XmlSerializer serializer) throws Exception {
		// Emits a USER element whose children follow the USERNODES order that parseFromXML reads
		// back.
		serializer.startTag(null, XMLTagsIntf.USER);
		
		serializer.startTag(null, XMLTagsIntf.USERNODES[0]);
	    serializer.text(mUserName);
	    serializer.endTag(null, XMLTagsIntf.USERNODES[0]);

	    serializer.startTag(null, XMLTagsIntf.USERNODES[1]);
	    serializer.text(mPhysCode);
	    serializer.endTag(null, XMLTagsIntf.USERNODES[1]);

	    serializer.startTag(null, XMLTagsIntf.USERNODES[2]);
	    serializer.text(mLogicCode);
	    serializer.endTag(null, XMLTagsIntf.USERNODES[2]);

	    serializer.startTag(null, XMLTagsIntf.USERNODES[3]);
	    serializer.text(mDoorCode);
	    serializer.endTag(null, XMLTagsIntf.USERNODES[3]);
	    
	    serializer.endTag(null, XMLTagsIntf.USER);
	}

	private void setDefaults() {
		// Only null fields are replaced, plus an empty physical code, so calling it on a filled
		// item changes nothing.
		if( null == mUserName ) mUserName = "";
		if( null == mPhysCode || 0 == mPhysCode.length() ) mPhysCode = "00000";
		if( null == mLogicCode ) mLogicCode = "";
		if( null == mDoorCode ) mDoorCode = "";
	}// private void setDefaults()

	
	@Override
	public byte[] toByteString(int firmware) {
		byte[] ret;
		int		recLen;
		
		// The record length, like the logic code bytes below, follows the firmware argument.
		recLen = (1 < firmware) ? USER_LENGTH_NEWFW : USER_LENGTH_OLDFW;
		ret = new byte[recLen];	
		
		// Names shorter than 32 characters get 32 spaces appended, and the result is then cut to
		// exactly 32.
		String strname = new String(mUserName);
		if( mUserName.length() < FULL_NAME.length()) 
			strname = strname + FULL_NAME;		

		ByteBuffer bb = CharsetConverter.encode( strname.substring(0, FULL_NAME.length()));
	    // The encoded name goes to the front of ret; the buffer is then rewound and reused as
	    // scratch space for the code bytes.
	    bb.get(ret, 0, bb.capacity());
		((Buffer) bb).rewind();
		
		// "12045" splits into 12 and 45, the inverse of the %02d%03d parse.
		bb.put( (byte) (Integer.parseInt(mPhysCode) / 1000 ));
		bb.put( (byte) (Integer.parseInt(mPhysCode) % 1000 ));

		if( null != mLogicCode && 0 != mLogicCode.length()) {
			// Each pair of hex digits is packed into one byte, so "1234" becomes 0x12 0x34 and
			// "abcd" 0xAB 0xCD.
			bb.put( (byte) (Character.digit(mLogicCode.charAt(0), 16)*16 + Character.digit(mLogicCode.charAt(1), 16)));
			bb.put( (byte) (Character.digit(mLogicCode.charAt(2), 16)*16 + Character.digit(mLogicCode.charAt(3), 16)));

			// The 42-byte layout needs two more logic bytes. The third holds the last pair of a
			// six-digit code at level 3 and is otherwise zero; the fourth is always zero.
			if(1 < firmware) {
				if( 3 == firmware && 6 == mLogicCode.length() )
					bb.put((byte) (Character.digit(mLogicCode.charAt(4), 16)*16 + Character.digit(mLogicCode.charAt(5), 16)));
				else
					bb.put((byte) 0);
				bb.put((byte) 0);
			}
		} else {
			// 0xFF filler marks an empty logic code, which the parser reads back as "".
			bb.put((byte)0xff);
			bb.put((byte)0xff);
			
			if(1 < firmware) {				
				bb.put((byte)0xff);
				bb.put((byte)0xff);
			}
		}
		
		if( null != mDoorCode && !mDoorCode.isEmpty() ) {
			int dc = 0;
			// Door digits are right-aligned with leading zeros, e.g. "12" writes 0,0,1,2, which
			// parses back as "0012".
			for( int j = 4; j >= 1; --j) {
				if( mDoorCode.length() >= j )
					bb.put( (byte)(mDoorCode.charAt(dc++) - '0'));
				else
					bb.put( (byte)(0));
			}
		} else {
			for( int i = 0; i < 4; ++i)
				bb.put((byte)0xff);
		}

		// The code bytes written so far are copied into ret directly after the name, at an offset
		// equal to the encoded name buffer's capacity.
		int filled = bb.position();
		((Buffer) bb).rewind();
		bb.get(ret, bb.capacity(), filled);		
		
		return ret;
	} // public byte[] toByteString(int firmware)
	
	@Override
	public byte[] toUTF8ByteString(int firmware) {
		byte[] ret;
		byte[] name;
		
		// Holds 64 name bytes, then two physical, two logic and four door bytes, matching the
		// offsets parseFromUTF8ByteString reads.
		ret = new byte[72];

		// name
		if(null == mUserName) mUserName = "NONAME";
		try {
			name = mUserName.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			name = new String("NONAME").getBytes();
		}
		// Names longer than 64 bytes are cut, and shorter ones are padded with spaces.
		for( int i = 0; (i < 64) && (i < name.length); ++i)
			ret[i] = name[i];
		for( int i = name.length; i < 64; ++i)
			ret[i] = (byte) (' ');
				
		ret[64] = (byte) (Integer.parseInt(mPhysCode) / 1000 );
		ret[65] = (byte) (Integer.parseInt(mPhysCode) % 1000 );

		// This layout has only two logic bytes whatever the firmware, so a third hex pair is
		// dropped.
		if( null != mLogicCode && 0 != mLogicCode.length()) {
			ret[66] = (byte)( Character.digit(mLogicCode.charAt(0), 16)*16 + Character.digit(mLogicCode.charAt(1), 16));
			ret[67] = (byte)( Character.digit(mLogicCode.charAt(2), 16)*16 + Character.digit(mLogicCode.charAt(3), 16));
		} else {
			ret[66] = (byte)0xff;
			ret[67] = (byte)0xff;
		}
		
		for( int i = 0; i < 4; ++i) ret[68 + i] = 0;
			
		// Filled from the last digit backwards, so "12" lands as 0,0,1,2 in bytes 68 to 71.
		if( null != mDoorCode && 1 <= mDoorCode.length() ) {
			int dc = mDoorCode.length() - 1;
			for( int j = 3; j >= (4 - mDoorCode.length()); --j)
				ret[68 + j] = (byte)(mDoorCode.charAt(dc--) - '0');

		} else {
			for( int i = 0; i < 4; ++i)
				ret[68 + i] = (byte)0xff;
		}
			
		return ret;
	}

	@Override
	public View getView( View v, LayoutInflater vi) {
		
		// A recycled row view is reused; otherwise a new one is inflated from the layout passed to
		// the superclass.
		if (v == null)
			v = vi.inflate(getLayoutResId(), null);
		
		int backres = 0;
		if( isSelected() ) backres = R.drawable.shape_gs_bb;
		// Assigned after the selected case, so a code error overrides the selected background.
		if( isCodeError()) backres = R.drawable.shape_rs_bb;
		if( !isSelected() && !isCodeError() ) backres = R.drawable.shape_ws_bb;
		if( backres != 0 ) {
			RelativeLayout rl;
			rl = (RelativeLayout) v.findViewById(R.id.userlistrow);
			rl.setBackgroundResource(backres);
		}
		
		TextView descView = (TextView) v.findViewById(R.id.userlistrow$TextViewLabel);
		descView.setText(mUserName);
		
		TextView valueView = (TextView) v.findViewById(R.id.userlistrow$textviewNameValue);
		valueView.setText(mUserName);		
        // Value fields react to clicks only after setClickable(true, listener).
        valueView.setOnClickListener(mClickable ? mClickListener : null );

		valueView = (TextView) v.findViewById(R.id.userlistrow$textViewPhysCodeValue);
		valueView.setText(mPhysCode);
        valueView.setOnClickListener(mClickable ? mClickListener : null );
		
		valueView = (TextView) v.findViewById(R.id.userlistrow$textViewLogicCodeValue);
		if( (null == mLogicCode) || (0 ==  mLogicCode.length()) )	
			valueView.setText("");
		else
			valueView.setText(mLogicCode);
        valueView.setOnClickListener(mClickable ? mClickListener : null );
		
		valueView = (TextView) v.findViewById(R.id.userlistrow$textViewDoorCodeValue);
		if( (null == mDoorCode) || (0 ==  mDoorCode.length()) )	
			valueView.setText("");
		else
			valueView.setText( String.format("%04d", Integer.parseInt(mDoorCode)));
        valueView.setOnClickListener(mClickable ? mClickListener : null );

		LinearLayout ll;
		ll = (LinearLayout) v.findViewById(R.id.userlistrow$linearlayoutUser);
		// The compact row shows only when the item is unselected, and the detail rows below show
		// only when it is selected.
		ll.setVisibility(isSelected() ? View.GONE : View.VISIBLE);
		
		ll = (LinearLayout) v.findViewById(R.id.userlistrow$linearlayoutPhysCode);
		ll.setVisibility(isSelected() ? View.VISIBLE : View.GONE);

		ll = (LinearLayout) v.findViewById(R.id.userlistrow$LinearLayoutName);
		ll.setVisibility(isSelected() ? View.VISIBLE : View.GONE);

		
		ll = (LinearLayout) v.findViewById(R.id.userlistrow$linearlayoutDoorCode);
		ll.setVisibility(isSelected() ? View.VISIBLE : View.GONE);

		ll = (LinearLayout) v.findViewById(R.id.userlistrow$linearlayoutLogicCode);
		ll.setVisibility(isSelected() ? View.VISIBLE : View.GONE);
		
		return v;

	} // public View getView( View v, LayoutInflater vi)

	public boolean isUserNameValid() {
		return( (null != mUserName) && (0 <  mUserName.length()) );
	}

	public boolean isLogicalCodeValid() {
		return( (null != mLogicCode) && (0 <  mLogicCode.length()) );
	}

	public boolean isPhysCodeValid() {
		return( (null != mPhysCode) && (0 <  mPhysCode.length()) );
	}

	@Override
	public int getId() {
		return mDescriptionResId;
	}

	public void setCodeError(boolean codeError) {
		this.mCodeError = codeError;
	}

	public boolean isCodeError() {
		return mCodeError;
	}
	
	/**
	 * Takes effect the next time getView binds this item.
	 */
	public void setClickable( boolean b, View.OnClickListener listener) {
		mClickable = b;
		mClickListener = listener;
	}

	public int describeContents() {
        return 0;
    }
	
	/**
	 * Fields are read in the order writeToParcel writes them. Code-error and click state aren't
	 * parcelled, so a restored item starts unflagged and not clickable.
	 */
	private UserListItem(Parcel in) {
		super(in);
		
		mUserName = in.readString();
		mPhysCode = in.readString();
		mLogicCode = in.readString();
		mDoorCode = in.readString();
		mFirmware = in.readInt();
	}

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	super.writeToParcel(out, flags);
    	 
    	out.writeString(mUserName);
		out.writeString(mPhysCode);
		out.writeString(mLogicCode);		
		out.writeString(mDoorCode);
		out.writeInt(mFirmware);
    }
    
  
    /**
     * Required by Parcelable to rebuild items through the private Parcel constructor.
     */
    public static final Parcelable.Creator<UserListItem> CREATOR 
    							= new Parcelable.Creator<UserListItem>() {
    	@Override
		public UserListItem createFromParcel (Parcel in) {
    	    return new UserListItem(in);
    	}

		@Override
		public UserListItem[] newArray(int size) {
    	    return new UserListItem[size];
    	}
    };

}
