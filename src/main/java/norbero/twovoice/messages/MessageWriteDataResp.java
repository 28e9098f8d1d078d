/*
 * Wraps the device's answer to a download request, which callers read through isReady.
 */
package norbero.twovoice.messages;

public class MessageWriteDataResp extends MessageTwoVoice 
{
	public final static int READY	= 0x00;
	public final static int MEMORY_ERROR = 0x01;
	public final static int TIME_OUT   = -1;	

	public MessageWriteDataResp(byte[] msg)
	{
		super(msg);	
	}
	
	public MessageWriteDataResp(boolean isElekta)
	{
		super(isElekta);
	}
		
	public MessageWriteDataResp(MessageTwoVoice msg)
	{
		super(msg);
    }
	
	public MessageWriteDataResp(byte read, boolean isElekta)
	{
		super(false, CMD_DOWNLOAD_DATA, 1, null, isElekta);
		mLen = 1;
		mData = new byte[1];
		mData[0] = read;		
	}
	
	public boolean isReady() 
	{
		// Only a missing or empty payload, or a first byte of MEMORY_ERROR, counts as not ready;
		// any other first byte, not just READY, counts as ready.
		boolean ret = true;
		if ((null == mData) || (0 == mData.length) || (MEMORY_ERROR == mData[0]))
			ret = false;
		
		return ret;
	}

}
