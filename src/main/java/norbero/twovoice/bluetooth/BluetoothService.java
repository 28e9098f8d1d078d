/*
 * Runs a bound Android service that sits between a client, reached through a Messenger, and a
 * Bluetooth link to a device. Commands arrive in IncomingHandler, which records the sender as the
 * reply target, points mCurrentHandler at one per-operation handler and starts the exchange
 * through the protocol object. sendToCurrentHandler delivers later events to whichever handler the
 * latest command selected, so each handler drives its own upload or download step by step. Each
 * handler reports progress, results or CMD_DONE back to the client it captured. Raw Bluetooth
 * traffic comes in on mBluetoothHandler, which logs it in hex and feeds received frames to the
 * protocol object.
 */
package norbero.twovoice.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import norbero.twovoice.NorberoConstants;
import norbero.twovoice.R;
import norbero.twovoice.TwoVoiceAndroidActivity;
import norbero.twovoice.list.DoorCodeListItem;
import norbero.twovoice.list.ProximityKeyListItem;
import norbero.twovoice.list.UserListItem;
import norbero.twovoice.messages.MessageAuthReq;
import norbero.twovoice.messages.MessageDeleteDataReq;
import norbero.twovoice.messages.MessageReadDataReq;
import norbero.twovoice.messages.MessageReadDataResp;
import norbero.twovoice.messages.MessageTwoVoice;
import norbero.twovoice.messages.MessageWriteDataReq;
import norbero.twovoice.messages.TwoVoiceProtocolMessage;

import static norbero.twovoice.messages.MessageIntf.*;

/**
 * Holds one Bluetooth layer and one protocol object for its whole life; both are created in
 * onCreate, and the Bluetooth layer is stopped in onDestroy.
 */
public class BluetoothService extends Service{

public static final String TAG="BluetoothService: ";

/**
 * Codes clients send as msg.what, several of which are echoed back as replies so the client can
 * match results to requests. They share one switch with the imported CMD_ constants, so a clash
 * between the two sets would be a duplicate case label and would not compile.
 */
public static final int REGISTER_CLIENT=0x0100;
public static final int UNREGISTER_CLIENT=0x0101;
public static final int CONNECT=0x0102;
public static final int SEND_AUTH_REQ=0x0103;
public static final int SEND_USERS=0x0104;
public static final int DOWNLOAD_USERS=0x0105;
public static final int SEND_DOORCODES=0x0106;
public static final int DOWNLOAD_DOORCODES=0x0107;
public static final int CHECK_AND_CONNECT=0x0108;
public static final int DOWNLOAD_CONFIGURATION=0x0109;
public static final int UPLOAD_CONFIGURATION=0x010A;
public static final int SET_ELEKTA=0x010B;
public static final int SEND_KEYCODES=0x010C;
public static final int DOWNLOAD_KEYCODES=0x010D;
public static final int UPLOAD_ADDITIONAL_CONFIGURATION=0x010E;
public static final int DOWNLOAD_ADDITIONAL_CONFIGURATION=0x010F;
public static final int DOWNLOAD_PROGRESS=0x0110;
public static final int BT_INTERRUPT=0x0111;
public static final int STOP_SERVICE=0x0FFF;


/**
 * onBind hands out this Messenger's binder, so every client command lands in IncomingHandler on
 * the looper of the thread that constructed the service.
 */
final Messenger mMessenger=new Messenger(new IncomingHandler());
/**
 * Default reply target for sendToClient; overwritten by the replyTo of every incoming command,
 * cleared by UNREGISTER_CLIENT and dropped after a failed send in mBluetoothHandler.
 */
Messenger mClient;
TwoVoiceBluetoothService mBluetooth;
TwoVoiceProtocolMessage mProtocol;
/**
 * Raw records queued for a user upload, taken from the client's message object and walked by
 * mCurrentTxIndex.
 */
ArrayList<byte []> mUserListItemArray=null;
ArrayList<UserListItem>mUserDownloadUserListItemArray=null;

/**
 * Position of the next record to send in whichever upload list is active. It is reset to 0 when an
 * upload starts and set to -1 when the upload ends or fails. All three upload handlers share it,
 * so only one upload can be tracked at a time.
 */
int mCurrentTxIndex=0;
int mDoorCodesNo=0;
/**
 * Taken from arg1 and arg2 of DOWNLOAD_USERS; mFirmware is passed to each UserListItem built from
 * a received record.
 */
int mDevice=1;
int mFirmware=0;

ArrayList<byte []> mDoorCodeListItemArray=null;
ArrayList<DoorCodeListItem>mDownloadDoorCodeListItemArray=null;


ArrayList<byte []> mProximityKeyListItemArray=null;
ArrayList<ProximityKeyListItem>mDownloadProximityKeyListItemArray=null;


/**
 * Totals announced by the device in a READY_TO_TRANSMIT reply; a download counts as finished when
 * its received list reaches exactly this size.
 */
int mUserRecordsNo=0;
int mKeyCodesNo=0;
/**
 * Target of sendToCurrentHandler, chosen by each command so that replies reach the handler for the
 * operation in progress; while it is null, such messages are discarded.
 */
private Handler mCurrentHandler=null;

