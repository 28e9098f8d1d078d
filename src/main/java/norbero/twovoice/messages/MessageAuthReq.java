/*
 * Builds authentication request frames: a connect request carries CONNECT followed by the password
 * digits, and a disconnect request carries the single DISCONNECT byte.
 */
package norbero.twovoice.messages;

public class MessageAuthReq extends MessageTwoVoice 
{
	public static final byte CONNECT = 0x01;
	public static final byte DISCONNECT = 0x02;
	public static final String SUPER_PASSWD = "1597";
	
	public MessageAuthReq(byte connection, boolean isElekta)
	{
		super(true, CMD_AUTHENTICATION, 1, null, isElekta);

		// Any other connection value, CONNECT included, leaves the payload empty.
		if (DISCONNECT == connection) {
			mLen = 1;
			mData = new byte[1];
			mData[0] = DISCONNECT;
		}	
	}

	public MessageAuthReq(byte[] passwd, boolean isElekta)
	{
		super(true, CMD_AUTHENTICATION, 1, null, isElekta);

		if (null != passwd) {
			mLen = passwd.length + 1;
			mData = new byte[mLen];
			mData[0] = CONNECT;
			// Bytes of 10 or more are treated as ASCII digits and shifted to their numeric value,
			// so '3' (51) becomes 3; smaller values are kept as they are.
			for (int i=0; i<mLen-1; i++)
				if (10 <= passwd[i])
					mData[i+1] = (byte)(passwd[i] - '0');
				else
					mData[i+1] = passwd[i];
		}
	}

	public void setDisconnection() 
	{
		mLen = 1;
		mData = new byte[1];
		mData[0] = DISCONNECT;	
	}
}
