/*
 * Builds a read-data request whose one-byte payload chooses which block of device data to return,
 * or decodes such a request from raw bytes.
 */
package norbero.twovoice.messages;

public class MessageReadDataReq extends MessageTwoVoice 
{
	public static final byte SYSTEM_PARAMS    = 0x01;
	public static final byte USER_RECORDS     = 0x02;
	public static final byte DOORLOCK_CODES   = 0x03;
	public static final byte PROXIMITY_KEYS   = 0x04;
	public static final byte ADDITIONAL_PARMS = 0x05;
	
	public MessageReadDataReq(byte[] msg, boolean isElekta)
	{
		super(isElekta);
		// The Elekta flag is set before decoding, so the checksum check includes its extra
		// increment.
		decodeMessage(msg);
		
	}
	public MessageReadDataReq(byte read, boolean isElekta)
	{
		super(true, CMD_READ_DATA, 1, null, isElekta);
		
		// An unknown selector leaves the payload empty, with mLen 0 and mData null.
		switch( read )
		{
			case SYSTEM_PARAMS:
			case USER_RECORDS:
			case DOORLOCK_CODES:
			case PROXIMITY_KEYS:
			case ADDITIONAL_PARMS:
			{
				mLen = 1;
				mData = new byte[1];
				mData[0] = read;
				break;
			}			
		}
		
	}
	
	public MessageReadDataReq(boolean isElekta)
    {
        super(isElekta);
    }
}
