package norbero.twovoice.messages;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;

import static norbero.twovoice.messages.MessageIntf.*;

import norbero.twovoice.NorberoConstants;
import norbero.twovoice.bluetooth.BluetoothService;
import norbero.twovoice.bluetooth.TwoVoiceBluetoothService;

/**
 * Protocol layer between BluetoothService and the link: builds the request frames, writes them to
 * the link, and turns the frames the module sends into service messages. The what of each message
 * passed on is the frame's command (CMD_TRANSMIT_RECEIVED for a record the module pushes,
 * CMD_TRANSMIT_SENT for the ack of an uploaded record). Every call comes on the main thread.
 */
public class TwoVoiceProtocolMessage {

	private final TwoVoiceBluetoothService mBluetooth;
	private final BluetoothService mService;
	private boolean mElekta;
	/** 0: no session; 1: the module accepted the authentication. */
	private int mState = 0;

	public TwoVoiceProtocolMessage(TwoVoiceBluetoothService bluetooth, BluetoothService service, boolean isElekta) {
		mBluetooth = bluetooth;
		mService = service;
		mElekta = isElekta;
	}

	public int getState() {
		return mState;
	}

	public void reset() {
		mState = 0;
	}

	public boolean getElekta() {
		return mElekta;
	}

	public void setElekta(boolean isElekta) {
		mElekta = isElekta;
	}

	public void sendAuthenticationReq(String pin) {
		mState = 0;
		mBluetooth.write(new MessageAuthReq(pin.getBytes(StandardCharsets.US_ASCII), mElekta).encodeMessage());
	}

	public void sendDisconnectionReq() {
		mBluetooth.doWriteAndClose(new MessageAuthReq(MessageAuthReq.DISCONNECT, mElekta).encodeMessage());
		mState = 0;
	}

	public void sendDeleteDataReq(byte type) {
		mBluetooth.write(new MessageDeleteDataReq(type, mElekta).encodeMessage());
	}

	public void sendWriteDataReq(byte type, int count) {
		mBluetooth.write(new MessageWriteDataReq(type, count, mElekta).encodeMessage());
	}

	public void sendTxRecordReq(byte cmd, int frameNo, byte[] record) {
		mBluetooth.write(new MessageTxRecordReq(cmd, frameNo, record, mElekta).encodeMessage());
	}

	public void sendReadDataReq(byte type) {
		mBluetooth.write(new MessageReadDataReq(type, mElekta).encodeMessage());
	}

	public void sendTxParamsReq(byte[] configuration) {
		mBluetooth.write(new MessageTxParamsReq(configuration, mElekta).encodeMessage());
	}

	public void sendTxAddictionalParamsReq(byte[] configuration) {
		mBluetooth.write(new MessageTxAddictionalParamsReq(configuration, mElekta).encodeMessage());
	}

	/** An abandoned upload ends the session, so nothing stays pending. */
	public void handleInterruption() {
		sendDisconnectionReq();
	}

	public void receive(MessageTwoVoice m) {
		switch (m.mCommand) {
		case CMD_AUTHENTICATION: {
			MessageAuthRes res = new MessageAuthRes(m);
			if (res.isAuthenticationAccepted()) {
				mElekta = m.mIsElekta;
				mState = 1;
				Bundle b = new Bundle();
				b.putInt(NorberoConstants.FIRMWARE, res.mFirmware);
				b.putByteArray(NorberoConstants.CONFIGURATION, res.mConfiguration);
				mService.sendToClient(null, CMD_AUTHENTICATION, 1, mElekta ? NorberoConstants.NORBERO_ELEKTA : NorberoConstants.NORBERO_TWOVOICE, b);
			} else {
				mState = 0;
				mService.sendToClient(null, CMD_AUTHENTICATION, 0, mElekta ? NorberoConstants.NORBERO_ELEKTA : NorberoConstants.NORBERO_TWOVOICE, null);
			}
			break;
		}
		case CMD_DELETE_DATA:
			mService.sendToCurrentHandler(CMD_DELETE_DATA, new MessageDeleteDataResp(m).getResultCode(), -1, null);
			break;
		case CMD_DOWNLOAD_DATA:
			mService.sendToCurrentHandler(CMD_DOWNLOAD_DATA, new MessageWriteDataResp(m).isReady()
					? MessageWriteDataResp.READY : MessageWriteDataResp.MEMORY_ERROR, -1, null);
			break;
		case CMD_READ_DATA:
			mService.sendToCurrentHandler(CMD_READ_DATA, new MessageReadDataResp(m).mResultCode, -1, m);
			break;
		case CMD_TRANSMIT_RECORD:
		case CMD_TRANSMIT_ALL_LOCK_CODES:
		case CMD_TRANSMIT_ALL_PROXIMITY_KEYS: {
			MessageTxRecordResp rec = new MessageTxRecordResp(m);
			if (m.mIsRequest) {
				// The module pushes a record: acknowledge it, then hand the record on.
				MessageTxRecordResp ack = rec.getAck();
				ack.mIsElekta = mElekta;
				mBluetooth.write(ack.encodeMessage());
				if (MessageTxRecordResp.SUCCESS == rec.mErrorCode)
					mService.sendToCurrentHandler(CMD_TRANSMIT_RECEIVED, 0, -1, m.mData);
			} else {
				mService.sendToCurrentHandler(CMD_TRANSMIT_SENT, rec.mErrorCode, -1, null);
			}
			break;
		}
		case CMD_TRANSMIT_PARMS:
		case CMD_TRANSMIT_ADDITIONAL_CONFIGURATION:
			mService.sendToCurrentHandler(m.mCommand, new MessageTxParamsResp(m).getStatus(), -1, null);
			break;
		default:
			break;
		}
	}
}
