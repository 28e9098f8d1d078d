/*
 * Wraps additional-configuration bytes in a request frame with frame number 1 and a length taken
 * from the array; the copy constructor re-types a received frame.
 */
package norbero.twovoice.messages;

public class MessageTxAddictionalParamsReq  extends MessageTwoVoice
{

	public MessageTxAddictionalParamsReq(boolean isElekta)
    {
        super(isElekta);
    }

	public MessageTxAddictionalParamsReq(MessageTwoVoice msg)
    {
        super(msg);
    }
	
	public MessageTxAddictionalParamsReq(byte[] configuration, boolean isElekta)
    {
       super(true, CMD_TRANSMIT_ADDITIONAL_CONFIGURATION, 1, configuration, isElekta);
    }

}
