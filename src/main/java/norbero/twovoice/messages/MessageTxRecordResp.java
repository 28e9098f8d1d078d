/*
 * Represents the acknowledgement for one transmitted record. decodeData turns a received payload
 * into mErrorCode, and getAck turns that code back into a reply with the same command and frame
 * number. Error replies carry the failing frame number after the code.
 */
package norbero.twovoice.messages;

public class MessageTxRecordResp extends MessageTwoVoice 
{

	public static final byte SUCCESS = 0;
	public static final byte MEMORY_ERROR = 1;
	public static final byte DATA_ERROR = 2;

	public int mErrorCode;

	public MessageTxRecordResp(byte[] msg)
	{
		super(msg);
	}
	
	public MessageTxRecordResp(MessageTxRecordReq msg)
	{
		// Acknowledges a received record with SUCCESS, echoing its command and frame number.
		super(msg.mIsElekta);
		mIsRequest = false;
		mCommand = msg.mCommand;
		mFrameNo = msg.mFrameNo;
		setSuccess();
	}

	public MessageTxRecordResp(MessageTwoVoice msg) 
	{
		super(msg);
		mErrorCode = -1;
		decodeData();
	}
	
	public MessageTxRecordResp(boolean isElekta) 
	{
		super(isElekta);
		mErrorCode = -1;
	}
	
	private void decodeData() 
	{
		// An empty payload becomes a MEMORY_ERROR byte while mErrorCode stays -1, which getAck
		// also answers as a memory error.
		if ((0 >= mLen) || (null == mData)) {
			mLen = 1;
			mData = new byte[1];
			mData[0] = MEMORY_ERROR;
		}
		else
		{
			// Up to three bytes is a status reply led by its code; more than three is record data
			// and counts as success.
			if(3 >= mData.length)
			{
				mErrorCode = mData[0];
			}
			if(3 < mData.length)
			{
				mErrorCode = SUCCESS;
			}
		}
	}

	public void setSuccess() 
	{
		mLen = 1;
		mData = new byte[mLen];
		mData[0] = SUCCESS;
		mErrorCode = SUCCESS;
	}

	public void setMemoryError(int frameNo) 
	{
		mLen = 3;
		mData = new byte[mLen];
		mData[0] = MEMORY_ERROR;
		// Example: frame 300 gives the payload 01 01 2C.
		mData[1] = (byte)((0xFF00 & frameNo) >> 8);
		mData[2] = (byte)(frameNo & 0xFF);
		mErrorCode = MEMORY_ERROR;
	}

	public void setDataError(int frameNo) 
	{
		mLen = 3;
		mData = new byte[mLen];
		mData[0] = DATA_ERROR;
		mData[1] = (byte)((0xFF00 & frameNo) >> 8);
		mData[2] = (byte)(frameNo & 0xFF);
		mErrorCode = DATA_ERROR;
	}

	public MessageTxRecordResp getAck() 
	{			
		MessageTxRecordResp ackMessage = new MessageTxRecordResp(mIsElekta);

		ackMessage.mIsRequest   = false;
		ackMessage.mCommand     = mCommand;
		ackMessage.mFrameNo     = mFrameNo;

		switch (mErrorCode) {
		case SUCCESS:		ackMessage.setSuccess();
							break;
		
		case DATA_ERROR:	ackMessage.setDataError(mFrameNo);
							break;
							
		default:			// it is a MEMORY_ERROR
							ackMessage.setMemoryError(mFrameNo);		
		}
		
		return ackMessage;
	}
}
