/*
 * Lets the user edit a device configuration held in a ConfigurationState. The configuration is
 * shown as a list of label/value rows, and it can be sent to a device through a bound Bluetooth
 * service or saved to a file. Every edit writes into state and then calls setupListItems, which
 * updates or appends rows by position; an edit can be an in-place toggle, a picker activity's
 * result or a dialog callback. mDevice and mFirmware are the edited model and firmware, and they
 * choose which rows, labels and ranges appear; mConnectedDevice and mConnectedFirmware describe
 * the device last reported as connected. An upload goes through CHECK_AND_CONNECT, an optional
 * device pick, a compatibility lookup, then UPLOAD_CONFIGURATION, with service replies arriving in
 * mHandler. The whole editing context travels in a Bundle, both for instance-state restore and as
 * the result handed back on Back or Previous.
 */
package norbero.twovoice.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

import norbero.twovoice.R;
import norbero.twovoice.NorberoConstants;
import norbero.twovoice.TwoVoiceAndroidActivity;
import norbero.twovoice.bluetooth.BluetoothService;
import norbero.twovoice.bluetooth.TwoVoiceBluetoothService;
import norbero.twovoice.file.FileManager;
import norbero.twovoice.file.NorberoFile;
import norbero.twovoice.list.ConfigurationListItem;
import norbero.twovoice.list.ConfigurationListItemCheck;
import norbero.twovoice.list.DoorCodeListItem;
import norbero.twovoice.list.GenericListItem;
import norbero.twovoice.list.GenericListItemAdapter;
import norbero.twovoice.list.ProximityKeyListItem;
import norbero.twovoice.list.UserListItem;
import norbero.twovoice.messages.MessageAuthReq;
import norbero.twovoice.messages.MessageIntf;

/**
 * Implements the list, row check box, date, time, interval and alert dialog callback interfaces,
 * so each of those widgets calls straight back into this activity, which edits state and refreshes
 * the rows itself.
 */
