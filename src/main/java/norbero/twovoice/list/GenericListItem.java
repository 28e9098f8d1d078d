/*
 * An abstract base for rows shown by GenericListItemAdapter. Each item has a layout resource and
 * selected and enabled flags, and builds or refreshes its own view. Subclasses supply the byte and
 * XML conversions and an id. The class implements Comparator, so any instance can sort a list of
 * items; the default compare treats all items as equal. The Parcel helpers write the selected
 * flag, the enabled flag and the layout in that order, for subclasses to extend.
 */
package norbero.twovoice.list;

import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;

import java.util.Comparator;

import org.w3c.dom.Element;

public abstract class GenericListItem implements Comparator<GenericListItem>{

	private boolean mIsSelected;
	private boolean mIsEnabled;
	
	/**
	 * The layout resource that subclasses inflate in getView.
	 */
	private int mLayoutResId=-1;

	public static final String PARCEL_NAME_SELECTED = "GenericListItem.SELECTED";
	public static final String PARCEL_NAME_ENABLED = "GenericListItem.ENABLED";
	public static final String PARCEL_NAME_LAYOUT = "GenericListItem.LAYOUT";
	
	/**
	 * Reports every pair as equal, leaving the order unchanged; subclasses override it for a real
	 * ordering.
	 */
	public int compare(GenericListItem g1, GenericListItem g2) {
		return 0;
	}
	
	public GenericListItem(int layoutResId){
		// New items always start unselected and disabled.
		setSelected(false);
		setEnabled(false);
		mLayoutResId = layoutResId;
	}
	
	public abstract byte[] toByteString(int firmware);
	public abstract byte[] toUTF8ByteString(int firmware);
	public abstract View getView(View v, LayoutInflater vi);
	public abstract void parseFromByteString(byte[] record);
	public abstract void parseFromXML(Element el);
	public abstract int getId();

	
    /**
     * Reads the three ints in the order writeToParcel writes them. A subclass must call super
     * before touching its own fields on both sides.
     */
    protected GenericListItem(Parcel in){
        setSelected(in.readInt() == 0 ? false : true);
        setEnabled(in.readInt() == 0 ? false : true);
        mLayoutResId = in.readInt();
    }

    public void writeToParcel(Parcel out, int flags){
        // Booleans are stored as 1 or 0, and any nonzero value reads back as true.
        out.writeInt(isSelected()==true ?  1 : 0);
        out.writeInt(isEnabled()==true ?  1 : 0);
        out.writeInt(mLayoutResId);    	
    }

	public int getLayoutResId() {
		return mLayoutResId;
	}

	public void setSelected(boolean selected) {
		this.mIsSelected = selected;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public void setEnabled(boolean enabled) {
		this.mIsEnabled = enabled;
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}

}
