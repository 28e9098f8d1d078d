/*
 * Builds the request that starts a download to the device. Configuration selectors send only the
 * selector byte, and record selectors add a big-endian two-byte record count.
 */
package norbero.twovoice.messages;

public class MessageWriteDataReq extends MessageTwoVoice 
{
	public static final byte CONFIG_COMMAND      = 1;
	public static final byte USER_RECORD_COMMAND = 2;
	public static final byte DOOR_LOCK_COMMAND   = 3;
	public static final byte PROXIMITY_KEY_COMMAND = 4;
	public static final byte CONFIG_ADDICTIONAL_COMMAND = 5;

	public MessageWriteDataReq(byte[] msg)
	{
		super(msg);	
	}

	public MessageWriteDataReq(byte command, int noOfRecords, boolean isElekta )
	{
		super(true, CMD_DOWNLOAD_DATA, 1, null, isElekta);
		
		switch (command) {
		case CONFIG_COMMAND:
		case CONFIG_ADDICTIONAL_COMMAND:	mLen = 1;
											mData = new byte[1];
											mData[0] = command;
											break;
		case USER_RECORD_COMMAND:
		case DOOR_LOCK_COMMAND:
		case PROXIMITY_KEY_COMMAND:	mLen = 3;
									mData = new byte[3];
									mData[0] = command;
									// For 300 records this gives the bytes 1 and 44.
									mData[1] = (byte)(noOfRecords / 256);
									mData[2] = (byte)(noOfRecords % 256);
									break;
		// An unknown command leaves the payload empty.
		default: break;
		}
	}

	public MessageWriteDataReq(boolean isElekta)
    {
        super(isElekta);
    }
}
