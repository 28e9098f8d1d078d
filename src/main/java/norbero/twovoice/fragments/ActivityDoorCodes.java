/*
 * Shows, edits, checks, saves and uploads a list of door codes, taking its data from the launching
 * intent's extras or from saved state and handing it all back as the result when the screen is
 * left. The adapter holds DoorCodeListItem rows, and mCheckedIndex marks the one checked row that
 * add, delete, edit and the checks act on. Upload runs the empty, duplicate and user-code checks,
 * then asks the bound BluetoothService, through a Messenger, for the connection state. The reply
 * in mHandler, or the ActivityBluetooth result, leads to uploadDoorCodes, and a CMD_DONE reply
 * closes the progress dialog. Save picks a file, then hands rows, users, keys and configuration to
 * FileManager.
 */
package norbero.twovoice.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import norbero.twovoice.NorberoConstants;
import norbero.twovoice.R;
import norbero.twovoice.TwoVoiceAndroidActivity;
import norbero.twovoice.bluetooth.BluetoothService;
import norbero.twovoice.bluetooth.TwoVoiceBluetoothService;
import norbero.twovoice.file.FileManager;
import norbero.twovoice.file.NorberoFile;
import norbero.twovoice.list.DoorCodeListItem;
import norbero.twovoice.list.GenericListItem;
import norbero.twovoice.list.GenericListItemAdapter;
import norbero.twovoice.list.ProximityKeyListItem;
import norbero.twovoice.list.UserListItem;
import norbero.twovoice.messages.MessageAuthReq;
import norbero.twovoice.messages.MessageIntf;

/**
 * Acts as its own listener for the buttons, row taps, long presses and the popup menu, so onClick
 * is overloaded for a View and for a DialogInterface.
 */