	@Override
public void onCreate()
{
	mClient=null;
	// The Bluetooth layer reports its events to mBluetoothHandler, and the protocol object is
	// built on top of it, so mBluetooth must exist first.
	mBluetooth=new TwoVoiceBluetoothService(this.mBluetoothHandler);
	mProtocol=new TwoVoiceProtocolMessage(mBluetooth, this, false);
	mCurrentHandler=null;
}


@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	// START_STICKY asks the system to recreate the service if it is killed; the start intent
	// itself carries no command.
	return START_STICKY;
}


private void handleConnection(BluetoothDevice device)
{
	mBluetooth.connect(device, false);
}


@Override
public void onDestroy()
{
	// Only the Bluetooth layer is stopped here; the protocol object is left as it is.
	if(mBluetooth!=null)
		mBluetooth.stop();
}



/**
 * Falls back to mClient when client is null, and silently drops the message when there is no
 * receiver or the send fails. The per-operation handlers pass the client captured when their
 * operation began, so a later command from another client does not redirect their replies.
 */
public void sendToClient(Messenger client, int what, int arg1, int arg2, Object obj)
{
	Message msg;
	Messenger receiver;
	if(client==null)
		receiver=this.mClient;
	else
		receiver=client;
	if(receiver!=null)
	{
		msg=Message.obtain(null, what,arg1,arg2,obj);
	
		try
		{
			receiver.send(msg);
		}
		catch(RemoteException rm){}
	}
}

/**
 * Stays inside the process and targets the handler picked by the latest command; with none picked,
 * the message is discarded.
 */
public void sendToCurrentHandler(int what, int arg1, int arg2, Object obj)
{
	Message msg;
	
	if(mCurrentHandler!=null)
	{
		msg=Message.obtain(null,what,arg1,arg2,obj);
		mCurrentHandler.sendMessage(msg);
	}
}



/**
 * Reports a usable link only if both layers are active. It also has a side effect: when either
 * layer is idle, it stops and resets both, so calling it only to check the state still tears down
 * a half-open connection.
 */
public boolean isConnected()
{
	boolean ret=false;
	
	ret=mBluetooth!=null && mProtocol!=null;
	if(ret)
	{
		// a state of 0 means not connected on either layer
		if(mBluetooth.getState()==TwoVoiceBluetoothService.STATE_NONE||mProtocol.getState()==0)
		{
			ret=false;
			// Stopping and resetting together means the next connection attempt starts both layers
			// from scratch.
			mBluetooth.stop();
			mProtocol.reset();
		}
	}
	return ret;
}





@Override
public IBinder onBind(Intent arg0)
{
	return mMessenger.getBinder();
}

/**
 * Most commands capture the current client into an operation-specific field and select the
 * matching handler before sending the first protocol request, so replies that arrive later are
 * routed correctly.
 */
