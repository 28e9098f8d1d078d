/*
 * Lists files on external storage and reads and writes the device's XML database, which holds one
 * configuration section, user and door code lists and, for device model code 2, a proximity key
 * list. loadXMLDatabase opens the stem plus .xml, reads model and firmware codes from the root
 * element first, then fills the caller's configuration and lists through the loadFromExcel
 * helpers. saveDatabase serialises the same sections back to that name. The two saveXToDatabase
 * methods load an existing file first, so that one part of it survives the rewrite when its stored
 * model and firmware match. The only shared state is the Context, used to check for app-private
 * files.
 */
package norbero.twovoice.file;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

import norbero.twovoice.NorberoConstants;
import norbero.twovoice.TwoVoiceAndroidActivity;
import norbero.twovoice.fragments.ConfigurationState;
import norbero.twovoice.list.DoorCodeListItem;
import norbero.twovoice.list.ProximityKeyListItem;
import norbero.twovoice.list.UserListItem;
import norbero.xmlparser.XMLFunctions;
import norbero.xmlparser.XMLTagsIntf;

public class FileManager {
	/**
	 * Bit flags for getNorberoFiles; FILE_ALL is their OR, 3.
	 */
	public static final int FILE_INTERNAL = 1;
	public static final int FILE_EXTERNAL = 2;
	public static final int FILE_ALL = FILE_INTERNAL | FILE_EXTERNAL;
	public static final int FILE_NOT_EXIST = 0;
	public static final int FILE_ERROR = -1;
	/**
	 * FILE_ENCRYPTED and FILE_PLAINTEXT share the values of FILE_EXTERNAL (2) and FILE_ALL (3), so
	 * a flag value alone cannot tell them apart.
	 */
	public static final int FILE_ENCRYPTED = FILE_EXTERNAL;
	public static final int FILE_PLAINTEXT = FILE_ALL;
	public final static int OK = 1;
	
	/**
	 * getNorberoFiles returns nothing without it, and fileExists uses it for files not on the SD
	 * card.
	 */
	Context context = null;
	
	
	/**
	 * Creates the default root directory under external storage at construction; whether creation
	 * succeeded is ignored.
	 */
	public FileManager( Context con ) {
		context = con;
		createRootPath( TwoVoiceAndroidActivity.ROOTDIR );
	}
	
	public FileManager( Context con, String rootdir ) {
		context = con;
		createRootPath( rootdir );
	}
	
	/**
	 * The path is appended to the external storage path with no separator, so it must begin with
	 * '/' ("/dir" gives <storage>/dir). Returns false for null or empty input, and also when the
	 * directory already exists, because mkdirs reports only directories it created.
	 */
	protected boolean createRootPath( String path ){
		boolean ret = false;
		
		if( null != path && 0 < path.length() ){
			String s = Environment.getExternalStorageDirectory().getAbsolutePath() + path;
			
			File rootdirFile = new File( s );
			
			ret = rootdirFile.mkdirs();
		}
		
		return ret;
	}
	
	/**
	 * Only the FILE_EXTERNAL bit is acted on: FILE_INTERNAL gives 1 & 2 = 0 and an empty list,
	 * while FILE_EXTERNAL or FILE_ALL list the storage root. A null context also yields an empty
	 * list, never null.
	 */
	public ArrayList<NorberoFile> getNorberoFiles( int filetypes, String extension ){
		ArrayList<NorberoFile> array = new ArrayList<NorberoFile>();
		boolean ret = true;
		
		if( null == context ) 	ret = false;
		
		if( ret == true && 0 < (filetypes & FILE_EXTERNAL) ){
			// The boolean result is dropped; an empty list is how callers see that nothing
			// matched.
			getExternalFiles( array, extension, null);
		}
		
		return array;
	}
	
	/**
	 * Appends matches to the caller's list rather than replacing it, so existing entries stay.
	 * Returns false when the directory cannot be listed or nothing matches.
	 */
	public boolean getExternalFiles( ArrayList<NorberoFile> array, final String extension, final String rootdir ){
		boolean ret = true;
		File f = null;
		
		if( null != rootdir && 0 != rootdir.length() ){
			f = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + rootdir );
		}
		else{
			f = Environment.getExternalStorageDirectory();
		}
		
