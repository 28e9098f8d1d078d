/*
 * Holds the app's working data: the user, door-code and proximity-key lists, a ConfigurationState,
 * two NorberoFile references, the pending action code and the selected and connected device and
 * firmware. resetDatabase empties the lists and resetConfiguration rebuilds the configuration
 * defaults; reset calls both. The object is a Parcelable, and writeToParcel and the private Parcel
 * constructor must handle the fields in exactly the same order.
 */
package norbero.twovoice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import norbero.twovoice.file.NorberoFile;
import norbero.twovoice.fragments.ConfigurationState;
import norbero.twovoice.list.DoorCodeListItem;
import norbero.twovoice.list.ProximityKeyListItem;
import norbero.twovoice.list.UserListItem;

public class TwoVoiceActivityState implements Parcelable
{
    /**
     * mAction holds one of these codes; NO_ACTION (-1) means nothing is pending, and every reset
     * method sets it back to that.
     */
    public static final int NO_ACTION                   = -1;
    public static final int RECEIVING_USERS             =  1;
    public static final int RECEIVING_DOORS             =  2;
    public static final int UPLOADING_DATABASE          =  3;
    public static final int DOWNLOADING_DATABASE        =  4;
    public static final int FILE_LOAD_CONFIGURATION     =  5;
    public static final int FILE_LOAD_DATABASE          =  6;
    public static final int DOWNLOADING_CONFIGURATION   =  7;
    public static final int FILE_LOAD_EXCEL             =  8;

    public ArrayList<UserListItem> mUserList = null;
    public ArrayList<DoorCodeListItem> mDoorList = null;
    public ArrayList<ProximityKeyListItem> mKeyList = null;

    public ConfigurationState mConfState = null;

    /**
     * Two bytes long from the constructor and reset; the Parcel constructor reads back into this
     * existing array, and Parcel.readByteArray fails when the stored length differs, so a
     * replacement array must stay two bytes long.
     */
    public byte[] mConnectedConfiguration;
    public int mConnectedDevice;
    public int mConnectedFirmware;

    public NorberoFile mDbName = null;
    public NorberoFile mDbConfName = null;
    public boolean mProgressShowing;
    public int mAction;
    public int mDevice;
    public int mFirmware;

    TwoVoiceActivityState()
    {
        mDbName = null;
        mDbConfName = null;
        mAction = NO_ACTION;
        mProgressShowing = false;
        mDevice = NorberoConstants.NORBERO_TWOVOICE;
        mFirmware = NorberoConstants.OLD_FIRMWARE;
        mUserList = new ArrayList<UserListItem>();
        mDoorList = new ArrayList<DoorCodeListItem>();
        // Built after mDevice and mFirmware are set, so it starts from the NORBERO_TWOVOICE and
        // OLD_FIRMWARE values.
        mConfState = new ConfigurationState(mDevice, mFirmware);
        mKeyList = new ArrayList<ProximityKeyListItem>();
        mConnectedConfiguration = new byte[2];
    }

    public void reset()
    {
        // Leaves mConnectedDevice, mConnectedFirmware and mProgressShowing unchanged.
        resetDatabase();
        mDbName = null;
        mDbConfName = null;
        mAction = NO_ACTION;
        mDevice = NorberoConstants.NORBERO_TWOVOICE;
        resetConfiguration(mDevice, NorberoConstants.OLD_FIRMWARE);
        mConnectedConfiguration = new byte[2];
    }

    /**
     * General defaults are applied first, then device-specific ones. Only NORBERO_ELEKTA gets the
     * Elekta defaults; every other device value, including NORBERO_NODATA, gets the TwoVoice
     * defaults.
     */
    public void resetConfiguration(int device, int firmware)
    {
        mFirmware = firmware;
        mDevice = device;
        // An existing ConfigurationState is reset in place, keeping the same object; only a null
        // one is replaced.
        if(null != mConfState)
        {
            mConfState.setDefaults(mDevice, mFirmware);
        }
        else
        {
             mConfState = new ConfigurationState(mDevice, mFirmware);
        }

        if(NorberoConstants.NORBERO_ELEKTA == mDevice)
        {
            mConfState.setDefaultsElekta(mFirmware);
        }
        else
        {
            mConfState.setDefaultsTwoVoice(mFirmware);
        }
        mAction = NO_ACTION;
    }

    public void resetDatabase()
    {
        // Lists are cleared in place rather than replaced, so any other holder of these list
        // references sees them emptied.
        if(null != mUserList)
        {
            mUserList.clear();
        }
        else
        {
            mUserList = new ArrayList<UserListItem>();
        }

        if(null != mDoorList)
        {
            mDoorList.clear();
        }
        else
        {
            mDoorList = new ArrayList<DoorCodeListItem>();
        }

        if(null != mKeyList)
        {
            mKeyList.clear();
        }
        else
        {
            mKeyList = new ArrayList<ProximityKeyListItem>();
        }

        mAction = NO_ACTION;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeTypedList(mUserList);
        out.writeTypedList(mDoorList);
        out.writeTypedList(mKeyList);
        // writeValue accepts null, so unset file references survive the round trip. mConfState and
        // mProgressShowing are not written.
        out.writeValue(mDbConfName);
        out.writeValue(mDbName);
        out.writeInt(mAction);
        out.writeInt(mDevice);
        out.writeInt(mFirmware);
        out.writeInt(mConnectedDevice);
        out.writeInt(mConnectedFirmware);
        out.writeByteArray(mConnectedConfiguration);
    }

    public static final Parcelable.Creator<TwoVoiceActivityState> CREATOR = new Parcelable.Creator<TwoVoiceActivityState>()
    {
        @Override
        public TwoVoiceActivityState createFromParcel(Parcel in)
        {
            return new TwoVoiceActivityState(in);
        }

        @Override
        public TwoVoiceActivityState[] newArray(int size)
        {
            return new TwoVoiceActivityState[size];
        }
    };

    private TwoVoiceActivityState(Parcel in)
    {
        // this() runs first so the three lists exist before readTypedList fills them, and so the
        // unwritten mConfState and mProgressShowing get constructor defaults.
        this();
        in.readTypedList(mUserList, UserListItem.CREATOR);
        in.readTypedList(mDoorList, DoorCodeListItem.CREATOR);
        in.readTypedList(mKeyList, ProximityKeyListItem.CREATOR);
        mDbConfName = (NorberoFile)in.readValue(NorberoFile.class.getClassLoader());
        mDbName = (NorberoFile)in.readValue(NorberoFile.class.getClassLoader());
        mAction = in.readInt();
        mDevice = in.readInt();
        mFirmware = in.readInt();
        mConnectedDevice = in.readInt();
        mConnectedFirmware = in.readInt();
        in.readByteArray(mConnectedConfiguration);
    }
}