class IncomingHandler extends Handler
{
	@Override
	public void handleMessage(Message msg)
	{
		// Every message, not only REGISTER_CLIENT, becomes the new reply target; a message without
		// replyTo sets mClient to null.
		mClient=msg.replyTo;
			
		switch(msg.what)
		{
			
			
		case REGISTER_CLIENT:
			mClient=msg.replyTo;
			break;
		case UNREGISTER_CLIENT:
			mClient=null;
			break;
		case CHECK_AND_CONNECT:
				// A disconnected link replies STATE_NONE in arg1. A connected one replies
				// STATE_CONNECTED in arg1 and the device kind in arg2, taken from the protocol's
				// Elekta flag.
				if(!isConnected())
					sendToClient(null,CHECK_AND_CONNECT,TwoVoiceBluetoothService.STATE_NONE, 0, null);
				else
					sendToClient(null,CHECK_AND_CONNECT,TwoVoiceBluetoothService.STATE_CONNECTED, mProtocol.getElekta()?NorberoConstants.NORBERO_ELEKTA:NorberoConstants.NORBERO_TWOVOICE, null);	
				
				break;
		case CONNECT:
			handleConnection((BluetoothDevice)msg.obj);
			break;
		case CMD_AUTHENTICATION:
			{
			// arg1: 1 authenticates, 2 disconnects
			if(MessageAuthReq.CONNECT==msg.arg1)
			{
				// Any arg2 other than NORBERO_TWOVOICE selects Elekta mode; msg.obj must hold the
				// String passed to the authentication request.
				mProtocol.setElekta(NorberoConstants.NORBERO_TWOVOICE==msg.arg2?false:true);
				mProtocol.sendAuthenticationReq((String)msg.obj);
			}
			if(MessageAuthReq.DISCONNECT==msg.arg1)
				mProtocol.sendDisconnectionReq();
			}
			break;
		case SEND_USERS:
			// In non-Elekta mode the device's user records are deleted first, and the upload
			// continues from the CMD_DELETE_DATA reply in mUploadUsersHandler. In Elekta mode the
			// write request goes out directly, and an empty list sends nothing and produces no
			// CMD_DONE. When not connected, only the state is prepared.
			mUploadUsersClient=mClient;
			mUserListItemArray=(ArrayList<byte[]>) msg.obj;
			mCurrentTxIndex=0;
			mCurrentHandler=mUploadUsersHandler;
			
			if(isConnected())
				if(!mProtocol.getElekta())
					mProtocol.sendDeleteDataReq(MessageDeleteDataReq.DELETE_USER_RECS);
				else
					if(mUserListItemArray.size()!=0)
						mProtocol.sendWriteDataReq(MessageWriteDataReq.USER_RECORD_COMMAND, mUserListItemArray.size());
			break;
	
		case DOWNLOAD_USERS:
			mDevice=msg.arg1;
			mFirmware=msg.arg2;
			
			mDownloadUsersClient=mClient;
			mCurrentHandler=mDownloadUsersHandler;
			
			// The count and list are reset so a stale total cannot satisfy the completion check of
			// a new download; the list handed to the client earlier stays with it.
			mUserRecordsNo=0;
			if(mUserDownloadUserListItemArray!=null)
				mUserDownloadUserListItemArray=new ArrayList<UserListItem>();
			if(isConnected())
				mProtocol.sendReadDataReq(MessageReadDataReq.USER_RECORDS);
				
			break;
	
		case SEND_DOORCODES:
			// Follows the same delete-then-write sequence as SEND_USERS, using the door code
			// commands.
			mUploadDoorCodeClient=mClient;
			mDoorCodeListItemArray=(ArrayList<byte[]>)msg.obj;	
			mCurrentTxIndex=0;
			mCurrentHandler=mUploadDoorCodesHandler;
			
			if(isConnected())
				if(!mProtocol.getElekta())
					mProtocol.sendDeleteDataReq(MessageDeleteDataReq.DELETE_DOOR_CODES);
				else
					if(mDoorCodeListItemArray.size()!=0)
						mProtocol.sendWriteDataReq(MessageWriteDataReq.DOOR_LOCK_COMMAND, mDoorCodeListItemArray.size());
			break;
		case SEND_KEYCODES:
			// Unlike users and door codes, this skips both the delete step and the connection
			// check: the write request always goes out with the list size as its count. msg.obj
			// must therefore be a list.
			mUploadProximityKeyClient=mClient;
			mProximityKeyListItemArray=(ArrayList<byte[]>)msg.obj;
			mCurrentTxIndex=0;
			mCurrentHandler=mUploadProximityKeyHandler;
			
			mProtocol.sendWriteDataReq(MessageWriteDataReq.PROXIMITY_KEY_COMMAND,mProximityKeyListItemArray.size());
			
			break;
		case DOWNLOAD_DOORCODES:
			mDownloadDoorCodeClient=mClient;
			mCurrentHandler=mDownloadDoorCodesHandler;
			
			// Zeroing the count and clearing any earlier list lets the next READY_TO_TRANSMIT
			// reply set a fresh total before records arrive.
			mDoorCodesNo=0;
			if(mDownloadDoorCodeListItemArray!=null)
				mDownloadDoorCodeListItemArray.clear();
			if(isConnected())
				mProtocol.sendReadDataReq(MessageReadDataReq.DOORLOCK_CODES);
			break;
		case DOWNLOAD_KEYCODES:
			mDownloadProximityKeyClient=mClient;
			mCurrentHandler=mDownloadProximityKeyHandler;
			
			mKeyCodesNo=0;
			if(mDownloadProximityKeyListItemArray!=null)
				mDownloadProximityKeyListItemArray.clear();
			if(isConnected())
				mProtocol.sendReadDataReq(MessageReadDataReq.PROXIMITY_KEYS);			
			break;
		case DOWNLOAD_CONFIGURATION:
			mConfigurationClient=mClient;
			mCurrentHandler=mConfigurationHandler;
			// The answer comes back as CMD_READ_DATA in mConfigurationHandler.
			mProtocol.sendReadDataReq(MessageReadDataReq.SYSTEM_PARAMS);
			
			break;
		case UPLOAD_CONFIGURATION:
			mConfigurationClient=mClient;
			mCurrentHandler=mConfigurationHandler;
			// The bytes wait until the device answers the write request with CMD_DOWNLOAD_DATA; -1
			// is passed where list uploads pass a record count.
			mConfigurationByteArray=(byte[])msg.obj;
			mProtocol.sendWriteDataReq(MessageWriteDataReq.CONFIG_COMMAND, -1);
			
			break;
		case UPLOAD_ADDITIONAL_CONFIGURATION:
			mConfigurationClient=mClient;
			// Shares mConfigurationClient and mConfigurationByteArray with the main configuration
			// upload, so the two cannot run at once.
			mCurrentHandler=mAddictionalConfigurationHandler;
			mConfigurationByteArray=(byte[])msg.obj;
			mProtocol.sendWriteDataReq(MessageWriteDataReq.CONFIG_ADDICTIONAL_COMMAND, -1);
			
			break;
		case DOWNLOAD_ADDITIONAL_CONFIGURATION:
			mConfigurationClient=mClient;
			mCurrentHandler=mAddictionalConfigurationHandler;
			mProtocol.sendReadDataReq(MessageReadDataReq.ADDITIONAL_PARMS);
			
			break;
		case SET_ELEKTA:
			// Only NORBERO_ELEKTA in arg1 turns Elekta mode on; any other value turns it off.
			mProtocol.setElekta(NorberoConstants.NORBERO_ELEKTA==msg.arg1?true:false);
			
			break;
		case BT_INTERRUPT:
			// Delegates to the protocol object and leaves the selected handler unchanged.
			mProtocol.handleInterruption();
			break;
		case STOP_SERVICE:
			// Ends the started state; the system then calls onDestroy once no client is still
			// bound.
			stopSelf();
			break;
		default:
			// Unknown codes fall to the base Handler, which does nothing with them.
			super.handleMessage(msg);
			break;		
		}
	}		
}



