/*
 * Lets the user find nearby Bluetooth devices, pick one and unlock it with a PIN through a bound
 * BluetoothService, then hands the device type back to the caller. onCreate binds the service,
 * registers a receiver that fills the device list during discovery, and starts discovery or first
 * asks for Bluetooth to be enabled. Tapping a row sends CONNECT to the service, and the state
 * replies that reach mHandler drive a progress dialog and then the PIN screen. The PIN result goes
 * out as an authentication command, and a positive reply finishes with the device type as the
 * result code. A message sent before the service is connected waits in msgToSend and is delivered
 * from onServiceConnected.
 */
package norbero.twovoice.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import norbero.twovoice.NorberoConstants;
import norbero.twovoice.R;
import norbero.twovoice.TwoVoiceAndroidActivity;
import norbero.twovoice.bluetooth.BluetoothService;
import norbero.twovoice.bluetooth.TwoVoiceBluetoothService;
import norbero.twovoice.list.StateListItem;
import norbero.twovoice.list.StateListItemAdapter;
import norbero.twovoice.messages.MessageAuthReq;
import norbero.twovoice.messages.MessageIntf;

public class ActivityBluetooth extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "ActivityBluetooth";
	/**
	 * Shown while the service reports connecting, then dismissed and set back to null on
	 * connected, listen or none, so null means no dialog is up.
	 */
	ProgressDialog connectingDialog = null;

	/**
	 * Kept in step with mItems: the row at index i shows the device at index i, which onItemClick
	 * relies on when it maps a list position to a device.
	 */
	protected ArrayList<BluetoothDevice> mBluetoothDeviceArrayList = null;
	protected ArrayList<StateListItem> mItems = null;
    protected ListView mBluetoothListView = null;
    protected StateListItemAdapter mListAdapter = null;
    protected BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Set by onItemClick to the device being connected; the handler reads it for the log line and
	 * the connecting toast.
	 */
	BluetoothDevice mBluetoothDevice = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bluetoothlayout);
		// Binding comes first because both sendMessage overloads drop messages unless mIsBound is
		// set, and doBindService sets it.
		doBindService();
		
        ((Button) findViewById(R.id.bluetoothlayout$buttonPrevious)).setOnClickListener(this);
        ((Button) findViewById(R.id.bluetoothlayout$buttonSearch)).setOnClickListener(this);
        
        mBluetoothDeviceArrayList = new ArrayList<BluetoothDevice>();
        mItems = new ArrayList<StateListItem>();
        mBluetoothListView = (ListView) findViewById(R.id.bluetoothlayout$ListViewOptions);
        // The adapter wraps mItems itself, so every change to mItems must be followed by
        // notifyDataSetChanged for the list to redraw.
        mListAdapter = new StateListItemAdapter(this, R.layout.grouplistrow, mItems, true);
        mBluetoothListView.setAdapter(mListAdapter);
        mBluetoothListView.setOnItemClickListener(this);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered for the activity's whole life and unregistered in onDestroy; found devices
		// and the end of discovery both arrive here.
		registerReceiver(mBluetoothReceiver, filter);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    	// When Bluetooth is off, discovery is put off until onActivityResult sees the answer to
    	// the enable request.
    	if (!mBluetoothAdapter.isEnabled()) {
    		Toast.makeText(this, R.string.bluetoothinattivazione, Toast.LENGTH_SHORT).show();
    		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    		// 105: request to enable Bluetooth
    		startActivityForResult(enableBtIntent, TwoVoiceAndroidActivity.REQUEST_ENABLE_BT);
    	} else {
    		startBluetoothDiscovery();
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		switch (requestCode) {
 		case TwoVoiceAndroidActivity.ACTIVITY_PIN_EDIT: // PIN entered
 	   	    if(Activity.RESULT_OK == resultCode) {
 	   	    	// The PIN comes from the "ActivityPinEdit" extra and goes out with the CONNECT
 	   	    	// sub-type and the TwoVoice constant; because sendMessage sets replyTo, the
 	   	    	// service's answer reaches mHandler as CMD_AUTHENTICATION.
 	   	    	sendMessage(Message.obtain(null, MessageIntf.CMD_AUTHENTICATION, MessageAuthReq.CONNECT, NorberoConstants.NORBERO_TWOVOICE, data.getExtras().getString("ActivityPinEdit")));
 	   	    }
 			break;
 		case TwoVoiceAndroidActivity.REQUEST_ENABLE_BT: // Bluetooth enable request
 	   	    // Any result other than canceled counts as enabled and starts the scan.
 	   	    if (RESULT_CANCELED == resultCode) {
 	   	    	Toast.makeText(this, R.string.bluetoothnonattivo, Toast.LENGTH_SHORT).show();
 	   	    } else {
 	   	    	startBluetoothDiscovery();
 	   	    }
 			break;
 		}
	}
	
	/**
	 * Starts a fresh scan from empty lists, stopping a running one first; the discovery panel made
	 * visible here is hidden again by the receiver on ACTION_DISCOVERY_FINISHED.
	 */
	private void startBluetoothDiscovery() {
    	if (mBluetoothAdapter.isDiscovering()) {
    		mBluetoothAdapter.cancelDiscovery();
    	}
    	mBluetoothDeviceArrayList.clear();
    	mItems.clear();
    	mListAdapter.notifyDataSetChanged();
		Toast.makeText(this, R.string.ricercaincorso, Toast.LENGTH_LONG).show();
		((LinearLayout) findViewById(R.id.bluetoothlayout$LinearLayoutDiscovery)).setVisibility(View.VISIBLE);
    	mBluetoothAdapter.startDiscovery();
	}


	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
    	// Discovery is a heavy radio operation on Android, so it is stopped before asking the
    	// service to connect.
    	if (mBluetoothAdapter.isDiscovering()) {
    		mBluetoothAdapter.cancelDiscovery();
    	}
		// Rows and devices are appended together in the receiver, so the clicked position indexes
		// the device list directly.
		mBluetoothDevice = mBluetoothDeviceArrayList.get(position);
		// 258: ask the service to connect to the selected device
		Message msg = Message.obtain(null, BluetoothService.CONNECT, mBluetoothDevice);
		sendMessage(msg);
	}
	
	private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Discovery can report the same device more than once, so only new ones are added;
				// the label uses the name and falls back to the address when the name is null.
				if (!isDeviceAlreadyPresent(device)) {
					StateListItem sli = new StateListItem(
							R.drawable.u10_device_access_bluetooth, 
							R.drawable.u10_device_access_bluetooth,
							(device.getName() != null)? device.getName() : device.getAddress(), 
							(device.getName() != null)? device.getName() : device.getAddress(),
							true);
					sli.setBackgroundResId(R.drawable.shape_ws_bb, R.drawable.shape_bs_bb);
					mItems.add(sli);
					mBluetoothDeviceArrayList.add(device);
				}
        		// Runs after every found broadcast, whether or not a row was added.
        		mListAdapter.notifyDataSetChanged();
			}
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				((LinearLayout) findViewById(R.id.bluetoothlayout$LinearLayoutDiscovery)).setVisibility(View.GONE);
			}
		}
	};


	@Override
	public void onDestroy() {
		// Unbinding first lets doUnbindService send UNREGISTER_CLIENT while mService is still set.
		doUnbindService();
        if ( mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
        	mBluetoothAdapter.cancelDiscovery();
        }
		unregisterReceiver(mBluetoothReceiver);
		super.onDestroy();
	}

	/**
	 * Receives the service's replies through mMessenger, which is given to the service as replyTo
	 * on every outgoing message.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case TwoVoiceAndroidActivity.MESSAGE_STATE_CHANGE: // connection state changed
                switch (msg.arg1) {
                case TwoVoiceBluetoothService.STATE_CONNECTED: // connected
                	if (connectingDialog != null) {
        				connectingDialog.dismiss();
        			}
        			connectingDialog = null;
                    // Asks for a 4-digit PIN; its result comes back to onActivityResult under
                    // ACTIVITY_PIN_EDIT and is forwarded as the authentication request.
                    Intent serverIntent = new Intent(ActivityBluetooth.this, ActivityPinEdit.class);
         			serverIntent.putExtra("LENGTH", 4);
         			startActivityForResult(serverIntent, TwoVoiceAndroidActivity.ACTIVITY_PIN_EDIT);
         			if (mBluetoothDevice != null)
         				Log.v(TAG, "Connesso a " + mBluetoothDevice.getName());
         			else
         				Log.v(TAG, "Connesso come 2Voice Android");
                    break;
                case TwoVoiceBluetoothService.STATE_CONNECTING: // connecting
    				connectingDialog = ProgressDialog.show(ActivityBluetooth.this, "", getResources().getString(R.string.inconnessione), true);
        			Toast.makeText(ActivityBluetooth.this, mBluetoothDevice.getName(), Toast.LENGTH_SHORT).show();
                    break;
                case TwoVoiceBluetoothService.STATE_LISTEN:
                case TwoVoiceBluetoothService.STATE_NONE:
                	if (connectingDialog != null) {
        				connectingDialog.dismiss();
        			}
        			connectingDialog = null;
                    break;
                }
                break;
            case TwoVoiceAndroidActivity.MESSAGE_DEVICE_NAME: // device name
                Toast.makeText(getApplicationContext(), "Connected to " + msg.getData().getString(TwoVoiceAndroidActivity.DEVICE_NAME), Toast.LENGTH_SHORT).show();
                break;
            case TwoVoiceAndroidActivity.MESSAGE_TOAST: // toast
                Toast.makeText(getApplicationContext(), msg.getData().getString(TwoVoiceAndroidActivity.TOAST), Toast.LENGTH_SHORT).show();
                break;
            case MessageIntf.CMD_AUTHENTICATION: // PIN check reply
				// An arg1 of 1 means the PIN was accepted; any other value shows the
				// wrong-password toast and sets RESULT_OK but keeps the activity open.
				if (1 != msg.arg1) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.wrongpassword), Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
				} else {
					if (NorberoConstants.NORBERO_ELEKTA == msg.arg2) {
						Toast.makeText(getApplicationContext(), "Connected to an Elekta", Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(getApplicationContext(), "Connected to a TwoVoice", Toast.LENGTH_SHORT).show();
					}
					Intent devType = new Intent();
					// On success msg.obj must be a Bundle; a missing firmware entry becomes 0, and
					// the configuration byte array is copied as it comes.
					Bundle bun = (Bundle)msg.obj;
					devType.putExtra(NorberoConstants.FIRMWARE, bun.getInt(NorberoConstants.FIRMWARE, 0));
					devType.putExtra(NorberoConstants.CONFIGURATION, bun.getByteArray(NorberoConstants.CONFIGURATION));
					// The result code carries the device type from arg2, for example
					// NORBERO_ELEKTA, so the caller tells device kinds apart by result code rather
					// than by an extra.
					setResult(msg.arg2, devType);
					finish();
				}
				break;
            }
        }
    };
	
	/**
	 * Compares the new device's address with each stored address, ignoring case, so a stored
	 * "AA:BB" matches a new "aa:bb"; once a null or empty address is seen, the stored name is
	 * compared with the new address instead. Returns false on an empty list.
	 */
	protected boolean isDeviceAlreadyPresent(BluetoothDevice bd) {
        boolean ret = true, found = false, isMacValid = true;
		Log.v(TAG, "Found Device name: " + bd.getName() + " " + bd.getAddress());
    	String mac2 = bd.getAddress();
       	if ((null == mac2) || (0 == mac2.length()))
       		isMacValid = false;
       	if (ret) {
			for (BluetoothDevice bt : mBluetoothDeviceArrayList) {
		       	String mac1 = bt.getAddress();
		       	if ((null == mac1) || (0 == mac1.length()))
		       		isMacValid = false;
	        	if (isMacValid)
	        		found = mac1.equalsIgnoreCase(mac2);
	        	if (!isMacValid && bt.getName() != null)
	        		found = bt.getName().equalsIgnoreCase(bd.getAddress());
				if (found)
					break;
			}
       	}
		return found;

	}

	/**
	 * mIsBound is set as soon as bindService is called, but mService stays null until
	 * onServiceConnected, so early sends are queued.
	 */
	void doBindService() {
		bindService(new Intent(this, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * UNREGISTER_CLIENT tells the service to stop replying to this activity's messenger before the
	 * binding is dropped.
	 */
	void doUnbindService() {
		if (mIsBound) {
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, BluetoothService.UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
				}
			}
			unbindService(mConnection);
			mIsBound = false;
		}
	}
	final Messenger mMessenger = new Messenger(mHandler);
	Messenger mService = null;
	boolean mIsBound = false;
	/**
	 * Holds at most one queued message: a second send before the service connects replaces the
	 * first.
	 */
	Message msgToSend = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Sends whatever sendMessage queued while the binding was still pending.
			mService = new Messenger(service);
			try {
				if (msgToSend != null) {
					mService.send(msgToSend);
				}
			} catch (RemoteException e) {
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Once mService is null again, later sends are queued instead of sent.
			mService = null;
		}
	};
	
	/**
	 * Builds the message from its parts, then follows the same send-or-queue path as the Message
	 * overload below.
	 */
	private void sendMessage(int what, int arg1, int arg2, Object obj) {
		try {
			Message msg = null;
			if (mIsBound) {
				if (mService != null) {
					msgToSend = null;
					msg = Message.obtain(null, what, arg1, arg2, obj);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} else {
					msg = Message.obtain(null, what, arg1, arg2, obj);
					msg.replyTo = mMessenger;
					msgToSend = msg;
				}
			}
		} catch (RemoteException e) {
		}
	}
	
	/**
	 * Sets replyTo so the answer reaches mHandler; sends at once when connected, queues in
	 * msgToSend while binding, and drops the message when not bound.
	 */
	private void sendMessage(Message msg) {
		try {
			if (mIsBound) {
				if (mService != null) {
					msgToSend = null;
					msg.replyTo = mMessenger;
					mService.send(msg);
				} else {
					msg.replyTo = mMessenger;
					msgToSend = msg;
				}
			}
		} catch (RemoteException e) {
		}
	}

	@Override
	public void onClick(View v) {
        if (v != null) {
        	switch (v.getId()) {
        	case R.id.bluetoothlayout$buttonPrevious:
       			setResult(RESULT_OK);
            	finish();
            	startBluetoothDiscovery();
       			break;
        	case R.id.bluetoothlayout$buttonSearch:
        		// Clears the list and scans again from the start.
        		startBluetoothDiscovery();
        		break;
            }
        }
	}

}