public class ActivityConfiguration extends FragmentActivity implements View.OnClickListener,
							AdapterView.OnItemClickListener, ConfigurationListItemCheck.onClickIntf,
							DatePickerDialogFragment.DatePickerDialogIntf,
								TimePickerDialogFragment.TimePickerDialogIntf,
								IntervalPickerDialogFragment.IntervalPickerDialogIntf,
								GenericAlertDialog.GenericAlertDialogListener{
	protected static final String TAG = "ActivityConfiguration";
	/**
	 * The configuration being edited. It is non-null once onCreate ends: restoreConfiguration
	 * always builds one, and otherwise a default model 1, firmware 0 state is created.
	 */
	protected ConfigurationState state = null;
	/**
	 * Rows are identified only by their position. setupListItems walks the rows in a fixed order
	 * and reuses existing entries instead of clearing the adapter.
	 */
	protected ArrayAdapter<GenericListItem> mListAdapter = null;
	protected ListView mList = null;
	protected int mStartupReason = -1;
	/**
	 * File last saved to, or passed in by the caller. It is offered as the default name in the
	 * save screen and replaced after a successful save.
	 */
	protected NorberoFile mDbName = null;
	/**
	 * The user, door code and proximity key lists are carried through the Bundle and handed to the
	 * file manager on save. Only the auto-fit button changes one of them here: it rewrites the
	 * user list.
	 */
	protected ArrayList<UserListItem> mUserRecordArrayList = null;
	protected ArrayList<DoorCodeListItem> mDoorCodeArrayList = null;
	protected ArrayList<ProximityKeyListItem> mProximityKeyArrayList = null;
	/**
	 * Model of the configuration being edited. The code distinguishes 1 and 2, and 2 adds extra
	 * rows, switches several labels and adds a second additional-configuration exchange with the
	 * device.
	 */
	protected int mDevice = 1;
	/**
	 * Firmware level of the edited configuration. It picks the model 1 language array, adds the
	 * code-size row when above 1, is the first index of the compatibility matrix, and chooses the
	 * logic-code width in auto-fit.
	 */
	protected int mFirmware = 0;
	
	/**
	 * Model, firmware and configuration bytes of the device last reported as connected. They are
	 * set from ActivityBluetooth's result and again after a successful upload, and the model and
	 * firmware are compared with mDevice and mFirmware before any transfer.
	 */
	protected int mConnectedDevice = 1;
	protected int mConnectedFirmware = 0;
	protected byte mConnectedConfiguration[] = null;
	/**
	 * Dialog built by showInfoDialog. It is kept so onResumeFragments can show one that was built
	 * while fragments could not be shown, and either dialog button clears it.
	 */
	protected GenericAlertDialog mGld = null;
	public static final String STATE = "STATE";
	/**
	 * Bundle key for the serialized ConfigurationState. NorberoConstants.CONFIGURATION is a
	 * separate key that holds the connected device's bytes.
	 */
	public static final String CONFIGURATION = "CONFIGURATION";
	
	/**
	 * Saves the full editing context so that restoreConfiguration can rebuild it when the activity
	 * is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		saveConfigurationState(state);
	}
	
	/**
	 * Writes all editing context under fixed keys. restoreConfiguration reads exactly these keys,
	 * and Back and Previous return the same Bundle to the caller as the activity result, so any
	 * key renamed here must be renamed there too.
	 */
	protected void saveConfigurationState(Bundle state) {
		state.putParcelableArrayList("DOORS", mDoorCodeArrayList);
		state.putParcelableArrayList("USERS", mUserRecordArrayList);
		state.putParcelableArrayList("KEYS", mProximityKeyArrayList);
		state.putInt("TwoVoiceAndroidActivity.devicemodel", mDevice);
		state.putInt("TwoVoiceAndroidActivity.devicefirmware", mFirmware);
		
		state.putInt("TwoVoiceAndroidActivity.connecteddevicemodel", mConnectedDevice);
		state.putInt("TwoVoiceAndroidActivity.connecteddevicefirmware", mConnectedFirmware);
		state.putByteArray(NorberoConstants.CONFIGURATION, mConnectedConfiguration);
		// state is serialized for the edited model, so the bytes can only be parsed back with the
		// same mDevice. The model is saved alongside for that reason.
		if(this.state != null)
			state.putByteArray(CONFIGURATION, this.state.toByteString(mDevice));
		// A null file is simply left out of the Bundle. On restore getParcelable then yields null
		// again, which keeps the save screen without a preset name.
		if(mDbName != null) {
			state.putParcelable("TwoVoiceAndroidActivity.dbname", mDbName);
		}
	}
	
	/**
	 * Reads back what saveConfigurationState wrote. It is also applied to the launching intent's
	 * extras, so a caller must pass the same keys. A missing model falls back to 1 and missing
	 * firmware levels to 0.
	 */
	protected void restoreConfiguration(Bundle savedInstanceState) {
		mDbName = savedInstanceState.getParcelable("TwoVoiceAndroidActivity.dbname");
		mDevice = savedInstanceState.getInt("TwoVoiceAndroidActivity.devicemodel", 1);
		byte[] conf = savedInstanceState.getByteArray(ActivityConfiguration.CONFIGURATION);
		mUserRecordArrayList = savedInstanceState.getParcelableArrayList("USERS");
		mDoorCodeArrayList = savedInstanceState.getParcelableArrayList("DOORS");
		mProximityKeyArrayList = savedInstanceState.getParcelableArrayList("KEYS");
		mFirmware = savedInstanceState.getInt("TwoVoiceAndroidActivity.devicefirmware", 0);

		mConnectedDevice = savedInstanceState.getInt("TwoVoiceAndroidActivity.connecteddevicemodel", 1);
		mConnectedFirmware = savedInstanceState.getInt("TwoVoiceAndroidActivity.connecteddevicefirmware", 0);
		mConnectedConfiguration = savedInstanceState.getByteArray(NorberoConstants.CONFIGURATION);
		
		// Lists that are absent, for example extras sent without them, become empty lists. This
		// way the auto-fit clear/add and the save call never receive null.
		if(mUserRecordArrayList == null) mUserRecordArrayList = new ArrayList<UserListItem> ();
		if(mDoorCodeArrayList == null) mDoorCodeArrayList = new ArrayList<DoorCodeListItem> ();
		if(mProximityKeyArrayList == null) mProximityKeyArrayList =  new ArrayList<ProximityKeyListItem> ();
	
		// mDevice and mFirmware are read before this point because both constructors need them.
		// With serialized bytes the state is parsed for mDevice; without them a fresh default
		// state for that model and firmware is built.
		if(conf != null) {
			state = new ConfigurationState(conf, mDevice);
		} else {
			state = new ConfigurationState(mDevice, mFirmware);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = null;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.configurationlayout);

        // The adapter is keyed to the row layout's description text view, and the list routes row
        // taps to onItemClick.
        mListAdapter = new GenericListItemAdapter(this, R.id.configurationlistitem$textViewDescription);
        mList = (ListView) findViewById(R.id.configurationlayout$ListViewOptions);
        mList.setAdapter(mListAdapter);
        mList.setOnItemClickListener(this);
        // Restore values from the saved state, otherwise from the extras
        if (savedInstanceState != null) {
        	// A recreated activity restores from its saved state. The launching intent's extras
        	// are then ignored, so edits made before recreation are kept.
        	restoreConfiguration(savedInstanceState);
        } else {
        	extras = getIntent().getExtras();
        }
        // Binding starts before any message is sent. A message sent before onServiceConnected runs
        // is held in msgToSend and delivered once the connection exists.
        doBindService();
    	fileList = new ArrayList<NorberoFile> ();
    	fm = new FileManager(this);
        // Extras are only read when there is no saved state, because extras stays null in the
        // branch above.
        if(extras != null) {
        	restoreConfiguration(extras);
        }
        // Covers a fresh launch with no extras: the defaults are model 1, firmware 0.
        if(state == null) state = new ConfigurationState(1, 0);

        Button b = (Button) findViewById(R.id.configurationlayout$buttonAutoFit);
        // Auto-fit starts disabled. setupListItems enables it only for the model 2 module and
        // code-type combinations it checks at its end.
        b.setEnabled(false);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.configurationlayout$buttonPrevious);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.configurationlayout$buttonSave);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.configurationlayout$buttonUpload);
        b.setOnClickListener(this);
        // Rows are built only after state, mDevice and mFirmware are final, since every row
        // depends on them.
        setupListItems();
    }
    
    /**
     * Unbinds so the service connection does not outlive the activity. doUnbindService also tells
     * the service to drop this client's messenger.
     */
    @Override
    public void onDestroy() {
        // If we have been bound, also unbind from it
        if(mIsBound == true) doUnbindService();
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Key code 4 is KeyEvent.KEYCODE_BACK. The edited context is set as a RESULT_OK result
       // before super handles the key and closes the activity, so Back keeps edits just as the
       // Previous button does.
       if(keyCode == 4) {
    		Intent i = new Intent();
    		Bundle state = new Bundle();
    		saveConfigurationState(state);
    		i.putExtras(state);
    		setResult(Activity.RESULT_OK, i);    	
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Lookup or build all list items
     */

    protected void setupListItems() {
    	// cli always holds the row handled last. Some steps after a block rely on that to adjust
    	// the same row, such as the model 2 label change and the mShowEmpty flag.
    	GenericListItem cli;
    	Resources res = this.getResources(); 
    	// Position of the row being filled. Each block advances it once, so the order of blocks
    	// here is the visible order of the list.
    	int count = 0;
    	int resourceValues = 0;
    	ConfigurationListItem ourListItem;
    	
    	/**
    	 * Lookup and add language
    	 */
    	if(2 == mDevice) {
    		// Model 2 has its own language list. state.language is an index into whichever array
    		// is chosen, and onItemClick must pick the same array so a picked index matches the
    		// text shown.
    		resourceValues = R.array.array_lingue_elekta;
    	}
    	if(1 == mDevice) {
    		//New firmwares have additional languages
	    	resourceValues = R.array.array_lingue;
    		// For model 1, firmware 2 or 3 selects the new list and firmware 1 the extension list.
    		// Firmware 0 keeps the base list assigned just above.
    		if(1 < mFirmware) {
    			resourceValues = R.array.array_lingue_twovoice_newfirmware;
    		} else
    			if(1 == mFirmware) {
    				resourceValues = R.array.array_estensione_lingue_twovoice;
    			}
    	}
    	// Every block follows this pattern. If a row exists at count, only its mValueStr is
    	// rewritten and its label is kept; otherwise a new row is appended. The set of rows must
    	// therefore stay the same between calls for a given model and firmware, or a reused row
    	// would show another setting's label.
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
				ourListItem = (ConfigurationListItem) cli;
		    	ourListItem.mValueStr = res.getStringArray(resourceValues)[state.language]; 
			} else {
				cli = new ConfigurationListItem(R.string.lingua, res.getStringArray(resourceValues)[state.language]);  
				mListAdapter.add(cli);
			}
		} else {
			/**
			 * We ran out of list items, add a new one
			 */
			cli = new ConfigurationListItem(R.string.lingua, res.getStringArray(resourceValues)[state.language]);  
			mListAdapter.add(cli);
		}    		
	  	count++;
	  	/**
       	 * Look up or create password
       	 */    		
	  	if(count != mListAdapter.getCount()) {
    		// The password row shows state.password as stored text.
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				ourListItem.mValueStr = state.password;
    		} else {
    			cli = new ConfigurationListItem(R.string.password, state.password);  
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(R.string.password, state.password);  
    		mListAdapter.add(cli);
    	} 
    	count++;  		
    	/**
       	 * Look up or create moduletype
       	 */    		
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				// Module type 0 shows the primary text and any other value the secondary text.
				ourListItem.mValueStr = state.moduletype == 0 ? res.getString(R.string.primario) : res.getString(R.string.secondario);
    		} else {
				cli = new ConfigurationListItem(R.string.tipomodulo,
						state.moduletype == 0 ? res.getString(R.string.primario) : res.getString(R.string.secondario));
				mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(R.string.tipomodulo,
    				state.moduletype == 0 ? res.getString(R.string.primario) : res.getString(R.string.secondario));
    		mListAdapter.add(cli);
    	}
    	count++;  
    	/**
       	 * Look up or create moduleid
       	 */    		
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				// The module id is shown as a plain decimal number.
				ourListItem.mValueStr = Integer.toString(state.moduleid);
    		} else {
    			cli = new ConfigurationListItem(R.string.moduleid, Integer.toString(state.moduleid));
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(R.string.moduleid, Integer.toString(state.moduleid));
    		mListAdapter.add(cli);
    	}
    	// For model 2 this row's label follows the module type: main id for 0, column number
    	// otherwise. setLabel runs even on a reused row, so the label switches when the module
    	// type is toggled. onItemClick accepts all three labels for the same picker.
    	if(2 == mDevice) {
    		if(state.moduletype == 0)
    			((ConfigurationListItem) cli).setLabel(R.string.moduleidmain);
    		else
    			((ConfigurationListItem) cli).setLabel(R.string.columnnumber);
    	}
    	count++; 
    	/**
       	 * Look up or create secondid
       	 */    		
    		int secondIdResource = 2 == mDevice ? R.string.secondoid : R.string.secondid;
    		if(count != mListAdapter.getCount()) {
				cli = mListAdapter.getItem(count);
	    		if(cli != null) {
	    			ourListItem = (ConfigurationListItem) cli;
					ourListItem.mValueStr = Integer.toString(state.secondid);
	    		} else {
	    			cli = new ConfigurationListItem(secondIdResource, Integer.toString(state.secondid));
	    			mListAdapter.add(cli);
	    		}
			} else {
				cli = new ConfigurationListItem(secondIdResource, Integer.toString(state.secondid));
				mListAdapter.add(cli);
			}
    	((ConfigurationListItem) cli).mShowEmpty = state.moduletype == 0;
   		
    	
    	/**
       	 * Look up or create code type
       	 */
    	count++;  
    	// The code type is an index into array_tipocodice.
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				ourListItem.mValueStr = res.getStringArray(R.array.array_tipocodice)[state.moduleCodeType];
    		} 
    		else {
    			cli = new ConfigurationListItem(R.string.tipocodice, 
    					res.getStringArray(R.array.array_tipocodice)[state.moduleCodeType]);
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(R.string.tipocodice, 
    				res.getStringArray(R.array.array_tipocodice)[state.moduleCodeType]);
    		mListAdapter.add(cli);
    	}
    	/**
         * Add logiccodesize option
         */
    	if(1 < mFirmware) {
	    	 // The code-size row exists only above firmware 1, and count advances only inside this
	    	 // branch, so every later row shifts by one position when it is present. A sixdigits
	    	 // value of 0 shows the first firmwarearray entry and any other value the second.
	    	 count++;  
	    	if(count != mListAdapter.getCount()) {
	    		cli = mListAdapter.getItem(count);
	    		if(cli != null) {
	    			ourListItem = (ConfigurationListItem) cli;
					ourListItem.mValueStr = (state.sixdigits == 0) ? 
							res.getStringArray(R.array.firmwarearray)[0] : res.getStringArray(R.array.firmwarearray)[1];
	    		} 
	    		else {
	    			cli = new ConfigurationListItem(R.string.logiccodesize, 
	    					(state.sixdigits == 0) ? res.getStringArray(R.array.firmwarearray)[0] 
	    							: res.getStringArray(R.array.firmwarearray)[1]);
	    			mListAdapter.add(cli);
	    		}
	    	} else {
	    		cli = new ConfigurationListItem(R.string.logiccodesize, 
	    				(state.sixdigits == 0) ? res.getStringArray(R.array.firmwarearray)[0] 
		    					: res.getStringArray(R.array.firmwarearray)[1]);
	    		mListAdapter.add(cli);
	    	}
    	}
    	/**
         * Add device type
         */
    	count++;  
    	// Model 1 shows the device type from array_tipodispositivo. Other models reuse the same
    	// field as a yes/no value under the multiriser label, and onItemClick accepts both labels.
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
    			if(1 == mDevice) 
    				ourListItem.mValueStr = res.getStringArray(R.array.array_tipodispositivo)[state.deviceType];
    			else
    				ourListItem.mValueStr = res.getStringArray(R.array.si_no)[state.deviceType];
    		} 
    		else {
				if(1 == mDevice) 
	    			cli = new ConfigurationListItem(R.string.tipodispositivo, 
	    				res.getStringArray(R.array.array_tipodispositivo)[state.deviceType]);  
	    		else
	    			cli = new ConfigurationListItem(R.string.multiriser,  
	    					res.getStringArray(R.array.si_no)[state.deviceType]);
    			mListAdapter.add(cli);
    		}
    	} else {
    		 if(1 == mDevice) 
    			cli = new ConfigurationListItem(R.string.tipodispositivo, 
    				res.getStringArray(R.array.array_tipodispositivo)[state.deviceType]);  
        	 else 
        		 cli = new ConfigurationListItem(R.string.multiriser,  
        				 res.getStringArray(R.array.si_no)[state.deviceType]);
    		 mListAdapter.add(cli);
    	}
    	/**
    	* Add busy time
    	*/
    	int busytime = state.busytime == 0 ? 1 : state.busytime * 10;
    	// busytime is stored as a list index. It is shown as 1 for index 0 and as index times 10
    	// otherwise, so index 3 shows 30. This matches the array of 1, 10, 20 … 70 built for the
    	// picker in onItemClick.
    	count++;  
    	int busytimeResource = 2 == mDevice ?
    			R.string.tempooccupatos : R.string.tempooccupato;

		if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				ourListItem.mValueStr = Integer.toString(busytime);
    		} 
    		else {
    			cli = new ConfigurationListItem(busytimeResource, Integer.toString(busytime));  
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(busytimeResource, Integer.toString(busytime));  
    		mListAdapter.add(cli);
    	}
    	/**
    	 * Add interruptible
    	 */
    	count++;  
    	// The interruptible flag is an index into the yes/no array, so it is expected to be 0 or
    	// 1.
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				ourListItem.mValueStr = res.getStringArray(R.array.si_no)[state.interruptible];
    		} else {
				cli = new ConfigurationListItem(R.string.interrompibile, res.getStringArray(R.array.si_no)[state.interruptible]);  
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(R.string.interrompibile, res.getStringArray(R.array.si_no)[state.interruptible]);  
    		mListAdapter.add(cli);
    	}    	
    	/**
    	* Add time Door Opener 1
    	*/
    	int doorOpener1Resource = 2 == mDevice ?
    			R.string.apriporta1s : R.string.apriporta1;
    	// Door opener times are shown as raw numbers. Model 2 uses alternative labels, and
    	// onItemClick accepts both forms.
    	count++;  
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				ourListItem.mValueStr = Integer.toString(state.tDoorOpener1);
    		} 
    		else {
    			cli = new ConfigurationListItem(doorOpener1Resource, Integer.toString(state.tDoorOpener1));  
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(doorOpener1Resource, Integer.toString(state.tDoorOpener1));  
    		mListAdapter.add(cli);
    	}
       	/**
    	* Add Door 1 type
    	*/
    	int doorOpener1TypeResource = 2 == mDevice ?
    			R.string.tipoporta1s : R.string.tipoporta1;
    	count++;  
    	// Door type is an index into the tipoporta array; its click handler only flips it between
    	// 0 and 1.
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				ourListItem.mValueStr = res.getStringArray(R.array.tipoporta)[state.door1type];
    		} else {
    			cli = new ConfigurationListItem(doorOpener1TypeResource, res.getStringArray(R.array.tipoporta)[state.door1type]);  
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(doorOpener1TypeResource, res.getStringArray(R.array.tipoporta)[state.door1type]);  
    		mListAdapter.add(cli);
    	}  	
    	/**
    	* Add time Door Opener 2
    	*/
    	int doorOpener2Resource = 2 == mDevice ?
    			R.string.apriporta2s : R.string.apriporta2;
    	count++;  
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				ourListItem.mValueStr = Integer.toString(state.tDoorOpener2);
    		} else {
    			cli = new ConfigurationListItem(doorOpener2Resource, Integer.toString(state.tDoorOpener2));  
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(doorOpener2Resource, Integer.toString(state.tDoorOpener2));  
    		mListAdapter.add(cli);
    	}    
       	/**
    	* Add Door 2 type
    	*/
    	int doorOpener2TypeResource = 2 == mDevice ?
    			R.string.tipoporta2s : R.string.tipoporta2;
    	count++;  
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				ourListItem.mValueStr = res.getStringArray(R.array.tipoporta)[state.door2type];
    		} else {
    			cli = new ConfigurationListItem(doorOpener2TypeResource, res.getStringArray(R.array.tipoporta)[state.door2type]);  
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(doorOpener2TypeResource, res.getStringArray(R.array.tipoporta)[state.door2type]);  
    		mListAdapter.add(cli);
    	}  
       	/**
    	 * Add controlcameras
    	 */
    	count++;  
    	// The number of control cameras is shown as a number. Only model 1 can change it, through
    	// the picker in onItemClick.
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				ourListItem.mValueStr = Integer.toString(state.controlcameras);
    		} else {
    			cli = new ConfigurationListItem(R.string.telecameredicontrollo, Integer.toString(state.controlcameras));  
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(R.string.telecameredicontrollo, Integer.toString(state.controlcameras));  
    		mListAdapter.add(cli);
    	}
       	/**
    	* lcdcontrast
    	*/
    	int lcdContrastResource = 2 == mDevice ? 
    			R.string.contrastolcds : R.string.contrastolcd;
    	count++;  
    	// Contrast is shown as a raw number. Its allowed range depends on the model and is set
    	// when the editor is launched.
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				ourListItem.mValueStr = Integer.toString(state.lcdcontrast);
    		} else {
    			cli = new ConfigurationListItem(lcdContrastResource, Integer.toString(state.lcdcontrast));  
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(lcdContrastResource, Integer.toString(state.lcdcontrast));  
    		mListAdapter.add(cli);
    	}
       	/**
        * Add tono tasti pressione
        */
    	count++;  
    		// The key tone flag indexes the yes/no array.
    		if(count != mListAdapter.getCount()) {
    			cli = mListAdapter.getItem(count);
    			if(cli != null) {
    				ourListItem = (ConfigurationListItem) cli;
					ourListItem.mValueStr = res.getStringArray(R.array.si_no)[state.keytone];
    			} else {
    				cli = new ConfigurationListItem(R.string.tonotasti, res.getStringArray(R.array.si_no)[state.keytone]);  
    				mListAdapter.add(cli);
    			}
    		} else {
    			cli = new ConfigurationListItem(R.string.tonotasti, res.getStringArray(R.array.si_no)[state.keytone]);  
    			mListAdapter.add(cli);
    		} 
       	/**
         * Add day
         */
    	int giorno = state.day;
    	// state.day counts from 1. Only 1 to 7 map to settimana[day - 1], so 3 shows the third
    	// entry; any other value, such as 0, shows an empty string.
    	String giornoDaStampare = ""; 
    	if(giorno > 0 && giorno <= 7) {
    		giornoDaStampare = res.getStringArray(R.array.settimana)[giorno - 1];
    	}
    	count++;  
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				ourListItem.mValueStr = giornoDaStampare;
    		} else {
    			cli = new ConfigurationListItem(R.string.giorno, giornoDaStampare);  
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(R.string.giorno, giornoDaStampare);  
    		mListAdapter.add(cli);
    	}
		  /**
         * Add time
         */
    	String ora = String.format("%02d:%02d", state.hour, state.minute);
    	// Time is shown zero-padded, so hour 9 and minute 5 give 09:05.
    	count++;  
    		if(count != mListAdapter.getCount()) {
    			cli = mListAdapter.getItem(count);
    			if(cli != null) {
    				((ConfigurationListItem) cli).mValueStr = ora;
    			} else {
    				cli = new ConfigurationListItem(R.string.ora, ora);  
    				mListAdapter.add(cli);
    			}
    		} else {
    			cli = new ConfigurationListItem(R.string.ora, ora);  
    			mListAdapter.add(cli);
    		} 
    		// Rows from here through the date exist only for model 2. For model 1 the postman row
    		// follows the time row directly.
    		if(2 == mDevice) {
    			   /**
    		     * Add automaticfit
    		     */
        		count++;  
        		// Automatic fit indexes the yes/no array. Its click handler only ever sets it to
        		// 0.
        		if(count != mListAdapter.getCount()) {
        			cli = mListAdapter.getItem(count);
        			if(cli != null) {
        				ourListItem = (ConfigurationListItem) cli;
    					ourListItem.mValueStr = res.getStringArray(R.array.si_no)[state.mAutomaticFit];
        			} else {
        				cli = new ConfigurationListItem(R.string.automaticfit, 
        						res.getStringArray(R.array.si_no)[state.mAutomaticFit]);  
        				mListAdapter.add(cli);
        			}
        		} else {
        			cli = new ConfigurationListItem(R.string.automaticfit, 
        					res.getStringArray(R.array.si_no)[state.mAutomaticFit]);  
        			mListAdapter.add(cli);
        		} 
       	     /**
             * Add multitouchcolumn
             */
        		count++;  
            	// 255 marks an unset call column and shows as an empty value. onActivityResult
            	// stores 255 when the editor returns an empty string.
            	if(count != mListAdapter.getCount()) {
            		cli = mListAdapter.getItem(count);
            		if(cli != null) {
            			ourListItem = (ConfigurationListItem) cli;
        				ourListItem.mValueStr = (255 != state.mMultiTouchColumn) ? 
        						Integer.toString(state.mMultiTouchColumn) : "";
            		} else {
            			cli = new ConfigurationListItem(R.string.multitouchcallcolumn, 
            					(255 != state.mMultiTouchColumn) ?
            							Integer.toString(state.mMultiTouchColumn) : "");  
            			mListAdapter.add(cli);
            		}
            	} else {
            		cli = new ConfigurationListItem(R.string.multitouchcallcolumn, 
        					(255 != state.mMultiTouchColumn) ? 
        							Integer.toString(state.mMultiTouchColumn) : "");  
            		mListAdapter.add(cli);
            	}
            	 /**
                 * Add multitouchcallapartment
                 */
            	count++;  
            	// Same 255-means-unset rule as the call column, applied to the apartment number.
            	if(count != mListAdapter.getCount()) {
            		cli = mListAdapter.getItem(count);
            		if(cli != null) {
            			ourListItem = (ConfigurationListItem) cli;
        				ourListItem.mValueStr = (255 != state.mMultiTouchApartment) ? 
        						Integer.toString(state.mMultiTouchApartment) : "";
            		} else {
            			cli = new ConfigurationListItem(R.string.multitouchcallapartment, 
            					(255 != state.mMultiTouchApartment) ?
            							Integer.toString(state.mMultiTouchApartment) : "");  
            			mListAdapter.add(cli);
            		}
            	} else {
            		cli = new ConfigurationListItem(R.string.multitouchcallapartment, 
        					(255 != state.mMultiTouchApartment) ? 
        							Integer.toString(state.mMultiTouchApartment) : "");  
            		mListAdapter.add(cli);
            	}
            	/**
                 * Add welcomemessage1
                 */
            	count++;  
            	// Welcome messages are shown as stored. The text editor receives a trimmed copy
            	// and returns the value that replaces the stored one.
            	if(count != mListAdapter.getCount()) {
            		cli = mListAdapter.getItem(count);
            		if(cli != null) {
            			ourListItem = (ConfigurationListItem) cli;
            			ourListItem.mValueStr = state.mWelcomeMessage1;
            		} else {
            			cli = new ConfigurationListItem(R.string.welcomemessage1, state.mWelcomeMessage1);  
            			mListAdapter.add(cli);
            		}
            	} else {
            		cli = new ConfigurationListItem(R.string.welcomemessage1, state.mWelcomeMessage1);  
            		mListAdapter.add(cli);
            	}
            	/**
                 * Add welcomemessage2
                 */
            	count++;  
            	if(count != mListAdapter.getCount()) {
            		cli = mListAdapter.getItem(count);
            		if(cli != null) {
            			ourListItem = (ConfigurationListItem) cli;
            			ourListItem.mValueStr = state.mWelcomeMessage2;
            		} else {
            			cli = new ConfigurationListItem(R.string.welcomemessage2, state.mWelcomeMessage2);  
            			mListAdapter.add(cli);
            		}
            	} else {
            		cli = new ConfigurationListItem(R.string.welcomemessage2, 
            				state.mWelcomeMessage2);  
            		mListAdapter.add(cli);
            	}
          	 /**
                * Add vocalsynthesys
                */
            	count++;  
            	// Vocal synthesis is a 0/1 flag shown through the yes/no array and flipped in
            	// place on click.
            	if(count != mListAdapter.getCount()) {
            		cli = mListAdapter.getItem(count);
            		if(cli != null) {
            			ourListItem = (ConfigurationListItem) cli;
    					ourListItem.mValueStr = res.getStringArray(R.array.si_no)[state.mVocalSynthesis];
            		} else {
            			cli = new ConfigurationListItem(R.string.vocalsynthesis, 
            					res.getStringArray(R.array.si_no)[state.mVocalSynthesis]);  
            			mListAdapter.add(cli);
            		}
            	} else {
            		cli = new ConfigurationListItem(R.string.vocalsynthesis, 
            				res.getStringArray(R.array.si_no)[state.mVocalSynthesis]);  
            		mListAdapter.add(cli);
            	}
            	
            	/**
                 * Add switchboard
                 */
            	count++;  
            	// Switchboard is a 0/1 flag as well, flipped in place on click.
            	if(count != mListAdapter.getCount()) {
            		cli = mListAdapter.getItem(count);
            		if(cli != null) {
            			ourListItem = (ConfigurationListItem) cli;
    					ourListItem.mValueStr = res.getStringArray(R.array.si_no)[state.mSwitchboard];
            		} else {
            			cli = new ConfigurationListItem(R.string.switchboard, 
            					res.getStringArray(R.array.si_no)[state.mSwitchboard]);  
            			mListAdapter.add(cli);
            		}
            	} else {
            		cli = new ConfigurationListItem(R.string.switchboard, 
            				res.getStringArray(R.array.si_no)[state.mSwitchboard]);  
            		mListAdapter.add(cli);
            	}
            	/**
                 * Add timezone
                 */
            	count++;
            	// A missing time zone is replaced in state itself, not just in the row, by the
            	// first entry of the timezones array. That value is also what gets saved or
            	// uploaded afterwards.
            	if(null == state.mTimeZoneStr) {
            		state.mTimeZoneStr = getResources().getStringArray(R.array.timezones)[0];
            	}
            	if(count != mListAdapter.getCount()) {
            		cli = mListAdapter.getItem(count);
            		if(cli != null) {
            			ourListItem = (ConfigurationListItem) cli;
            			ourListItem.mValueStr = state.mTimeZoneStr;
            		} else {
            			cli = new ConfigurationListItem(R.string.timezone, 
            					state.mTimeZoneStr);  
            			mListAdapter.add(cli);
            		}
            	} else {
            		cli = new ConfigurationListItem(R.string.timezone, 
            				state.mTimeZoneStr);  
            		mListAdapter.add(cli);
            	}
            	/**
                 * Add date
                 */
            	String dateStr = String.format("%02d/%02d/%04d", state.mDateDay,
            			state.mDateMonth, state.mDateYear + 2000);
            	// mDateYear is kept as years after 2000 and shown with 2000 added, so 15 is shown
            	// as 2015 in the day/month/year string.
            	count++;  
            	if(count != mListAdapter.getCount()) {
            		cli = mListAdapter.getItem(count);
            		if(cli != null) {
            			ourListItem = (ConfigurationListItem) cli;
            			ourListItem.mValueStr = dateStr;
            		} else {
            			cli = new ConfigurationListItem(R.string.date, dateStr);  
            			mListAdapter.add(cli);
            		}
            	} else {
            		cli = new ConfigurationListItem(R.string.date, dateStr);  
            		mListAdapter.add(cli);
            	}
    		}
        /**
    	* Add postman
    	*/
    	count++;  
    	// The postman flag both shows as yes/no and decides whether the seven weekday rows below
    	// exist at all.
    	if(count != mListAdapter.getCount()) {
    		cli = mListAdapter.getItem(count);
    		if(cli != null) {
    			ourListItem = (ConfigurationListItem) cli;
				ourListItem.mValueStr = res.getStringArray(R.array.si_no)[state.postman];
    		} else {
    			cli = new ConfigurationListItem(R.string.funzionepostino, res.getStringArray(R.array.si_no)[state.postman]);  
    			mListAdapter.add(cli);
    		}
    	} else {
    		cli = new ConfigurationListItem(R.string.funzionepostino, res.getStringArray(R.array.si_no)[state.postman]);  
    		mListAdapter.add(cli);
    	}
    	/**
    	* Add Monday
    	*/
    	String intervallo;
    	count++;  
    	// With postman off, every row from count to the end of the list is removed. Because the
    	// weekday rows are always last, these are exactly the weekday rows. With postman on, the
    	// seven rows are updated or appended.
    	if(state.postman == 0) {
    		//Postman is switched off, remove the day items
    		while(mListAdapter.getCount() > count) {
    			cli = mListAdapter.getItem(count);
    			mListAdapter.remove(cli);
    		}
    	} else {
    		//Postman is switched on display data
    		intervallo = getIntervalString(state.monHFrom, state.monMFrom, state.monHTo, state.monMTo);
    		if(2 == mDevice) {
    			if(!state.mMonEnabled) 
    				intervallo = getResources().getString(R.string.disabled);
    		}
	    	if(count != mListAdapter.getCount()) {
	    		cli = mListAdapter.getItem(count);
	    		if(cli != null) {
	    			ourListItem = (ConfigurationListItem) cli;
		    		ourListItem.mValueStr = intervallo;
	    		} else {
	    			cli = new ConfigurationListItem(R.string.lunedi, intervallo);  
	    			mListAdapter.add(cli);
	    		}
	    	} else {
	    		cli = new ConfigurationListItem(R.string.lunedi, intervallo);  
	    		mListAdapter.add(cli);
	    	}
        	/**
        	* Add Tuesday
        	*/  
	    	count++;
	    	// Same rule for Tuesday. Days are filled in Monday-to-Sunday order, which onItemClick
	    	// and the DAYOFWEEK numbers 1 to 7 also follow.
	    	intervallo = getIntervalString(state.tueHFrom, state.tueMFrom, state.tueHTo, state.tueMTo);
	    	if(2 == mDevice) {
	    		if(!state.mTueEnabled)
		    		intervallo = getResources().getString(R.string.disabled);
	    	}	
	    	if(count != mListAdapter.getCount()) {
	    		cli = mListAdapter.getItem(count);
	    		if(cli != null) {
    				((ConfigurationListItem) cli).mValueStr = intervallo;
	    		} else {
	    			cli = new ConfigurationListItem(R.string.martedi, intervallo);  
	    			mListAdapter.add(cli);
	    		}
	    	} else {
	    		cli = new ConfigurationListItem(R.string.martedi, intervallo);  
	    		mListAdapter.add(cli);
	    	}
        	/**
        	* Add Wednesday
        	*/
	    	count++;
	    	intervallo = getIntervalString(state.wedHFrom, state.wedMFrom, state.wedHTo, state.wedMTo);
	    	if(2 == mDevice) {
	    		if(!state.mWedEnabled)
	    			intervallo = getResources().getString(R.string.disabled);
	    	}
	    	if(count != mListAdapter.getCount()) {
	    		cli = mListAdapter.getItem(count);
	    		if(cli != null) {
    				((ConfigurationListItem) cli).mValueStr = intervallo;
	    		} else {
	    			cli = new ConfigurationListItem(R.string.mercoledi, intervallo);  
	    			mListAdapter.add(cli);
	    		}
	    	} else {
	    		cli = new ConfigurationListItem(R.string.mercoledi, intervallo);  
	    		mListAdapter.add(cli);
	    	}
    		/**
        	* Add Thursday
        	*/
	    	count++;
	    	intervallo = getIntervalString(state.thuHFrom, state.thuMFrom, state.thuHTo, state.thuMTo);
	    	if(2 == mDevice) {
		    	if(!state.mThuEnabled)
		    		intervallo = getResources().getString(R.string.disabled);
	    	}
	    	if(count != mListAdapter.getCount()) {
	    		cli = mListAdapter.getItem(count);
	    		if(cli != null) {
    				((ConfigurationListItem) cli).mValueStr = intervallo;
	    		} else {
	    			cli = new ConfigurationListItem(R.string.giovedi, intervallo);  
	    			mListAdapter.add(cli);
	    		}
	    	} else {
	    		cli = new ConfigurationListItem(R.string.giovedi, intervallo);  
	    		mListAdapter.add(cli);
	    	}
    		/**
        	* Add Friday
        	*/
	    	count++;
	    	intervallo = getIntervalString(state.friHFrom, state.friMFrom, state.friHTo, state.friMTo);
	    	if(2 == mDevice) {
		    	if(!state.mFriEnabled)
		    		intervallo = getResources().getString(R.string.disabled);

	    	}
	    	if(count != mListAdapter.getCount()) {
	    		cli = mListAdapter.getItem(count);
	    		if(cli != null) {
    				((ConfigurationListItem) cli).mValueStr = intervallo;
	    		} else {
	    			cli = new ConfigurationListItem(R.string.venerdi, intervallo);  
	    			mListAdapter.add(cli);
	    		}
	    	} else {
	    		cli = new ConfigurationListItem(R.string.venerdi, intervallo);  
	    		mListAdapter.add(cli);
	    	}
    		/**
        	* Add Saturday
        	*/
	    	count++;
	    	intervallo = getIntervalString(state.satHFrom, state.satMFrom, state.satHTo, state.satMTo);
	    	if(2 == mDevice) {
		    	if(!state.mSatEnabled)
		    		intervallo = getResources().getString(R.string.disabled);
	    	}
	    	if(count != mListAdapter.getCount()) {
	    		cli = mListAdapter.getItem(count);
	    		if(cli != null) {
    				((ConfigurationListItem) cli).mValueStr = intervallo;
	    		} else {
	    			cli = new ConfigurationListItem(R.string.sabato, intervallo);  
	    			mListAdapter.add(cli);
	    		}
	    	} else {
	    		cli = new ConfigurationListItem(R.string.sabato, intervallo);  
	    		mListAdapter.add(cli);
	    	}
    		/**
        	* Add Sunday
        	*/
	    	count++;
	    	intervallo = getIntervalString(state.sunHFrom, state.sunMFrom, state.sunHTo, state.sunMTo);
	    	if(2 == mDevice) {
		    	if(!state.mSunEnabled)
		    		intervallo = getResources().getString(R.string.disabled);
	    	}
	    	if(count != mListAdapter.getCount()) {
	    		cli = mListAdapter.getItem(count);
	    		if(cli != null) {
    				((ConfigurationListItem) cli).mValueStr = intervallo;
	    		} else {
	    			cli = new ConfigurationListItem(R.string.domenica, intervallo);  
	    			mListAdapter.add(cli);
	    		}
	    	} else {
	    		cli = new ConfigurationListItem(R.string.domenica, intervallo);  
	    		mListAdapter.add(cli);
	    	}
    	}
	    /**
         * All list items are built, refresh the list
         */
        mListAdapter.notifyDataSetChanged();
        //aggiorno il bottone di autofitting
        Button b = (Button) findViewById(R.id.configurationlayout$buttonAutoFit);
        // Auto-fit is enabled only for model 2 when code type is 1 and either the module type is 0
        // with device type 0, or the module type is 1. Every other combination disables it, so the
        // check is redone on each refresh.
        if(2 == mDevice &&
           ((state.moduletype == 0 && 1 ==  state.moduleCodeType && 
        		   state.deviceType == 0) || 
           (1 == state.moduletype && 
        		   1 ==  state.moduleCodeType))) {
        	b.setEnabled(true);
        } else {
        	b.setEnabled(false);
        }
    }
        
    /**
     * Formats a from/to interval zero-padded, so 8, 0, 12, 30 gives 08:00 - 12:30.
     */
    private String getIntervalString(int hfrom, int mfrom, int hto, int mto) {
    	return String.format("%02d:%02d - %02d:%02d", hfrom, mfrom, hto, mto);
    }
    
	/**
	 * Handle clicks on the buttons
	 */
	@Override
	public void onClick(View view) {
        switch(view.getId()) {
			// Previous returns the editing context as a RESULT_OK result, as Back does, and then
			// finishes explicitly.
			case R.id.configurationlayout$buttonPrevious:
			{
				Intent i = new Intent();
				Bundle state = new Bundle();
				saveConfigurationState(state);
				i.putExtras(state);
				setResult(Activity.RESULT_OK, i);
				finish();
				break;
			}
        	case R.id.configurationlayout$buttonUpload:
        	{
        		// Only the intended action is recorded here. CHECK_AND_CONNECT asks the service
        		// for the connection state, and the upload itself happens later, when mHandler or
        		// onActivityResult calls doUploadConfiguration, which reads mAction.
        		state.mAction = ConfigurationState.UPLOAD_CONFIGURATION;
        		Log.v(TAG, "Configuration sixdigits = " + Integer.toString(state.sixdigits));
    			sendMessage(Message.obtain(null, BluetoothService.CHECK_AND_CONNECT));            
           		break;
        	}
        	case R.id.configurationlayout$buttonAutoFit:
        	{
        		Toast.makeText(this, getResources().getText(R.string.automaticfit), Toast.LENGTH_SHORT).show();
        		// Replaces the user list with 127 generated users, numbered 1 to 127. For 42 the
        		// name is 0042, the physical code 00042 and the logic code 0042, or 000042 when
        		// mFirmware is 3, which is the value the code-size toggle sets for six-digit
        		// codes.
        		mUserRecordArrayList.clear();
        		UserListItem uli;
        		// A blank file is created when none exists, so saveToDatabase always passes a
        		// FILENAME extra after an auto-fit.
        		if(mDbName == null) mDbName = new NorberoFile();
        		int i = 1;
	        	for(i = 1; i < 128; i++ ) {
	        		uli = new UserListItem(mFirmware);
	            	uli.mUserName = String.format("%04d", i);
	              	uli.mPhysCode = String.format("%05d", i);
	              	if(3 != mFirmware)
	              		uli.mLogicCode = String.format("%04d", i);
	              	else
	              		uli.mLogicCode = String.format("%06d", i);
	              	mUserRecordArrayList.add(uli);
	        	}
	        	setupListItems();
	        	break;
        	}
        	// Save opens the file screen; the actual write happens when that screen returns.
        	case R.id.configurationlayout$buttonSave:
        		saveToDatabase();
        	
        }
	}
	
    ArrayList<NorberoFile> fileList;
    /**
     * File manager that writes the configuration and the three lists when the save screen returns
     * successfully.
     */
    FileManager fm;
	
    /**
     * Ask for the file in which to save the configuration
     */
    protected void saveToDatabase() {
		// Only opens the file-save screen, preset with the database extension and the last file
		// name if any. The write happens in onActivityResult under ACTIVITY_SAVE_TO_DATABASE.
		Intent i = new Intent(this, ActivityFileSave.class);
		i.putExtra("EXTENSION", NorberoFile.EXT_DB_EXCEL);
		if(mDbName != null) {
			i.putExtra("FILENAME", (Parcelable) mDbName);
		}
		startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_SAVE_TO_DATABASE);
    }
	/**
	 * Handle clicks on the list items
	 */
	@Override
 	public void onItemClick(AdapterView<?> a, View v, int position, long row) {
 		GenericListItem e;
 		int resourceValues;
 		// The row's id is matched against label string resources, so a row that can carry more
 		// than one label lists every one as a case. Toggles flip a field in place. Other cases
 		// launch a picker or dialog whose result lands in onActivityResult or a dialog callback.
 		// setupListItems runs after the switch in every case.
 		e = mListAdapter.getItem(position);
 		switch(e.getId()) {
	 		/**
	 		 * Handle changes on password
	 		 */
	 		case R.string.password:
	 		{
	 			// The password editor is given a fixed length of 4 digits with MIN 1000 and VALUE
	 			// 9999. The entered text comes back as the ActivityPinEdit string.
	 			Intent i = new Intent(this, ActivityPinEdit.class);
	 			i.putExtra("LENGTH", 4);
	 			i.putExtra("FIXEDLENGTH", 4);
	 			i.putExtra("MIN", "1000");
	 			i.putExtra("VALUE", "9999");
	 			startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_PIN_EDIT);    		
	 			break;
	 		}
	 		case R.string.lingua:
	 		{
	 			/**
	 			 * Start BackgroundActivity from which you can choose the language
	 			 */
	 			if(2 == mDevice) {
	 				// Model 2 lists its own languages. The picker returns the chosen position as
	 				// LIST_INDEX, which becomes state.language.
	 				Intent i = new Intent(this, ActivityNumberPicker.class);
		 			i.putExtra("ICON", R.drawable.u10_device_access_video);
		 			i.putExtra("TEXT", R.string.lingua);
		    		i.putExtra("VALUES", getResources().getStringArray(R.array.array_lingue_elekta));
		 			i.putExtra("VALUE", state.language);
		 			startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_LANGUAGE);
	 			} else {
			    	// Must choose the same array as setupListItems, otherwise the returned index
			    	// would refer to a different list than the one shown.
			    	if(1 < mFirmware) {
		    			resourceValues = R.array.array_lingue_twovoice_newfirmware;
		    		} else
		    			if(1 == mFirmware) {
		    				resourceValues = R.array.array_estensione_lingue_twovoice;
		    			} else
		    				resourceValues = R.array.array_lingue;

	 			Intent i = new Intent(this, ActivityNumberPicker.class);
		 			i.putExtra("ICON", R.drawable.u10_device_access_video);
		 			i.putExtra("TEXT", R.string.lingua);
		    		i.putExtra("VALUES", getResources().getStringArray(resourceValues));
		 			i.putExtra("VALUE", state.language);
		 			startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_LANGUAGE);
	 			}
	 			break;
	 		}
	 		/**
	 		 * Handle changes on Addr. Elekta oppure Login Code Twovoice
	 		 */
	 		case R.string.moduleid:
	 		case R.string.columnnumber:
	 		case R.string.moduleidmain:
	 		{
	 			Intent i = new Intent(this, ActivityNumberPicker.class);
	 			i.putExtra("ICON", R.drawable.u10_device_access_dial_pad);
	 			i.putExtra("TEXT", R.string.moduleid);
	 			// The offered ids are 0 to 3 for module type 0 and 0 to 31 otherwise. The chosen
	 			// entry comes back as text and is parsed with Integer.parseInt in
	 			// onActivityResult.
	 			String[] ourArray = new String[(state.moduletype == 0) ? 4 : 32];
	    		for(int cnt = 0; cnt < ourArray.length; cnt++) ourArray[cnt] = Integer.toString(cnt);
	    		i.putExtra("VALUES", ourArray);
	 			i.putExtra("VALUE", state.moduleid);
	 			startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_PICKER_MODULEID);    		
	 			break;
	 		}
	 		/**
	 		 * Handle the change on secondid
	 		 */
	 		case R.string.secondid:
	 		case R.string.secondoid:
	 		{
		 		// The flip maps 0 to 1 and any other value to 0.
		 		state.secondid = (state.secondid == 0) ? 1 : 0;
		 		break;
	 		}
	 		/**
	 		 * Handle tipodispositivo
	 		 */
	 		case R.string.tipodispositivo:
	 		case R.string.multiriser:
	 		{
	 			// Both labels share deviceType, so model 1's device type and the other model's
	 			// yes/no field toggle the same value.
	 			state.deviceType = (state.deviceType == 0) ? 1: 0;
	 			break;
	 		}
	 		/**
	 		 * Handle moduleCodeType
	 		 */
	 		case R.string.tipocodice:
	 		{
	 			state.moduleCodeType = (state.moduleCodeType == 0) ? 1: 0;
	 			break;
	 		}
	        /**
	         * Handle logiccodesize
	         */
	 		case R.string.logiccodesize:
	 		{
	           /*
	            * The digit number can be changed only with code type 1
	            */
	        	if(state.moduleCodeType == 1) {
	        		// The code size only changes when the code type is 1. Flipping it also sets
	        		// mFirmware to 2 when sixdigits ends as 0 and to 3 otherwise, which changes
	        		// the compatibility lookup before upload and the logic-code width used by
	        		// auto-fit.
	        		state.sixdigits = (state.sixdigits == 0) ? 1 : 0;
	        		mFirmware = (state.sixdigits == 0) ? 2 : 3;
	        	}
	        	break;
	 		}
            /**
             * Handle tipomodulo
             */
	 		case R.string.tipomodulo:
	 		{
	            // Toggling the module type also changes the module-id range offered (4 or 32 ids),
	            // the model 2 id label, the second-id mShowEmpty flag and the auto-fit condition
	            // on the next refresh.
	            state.moduletype = (state.moduletype == 0) ? 1 : 0;
	            break;
	 		}
	        /**
             * Handle busytime
             */
	 		case R.string.tempooccupato:
	 		case R.string.tempooccupatos:
	 		{
	 			Intent i = new Intent(this, ActivityNumberPicker.class);
	 			i.putExtra("ICON", R.drawable.u10_device_access_alarms);
	 			i.putExtra("TEXT", R.string.tempooccupato);
	    		// Builds 1, 10, 20 … 70 to match how setupListItems shows busytime. The picker
	    		// returns the chosen index, not the number shown.
	    		String[] ourArray = new String[8];
	    		ourArray[0] = Integer.toString(1);
	    		for(int cnt = 1; cnt < 8; cnt++) ourArray[cnt] = Integer.toString(cnt * 10);
	    		i.putExtra("VALUES", ourArray);
	 			i.putExtra("VALUE", state.busytime);
	 			startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_BUSY_TIME);    		
	 			break;
	 		}
	        /**
	         * Handle interruptible
	         */
	 		case R.string.interrompibile:
	 		{
	            state.interruptible = (state.interruptible == 0) ? 1 : 0;
	            break;
	 		}
	        /**
	         * Handle tdooropener1 modify
	         */
	 		case R.string.apriporta1:
	        case R.string.apriporta1s:
	        {
	 			Intent i = new Intent(this, ActivityProgressEdit.class);
				i.putExtra("ICON", R.drawable.u10_device_access_alarms);
				i.putExtra("TEXT", R.string.apriporta1);
				// Door opener time ranges from 1 for model 1, or from 0 for other models, up to
				// 90. The result comes back as an int under ActivityPinEdit.
				i.putExtra("MINVALUE", 1 == mDevice ? 1 : 0);
				i.putExtra("MAXVALUE", 90);
				i.putExtra("VALUE", state.tDoorOpener1);
				startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_DOOR_OPENER1); 
	        	break;
	        }
	        /**
	         * Handle tdooropener1type modify
	         */
	 		case R.string.tipoporta1:
			case R.string.tipoporta1s:
			{
				state.door1type = (state.door1type == 0) ? 1 : 0;
				break;
			}
	        /**
	         * Handle tdooropener2 modify
	         */
	 		case R.string.apriporta2:
	 		case R.string.apriporta2s:
	        {
	 			Intent i = new Intent(this, ActivityProgressEdit.class);
				i.putExtra("ICON", R.drawable.u10_device_access_alarms);
				i.putExtra("TEXT", R.string.apriporta2);
				i.putExtra("MINVALUE", 1 == mDevice ? 1 : 0);
				i.putExtra("MAXVALUE", 90);
				i.putExtra("VALUE", state.tDoorOpener2);
				startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_DOOR_OPENER2); 
	        	break;
	        }
	        /**
	         * Handle tdooropener2type modify
	         */
	 		case R.string.tipoporta2:
			case R.string.tipoporta2s:
			{
				state.door2type = (state.door2type == 0) ? 1 : 0;
				break;
			}
	        /**
	         * Handle controlcameras modify
	         */
	 		case R.string.telecameredicontrollo:
	        {
	        	// Only model 1 opens the camera picker, offering 0 to 4. For other models the tap
	        	// only refreshes the list.
	        	if(1 == mDevice) {
			 			Intent i = new Intent(this, ActivityNumberPicker.class);
			 			i.putExtra("ICON", R.drawable.u10_device_access_video);
			 			i.putExtra("TEXT", R.string.telecameredicontrollo);
			 			i.putExtra("VALUE", state.controlcameras);
			    		String[] ourArray = new String[5];
			    		for(int cnt = 0; cnt < ourArray.length; cnt++) ourArray[cnt] = Integer.toString(cnt);
			    		i.putExtra("VALUES", ourArray);
			 			startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_CONTROL_CAMERAS); 
	        	}
	        	
	        	break;
	        }
	        /**
	         * Handle lcdcontrast modify
	         */
	        case R.string.contrastolcd:
	        case R.string.contrastolcds:
	        {
		        Intent i = new Intent(this, ActivityProgressEdit.class);
				i.putExtra("ICON", R.drawable.u10_device_access_brightness_medium);
				i.putExtra("TEXT", R.string.contrastolcd);
				// Contrast ranges from 0 to 16 for model 1 and from 1 to 5 for other models.
				if(1 == mDevice) {
					i.putExtra("MINVALUE", 0);
					i.putExtra("MAXVALUE", 16);
				} else {
					i.putExtra("MINVALUE", 1);
					i.putExtra("MAXVALUE", 5);
				}
				i.putExtra("VALUE", state.lcdcontrast);
				startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_LCD_CONTRAST); 
	        	break;
	        }
	        /**
	         * Handle keytone modify
	         */ 
	        case R.string.tonotasti:
	        {
		        state.keytone = (state.keytone == 0) ? 1 : 0;
		        break;
	        }
		    /**
	         * Handle day modify
	         */ 
	        case R.string.giorno:
	        {
		        Intent i = new Intent(this, ActivityNumberPicker.class);
				i.putExtra("ICON", R.drawable.u10_device_access_video);
				i.putExtra("TEXT", R.string.giorno);
				i.putExtra("VALUES", getResources().getStringArray(R.array.settimana));
				// The picker works with zero-based positions while state.day is one-based, so day
				// 1 preselects position 0 and the returned index gets 1 added back.
				i.putExtra("VALUE", state.day - 1);
				startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_DAY); 
	        	break;
	        }
	        /**
	         * Handle time modify
	         */
	        case R.string.ora:
	        {
	        	// The chosen time returns through onTimeSet, not through onActivityResult.
	        	TimePickerDialogFragment tpdlg = TimePickerDialogFragment.newInstance();
	        	Bundle args = new Bundle();
	        	args.putInt("HOUR", state.hour);
	        	args.putInt("MINUTE", state.minute);
	        	tpdlg.setArguments(args);
	        	tpdlg.show(getSupportFragmentManager(), "TimePicker");
	        	break;
	        }
	        /**
	         * Handle date modify
	         */
	        case R.string.date:
	        {
	        	DatePickerDialogFragment dpdlg = DatePickerDialogFragment.newInstance();
	        	Bundle args = new Bundle();
	        	args.putInt("DAY", state.mDateDay);
	        	args.putInt("MONTH", state.mDateMonth);
	        	// The dialog is given the full year, and onDateSet subtracts 2000 again before
	        	// storing.
	        	args.putInt("YEAR", state.mDateYear + 2000);
	        	dpdlg.setArguments(args);
	        	dpdlg.show(getSupportFragmentManager(), "datePicker");
	        	break;
	        }
	        /**
	         * Handle automaticfit
	         */
	        case R.string.automaticfit:
	        {
	        	// This tap always stores 0 and never switches the value back on.
	        	state.mAutomaticFit = 0;
	        	break;
	        }
	        /**
	         * Handle multitouchcallcolumn modify
	         */
	        case R.string.multitouchcallcolumn:
	        {
	        	// The column editor allows up to 2 digits. An empty answer clears the column to
	        	// 255 in onActivityResult.
	        	Intent i = new Intent(this, ActivityPinEdit.class);
	        	i.putExtra("LENGTH", 2);
	        	i.putExtra("MIN", "0");
	        	i.putExtra("VALUE", "31");
	        	i.putExtra("TEXT", R.string.multitouchcallcolumn);
	        	startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_MULTITOUCH_CALL_COLUMN); 
	        	break;
	        }
	        /**
	         * Handle multitouchcallapartment modify
	         */
	        case R.string.multitouchcallapartment:
	        {
	        	// The apartment editor allows up to 3 digits, with the same empty-means-255 rule
	        	// on return.
	        	Intent i = new Intent(this, ActivityPinEdit.class);
	        	i.putExtra("LENGTH", 3);
	        	i.putExtra("MIN", "0");
	        	i.putExtra("VALUE", "127");
	        	i.putExtra("TEXT", R.string.multitouchcallapartment);
	        	startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_MULTITOUCH_CALL_APARTMENT); 
	        	break;
	        }
	         /**
	         * Handle welcomemessage1
	         */
	        case R.string.welcomemessage1:
	        {
	        	 Intent i = new Intent(this, ActivityTextEdit.class);
	        	 i.putExtra("TEXT", R.string.welcomemessage1);
	        	 i.putExtra("MAXLENGTH", 16);
	        	 // With no stored message, no TEXTVALUE is passed and the editor opens without a
	        	 // preset value. The preset is the trimmed text, and up to 16 characters are
	        	 // allowed.
	        	 if(state.mWelcomeMessage1 != null) {
	        		 i.putExtra("TEXTVALUE", state.mWelcomeMessage1.trim());
	        	 }
	        	 startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_WELCOME_MESSAGE1);
	        	 break;
	        }
	        /**
	         * Handle welcomemessage2
	         */
	        case R.string.welcomemessage2:
	        {
	        	 Intent i = new Intent(this, ActivityTextEdit.class);
	        	 i.putExtra("TEXT",  R.string.welcomemessage2);
	        	 i.putExtra("MAXLENGTH", 16);
	        	 if(state.mWelcomeMessage2 != null) {
	        		 i.putExtra("TEXTVALUE", state.mWelcomeMessage2.trim());
	        	 }
	        	 startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_WELCOME_MESSAGE2);
	        	 break;
	        }
	        /**
	         * Handle vocalsynthesys
	         */
	        case R.string.vocalsynthesis:
	        {
	        	state.mVocalSynthesis = (state.mVocalSynthesis == 0) ? 1: 0;
	        	break;
	        }
	        /**
	         * Handle switchboard
	         */
	        case R.string.switchboard:
	        {
	        	state.mSwitchboard = (state.mSwitchboard == 0) ? 1: 0;
	        	break;
	        }
	        /**
	         * Handle timezone
	         */
	        case R.string.timezone:
	        {
	        	Intent i = new Intent(this, ActivityNumberPicker.class);
	 			i.putExtra("ICON", R.drawable.u10_device_access_video);
	 			i.putExtra("TEXT", R.string.timezone);
	 			// The current zone is passed by its text, but the picker's answer is a LIST_INDEX
	 			// into the same timezones array.
	 			i.putExtra("STRVALUE", state.mTimeZoneStr);
	    		i.putExtra("VALUES", getResources().getStringArray(R.array.timezones));
	 			startActivityForResult(i, TwoVoiceAndroidActivity.ACTIVITY_TIMEZONE);
	        	break;
	        }
	        /**
	         * Handle the change to monday
	         */
	        case R.string.lunedi:
	        {
	        	// Each weekday opens the interval dialog with DAYOFWEEK from 1 for Monday to 7 for
	        	// Sunday, and onIntervalSet uses that number to pick the fields. ENABLED is passed
	        	// only for model 2.
	        	IntervalPickerDialogFragment intervalDialog = IntervalPickerDialogFragment.newInstance();
	        	Bundle args = new Bundle();
	        	args.putInt("HOUR", state.monHFrom);
	        	args.putInt("MINUTE", state.monMFrom);
	        	args.putInt("HOURTO", state.monHTo);
	        	args.putInt("MINUTETO", state.monMTo);
	        	if(2 == mDevice)
		        	args.putBoolean("ENABLED", state.mMonEnabled);
	        	args.putInt("DAYOFWEEK", 1);
	        	intervalDialog.setArguments(args);
	        	intervalDialog.show(getSupportFragmentManager(), "IntervalPicker");
	            break;
	        }
	        /**
	         * Handle the change to tuesday
	         */
	        case R.string.martedi:
	        {
	        	IntervalPickerDialogFragment intervalDialog = IntervalPickerDialogFragment.newInstance();
	        	Bundle args = new Bundle();
	        	args.putInt("HOUR", state.tueHFrom);
	        	args.putInt("MINUTE", state.tueMFrom);
	        	args.putInt("HOURTO", state.tueHTo);
	        	args.putInt("MINUTETO", state.tueMTo);
	        	if(2 == mDevice)
	        		args.putBoolean("ENABLED", state.mTueEnabled);
	        	args.putInt("DAYOFWEEK", 2);
	        	intervalDialog.setArguments(args);
	        	intervalDialog.show(getSupportFragmentManager(), "IntervalPicker");
	            break;
	        }
	        /**
	         * Handle the change to wednesday
	         */
	        case R.string.mercoledi:
	        {
	        	IntervalPickerDialogFragment intervalDialog = IntervalPickerDialogFragment.newInstance();
	        	Bundle args = new Bundle();
	        	args.putInt("HOUR", state.wedHFrom);
	        	args.putInt("MINUTE", state.wedMFrom);
	        	args.putInt("HOURTO", state.wedHTo);
	        	args.putInt("MINUTETO", state.wedMTo);
	        	if(2 == mDevice)
	        		args.putBoolean("ENABLED", state.mWedEnabled);
	        	args.putInt("DAYOFWEEK", 3);
	        	intervalDialog.setArguments(args);
	        	intervalDialog.show(getSupportFragmentManager(), "IntervalPicker");
	            break;
	        }
	        /**
	         * Handle the change to thursday
	         */
	        case R.string.giovedi:
	        {
	        	IntervalPickerDialogFragment intervalDialog = IntervalPickerDialogFragment.newInstance();
	        	Bundle args = new Bundle();
	        	args.putInt("HOUR", state.thuHFrom);
	        	args.putInt("MINUTE", state.thuMFrom);
	        	args.putInt("HOURTO", state.thuHTo);
	        	args.putInt("MINUTETO", state.thuMTo);
	        	if(2 == mDevice)
	        		args.putBoolean("ENABLED", state.mThuEnabled);
	        	args.putInt("DAYOFWEEK", 4);
	        	intervalDialog.setArguments(args);
	        	intervalDialog.show(getSupportFragmentManager(), "IntervalPicker");
	            break;
	        }
	        /**
	         * Handle the change to friday
	         */
	        case R.string.venerdi:
	        {
	        	IntervalPickerDialogFragment intervalDialog = IntervalPickerDialogFragment.newInstance();
	        	Bundle args = new Bundle();
	        	args.putInt("HOUR", state.friHFrom);
	        	args.putInt("MINUTE", state.friMFrom);
	        	args.putInt("HOURTO", state.friHTo);
	        	args.putInt("MINUTETO", state.friMTo);
	        	if(2 == mDevice)
	        		args.putBoolean("ENABLED", state.mFriEnabled);
	        	args.putInt("DAYOFWEEK", 5);
	        	intervalDialog.setArguments(args);
	        	intervalDialog.show(getSupportFragmentManager(), "IntervalPicker");
	            break;
	        }
	        /**
	         * Handle the change to saturday
	         */
	        case R.string.sabato:
	        {
	        	IntervalPickerDialogFragment intervalDialog = IntervalPickerDialogFragment.newInstance();
	        	Bundle args = new Bundle();
	        	args.putInt("HOUR", state.satHFrom);
	        	args.putInt("MINUTE", state.satMFrom);
	        	args.putInt("HOURTO", state.satHTo);
	        	args.putInt("MINUTETO", state.satMTo);
	        	if(2 == mDevice)
	        		args.putBoolean("ENABLED", state.mSatEnabled);
	        	args.putInt("DAYOFWEEK", 6);
	        	intervalDialog.setArguments(args);
	        	intervalDialog.show(getSupportFragmentManager(), "IntervalPicker");
	            break;
	        }
	        /**
	         * Handle the change to sunday
	         */
	        case R.string.domenica:
	        {
	        	IntervalPickerDialogFragment intervalDialog = IntervalPickerDialogFragment.newInstance();
	        	Bundle args = new Bundle();
	        	args.putInt("HOUR", state.sunHFrom);
	        	args.putInt("MINUTE", state.sunMFrom);
	        	args.putInt("HOURTO", state.sunHTo);
	        	args.putInt("MINUTETO", state.sunMTo);
	        	if(2 == mDevice)
	        		args.putBoolean("ENABLED", state.mSunEnabled);
	        	args.putInt("DAYOFWEEK", 7);
	        	intervalDialog.setArguments(args);
	        	intervalDialog.show(getSupportFragmentManager(), "IntervalPicker");
	            break;
	        }
	        /**
	         * Handle the change postman
	         */
	        case R.string.funzionepostino:
	        {
	        	// Turning postman on for model 2 clears all seven day-enabled flags, so each day
	        	// has to be enabled again. Turning it off, or any change on another model, sets
	        	// all seven to true.
	        	state.postman = (state.postman == 0) ? 1: 0;
	        	if(state.postman == 1 && 2 == mDevice) {
	        		state.mMonEnabled = state.mTueEnabled = state.mWedEnabled = 
	        			state.mThuEnabled = state.mFriEnabled = state.mSatEnabled = state.mSunEnabled = false;
	        	} else {
	        		state.mMonEnabled = state.mTueEnabled = state.mWedEnabled = 
	        			state.mThuEnabled = state.mFriEnabled = state.mSatEnabled = state.mSunEnabled = true;
	        	}
	        	break;
	        }
 		}
 		// Refreshes after every branch, so toggled values and newly shown or removed rows such as
 		// the weekdays appear at once.
 		setupListItems();
     }

	/**
	 * Sends the transfer named by mAction: DOWNLOAD asks the device for its configuration, and
	 * UPLOAD sends state serialized for mDevice. Any other action sends nothing, which is how an
	 * error or a cancel stops the flow.
	 */
	public void doUploadConfiguration() {
		if(ConfigurationState.DOWNLOAD_CONFIGURATION == state.mAction) {
   			sendMessage(Message.obtain(null, BluetoothService.DOWNLOAD_CONFIGURATION));                         
   		} 
   		if(ConfigurationState.UPLOAD_CONFIGURATION == state.mAction) {
   			sendMessage(Message.obtain(null, BluetoothService.UPLOAD_CONFIGURATION, state.toByteStringConfiguration(mDevice)));                         
   		}
	}
	
	/**
    * Parse the answer from the device
    */
   private final Handler mHandler  =  new Handler() {
        // Receives the service's replies through mMessenger. The handler is created with the
        // no-argument constructor while the activity is constructed, so it runs on the main
        // thread's Looper, where views and state can be touched.
        @Override
        public void handleMessage(Message msg) {
           switch (msg.what) {
           		case TwoVoiceAndroidActivity.MESSAGE_WRITE_ERROR:
				{
					Toast.makeText(ActivityConfiguration.this, R.string.error_retry, Toast.LENGTH_SHORT).show();
					break;
				}
        		/**
        		 * Message incoming from BluetoothService that contains the last good connected device (Elekta or TwoVoice)
        		 * and the status of the same connection
        		 */
				case BluetoothService.CHECK_AND_CONNECT:
				{
					// arg1 carries the service's connection state. When not connected, the user
					// picks a device, and the flow resumes in onActivityResult under
					// ACTIVITY_BLUETOOTH.
					if (TwoVoiceBluetoothService.STATE_CONNECTED != msg.arg1) {
                        // Not connected, prompt the user to connect
                        Intent serverIntent = new Intent(ActivityConfiguration.this, ActivityBluetooth.class);
                        startActivityForResult(serverIntent, TwoVoiceAndroidActivity.ACTIVITY_BLUETOOTH);
					} else {
						/**
						 * You are already connected, check Device is ok
						 */
						if(mDevice == mConnectedDevice) {
							/**
							 * Check firmware compatibility level between current device and last connected device
							 */
							switch(NorberoConstants.CONF_COMPATIBILITY_MATRIX[mFirmware][mConnectedFirmware]) {
								// The matrix is indexed by edited firmware, then connected
								// firmware. OK transfers at once, WARNING asks the user first, and
								// anything else reports an error that clears mAction.
								case NorberoConstants.OK: 
									doUploadConfiguration();
									break;
								case NorberoConstants.WARNING:
									// isOnStart is true because the activity is running, so the
									// dialog can be shown immediately.
									showInfoDialog(true, R.string.warning, getResources().getString(R.string.compwarningconf));
									break;
								default:
									showInfoDialog(true, R.string.error, getResources().getString(R.string.comperror));
									break;		
							}
						} else {
						/**
						 * You are currently connected with a different device
						 */
							Toast.makeText(ActivityConfiguration.this, R.string.yourenotconnectingwith, Toast.LENGTH_LONG).show();
		                	// Models differ, so no transfer is attempted and the service is asked
		                	// to disconnect.
		                	ActivityConfiguration.this.sendMessage(Message.obtain(null, MessageIntf.CMD_AUTHENTICATION, MessageAuthReq.DISCONNECT, -1, null));        	        
						}
					}
					break;
				}
                case BluetoothService.DOWNLOAD_CONFIGURATION:
                {
                
                	// A parse failure only shows a toast and leaves the list as it was.
                	if(!state.parseFromByteStringConfiguration((byte[]) msg.obj, mDevice)) {
                		Toast.makeText(ActivityConfiguration.this, R.string.erroredaticonfigurazione, Toast.LENGTH_SHORT).show();
                		break;
                	}
                	// Model 1 is finished after one reply. Model 2 needs a second request, and its
                	// answer arrives as DOWNLOAD_ADDITIONAL_CONFIGURATION.
                	if(2 != mDevice) {
                        Log.v(TAG, "Configuration received with success");
                		setupListItems();
                		break;
                	} else {
	                    Log.v(TAG, "Asking for additional configuration");
            			ActivityConfiguration.this.sendMessage(Message.obtain(null, BluetoothService.DOWNLOAD_ADDITIONAL_CONFIGURATION, state.toByteStringAddictionalConfiguration()));          		
                	}
                	break;
                }
                case BluetoothService.UPLOAD_CONFIGURATION:
                {
                	// After an upload the connected snapshot is set to what was just sent, so
                	// later compatibility checks use the uploaded firmware level.
                	mConnectedConfiguration = state.getShortConfiguration();
                	mConnectedFirmware = mFirmware;
        			if(2 == mDevice) {
            			ActivityConfiguration.this.sendMessage(Message.obtain(null, BluetoothService.UPLOAD_ADDITIONAL_CONFIGURATION, state.toByteStringAddictionalConfiguration()));          		
            		}
            	
        			break;
                }
                case BluetoothService.DOWNLOAD_ADDITIONAL_CONFIGURATION:
				{
					// The connected snapshot is only updated when parsing succeeds. The list is
					// refreshed either way.
					if(!state.parseFromByteStringAddictionalConfiguration((byte[]) msg.obj)) {
						Toast.makeText(ActivityConfiguration.this, R.string.erroredaticonfigurazione, Toast.LENGTH_SHORT).show();
					} else {
		                Log.v(TAG, "Additional Configuration received with success");
		                mConnectedConfiguration = state.getShortConfiguration();
					}
					setupListItems();
                	break;
				}
            }
        }
    };
	
	  /**
	   * An error dialog has only Cancel and resets mAction, so nothing is transferred. A warning
	   * has OK and Cancel, answered by doPositiveClick and doNegativeClick. Any other title leaves
	   * mGld as it was. With isOnStart false the dialog is only stored, and onResumeFragments
	   * shows it.
	   */
	  public void showInfoDialog(boolean isOnStart, int title, String message) {
			switch(title) {
				case R.string.error:
					{
					  state.mAction = ConfigurationState.NO_ACTION;
				      mGld = GenericAlertDialog.newInstance(this, getResources().getString(title), GenericAlertDialog.CANCEL_BUTTON, 0, message);
					}
					break;
				case R.string.warning:
					mGld = GenericAlertDialog.newInstance(this, getResources().getString(title), GenericAlertDialog.OK_BUTTON | GenericAlertDialog.CANCEL_BUTTON, 0, message);
					break;
			}
			if(isOnStart)mGld.show(getSupportFragmentManager(), "Dialog");
	  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Apart from the device pick, each case writes the returned value into state and refreshes the
    // list only on RESULT_OK, so a cancelled picker changes nothing.
    switch (requestCode) {
		    		/**
		    		 * BT device has been Selected
		    		 *  */
		            case TwoVoiceAndroidActivity.ACTIVITY_BLUETOOTH:
		            {
		                // The device screen reports the connected model as its result code, with
		                // firmware and configuration bytes as extras. Any other result code ends
		                // the flow without a transfer.
		                if(NorberoConstants.NORBERO_TWOVOICE == resultCode || NorberoConstants.NORBERO_ELEKTA == resultCode) {
	                        mConnectedDevice = resultCode;
	                        mConnectedFirmware = data.getIntExtra(NorberoConstants.FIRMWARE, 0);
	                        mConnectedConfiguration = data.getByteArrayExtra(NorberoConstants.CONFIGURATION);
	                        Log.v(TAG, "Connected to " + ((2 == mDevice) ? "Elekta" : "TwoVoice"));
	                        Log.v(TAG, "Firmware version: " + Integer.toString(mConnectedFirmware));
			    			/**
							 * You are already connected, check Device is ok
							 */
							if(mDevice == mConnectedDevice) {
								/**
								 * Check firmware compatibility level between current device and last connected device
								 */
								switch(NorberoConstants.CONF_COMPATIBILITY_MATRIX[mFirmware][mConnectedFirmware]) {
									case NorberoConstants.OK: 
										doUploadConfiguration();
										break;
									case NorberoConstants.WARNING:
										// isOnStart is false here, so the dialog is only stored in
										// mGld and shown from onResumeFragments once fragments can
										// be shown again.
										showInfoDialog(false, R.string.warning, getResources().getString(R.string.compwarningconf));
										break;
									default:
										showInfoDialog(false, R.string.error, getResources().getString(R.string.comperror));
										break;		
								}	
							} else {
							/**
							 * You are currently connected with a different device
							 */
								Toast.makeText(ActivityConfiguration.this, R.string.yourenotconnectingwith, Toast.LENGTH_LONG).show();
			                	sendMessage(Message.obtain(null, MessageIntf.CMD_AUTHENTICATION, MessageAuthReq.DISCONNECT, -1, null));        	        
							}
		                }
		            	break;
		            }
		            /**
		             * Module Label id present in NumberPicker
		             */
		    		case TwoVoiceAndroidActivity.ACTIVITY_PICKER_MODULEID:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				// The module-id picker returns the chosen text, such as 12, under
		    				// ActivityPinEdit, and it is parsed into an int.
		    				state.moduleid = Integer.parseInt((String) data.getExtras().getString("ActivityPinEdit"));
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		             * Busy time item present in NumberPicker
		             */
		    		case TwoVoiceAndroidActivity.ACTIVITY_BUSY_TIME:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				// busytime stores the picked position; setupListItems turns it back
		    				// into 1 or index times 10.
		    				state.busytime = (int) data.getExtras().getInt("LIST_INDEX");
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		             * Input from PinEdit Password
		             */
		    		case TwoVoiceAndroidActivity.ACTIVITY_PIN_EDIT:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				// The password is stored as the text the editor returned.
		    				state.password = (String) data.getExtras().getString("ActivityPinEdit");
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		             * Value returned by ActivityNumberPicker for the language
		             */
		    		case TwoVoiceAndroidActivity.ACTIVITY_LANGUAGE:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				state.language = (int) data.getExtras().getInt("LIST_INDEX");
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		             * Value returned from NumberPicker with a list of cameras numbers
		             */
		    		case TwoVoiceAndroidActivity.ACTIVITY_CONTROL_CAMERAS:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				// The camera picker returns the chosen text, 0 to 4, which is parsed
		    				// into an int.
		    				state.controlcameras = Integer.parseInt((String) data.getExtras().getString("ActivityPinEdit"));
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		    		 * Received ProgressEdit for dooropener 1
		    		 * 
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_DOOR_OPENER1:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				state.tDoorOpener1 = (int) data.getExtras().getInt("ActivityPinEdit");
		    				setupListItems();
		    			}
		    			break;
		    			
		    		}
		    		/**
		    		 * Received ProgressEdit for dooropener 2
		    		 * 
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_DOOR_OPENER2:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				state.tDoorOpener2 = (int) data.getExtras().getInt("ActivityPinEdit");
		    				setupListItems();
		    			}
		    			break;
		    			
		    		}
		    		/**
		    		 * Received ProgressEdit for LCDContrast
		    		 * 
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_LCD_CONTRAST:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				state.lcdcontrast = (int) data.getExtras().getInt("ActivityPinEdit");
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		    		 * Received from DayPicker
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_DAY:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				// The picker's position is zero-based, so position 2 is stored as day
		    				// 3.
		    				state.day = (int) data.getExtras().getInt("LIST_INDEX") + 1;
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		    		 * Received from TimePicker
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_HOUR:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				// Reads hour and minute from an activity result. The time row itself
		    				// now edits through the dialog and onTimeSet.
		    				state.hour = (int) data.getExtras().getInt("HOUR");
		    				state.minute = (int) data.getExtras().getInt("MINUTE");
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		    		 * Activity FileSave has ended
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_SAVE_TO_DATABASE:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				NorberoFile filecreated = (NorberoFile) data.getExtras().getParcelable("ActivityFileSave");
		    				// The file is written only when the save screen returns a file. It is
		    				// remembered as mDbName only if the write succeeded, so a failed save
		    				// keeps the old default name.
		    				if(fm.saveConfigurationToDatabase(filecreated, mUserRecordArrayList, 
		    						mDoorCodeArrayList, state, mProximityKeyArrayList, mDevice, mFirmware)) {
		                		Toast.makeText(this, R.string.filesalvatoconsuccesso, Toast.LENGTH_SHORT).show();
		                		mDbName = filecreated;
		                	} else 
		                		Toast.makeText(this, R.string.erroresalvataggiofile, Toast.LENGTH_SHORT).show();
		    			}
		    			break;
		    		}
		    		/**
		    		 * Set the Monday
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_POSTMAN_MON:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				state.monHFrom = data.getExtras().getInt("HOUR");
		    				state.monMFrom = data.getExtras().getInt("MINUTE");
		    				state.monHTo = data.getExtras().getInt("HOURTO");
		    				state.monMTo = data.getExtras().getInt("MINUTETO");
		    				// For model 2 the returned check value decides whether Monday is
		    				// active; other models force it to true. Only Monday does this, and
		    				// the other days leave the flag unchanged for those models.
		    				if(2 == mDevice)
		    					state.mMonEnabled = data.getExtras().getBoolean("CHECKVALUE");
		    				else
		    					state.mMonEnabled = true;
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		    		 * Set the Tuesday
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_POSTMAN_TUE:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				state.tueHFrom = data.getExtras().getInt("HOUR");
		    				state.tueMFrom = data.getExtras().getInt("MINUTE");
		    				state.tueHTo = data.getExtras().getInt("HOURTO");
		    				state.tueMTo = data.getExtras().getInt("MINUTETO");
		    				if(2 == mDevice)
		    					state.mTueEnabled = data.getExtras().getBoolean("CHECKVALUE");
		    				setupListItems();
		    			}
		    			break;
		    		}		    		
		    		/**
		    		 * Set the Wednesday
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_POSTMAN_WED:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				state.wedHFrom = data.getExtras().getInt("HOUR");
		    				state.wedMFrom = data.getExtras().getInt("MINUTE");
		    				state.wedHTo = data.getExtras().getInt("HOURTO");
		    				state.wedMTo = data.getExtras().getInt("MINUTETO");
		    				if(2 == mDevice)
		    					state.mWedEnabled = data.getExtras().getBoolean("CHECKVALUE");
		    				setupListItems();
		    			}
		    			break;
		    		}		    		
		    		/**
		    		 * Set the Thursday
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_POSTMAN_THU:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				state.thuHFrom = data.getExtras().getInt("HOUR");
		    				state.thuMFrom = data.getExtras().getInt("MINUTE");
		    				state.thuHTo = data.getExtras().getInt("HOURTO");
		    				state.thuMTo = data.getExtras().getInt("MINUTETO");
		    				if(2 == mDevice)
		    					state.mThuEnabled = data.getExtras().getBoolean("CHECKVALUE");
		    				setupListItems();
		    			}
		    			break;
		    		}		    		
		    		/**
		    		 * Set the Friday
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_POSTMAN_FRI:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				state.friHFrom = data.getExtras().getInt("HOUR");
		    				state.friMFrom = data.getExtras().getInt("MINUTE");
		    				state.friHTo = data.getExtras().getInt("HOURTO");
		    				state.friMTo = data.getExtras().getInt("MINUTETO");
		    				if(2 == mDevice)
		    					state.mFriEnabled = data.getExtras().getBoolean("CHECKVALUE");
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		    		 * Set the Saturday
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_POSTMAN_SAT:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				state.satHFrom = data.getExtras().getInt("HOUR");
		    				state.satMFrom = data.getExtras().getInt("MINUTE");
		    				state.satHTo = data.getExtras().getInt("HOURTO");
		    				state.satMTo = data.getExtras().getInt("MINUTETO");
		    				if(2 == mDevice)
		    					state.mSatEnabled = data.getExtras().getBoolean("CHECKVALUE");
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		    		 * Set the Sunday
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_POSTMAN_SUN:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				state.sunHFrom = data.getExtras().getInt("HOUR");
		    				state.sunMFrom = data.getExtras().getInt("MINUTE");
		    				state.sunHTo = data.getExtras().getInt("HOURTO");
		    				state.sunMTo = data.getExtras().getInt("MINUTETO");
		    				if(2 == mDevice)
		    					state.mSunEnabled = data.getExtras().getBoolean("CHECKVALUE");
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		    		 * Timezone
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_TIMEZONE:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				int index = (int) data.getExtras().getInt("LIST_INDEX");
		    				// A returned index of -1 falls back to the first time zone instead of
		    				// indexing the array with it.
		    				if(-1 != index) {
		    					state.mTimeZoneStr = getResources().getStringArray(R.array.timezones)[index];
		    				} else {
		    					state.mTimeZoneStr = getResources().getStringArray(R.array.timezones)[0];
		    				}
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		    		 * Multitouch Column
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_MULTITOUCH_CALL_COLUMN:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				String value = (String) data.getExtras().getString("ActivityPinEdit");
		    				// An empty or missing answer stores 255, which setupListItems shows as
		    				// an empty value.
		    				if(null != value && 0 < value.length()) {
		    					state.mMultiTouchColumn = Integer.parseInt(value);
		    				} else
		    					state.mMultiTouchColumn = 255;
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		    		 * Multitouch Apartment
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_MULTITOUCH_CALL_APARTMENT:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				String value = (String) data.getExtras().getString("ActivityPinEdit");
		    				if(null != value && 0 < value.length()) {
		    					state.mMultiTouchApartment = Integer.parseInt(value);
		    				} else
		    					state.mMultiTouchApartment = 255;
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		    		 * WelcomeMessage1
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_WELCOME_MESSAGE1:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				// The returned text replaces the stored message as is; only the
		    				// editor's preset was trimmed.
		    				state.mWelcomeMessage1 = (String) data.getExtras().getString("ActivityTextEdit");
		    				setupListItems();
		    			}
		    			break;
		    		}
		    		/**
		    		 * WelcomeMessage2
		    		 */
		    		case TwoVoiceAndroidActivity.ACTIVITY_WELCOME_MESSAGE2:
		    		{
		    			if(Activity.RESULT_OK == resultCode) {
		    				state.mWelcomeMessage2 = (String) data.getExtras().getString("ActivityTextEdit");
		    				setupListItems();
		    			}
		    			break;
		    		}
        }
    }
  

    /**
     * Handle service connection
     */
    void doBindService() 
    {
        // mIsBound is set right after the bind request. From then on sendMessage either sends or
        // queues, even before onServiceConnected has run.
        bindService(new Intent(ActivityConfiguration.this, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
        
    void doUnbindService()
    {
        // Only acts after doBindService; calling it twice has no further effect because mIsBound
        // is cleared.
        if(mIsBound) {
        	// Detach our existing connection.
            if (mService != null) {
                try {
                    // The unregister message carries mMessenger as replyTo, so the service can
                    // tell which client to drop.
                    Message msg = Message.obtain(null, BluetoothService.UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    /*****
     * Connection with the Bluetooth Service
     */
    Messenger mService = null;
    /**
     * Set by doBindService and cleared by doUnbindService. While false, sendMessage drops every
     * message.
     */
    boolean mIsBound = false;
    /**
     * Single pending message for a bound service that is not connected yet; onServiceConnected
     * sends it.
     */
    Message msgToSend = null;
	/**
	 * Attached as replyTo on every outgoing message, so the service's answers reach mHandler.
	 */
	final Messenger mMessenger = new Messenger(mHandler);
    
    /**
     * Tracks the service connection. On connect, the held message, if any, is sent right away so a
     * request made during binding is not lost.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established; send the message waiting for the connection, if any.
        	mService = new Messenger(service);
        	try {
        		if(msgToSend != null) {
					mService.send(msgToSend);
				}
        		
            } catch (RemoteException e) {
            }
        }

        // With mService null again, later sends go back to being held in msgToSend.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };
    
    /**
     * Builds a message from command, retries, error and payload. Nothing is sent unless the
     * activity is bound.
     */
    private void sendMessage(int command, int retries, int error, Object obj) {
        try {
        	Message msg = null;
        	if(mIsBound == true) {
        		if (mService != null) {
        			msgToSend = null;
		            msg = Message.obtain(null, command, retries, error, obj);
		            msg.replyTo = mMessenger;
		            mService.send(msg);
		        } else {
		            msg.replyTo = mMessenger;
		            msgToSend = msg;
		        }
        	}
        } catch (RemoteException e) {
        	// There is nothing special we need to do if the service has crashed.
        }
    }

    /**
     * Sends at once when the service is connected, with mMessenger as replyTo. When bound but not
     * yet connected, the message is held in msgToSend. Only one message is held, so a later call
     * replaces an earlier one. When not bound the message is dropped, and a RemoteException is
     * ignored.
     */
    private void sendMessage(Message msg) {
        try {
        	if(mIsBound == true) {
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
        	// There is nothing special we need to do if the service has crashed.
        }
    }
    
	/**
	 * Sets a weekday's enabled flag from its row check box. The list is not refreshed here, so the
	 * row text updates on the next setupListItems.
	 */
	@Override
	public void onCheckBoxClick(int resourceStrId, boolean checkValue) {
		switch(resourceStrId) {
			case R.string.lunedi:
				state.mMonEnabled = checkValue;
			break;
			case R.string.martedi:
				state.mTueEnabled = checkValue;
			break;
			case R.string.mercoledi:
				state.mWedEnabled = checkValue;
			break;
			case R.string.giovedi:
				state.mThuEnabled = checkValue;
			break;
			case R.string.venerdi:
				state.mFriEnabled = checkValue;
			break;
			case R.string.sabato:
				state.mSatEnabled = checkValue;
			break;
			case R.string.domenica:
				state.mSunEnabled = checkValue;
			break;
		}
	}

	/**
	 * Opens the from/to time chooser for one weekday, preset with Monday's interval and then
	 * overwritten with the chosen day's times. The request code is specific to each enabled day.
	 */
	@Override
	public void onIntervalClick(int resourceStrId) {
        Intent i = new Intent(this, ActivityTimeChooserFromTo.class);
        i.putExtra("TEXT", R.string.intervalloditempo);
        int activity = 0;
        // Monday's interval is the preset; each other day puts its own below.
        i.putExtra("HOUR", state.monHFrom);
        i.putExtra("MINUTE", state.monMFrom);
        i.putExtra("HOURTO", state.monHTo);
        i.putExtra("MINUTETO", state.monMTo);
        switch(resourceStrId) {
        	case R.string.lunedi:
        		activity = (state.mMonEnabled) ? 32 : 0; 
        	break;
        	case R.string.martedi:
        		activity = (state.mTueEnabled) ? 33 : 0; 
        		i.putExtra("HOUR", state.tueHFrom);
        		i.putExtra("MINUTE", state.tueMFrom);
        		i.putExtra("HOURTO", state.tueHTo);
        		i.putExtra("MINUTETO", state.tueMTo);
        	break;		
        	case R.string.mercoledi:
        		activity = (state.mWedEnabled) ? 34 : 0; 
        		i.putExtra("HOUR", state.wedHFrom);
        		i.putExtra("MINUTE", state.wedMFrom);
        		i.putExtra("HOURTO", state.wedHTo);
        		i.putExtra("MINUTETO", state.wedMTo);
        	break;		
        	case R.string.giovedi:
        		activity = (state.mThuEnabled) ? 35 : 0; 
        		i.putExtra("HOUR", state.thuHFrom);
        		i.putExtra("MINUTE", state.thuMFrom);
        		i.putExtra("HOURTO", state.thuHTo);
        		i.putExtra("MINUTETO", state.thuMTo);
        	break;		
        	case R.string.venerdi:
        		activity = (state.mFriEnabled) ? 36 : 0; 
        		i.putExtra("HOUR", state.friHFrom);
        		i.putExtra("MINUTE", state.friMFrom);
        		i.putExtra("HOURTO", state.friHTo);
        		i.putExtra("MINUTETO", state.friMTo);
        	break;		
        	case R.string.sabato:
        		activity = (state.mSatEnabled) ? 37 : 0; 
        		i.putExtra("HOUR", state.satHFrom);
        		i.putExtra("MINUTE", state.satMFrom);
        		i.putExtra("HOURTO", state.satHTo);
        		i.putExtra("MINUTETO", state.satMTo);
        	break;		
        	case R.string.domenica:
        		activity = (state.mSunEnabled) ? 38 : 0; 
        		i.putExtra("HOUR", state.sunHFrom);
        		i.putExtra("MINUTE", state.sunMFrom);
        		i.putExtra("HOURTO", state.sunHTo);
        		i.putExtra("MINUTETO", state.sunMTo);
        	break;       
        }
        // A disabled day, or an unknown row id, leaves the request code at 0, and nothing is
        // launched.
        if(0 != activity)
        	startActivityForResult(i, activity);
	}

	/**
	 * Callback of the time dialog opened from the time row; stores the time and refreshes.
	 */
	@Override
	public void onTimeSet(int hour, int minute) {
		state.hour = hour;
		state.minute = minute;
		setupListItems();
	}
	/**
	 * Stores the date as given by the date dialog, with the year kept as years after 2000, so 2015
	 * becomes 15.
	 */
	@Override
	public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
    	state.mDateDay = dayOfMonth;
    	state.mDateMonth = monthOfYear;
    	state.mDateYear = year - 2000;
		setupListItems();
	}
	
	/**
	 * Callback of the interval dialog. For any model other than 2 the enabled flag is forced to
	 * true, since only model 2 can disable a day. dayOfWeek 1 to 7 chooses Monday to Sunday; any
	 * other value changes nothing but still refreshes.
	 */
	@Override
	public void onIntervalSet(int hourfrom, int minutefrom, int hourto,
			int minuteto, boolean checkValue, int dayOfWeek) {
		if(2 != mDevice) {
			checkValue = true;
		}
		switch(dayOfWeek) {
			case 1:
			{
				state.monHFrom = hourfrom;
				state.monMFrom = minutefrom;
				state.monHTo = hourto;
				state.monMTo = minuteto;
				state.mMonEnabled = checkValue;
			} break;
			case 2:
			{
				state.tueHFrom = hourfrom;
				state.tueMFrom = minutefrom;
				state.tueHTo = hourto;
				state.tueMTo = minuteto;
				state.mTueEnabled = checkValue;
			} break;
			case 3:
			{
				state.wedHFrom = hourfrom;
				state.wedMFrom = minutefrom;
				state.wedHTo = hourto;
				state.wedMTo = minuteto;
				state.mWedEnabled = checkValue;
			} break;
			case 4:
			{
				state.thuHFrom = hourfrom;
				state.thuMFrom = minutefrom;
				state.thuHTo = hourto;
				state.thuMTo = minuteto;
				state.mThuEnabled = checkValue;
			} break;
			case 5:
			{
				state.friHFrom = hourfrom;
				state.friMFrom = minutefrom;
				state.friHTo = hourto;
				state.friMTo = minuteto;
				state.mFriEnabled = checkValue;
			} break;
			case 6:
			{
				state.satHFrom = hourfrom;
				state.satMFrom = minutefrom;
				state.satHTo = hourto;
				state.satMTo = minuteto;
				state.mSatEnabled = checkValue;
			} break;
			case 7:
			{
				state.sunHFrom = hourfrom;
				state.sunMFrom = minutefrom;
				state.sunHTo = hourto;
				state.sunMTo = minuteto;
				state.mSunEnabled = checkValue;
			} break;
		}
		setupListItems();
	}

	/**
	 * Shows a dialog that was stored while fragments could not be shown, such as one built in
	 * onActivityResult. The isAdded check keeps a dialog already on screen from being added twice.
	 */
	@Override
	protected void onResumeFragments() {
	   		super.onResumeFragments();
	   		if(mGld != null && !mGld.isAdded())  
	   			mGld.show(getSupportFragmentManager(),  "dialog");
	  }
	  /**
	   * The user accepted the compatibility warning, so the pending transfer in mAction runs and
	   * the dialog reference is dropped.
	   */
	  @Override
	  public void doPositiveClick() {
		  doUploadConfiguration();
		  if(mGld != null) {
			  mGld = null;
		  }
	  }
	  
	  /**
	   * The user declined, so mAction is set to 0, which sends nothing if doUploadConfiguration is
	   * called later, and the service is asked to disconnect.
	   */
	  @Override
	  public void doNegativeClick() {
		  state.mAction = 0;
		  if(mGld != null) {
			  mGld = null;
		  }
		  sendMessage(Message.obtain(null, MessageIntf.CMD_AUTHENTICATION, MessageAuthReq.DISCONNECT, -1, null));
	  }
}