/****
 * start of upload users handler
 */
Messenger mUploadUsersClient=null;
/**
 * Drives a user upload as a chain of replies. A successful delete leads to a write request, the
 * device's CMD_DOWNLOAD_DATA go-ahead sends the first record, and each CMD_TRANSMIT_SENT sends the
 * next until the list is exhausted. Any failure, or the end of the list, sends CMD_DONE with -1,
 * -1 to the client that started the upload.
 */
private final Handler mUploadUsersHandler=new Handler()
{
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case CMD_DELETE_DATA:
			if(msg.arg1!=0)
			{
				Toast.makeText(getApplicationContext(),R.string.errorecancellazionedati, Toast.LENGTH_LONG).show();
				mCurrentTxIndex=-1;
				sendToClient(mUploadUsersClient,CMD_DONE,-1,-1,null);
			}
			else
			{
				mCurrentTxIndex=0;
				
				if(mUserListItemArray.size()!=0)
					mProtocol.sendWriteDataReq(MessageWriteDataReq.USER_RECORD_COMMAND, mUserListItemArray.size());
				else
				{
					Toast.makeText(getApplicationContext(),R.string.trasmissionecompletata, Toast.LENGTH_SHORT).show();
					mCurrentTxIndex=-1;
					sendToClient(mUploadUsersClient,CMD_DONE,-1,-1,null);
				}
			}
			break;
		
		case CMD_DOWNLOAD_DATA:
			if(msg.arg1!=0)
			{
				sendToClient(mUploadUsersClient,CMD_DONE,-1,-1,null);
			}
			else
			{
				// Records are numbered from 1 while the index is 0-based. With mCurrentTxIndex at
				// 0, Java evaluates arguments left to right, so number 1 is computed first, then
				// element 0 is fetched and the index becomes 1. A write request is only sent for a
				// non-empty list, so element 0 exists here.
				mProtocol.sendTxRecordReq(CMD_TRANSMIT_RECORD,mCurrentTxIndex+1, mUserListItemArray.get(mCurrentTxIndex++));
			}
			break;
		case CMD_TRANSMIT_SENT:
			if(msg.arg1!=0)
			{
				Toast.makeText(getApplicationContext(),R.string.errorecancellazionedati, Toast.LENGTH_SHORT).show();
				mCurrentTxIndex=-1;
				sendToClient(mUploadUsersClient,CMD_DONE,-1,-1,null);
			}
			else
			{
				// Example with three records: after records 1, 2 and 3 have been sent the index is
				// 3, equal to the size, so the third CMD_TRANSMIT_SENT ends the upload instead of
				// sending more.
				if(mCurrentTxIndex<mUserListItemArray.size())
				{
					mProtocol.sendTxRecordReq(CMD_TRANSMIT_RECORD,mCurrentTxIndex+1, mUserListItemArray.get(mCurrentTxIndex++));
				}
				else
				{
					Toast.makeText(getApplicationContext(),R.string.trasmissionecompletata, Toast.LENGTH_SHORT).show();
					mCurrentTxIndex=-1;
					sendToClient(mUploadUsersClient,CMD_DONE,-1,-1,null);
				}
			}
			break;
		case CMD_READ_DATA:
			// Only logged; a read reply neither advances nor ends a user upload.
			if(msg.arg1==0)
				Log.v(TAG,"The module is ready to start the upload");
			else
				Log.v(TAG,"Error in the upload response");
			break;
		default:
			// Any other event is passed through to the upload's client, with arg1 and arg2 but
			// without its object.
			sendToClient(mUploadUsersClient,msg.what,msg.arg1,msg.arg2,null);
			break;
		}
	}
};


/******
 * start of upload door code handler
 *
 */
Messenger mUploadDoorCodeClient=null;
/**
 * Follows the same chain as the user upload, but records go out under CMD_TRANSMIT_ALL_LOCK_CODES,
 * and a failing CMD_READ_DATA reply also ends the upload with CMD_DONE.
 */