		if( null == f ){
			ret = false;
		}
		else{
			//get the files according to the specified extension
			File[] filenames = f.listFiles( new FilenameFilter() {
												@Override
												public boolean accept(File dir, String name) {
													// Case-sensitive suffix test on the bare name, so
													// ".XML" does not match ".xml".
													return name.endsWith( extension );
												}
											} );
			
			if( null != filenames && 0 < filenames.length ){
				for( int i=0; i < filenames.length; i++ ){
					NorberoFile pfile = new NorberoFile(filenames[i]);
					array.add(pfile);
				}
			}
			else{
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * Parses each USER element under the first USERS element into a new item built for the given
	 * firmware code and appends it. A missing USERS tag adds nothing and still returns true; an
	 * exception stops at that item, keeps the items already appended and returns false.
	 */
	public boolean loadFromExcelUserList( Document doc, ArrayList<UserListItem> uliList, int firmware ) {
		boolean ret = true;
		
		try {
			NodeList nl = doc.getElementsByTagName(XMLTagsIntf.USERS);
			// try to find the users tag 
			if( null != nl && 0 < nl.getLength() ){
				Element el = (Element) nl.item(0);
				// getElementsByTagName matches descendants at any depth, not just direct children.
				nl = el.getElementsByTagName(XMLTagsIntf.USER);
				
				for( int i=0; null != nl && i < nl.getLength(); i++){
					UserListItem uli = new UserListItem( firmware );
					uli.parseFromXML( (Element) nl.item(i) );
					uliList.add( uli );
				}
			}
		} 
		catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Same pattern as the user list, for the first KEYCODES element and its KEYCODE entries.
	 */
	public boolean loadFromExcelProximityKeyList( Document doc, ArrayList<ProximityKeyListItem> keys ) {
		boolean ret = true;
		
		try {
			NodeList nl = doc.getElementsByTagName(XMLTagsIntf.KEYCODES);
			// try to find the keycodes tag 
			if( null != nl && 0 < nl.getLength() ){
				Element el = (Element) nl.item(0);
				nl = el.getElementsByTagName(XMLTagsIntf.KEYCODE);
				
				for( int i=0; null != nl && i < nl.getLength(); i++){
					ProximityKeyListItem pkli = new ProximityKeyListItem();
					pkli.parseFromXML( (Element) nl.item(i) );
					
					keys.add( pkli );
				}
			}
		} 
		catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}
	
	
	/**
	 * Hands only the first CONFIGURATION element to the state object; when there is none, the
	 * state is left untouched and true is returned.
	 */
	public boolean loadFromExcelConfiguration(Document doc, ConfigurationState state) {
		boolean ret = true;
	
		try {
			NodeList nl = doc.getElementsByTagName(XMLTagsIntf.CONFIGURATION);
			// try to find the configuration tag
			if( null != nl && 0 < nl.getLength() ){
				Element el = (Element) nl.item(0);
				if( null != el ){
					state.parseFromXML(el);
				}
			}
		} 
		catch (Exception e) {
				ret = false;
		}
	
		return ret;
	}
	
	/**
	 * Same pattern as the user list, for DOORCODES and its DOORCODE entries.
	 */
	public boolean loadFromExcelDoorList(Document doc, ArrayList<DoorCodeListItem> dcliList) {
		boolean ret = true;
		
		try {
			NodeList nl = doc.getElementsByTagName(XMLTagsIntf.DOORCODES);
			if( null != nl && 0 < nl.getLength() ){
				Element el = (Element) nl.item(0);
				nl = el.getElementsByTagName(XMLTagsIntf.DOORCODE);
				
				for( int i=0; null != nl && i < nl.getLength(); i++ ){
					DoorCodeListItem dcli = new DoorCodeListItem();
					dcli.parseFromXML( (Element) nl.item(i) );
					
					dcliList.add( dcli );
				}
			}
			
		} 
		catch (Exception e) {
			ret = false;
		}
		
		return ret;
	}
	
	//reading the device and firmware type associated to the xml database
	public int[] getDeviceTypeFromExcel( Document doc ){
		// Returns {model, firmware}. Model: DEVMODEL_2VOICE gives 1, DEVMODEL_ELEKTA gives 2, an
		// empty attribute gives -1 and any other value 0. Firmware: the four DEVFIRMWARE strings
		// give 0 to 3 in the order tested, anything else 0. Both tests ignore case. Without a
		// DATABASE element the result is {0, 0}; an exception gives null.
		int[] ret = new int[2];
		
		try{
			NodeList nl = doc.getElementsByTagName(XMLTagsIntf.DATABASE);
			
			if( null != nl && 0 < nl.getLength() ){
				Element el = (Element)nl.item(0);
				// DOM getAttribute returns an empty string rather than null for an absent
				// attribute, so a file without a firmware attribute lands on code 0.
				String model = el.getAttribute(XMLTagsIntf.DEVMODEL_ATTR);
				String firmware = el.getAttribute(XMLTagsIntf.DEVFIRMWARE_ATTR);
				
				if( null == model || 0 == model.length() ){
					ret[0] = -1;
				}
				
				if(0 == model.compareToIgnoreCase(XMLTagsIntf.DEVMODEL_2VOICE) )
					ret[0] = 1;
				if(0 == model.compareToIgnoreCase(XMLTagsIntf.DEVMODEL_ELEKTA) )
					ret[0] = 2;
				
				ret[1] = 0;
				if(0 == firmware.compareToIgnoreCase(XMLTagsIntf.DEVFIRMWARE_4DIGITS) )
					ret[1] = 0;
				if(0 == firmware.compareToIgnoreCase(XMLTagsIntf.DEVFIRMWARE_4DIGITS_XLANG) )
					ret[1] = 1;
				if(0 == firmware.compareToIgnoreCase(XMLTagsIntf.DEVFIRMWARE_6DIGITS_4USED) )
					ret[1] = 2;
				if(0 == firmware.compareToIgnoreCase(XMLTagsIntf.DEVFIRMWARE_6DIGITS_6USED) )
					ret[1] = 3;
			}
			
		}catch( Exception e ){
			ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Builds the name from the stem, with its last four characters removed, plus the given
	 * extension. Files not on the SD card are probed by opening them in the app's private storage,
	 * where an IOException means absent; SD card names are tested as plain paths. Null or empty
	 * filenames give false.
	 */
	public boolean fileExists( NorberoFile pfile, String extension ) {
		boolean ret = false;
		
		if( null == pfile || null == pfile.filename || 0 == pfile.filename.length() ){
			ret = false;
		}
		else{
			String filename = pfile.toStringNoExtension() + extension;
			try {
				if( false == pfile.sdcard ){
					FileInputStream fis = context.openFileInput(filename);
					ret = true;
					fis.close();
				}
				else{
					File f = new File( filename );
					if( f.exists() ){
						ret = true;
					}
				}
				
			} catch (IOException e) {
				ret = false;
			}
		}
		
		return ret;
	}
	
	public boolean saveDatabaseToDatabase(NorberoFile dbName, ArrayList<UserListItem> users,
										ArrayList<DoorCodeListItem> doors, 
										ArrayList<ProximityKeyListItem> keys, 
										ConfigurationState confstate,
										int deviceType, int firmware ){
		boolean ret = false;
		
		ConfigurationState tempConfState = new ConfigurationState(deviceType, firmware);
		ArrayList<UserListItem> tempUsers = new ArrayList<UserListItem>();
		ArrayList<DoorCodeListItem> tempDoors = new ArrayList<DoorCodeListItem>();
		ArrayList<ProximityKeyListItem> tempKeys = new ArrayList<ProximityKeyListItem>();
		
		//if the database already exists with the same device and firmware, its stored configuration is kept
		
		if( fileExists(dbName, dbName.extension) ){
			// Loads into throwaway objects; only the stored configuration is used below.
			int[] tempDevType = loadXMLDatabase(dbName, tempConfState, tempUsers, tempDoors, tempKeys);
			
			// An unreadable file, or one whose codes are -1, stops the save before anything is
			// written.
			if( null == tempDevType || 
				-1 == tempDevType[0] ||
				-1 == tempDevType[1] ){
				ret = false;
			}
			else if( tempDevType[0] == deviceType && 
					tempDevType[1] == firmware ){
				// Same model and firmware: new lists with the stored configuration. Otherwise the
				// caller's configuration is written, e.g. when the stored firmware code is 0 and
				// the new one is 3.
				ret = saveDatabase(dbName, users, doors, tempConfState, keys, deviceType, firmware);
			}
			else{
				ret = saveDatabase(dbName, users, doors, confstate, keys, deviceType, firmware);
			} 
		}
		else{
			ret = saveDatabase(dbName, users, doors, confstate, keys, deviceType, firmware);
		}
		
		return ret; 
	}
	
	public boolean saveConfigurationToDatabase(NorberoFile dbName, ArrayList<UserListItem> users,
										ArrayList<DoorCodeListItem> doors, ConfigurationState confstate, 
										ArrayList<ProximityKeyListItem> keys, 
										int deviceType, int firmware ){
		boolean ret = false;
		
		ConfigurationState tempConfState = new ConfigurationState(deviceType, firmware);
		ArrayList<UserListItem> tempUsers = new ArrayList<UserListItem>();
		ArrayList<DoorCodeListItem> tempDoors = new ArrayList<DoorCodeListItem>();
		ArrayList<ProximityKeyListItem> tempKeys = new ArrayList<ProximityKeyListItem>();
		
		//if the database already exists with the same device and firmware, its stored lists are kept
		
		if( fileExists(dbName, dbName.extension) ){
			// Only a null result stops this save; -1 codes simply fail the comparison below unless
			// the caller also passes -1.
			int[] tempDevType = loadXMLDatabase(dbName, tempConfState, tempUsers, tempDoors, tempKeys);
			
			if( null == tempDevType ){
				ret = false;
			}
			else if( tempDevType[0] == deviceType && 
					tempDevType[1] == firmware ){
				// Same model and firmware: stored users, doors and keys with the caller's new
				// configuration.
				ret = saveDatabase(dbName, tempUsers, tempDoors, confstate, tempKeys, deviceType, firmware);
			}
			else{
				ret = saveDatabase(dbName, users, doors, confstate, keys, deviceType, firmware);
			} 
		}
		else{
			ret = saveDatabase(dbName, users, doors, confstate, keys, deviceType, firmware);
		}
		
		return ret; 
	}
	    
	/**
	 * Writes to the stem plus .xml as an absolute path, replacing any existing file, whatever
	 * extension dbName carries. A null dbName or an empty stem returns false before anything is
	 * opened. Null lists or configuration still produce their empty section tags, and null items
	 * are skipped.
	 */
	public boolean saveDatabase(NorberoFile dbName, ArrayList<UserListItem> users, 
								 ArrayList<DoorCodeListItem> doors, 
								 ConfigurationState confstate, 
								 ArrayList<ProximityKeyListItem> keys,
								 int deviceType, int firmware ) {
	    boolean ret = false;
	    FileOutputStream fileos = null; 
	    
	    if( null == dbName ){
	    	return false;
	    }
	    
	    try{
	    	String filename = dbName.toStringNoExtension();
	    	if( null != filename && 0 < filename.length() ){
	    		filename += NorberoFile.EXT_DB_EXCEL;
	    		fileos = new FileOutputStream( filename );
	    	}
	    	else{
	    		return false;
	    	}
	    }catch ( FileNotFoundException e ){
	        Log.e("FileManager::saveXMLDatabase", e.toString());
	        return false;
	    }  
	    
	    XmlSerializer serializer = Xml.newSerializer();
	    
	    try {
	        serializer.setOutput(fileos, "UTF-8");
	        // Declares UTF-8 and standalone="yes"; indentation is switched on after the
	        // declaration.
	        serializer.startDocument(null, Boolean.valueOf(true));
	        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	        
	        // starting root tag
	        serializer.startTag(null, XMLTagsIntf.DATABASE);
	        
	        // Any deviceType other than NORBERO_TWOVOICE is stored as DEVMODEL_ELEKTA.
	        serializer.attribute(null, XMLTagsIntf.DEVMODEL_ATTR, (NorberoConstants.NORBERO_TWOVOICE==deviceType)?XMLTagsIntf.DEVMODEL_2VOICE:XMLTagsIntf.DEVMODEL_ELEKTA);
		    
	        // At most one firmware attribute is written; a value matching none of the four
	        // constants leaves it out, and getDeviceTypeFromExcel then reads it back as 0.
	        if( NorberoConstants.OLD_FIRMWARE == firmware ) serializer.attribute(null, XMLTagsIntf.DEVFIRMWARE_ATTR, XMLTagsIntf.DEVFIRMWARE_4DIGITS);
		    if( NorberoConstants.NEW_FIRMWARE_XL == firmware ) serializer.attribute(null, XMLTagsIntf.DEVFIRMWARE_ATTR, XMLTagsIntf.DEVFIRMWARE_4DIGITS_XLANG);
		    if( NorberoConstants.NEW_4DIGITS == firmware ) serializer.attribute(null, XMLTagsIntf.DEVFIRMWARE_ATTR, XMLTagsIntf.DEVFIRMWARE_6DIGITS_4USED);
		    if( NorberoConstants.NEW_6DIGITS == firmware ) serializer.attribute(null, XMLTagsIntf.DEVFIRMWARE_ATTR, XMLTagsIntf.DEVFIRMWARE_6DIGITS_6USED);
	        
	        // writing configuration tag
	        serializer.startTag(null, XMLTagsIntf.CONFIGURATION);
	        if( null != confstate ){
	        	confstate.toXML(serializer);
	        }
	        serializer.endTag(null, XMLTagsIntf.CONFIGURATION);
	        
	        //writing user list tags
	        serializer.startTag(null, XMLTagsIntf.USERS);
	        if( null != users ){
		        for( UserListItem uli : users ){
		        	if( null != uli ){
		        		uli.toXML(serializer);
		        	}
		        }
	        }
	        serializer.endTag(null, XMLTagsIntf.USERS);
	        
	        //writing door list tags
	        serializer.startTag(null, XMLTagsIntf.DOORCODES);
	        if( null != doors ){
		        for( DoorCodeListItem dcli : doors ){
		        	if( null != dcli ){
		        		dcli.toXML(serializer);
		        	}
		        }
	        }
	        serializer.endTag(null, XMLTagsIntf.DOORCODES);
	        
	        //writing keycode list tag if necessary
	        if( 2 == deviceType ){
	        	serializer.startTag(null, XMLTagsIntf.KEYCODES);
	        	if( null != keys ){
			        for( ProximityKeyListItem kcli : keys ){
			        	if( null != kcli ){
			        		kcli.toXML(serializer);
			        	}
			        }
	        	}
	        	serializer.endTag(null, XMLTagsIntf.KEYCODES);
	        }
	        
	        //ending root tag
	        serializer.endTag(null, XMLTagsIntf.DATABASE);
	        // The document must be ended and flushed before the stream is closed, or buffered tags
	        // never reach the file.
	        serializer.endDocument();
	        serializer.flush();
	        fileos.close();
	        ret = true;
	    } 
	    catch (Exception e) {
	        Log.e("FileManager::saveXMLDatabase ", "Exception occured in writing");
	        ret = false;
	    }
	    
	    return ret;
	}
	
	/**
	 * Load from the specified name 
	 * @return device model and firmware type of the database, or null if it could not be loaded
	 */
	public int[] loadXMLDatabase(NorberoFile dbName, ConfigurationState state, ArrayList<UserListItem> users, 
								ArrayList<DoorCodeListItem> doors, ArrayList<ProximityKeyListItem> keys ) {
	    // The caller's state and lists are filled in place and appended to rather than cleared, so
	    // lists that are not empty keep their old entries ahead of the loaded ones.
	    boolean	ret = true;
	    
	    // Starts at {-1, -1}, but getDeviceTypeFromExcel replaces it once the file has parsed.
	    int[] deviceType = new int[]{-1, -1};
	    
	    if( null == dbName ) 	ret = false;
	    else{
	    	String filename = dbName.toStringNoExtension();
    		filename += NorberoFile.EXT_DB_EXCEL;
    		try 
    		{
			    File f = new File( filename );
			    FileInputStream fis = new FileInputStream( f );
			    
			    Document doc = XMLFunctions.XMLFromStream(fis);
			    
			    // Codes are read first because the firmware code builds each user item and model
			    // code 2 decides whether keys are read.
			    deviceType = getDeviceTypeFromExcel( doc );
			    loadFromExcelConfiguration( doc, state );
			    loadFromExcelDoorList( doc, doors );
			    // Success depends only on the user list, or, for model 2, only on the key list,
			    // whose result overwrites it; configuration and door results are ignored. Example:
			    // model 2 with users parsed but a key entry throwing returns null, even though the
			    // lists are partly filled.
			    ret = loadFromExcelUserList( doc, users, deviceType[1] );
			    if( 2 == deviceType[0] ){
			    	ret = loadFromExcelProximityKeyList( doc, keys );
			    }
			    
			    fis.close();
    		} 
    		catch (FileNotFoundException e) {
    			Log.e("FileManager::loadXMLDatabase", e.getMessage() );
    			ret = false;
    		} catch (IOException e) {
    			ret = false;
    		}
	    }
	    
	    //filling the return variable according to the operation result
	    if( !ret )
	    	deviceType = null;
	    
	    return deviceType;
	}
	
	/**
	 * Genera il "nome file" della rubrica
	 * @return Nome file
	 */
	public static String getFileName(){
		// Today's date in the device's default time zone, as four-digit year, month and day joined
		// by hyphens, followed by ".pbk".
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
		String d = dateFormat.format(date);
		
		return d + ".pbk";
	}


}
