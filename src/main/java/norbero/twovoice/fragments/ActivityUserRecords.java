/*
 * Edits a list of user records (name, physical, logical and door codes) and either saves them to a
 * spreadsheet database file or uploads them to a device through a bound Bluetooth service. The
 * list adapter holds the users; at most one row is selected, and only that row gets the click
 * listeners that open the field editors, whose results return through onActivityResult. An upload
 * must first pass checkUsersConsistency and checkCodes. Then the connected device's model and
 * firmware choose the byte encoding and, through a compatibility matrix, whether to upload, warn
 * or refuse. saveUsersState and restoreUsersState carry all state in one bundle format, both for
 * rotation and for returning to the caller.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import norbero.twovoice.R;
import norbero.twovoice.NorberoConstants;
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
 * Acts as the listener for its own buttons, row clicks and long clicks, the long-press popup menu
 * and the GenericAlertDialog answers, so every UI callback lands in this one class.
 */
public class ActivityUserRecords 	extends FragmentActivity 
								  	implements View.OnClickListener,
										   android.widget.AdapterView.OnItemClickListener, 
										   android.widget.AdapterView.OnItemLongClickListener, 
										   View.OnTouchListener, 
										   DialogInterface.OnClickListener,
										   GenericAlertDialog.GenericAlertDialogListener
{
	public static final String TAG = "ActivityUserRecords";
	
	/**
	 * Bundle keys shared by saveUsersState, restoreUsersState and onSaveInstanceState; the same
	 * keys are read whether the bundle is a saved state or the starting intent's extras.
	 */
	public static final String USERS = "USERS";
    public static final String INDEX = "INDEX";
    public static final String TXINDEX = "TXINDEX";
    
    /**
     * Position of the selected row in the adapter, or -1 when none. setupListItems recomputes it
     * from the rows' selected flags after every change, because sorting can move the row.
     */
    private int mCheckedIndex;
    /**
     * Restored from TXINDEX; when a saved state brings back a value other than -1, onCreate
     * restarts the upload.
     */
    protected int mCurrentTxIndex = -1;
	protected ArrayAdapter<GenericListItem> mListAdapter = null;
	protected ArrayList<DoorCodeListItem> mDoorCodeArrayList = null;
	protected ArrayList<ProximityKeyListItem> mProximityKeyArrayList = null;
	protected ConfigurationState mConfState = null;
	protected ListView mList = null;
	protected Button mUploadButton = null;
	protected NorberoFile mDbName = null;
	/**
	 * Model and firmware the records were prepared for (defaults 1 and 0). mConnectedDevice and
	 * mConnectedFirmware instead come from the device that answered the Bluetooth connection, and
	 * they decide the upload encoding and the compatibility check.
	 */
	protected int mDevice = 1;
	protected int mFirmware = 0;
	protected int mConnectedDevice = 1;
	protected int mConnectedFirmware = 0;
	/**
	 * Raw configuration bytes reported by the connected device; only the first byte is read, by
	 * isConnectedDeviceLogical, and null means no device has reported one yet.
	 */
	protected byte[] mConnectedConfiguration = null;
	/**
	 * Alert built by showInfoDialog and shown by onResumeFragments while it is not yet added; the
	 * dialog callbacks clear it so it is not shown again.
	 */
	protected	GenericAlertDialog mGld = null;
	protected	ProgressDialog transmittingDialog = null;
	
	ArrayList<NorberoFile> fileList;
	FileManager fm;
	
// instance state	
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        saveUsersState(outState);
        outState.putInt(INDEX, mCheckedIndex);
    }
    
    /**
     * Writes every adapter row, cast to UserListItem, into the bundle, together with the door
     * codes, proximity keys, configuration bytes, file name, model and firmware values.
     * restoreUsersState reads the same keys back, so a key changed here must change there too.
     */
    protected void saveUsersState(Bundle outState)
    {
    	ArrayList<UserListItem> array = new ArrayList<UserListItem>();
    	for(int i = 0; i < mListAdapter.getCount(); i += 1)
    	{
    		array.add((UserListItem)mListAdapter.getItem(i));
    	}
		outState.putParcelableArrayList(USERS, array);
    	outState.putParcelableArrayList("DOORS", mDoorCodeArrayList);
    	outState.putParcelableArrayList("KEYS", mProximityKeyArrayList);
    	// The configuration is serialized for the current model; restoreUsersState rebuilds it
    	// with the same mDevice value.
    	if(mConfState != null)
    		outState.putByteArray("CONFIGURATION", mConfState.toByteString(mDevice));
		if(mDbName != null)
			outState.putParcelable("TwoVoiceAndroidActivity.dbname", mDbName);
		outState.putInt(TXINDEX, mCurrentTxIndex);
    	outState.putInt("TwoVoiceAndroidActivity.devicemodel", mDevice);
    	outState.putInt("TwoVoiceAndroidActivity.devicefirmware", mFirmware);
    	outState.putInt("TwoVoiceAndroidActivity.connecteddevicemodel", mConnectedDevice);
    	outState.putInt("TwoVoiceAndroidActivity.connecteddevicefirmware", mConnectedFirmware);
    	outState.putByteArray(NorberoConstants.CONFIGURATION, mConnectedConfiguration);
    }

    /**
     * Appends the saved rows to the adapter rather than replacing its contents. A row saved as
     * selected gets its click listener back and its position becomes mCheckedIndex; every other
     * row is made non-clickable. When no configuration bytes are stored, a default
     * ConfigurationState is built for the restored model and firmware.
     */
    protected void restoreUsersState(Bundle inState)
    {
		int index = 0;
    	ArrayList<UserListItem> array = inState.getParcelableArrayList(USERS);
    	mDoorCodeArrayList = inState.getParcelableArrayList("DOORS");
    	mProximityKeyArrayList = inState.getParcelableArrayList("KEYS");
    	mDbName = (NorberoFile) inState.getParcelable("TwoVoiceAndroidActivity.dbname");
    	byte[] barray = inState.getByteArray("CONFIGURATION");
    	mDevice = inState.getInt("TwoVoiceAndroidActivity.devicemodel", 1);
    	mFirmware = inState.getInt("TwoVoiceAndroidActivity.devicefirmware", 0);
    	mConnectedDevice = inState.getInt("TwoVoiceAndroidActivity.connecteddevicemodel", 1);
    	mConnectedFirmware = inState.getInt("TwoVoiceAndroidActivity.connecteddevicefirmware", 0);
    	mConnectedConfiguration = inState.getByteArray(NorberoConstants.CONFIGURATION);
    	// The model and firmware must be restored before this point, since both constructors take
    	// mDevice.
    	if(barray != null)
    		mConfState = new ConfigurationState(barray, mDevice);
    	else
    		mConfState = new ConfigurationState(mDevice, mFirmware);
    	if(null != array)
    	{
        	for(UserListItem uli : array) 
        	{
        		if(uli.isSelected())
        		{
            		uli.setClickable(true, this);
            		mCheckedIndex = index;
        		}
        		else
        			uli.setClickable(false, null);
            	mListAdapter.add(uli);
        		index += 1;
        	}
    	}
		// mCurrentTxIndex falls back to -1 when the bundle lacks it, which keeps onCreate from
		// restarting an upload.
		mCurrentTxIndex = inState.getInt(TXINDEX, -1);
    }

