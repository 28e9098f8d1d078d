/*
 * Wraps the device's status reply to a parameter transmission, led by SUCCESS, MEMORY_ERROR or
 * DATA_ERROR.
 */
package norbero.twovoice.messages;

public class MessageTxParamsResp extends MessageTwoVoice
{
	public static final int SUCCESS    = 0;
	public static final int MEMORY_ERROR = 1;
	public static final int DATA_ERROR = 2;

	public MessageTxParamsResp(MessageTwoVoice msg)
    {
        super(msg);
    }

	public MessageTxParamsResp(int status)
    {
       // Always uses the plain checksum, and only the low eight bits of status are kept.
       super(false, CMD_TRANSMIT_PARMS, 1, null, false);
       mData = new byte[1];
       mData[0] = (byte)(status&0xFF);
       mLen = 1;
    }
	
    public MessageTxParamsResp(boolean isElekta)
    {
        super(isElekta);
    }

	public int getStatus()
	{
		// An empty payload reads as MEMORY_ERROR.
		return ((mData == null) || (mData.length == 0))?MEMORY_ERROR:mData[0];
	}

}