private final Handler mUploadDoorCodesHandler=new Handler(){
	
	
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case CMD_DELETE_DATA:
			if(msg.arg1!=0) 
			{
				Toast.makeText(getApplicationContext(),R.string.errorecancellazionedati, Toast.LENGTH_LONG).show();
				mCurrentTxIndex=-1;
				sendToClient(mUploadDoorCodeClient,CMD_DONE,-1,-1,null);
			}
			else
			{
				mCurrentTxIndex=0;
				
				if(mDoorCodeListItemArray.size()>0)
					mProtocol.sendWriteDataReq(MessageWriteDataReq.DOOR_LOCK_COMMAND, mDoorCodeListItemArray.size());
				else
				{
					Toast.makeText(getApplicationContext(),R.string.trasmissionecompletata, Toast.LENGTH_SHORT).show();
					mCurrentTxIndex=-1;
					sendToClient(mUploadDoorCodeClient,CMD_DONE,-1,-1,null);
				}
				
			}
			break;
		
		case CMD_DOWNLOAD_DATA:
			if(msg.arg1!=0)
			{
				sendToClient(mUploadDoorCodeClient,CMD_DONE,-1,-1,null);
			}
			else
			{
				mProtocol.sendTxRecordReq(CMD_TRANSMIT_ALL_LOCK_CODES, mCurrentTxIndex+1, mDoorCodeListItemArray.get(mCurrentTxIndex++));
			}
			break;
		case CMD_TRANSMIT_SENT:
			if(msg.arg1!=0)
			{
				Toast.makeText(getApplicationContext(),R.string.errorecancellazionedati, Toast.LENGTH_SHORT).show();
				mCurrentTxIndex=-1;
				sendToClient(mUploadDoorCodeClient,CMD_DONE,-1,-1,null);
			}
			else
			{
				if(mCurrentTxIndex<mDoorCodeListItemArray.size())
				{
					mProtocol.sendTxRecordReq(CMD_TRANSMIT_ALL_LOCK_CODES, mCurrentTxIndex+1, mDoorCodeListItemArray.get(mCurrentTxIndex++));
				}
				else
				{
					Toast.makeText(getApplicationContext(),R.string.trasmissionecompletata, Toast.LENGTH_SHORT).show();
					mCurrentTxIndex=-1;
					sendToClient(mUploadDoorCodeClient,CMD_DONE,-1,-1,null);
				}
			}
			break;
		case CMD_READ_DATA:
			if(msg.arg1!=0)
			{
				sendToClient(mUploadDoorCodeClient,CMD_DONE,-1,-1,null);
			}
			break;
		default:
			sendToClient(mUploadDoorCodeClient,msg.what,msg.arg1,msg.arg2,null);
			break;
		}
	}
};


/******
 * start of upload proximity key handler
 *
 */
Messenger mUploadProximityKeyClient=null;
/**
 * Follows the same chain again, using CMD_TRANSMIT_ALL_PROXIMITY_KEYS. Since SEND_KEYCODES sends
 * no delete request, the chain starts at the CMD_DOWNLOAD_DATA go-ahead, and the CMD_DELETE_DATA
 * branch only runs if such a reply reaches this handler.
 */
private final Handler mUploadProximityKeyHandler=new Handler(){
	
	
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case CMD_DELETE_DATA:
			if(msg.arg1!=0)
			{
				Toast.makeText(getApplicationContext(),R.string.errorecancellazionedati, Toast.LENGTH_LONG).show();
				mCurrentTxIndex=-1;
				sendToClient(mUploadProximityKeyClient,CMD_DONE,-1,-1,null);
			}
			else
			{
				mCurrentTxIndex=0;
				
				if(mProximityKeyListItemArray.size()>0)
					mProtocol.sendWriteDataReq(MessageWriteDataReq.PROXIMITY_KEY_COMMAND, mProximityKeyListItemArray.size());
				else
				{
					Toast.makeText(getApplicationContext(),R.string.trasmissionecompletata, Toast.LENGTH_SHORT).show();
					mCurrentTxIndex=-1;
					sendToClient(mUploadProximityKeyClient,CMD_DONE,-1,-1,null);
				}
			}
			break;
		case CMD_DOWNLOAD_DATA:
			if(msg.arg1!=0)
			{
				sendToClient(mUploadProximityKeyClient,CMD_DONE,-1,-1,null);
			}
			else
			{
				mProtocol.sendTxRecordReq(CMD_TRANSMIT_ALL_PROXIMITY_KEYS, mCurrentTxIndex+1, mProximityKeyListItemArray.get(mCurrentTxIndex++));
			}
			break;
		case CMD_TRANSMIT_SENT:
			if(msg.arg1!=0)
			{
				Toast.makeText(getApplicationContext(),R.string.errorecancellazionedati, Toast.LENGTH_SHORT).show();
				mCurrentTxIndex=-1;
				sendToClient(mUploadProximityKeyClient,CMD_DONE,-1,-1,null);
			}
			else
			{
				if(mCurrentTxIndex<mProximityKeyListItemArray.size())
				{
					mProtocol.sendTxRecordReq(CMD_TRANSMIT_ALL_PROXIMITY_KEYS, mCurrentTxIndex+1, mProximityKeyListItemArray.get(mCurrentTxIndex++));
				}
				else
				{
					Toast.makeText(getApplicationContext(),R.string.trasmissionecompletata, Toast.LENGTH_SHORT).show();
					mCurrentTxIndex=-1;
					sendToClient(mUploadProximityKeyClient,CMD_DONE,-1,-1,null);
				}
			}
			break;
		case CMD_READ_DATA:
			if(msg.arg1!=0)
			{
				sendToClient(mUploadProximityKeyClient,CMD_DONE,-1,-1,null);
			}
			break;
		default:
			sendToClient(mUploadProximityKeyClient,msg.what,msg.arg1,msg.arg2,null);
			break;
		}
	}
};

