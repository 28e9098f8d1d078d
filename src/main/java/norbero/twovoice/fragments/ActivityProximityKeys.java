/*
 * Edits a list of proximity keys, each an 8-character hex string, and then either saves them to a
 * database file or uploads them to a device over Bluetooth. The list lives in mListAdapter, with
 * one checked row tracked by mCheckedIndex. A first click checks a row, a second click opens
 * ActivityTextEdit, and the edited text comes back through onActivityResult. Upload goes through a
 * bound BluetoothService: buttonUpload validates the keys and sends CHECK_AND_CONNECT, and
 * mHandler then uploads, rejects a wrong device model, or opens ActivityBluetooth first.
 * saveKeysState and restoreKeysState carry the whole state through instance state, intent extras
 * and the result intent.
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

public class ActivityProximityKeys extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener {

	public final static String TAG ="ActivityProximityKeys";
	public final static String KEYS = "KEYS";
	public final static String INDEX ="INDEX";
	public final static String TXINDEX ="TXINDEX";
	/**
	 * Hex digits only; passed to ActivityTextEdit together with a fixed length of 8.
	 */
	public final static String ALLOWED_CHARS = "0123456789ABCDEFabcdef";
	/**
	 * Position of the checked row, or -1 when no row is checked. Add, delete, edit and validation
	 * all act on this row.
	 */
	private int mCheckedIndex;
	/**
	 * Saved and restored but not changed here. A value other than -1 after a restart makes
	 * onCreate repeat the Upload click.
	 */
	protected int mCurrentTxIndex = -1;
	protected ArrayAdapter<GenericListItem> mListAdapter = null;
    protected ListView mList = null;
    protected int mStartupReason = -1;
    /**
     * File chosen in the last save; passed as FILENAME to the next save.
     */
    protected NorberoFile mDbName = null;
	protected ArrayList<UserListItem> mUserRecordArrayList = null;
	protected ArrayList<DoorCodeListItem> mDoorCodeArrayList = null;
	protected ConfigurationState mConfState = null;
	/**
	 * Model and firmware of the edited configuration. The mConnected fields hold what the
	 * Bluetooth connection reported, and uploads compare mDevice with the connected model.
	 */
	protected int mDevice = 1;
    protected int mFirmware = 0;
    protected int mConnectedDevice = 1;
    protected int mConnectedFirmware = 0;
    protected byte[] mConnectedConfiguration = null;
    /**
     * Non-null while an upload is in progress; CMD_DONE dismisses it.
     */
    protected ProgressDialog transmittingDialog = null;
    ArrayList<NorberoFile> fileList;
    FileManager fileManager;

    /**
     * Receives the service's replies. Every outgoing message carries mMessenger, which wraps this
     * handler, as replyTo.
     */
    private final Handler mHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        switch (msg.what)
	        {
	        // Reply to CHECK_AND_CONNECT: arg1 is compared with the connected state, and arg2 with
	        // the model being edited.
	        case BluetoothService.CHECK_AND_CONNECT:
	        	Intent serverIntent;
				if (TwoVoiceBluetoothService.STATE_CONNECTED == msg.arg1)
				{
					// The keys are built for mDevice, so a different model gets a disconnect
					// request instead of the upload.
					if (mDevice == msg.arg2)
					{
						uploadProximityKeys();
					}
					else
					{
						Toast.makeText(ActivityProximityKeys.this, R.string.yourenotconnectingwith, Toast.LENGTH_LONG).show();
						ActivityProximityKeys.this.sendMessage(Message.obtain(null, MessageIntf.CMD_AUTHENTICATION, MessageAuthReq.DISCONNECT, -1, null));
					}
				}
				else
				{
					// Not connected: ActivityBluetooth picks a device, and its result resumes the
					// upload in onActivityResult.
					serverIntent = new Intent(ActivityProximityKeys.this, ActivityBluetooth.class);
					startActivityForResult(serverIntent, TwoVoiceAndroidActivity.ACTIVITY_BLUETOOTH);
				}
				break;
	        case TwoVoiceAndroidActivity.MESSAGE_WRITE_ERROR:
	        	Toast.makeText(ActivityProximityKeys.this, R.string.error_retry, Toast.LENGTH_SHORT).show();
	        	break;
	        // Ends the upload state started by uploadProximityKeys, so the screen accepts input
	        // again.
	        case MessageIntf.CMD_DONE:
	        	if(transmittingDialog != null) {
					transmittingDialog.dismiss();
				}
	        	transmittingDialog = null;
				break;
	        }
	    }
	};
	
	// Messenger for communicating with service.
    Messenger mService = null;
    // Flag indicating whether we have called bind on the service.
    boolean mIsBound = false;
	/**
	 * Holds the latest message sent while the service was not yet connected, for
	 * onServiceConnected to deliver. Only one is held, so a newer message replaces an earlier
	 * pending one.
	 */
	Message msgToSend = null;
    private ServiceConnection mConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // This is called when the connection with the service has been established, giving us the service object we can use to interact with the service. We are communicating with the
            // service using a Messenger, so here we get a client-side representation of that from the raw IBinder object.
            mService = new Messenger(service);
            try
            {
				if (msgToSend != null) {
					mService.send(msgToSend);
				}
            }
            catch (RemoteException e)
            {
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };
	
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// onCreate reads this index back before calling restoreKeysState. restoreKeysState
		// overrides it when a restored item is flagged selected.
		saveKeysState(bundle);
		bundle.putInt(INDEX, mCheckedIndex);
	}
	
	/**
	 * Packs the keys plus the user list, door codes, database file, configuration and device info
	 * under fixed keys. restoreKeysState reads the same keys, so the two must change together.
	 * Every adapter item must be a ProximityKeyListItem, or the cast fails.
	 */
	protected void saveKeysState(Bundle bundle) {
		ArrayList<ProximityKeyListItem> array = new ArrayList<ProximityKeyListItem>();
		int i=0;
		while(i < mListAdapter.getCount())
		{
			array.add((ProximityKeyListItem) mListAdapter.getItem(i));
			++i;
		}
		bundle.putParcelableArrayList(KEYS, array);
		bundle.putParcelableArrayList("USERS", mUserRecordArrayList);
		bundle.putParcelableArrayList("DOORS", mDoorCodeArrayList);
		if (null != mDbName)
		{
			bundle.putParcelable("TwoVoiceAndroidActivity.dbname", mDbName);
		}
		if (null!=mConfState)
		{
			// The configuration is serialised for mDevice, and restoreKeysState parses it back
			// with the same model.
			bundle.putByteArray("CONFIGURATION", mConfState.toByteString(mDevice));
		}
		bundle.putInt(TXINDEX, mCurrentTxIndex);
		bundle.putInt("TwoVoiceAndroidActivity.devicemodel", mDevice);
		bundle.putInt("TwoVoiceAndroidActivity.devicefirmware", mFirmware);
		bundle.putInt("TwoVoiceAndroidActivity.connecteddevicemodel", mConnectedDevice);
		bundle.putInt("TwoVoiceAndroidActivity.connecteddevicefirmware", mConnectedFirmware);
		bundle.putByteArray(NorberoConstants.CONFIGURATION, mConnectedConfiguration);
	}
	
	/**
	 * Appends the keys to mListAdapter, so the adapter must already exist. Without configuration
	 * bytes a default ConfigurationState is built for the model and firmware, so mConfState is set
	 * on both paths.
	 */
	protected void restoreKeysState(Bundle bundle) {
		int i=0;
		ArrayList<ProximityKeyListItem> array = bundle.getParcelableArrayList(KEYS);
		mUserRecordArrayList = bundle.getParcelableArrayList("USERS");
		mDoorCodeArrayList = bundle.getParcelableArrayList("DOORS");
		mDbName = (NorberoFile)bundle.getParcelable("TwoVoiceAndroidActivity.dbname");
		byte[] bundleConfState = bundle.getByteArray("CONFIGURATION");
		mDevice = bundle.getInt("TwoVoiceAndroidActivity.devicemodel", 1);
		mFirmware = bundle.getInt("TwoVoiceAndroidActivity.devicefirmware", 0);
		mConnectedDevice = bundle.getInt("TwoVoiceAndroidActivity.connecteddevicemodel", 1);
		mConnectedFirmware = bundle.getInt("TwoVoiceAndroidActivity.connecteddevicefirmware", 0);
		mConnectedConfiguration = bundle.getByteArray(NorberoConstants.CONFIGURATION);
		if(null!=bundleConfState) {
			mConfState = new ConfigurationState(bundleConfState, mDevice);
		}
		else
		{
			mConfState = new ConfigurationState(mDevice, mFirmware);
		}
		if (null!=array)
		{
			// Only a row flagged selected stays clickable with this activity as its listener. If
			// several rows are flagged, mCheckedIndex ends on the last of them.
			for(ProximityKeyListItem uli : array)
			{
				if (uli.isSelected())
				{
					uli.setClickable(true, this);
					mCheckedIndex = i; 
				}
				else
				{
					uli.setClickable(false, null);
				}
				mListAdapter.add(uli);
				++i;
			}
		}
		mCurrentTxIndex = bundle.getInt(TXINDEX, -1);
	}


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding starts before the layout is built, so the connection may arrive later; messages
        // sent in the meantime wait in msgToSend.
        doBindService();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.keylayout);
        
        // Created before any state is restored, because restoreKeysState adds items to it.
        mListAdapter = new GenericListItemAdapter(this, R.id.keylayout$textViewtitle);
		mList = (ListView) findViewById(R.id.keylayout$ListViewOptions);
		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
        mCheckedIndex = -1;
        
        fileList = new ArrayList<NorberoFile>();
        fileManager = new FileManager(this);
        
		mDbName = null;
		mUserRecordArrayList = new ArrayList<UserListItem>();
        
		Bundle bundle = null;
		if (null != savedInstanceState)
		{
			mCheckedIndex = savedInstanceState.getInt(INDEX, -1);
			restoreKeysState(savedInstanceState);
			// An upload that was in progress when the activity was recreated is started again
			// through the Upload handler.
			if(-1 != mCurrentTxIndex) {
				onClick(findViewById(R.id.keylayout$buttonUpload));
			}
		}
		else
		{
			bundle = getIntent().getExtras();
		}
		if (null != bundle)
		{
			restoreKeysState(bundle);
		}
	    else
		{
			mStartupReason = -1;
		}
		setupListItems();
	    
		Button buttonAdd = (Button) findViewById(R.id.keylayout$buttonAdd);
		buttonAdd.setOnClickListener(this);
		Button buttonDelete = (Button) findViewById(R.id.keylayout$buttonDelete);
		buttonDelete.setOnClickListener(this);
		Button buttonPrevious = (Button) findViewById(R.id.keylayout$buttonPrevious);
		buttonPrevious.setOnClickListener(this);
		Button buttonSave = (Button) findViewById(R.id.keylayout$buttonSave);
		buttonSave.setOnClickListener(this);
		Button buttonUpload = (Button) findViewById(R.id.keylayout$buttonUpload);
		buttonUpload.setOnClickListener(this);
	}
	
	/**
	 * Disables Upload while the list is empty, and redraws the rows after any change to items or
	 * selection.
	 */
	protected void setupListItems() {
		Button buttonUpload = (Button) findViewById(R.id.keylayout$buttonUpload);
		buttonUpload.setEnabled(!(0>=mListAdapter.getCount()));
		mListAdapter.notifyDataSetChanged();	
	}
	
    @Override
	public void onClick(View v) {
    	switch(v.getId())
    	{
		case R.id.keylayout$buttonPrevious:
		    Intent mIntent = new Intent();
		    Bundle bundle = new Bundle();
		    saveKeysState(bundle);
		    mIntent.putExtras(bundle);
			setResult(RESULT_OK, mIntent);
			finish();
			break;
		case R.id.keylayout$buttonUpload:
			// With an empty list checkDoorsConsistency is skipped. Otherwise upload goes ahead
			// only when it returns -1; on failure it has already checked the bad row and shown a
			// message.
			if(0 >= mListAdapter.getCount() || -1 == checkDoorsConsistency())
			{
				sendMessage(Message.obtain(null, BluetoothService.CHECK_AND_CONNECT));
			}
			break;
		case R.id.keylayout$buttonAdd:
			// The new blank key becomes the checked row at the end of the list. Its empty value
			// blocks upload until it is edited.
			addProximityKeyRecord(new ProximityKeyListItem());
	        break;
		case R.id.keylayout$buttonDelete:
			// Deleting needs a checked row, and afterwards no row is checked until the user picks
			// one.
			if (0 <= mCheckedIndex){
				mListAdapter.remove(mListAdapter.getItem(mCheckedIndex));
				setupListItems();
				mCheckedIndex = -1;
				
			}
			break;
		case R.id.keylayout$buttonSave:
			saveToDatabase();
			break;
    	}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hands the current state to the caller in the same way Previous does, then leaves
		// the usual back handling to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK){
		    Intent mIntent = new Intent();
		    Bundle bundle = new Bundle();
		    saveKeysState(bundle);
		    mIntent.putExtras(bundle);
			setResult(RESULT_OK, mIntent);
		}
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
	public void onDestroy() {
	    if (mIsBound) {
	        doUnbindService();
	    }
		super.onDestroy();
	}
    
    /**
     * Serialises each key for the connected device's firmware, not mFirmware, and hands the whole
     * list to the service in one SEND_KEYCODES message.
     */
    protected void uploadProximityKeys() {
    	ArrayList<byte[]> txPackets = new ArrayList<byte[]>(); 
    	//safe mode, block other actions
    	transmittingDialog= ProgressDialog.show(ActivityProximityKeys.this,"",getResources().getString(R.string.trasmissionedatiincorso), true);
		int i=0;
		while(i < mListAdapter.getCount())
		{
			ProximityKeyListItem kli = (ProximityKeyListItem) mListAdapter.getItem(i);
			txPackets.add(kli.toByteString(mConnectedFirmware));
			++i;
		}
		sendMessage(Message.obtain(null, BluetoothService.SEND_KEYCODES, txPackets));
	}
	
	protected void addProximityKeyRecord(ProximityKeyListItem proximityKey){
		// The previously checked row loses both its selection and its click listener, so only the
		// new row reacts.
		if (0 <= mCheckedIndex){
			ProximityKeyListItem cli = (ProximityKeyListItem)mListAdapter.getItem(mCheckedIndex);
			cli.setSelected(false);
			cli.setClickable(false, null);
		}
    	proximityKey.setSelected(true);
    	proximityKey.setClickable(true, this);
    	mListAdapter.add(proximityKey);
		setupListItems();
		// The new row is last, so its index is count - 1; adding to a list of three keys checks
		// index 3.
		mCheckedIndex = mList.getCount()-1;
		mList.setSelection(mCheckedIndex);
	}
	
	/**
	 * Only starts the file picker; writing happens in onActivityResult once ActivityFileSave
	 * returns RESULT_OK.
	 */
	protected void saveToDatabase()
	{
		Intent intent = new Intent(this, ActivityFileSave.class);
		intent.putExtra("EXTENSION", NorberoFile.EXT_DB_EXCEL);
		if (null != mDbName)
		{
			intent.putExtra("FILENAME", (Parcelable)mDbName);
		}
		startActivityForResult(intent, TwoVoiceAndroidActivity.ACTIVITY_SAVE_TO_DATABASE);
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		if (0 <= position){
			ProximityKeyListItem cli = (ProximityKeyListItem) mListAdapter.getItem(position);
			// Clicking the row that is already checked edits it; clicking any other row only
			// checks it.
			if (position == mCheckedIndex)
			{
				Intent intent = new Intent(this, ActivityTextEdit.class);
				intent.putExtra("TEXT", R.string.proximitykey);
				// Equal minimum and maximum lengths of 8 require exactly eight characters, all
				// from ALLOWED_CHARS.
				intent.putExtra("MAXLENGTH", 8);
				intent.putExtra("MINLENGTH", 8);
				intent.putExtra("ALLOWEDCHARS", ALLOWED_CHARS);
				if (null!=cli)
				{
					intent.putExtra("TEXTVALUE", cli.mValueStr);
				}
				startActivityForResult(intent, TwoVoiceAndroidActivity.ACTIVITY_PROXIMITY_KEYS);
			}
			else
			{
				setCheckedItem(position);
			}
			setupListItems();		
		}
	}

	/**
	 * Handles the long-press menu: item 0 edits the checked row, and item 1 deletes it through the
	 * Delete button handler. Other items do nothing.
	 */
	public void onClick(DialogInterface dialog, int which) {
	    dialog.dismiss();
		switch (which)
		{
		case 0:
			onItemClick(null,null, mCheckedIndex, 0);
			break;
		case 1:
			onClick(findViewById(R.id.keylayout$buttonDelete));
			break;
		default:
			break;
		}
	}

	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id)
	{
		if (0 <= position)
		{
			// A long press on an unchecked row first checks it, so the menu acts on the row that
			// was pressed.
			if(mCheckedIndex != position)
			{
				onItemClick(parent, v, position, id);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.scegli)).setItems(R.array.popupmenu, this);
	        AlertDialog alert = builder.create();
	        alert.show();
		}
		// Consumed, so releasing the press does not also click the row.
		return (0 <= position);
	}
	
	/**
	 * Moves the selected flag from the old row to the new one. Unlike addProximityKeyRecord, it
	 * leaves the click listeners as they are, and position must be a valid row.
	 */
	protected void setCheckedItem(int position) {
		if (0 <= mCheckedIndex){
			ProximityKeyListItem cli = (ProximityKeyListItem)mListAdapter.getItem(mCheckedIndex);
			cli.setSelected(false);
		}
		mCheckedIndex = position;
		ProximityKeyListItem cli = (ProximityKeyListItem)mListAdapter.getItem(mCheckedIndex);
	    cli.setSelected(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A key edit is ignored while the list is empty; a file save or a Bluetooth connection
		// goes on with the empty list.
		if (0 != mList.getCount() || 41 != requestCode)
		{
			final String TAG = "ActivityProximityKeys";
			ProximityKeyListItem uli = null;
			// The edited row is the checked row, mCheckedIndex; when that is out of range uli
			// stays null and a text-edit result is dropped.
			if (0 <= mCheckedIndex && mList.getCount()>mCheckedIndex)
			{
				uli = (ProximityKeyListItem) mListAdapter.getItem(mCheckedIndex);
			}
			switch (requestCode)
			{
			case TwoVoiceAndroidActivity.ACTIVITY_BLUETOOTH:
				// ActivityBluetooth reports the connected model as its result code; any other code
				// means no usable connection was made.
				if ((NorberoConstants.NORBERO_ELEKTA==resultCode) || (NorberoConstants.NORBERO_TWOVOICE==resultCode))
				{
					mConnectedDevice = resultCode;
					// Stored even when the model is wrong, because uploadProximityKeys serialises
					// with mConnectedFirmware.
					mConnectedFirmware = data.getIntExtra(NorberoConstants.FIRMWARE, 0);
					mConnectedConfiguration = data.getByteArrayExtra(NorberoConstants.CONFIGURATION);
					if (resultCode == mDevice) {
						Log.v(TAG, getResources().getString(R.string.bluetoothconnessotwovoice));
						uploadProximityKeys();
					} else {
						Toast.makeText(ActivityProximityKeys.this, R.string.yourenotconnectingwith, Toast.LENGTH_LONG).show();
						sendMessage(Message.obtain(null, MessageIntf.CMD_AUTHENTICATION, MessageAuthReq.DISCONNECT, -1, null));
					}
				}
				else
				{
					Log.v(TAG,getResources().getString(R.string.erroreconnessionebluetooth));
				}
				break;
			case TwoVoiceAndroidActivity.ACTIVITY_SAVE_TO_DATABASE:
				if (RESULT_OK == resultCode)
				{
					Bundle bundle = data.getExtras();
					// Kept so the next save passes the same file to ActivityFileSave.
					mDbName = (NorberoFile) (bundle.getParcelable("ActivityFileSave"));
					ArrayList<ProximityKeyListItem> dcliList = new ArrayList<ProximityKeyListItem>();
					int i=0;
					while(i < mListAdapter.getCount())
					{
						dcliList.add((ProximityKeyListItem) mListAdapter.getItem(i));
						++i;
					}
					// Writes the users, door codes, current keys and configuration together, for
					// the edited model and firmware.
					if (fileManager.saveDatabaseToDatabase(mDbName, mUserRecordArrayList, mDoorCodeArrayList, dcliList, mConfState, mDevice, mFirmware) == true)
					{
						Toast.makeText(this, R.string.filesalvatoconsuccesso, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(this, R.string.erroresalvataggiofile, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case TwoVoiceAndroidActivity.ACTIVITY_PROXIMITY_KEYS:
				Bundle bundle;
				if (RESULT_OK == resultCode)
				{
					bundle = data.getExtras();
					if (null!=uli)
					{
						// The edited string replaces the checked row's key; a cancelled edit
						// leaves the key as it was.
						uli.createFromString(bundle.getString("ActivityTextEdit"));
					}
				}
				break;
			default:
				break;
			}				
			setupListItems();		
		}
	}
	
	/**
	 * Returns the first row that blocks upload, or -1 when every key is filled and distinct. Empty
	 * keys are checked before duplicates, so [A, "", A] reports 1. The offending row is checked
	 * and a message is shown.
	 */
	public int checkDoorsConsistency()
	{
		int ret = emptyFieldCheck();
		if (-1 != ret)
		{
			setCheckedItem(ret);
			Toast.makeText(ActivityProximityKeys.this, getResources().getString(R.string.errorecampovuoto), Toast.LENGTH_SHORT).show();
			setupListItems();		
		}
		else
		{
			ret = checkDifferentProximityKeys();
			if (-1 != ret)
			{
				setCheckedItem(ret);
				Toast.makeText(ActivityProximityKeys.this, getResources().getString(R.string.codiceportaduplicato), Toast.LENGTH_SHORT).show();
				setupListItems();		
			}
		}
		return ret;
	}
	
	protected int emptyFieldCheck()
	{
		int i=0;
		while (i<mListAdapter.getCount())
		{
			ProximityKeyListItem uli = (ProximityKeyListItem) mListAdapter.getItem(i);
			// A null or empty string counts as empty, and the first such row ends the scan.
			if (null==uli.mValueStr || 0 == uli.mValueStr.length())
			{
				break;
			}
			++i;
		}
		// The scan reached the end without finding an empty key, which includes an empty list, so
		// the result is -1.
		if (i==mListAdapter.getCount())
		{
			i = -1;
		}
		return i;		
	}
	
	/**
	 * Returns the later index of the first duplicate pair: keys [A, B, A] give 2. Comparison
	 * ignores case, so "abcdef01" and "ABCDEF01" are the same key. With fewer than two keys it
	 * returns -1.
	 */
	protected int checkDifferentProximityKeys()
	{
		int i=-1;
		int j=-1;
		if (1 < mListAdapter.getCount())
		{
			i=1;
			while (i<mListAdapter.getCount())
			{
				ProximityKeyListItem uli = (ProximityKeyListItem) mListAdapter.getItem(i);
				j=0;
				while (j < i)
				{
					ProximityKeyListItem ul = (ProximityKeyListItem) mListAdapter.getItem(j);
					if (0 == uli.mValueStr.compareToIgnoreCase(ul.mValueStr))
					{
						return i;
					}
					++j;
				}
				++i;
			}
		}
		// After a full scan with no duplicate, i equals the count and becomes -1.
		if (i==mListAdapter.getCount())
		{
			i = -1;
		}
		return i;		
	}
	
    /**
     * mIsBound is set at once, before the connection arrives, so sendMessage queues messages in
     * the meantime.
     */
    void doBindService() {
        // Establish a connection with the service.  We use an explicit class name because we want a specific service implementation that we know will be running in our own process (and thus won't be supporting component replacement by other applications).
        bindService(new Intent(this, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    // The message carries mMessenger so the service can tell which client is
                    // leaving.
                    Message msg = Message.obtain(null, BluetoothService.UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    private void sendMessage(int what, int arg1, int arg2, Object obj)
    {
		try
		{
			Message msg = null;
			if (mIsBound)
			{
				if (mService != null)
				{
					msgToSend = null;
					msg = Message.obtain(null, what, arg1, arg2, obj);
					msg.replyTo = mMessenger;
					mService.send(msg);
				}
				else
				{
					msg.replyTo = mMessenger;
					msgToSend = msg;
				}
			}
		}
		catch (RemoteException e)
        {
        	
        }
    }
    
    /**
     * Sends at once when the service is connected; otherwise keeps msg as the pending message for
     * onServiceConnected. When not bound, the message is dropped.
     */
    private void sendMessage(Message msg)
    {
    	try
		{
			if (mIsBound)
			{
				if (mService != null)
				{
					msgToSend = null;
					msg.replyTo = mMessenger;
					mService.send(msg);
				}
				else
				{
					msg.replyTo = mMessenger;
					msgToSend = msg;
				}
			}
		}
		catch (RemoteException e)
        {
		}
    }

	/**
	 * Initialised after mHandler because fields initialise in declaration order, so it wraps a
	 * ready handler. It is used as replyTo on every outgoing message.
	 */
	final Messenger mMessenger = new Messenger(mHandler);

}
