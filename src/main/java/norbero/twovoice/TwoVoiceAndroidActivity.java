/*
 * Runs the app's main screen, an expandable menu. Its configuration and database groups start
 * Bluetooth downloads, file loads or new default data, and its user, door-code and proximity-key
 * groups open editors. Commands go to BluetoothService through a bound Messenger, and replies come
 * back to mHandler. The handler chains the record download as users, then door codes, then
 * proximity keys (keys are skipped for the NORBERO_TWOVOICE model), and the configuration download
 * as a main block, then an additional block for other models. All working data lives in one
 * TwoVoiceActivityState: it is parcelled across recreation, copied into every editor Intent by
 * prepareBundle and read back from the same extras in onActivityResult. Nested dialog fragments
 * pick a model and firmware and call back into the activity to start a new configuration or
 * database.
 */
package norbero.twovoice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import norbero.twovoice.bluetooth.BluetoothService;
import norbero.twovoice.bluetooth.TwoVoiceBluetoothService;
import norbero.twovoice.file.FileManager;
import norbero.twovoice.file.NorberoFile;
import norbero.twovoice.fragments.ActivityBluetooth;
import norbero.twovoice.fragments.ActivityConfiguration;
import norbero.twovoice.fragments.ActivityDoorCodes;
import norbero.twovoice.fragments.ActivityFileChooser;
import norbero.twovoice.fragments.ActivityProximityKeys;
import norbero.twovoice.fragments.ActivityUserRecords;
import norbero.twovoice.fragments.ConfigurationState;
import norbero.twovoice.fragments.ProgressDialogFragment;
import norbero.twovoice.list.DoorCodeListItem;
import norbero.twovoice.list.ListItem;
import norbero.twovoice.list.ProximityKeyListItem;
import norbero.twovoice.list.NorberoExpandableListAdapter;
import norbero.twovoice.list.UserListItem;
import norbero.twovoice.messages.MessageAuthReq;
import norbero.twovoice.messages.MessageIntf;

/**
 * Listens for the two buttons, group expansion and child clicks of the main list. Groups 0
 * (configuration) and 1 (database) are built once in onCreate. Groups 2 to 4 (users, door codes,
 * proximity keys) are appended and removed at run time, and their positions are hard-coded in
 * several methods.
 */
public class TwoVoiceAndroidActivity extends FragmentActivity implements View.OnClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnChildClickListener {
	/**
	 * Serves as the log tag, as the key of the parcelled state in the saved-instance bundle, and
	 * as the fragment tag of the progress dialog.
	 */
	public static String TAG = "TwoVoiceAndroidActivity";
	// Debug Activity
	public static final boolean D = false;
	public static final String ACTIVITY_USERLIST = "TwoVoiceAndroidActivity.userlist";
	public static final String ACTIVITY_DOORCODELIST = "TwoVoiceAndroidActivity.doorlist";
	/**
	 * Key for the NorberoFile sent to and returned by editors. doNewConfiguration and the
	 * configuration file load also use it for mDbConfName.
	 */
	public static final String ACTIVITY_DB_NAME = "TwoVoiceAndroidActivity.dbname";
	public static final String ACTIVITY_DB_CONFNAME = "TwoVoiceAndroidActivity.dbconfname";
	public static final String ACTIVITY_SHOW_MODIFY = "TwoVoiceAndroidActivity.showmodify";
	public static final String ACTIVITY_SHOW_PROGRESS = "TwoVoiceAndroidActivity.showprogress";
	/**
	 * The DEVICE_ keys carry the model and firmware being edited. The CONNECTED_ keys carry those
	 * reported by the module that was last connected.
	 */
	public static final String DEVICE_MODEL = "TwoVoiceAndroidActivity.devicemodel";
	public static final String DEVICE_FIRMWARE = "TwoVoiceAndroidActivity.devicefirmware";
	public static final String CONNECTED_DEVICE_MODEL = "TwoVoiceAndroidActivity.connecteddevicemodel";
	public static final String CONNECTED_DEVICE_FIRMWARE = "TwoVoiceAndroidActivity.connecteddevicefirmware";
	 
	// Activities
	public static final int ACTIVITY_READ_FROM_2VOICE = 10;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. They must
	 * stay distinct from each other and from the REQUEST_ codes below.
	 */
	public static final int ACTIVITY_READ_FROM_DATABASE = 11;
	public static final int ACTIVITY_NEW_CONFIGURATION = 12;
	public static final int ACTIVITY_DEFAULT_CONFIGURATION = 13;
	public static final int ACTIVITY_ADD_USERS_KEYS = 14;
	public static final int ACTIVITY_BLUETOOTH = 15;
	public static final int ACTIVITY_PIN_EDIT = 16;
	public static final int ACTIVITY_PICKER_MODULEID = 17;
	public static final int ACTIVITY_BUSY_TIME = 18;
	public static final int ACTIVITY_DOOR_OPENER1 = 19;
	public static final int ACTIVITY_DOOR_OPENER2 = 20;
	public static final int ACTIVITY_CONTROL_CAMERAS = 21;
	public static final int ACTIVITY_LCD_CONTRAST = 22;
	public static final int ACTIVITY_DAY = 23;
	public static final int ACTIVITY_HOUR = 24;
	public static final int ACTIVITY_SAVE_TO_DATABASE = 25;
	public static final int ACTIVITY_CHANGE_NAME = 26;
	public static final int ACTIVITY_CHANGE_PHYS_CODE = 27;
	public static final int ACTIVITY_CHANGE_LOGIC_CODE = 28;
	public static final int ACTIVITY_CHANGE_DOOR_CODE = 29;
	public static final int ACTIVITY_ADD_DOOR_CODE = 30;
	public static final int ACTIVITY_EDIT_DATABASE = 31;
	public static final int ACTIVITY_POSTMAN_MON = 32;
	public static final int ACTIVITY_POSTMAN_TUE = 33;
	public static final int ACTIVITY_POSTMAN_WED = 34;
	public static final int ACTIVITY_POSTMAN_THU = 35;
	public static final int ACTIVITY_POSTMAN_FRI = 36;
	public static final int ACTIVITY_POSTMAN_SAT = 37;
	public static final int ACTIVITY_POSTMAN_SUN = 38;
	public static final int ACTIVITY_MODIFY_CONFIGURATION = 39;
	public static final int ACTIVITY_LANGUAGE = 40;
	public static final int ACTIVITY_PROXIMITY_KEYS = 41;
	public static final int ACTIVITY_MULTITOUCH_CALL_COLUMN = 42;
	public static final int ACTIVITY_MULTITOUCH_CALL_APARTMENT = 43;
	public static final int ACTIVITY_WELCOME_MESSAGE1 = 44;
	public static final int ACTIVITY_TIMEZONE = 45;
	public static final int ACTIVITY_WELCOME_MESSAGE2 = 46;
	
