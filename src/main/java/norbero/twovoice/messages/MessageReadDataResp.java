/*
 * Represents the answer to a read-data request. The copy constructor classifies a received reply
 * into mResultCode and, when the device is ready, mRespFrameNum; the other constructors build a
 * one-byte reply locally through fillData.
 */
package norbero.twovoice.messages;

public class MessageReadDataResp extends MessageTwoVoice 
{
	
	public static final int MEMORY_ERROR_1 = 0x01;
	public static final int MEMORY_ERROR_2 = 0x02;
	public static final int NO_DATA 	   = 0x03;
	public static final int MEMORY_ERROR_4 = 0x04;
	public static final int DATA_INCLUDED  = 0x7F;

	
	public static final byte READY_TO_TRANSMIT    = 0x00;
	
	public int mRespFrameNum = 0;
	
	protected int mResultCode = -1;
	
	public MessageReadDataResp(byte resp, boolean isElekta)
	{
		super(false, CMD_READ_DATA, 1, null, isElekta);
		fillData(resp);
	}
	
	public MessageReadDataResp(MessageReadDataReq request, byte resp, boolean isElekta)
	{
		super(false, CMD_READ_DATA, request.mFrameNo, null, isElekta);
		// A request without a selector is answered with NO_DATA whatever resp is.
		fillData((request.mLen == 0 || request.mData == null)?NO_DATA:resp);	
	}	
	
	public MessageReadDataResp(MessageTwoVoice msg)
	{
		super(msg);
		mRespFrameNum = -1;
		mResultCode = 	-1;
		// Payloads of three bytes or fewer are status replies: memory errors collapse to -1, and
		// unlisted codes are kept; longer payloads are data, marked DATA_INCLUDED.
		if(mLen<=3)
		{
			mResultCode = (mLen > 0) ? mData[0] : -1; // [0] result code, [1] and [2] = frame num
			
			switch(mResultCode)
			{
				case NO_DATA:
				{
					mResultCode = NO_DATA;
					break;
				}
				case READY_TO_TRANSMIT:
				{
					if(3 == mLen)
						mRespFrameNum = (mData[1]<<8)+(mData[2] & 0xFF);
					break;
				}
				case MEMORY_ERROR_1:
				case MEMORY_ERROR_2:	
				case MEMORY_ERROR_4:
				{
					mResultCode = -1;
					break;
				}				
			}			
		}
		else
			mResultCode = DATA_INCLUDED;	
	}
	
	private void fillData(byte resp)
	{
		mLen = 1;
		mData = new byte[1];
		
		// Only READY_TO_TRANSMIT, MEMORY_ERROR_1 and NO_DATA are sent as given; any other code
		// becomes NO_DATA.
		switch(resp)
		{
			case READY_TO_TRANSMIT:
			case MEMORY_ERROR_1:
			case NO_DATA:
			{
				mData[0] = resp;
				break;
			}
			
			default:
			{
				mData[0] = NO_DATA;
				break;
			}			
		}		
	}	
}
