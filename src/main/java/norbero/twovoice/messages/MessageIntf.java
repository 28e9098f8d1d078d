/*
 * Shared protocol constants. Every frame is START_BYTE, REQUEST or ANSWER, the command byte, a
 * big-endian two-byte frame number, a one-byte payload length, the payload and a one-byte
 * checksum. decodeMessage fills an object from such bytes, and encodeMessage produces them.
 */
package norbero.twovoice.messages;

public interface MessageIntf 
{
	public static final byte START_BYTE 					 = (byte)0xE5;
	public static final byte REQUEST 						 = (byte)0xE0;
	public static final byte ANSWER 						 = (byte)0xE1;
	
	public static final byte CMD_DONE 						 = (byte)0x99;
	
	public static final byte CMD_TRANSMIT_SENT              = (byte)0x82;
	public static final byte CMD_TRANSMIT_RECEIVED          = (byte)0x81;  
	public static final byte CMD_DOWNLOAD_DATA              = (byte)0x01;
	public static final byte CMD_READ_DATA                  = (byte)0x02;
	public static final byte CMD_TRANSMIT_PARMS             = (byte)0x03;
	public static final byte CMD_ADD_RECORD                 = (byte)0x04;
	public static final byte CMD_TRANSMIT_ELEKTA_PARMS      = (byte)0x05;
	public static final byte CMD_TRANSMIT_RECORD            = (byte)0x08;
	public static final byte CMD_ADD_LOCK_CODE              = (byte)0x10;
	public static final byte CMD_TRANSMIT_ALL_LOCK_CODES    = (byte)0x14;
	public static final byte CMD_AUTHENTICATION             = (byte)0x15;
	public static final byte CMD_TRANSMIT_ALL_PROXIMITY_KEYS= (byte)0x16;
	public static final byte CMD_DELETE_DATA                = (byte)0x07;
	public static final byte CMD_TRANSMIT_ADDITIONAL_CONFIGURATION= (byte)0x19;
	public static final byte CMD_ERROR                      = (byte)0xFF;
	
	
	/**
	 * The six header bytes plus the trailing checksum; a whole frame is this many bytes plus the
	 * payload length.
	 */
	public static final int MSG_FIXED_LEN  = 7;
	/**
	 * The largest value the single length byte can hold.
	 */
	public static final int MSG_MAX_LEN    = 255;    

	
	public void decodeMessage(byte[] msg);
	public byte[] encodeMessage();

}