/******
 * start of download users handler
 *
 */
Messenger mDownloadUsersClient=null;
/**
 * Collects user records. READY_TO_TRANSMIT gives the total, each CMD_TRANSMIT_RECEIVED adds one
 * parsed record and reports progress, and the whole list goes to the client as DOWNLOAD_USERS once
 * the count matches the total. NO_DATA sends an empty list at once, and frames with a null object
 * are ignored.
 */
private final Handler mDownloadUsersHandler=new Handler(){
			
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		
		case CMD_READ_DATA:
			switch(msg.arg1)
			{
			case MessageReadDataResp.READY_TO_TRANSMIT:
				MessageReadDataResp message=new MessageReadDataResp((MessageTwoVoice)msg.obj);
				// A fresh list is made here so records from an earlier download cannot count
				// toward this total; the first DOWNLOAD_PROGRESS therefore reports 0 of
				// mUserRecordsNo.
				mUserRecordsNo=message.mRespFrameNum;
				mUserDownloadUserListItemArray=new ArrayList<UserListItem>();
				sendToClient(mDownloadUsersClient,BluetoothService.DOWNLOAD_PROGRESS,mUserDownloadUserListItemArray.size(),mUserRecordsNo,null);
				break;
			case MessageReadDataResp.NO_DATA:
				Log.v(TAG,"No data in download user client\n");
				mUserDownloadUserListItemArray=new ArrayList<UserListItem>();
				sendToClient(mDownloadUsersClient,BluetoothService.DOWNLOAD_USERS,-1,-1,mUserDownloadUserListItemArray);
				break;
			}
			break;
		case CMD_TRANSMIT_RECEIVED:
			if(msg.obj!=null)
			{
				mUserDownloadUserListItemArray.add(new UserListItem((byte [])msg.obj, mProtocol.getElekta(),mFirmware));
				sendToClient(mDownloadUsersClient,BluetoothService.DOWNLOAD_PROGRESS,mUserDownloadUserListItemArray.size(),mUserRecordsNo,null);
				// Progress carries the records received in arg1 and the total in arg2. With 5
				// announced, it reports 1/5 through 5/5, and the list is sent only at 5; the test
				// is equality, so the list goes out once.
				if(mUserRecordsNo==mUserDownloadUserListItemArray.size())
					sendToClient(mDownloadUsersClient,BluetoothService.DOWNLOAD_USERS, -1,-1,mUserDownloadUserListItemArray);
			}
			break;
		default:
			sendToClient(mDownloadUsersClient, msg.what,msg.arg1,msg.arg2,null);
			break;
		}
	}
};

/******
 * start of download door code handler
 *
 */
Messenger mDownloadDoorCodeClient=null;
/**
 * Collects door codes the same way as the user download but without progress messages, parsing
 * each frame into a DoorCodeListItem and sending the list as DOWNLOAD_DOORCODES.
 */
private final Handler mDownloadDoorCodesHandler=new Handler(){
			
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		
		case CMD_READ_DATA:
			switch(msg.arg1)
			{
			case MessageReadDataResp.READY_TO_TRANSMIT:
				MessageReadDataResp message=new MessageReadDataResp((MessageTwoVoice)msg.obj);
				mDoorCodesNo=message.mRespFrameNum;
				mDownloadDoorCodeListItemArray=new ArrayList<DoorCodeListItem>();
				break;
			case MessageReadDataResp.NO_DATA:
				mDownloadDoorCodeListItemArray=new ArrayList<DoorCodeListItem>();
				sendToClient(mDownloadDoorCodeClient,BluetoothService.DOWNLOAD_DOORCODES,-1,-1,mDownloadDoorCodeListItemArray);
				break;
			}
			break;
		
		case CMD_TRANSMIT_RECEIVED:
			if(msg.obj!=null)
			{
				mDownloadDoorCodeListItemArray.add(new DoorCodeListItem((byte [])msg.obj));
				if(mDoorCodesNo==mDownloadDoorCodeListItemArray.size())
					sendToClient(mDownloadDoorCodeClient,BluetoothService.DOWNLOAD_DOORCODES, -1,-1,mDownloadDoorCodeListItemArray);
			}
			break;
		default:
			sendToClient(mDownloadDoorCodeClient, msg.what,msg.arg1,msg.arg2,null);
			break;
		}
	}
};