	public static final String ROOTDIR = "/urmet/2Voice";
	
	/**
	 * Matched in onRequestPermissionsResult to recognise the answer to the location request made
	 * in onCreate.
	 */
	private static final int CUSTOM_REQUEST_COARSE_LOCATION_PERMISSIONS = 9136;

	/**
	 * Group 0 is kept as a field so that checkAndEnableModifyConf can add or drop its fourth
	 * child.
	 */
	private ListItem mConfigurationListItem = null;
	private ListItem mDatabaseListItem = null;
	
	/**
	 * Index 0 is configuration, 1 is database, 2 is users, 3 is door codes and 4 is proximity
	 * keys. onGroupExpand, onChildClick, checkAndEnableRecords and removeRecords all rely on these
	 * positions.
	 */
	protected ArrayList<ListItem> mMainListItems = null;
	protected ExpandableListView mMainListView = null;
	protected NorberoExpandableListAdapter mMainListAdapter = null;
	/**
	 * -1 means no group is open. onGroupExpand uses it to collapse the previous group, so at most
	 * one stays expanded.
	 */
	protected int mExpandedGroup = -1;
	protected ArrayList<BluetoothDevice> mBluetoothDeviceArrayList = null;
	int mUserRecordsNo;
	int mDoorCodesNo;
	/**
	 * Boxed Boolean, saved in and restored from the instance bundle. It is set to false in
	 * onCreate before use, so unboxing it never meets null there.
	 */
	Boolean mShowModifyConf;
	// Messages
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	public static final int MESSAGE_WRITE_ERROR = 6;
	
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	/**
	 * Action codes carried by the dialog fragments back into onDeviceChosen. NO_ACTION marks
	 * anything else.
	 */
	public static int START_NEW_CONFIGURATION = 0;
	public static int START_NEW_DATABASE = 1;
	public static int NO_ACTION = 0xff; 
	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 106;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 107;
	public static final int REQUEST_ENABLE_BT = 105;

	/**
	 * Parses configuration and record files chosen in ActivityFileChooser.
	 */
	FileManager fm = null;
	private static final int DIALOG_ENTER_PASSWORD = 1;
	ProgressDialog connectingDialog = null;
	/**
	 * Handle of the logcat process that onCreate starts when storage is removable.
	 */
	Process mLogcat = null;
	// The main state of the activity
	TwoVoiceActivityState state = null;
	// The progress dialog fragment
	ProgressDialogFragment  mProgressDlg = null;
	
