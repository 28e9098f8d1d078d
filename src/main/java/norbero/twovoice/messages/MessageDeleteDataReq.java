/*
 * Builds the one-byte delete-data request whose payload selects what the device wipes. The
 * single-argument constructor asks for a factory restore, and the setters switch the selector on
 * an existing instance.
 */
package norbero.twovoice.messages;

public class MessageDeleteDataReq extends MessageTwoVoice {
	public static final byte RESTORE_DEFAULTS = 0x01;
	public static final byte DELETE_USER_RECS = 0x02;
	public static final byte DELETE_DOOR_CODES = 0x03;
	public static final byte DELETE_PROXIMITY_KEY = 0x04;

	public MessageDeleteDataReq(boolean isElekta) {
		super(true, CMD_DELETE_DATA, 1, null, isElekta);
		mData = new byte[1];
		mData[0] = RESTORE_DEFAULTS;
		mLen = 1;
	}

	public MessageDeleteDataReq(byte command, boolean isElekta) {
		super(true, CMD_DELETE_DATA, 1, null, isElekta);
		mData = new byte[1];
		mData[0] = command;
		mLen = 1;
	}

	/**
	 * Reuses the payload array when it already holds a byte and allocates only when it is missing
	 * or empty; the other setters follow the same rule.
	 */
	public void setRestoreDefaults() {
		if ((null == mData) || (1 > mData.length)) {
			mLen = 1;
			mData = new byte[1];
		}
		mData[0] = RESTORE_DEFAULTS;
	}

	public void setDeleteUserRecords() {
		if ((null == mData) || (1 > mData.length)) {
			mLen = 1;
			mData = new byte[1];
		}
		mData[0] = DELETE_USER_RECS;
	}

	public void setDeleteDoorLockCodes() {
		if ((null == mData) || (1 > mData.length)) {
			mLen = 1;
			mData = new byte[1];
		}
		mData[0] = DELETE_DOOR_CODES;
	}
}
