/*
 * Describes one stored file by path, two flags and a four-character extension, and carries it
 * between Android components. The Parcel form writes filename, encrypted, sdcard and extension,
 * and the private Parcel constructor reads them back in that same order. The Intent and Bundle
 * form carries only the path and flags, so a file rebuilt from a Bundle has a null extension. Name
 * helpers assume the extension is the last four characters, and the CharSequence methods delegate
 * to the path.
 */
package norbero.twovoice.file;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class NorberoFile implements Parcelable, CharSequence{
	public static String PARCELABLE_KEY = "norbero.twovoice.file.NorberoFile";
	public static String FILENAME = "FILENAME";
	public static String ENCRYPTED = "ENCRYPTED";
	public static String SDCARD = "SDCARD";
	public static String EXT_CFG = ".cfg";
	public static String EXT_DB_USER = ".usr";
	public static String EXT_DB_DOOR = ".dor";
	public static String EXT_DB_EXCEL = ".xml";
    public String filename;
    public boolean encrypted;
    public boolean sdcard;
    
    /**
     * Stays null unless a constructor sets it; the Bundle constructor does not.
     */
    public String extension = null;
    
    public NorberoFile( ){
    	filename = null;
    	encrypted = false;
    	sdcard = false;
    	extension = EXT_CFG;
    }
    
    public NorberoFile(Bundle bundle) {
        filename = bundle.getString(NorberoFile.FILENAME);
        encrypted = bundle.getBoolean(NorberoFile.ENCRYPTED, false);
        sdcard = bundle.getBoolean(NorberoFile.SDCARD, false);
    }
    
    private NorberoFile(Parcel in) {
        filename = in.readString();
        encrypted = in.readInt() != 0;
        sdcard = in.readInt() != 0;
        extension = in.readString();
    }
    
    /**
     * Marks the file as on the SD card and takes its last four characters as the extension, so
     * "/sd/a.xml" gives ".xml"; names of four characters or fewer, and a null File (stored as ""),
     * get ".cfg".
     */
    public NorberoFile( File f ) {
        filename = (null == f )? "" : f.getAbsolutePath();
        encrypted = false;
        sdcard = true;
        extension = (4<filename.length()) ? filename.substring(filename.length()-4) : EXT_CFG;
    }
    
    /**
     * name must be non-null, since it is copied through the String constructor.
     */
    public NorberoFile( String name, boolean encryp, boolean sd, String ext ){
    	filename = new String(name);
    	encrypted = encryp;
    	sdcard = sd;
    	extension = ext; 
    }
    
    public void addToIntent(Intent intent) {
        intent.putExtra(NorberoFile.FILENAME, filename);
        intent.putExtra(NorberoFile.ENCRYPTED, encrypted);
        intent.putExtra(NorberoFile.SDCARD, sdcard);
    }
    
    /**
     * Drops the last four characters only when the name is longer than four, so "/sd/a.xml" gives
     * "/sd/a"; shorter names and null come back unchanged.
     */
    public String toStringNoExtension(){
    	String ret = filename;
    	
    	if( null!=ret && 4<ret.length() ){
    		ret = filename.substring(0, filename.length() - 4);
    	}
    	
    	return ret;
    }
    
    @Override
    public String toString() {
    	String name = "No Name";
    	
    	if( ( null != filename ) && ( 0 < filename.length() ) ){
    		//check if there is a '/' separator into the filename string
    		int index = filename.lastIndexOf('/', filename.length() - 1);
    		if(index > 0){
    			name = filename.substring(index+1);
    		}
    		else{
    			name = filename;
    		}
    	}
    	
    	return name;
    }
    
    public String toShortNameNoExtension(){
    	String ret = filename;
    	
    	if( null!=ret && 4<ret.length() ){
    		ret = filename.substring(0, filename.length() - 4);
    	}
    	
    	if( ( null != ret ) && ( 0 < ret.length() ) ){
    		//check if there is a '/' separator into the filename string
    		int index = filename.lastIndexOf('/', ret.length() - 1);
    		if(index > 0){
    			ret = ret.substring(index+1);
    		}
    	}
    	
    	return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order must match the reads in the Parcel constructor.
        out.writeString(filename);
        out.writeInt(encrypted ? 1 : 0);
        out.writeInt( (sdcard) ? 1 : 0 );
        out.writeString(extension);
    }

	@Override
	public char charAt(int index) {
		// A null path yields the zero character instead of an exception, while length() reports 0.
		char c = 0;
		if( null != filename )
			c = filename.charAt(index);
		return c;
	}

	@Override
	public int length() {
		return (null == filename) ? 0 : filename.length();
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return (null == filename) ? null : filename.subSequence(start, end);
	}
	
    public static final Parcelable.Creator<NorberoFile> CREATOR
    = new Parcelable.Creator<NorberoFile>() {
        public NorberoFile createFromParcel(Parcel in) {
            return new NorberoFile(in);
        }

        public NorberoFile[] newArray(int size) {
            return new NorberoFile[size];
        }
    };

};
