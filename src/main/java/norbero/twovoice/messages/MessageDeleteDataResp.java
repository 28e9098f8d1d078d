/*
 * Wraps the device's reply to a delete-data request, whose single payload byte is a result code.
 */
package norbero.twovoice.messages;

public class MessageDeleteDataResp extends MessageTwoVoice {
	public static final byte SUCCESS = 0x00;
	public static final byte FLASH_ERROR = 0x01;
	public static final byte ERROR_NO_REPLY = 0x02;
	public static final byte TIME_OUT = (byte) 0xff;

	public MessageDeleteDataResp(byte value, boolean isElekta) {
		super(false, CMD_DELETE_DATA, 1, null, isElekta);
		mData = new byte[1];
		mData[0] = value;
		mLen = 1;
	}

	public MessageDeleteDataResp(MessageTwoVoice msg) {
		super(msg);
	}

	public boolean isSuccess() {
		boolean ret = false;

		if ((null != mData) && (1 == mData.length)) {
			ret = (SUCCESS == mData[0]);
		}

		return ret;
	}

	/**
	 * Returns TIME_OUT, which widens to -1, when the payload is absent or is not exactly one byte;
	 * otherwise the byte is sign-extended, so a received 0xFF also reads as -1.
	 */
	public int getResultCode() {
		int error = TIME_OUT;

		if ((null != mData) && (1 == mData.length)) {
			error = mData[0];
		}
		return error;
	}
}
