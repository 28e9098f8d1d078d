/*
 * Models one frame of the serial protocol and converts it to and from bytes. Outgoing frames are
 * built with the field constructor and serialised with encodeMessage. Incoming frames come from a
 * stream through readHeader and then readBody on the returned object, or from a whole byte array
 * through decodeMessage. The checksum is the byte sum of the frame, plus one on Elekta devices,
 * and subclasses reinterpret the payload of a frame wrapped with the copy constructor.
 */
package norbero.twovoice.messages;

import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MessageTwoVoice implements MessageIntf
{
	/**
	 * Not copied by the copy constructor; MessageAuthRes declares its own field with this name,
	 * which hides this one.
	 */
	public int     mFirmware = 0; 
	
    public boolean mIsRequest   = true;
    public byte    mCommand     = CMD_ERROR;
    public int     mFrameNo     = 0;
    public int     mLen         = 0;
    public byte[]  mData        = null;
    public byte    mCRC         = (byte)0xFF;
    public boolean mIsCRCOk     = false;
    public boolean mIsElekta    = false;
    
    public MessageTwoVoice(boolean isElekta)
    {
    	mIsElekta = isElekta;
    }
    
	/**
	 * The payload array is shared with msg rather than copied, so a change to one object's bytes
	 * shows in the other.
	 */
	public MessageTwoVoice(MessageTwoVoice msg)
    {
		mIsRequest 	= msg.mIsRequest;
		mCommand    = msg.mCommand;
		mFrameNo    = msg.mFrameNo;
        mLen        = msg.mLen;
        mData       = msg.mData;
        mCRC        = msg.mCRC;
        mIsCRCOk    = msg.mIsCRCOk;
        mIsElekta 	= msg.mIsElekta;
    }
	
	public MessageTwoVoice(boolean isRequest, byte cmd, int frame_no, byte[] data, boolean isElekta)
	{
		mIsRequest = isRequest;
		mCommand = cmd;
		mFrameNo = frame_no;
		mLen = (null == data) ? 0 : data.length;
		mData = data;

		mIsElekta = isElekta;				
		mIsCRCOk = true;
		// mCRC reflects the payload given here; encodeMessage sums the bytes itself, so a later
		// change to mData still goes out with a matching checksum.
		mCRC = computeCRC();
	}
	
    public MessageTwoVoice(byte[] msg)
    {
    	// Frames decoded here use the plain checksum; a null or empty array leaves every field at
    	// its default.
    	this.mIsElekta 	= false;
        if(msg != null && msg.length!=0)
        {
            decodeMessage(msg);
        }
    }

    /***
     * Read raw data to extract header of a message...
     * @param is
     * @return the received message
     * @throws IOException
     */
    public static MessageTwoVoice readHeader(InputStream is) throws IOException
    {
    	MessageTwoVoice msg = null;
    	
    	if (null == is) {
    		msg = null;
    	} 
    	else {

			Log.i("MessageTwoVoice","before read");

			//wait for START BYTE (0xE5); the end of the stream ends the wait as a lost link
			int b;
			// Bytes before START_BYTE are skipped to resynchronise; read returns -1 at end of
			// stream, which ends the wait with EOFException.
			while(START_BYTE != (byte)((b = is.read())&0xFF))
				if(b < 0) throw new EOFException();
	 
			msg = new MessageTwoVoice(false);
			// read other header fields
			msg.mIsRequest = (REQUEST == (byte)is.read()) ? true : false;
			msg.mCommand   = (byte)is.read();
			msg.mFrameNo   = is.read()<<8;
			msg.mFrameNo   += is.read()&0xFF;
			msg.mLen       = is.read();
			// A length of -1 means the stream ended inside the header.
			if(msg.mLen < 0) throw new EOFException();
	
			Log.i("MessageTwoVoice","before return ");
    	}
		
    	return msg;
    }

    /***
     * read the payload of the message... then the crc must be calculated and checked
     * @param is
     * @param msg must be of type returned from the method readHeader
     * @return the result of the read operation
     * @throws IOException
     */
    public static MessageTwoVoice readBody(InputStream is, MessageTwoVoice msg) throws IOException
    {
     	if (null == is) {
     		msg = null;
     	}
     	else {
     		Log.i("MessageTwoVoice ReadBody","before read");
			//Read Data...
			msg.mData = new byte[msg.mLen];
			// readFully waits for the whole payload, whereas a single read may return fewer bytes.
			new DataInputStream(is).readFully(msg.mData);
			//read CRC
			msg.mCRC = (byte)(is.read()&0xFF);
			//is elekta false for now
			msg.mIsElekta = false;
			// The device variant is unknown in advance, so the plain checksum is tried first and
			// then the Elekta one; mIsElekta stays true whenever the plain check fails.
			if (msg.checkCRC())
				msg.mIsCRCOk = true;
			else {
				//is elekta true now
				msg.mIsElekta = true;
				//recheck crc
				msg.mIsCRCOk = msg.checkCRC();
			}
			Log.i("MessageTwoVoice ReadBody","before return ");
     	}
		return msg;
    }

    public byte[] encodeMessage()
    {
        // Example: E5 E0 15 00 01 01 with payload 01 sums to 477, which is 0xDD modulo 256; an
        // Elekta frame ends with 0xDE.
        byte[] msg = new byte[MSG_FIXED_LEN+mLen];
        int pos = 0;
        int check_sum = 0;
        msg[pos++] = START_BYTE;
        msg[pos++] = mIsRequest?REQUEST:ANSWER;
        msg[pos++] = mCommand;
        msg[pos++] = (byte)((mFrameNo&0xFF00)>>8);
        msg[pos++] = (byte)(mFrameNo&0xFF);
        msg[pos++] = (byte) mLen;
        for (int i=0;i<mLen; i++)
        {
            msg[pos++] = mData[i];
        }

        for (int i=0; i<pos; i++)
        {
            check_sum += ((int)msg[i])&0xFF;
            check_sum = check_sum%256;
        }
                            	
        // The increment comes after the modulo loop, so a sum of 0xFF becomes 256 and the mask
        // writes 0x00.
        if (true == mIsElekta)
        	check_sum ++;
                     
        msg[pos++] = (byte)(check_sum&0xFF);
        return msg;                
    }
    
    public void decodeMessage(byte[] msg)
    {
    	// Expects a complete frame; the checksum is taken from the last array byte, and the sum
    	// covers every byte before it, including the start byte.
    	mIsRequest = (REQUEST == msg[1])?true:false;
    	mCommand = msg[2];
    	mFrameNo = ((msg[3]&0xFF)<<8) + (msg[4]&0xFF);
    	mLen = msg[5]&0xFF;
    	if (0 == mLen)
    		mData = null;
    	else
    		mData = new byte[mLen];
    
    	// payload starts right after the length byte
    	for (int i=0; i<mLen; i++)
    		mData[i] = msg[i+6];
    
    	mCRC = msg[msg.length-1];
    	
    	int check_sum = 0;
    	for (int i=0; i<msg.length-1; i++)
    		check_sum += msg[i]&0xFF;
    	
    	// mIsElekta must already be set; the constructors that take a flag set it before decoding.
    	if (mIsElekta)
    		check_sum++;
		mIsCRCOk = ((check_sum&0xFF) == (mCRC&0xFF));
    }
    
    public boolean checkCRC()
    {
        // Recomputes the checksum from the decoded fields, so it is meaningful only after readBody
        // or decodeMessage has filled them.
        return (mCRC) == computeCRC();
    }
    
    private byte computeCRC()
    {
    	int check_sum = 0;
    	check_sum += START_BYTE&0xFF;
    	check_sum += mIsRequest?0xE0:0xE1;
    	check_sum += mCommand;
    	check_sum += (mFrameNo&0xFF00)>>8;
    	check_sum += mFrameNo&0xFF;
    	check_sum += mLen;
    	for (int i=0; i<mLen; i++)
    		check_sum += ((int)mData[i])&0xFF;

    	if (true == mIsElekta)
    		check_sum++;
    	
    	return (byte)(check_sum&0xFF);
    }
}
