/*
 * Sends a block of configuration bytes as a CMD_TRANSMIT_PARMS request with frame number 1, or
 * re-types a received frame of that kind.
 */
package norbero.twovoice.messages;

public class MessageTxParamsReq extends MessageTwoVoice 
{
    public MessageTxParamsReq(boolean isElekta)
    {
        super(isElekta);
    }

	public MessageTxParamsReq(MessageTwoVoice msg)
    {
        super(msg);
    }
	
	public MessageTxParamsReq(byte[] configuration, boolean isElekta)
    {
       super(true, CMD_TRANSMIT_PARMS, 1, configuration, isElekta);
    }
}