/******
 * start of download proximity key handler
 *
 */
Messenger mDownloadProximityKeyClient=null;
/**
 * Collects proximity keys the same way, parsing each frame into a ProximityKeyListItem and sending
 * the list as DOWNLOAD_KEYCODES once the count reaches mKeyCodesNo.
 */
private final Handler mDownloadProximityKeyHandler=new Handler(){
			
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case CMD_READ_DATA:
			switch(msg.arg1)
			{
			case MessageReadDataResp.READY_TO_TRANSMIT:
				MessageReadDataResp message=new MessageReadDataResp((MessageTwoVoice)msg.obj);
				mKeyCodesNo=message.mRespFrameNum;
				mDownloadProximityKeyListItemArray=new ArrayList<ProximityKeyListItem>();
				break;
			case MessageReadDataResp.NO_DATA:
				mDownloadProximityKeyListItemArray=new ArrayList<ProximityKeyListItem>();
				sendToClient(mDownloadProximityKeyClient,BluetoothService.DOWNLOAD_KEYCODES,-1,-1,mDownloadProximityKeyListItemArray);
				break;
			}
			break;
			
		case CMD_TRANSMIT_RECEIVED:
			Log.v("mDownloadProximityKeyHandler","Received key");
			
			if(msg.obj!=null)
			{
				mDownloadProximityKeyListItemArray.add(new ProximityKeyListItem((byte [])msg.obj));
				if(mKeyCodesNo==mDownloadProximityKeyListItemArray.size())
					sendToClient(mDownloadProximityKeyClient,DOWNLOAD_KEYCODES, -1,-1, mDownloadProximityKeyListItemArray);
			}
			break;
		default:
			sendToClient(mDownloadProximityKeyClient, msg.what,msg.arg1,msg.arg2,null);
			break;
		}
	}
};


/*******
 * start of configuration handler
 *
 */
protected Messenger mConfigurationClient=null;
/**
 * Bytes waiting to be sent once the device accepts a configuration write; set by both upload
 * commands and kept after sending.
 */
protected byte [] mConfigurationByteArray=null;
/**
 * Handles both directions of the main configuration. CMD_DOWNLOAD_DATA accepts a pending upload
 * and sends the stored bytes, CMD_TRANSMIT_PARMS confirms it, and CMD_READ_DATA carries the
 * downloaded configuration.
 */
private final Handler mConfigurationHandler=new Handler(){
	
	// Holds the last frame cast from msg.obj; only its mData goes to the client.
	MessageTwoVoice message=null;
			
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case CMD_DOWNLOAD_DATA:
			// A refused write, or a go-ahead with nothing stored, only logs and shows an error;
			// the client gets no reply in this case.
			if(msg.arg1==0 && mConfigurationByteArray!=null)
			{
				mProtocol.sendTxParamsReq(mConfigurationByteArray);
			}
			else
			{
				Log.e(TAG,"Errore in writedatareq");
				Toast.makeText(getApplicationContext(),R.string.errorecaricamentodati, Toast.LENGTH_SHORT).show();
			}
			
			break;
		case CMD_READ_DATA:
			// 127 signals that the data was read successfully
			if(MessageReadDataResp.DATA_INCLUDED!=msg.arg1)
			{
				sendToClient(mConfigurationClient,BluetoothService.DOWNLOAD_CONFIGURATION, -1,-1,null);
				Log.e(TAG,"Errore in ReadDataResp");
			}
			else
			{
				message=(MessageTwoVoice)msg.obj;
				// Success forwards only the frame's data bytes, with -1 in both args. Failure
				// sends the same code with a null object, which is how the client tells the two
				// apart.
				sendToClient(mConfigurationClient,BluetoothService.DOWNLOAD_CONFIGURATION, -1,-1,message.mData);
				Toast.makeText(getApplicationContext(), R.string.configurazionericevuta, Toast.LENGTH_SHORT).show();
			}
			
			break;
		
		case CMD_TRANSMIT_PARMS:
			if(msg.arg1!=0)
			{
				Toast.makeText(getApplicationContext(),R.string.errorecaricamentodati, Toast.LENGTH_SHORT).show();
				Log.e(TAG,"Error in TxParamsReq");
			}
			else
			{
				if(!mProtocol.getElekta())
					Toast.makeText(getApplicationContext(),R.string.configurazioneinviatasuccesso, Toast.LENGTH_SHORT).show();
				// arg1 is 0 on this path, so the client sees 0 for success; failures above send
				// nothing to the client, and the success toast is skipped in Elekta mode.
				sendToClient(mConfigurationClient,BluetoothService.UPLOAD_CONFIGURATION,msg.arg1,-1,null);
			}
			
			break;
		default:
			sendToClient(mConfigurationClient, msg.what,msg.arg1,msg.arg2,null);
			break;
		}
	}
};

