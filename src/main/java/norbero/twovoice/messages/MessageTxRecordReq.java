/*
 * Builds a record frame whose command byte is the record type and whose frame number is chosen by
 * the caller; the byte-array constructor decodes a raw frame.
 */
package norbero.twovoice.messages;

public class MessageTxRecordReq extends MessageTwoVoice
{
	
	public MessageTxRecordReq(MessageTwoVoice msg)
	{
		super(msg);
	}
	
	public MessageTxRecordReq(boolean isElekta)
	{
		super(isElekta);
	}
	
	public MessageTxRecordReq(byte[] msg)
	{
		super(msg);
	}

	public MessageTxRecordReq(byte recordType, int frameno, byte[] dataToTransmit, boolean isElekta)
	{
		super(true, recordType, frameno, dataToTransmit, isElekta);
	}
}
