/*
 * Writes strings to a file at the external storage root: the constructor opens it once, truncating
 * any old content, write sends each string's default-charset bytes, and close ends it. Failures,
 * including a file that never opened, return false instead of throwing.
 */
package norbero.twovoice.file;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileLogger {
	String mFilename = null;
	FileOutputStream fos = null;
	
	public FileLogger(String filename ){
		mFilename = filename;
		File f = new File(Environment.getExternalStorageDirectory(), mFilename );
		
		try {
            fos = new FileOutputStream(f);
        } 
		catch (FileNotFoundException e) 
		{
            fos = null;
        }
	}
	
	public boolean write( String str ){
		boolean ret = false;
		
		if( null == fos ){
			ret = false;
		}
		
		try {
			fos.write(str.getBytes());
			ret = true;
		} catch (Exception e) {		}
		
		return ret;
	}
	
	public boolean close(){
		boolean ret = true;
		
		try {
			fos.close();
		} catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}
}