/**
 * Mirrors the configuration handler for the additional parameter block. Unlike it, failures also
 * report MESSAGE_WRITE_ERROR to the client, and a successful upload sends the client nothing.
 * Either CMD_TRANSMIT_PARMS or CMD_TRANSMIT_ADDITIONAL_CONFIGURATION is accepted as the upload's
 * confirmation.
 */
private final Handler mAddictionalConfigurationHandler=new Handler(){
	
	MessageTwoVoice message=null;
		
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case CMD_DOWNLOAD_DATA:
			if(msg.arg1==0 && mConfigurationByteArray!=null)
			{
				mProtocol.sendTxAddictionalParamsReq(mConfigurationByteArray);
			}
			else
			{
				sendToClient(mConfigurationClient,TwoVoiceAndroidActivity.MESSAGE_WRITE_ERROR,-1,-1,null);
				Log.e(TAG,"Error in writedatareq - uploading configuration");
				Toast.makeText(getApplicationContext(),R.string.errorecaricamentodati, Toast.LENGTH_SHORT).show();
			}
			
			break;
		case CMD_READ_DATA:
			// 127 signals that the data was read successfully
			if(MessageReadDataResp.DATA_INCLUDED!=msg.arg1)
			{
				sendToClient(mConfigurationClient,BluetoothService.DOWNLOAD_ADDITIONAL_CONFIGURATION,-1,-1,null);
				Toast.makeText(getApplicationContext(),R.string.errorecaricamentodati, Toast.LENGTH_SHORT).show();
				Log.e(TAG,"Errore in ReadDataResp");
			}
			else
			{
				message=(MessageTwoVoice)msg.obj;
				sendToClient(mConfigurationClient,BluetoothService.DOWNLOAD_ADDITIONAL_CONFIGURATION,-1,-1,message.mData);
				Toast.makeText(getApplicationContext(), R.string.configurazionericevuta, Toast.LENGTH_SHORT).show();
				
			}
			
			break;
		
		case CMD_TRANSMIT_PARMS:
		case CMD_TRANSMIT_ADDITIONAL_CONFIGURATION:
			if(msg.arg1!=0)
			{
				Toast.makeText(getApplicationContext(),R.string.errorecaricamentodati, Toast.LENGTH_SHORT).show();
				Log.e(TAG,"Error in TxParamsReq");
				sendToClient(mConfigurationClient,TwoVoiceAndroidActivity.MESSAGE_WRITE_ERROR,-1,-1,null);
			}
			else
			{
				Toast.makeText(getApplicationContext(),R.string.configurazioneinviatasuccesso, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			sendToClient(mConfigurationClient, msg.what,msg.arg1,msg.arg2,null);
			break;
		}
	}
};


/**
 * Receives events from the Bluetooth layer. Writes are only logged, and received frames are logged
 * in hex and fed to the protocol object. Everything else, including write errors, goes to mClient
 * with what, arg1, arg2 and obj unchanged.
 */
private final Handler mBluetoothHandler=new Handler(){

public void handleMessage(Message msg)
{
	switch(msg.what)
	{
	case TwoVoiceAndroidActivity.MESSAGE_WRITE:
		byte [] writeBuf=(byte [])msg.obj;
		String writeMsg="";
		
		for(int i=0;i<writeBuf.length;i++)
		{
			// Masking with 0xFF turns signed bytes into 0 to 255, so a byte of -1 logs as ff
			// rather than ffffffff; digits are not zero-padded, so 0x0A logs as a.
			writeMsg+=Integer.toHexString(writeBuf[i]&0xFF)+" ";
		}
		Log.v(TAG,"Str scritta: "+writeMsg);
		break;
	case TwoVoiceAndroidActivity.MESSAGE_READ:
		MessageTwoVoice msgrcv=(MessageTwoVoice ) msg.obj;
		// The frame is re-encoded only for the log line; the protocol object receives the decoded
		// message itself.
		byte [] readBuf=msgrcv.encodeMessage();
		String rec = new String();
		
		
		for(int i=0;i<readBuf.length;i++)
		{
			rec+=Integer.toHexString(readBuf[i]&0xFF)+" ";
		}
		Log.v(TAG,"Str Ricevuta="+rec);
		 
		mProtocol.receive(msgrcv);
		// The Bluetooth layer is notified only after the protocol object has taken the frame,
		// keeping those two steps in that order.
		mBluetooth.notifyConnectedThread();
		break;
	case TwoVoiceAndroidActivity.MESSAGE_WRITE_ERROR:
		Log.v(TAG,"Error writing to the bluetooth output stream");
		// falls through: the error is forwarded to the client
	default:
		try
		{
			if(mClient!=null)
				mClient.send(Message.obtain(null, msg.what,msg.arg1,msg.arg2,msg.obj));
		}
		catch(RemoteException rem)
		{
			// The client can no longer be reached, so it is forgotten until the next incoming
			// command sets mClient again.
			mClient=null;
		}
		break;
	}
}
};
}