	/*******************************************************************************************************/
	private final Handler mHandler = new Handler() {
		// Runs on the main thread for each reply the service sends to mMessenger. Each download
		// reply stores its data and then sends the request for the next step, so the steps run in
		// a fixed order without further user input.
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case MESSAGE_WRITE_ERROR:
				Toast.makeText(getApplicationContext(), R.string.error_retry,
						Toast.LENGTH_SHORT).show();
				break;

			case MessageIntf.CMD_AUTHENTICATION:
				// authentication result
				if(0 == msg.arg1) {
					Toast.makeText(getApplicationContext(), R.string.erroreautenticazione,
							Toast.LENGTH_SHORT).show();
				}
				break;
				
				// connection with module completed
			case BluetoothService.CHECK_AND_CONNECT:
				// No module is connected, so the user picks one in ActivityBluetooth. The download
				// resumes in onActivityResult under ACTIVITY_BLUETOOTH.
				if(TwoVoiceBluetoothService.STATE_CONNECTED != msg.arg1) {
					Intent i = new Intent(TwoVoiceAndroidActivity.this,
							ActivityBluetooth.class);
					startActivityForResult(i,ACTIVITY_BLUETOOTH);
				}
				else {
					// The already connected module's model and firmware become the edited ones
					// before the download, so downloadUsers sends them in arg1 and arg2.
					state.mDevice = state.mConnectedDevice;
					state.mFirmware = state.mConnectedFirmware;
					if(TwoVoiceActivityState.DOWNLOADING_DATABASE == state.mAction) {
						// start downloading data
						downloadUsers();
					}
					if(TwoVoiceActivityState.DOWNLOADING_CONFIGURATION == state.mAction) {
						// start downloading the configuration
						downloadConfiguration();
					}
				}
				break;
				
			case BluetoothService.DOWNLOAD_DOORCODES:
				if(msg.obj != null) {
					// The received codes are appended to the list that downloadUsers prepared
					// through resetDatabase.
					for(DoorCodeListItem uli : (ArrayList<DoorCodeListItem>)msg.obj) {
						state.mDoorList.add(uli);
					}
				}
				// For this model the record chain ends after door codes. Clearing the flag lets
				// checkAndEnableRecords dismiss the progress dialog and show the counters.
				if(NorberoConstants.NORBERO_TWOVOICE == state.mDevice) {
					Toast.makeText(getApplicationContext(), R.string.trasmissionecompletata,
							Toast.LENGTH_SHORT).show();
					state.mProgressShowing = false;
					checkAndEnableRecords();
					break;
				}
				// start proximitykeys download
				TwoVoiceAndroidActivity.this.sendMessage(Message.obtain(null,BluetoothService.DOWNLOAD_KEYCODES));
				break;

			case BluetoothService.DOWNLOAD_CONFIGURATION:
			{
				// A missing payload stops the chain here with an error toast, and no editor is
				// opened.
				if(msg.obj == null) {
					Toast.makeText(getApplicationContext(), R.string.errorecaricamentodati,
							Toast.LENGTH_SHORT).show();
					break;
				}
				// For this model the main block is the whole configuration, so the editor opens at
				// once.
				if(NorberoConstants.NORBERO_TWOVOICE == state.mDevice) {
					Intent i = new Intent(TwoVoiceAndroidActivity.this,
							ActivityConfiguration.class);
					state.mConfState.parseFromByteStringConfiguration((byte[])msg.obj, state.mDevice);
					prepareBundle(i);
					startActivityForResult(i, ACTIVITY_NEW_CONFIGURATION);			
					break;
				}
				// other devices also need the additional configuration
				state.mConfState.parseFromByteStringConfiguration((byte[])msg.obj, state.mDevice);		
				Log.v(TAG,"Asking for additional configuration");
				TwoVoiceAndroidActivity.this.sendMessage(Message.obtain(null,BluetoothService.DOWNLOAD_ADDITIONAL_CONFIGURATION));	
				break;
			}

			case BluetoothService.DOWNLOAD_ADDITIONAL_CONFIGURATION:
			{
				if(msg.obj == null) {
					Toast.makeText(getApplicationContext(), R.string.errorecaricamentodati,
							Toast.LENGTH_SHORT).show();
					break;
				}
				// The additional block is merged into the same mConfState. The editor then opens
				// under ACTIVITY_NEW_CONFIGURATION, so its result is handled like a freshly
				// created configuration.
				state.mConfState.parseFromByteStringAddictionalConfiguration((byte[]) msg.obj);
				Intent i = new Intent(TwoVoiceAndroidActivity.this,
						ActivityConfiguration.class);
				prepareBundle(i);
				startActivityForResult(i, ACTIVITY_NEW_CONFIGURATION);
				break;
			}

			// Last step of the record chain for models other than NORBERO_TWOVOICE. It appends the
			// keys, reports completion and lets checkAndEnableRecords refresh the groups and close
			// the dialog.
			case BluetoothService.DOWNLOAD_KEYCODES:
				if(msg.obj != null) {
					for(ProximityKeyListItem uli : (ArrayList<ProximityKeyListItem>)msg.obj) {
						state.mKeyList.add(uli);
					}
				}
				Toast.makeText(getApplicationContext(), R.string.trasmissionecompletata,
						Toast.LENGTH_SHORT).show();
				state.mProgressShowing = false;
				checkAndEnableRecords();
				break;
				
			// First step of the record chain. The users are appended, then door codes are
			// requested, and their reply arrives in DOWNLOAD_DOORCODES.
			case BluetoothService.DOWNLOAD_USERS:
				if(msg.obj != null) {
					for(UserListItem uli : (ArrayList<UserListItem>)msg.obj) {
						state.mUserList.add(uli);
					}
				}
				// start downloading doorcodes
				TwoVoiceAndroidActivity.this.sendMessage(Message.obtain(null,BluetoothService.DOWNLOAD_DOORCODES));
				break;

			case BluetoothService.DOWNLOAD_PROGRESS:
				// arg1 is the current value and arg2 the maximum. A value of 0 opens a new
				// determinate dialog.
				showProgress(msg.arg1, msg.arg2);
				break;

			default:
				break;
			}
		}
	};
	/*******************************************************************************************************/
	
	/**
	 * Messenger for communicating with the service.
	 */
	Messenger mService = null;
	/**
	 * Set as replyTo on every outgoing message, so the service's answers arrive in mHandler.
	 */
	final Messenger mMessenger = new Messenger(mHandler);
	/**
	 * Flag indicating whether we have called bind on the service.
	 */
	boolean mIsBound;
    /*******************************************************************************************************/
	/**
	 * Connection to the Bluetooth service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
	    // Until this runs, mService is null and sendMessage drops commands. Registering with
	    // REGISTER_CLIENT gives the service the Messenger it replies to.
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established, giving us the object we can use to
	        // interact with the service.
	        mService = new Messenger(service);
	        // Register this activity as a client of the service.
	        try {
	            Message msg = Message.obtain(null, BluetoothService.REGISTER_CLIENT);
	            msg.replyTo = mMessenger;
	            mService.send(msg);
	        } catch (RemoteException e) {
	            // In this case the service has crashed before we could even
	            // do anything with it; we can count on soon being
	            // disconnected (and then reconnected if it can be restarted)
	            // so there is no need to do anything here.
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        mService = null;
	    }
	};
	/*******************************************************************************************************/

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The whole state is stored under TAG and read back in onCreate when the activity is
		// recreated.
		outState.putParcelable(TAG, state);
		outState.putBoolean(ACTIVITY_SHOW_MODIFY, mShowModifyConf);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Builds the menu, restores or creates the state, then rebuilds the record groups and the
		// modify entry from that state. The Bluetooth service is started only after the location
		// permission is known.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		mShowModifyConf=false;
						
		 mMainListItems = new ArrayList<ListItem>();
		fm  = new FileManager(this);
		
		// The log file sits at the root of external storage. Only when that storage is removable
		// is the old file deleted and a new logcat process started that writes into it.
		File filename = new File(Environment.getExternalStorageDirectory()+"/Log_twovoice.log");
		
		if(Environment.isExternalStorageRemovable())
		{
			try {
				filename.delete();
			    filename.createNewFile();
				String cmd = "logcat -f "+filename;
				mLogcat = Runtime.getRuntime().exec(cmd);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Log.d("TwoVoiceAndroidActivity", "Log to file '"+filename + "' = ON");
		}
		else
		{
		Log.d("TwoVoiceAndroidActivity", "Log to file '"+filename + "' = OFF");	
		} 

		// After a rotation the parcelled state and the modify flag come back. On a first start no
		// bundle exists and a fresh state is made.
		if(savedInstanceState != null) {
			state = (TwoVoiceActivityState)savedInstanceState.getParcelable(TAG);
			mShowModifyConf = savedInstanceState.getBoolean(ACTIVITY_SHOW_MODIFY);
		}
		if(state == null) {
			// initialize state only on the first creation
			state = new TwoVoiceActivityState();
		}
		
		mUserRecordsNo = 0;
		mDoorCodesNo = 0;
		
		// Child order 0 read from device, 1 new, 2 load from file must match the childPosition
		// cases in onChildClick. Child 3, modify, is added later.
		mConfigurationListItem = new ListItem(R.drawable.u02_action_settings,R.string.configurazione,R.color.win_red);
		mConfigurationListItem.addChild( new ListItem(R.drawable.u05_content_copy,R.string.leggidaldispositivo,R.color.win_red));
		mConfigurationListItem.addChild( new ListItem(R.drawable.u04_collections_new_label,R.string.nuovaconfigurazione,R.color.win_red));
		mConfigurationListItem.addChild( new ListItem(R.drawable.u04_collections_collection,R.string.caricadafile,R.color.win_red));
		mMainListItems.add(mConfigurationListItem);

		// Same child order as the configuration group, handled by case 1 in onChildClick.
		mDatabaseListItem = new ListItem(R.drawable.u10_device_access_storage,R.string.database,R.color.win_blue);
		mDatabaseListItem.addChild( new ListItem(R.drawable.ic_action_copy,R.string.leggidaldispositivo,R.color.win_blue));
		mDatabaseListItem.addChild( new ListItem(R.drawable.u04_collections_new_label,R.string.nuovodatabase,R.color.win_blue));
		mDatabaseListItem.addChild( new ListItem(R.drawable.u04_collections_collection,R.string.caricadafile,R.color.win_blue));
		mMainListItems.add(mDatabaseListItem);
						
		mMainListView = (ExpandableListView)findViewById(norbero.twovoice.R.id.main$ListViewOptions);
		mMainListAdapter = new NorberoExpandableListAdapter(this,R.layout.grouplistrow,mMainListItems);
		mMainListView.setAdapter(mMainListAdapter);
		mMainListView.setOnGroupExpandListener(this);
		mMainListView.setOnChildClickListener(this);

		// With a restored database these calls append the record groups again. With a restored
		// modify flag they add the modify child again.
		checkAndEnableRecords();
		checkAndEnableModifyConf();
				
		Button b = (Button)findViewById(R.id.main$buttonExit);
		b.setOnClickListener(this);
		Button b1 = (Button)findViewById(R.id.main$buttonInfo);
		b1.setOnClickListener(this);
		
		// Binding is deferred until ACCESS_COARSE_LOCATION is granted. Otherwise the answer
		// arrives in onRequestPermissionsResult.
		int permissionCheck = ContextCompat.checkSelfPermission(this,
		        android.Manifest.permission.ACCESS_COARSE_LOCATION);
		if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
			startBluetoothService();
		}
		else {
			// Ask for the location permission needed by Bluetooth
			ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION}, CUSTOM_REQUEST_COARSE_LOCATION_PERMISSIONS );
		}
	}
	
	/**
	 * startService keeps the service alive beyond the binding. onDestroy stops it explicitly with
	 * STOP_SERVICE.
	 */
	private void startBluetoothService() {
		
	    // Start and bind the Bluetooth service
		Intent intent = new Intent(this, BluetoothService.class);
		startService(intent);
		doBindService();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		switch (requestCode) {
			case CUSTOM_REQUEST_COARSE_LOCATION_PERMISSIONS: {
				// An empty result array, as when the request is interrupted, is treated like a
				// denial and closes the activity.
				if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startBluetoothService();
				}				
				else
				finish();
				break;
			}
		default:
			break;
		}
	}
	
	
	@Override
	public synchronized void onResume() {

		super.onResume();
	}

	@Override
	public void onDestroy() {

		// STOP_SERVICE must go out before doUnbindService, because sendMessage only sends while
		// mIsBound is true and mService is set.
		sendMessage(Message.obtain(null,BluetoothService.STOP_SERVICE,-1,-1,null));
		if (mIsBound) {
			doUnbindService();
		}
		// The logcat copy started in onCreate ends with the activity; onCreate starts it again.
		if(null != mLogcat)
			mLogcat.destroy();
		if(null != mProgressDlg) {
		mProgressDlg.dismiss();
		mProgressDlg = null;
		}

		super.onDestroy();
	}

	/**
	 * Keeps the record groups in step with the state. The groups are appended when users, door
	 * codes and database name all exist, and removed when there is no database name. The counters
	 * are refreshed and the progress dialog is closed when no download is running. Example: with 2
	 * groups, users, door codes and a database name set and model 2 with a key list, it appends
	 * groups 2, 3 and 4 and sets their counters to the three list sizes.
	 */
	protected void checkAndEnableRecords() {
		if( null!= mMainListItems) {
			ListItem li = mMainListItems.get(1);
			if(null != li) {
				if((state.mUserList != null) && (state.mDoorList != null) && (state.mDbName != null)) {
					// The size guard makes the groups get appended only while none are present, so
					// repeated calls do not duplicate them.
					if(3 >= mMainListItems.size()) {
						ListItem parent = new ListItem(R.drawable.u06_social_group,R.string.recordutenti,R.color.win_green);
						mMainListItems.add(parent);
						parent = new ListItem(R.drawable.u10_device_access_accounts,R.string.codiciapriporta,R.color.win_ocra);
						mMainListItems.add(parent);
						// Only model 2 with a key list gets the proximity-key group at index 4.
						if((2==state.mDevice) && (null != state.mKeyList)) {
							parent = new ListItem(R.drawable.proximitykey,R.string.proximitykeys,R.color.win_purple);
							mMainListItems.add(parent);
						}
					}
				}
			
				if(null != state.mDbName) {
					// A list of 4 groups gets user and door-code counters; a list of 5 also gets
					// the key counter.
					if(4 <= mMainListItems.size()) {
						mMainListItems.get(2).setCounter(state.mUserList.size());
						mMainListItems.get(3).setCounter(state.mDoorList.size());
					}
					if(5 <= mMainListItems.size())
						mMainListItems.get(4).setCounter(state.mKeyList.size());
					mMainListAdapter.notifyDataSetChanged();
				}

				if(null == state.mDbName) {
					removeRecords();
				}

				// The dialog is kept while a download chain still has mProgressShowing set.
				if(!state.mProgressShowing) {
				if(null != mProgressDlg)
					mProgressDlg.dismiss();
				mProgressDlg = null;
			   }
			}
		}	
	}
	
	/**
	 * Removes from the highest index down, so the earlier indices stay valid: with 5 groups it
	 * removes 4, then 3, then 2, leaving the two fixed groups. With only 2 groups nothing changes.
	 */
	private void removeRecords() {
		if(4 < mMainListItems.size())
			mMainListItems.remove(4);
		if(3 < mMainListItems.size()) {
			mMainListItems.remove(3);
			mMainListItems.remove(2);
			mMainListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * While mShowModifyConf is true the group has a fourth modify child; while it is false a
	 * fourth child at index 3 is dropped. The size checks keep repeated calls from adding or
	 * removing twice.
	 */
	private void checkAndEnableModifyConf() {
		if(null != mConfigurationListItem) {
			if(mShowModifyConf) {
				if(4 > mConfigurationListItem.getItems().size()) {
					mConfigurationListItem.addChild( new ListItem(R.drawable.view_configuration,R.string.modifica,R.color.win_red));
				}
			}
			else {
				if(4 == mConfigurationListItem.getItems().size())
				mConfigurationListItem.removeChild(3);
			}
			mMainListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onClick(View view) {

		switch (view.getId()) {

			case R.id.main$buttonExit:
				// The module is told to disconnect before the activity closes. onDestroy then
				// stops the service.
				sendMessage(Message.obtain(null,MessageIntf.CMD_AUTHENTICATION,MessageAuthReq.DISCONNECT,-1,null));
				finish();
				break;
			
			case R.id.main$buttonInfo:
		    	DialogFragment newFragment = InfoDialogFragment.newInstance(R.string.app_name);
		        newFragment.show(getSupportFragmentManager(), "dialog");
				break;

		}
	}

	@Override
	public void onGroupExpand(int groupPosition) {

		// Collapsing the previously open group keeps a single group expanded.
		if((-1 != mExpandedGroup) && (groupPosition != mExpandedGroup)) {
			mMainListView.collapseGroup(mExpandedGroup);
		}
		mExpandedGroup = groupPosition;
		
		// The record groups have no children. They are collapsed at once and open their editor
		// with the full state.
		if(2 == groupPosition) {
			mMainListView.collapseGroup(groupPosition);
			Intent i = new Intent(TwoVoiceAndroidActivity.this,ActivityUserRecords.class);
			prepareBundle(i);
			startActivityForResult(i, ACTIVITY_EDIT_DATABASE);
		}
		if(3 == groupPosition) {
			mMainListView.collapseGroup(groupPosition);
			Intent i = new Intent(TwoVoiceAndroidActivity.this,ActivityDoorCodes.class);
			prepareBundle(i);
			startActivityForResult(i, ACTIVITY_EDIT_DATABASE);
		}
	
		if(4 == groupPosition) {
			mMainListView.collapseGroup(groupPosition);
			Intent i = new Intent(TwoVoiceAndroidActivity.this,ActivityProximityKeys.class);
			prepareBundle(i);
			// Its result is handled together with ACTIVITY_EDIT_DATABASE in onActivityResult.
			startActivityForResult(i, ACTIVITY_PROXIMITY_KEYS);
		}
	}

	 @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
		 // The default label sits first, but a switch still matches the numbered cases before
		 // falling back to it.
		 Log.v(TAG,"Clicked child: "+childPosition+"Group: "+groupPosition);
		
		switch(groupPosition) {
		
		default:
			break;
			
		// configuration chosen
		case 0:
			switch(childPosition) {
			case 0:
				// read configuration from device
				state.resetConfiguration(state.mDevice,state.mFirmware);
				state.mDbName = null;
				state.mAction = TwoVoiceActivityState.DOWNLOADING_CONFIGURATION;
				sendMessage(Message.obtain(null,BluetoothService.CHECK_AND_CONNECT));
				break;
			case 1:
				// The chosen model and firmware come back through onDeviceChosen with
				// START_NEW_CONFIGURATION.
				AlertDialogFragment alertFragment = AlertDialogFragment.newInstance(R.string.choosedevice);
				alertFragment.setAction(START_NEW_CONFIGURATION);
			    alertFragment.show(getSupportFragmentManager(), "Info");
			    break;
			case 2:
				// Both file loads share ACTIVITY_READ_FROM_DATABASE, and mAction tells
				// onActivityResult which branch to take.
				state.mAction = TwoVoiceActivityState.FILE_LOAD_CONFIGURATION;
				Intent i1 = new Intent(TwoVoiceAndroidActivity.this,ActivityFileChooser.class);
				i1.putExtra("ICON", R.drawable.u05_content_save);
				i1.putExtra("TEXT", R.string.leggidaldatabase);
				i1.putExtra("VALUE", 0);
				i1.putExtra("EXTENSION", NorberoFile.EXT_DB_EXCEL);
				startActivityForResult(i1, ACTIVITY_READ_FROM_DATABASE);
				break;
			// Present only while checkAndEnableModifyConf has added the modify child. It edits the
			// current state without a download.
			case 3:
				Intent i = new Intent(TwoVoiceAndroidActivity.this,ActivityConfiguration.class);
				prepareBundle(i);
				startActivityForResult(i, ACTIVITY_MODIFY_CONFIGURATION);
			break;
			}
		break;
		
		// database chosen
		case 1:
			(mMainListView).collapseGroup(1);
			switch(childPosition) {
			case 0:
				// Old record groups go first and an indeterminate dialog is shown. The flag set
				// there is cleared at the end of the download chain or when the Bluetooth picker
				// returns without a model.
				state.mAction = TwoVoiceActivityState.DOWNLOADING_DATABASE;
				removeRecords();
				showProgress();
				sendMessage(Message.obtain(null,BluetoothService.CHECK_AND_CONNECT));
				break;
			case 1:
				AlertDialogFragment alertFragment = AlertDialogFragment.newInstance(R.string.choosedevice);
				alertFragment.setAction(START_NEW_DATABASE);
			    alertFragment.show(getSupportFragmentManager(), "Info");
				break;
			case 2:
				state.mAction = TwoVoiceActivityState.FILE_LOAD_EXCEL;
				Intent i = new Intent(TwoVoiceAndroidActivity.this,ActivityFileChooser.class);
				i.putExtra("ICON", R.drawable.u05_content_save);
				i.putExtra("TEXT", R.string.leggidaldatabase);
				i.putExtra("VALUE", 0);
				i.putExtra("EXTENSION", NorberoFile.EXT_DB_EXCEL);
				startActivityForResult(i, ACTIVITY_READ_FROM_DATABASE);
				break;
			}
			break;
		}
		// Returning false leaves the click to the list view's own handling.
		return false;
    }
	 
	 /**
	  * Disconnects the module, resets the configuration to defaults for the chosen model and opens
	  * the editor. Records are discarded only when the model or firmware changes. prepareBundle
	  * writes ACTIVITY_DB_NAME again when mDbName is set, and the later putExtra replaces the
	  * configuration file name with the records file.
	  */
	 public void doNewConfiguration(int device,int firmware) {
			// new configuration
			sendMessage(Message.obtain(null,MessageIntf.CMD_AUTHENTICATION,MessageAuthReq.DISCONNECT,-1,null));
			Intent i = new Intent(TwoVoiceAndroidActivity.this,
					ActivityConfiguration.class);
			if((state.mDevice != device) || (state.mFirmware != firmware)) {
				removeRecords();
				state.resetDatabase();
			}
			state.mDevice = device;
			state.mFirmware = firmware;
			state.resetConfiguration(state.mDevice,state.mFirmware);
			if(null!=state.mDbConfName)
				i.putExtra(ACTIVITY_DB_NAME, (Parcelable) state.mDbConfName);
			prepareBundle(i);
			startActivityForResult(i, ACTIVITY_DEFAULT_CONFIGURATION);
	 }
	 
	 /**
	  * Mirror of doNewConfiguration: the configuration is reset only on a model or firmware
	  * change, the records always. The new empty NorberoFile makes mDbName non-null, which is what
	  * shows the record groups.
	  */
	 public void doNewDatabase(int device,int firmware) {
			sendMessage(Message.obtain(null,MessageIntf.CMD_AUTHENTICATION,MessageAuthReq.DISCONNECT,-1,null));
			if((state.mDevice != device) ||(state.mFirmware != firmware)) {
				state.resetConfiguration(device,firmware);
			}
			state.mDevice = device;
			state.mFirmware = firmware;
			removeRecords();
			state.resetDatabase();
			state.mDbName = new NorberoFile();
			checkAndEnableRecords();
	 }
	
	/**
	 * Every editor returns the same extras that prepareBundle sends, so each branch replaces the
	 * matching state fields and then refreshes the groups.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		
		default:
			break;
			
		case ACTIVITY_READ_FROM_DATABASE:
			if (RESULT_OK == resultCode) {
				// loadXMLDatabase fills the configuration and the three lists. It returns the
				// model at index 0 and the firmware at index 1, or null when the file cannot be
				// read.
				NorberoFile uf = data.getParcelableExtra("ActivityFileChooser");
				int[] deviceinfo;
				// A configuration load resets everything. On success it records the file as
				// mDbConfName, clears mDbName and opens the editor with the loaded data.
				if (TwoVoiceActivityState.FILE_LOAD_CONFIGURATION == state.mAction) {
					state.reset();
					deviceinfo	= fm.loadXMLDatabase(uf,state.mConfState,state.mUserList,state.mDoorList,state.mKeyList);
					if(null == deviceinfo) {
						Toast.makeText(this, R.string.errorecaricamentodati,Toast.LENGTH_SHORT).show();
					}
					else {
						state.mDevice = deviceinfo[0];
						state.mFirmware = deviceinfo[1];
						state.mDbConfName = uf;
						state.mDbName = null;
					Intent i = new Intent(TwoVoiceAndroidActivity.this,
							ActivityConfiguration.class);
						i.putExtra(ACTIVITY_DB_NAME, (Parcelable) state.mDbConfName);
						prepareBundle(i);
						startActivityForResult(i, ACTIVITY_NEW_CONFIGURATION);
					}
				}
				// A records load also resets the state and removes the groups. Only on success do
				// the file and its model become current; either way checkAndEnableRecords then
				// rebuilds the menu from what is left.
				if (TwoVoiceActivityState.FILE_LOAD_EXCEL == state.mAction) {
					state.reset();
					removeRecords();
					deviceinfo	= fm.loadXMLDatabase(uf,state.mConfState,state.mUserList,state.mDoorList,state.mKeyList);
					if(null != deviceinfo) {
						state.mDbName = uf;
						state.mDevice = deviceinfo[0];
						state.mFirmware = deviceinfo[1];
					}
					else {
						Toast.makeText(this, R.string.errorecaricamentodati,Toast.LENGTH_SHORT).show();
					}
					checkAndEnableRecords();
				}

			}
			break;

			// Results carry the same extras prepareBundle sends. A non-empty user list gets a new
			// NorberoFile as mDbName so its groups appear. The modify entry is shown even when the
			// editor returns no data.
			case ACTIVITY_MODIFY_CONFIGURATION:			
				if(data != null)  {
					state.mUserList = data.getParcelableArrayListExtra("USERS");
					state.mDoorList = data.getParcelableArrayListExtra("DOORS");
					state.mKeyList = data.getParcelableArrayListExtra("KEYS");
					state.mDbConfName =  data.getParcelableExtra(ACTIVITY_DB_NAME);
					state.mConfState = new ConfigurationState(data.getByteArrayExtra("CONFIGURATION"),state.mDevice);
					// A missing model extra falls back to 1 and a missing firmware to 0. The
					// connected values fall back to the ones just read.
					state.mDevice = data.getIntExtra(TwoVoiceAndroidActivity.DEVICE_MODEL, 1);
					state.mFirmware = data.getIntExtra(TwoVoiceAndroidActivity.DEVICE_FIRMWARE, 0);
					state.mConnectedDevice = data.getIntExtra(TwoVoiceAndroidActivity.CONNECTED_DEVICE_MODEL, state.mDevice);
					state.mConnectedFirmware = data.getIntExtra(TwoVoiceAndroidActivity.CONNECTED_DEVICE_FIRMWARE, state.mFirmware);
					state.mConnectedConfiguration = data.getByteArrayExtra(NorberoConstants.CONFIGURATION);
					if((state.mUserList!=null) && (state.mUserList.size()>0))
						state.mDbName = new NorberoFile();
					
					checkAndEnableRecords();
				}
				mShowModifyConf=true;
				checkAndEnableModifyConf();
				break;
				
			// A default configuration falls through and is handled exactly like a new or
			// downloaded one.
			case ACTIVITY_DEFAULT_CONFIGURATION:
				
			case ACTIVITY_NEW_CONFIGURATION:

				// A non-empty user list gets a new NorberoFile as mDbName so its groups appear.
				// The modify entry is enabled even when no data comes back.
				if(data != null)  {
					state.mUserList = data.getParcelableArrayListExtra("USERS");
					state.mDoorList = data.getParcelableArrayListExtra("DOORS");
					state.mKeyList = data.getParcelableArrayListExtra("KEYS");
					state.mDbConfName =  data.getParcelableExtra(ACTIVITY_DB_NAME);
					state.mConfState = new ConfigurationState(data.getByteArrayExtra("CONFIGURATION"),state.mDevice);
					state.mDevice = data.getIntExtra(TwoVoiceAndroidActivity.DEVICE_MODEL, 1);
					state.mFirmware = data.getIntExtra(TwoVoiceAndroidActivity.DEVICE_FIRMWARE, 0);
					state.mConnectedDevice = data.getIntExtra(TwoVoiceAndroidActivity.CONNECTED_DEVICE_MODEL, state.mDevice);
					state.mConnectedFirmware = data.getIntExtra(TwoVoiceAndroidActivity.CONNECTED_DEVICE_FIRMWARE, state.mFirmware);
					state.mConnectedConfiguration = data.getByteArrayExtra(NorberoConstants.CONFIGURATION);
					if((state.mUserList!=null) && (state.mUserList.size()>0))
						state.mDbName = new NorberoFile();
					
					checkAndEnableRecords();
				}
				mShowModifyConf=true;
				checkAndEnableModifyConf();
				break;
				
			// The result code is the connected model, 1 or 2; on RESULT_CANCELED (0) or RESULT_OK
			// (-1) only a progress dialog shown for a record read is closed. Firmware defaults to 0
			// when the extra is missing.
			case ACTIVITY_BLUETOOTH:
				if (NorberoConstants.NORBERO_ELEKTA == resultCode || NorberoConstants.NORBERO_TWOVOICE == resultCode)  {
					
					state.mConnectedDevice = resultCode;
					if(data != null) {
						state.mConnectedFirmware = data.getIntExtra(NorberoConstants.FIRMWARE, 0);
						state.mConnectedConfiguration = data.getByteArrayExtra(NorberoConstants.CONFIGURATION);
					}
					if(TwoVoiceActivityState.DOWNLOADING_DATABASE == state.mAction) {
						// start downloading data
						state.mDevice = state.mConnectedDevice;
						state.mFirmware = state.mConnectedFirmware;
						downloadUsers();
					}
					if(TwoVoiceActivityState.DOWNLOADING_CONFIGURATION == state.mAction) {
						// start downloading the configuration
						state.mDevice = state.mConnectedDevice;
						state.mFirmware = state.mConnectedFirmware;
						downloadConfiguration();
					}
				}
				else if(state.mProgressShowing) {
					state.mProgressShowing = false;
					checkAndEnableRecords();
				}
				break;
				
			// Nothing is taken back from this request code.
			case ACTIVITY_SAVE_TO_DATABASE:
				break;
				
			// Unlike the configuration branches, mDbName is replaced by the returned extra. An
			// editor that sends back no name therefore makes checkAndEnableRecords remove the
			// record groups.
			case ACTIVITY_EDIT_DATABASE:
			case ACTIVITY_PROXIMITY_KEYS:
				if(data != null)  {

					state.mUserList = data.getParcelableArrayListExtra("USERS");
					state.mDoorList = data.getParcelableArrayListExtra("DOORS");
					state.mKeyList = data.getParcelableArrayListExtra("KEYS");
					state.mDbName =  data.getParcelableExtra(ACTIVITY_DB_NAME);
					state.mConfState = new ConfigurationState(data.getByteArrayExtra("CONFIGURATION"),state.mDevice);
					state.mDevice = data.getIntExtra(TwoVoiceAndroidActivity.DEVICE_MODEL, 1);
					state.mFirmware = data.getIntExtra(TwoVoiceAndroidActivity.DEVICE_FIRMWARE, 0);
					state.mConnectedDevice = data.getIntExtra(TwoVoiceAndroidActivity.CONNECTED_DEVICE_MODEL, state.mDevice);
					state.mConnectedFirmware = data.getIntExtra(TwoVoiceAndroidActivity.CONNECTED_DEVICE_FIRMWARE, state.mFirmware);
					state.mConnectedConfiguration = data.getByteArrayExtra(NorberoConstants.CONFIGURATION);
					checkAndEnableRecords();
				}
			break;
			
		} // end switch(requestCode)
	}
	
	/**
	 * Copies the state into the extras that every editor reads and returns. The configuration is
	 * serialised for the current model, and the file name is added only when a records database
	 * exists.
	 */
	private void prepareBundle(Intent i) {
		if(state.mDbName != null) {
			i.putExtra(ACTIVITY_DB_NAME, (Parcelable) state.mDbName);
		}

		i.putParcelableArrayListExtra("USERS", state.mUserList);
		i.putParcelableArrayListExtra("DOORS", state.mDoorList);
		i.putParcelableArrayListExtra("KEYS", state.mKeyList);
		i.putExtra("CONFIGURATION",state.mConfState.toByteString(state.mDevice));
		i.putExtra(DEVICE_MODEL, state.mDevice);
		i.putExtra(DEVICE_FIRMWARE, state.mFirmware);
		i.putExtra(CONNECTED_DEVICE_MODEL,state.mConnectedDevice);
		i.putExtra(CONNECTED_DEVICE_FIRMWARE,state.mConnectedFirmware);
		i.putExtra(NorberoConstants.CONFIGURATION, state.mConnectedConfiguration);
	}
	
	/**
	 * Empties the lists and installs a new unnamed NorberoFile, so the record groups appear when
	 * the chain ends. The service receives the model in arg1 and the firmware in arg2.
	 */
	protected void downloadUsers() {
		// reset database file
		state.resetDatabase();
		state.mDbName = new NorberoFile();
		state.mAction = TwoVoiceActivityState.RECEIVING_USERS;
		mUserRecordsNo = 0;
		mDoorCodesNo = 0;
		sendMessage(Message.obtain(null,BluetoothService.DOWNLOAD_USERS,state.mDevice,state.mFirmware));
	}
	
	
	/**
	 * Reuses an existing dialog fragment if one is held and marks a download as running.
	 */
	protected void showProgress() {
		if(null == mProgressDlg) {
			mProgressDlg =  ProgressDialogFragment.newInstance();
		}
		mProgressDlg.show(getSupportFragmentManager(), TAG);
		state.mProgressShowing = true;
	}
	
	/**
	 * A value of 0 replaces any open dialog with a new one having the given maximum; any other
	 * value only moves the bar of the existing dialog. Example: (0, 120) opens a dialog with a
	 * maximum of 120, and a later (60, 120) moves it to 60. When no dialog is held, a non-zero
	 * value is ignored.
	 */
	protected void showProgress(int value,int maxvalue) {
		if(value == 0) {
			if(null != mProgressDlg) {
				mProgressDlg.dismiss();
				mProgressDlg = null;
			}
			mProgressDlg =  ProgressDialogFragment.newInstance(false,value,maxvalue,getResources().getString(R.string.wait));
			mProgressDlg.show(getSupportFragmentManager(), TAG);
		    state.mProgressShowing = true;
		}
		else {
			if(null != mProgressDlg) {
			mProgressDlg.setProgressValue(value);
			}
		}
	}
	
	
	/**
	 * The reply is handled under BluetoothService.DOWNLOAD_CONFIGURATION in mHandler.
	 */
	protected void downloadConfiguration() {
		sendMessage(Message.obtain(null,BluetoothService.DOWNLOAD_CONFIGURATION));
	}
	
	protected void downloadDoorCodes() {
		state.mAction = TwoVoiceActivityState.RECEIVING_DOORS;
		sendMessage(Message.obtain(null,2,3,-1,null));
	}
	
	/**
	 * Builds the text shown in the info dialog. The version code is zero-padded to four digits, so
	 * code 37 appears as 0037. Returns null when the package lookup fails.
	 */
	private String getVersion() {
		String appInfo = null;
		try {
			PackageInfo pi = getApplicationContext()
					.getPackageManager()
					.getPackageInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			int versionNumber = pi.versionCode;
			String strVersionNumber = String.format("%04d", versionNumber);
			appInfo = "Release : " + pi.versionName + "-" + strVersionNumber;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appInfo;
	}
	
	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. The connection itself is reported
	 * later to mConnection.
	 */
	void doBindService() {
	    // Establish a connection with the service.  We use an explicit
	    // class name because we want a specific service implementation that
	    // we know will be running in our own process (and thus won't be
	    // supporting component replacement by other applications).
	    bindService(new Intent(this, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
	    mIsBound = true;
	}

	/**
	 * Unregisters first, so the service stops replying to mMessenger before the binding is
	 * released.
	 */
	void doUnbindService() {
	    if (mIsBound) {
	        // If we have received the service, and hence registered with it, then now is the time to unregister.
	        if (mService != null) {
	            try {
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
	
	/**
	 * Silently drops the message until the service is bound and connected. It sets replyTo so that
	 * any answer reaches mHandler, and ignores a RemoteException.
	 */
	private void sendMessage(Message msg) {
	   	 try {
    		 if(mIsBound && (mService != null)){
		      msg.replyTo = mMessenger;
	          mService.send(msg);
    		 }
	        } catch (RemoteException e) {
	            // There is nothing special we need to do if the service has crashed
	        }
	}
	
	/**
	 * A new configuration starts at once. A new database with firmware above 1 first asks for the
	 * logic code size, whose dialog calls doNewDatabase with firmware 2 or 3. Example: device item
	 * 1 gives firmware 3 and opens that dialog, while item 2 gives firmware 1 and goes straight to
	 * doNewDatabase.
	 */
	public void onDeviceChosen(int newdevice,int newfirmware,int action) {
		if(action == START_NEW_CONFIGURATION) {
			doNewConfiguration(newdevice,newfirmware);
		}
		if(action == START_NEW_DATABASE) {
		if(1 < (int)newfirmware) {			
		FirmwareDialogFragment alertFragment = FirmwareDialogFragment.newInstance(R.string.logiccodesize,newdevice);
		   alertFragment.setAction(action);
		    alertFragment.show(getSupportFragmentManager(), "Info");
			}
		else
			doNewDatabase(newdevice,newfirmware);
		}

	}
	
	/**
	 * Second step of the new-database choice. The title and model travel in the arguments, and the
	 * action is set with setAction before show.
	 */
	public static class FirmwareDialogFragment extends DialogFragment implements android.content.DialogInterface.OnClickListener {


		public static FirmwareDialogFragment newInstance(int title, int newdevice) {
			FirmwareDialogFragment frag = new FirmwareDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
			args.putInt("device", newdevice);
	        frag.setArguments(args);
	        return frag;
	    }
		
    	public int action = START_NEW_CONFIGURATION;
    	public int device = 1;
    	
    	/**
    	 * Accepts only the two action codes; any other value leaves action unchanged.
    	 */
    	public void setAction(int act) {
    		if((START_NEW_CONFIGURATION == act) ||
    		   (START_NEW_DATABASE == act))
    			action = act;
    		else
    			act = NO_ACTION;
    	}
    	
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        int title = getArguments().getInt("title");
	        device = getArguments().getInt("device");
	        return new AlertDialog.Builder(getActivity())
	                .setIcon(android.R.drawable.ic_dialog_info)
	                .setTitle(title)
	                .setItems(R.array.firmwarearray,this)
	                .create();
	    }

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Item 1 selects firmware 3; any other item selects 2.
			int firmware = 2;
			switch(which) {
			default:
				firmware = 2;
				break;
			case 1:
				firmware = 3;
				break;
			}
			
			if(action == START_NEW_CONFIGURATION) {
				((TwoVoiceAndroidActivity)getActivity()).doNewConfiguration(device, firmware);
			}
			if(action == START_NEW_DATABASE) {
				((TwoVoiceAndroidActivity)getActivity()).doNewDatabase(device, firmware);
			}
			dismiss();
		}
	}	
		
	/**
	 * Lets the user pick a model and firmware from R.array.devicearray for a new configuration or
	 * database, depending on the action set before show.
	 */
	public static class AlertDialogFragment extends DialogFragment implements android.content.DialogInterface.OnClickListener {

		public static AlertDialogFragment newInstance(int title) {
			AlertDialogFragment frag = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
	        frag.setArguments(args);
	        return frag;
	    }
    	    	
    	public int action = START_NEW_CONFIGURATION;
    	
    	public void setAction(int act) {
    		if((START_NEW_CONFIGURATION == act) ||
    		   (START_NEW_DATABASE == act))
    			action = act;
    		else
    			act = NO_ACTION;
    	}
    	
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        int title = getArguments().getInt("title");
	        return new AlertDialog.Builder(getActivity())
	                .setIcon(android.R.drawable.ic_dialog_info)
	                .setTitle(title)
	                .setItems(R.array.devicearray,this)
	                .create();
	    }

		@Override
		public void onClick(DialogInterface dialog, int which) {
			int newdevice = 1;
			int newfirmware = 0;
			
			switch(which) {
			default:
				newdevice = 1;
				break;
			case 1:
				newdevice = 1;
				newfirmware = 3;
				break;
			case 2:
				newdevice = 1;
				newfirmware = 1;
				break;
			case 3:
				newdevice = 2;
				newfirmware = 0;
				break;
			case 4:
				newdevice = 2;
				newfirmware = 3;
				break;
			}
			((TwoVoiceAndroidActivity)getActivity()).onDeviceChosen(newdevice,newfirmware,action);
			dismiss();
		}
	}
	
	/**
	 * Shows a titled message with an OK button that only closes it. The message resource is a
	 * field set with setTextResId before show, not an argument.
	 */
	public static class TextDialogFragment extends DialogFragment {

		public static TextDialogFragment newInstance(int appName) {
			TextDialogFragment frag = new TextDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", appName);
	        frag.setArguments(args);
	        return frag;
	    }
    	
    	/**
    	 * Must be set to a real string resource before the dialog is created, because
    	 * onCreateDialog resolves it with getString.
    	 */
    	int mResId = 0;
    	
    	public void setTextResId(int resId) {
    		mResId = resId;
    	}
    	
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        int title = getArguments().getInt("title");
			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(title)
					.setMessage(getActivity().getResources().getString(mResId))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create();
	    }
	}
	
	public static class InfoDialogFragment extends DialogFragment {

		public static InfoDialogFragment newInstance(int appName) {
			InfoDialogFragment frag = new InfoDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", appName);
	        frag.setArguments(args);
	        return frag;
	    }
	    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        int title = getArguments().getInt("title");
			return new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(title)
					.setMessage("(c) Example Vendor 2014-2016\n"+((TwoVoiceAndroidActivity)getActivity()).getVersion())
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create();
	    }
	}
	
	 /**
	  * Pairs each label with the icon at the same position. The row count comes from the icon
	  * array, so that array must not be longer than the label array.
	  */
	 public class DialogArrayAdapter extends ArrayAdapter<String> {

			public int[] resources = null;
			
			public DialogArrayAdapter(Context context, int textViewResourceId,String [] objects, int [] icons) {
			
				super(context, textViewResourceId,objects);
				resources = icons;
			}
			
			@Override
			public int getCount() {
				return resources == null ?  0 : resources.length;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
	
				// A recycled row is reused; otherwise iconchooserlist is inflated.
				View v = convertView;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.iconchooserlist, null);
				}
	
				// fill and returns view
				String label = (String)getItem(position);
				// Only rows with a label get their icon and text set.
				if(label != null) {
					ImageView iv = (ImageView)v.findViewById(R.id.IconChooserList$ImageView);
					TextView tv = (TextView)v.findViewById(R.id.IconChooserList$TextViewIcon);
					iv.setImageResource(resources[position]);
					tv.setText(label);
				}	
				return v;
			}
		}
		
}