public class ActivityDoorCodes extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, 
        AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

    public static final String TAG = "ActivityDoorCodes";

    /**
     * Bundle key for the checked row index, written only by onSaveInstanceState and read first in
     * onCreate.
     */
    public static final String INDEX = "INDEX";

    public static final String TXINDEX = "TXINDEX";

    /**
     * Bundle key for the row list; the same key is read from the launching extras and written into
     * the result intent.
     */
    public static final String DOORS = "DOORS";

    /**
     * -1 means no upload is pending; the value only travels through the bundle here, and anything
     * else after a restart makes onCreate press Upload again.
     */
    protected int mCurrentTxIndex = -1;

    protected ArrayAdapter<GenericListItem> mListAdapter = null;

    protected ListView mList = null;

    protected int mStartupReason = -1;
    protected NorberoFile mDbName = null;
    protected ArrayList<UserListItem> mUserRecordArrayList = null;
    protected ArrayList<ProximityKeyListItem> mProximityKeyArrayList = null;
    /**
     * Rebuilt from stored bytes in restoreDoorsState, or created empty for mDevice and mFirmware,
     * and passed to FileManager on save.
     */
    protected ConfigurationState mConfState = null;
    /**
     * mDevice and mFirmware describe the edited configuration, the mConnected fields the device
     * last reported by ActivityBluetooth; the defaults 1 and 0 match the fallbacks in
     * restoreDoorsState.
     */
    protected int mDevice = 1;
    protected int mFirmware = 0;
    protected int mConnectedDevice = 1;
    /**
     * Selects the byte layout used for each code in uploadDoorCodes.
     */
    protected int mConnectedFirmware = 0;
    protected byte[] mConnectedConfiguration = null;

    /**
     * Non-null while an upload waits for its acknowledgement; shown by uploadDoorCodes, dismissed
     * and cleared on CMD_DONE.
     */
    protected ProgressDialog transmittingDialog = null;

    /**
     * Position of the single checked row, or -1 for none; every read through it assumes it lies
     * within the adapter's range.
     */
    private int mCheckedIndex;
    
    ArrayList<NorberoFile> fileList;
    /**
     * Writes the database file in onActivityResult once a file name has come back.
     */
    FileManager fm;
    


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The rows are written before INDEX; on restore, a row flagged as selected overrides the
        // stored index.
        saveDoorsState(outState);

        outState.putInt(INDEX, mCheckedIndex);
    }

    /**
     * Copies every row plus users, keys, file name, configuration bytes and device fields into a
     * bundle. The same layout serves saved state, the result intent and the launching extras, so
     * restoreDoorsState must read exactly these keys. The casts assume the adapter holds only
     * DoorCodeListItem rows.
     */
    protected void saveDoorsState(Bundle outState) {
        ArrayList<DoorCodeListItem> array = new ArrayList<DoorCodeListItem>();
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            array.add((DoorCodeListItem) (DoorCodeListItem) mListAdapter.getItem(i));
        }
        outState.putParcelableArrayList(DOORS, array);

        // Null lists are stored as null and come back as null, which doorCodeCheck tolerates.
        outState.putParcelableArrayList("USERS", mUserRecordArrayList);
        outState.putParcelableArrayList("KEYS", mProximityKeyArrayList);
        if (null != mDbName) {
            outState.putParcelable("TwoVoiceAndroidActivity.dbname", mDbName);
        }
        if (null != mConfState) {
            // Serialized for mDevice, the same model later passed to the ConfigurationState byte
            // constructor.
            outState.putByteArray("CONFIGURATION", mConfState.toByteString(mDevice));
        }
        outState.putInt(TXINDEX, mCurrentTxIndex);
        outState.putInt("TwoVoiceAndroidActivity.devicemodel", mDevice);
        outState.putInt("TwoVoiceAndroidActivity.devicefirmware", mFirmware);
        outState.putInt("TwoVoiceAndroidActivity.connecteddevicemodel", mConnectedDevice);
        outState.putInt("TwoVoiceAndroidActivity.connecteddevicefirmware", mConnectedFirmware);
        outState.putByteArray(NorberoConstants.CONFIGURATION, mConnectedConfiguration);
    }

    /**
     * Reads the keys written by saveDoorsState and appends the stored rows to the adapter. A
     * second call would append them a second time, so onCreate restores from saved state or from
     * the extras, not both. mDevice is read before the configuration bytes because both
     * ConfigurationState constructors take it.
     */
    protected void restoreDoorsState(Bundle inState) {
        ArrayList<DoorCodeListItem> array = inState.getParcelableArrayList(DOORS);
        mUserRecordArrayList = inState.getParcelableArrayList("USERS");
        mProximityKeyArrayList = inState.getParcelableArrayList("KEYS");
        mDbName = inState.getParcelable("TwoVoiceAndroidActivity.dbname");
        mDevice = inState.getInt("TwoVoiceAndroidActivity.devicemodel", 1);
        mFirmware = inState.getInt("TwoVoiceAndroidActivity.devicefirmware", 0);
        mConnectedDevice = inState.getInt("TwoVoiceAndroidActivity.connecteddevicemodel", 1);
        mConnectedFirmware = inState.getInt("TwoVoiceAndroidActivity.connecteddevicefirmware", 0);
        mConnectedConfiguration = inState.getByteArray(NorberoConstants.CONFIGURATION);
        byte[] barray = inState.getByteArray("CONFIGURATION");
        // Without stored bytes an empty configuration for the current model and firmware is made,
        // so mConfState is not null after any restore.
        if (barray != null) {
            mConfState = new ConfigurationState(barray, mDevice);
        } else {
            mConfState = new ConfigurationState(mDevice, mFirmware);
        }

        if (null != array) {
            int index = 0;
            for (DoorCodeListItem uli : array) {
                // Only the selected row is made clickable with this activity as its listener, and
                // its position becomes mCheckedIndex; with several selected rows the last one
                // wins, with none the earlier index stays.
                if (uli.isSelected()) {
                    uli.setClickable(true, this);
                    mCheckedIndex = index;
                } else {
                    uli.setClickable(false, null);
                }
                mListAdapter.add(uli);
                index++;
            }
        }

        // Missing key gives -1, meaning no pending upload.
        mCurrentTxIndex = inState.getInt(TXINDEX, -1);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding starts before the layout exists; until the service connects, sendMessage keeps
        // only the latest message in msgToSend.
        doBindService();

        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.doorcodelayout);

        mListAdapter = new GenericListItemAdapter(this, R.id.doorcodelayout$textViewtitle);

        mList = (ListView) findViewById(R.id.doorcodelayout$ListViewOptions);
        mList.setAdapter(mListAdapter);
        mList.setOnItemClickListener(this);
        mList.setOnItemLongClickListener(this);

        // Reset before restoring; restoreDoorsState may set it again from a selected row.
        mCheckedIndex = -1;
        
        fileList = new ArrayList<NorberoFile>();
        fm = new FileManager(this);

        mDbName = null;
        // Starts empty, but a restore replaces it with whatever the bundle holds under USERS, null
        // if that key is absent.
        mUserRecordArrayList = new ArrayList<UserListItem>();

        Bundle b;

        // Saved state takes priority over the launching extras, so a recreated screen does not add
        // the intent's rows on top of the restored ones.
        if (null != savedInstanceState) {
            mCheckedIndex = savedInstanceState.getInt(INDEX, -1); 
            restoreDoorsState(savedInstanceState);
            // A pending upload index resumes the upload by running the Upload button's handler.
            if (-1 != mCurrentTxIndex) {
                onClick(findViewById(R.id.doorcodelayout$buttonUpload));
            }
            b = null;
        } else {
            b = this.getIntent().getExtras();
        }

        if (null != b) {
            restoreDoorsState(b);
        } else {
            mStartupReason = -1;
        }

        Button button = (Button) findViewById(R.id.doorcodelayout$buttonAdd);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.doorcodelayout$buttonDelete);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.doorcodelayout$buttonPrevious);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.doorcodelayout$buttonSave);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.doorcodelayout$buttonUpload);
        button.setOnClickListener(this);
        setupListItems();
    }

    /**
     * Called after each list change: Upload is enabled only when rows exist, the rows are sorted
     * with the first item acting as the Comparator, and the views are refreshed.
     */
    protected void setupListItems() {
        Button button = (Button) findViewById(R.id.doorcodelayout$buttonUpload);
        button.setEnabled(mListAdapter.getCount() > 0);

        if (mListAdapter.getCount() > 0) {
            mListAdapter.sort(mListAdapter.getItem(0));
        }

        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Dispatches the five buttons; Upload and Delete are also reached directly from onCreate and
     * from the popup menu with views looked up by id.
     */
    public void onClick(View v) {
    Intent intent;

        switch (v.getId()) {
        case R.id.doorcodelayout$buttonPrevious:
            // Previous returns the whole state with RESULT_OK before finishing, so the caller gets
            // the edits even when nothing was saved to a file.
            intent = new Intent();
            Bundle b = new Bundle();
            saveDoorsState(b);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
            this.finish();
            break;

        case R.id.doorcodelayout$buttonDelete:
            // Does nothing when no row is checked; after removal no row is checked.
            if (mCheckedIndex >= 0) {
                mListAdapter.remove(mListAdapter.getItem(mCheckedIndex));
                setupListItems();
                mCheckedIndex = -1;
            }
            break;

        case R.id.doorcodelayout$buttonSave:
            saveToDatabase();
            break;            

        case R.id.doorcodelayout$buttonAdd:
        // The new code is the last row's code plus one, for example "17" gives "18". An empty list,
        // or an empty last code, starts at "1". parseInt throws if the last code is not a number.
        int value = 1;
        if (mListAdapter.getCount() > 0) {
            DoorCodeListItem d = (DoorCodeListItem) mListAdapter.getItem(mListAdapter.getCount() - 1);
            if (!d.mValueStr.isEmpty())
                value = Integer.parseInt(d.mValueStr) + 1;
        }
        addDoorCodeRecord(new DoorCodeListItem(Integer.toString(value)));
        break;

        case R.id.doorcodelayout$buttonUpload:
        // With rows, the connection check is sent only when checkDoorsConsistency returns -1,
        // meaning every check passed; an empty list skips the checks and still connects and
        // uploads.
        if (mListAdapter.getCount() > 0) {
            if (-1 == checkDoorsConsistency()) {
                sendMessage(Message.obtain(null, BluetoothService.CHECK_AND_CONNECT));
            }
        } else {
            sendMessage(Message.obtain(null, BluetoothService.CHECK_AND_CONNECT));
        }
        break;

        default:
        break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets the same result as Previous, then the default handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            Bundle b = new Bundle();
            saveDoorsState(b);
            intent.putExtras(b);
            setResult(RESULT_OK, intent);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        if (mIsBound){
            doUnbindService();
        }
        super.onDestroy();
    }

    /**
     * Shows an indeterminate progress dialog, serializes each row for mConnectedFirmware in the
     * current sorted order, and sends the list as the message object to the service. The dialog
     * stays up until mHandler receives CMD_DONE.
     */
    protected void uploadDoorCodes() {
        ArrayList<byte []> list;

        list = new ArrayList<byte []>();
        transmittingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.trasmissionedatiincorso), true);
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            list.add(((DoorCodeListItem) mListAdapter.getItem(i)).toByteString(mConnectedFirmware));
        }
        sendMessage(Message.obtain(null, BluetoothService.SEND_DOORCODES, list));    
    }

    /**
     * Moves the check to the new row: the old checked row is deselected and made non-clickable,
     * the new one selected and clickable.
     */
    protected void addDoorCodeRecord(DoorCodeListItem ulinew) {

        if (mCheckedIndex >= 0) {
            DoorCodeListItem uli = (DoorCodeListItem) mListAdapter.getItem(mCheckedIndex);
            uli.setSelected(false);
            uli.setClickable(false, null);
        }

        ulinew.setSelected(true);
        ulinew.setClickable(true, this);
        
        mListAdapter.add(ulinew);    	
        
        setupListItems();
        // The new row is taken to be last after sorting, so with three existing rows the fourth
        // gets index 3.
        int pos = mList.getCount() - 1;
        mCheckedIndex = pos;
        mList.setSelection(pos);
    }

    /**
     * Opens the file chooser with the database extension and the current file name, if any; the
     * file is written in onActivityResult once a name comes back.
     */
    protected void saveToDatabase() {
        Intent intent = new Intent(this, ActivityFileSave.class);
        intent.putExtra("EXTENSION", NorberoFile.EXT_DB_EXCEL);
        if (null != mDbName) {
            intent.putExtra("FILENAME", (Parcelable) mDbName);
        }

        startActivityForResult(intent, TwoVoiceAndroidActivity.ACTIVITY_SAVE_TO_DATABASE);
    }

    /**
     * A tap on the already checked row opens ActivityPinEdit with its current code; a tap on any
     * other row only moves the check. The returned code is stored on whichever row is checked when
     * the result arrives.
     */
    public void onItemClick(AdapterView<?> parent, View changeButton, int position, long id) {
    Intent intent;
    DoorCodeListItem uli;

        // Guards callers that pass mCheckedIndex while it is -1.
        if (position < 0) {
            return;
        }

        if (position == mCheckedIndex) {
            intent = new Intent(this, ActivityPinEdit.class);
            intent.putExtra("TEXT", R.string.codiceapriporta);
            intent.putExtra("MIN", "1");
            intent.putExtra("VALUE", "9999");
            intent.putExtra("LENGTH", 4);
            intent.putExtra("ALLOWEMPTY", false);
            uli = (DoorCodeListItem) mListAdapter.getItem(position);
            intent.putExtra("TEXTVALUE", uli.mValueStr);
            startActivityForResult(intent, TwoVoiceAndroidActivity.ACTIVITY_ADD_DOOR_CODE);     
        } else {
            setCheckedItem(position);
        }
        setupListItems();
    }

    /**
     * Handles the long-press popup: item 0 calls onItemClick with the checked position, which
     * opens the editor because it equals mCheckedIndex; item 1 runs the Delete button's handler.
     */
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        switch (which) {
        case 0:// tasto "modifica"
            onItemClick(null, null, mCheckedIndex, 0);
            break;
        case 1:// tasto "cancella"
            onClick(findViewById(R.id.doorcodelayout$buttonDelete));
            break;
        }
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < 0) {
            return false;
        } 

        // A long press on an unchecked row first checks it, so the popup's actions apply to the
        // pressed row.
        if (mCheckedIndex != position) {
            onItemClick(parent, view, position, id);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.scegli)).setItems(R.array.popupmenu, this);
        AlertDialog alert = builder.create();
        alert.show();

        // Consumed, so releasing the press does not also click the row.
        return true;
    }

    /**
     * Unlike addDoorCodeRecord it changes only the selected flags, not clickability; callers
     * refresh the views through setupListItems.
     */
    protected void setCheckedItem(int position) {
        if (mCheckedIndex >= 0) {
            DoorCodeListItem uli = (DoorCodeListItem) mListAdapter.getItem(mCheckedIndex);
            uli.setSelected(false);
        }
        mCheckedIndex = position;
        DoorCodeListItem uli = (DoorCodeListItem) mListAdapter.getItem(mCheckedIndex);
        uli.setSelected(true);
    }

    /**
     * Handles three requests: a file save writes everything through FileManager, a PIN edit stores
     * the new code on the checked row, and a Bluetooth result records the connected device and
     * uploads only if its model equals mDevice. The list is refreshed at the end unless the early
     * return is taken.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A code edit is ignored while the list is empty, and the list is not refreshed; a file
        // save or a Bluetooth connection goes on with the empty list.
        if (0 == mList.getCount() && 30 == requestCode) {
            return;
        }

        DoorCodeListItem uli = null;
        // The edited row is the checked row, mCheckedIndex. When no row is checked, uli stays
        // null and a PIN result is discarded.
        if (mCheckedIndex >= 0 && mList.getCount() > mCheckedIndex) {
            uli = (DoorCodeListItem) mListAdapter.getItem(mCheckedIndex);
        }
        switch (requestCode) {
        case TwoVoiceAndroidActivity.ACTIVITY_SAVE_TO_DATABASE:
            if (RESULT_OK == resultCode) {
                // data is read without a null check, so a RESULT_OK must carry extras.
                Bundle bdl = data.getExtras();
                mDbName = bdl.getParcelable("ActivityFileSave");

                ArrayList<DoorCodeListItem> dcliList = new ArrayList<DoorCodeListItem>();
                for (int i = 0; i < mListAdapter.getCount(); i++) {
                    DoorCodeListItem item = (DoorCodeListItem) mListAdapter.getItem(i);
                    dcliList.add(item);
                }

                // FileManager gets the rows in display order with users, keys, configuration,
                // model and firmware; its boolean result picks the toast.
                if (fm.saveDatabaseToDatabase(mDbName, mUserRecordArrayList, dcliList, mProximityKeyArrayList, mConfState, mDevice, mFirmware)) {
                    Toast.makeText(this, R.string.filesalvatoconsuccesso, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.erroresalvataggiofile, Toast.LENGTH_SHORT).show();
                }
            }
            break;

        case TwoVoiceAndroidActivity.ACTIVITY_ADD_DOOR_CODE:
            if (RESULT_OK == resultCode) {
                if (null != uli) {
                    Bundle bdl = data.getExtras();
                    // The new code is re-sorted into place by setupListItems at the end of this
                    // method.
                    uli.mValueStr = bdl.getString("ActivityPinEdit");
                }
            }
            break;
        case TwoVoiceAndroidActivity.ACTIVITY_BLUETOOTH:
            // The result code doubles as the device model; any other code means no connection was
            // made.
            if ((NorberoConstants.NORBERO_ELEKTA == resultCode) || (NorberoConstants.NORBERO_TWOVOICE == resultCode)) {
                mConnectedDevice = resultCode;
                mConnectedFirmware = data.getIntExtra(NorberoConstants.FIRMWARE, 0);
                mConnectedConfiguration = data.getByteArrayExtra(NorberoConstants.CONFIGURATION);
                if (resultCode == mDevice) { // controllo se mi sono connesso ad un dispositivo dello stesso tipo
                    Log.v(TAG, "Connection with bluetooth module established");
                    uploadDoorCodes();
                } else {
                    Toast.makeText(this, R.string.yourenotconnectingwith, Toast.LENGTH_LONG).show();
                    // A device of another model is dropped by sending a DISCONNECT authentication
                    // command through the service.
                    sendMessage(Message.obtain(null, MessageIntf.CMD_AUTHENTICATION, MessageAuthReq.DISCONNECT, -1, null));
                }
            } else {
                Log.v(TAG, "Connection with bluetooth module not established");
            }
            break;
        }

        setupListItems();
    }

    /**
     * Runs three checks in order and stops at the first that fails: empty codes, duplicates among
     * rows, codes already used by a user. The failing row is checked, a toast names the problem,
     * and its index is returned; -1 means all passed. Codes 5, 7, 5 fail the duplicate check with
     * index 0.
     */
    @SuppressWarnings("static-access")
    public int checkDoorsConsistency() {
        int ret = emptyFieldCheck();

        if (-1 != ret) {
            setCheckedItem(ret);
            Toast.makeText(this, getResources().getString(R.string.errorecampovuoto), Toast.LENGTH_SHORT).show();
            setupListItems();
        } else {
            ret = checkDifferentCodes();
            if (-1 != ret) {
                setCheckedItem(ret);
                Toast.makeText(this, getResources().getString(R.string.codiceportaduplicato), Toast.LENGTH_SHORT).show();
                setupListItems();
            } else {
                ret = doorCodeCheck();
                if (-1 != ret) {
                    setCheckedItem(ret);
                    Toast.makeText(this, getResources().getString(R.string.erroredoorcodeusato), Toast.LENGTH_SHORT).show();
                    setupListItems();
                }
            }
        }
        return ret;
    }

    /**
     * Returns the first row whose code is null or empty, else -1; on an empty list the loop ends
     * at 0, equal to the count, so the result is -1 as well.
     */
    protected int emptyFieldCheck() {
        int i;
        DoorCodeListItem uli;

        for (i = 0; i < mListAdapter.getCount(); i++) {
            uli = (DoorCodeListItem) mListAdapter.getItem(i);
            if (null == uli.mValueStr || uli.mValueStr.length() == 0) {
                break;
            }
        }

        if (i == mListAdapter.getCount()) {
            i = -1;
        }

        return i;
    }

    /**
     * Compares each pair once by exact string equality and returns the lower index of the first
     * duplicate pair. Codes compare as text, so "07" and "7" count as different. Fewer than two
     * rows give -1.
     */
    protected int checkDifferentCodes() {
        int i = 0, j;
        DoorCodeListItem uli;
        DoorCodeListItem uli2;
        int ret = -1;

        if (1 < mListAdapter.getCount()) {
            for (i = 0; i < mListAdapter.getCount() - 1; i++) {
                uli = (DoorCodeListItem) mListAdapter.getItem(i);
                for (j = i + 1; j < mListAdapter.getCount(); j++) {
                    uli2 = (DoorCodeListItem) mListAdapter.getItem(j);
                    if (uli.mValueStr.compareTo(uli2.mValueStr) == 0) {
                        ret = i;
                        return ret;
                    }
                }
            }
        }

        if (i >= mListAdapter.getCount() - 1) {
            ret = -1;
        }

        return ret;
    }

    /**
     * Returns the first row whose code equals the non-empty door code of any user, else -1; null
     * users and users with an empty code are skipped.
     */
    protected int doorCodeCheck() {
        int i;
        DoorCodeListItem uli;

        for (i = 0; i < mListAdapter.getCount(); i++) {
            uli = (DoorCodeListItem) mListAdapter.getItem(i);
            if (null != mUserRecordArrayList && mUserRecordArrayList.size() > 0) {
                for (UserListItem pdu : mUserRecordArrayList) {
                    if (null != pdu && pdu.mDoorCode.length() > 0 && uli.mValueStr.compareTo(pdu.mDoorCode) == 0) {
                        return i;
                    }
                }
            }
        }

        if (i == mListAdapter.getCount()) {
            i = -1;
        }

        return i;
    }

    /**
     * mService is null until onServiceConnected and after a disconnect; mIsBound turns true as
     * soon as bindService is called, before any connection exists.
     */
    Messenger mService = null;
    boolean mIsBound = false;
    
    /**
     * Receives the service's replies on the main thread through mMessenger, which is set as
     * replyTo on each message sent.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case BluetoothService.CHECK_AND_CONNECT:
                // When the service is not connected, ActivityBluetooth is started and the flow
                // resumes in onActivityResult; when connected, arg2 is compared with mDevice as
                // the Bluetooth result code is.
                if (TwoVoiceBluetoothService.STATE_CONNECTED != msg.arg1) {
                    Intent i = new Intent(ActivityDoorCodes.this, ActivityBluetooth.class);
                    startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_BLUETOOTH);
                } else {
                    if (mDevice == msg.arg2) {
                        uploadDoorCodes();
                    } else {
                        Toast.makeText(ActivityDoorCodes.this, R.string.yourenotconnectingwith, Toast.LENGTH_LONG).show();
                        ActivityDoorCodes.this.sendMessage(Message.obtain(null, MessageIntf.CMD_AUTHENTICATION, MessageAuthReq.DISCONNECT, -1, null));
                    }
                }
                break;
            case TwoVoiceAndroidActivity.MESSAGE_WRITE_ERROR:
                // errore di trasmissione
                Toast.makeText(ActivityDoorCodes.this, R.string.error_retry, Toast.LENGTH_SHORT).show();
                break;
            case MessageIntf.CMD_DONE:
                // .. and here's your ack
                if (null != transmittingDialog) {
                    transmittingDialog.dismiss();
                }
                transmittingDialog = null;
                break;
            }

        }
    };
    
    final Messenger mMessenger = new Messenger(mHandler);
    
    /**
     * Holds at most one message sent while the service was not yet connected; a newer one replaces
     * it, and a direct send clears it.
     */
    Message msgToSend = null;
    
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mService = new Messenger(service);
            try {
                // Deliver the message queued while the service was not yet connected.
                if (null != msgToSend) {
                    mService.send(msgToSend);
                }
            } catch (RemoteException e) {
                // intentionally blank
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    void doBindService() {
        // Establish a connection with the service.
        bindService(new Intent(this, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Sends UNREGISTER_CLIENT with this activity's messenger before unbinding, but only if the
     * service ever connected.
     */
    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, BluetoothService.UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Builds the message from its parts and otherwise behaves like sendMessage(Message).
     */
    private void sendMessage(int type, int value1, int value2, Object value3) {
        try {
            Message msg = null;
            if (mIsBound) {
                if (null != mService) {
                    msgToSend = null;
                    msg = Message.obtain(null, type, value1, value2, value3);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } else {
                    // non inviare il messaggio ma salvarlo per dopo
                    msg = Message.obtain(null, type, value1, value2, value3);
                    msg.replyTo = mMessenger;
                    msgToSend = msg;
                }
            }
        } catch (RemoteException e) {
            // intentionally blank
        }
    }

    /**
     * Sends at once when connected; while binding, keeps the message for onServiceConnected; when
     * not bound, drops it. replyTo is set in both sending paths so the service can answer through
     * mHandler.
     */
    private void sendMessage(Message msg) {
        try {
            if (mIsBound) {
                if (null != mService) {
                    msgToSend = null;
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } else {
                    // non inviare il messaggio ma salvarlo per dopo
                    msg.replyTo = mMessenger;
                    msgToSend = msg;
                }
            }
        } catch (RemoteException e) {
            // intentionally blank
        }
    }

}