//callbacks	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Binding is requested first, so the upload message sent from a restored state can wait in
        // msgToSend until onServiceConnected delivers it.
        super.onCreate(savedInstanceState);
        doBindService();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.userlayout);
        // The adapter must exist before restoreUsersState, which adds rows to it.
        mListAdapter = new GenericListItemAdapter(this, R.id.userlayout$textViewtitle);
        
		mList = (ListView) findViewById(R.id.userlayout$ListViewOptions);
		mList.setAdapter(mListAdapter);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);

		mCheckedIndex = -1;
        fileList = new ArrayList<NorberoFile>();
        fm = new FileManager(this);
		mDbName = null;
		mDoorCodeArrayList = new ArrayList<DoorCodeListItem>();
		Bundle bundle = null;
		// A saved state takes precedence; the intent extras are read only on a fresh start, and
		// they use the same keys.
		if(savedInstanceState != null)
		{
			mCheckedIndex = savedInstanceState.getInt(INDEX, -1);
			restoreUsersState(savedInstanceState);
			// An upload pending when the state was saved is retried by simulating a press of the
			// upload button, which revalidates the rows and asks the service to check the
			// connection.
			if(-1 != mCurrentTxIndex)
	            onClick(findViewById(R.id.userlayout$buttonUpload));
		}
		else
		{
			bundle = getIntent().getExtras();
		}
		if(bundle != null)
		{
			restoreUsersState(bundle);
		}

		Button button = (Button) findViewById(R.id.userlayout$buttonAdd);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.userlayout$buttonDelete);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.userlayout$buttonPrevious);
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.userlayout$buttonSave);
		button.setOnClickListener(this);
		mUploadButton = (Button) findViewById(R.id.userlayout$buttonUpload);
		mUploadButton.setOnClickListener(this);
		// Besides sorting and recomputing the selection, this enables the upload button only when
		// at least one row exists.
		setupListItems();
    }

    /**
     * Call this after any change to the rows or their selected flags. It disables upload for an
     * empty list, sorts using the first item as the comparator, re-derives mCheckedIndex and
     * redraws.
     */
    protected void setupListItems()
    {
		mUploadButton.setEnabled(mListAdapter.getCount() > 0);
		if(mListAdapter.getCount() > 0)
			mListAdapter.sort(mListAdapter.getItem(0));
		mCheckedIndex = findCheckedIndex();
		mListAdapter.notifyDataSetChanged();
    }
    
	/**
	 * Runs the checks in a fixed order and stops at the first failure, selecting the offending row
	 * and showing that check's message; it returns that row index, or -1 when every check passes.
	 * The first onItemClick call, passed the current index, deselects the current row, so the
	 * follow-up call makes the failing row the only selection; with no current selection that
	 * first call does nothing.
	 */
	public int checkUsersConsistency()
	{
		int ret;
		onItemClick(null, null, mCheckedIndex, 0);
		if(-1 != (ret = emptyFieldCheck()))
		{
			onItemClick(null, null, ret, 0);
			Toast.makeText(this, getResources().getString(R.string.errorecampovuoto), Toast.LENGTH_SHORT).show();
		}
		else if(-1 != (ret = duplicatedUserNameCheck()))
		{
			onItemClick(null, null, ret, 0);
			Toast.makeText(this, getResources().getString(R.string.erroreusernameduplicato), Toast.LENGTH_SHORT).show();
		}
		else if(-1 != (ret = checkPhysAndLogicalCode()))
		{
			onItemClick(null, null, ret, 0);
			Toast.makeText(this, getResources().getString(R.string.errorelogicodupfisdiverso), Toast.LENGTH_LONG).show();
		}
		else if(-1 != (ret = doorCodeUsersCheck()))
		{
			onItemClick(null, null, ret, 0);
			Toast.makeText(this, getResources().getString(R.string.erroredoorcodeusato), Toast.LENGTH_SHORT).show();
		}
		else if(-1 != (ret = doorCodeCheck()))
		{
			onItemClick(null, null, ret, 0);
			Toast.makeText(this, getResources().getString(R.string.erroredoorcodeusato), Toast.LENGTH_SHORT).show();
		}
		return ret;
	}
	
	/**
	 * Finds two users with the same logical code, ignoring case, but different physical codes,
	 * skipping pairs where any of the four codes is invalid. Returns the later row of the first
	 * such pair, or -1. Example: rows 0 and 2 both have logical code 0012, with physical codes
	 * 11111 and 22222, so 2 is returned.
	 */
	protected int checkPhysAndLogicalCode()
	{
		int i, k = -1, ret = -1;
		boolean error = false;

		for(i = 0; !error && i < mListAdapter.getCount() - 1; i += 1)
		{
			UserListItem uli = (UserListItem) mListAdapter.getItem(i);
			for(k = i + 1; k < mListAdapter.getCount(); k += 1)
			{
				UserListItem next = (UserListItem) mListAdapter.getItem(k);
				if(uli.isLogicalCodeValid() && next.isLogicalCodeValid() &&	uli.isPhysCodeValid() && next.isPhysCodeValid())
				{
					if(0 == uli.mLogicCode.compareToIgnoreCase(next.mLogicCode) &&
					   0 != uli.mPhysCode.compareToIgnoreCase(next.mPhysCode))
					{
						error = true;
						break;
					}
				}
			}
		}
		if(!error)
		{
			ret = -1;
		}
		else
		{
			ret = k;
		}
		return ret;
	}
	
	/**
	 * Compares each row only with the next one, case-insensitively, so a duplicate is found only
	 * when the two names are adjacent in the current order. Returns the first row of the matching
	 * pair, or -1; a list of 0 or 1 rows never enters the loop and yields -1.
	 */
	protected int duplicatedUserNameCheck()
	{
		int i, ret = -1;

		for(i = 0; i < mListAdapter.getCount() - 1; i += 1)
		{
			UserListItem uli = (UserListItem) mListAdapter.getItem(i);
			UserListItem next = (UserListItem) mListAdapter.getItem(i + 1);
			if(uli.isUserNameValid() && next.isUserNameValid() && uli.mUserName.toUpperCase().compareTo(next.mUserName.toUpperCase()) == 0)
				break;
		}
		if(i >= mListAdapter.getCount() - 1)
		{
			ret = -1;
		}
		else
		{
			ret = i;
		}
		return ret;
	}

	/**
	 * Returns the first row whose name or physical code is null or empty, or -1 when every row has
	 * both; an empty list gives -1.
	 */
	protected int emptyFieldCheck()
	{
		int i, ret = -1;

		for(i = 0; i < mListAdapter.getCount(); i += 1)
		{
			UserListItem uli = (UserListItem) mListAdapter.getItem(i);
			if(uli.mUserName == null || uli.mUserName.length() == 0 ||
				uli.mPhysCode == null || uli.mPhysCode.length() == 0)
				break;
		}
		if(i == mListAdapter.getCount())
		{
			ret = -1;
		}
		else
		{
			ret = i;
		}
		return ret;
	}	

	/**
	 * Returns the first row that has neither a door code nor a logical code, with null treated as
	 * empty, or -1.
	 */
	protected int optionalEmptyFieldCheck()
	{
		int i, ret = -1;
		
		for(i = 0; i < mListAdapter.getCount(); i += 1)
		{
			UserListItem uli = (UserListItem) mListAdapter.getItem(i);
			if((uli.mDoorCode == null || uli.mDoorCode.length() == 0) && 
				(uli.mLogicCode == null || uli.mLogicCode.length() == 0))
				break;
		}
		if(i == mListAdapter.getCount())
		{
			ret = -1;
		}
		else
		{
			ret = i;
		}
		return ret;
	}

	/**
	 * For each row with a door code, scans the earlier rows for the same code; k reaches i when
	 * nothing matched, so k < i marks a repeat. Returns the later row of the first repeated pair,
	 * or -1. Example: door codes "1234", "" and "1234" return 2.
	 */
	protected int doorCodeUsersCheck()
	{
		int i, k, ret = -1;

		for(i = 0; i < mListAdapter.getCount(); i += 1)
		{
			UserListItem uli1 = (UserListItem) mListAdapter.getItem(i);
			if(uli1.mDoorCode.length() > 0)
			{
				for(k = 0; k < i; k += 1)
				{
					UserListItem uli2 = (UserListItem) mListAdapter.getItem(k);
					if(uli2.mDoorCode.length() > 0 && 0 == uli1.mDoorCode.compareTo(uli2.mDoorCode))
						break;
				}
			}
			else
				k = i;
			if(k < i)
				break;
		}
		if(i == mListAdapter.getCount())
		{
			ret = -1;
		}
		else
		{
			ret = i;
		}
		return ret;
	}

	/**
	 * Returns the first user whose door code equals a value in the separate door code list,
	 * compared case-sensitively, or -1. Users without a door code never match, and neither does
	 * anything when the list is null or empty.
	 */
	protected int doorCodeCheck()
	{
		int i, ret = -1;

		for(i = 0; i < mListAdapter.getCount(); i += 1)
		{
			UserListItem uli = (UserListItem) mListAdapter.getItem(i);
			if(uli.mDoorCode.length() > 0 && mDoorCodeArrayList != null && mDoorCodeArrayList.size() > 0)
			{
				for(DoorCodeListItem dcli : mDoorCodeArrayList)
				{
					if(dcli != null && 0 == dcli.mValueStr.compareTo(uli.mDoorCode))
						return i;
				}
			}
		}
		if(i == mListAdapter.getCount())
			ret = -1;
		else
			ret = i;
		return ret;
	}

	/**
	 * Returns the first row missing a logical code, or -1; checkCodes uses it when the connected
	 * device works with logical codes.
	 */
	protected int checkLogicalConsistency()
	{
		int i, ret = -1;
		
		for(i = 0; i < mListAdapter.getCount(); i += 1)
		{
			UserListItem uli = (UserListItem) mListAdapter.getItem(i);
			if(uli.mLogicCode == null || uli.mLogicCode.length() == 0)
				break;
		}
		if(i == mListAdapter.getCount())
		{
			ret = -1;
		}
		else
		{
			ret = i;
		}
		return ret;
	}

	/**
	 * Same as checkLogicalConsistency but for the physical code; checkCodes uses it when the
	 * device works with physical codes.
	 */
	protected int checkPhysicalConsistency()
	{
		int i, ret = -1;
		
		for(i = 0; i < mListAdapter.getCount(); i += 1)
		{
			UserListItem uli = (UserListItem) mListAdapter.getItem(i);
			if(uli.mPhysCode == null || uli.mPhysCode.length() == 0)
				break;
		}
		if(i == mListAdapter.getCount())
		{
			ret = -1;
		}
		else
		{
			ret = i;
		}
		return ret;
	}

	/**
	 * Handles the long-press popup menu: item 0 opens the name editor and item 1 deletes, both by
	 * reusing onClick(View) with the matching view id.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		switch (which)
		{
			case 0: onClick(findViewById(R.id.userlistrow$textviewNameValue)); 		break;
			case 1: onClick(findViewById(R.id.userlayout$buttonDelete)); 			break;
		}
	}

	@Override
	public void onClick(View view)
	{
		// The editors act on the selected row. uli stays null when nothing is selected, and the
		// editor then opens without a starting value.
		UserListItem uli = null; 
			
		if(mCheckedIndex >= 0 && mList.getCount() > 0)
		{
			uli = (UserListItem) mListAdapter.getItem(mCheckedIndex);
		}
		switch (view.getId())
		{
			case R.id.userlayout$buttonAdd: 
			{
				UserListItem ulinew = new UserListItem(mFirmware);
				addUserRecord(ulinew); 
			}
			break;
			case R.id.userlayout$buttonDelete:
			{
				// Removing the selected row normally leaves no row selected, so setupListItems
				// resets mCheckedIndex to -1 unless another row also carries the flag.
				if(mCheckedIndex >= 0)
				{
					mListAdapter.remove(mListAdapter.getItem(mCheckedIndex));
					setupListItems(); 
				}
			}
			break;
			case R.id.userlayout$buttonSave:
			{
				saveToDatabase();
			}
			break;
			case R.id.userlistrow$textviewNameValue:
			{
				Intent intent = new Intent(this, ActivityTextEdit.class);
				intent.putExtra("TEXT", R.string.nomeutente);
				intent.putExtra("MAXLENGTH", 32);
				intent.putExtra("ALL_CAPS", true);
				if(uli != null)
					intent.putExtra("TEXTVALUE", uli.mUserName);
				startActivityForResult(intent, TwoVoiceAndroidActivity.ACTIVITY_CHANGE_NAME);
			}
			break;
			case R.id.userlistrow$textViewPhysCodeValue:
			{
				// The physical code editor takes exactly 5 characters and is passed the extra
				// CHECKPHYSCODE flag.
				Intent intent = new Intent(this, ActivityPinEdit.class);
				intent.putExtra("TEXT", R.string.codicefisico);
				intent.putExtra("LENGTH", 5);
				intent.putExtra("FIXEDLENGTH", 5);
				intent.putExtra("CHECKPHYSCODE", true);
				if(uli != null)
					intent.putExtra("TEXTVALUE", uli.mPhysCode);
				startActivityForResult(intent, TwoVoiceAndroidActivity.ACTIVITY_CHANGE_PHYS_CODE);
			}
			break;	
			case R.id.userlistrow$textViewLogicCodeValue:
			{
				Intent intent = new Intent(this, ActivityPinEdit.class);
				intent.putExtra("TEXT", R.string.codicelogico);
				intent.putExtra("ALLOWEMPTY", true);
				intent.putExtra("MIN", "1");
				// Firmware 3 takes six-digit logical codes up to 999999; any other firmware takes
				// four digits up to 9999. onActivityResult pads the result to the same width.
				if(3 != mFirmware)
				{
					intent.putExtra("LENGTH", 4);
					intent.putExtra("VALUE", "9999");
				}
				else
				{
					intent.putExtra("LENGTH", 6);
					intent.putExtra("VALUE", "999999");
				}
				if(uli != null)
					intent.putExtra("TEXTVALUE", uli.mLogicCode);
				startActivityForResult(intent, TwoVoiceAndroidActivity.ACTIVITY_CHANGE_LOGIC_CODE);
			}
			break;
			case R.id.userlistrow$textViewDoorCodeValue:
			{
				Intent intent = new Intent(this, ActivityPinEdit.class);
				intent.putExtra("TEXT", R.string.codiceapriporta);
				intent.putExtra("MIN", "1");
				intent.putExtra("VALUE", "9999");
				intent.putExtra("LENGTH", 4);
				intent.putExtra("ALLOWEMPTY", true);
				if(uli != null)
					intent.putExtra("TEXTVALUE", uli.mDoorCode);
				startActivityForResult(intent, TwoVoiceAndroidActivity.ACTIVITY_CHANGE_DOOR_CODE);
			}
			break;
			case R.id.userlayout$buttonUpload:
			{
				// Upload starts only after the rows pass checkUsersConsistency. The service
				// answers CHECK_AND_CONNECT through mMessenger, whose handler either uploads or
				// opens the Bluetooth screen.
				if(-1 == checkUsersConsistency())
					sendMessage(Message.obtain(null, BluetoothService.CHECK_AND_CONNECT));
			}
			break;
			case R.id.userlayout$buttonPrevious:
			{
				// Returns the whole state to the caller in the same bundle format that
				// restoreUsersState reads, then closes.
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				saveUsersState(bundle);
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}
	
	/**
	 * Checks that every row has the code type the connected device needs, physical or logical. On
	 * failure it selects the row, shows the matching message and sends BT_INTERRUPT to the
	 * service. Returns the row index, or -1 when all rows are complete.
	 */
	protected int checkCodes()
	{
        boolean phys;
        int result;

        // bit 3 of the operating mode byte set means logical codes; no configuration counts as logical
        phys = !isConnectedDeviceLogical();
		if(phys)
		{
			result = checkPhysicalConsistency();
		}
		else 
		{
			result = checkLogicalConsistency();
		}
		
		if(-1 != result)
		{
			onItemClick(null, null, result, 0);
			Toast.makeText(this, getResources().getString(phys ? R.string.errorfisicononcompilato : R.string.errorelogicononcompilato), Toast.LENGTH_SHORT).show();
        	sendMessage(Message.obtain(null, BluetoothService.BT_INTERRUPT, -1, -1, null));
		}
		return result;
	}

	/**
	 * Encodes each row in list order for the connected model and firmware: byte string for model
	 * 1, UTF-8 byte string otherwise. The list goes to the service with SEND_USERS, and the
	 * progress dialog stays up until the handler gets CMD_DONE or the activity is destroyed.
	 */
	protected void uploadUsers()
	{
		ArrayList<byte[]> list = new ArrayList<byte[]>();
		for(int i = 0; i < mListAdapter.getCount(); i += 1)
		{
			if(1 == mConnectedDevice)
			{
				list.add(((UserListItem) mListAdapter.getItem(i)).toByteString(mConnectedFirmware));
			}
			else
			{
				list.add(((UserListItem) mListAdapter.getItem(i)).toUTF8ByteString(mConnectedFirmware));
			}
		}
		transmittingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.trasmissionedatiincorso), true);
		sendMessage(Message.obtain(null, BluetoothService.SEND_USERS, list));
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Back stores the state as the result before super handles the key, so the caller receives
        // the edits just as with the Previous button.
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			saveUsersState(bundle);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onDestroy() 
	{
	    // Unbinding tells the service to drop this client, and the progress dialog is dismissed so
	    // it does not outlive the window.
	    if (mIsBound) 
	    {
	        doUnbindService();
	    }
	    if (transmittingDialog != null)
	        transmittingDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Moves the selection to the new row and adds it. After sorting, it scrolls to wherever the
	 * new row ended up, which setupListItems finds again through the row's selected flag.
	 */
	protected void addUserRecord(UserListItem ulinew)
	{
		if(mCheckedIndex >= 0)
		{
			UserListItem uli = (UserListItem) mListAdapter.getItem(mCheckedIndex);
			uli.setSelected(false);
			uli.setClickable(false, null);
		}
		ulinew.setSelected(true);
		ulinew.setClickable(true, this);
		mListAdapter.add(ulinew);
		setupListItems();
		if(mCheckedIndex >= 0)
			mList.setSelection(mCheckedIndex);
	}
	
	/**
	 * Opens the file chooser for the spreadsheet database extension, offering the last used name;
	 * the save itself happens in onActivityResult once a file is chosen.
	 */
	protected void saveToDatabase()
	{
        Intent intent = new Intent(this, ActivityFileSave.class);
        intent.putExtra("EXTENSION", NorberoFile.EXT_DB_EXCEL);
        if(mDbName != null)
        	intent.putExtra("FILENAME", (Parcelable) mDbName);
        
        startActivityForResult(intent, TwoVoiceAndroidActivity.ACTIVITY_SAVE_TO_DATABASE);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// A position of -1 is ignored. Clicking the selected row deselects it; clicking another
		// row moves the single selection and its click listeners there. checkUsersConsistency and
		// checkCodes call this with null views to select a failing row.
		if(-1 != position)
		{
			if(position == mCheckedIndex)
			{
				UserListItem cli = (UserListItem) mListAdapter.getItem(position);
				cli.setSelected(false);
				cli.setClickable(false, null);
			}
			else
			{
				UserListItem cli;
				if(mCheckedIndex >= 0)
				{
					cli = (UserListItem) mListAdapter.getItem(mCheckedIndex);
					cli.setSelected(false);
					cli.setClickable(false, null);
				}
				cli = (UserListItem) mListAdapter.getItem(position);
				cli.setSelected(true);
				cli.setClickable(true, this);
			}
			setupListItems();
		}
	}
	
	/**
	 * Uses mCheckedIndex itself as the loop counter and stops at the first selected row. When no
	 * row is selected, the counter ends equal to the row count and -1 is returned, which
	 * setupListItems then stores. Example: three rows with only row 1 selected give 1.
	 */
	private int findCheckedIndex()
	{
		mCheckedIndex = -1;
		if(mListAdapter != null && mListAdapter.getCount() > 0)
		{
			for(mCheckedIndex = 0; mCheckedIndex < mListAdapter.getCount() && !mListAdapter.getItem(mCheckedIndex).isSelected(); mCheckedIndex += 1)
				;
		}
		return (mCheckedIndex == mListAdapter.getCount()) ? -1 : mCheckedIndex;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The pressed row is selected first, so the popup's name and delete actions apply to it.
		if(position >= 0)
		{
			if(mCheckedIndex != position)
			{
				onItemClick(parent, view, position, id);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.scegli))
					.setItems(R.array.popupmenu, this);
			AlertDialog alert = builder.create();
			alert.show();
		}
		// Consumed, so releasing the press does not also click the row.
		return (position >= 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		boolean saveAllowed = false;
		UserListItem uli = null; 
		
		// Editor results are written into the currently selected row. If the adapter returns null
		// for that row, the result is dropped and setupListItems is skipped.
		if(mCheckedIndex >= 0 && mList.getCount() > 0)
		{
			uli = (UserListItem) mListAdapter.getItem(mCheckedIndex);
			if(null == uli)
				return;
		}
		
		switch(requestCode)
		{
			case TwoVoiceAndroidActivity.ACTIVITY_CHANGE_DOOR_CODE:
			{
				if(RESULT_OK == resultCode && uli != null)
				{
					uli.mDoorCode = data.getExtras().getString("ActivityPinEdit");
				}
			}
			break;
			case TwoVoiceAndroidActivity.ACTIVITY_CHANGE_LOGIC_CODE:
			{
				if(RESULT_OK == resultCode && uli != null)
				{
					uli.mLogicCode = data.getExtras().getString("ActivityPinEdit");
					// Normalizes the entered number to a fixed width: with firmware 3, "42"
					// becomes "000042", otherwise "0042". An empty, null or non-numeric value
					// makes parseInt throw, and the code is cleared to "".
					try
					{
						if(3 == mFirmware)
							uli.mLogicCode = String.format("%06d", Integer.parseInt(uli.mLogicCode));
						else
							uli.mLogicCode = String.format("%04d", Integer.parseInt(uli.mLogicCode));
					}
					catch(Exception e)
					{
						uli.mLogicCode = "";
					}
				}
			}
			break;
			case TwoVoiceAndroidActivity.ACTIVITY_CHANGE_PHYS_CODE:
			{
				if(RESULT_OK == resultCode && uli != null)
				{
					uli.mPhysCode = data.getExtras().getString("ActivityPinEdit");
				}
			}
			break;
			case TwoVoiceAndroidActivity.ACTIVITY_CHANGE_NAME: 
			{
				if(RESULT_OK == resultCode && uli != null)
				{
					uli.mUserName = data.getExtras().getString("ActivityTextEdit");
				}
			}
			break;
			case TwoVoiceAndroidActivity.ACTIVITY_BLUETOOTH:
			{
				// For this request the result code carries the connected model, so any value other
				// than the two known models counts as a failed connection and is only logged.
				if (NorberoConstants.NORBERO_TWOVOICE != resultCode && NorberoConstants.NORBERO_ELEKTA != resultCode) 
				{
					Log.v(TAG, getResources().getString(R.string.erroreconnessionebluetooth));
				}
				else
				{
					mConnectedDevice = resultCode;
					mConnectedFirmware = data.getIntExtra(NorberoConstants.FIRMWARE, 0);
					mConnectedConfiguration = data.getByteArrayExtra(NorberoConstants.CONFIGURATION);
					Log.v(TAG, "Device, ConnectedDevice = " + Integer.toString(mDevice) + " " + Integer.toString(mConnectedDevice));
					Log.v(TAG, "Firmware, ConnectedFirmware = " + Integer.toString(mFirmware) + " " + Integer.toString(mConnectedFirmware));
					// Once the device is known, the checks repeat with its real configuration. A
					// logical-code device must also pass the compatibility matrix, indexed by
					// prepared firmware and then connected firmware; a physical-code device
					// uploads directly.
					if(-1 == checkCodes())
					{
						if(isConnectedDeviceLogical())
				        {
				        	switch((NorberoConstants.DB_COMPATIBILITY_MATRIX[mFirmware][mConnectedFirmware]))
							{
								case NorberoConstants.OK: uploadUsers(); break;
								// The dialog is only built here; onResumeFragments, which runs
								// after this result callback, shows it.
								case NorberoConstants.WARNING: showInfoDialog(false, R.string.warning, getResources().getString(R.string.compwarning)); break;
								default: showInfoDialog(false, R.string.error, getResources().getString(R.string.comperror)); break;
							}
					    }
						else 
						{
							uploadUsers();
						}
					}
				}
			}
			break;
			case TwoVoiceAndroidActivity.ACTIVITY_SAVE_TO_DATABASE:
	        {
	            if(RESULT_OK == resultCode)
	            {
	            	// The chosen file is remembered so a later save offers it again. FileManager
	            	// writes the users, door codes, keys and configuration for the prepared model
	            	// and firmware, and its boolean result picks the message.
	            	mDbName = (NorberoFile) data.getExtras().getParcelable("ActivityFileSave");
	            	ArrayList<UserListItem> uliList = new ArrayList<UserListItem>();
	            	for(int i = 0; i < mListAdapter.getCount(); i += 1)
	            	{
	            		uliList.add((UserListItem) mListAdapter.getItem(i));
	            	}
	        		saveAllowed = fm.saveDatabaseToDatabase(mDbName, uliList, mDoorCodeArrayList, mProximityKeyArrayList, mConfState, mDevice, mFirmware);
	            	if(saveAllowed)
	            	{
						Toast.makeText(this, R.string.filesalvatoconsuccesso, Toast.LENGTH_SHORT).show();
	            	}
	            	else
	            	{
						Toast.makeText(this, R.string.erroresalvataggiofile, Toast.LENGTH_SHORT).show();
	            	}
	            }
	        }
			break;
		}
		// Every result, cancelled ones included, ends by resorting the rows, re-deriving the
		// selection and redrawing the edited values.
		setupListItems();
	}

	/**
	 * Reads bit 3 (mask 8) of the first configuration byte. Example: 0x0C & 8 gives 8, so logical;
	 * 0x04 & 8 gives 0, so physical.
	 */
	private boolean isConnectedDeviceLogical() 
	{
		return 	(null == mConnectedConfiguration) || 
				(0 != (mConnectedConfiguration[0] & 8));
	}

    /**
     * Only the error and warning titles create a dialog: the error offers cancel alone, and the
     * warning offers OK and cancel, whose answers reach doPositiveClick and doNegativeClick. With
     * showfragment false, the dialog waits in mGld for onResumeFragments.
     */
    public void showInfoDialog(boolean showfragment, int what, String text)
    {
    	switch(what)
    	{
    		case R.string.error  	: mGld = GenericAlertDialog.newInstance(this, getResources().getString(what), GenericAlertDialog.CANCEL_BUTTON, 0, text); break;
    		case R.string.warning	: mGld = GenericAlertDialog.newInstance(this, getResources().getString(what), GenericAlertDialog.OK_BUTTON | GenericAlertDialog.CANCEL_BUTTON, 0, text); break;
    	}
    	if(showfragment)
    		mGld.show(getSupportFragmentManager(), "Dialog");
    }
    
	@Override 
	protected void onResumeFragments ()
	{
		super.onResumeFragments();
		// Shows a pending dialog once the fragments have resumed; the isAdded test keeps it from
		// being shown twice.
		if((mGld != null) && !mGld.isAdded())
			mGld.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Returning false means touches are never consumed, so normal click handling goes on.
		return false;
	}

// bluetooth

    boolean mIsBound = false;
    /**
     * Messenger to the service; it is null until onServiceConnected and again after
     * onServiceDisconnected.
     */
    Messenger mService = null;
	/**
	 * Holds one message sent while the service was bound but not yet connected. A later such call
	 * replaces it, and onServiceConnected delivers it.
	 */
	Message msgToSend = null;

    /**
     * Receives the service's replies on the thread that created the activity; sendMessage sets it
     * as replyTo on every outgoing message.
     */
    final Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothService.CHECK_AND_CONNECT:
                {
					// arg1 carries the service's connection state. When already connected, the
					// same checks as in onActivityResult run, here with a second full consistency
					// check before the matrix-approved upload, and dialogs are shown at once.
					if (TwoVoiceBluetoothService.STATE_CONNECTED == msg.arg1) 
					{
						if(-1 == checkCodes())
						{
							if(isConnectedDeviceLogical())
					        {
					        	switch((NorberoConstants.DB_COMPATIBILITY_MATRIX[mFirmware][mConnectedFirmware]))
								{
									case NorberoConstants.OK:
										if(-1 == checkUsersConsistency())
											uploadUsers();
										break;
									case NorberoConstants.WARNING: showInfoDialog(true, R.string.warning, getResources().getString(R.string.compwarning)); break;
									default: showInfoDialog(true, R.string.error, getResources().getString(R.string.comperror)); break;
								}
						    }
							else 
							{
								uploadUsers();
							}
						}
					}
					else 
					{
						// Otherwise the stale configuration is dropped and the Bluetooth screen
						// opens; its result reaches onActivityResult as ACTIVITY_BLUETOOTH.
						mConnectedConfiguration = null;
						Intent intent = new Intent(ActivityUserRecords.this, ActivityBluetooth.class);
						startActivityForResult(intent, TwoVoiceAndroidActivity.ACTIVITY_BLUETOOTH);
					}
                }
                break;
				case MessageIntf.CMD_DONE:
				{
					// The service reports the end of a transfer; the dialog reference is cleared
					// so onDestroy does not dismiss it again.
					if(transmittingDialog != null)
						transmittingDialog.dismiss();
					transmittingDialog = null;
				}
				break;
				case TwoVoiceAndroidActivity.MESSAGE_WRITE_ERROR:
				{
					Toast.makeText(ActivityUserRecords.this, R.string.error_retry, Toast.LENGTH_SHORT).show();
				}
				break;
                default:
                    break;
            }
        }
    });

	private ServiceConnection mConnection = new ServiceConnection() 
	{
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        mService = new Messenger(service);
	        try {
				if(msgToSend != null)
					mService.send(msgToSend);
	        } 
	        catch (RemoteException e) {
	        }
	    }

	    public void onServiceDisconnected(ComponentName className) 
	    {
	        mService = null;
	    }
	};
		
	void doBindService() 
	{
	    // mIsBound is set as soon as binding is requested, before the connection arrives, so
	    // sendMessage queues messages from that moment.
	    bindService(new Intent(this, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
	    mIsBound = true;
	}

	void doUnbindService() 
	{
		// Before unbinding, asks the service to remove mMessenger from its clients when a service
		// messenger exists; a RemoteException there is ignored, so unbinding still happens.
		if (mIsBound) 
		{
		    if (mService != null) 
		    {
		        try 
		        {
		            Message msg = Message.obtain(null, BluetoothService.UNREGISTER_CLIENT);
		            msg.replyTo = mMessenger;
		            mService.send(msg);
		        } 
		        catch (RemoteException e) 
		        {
		        }
	        }
		    // Detach our existing connection.
		    unbindService(mConnection);
		    mIsBound = false;
		}
	}
	
    /**
     * Sends at once when connected, or parks the message in msgToSend when bound but not yet
     * connected. When not bound, the message is dropped, and a RemoteException is swallowed.
     */
    private void sendMessage(int what, int arg1, int arg2, Object obj) 
    {
        try 
        {
            Message msg = null;
			if(mIsBound)
			{
				if(mService != null)
				{
					msgToSend = null;
					msg = Message.obtain(null, what, arg1, arg2, obj);
					msg.replyTo = mMessenger;
					mService.send(msg);
				}
				else
				{
					msg = Message.obtain(null, what, arg1, arg2, obj);
					msg.replyTo = mMessenger;
					msgToSend = msg;
				}
			}
        } catch (RemoteException e) 
        {
        }
    }

    /**
     * Same as the other overload but for a ready-made Message, also setting replyTo so the reply
     * comes back to mMessenger.
     */
    private void sendMessage(Message msg) 
    {
        try 
        {
			if(mIsBound)
			{
				if(mService != null)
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
        } catch (RemoteException e) 
        {
        }
    }
    
	@Override
	public void doPositiveClick()
	{
		// Called when the user accepts the compatibility warning: uploads anyway and clears mGld
		// so it is not shown again.
		uploadUsers();
        if(mGld != null)
        	mGld = null;
	}

	@Override
	public void doNegativeClick() 
	{
        // Declining the warning or closing the error clears mGld and asks the service to
        // disconnect, using an authentication command with DISCONNECT.
        if(mGld != null)
        	mGld = null;
        sendMessage(Message.obtain(null, MessageIntf.CMD_AUTHENTICATION, MessageAuthReq.DISCONNECT, -1, null));
	}
}
