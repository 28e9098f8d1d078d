/*
 * Wraps the device's answer to an authentication request. isAuthenticationAccepted reads the
 * payload and, as a side effect, fills mFirmware and mConfiguration, so those fields keep their
 * defaults until it has been called. The payload length tells the firmware generation: four bytes
 * mean an old device, and five bytes carry a firmware type in the fourth byte.
 */
package norbero.twovoice.messages;

import android.util.Log;

import norbero.twovoice.NorberoConstants;

public class MessageAuthRes extends MessageTwoVoice {
	public static final byte[] AUTH_OK = new byte[] { 0x00 };
	public static final byte[] AUTH_ERROR = new byte[] { 0x01 };
	public int mFirmware = 0;
	public byte mConfiguration[] = null;

	public MessageAuthRes(int frame_no, byte[] data, boolean isElekta) {
		super(false, CMD_AUTHENTICATION, frame_no, data, isElekta);
	}

	/**
	 * Builds a local acceptance reply that echoes the request's frame number and Elekta flag.
	 */
	public MessageAuthRes(MessageAuthReq authReq) {
		super(false, CMD_AUTHENTICATION, authReq.mFrameNo, AUTH_OK, authReq.mIsElekta);
	}

	public MessageAuthRes(MessageTwoVoice msg) {
		super(msg);
	}

	public MessageAuthRes(boolean isElekta) {
		super(false, CMD_AUTHENTICATION, 1, null, isElekta);
	}

	public MessageAuthRes(boolean isElekta, byte[] auth_data) {
		super(false, CMD_AUTHENTICATION, 1, auth_data, isElekta);
	}

	public boolean isAuthenticationAccepted() {
		boolean ret = false;

		// A frame with a failed checksum or no payload is rejected without touching the firmware
		// fields; any payload length other than four or five also returns false.
		if ((null != mData) && (true == mIsCRCOk)) {

			if (4 == mData.length) {
				ret = (AUTH_OK[0] == mData[3]);
				// old firmware
				mFirmware = NorberoConstants.OLD_FIRMWARE;
				mConfiguration = new byte[2];
				mConfiguration[0] = mData[2];
				mConfiguration[1] = 0;
				Log.v("Authentication Request","Firmware Dispositivo = OLD_FIRMWARE");

			}

			if (5 == mData.length) {
				ret = (AUTH_OK[0] == mData[4]);
				
				// the two upper bits of the fourth byte give the firmware type
				final int fwType = (mData[3] & 0xC0);
				if (0x80 == fwType) {
					mFirmware = NorberoConstants.NEW_6DIGITS;
					Log.v("Authentication Request","Firmware Dispositivo = NEW_6DIGITS");
				}
				else if (0x40 == fwType) {
						mFirmware = NorberoConstants.NEW_FIRMWARE_XL;
						Log.v("Authentication Request","Firmware Dispositivo = NEW_FIRMWARE_XL");	
					}
				
				else if (0x00 == fwType){
					mFirmware = NorberoConstants.NEW_4DIGITS;
					Log.v("Authentication Request","Firmware Dispositivo = NEW_4DIGITS");
				}
				else {
					Log.v("Authentication Request","Firmware Dispositivo = UNKNOWN");
						ret = false;
				}
				if (0xC0 != fwType) {
					// Retrieving connected board configuration
					mConfiguration = new byte[2];
					mConfiguration[0] = mData[2];
					mConfiguration[1] = mData[3];
				}
			}
		}

		return ret;
	}
}
