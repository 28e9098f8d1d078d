/*
 * Holds the settings of a configurable device and converts them between public fields, a 147-byte
 * image (a 43-byte base block followed by a 104-byte additional block) and an XML subtree. The
 * constructors seed the fields through setDefaults; the byte constructor then runs
 * parseFromByteString, which splits the array and hands each part to its block parser, and
 * toByteString joins the two block encoders in the same order. Every path reads and writes the
 * same public fields in place, so a parse overwrites whatever the defaults or an earlier parse
 * left. Device type 2 selects a second set of defaults, a one-step lcdcontrast offset and real
 * per-day flags; for other types every weekday is forced enabled. XML goes through XMLFunctions,
 * with tag names picked by index from CONFIGNODES.
 */
package norbero.twovoice.fragments;

import static norbero.xmlparser.XMLTagsIntf.CONFIGNODES;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Locale;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

import norbero.xmlparser.XMLFunctions;

/**
 * All state lives in public fields with no locking, and the parse, encode and default methods all
 * change or read one instance in place.
 */
public class ConfigurationState {
  /**
   * setDefaultsTwoVoice resets mAction to -1, which matches none of these three action codes.
   */
  public static final int    NO_ACTION             = 0x0000;
  public static final int    DOWNLOAD_CONFIGURATION= 0x0001;
  public static final int    UPLOAD_CONFIGURATION  = 0x0002;

  /**
   * Length of the base block that toByteStringConfiguration produces and
   * parseFromByteStringConfiguration requires; the full image is this plus ADD_CONFIGURATION_LEN,
   * 43 + 104 = 147 bytes.
   */
  public static final int    CONFIGURATION_LEN = 43;
  public static final int    CONFIGURATION_LEN_NEW = 44;
  /**
   * Additional block layout: 3 header bytes, two 32-byte text regions, 2 single bytes, a 32-byte
   * time-zone region and 3 BCD date bytes, 3 + 32 + 32 + 2 + 32 + 3 = 104.
   */
  public static final int    ADD_CONFIGURATION_LEN = 104;

  public String editTextPassword;
  public boolean toggleDoorOpener1;
  public boolean toggleDoorOpener2;
  public int timePickerHourOfDay;
  public int timePickerMinutesOfDay;
  public int radioGroupCameraId;
  public int seekDoorOpener1;
  public int seekDoorOpener2;
  /**
   * Written to and read from byte 68 of the additional block as a signed byte.
   */
  public int mSwitchboard;

  // protocollo num
  public int mAction;
  public int language;
  /**
   * Four decimal digits kept as text; the encoder packs one digit per nibble, so it must hold at
   * least four characters when toByteStringConfiguration runs.
   */
  public String password = "";
  public int moduleid;
  public int moduletype;
  public int secondid;
  public int busytime;
  public int tDoorOpener1;
  public int tDoorOpener2;
  public int lcdcontrast;
  public int keytone;
  public int day;
  public int hour;
  public int minute;
  public int deviceType;
  public int postman;
  public int controlcameras;
  public int interruptible;
  public int door1type;
  public int door2type;
  public int moduleCodeType;
  /**
   * Per-weekday window with hours and minutes as plain decimal ints, e.g. 15 and 30; encoded and
   * parsed only while postman is 1, with the matching m...Enabled flag carried in bit 7 of that
   * day's hour-from byte.
   */
  public int monHFrom;
  public int monHTo;
  public int monMFrom;
  public int monMTo;
  public boolean mMonEnabled;
  public int tueHFrom;
  public int tueHTo;
  public int tueMFrom;
  public int tueMTo;
  public boolean mTueEnabled;
  public int wedHFrom;
  public int wedHTo;
  public int wedMFrom;
  public int wedMTo;
  public boolean mWedEnabled;
  public int thuHFrom;
  public int thuHTo;
  public int thuMFrom;
  public int thuMTo;
  public boolean mThuEnabled;
  public int friHFrom;
  public int friHTo;
  public int friMFrom;
  public int friMTo;
  public boolean mFriEnabled;
  public int satHFrom;
  public int satHTo;
  public int satMFrom;
  public int satMTo;
  public boolean mSatEnabled;
  public int sunHFrom;
  public int sunHTo;
  public int sunMFrom;
  public int sunMTo;
  public boolean mSunEnabled;

  /**
   * 0 or 1, carried alone in bit 7 of base byte 14 and of the second byte from
   * getShortConfiguration.
   */
  public int sixdigits;

  // protocollo alternativo
  public int mAutomaticFit;
  /**
   * Each message uses a 32-byte UTF-8 region of the additional block; the first is padded with
   * spaces, the second with zero bytes.
   */
  public String mWelcomeMessage1;
  public String mWelcomeMessage2;
  /**
   * Read back masked with 0xff, so 0..255 survive a round trip; the default 255 is stored as byte
   * -1 and read again as 255.
   */
  public int mMultiTouchColumn;
  public int mMultiTouchApartment;
  public int mVocalSynthesis;
  /**
   * Stored as up to 32 single-byte characters starting at additional byte 69.
   */
  public String mTimeZoneStr;
  public int mDateDay; // 1 to 31
  public int mDateMonth; // 1 to 12
  /**
   * Year minus 2000, as setDefaultsElekta computes it, so two BCD digits fit in additional byte
   * 103.
   */
  public int mDateYear;

  /**
   * Builds a default instance only; setDefaults explains how the two arguments choose the values.
   */
  public ConfigurationState (int device, int firmware) {
      // set defaults
      setDefaults(device, firmware);
  }
  /**
   * Starts from the device-2 defaults so every field has a value, then overlays the parsed bytes.
   * If parsing fails, only the base fields are reset to device-1 defaults, and the additional
   * fields keep the device-2 defaults set first.
   */
  public ConfigurationState (byte[] confByteArray, int devType)
  {
    setDefaults(2, 0);
    boolean ret = parseFromByteString(confByteArray, devType);
    
    // For any device other than 2 the weekday flags are forced on, whatever bit 7 of the schedule
    // bytes held.
    if(2 != devType) {
        mWedEnabled = true;
        mTueEnabled = true;
        mMonEnabled = true;
        mSunEnabled = true;
        mSatEnabled = true;
        mFriEnabled = true;
        mThuEnabled = true;
    }
    if(ret == false)
    {
        setDefaults(1, 0);
    }
  }

  /**
   * Base defaults always apply; device 2 then overlays its own, overriding lcdcontrast,
   * tDoorOpener2, deviceType, sixdigits and language. Example: setDefaults(2, 2) first sets
   * sixdigits to 1 because 2 > 1, then back to 0 because the second rule needs context 3.
   */
  public void setDefaults(int dev, int ctx) {
      setDefaultsTwoVoice(ctx);
      if(2 == dev) {
          setDefaultsElekta(ctx);
      }
  }

  /**
   * Resets every base-block field to a fixed value; sixdigits becomes 1 only for a context above
   * 1.
   */
  public void setDefaultsTwoVoice(int context) {
      language = 0;
      password = new String("1000");
      moduletype = 0;
      moduleid = 0;
      secondid = 0;
      moduleCodeType = 0;
      deviceType = 1;
      busytime = 3;
      interruptible = 0;
      tDoorOpener1 = 1;
      door1type = 1;
      tDoorOpener2 = 1;
      door2type = 1;
      controlcameras = 0;
      lcdcontrast = 16;
      keytone = 1;
      day = 1;
      hour = 0;
      minute = 0;
      postman = 0;
      if(1 < context)
          sixdigits = 1;
      else
          sixdigits = 0;
      monHTo = 0;
      monHFrom = 0;
      tueHTo = 0;
      tueHFrom = 0;
      wedHTo = 0;
      wedHFrom = 0;
      thuHTo = 0;
      thuHFrom = 0;
      friHTo = 0;
      friHFrom = 0;
      satHTo = 0;
      satHFrom = 0;
      sunHTo = 0;
      sunHFrom = 0;
      monMTo = 0;
      monMFrom = 0;
      tueMTo = 0;
      tueMFrom = 0;
      wedMTo = 0;
      wedMFrom = 0;
      thuMTo = 0;
      thuMFrom = 0;
      friMTo = 0;
      friMFrom = 0;
      satMTo = 0;
      satMFrom = 0;
      sunMTo = 0;
      sunMFrom = 0;
      // Every weekday starts enabled, which the encoder writes as a clear bit 7 in the hour-from
      // byte.
      mMonEnabled = mTueEnabled = mWedEnabled = mThuEnabled = mFriEnabled = mSatEnabled = mSunEnabled = true;
      mAction = -1;

  }

  /**
   * Sets the additional-block fields and overrides several base fields; the date comes from the
   * current calendar and the language from the default locale.
   */
  public void setDefaultsElekta(int context) {
      mAutomaticFit = 0;
      mMultiTouchColumn = 255;
      mMultiTouchApartment = 255;
      mWelcomeMessage1 = "NORBERO";
      mWelcomeMessage2 = null;
      mVocalSynthesis = 0;
      mSwitchboard = 0;
      mTimeZoneStr = "Europe/Rome";
      lcdcontrast = 3;
      tDoorOpener1 = 1;
      tDoorOpener2 = 0;
      if(3 == context)
          sixdigits = 1;
      else
          sixdigits = 0;
      deviceType = 0;
      // Calendar.MONTH is zero based, hence the +1; the year is cut to its offset from 2000 so it
      // fits two BCD digits in byte 103.
      Calendar calendar = Calendar.getInstance();
      mDateDay = calendar.get(Calendar.DAY_OF_MONTH);
      mDateMonth = calendar.get(Calendar.MONTH)+1;
      mDateYear = calendar.get(Calendar.YEAR)-2000;

      // English is the fallback when the locale matches none of the codes below.
      language = 2; // english
      String isolang;
      // getISO3Language throws MissingResourceException when no three-letter code exists, and that
      // case also falls back to English.
      try {
          isolang = Locale.getDefault().getISO3Language();
          isolang = isolang.toLowerCase();
      } catch (java.util.MissingResourceException shouldNotHappenOnAndroid) {
          isolang = "eng";
      }
      // Both three-letter forms are tested where a language has two, such as deu and ger; the
      // tests run in order and the first hit wins.
      if(isolang.contains("ces") || isolang.contains("cze")) {
          language = 0; // czech
      } else if(isolang.contains("deu") || isolang.contains("ger")) {
          language = 1; // german
      } else if(isolang.contains("eng")) {
          language = 2; // english
      } else if(isolang.contains("spa")) {
          language = 4; // spanish
      } else if(isolang.contains("fra") || isolang.contains("fre")) {
          language = 5; // french
      } else if(isolang.contains("ita")) {
          language = 6; // italian
      } else if(isolang.contains("hun")) {
          language = 7; // hungarian
      } else if(isolang.contains("nld") || isolang.contains("dut")) {
          language = 8; // dutch
      } else if(isolang.contains("pol")) {
          language = 9; // polish
      } else if(isolang.contains("por")) {
          language = 10; // portuguese
      } else if(isolang.contains("slo") || isolang.contains("slk")) {
          language = 11; // slovak
      } else if(isolang.contains("heb")) {
          language = 12; // hebrew
      } else if(isolang.contains("rus")) {
          language = 13; // russian
      }
  }
  
  /**
   * Accepts only an array of exactly 147 bytes; null or any other length returns false without
   * touching the fields. Bytes 0..42 go to the base parser and 43..146 to the additional parser,
   * which runs only when the first succeeded.
   */
  public boolean parseFromByteString (byte[] confByteArray, int deviceType)
  {
    byte[] conf = new byte[CONFIGURATION_LEN];
    byte[] addconf = new byte[ADD_CONFIGURATION_LEN];
    int i;
    boolean ret = false;
    if(confByteArray != null && ((CONFIGURATION_LEN+ADD_CONFIGURATION_LEN == confByteArray.length)))
    {
      for(i=0; i<conf.length; i++)
        conf[i] = confByteArray[i];
      for(i=0; i<addconf.length; i++)
        addconf[i] = confByteArray[i+CONFIGURATION_LEN];
  
      ret = parseFromByteStringConfiguration(conf, deviceType);
      if(true == ret)
      {
        ret = parseFromByteStringAddictionalConfiguration(addconf);
      }
    }
    
    return ret;
  }

  /**
   * On null or a wrong length, resets the base fields to context-0 defaults and returns false.
   * Otherwise reads fixed offsets; each value comes from a signed byte, so a remainder can be
   * negative for bytes above 0x7F.
   */
  public boolean parseFromByteStringConfiguration (byte[] b, int devType)
  {
    boolean ret=true;

    if(b == null || CONFIGURATION_LEN != b.length)
    {
      setDefaultsTwoVoice(0);
      ret = false;
    }

    if(ret)
    {
      // Bytes 0 and 1 each hold two digits, high nibble first: 0x12 0x34 becomes "1234".
      password  = Integer.toString((b[0] & 0xf0)>>4);
      password += Integer.toString(b[0] & 0x0f);
      password += Integer.toString((b[1] & 0xf0)>>4);
      password += Integer.toString(b[1] & 0x0f);

      language = b[2];
      // The remainders cap each value, e.g. b[3] % 32 gives 0..31 for bytes 0..127; busytime alone
      // is masked with 0xFF first, so byte 0xFF gives 255 % 9 = 3.
      moduleid = b[3] % 32;
      secondid = b[4] % 2;
      busytime = (b[5] & 0xFF) % 9;
      tDoorOpener1 = b[6] % 91;
      tDoorOpener2 = b[7] % 91;
      lcdcontrast = b[8] % 17;
      // Device 2 stores contrast one lower; this +1 undoes the -1 in toByteStringConfiguration, so
      // a stored 2 reads as 3 and is written again as 2.
      if(2 == devType)
          lcdcontrast += 1;
      controlcameras = b[9] % 5;
      day = b[10] % 8;
      // Hour and minute are BCD: 0x23 gives 2*10 + 3 = 23.
      hour = ((b[11] & 0xf0)>>4)*10+(b[11] & 0x0f);
      minute = ((b[12] & 0xf0)>>4)*10+(b[12] & 0x0f);
      // Byte 13 is a flag byte with one bit per field, from bit 0 (moduletype) to bit 7
      // (deviceType); the masks and shifts leave each field 0 or 1.
      moduletype = b[13] & 0x01;
      door1type = (b[13] & 0x02)>>1;
      door2type = (b[13] & 0x04)>>2;
      moduleCodeType = (b[13] & 0x08)>>3;
      interruptible = (b[13] & 0x10)>>4;
      keytone = (b[13] & 0x20)>>5;
      postman = (b[13] & 0x40)>>6;
      deviceType = (b[13] & 0x80)>>7;
      // Only bit 7 of byte 14 is read.
      sixdigits = (b[14] & 0x80)>>7;
      
      // Schedule bytes 15..42 are read only when postman is 1, otherwise the schedule fields keep
      // their earlier values. Each day takes four BCD bytes: hour-from, minute-from, hour-to,
      // minute-to.
      if(1 == postman)
      {
        // Hour-from is masked with 0x70 because bit 7 of that byte is the day's disabled flag:
        // 0x95 gives hour 15 with the day disabled.
        monHFrom = ((b[15] & 0x70)>>4)*10+(b[15] & 0x0f);
        monMFrom = ((b[16] & 0xf0)>>4)*10+(b[16] & 0x0f);
        monHTo = ((b[17] & 0xf0)>>4)*10+(b[17] & 0x0f);
        monMTo = ((b[18] & 0xf0)>>4)*10+(b[18] & 0x0f);
        mMonEnabled = (0 == (b[15]&0x80));

        tueHFrom = ((b[19] & 0x70)>>4)*10+(b[19] & 0x0f);
        tueMFrom = ((b[20] & 0xf0)>>4)*10+(b[20] & 0x0f);
        tueHTo = ((b[21] & 0xf0)>>4)*10+(b[21] & 0x0f);
        tueMTo = ((b[22] & 0xf0)>>4)*10+(b[22] & 0x0f);
        mTueEnabled = (0 == (b[19]&0x80));

        wedHFrom = ((b[23] & 0x70)>>4)*10+(b[23] & 0x0f);
        wedMFrom = ((b[24] & 0xf0)>>4)*10+(b[24] & 0x0f);
        wedHTo = ((b[25] & 0xf0)>>4)*10+(b[25] & 0x0f);
        wedMTo = ((b[26] & 0xf0)>>4)*10+(b[26] & 0x0f);
        mWedEnabled = (0 == (b[23]&0x80));

        thuHFrom = ((b[27] & 0x70)>>4)*10+(b[27] & 0x0f);
        thuMFrom = ((b[28] & 0xf0)>>4)*10+(b[28] & 0x0f);
        thuHTo = ((b[29] & 0xf0)>>4)*10+(b[29] & 0x0f);
        thuMTo = ((b[30] & 0xf0)>>4)*10+(b[30] & 0x0f);
        mThuEnabled = (0 == (b[27]&0x80));

        friHFrom = ((b[31] & 0x70)>>4)*10+(b[31] & 0x0f);
        friMFrom = ((b[32] & 0xf0)>>4)*10+(b[32] & 0x0f);
        friHTo = ((b[33] & 0xf0)>>4)*10+(b[33] & 0x0f);
        friMTo = ((b[34] & 0xf0)>>4)*10+(b[34] & 0x0f);
        mFriEnabled = (0 == (b[31]&0x80));

        satHFrom = ((b[35] & 0x70)>>4)*10+(b[35] & 0x0f);
        satMFrom = ((b[36] & 0xf0)>>4)*10+(b[36] & 0x0f);
        satHTo = ((b[37] & 0xf0)>>4)*10+(b[37] & 0x0f);
        satMTo = ((b[38] & 0xf0)>>4)*10+(b[38] & 0x0f);
        mSatEnabled = (0 == (b[35]&0x80));

        sunHFrom = ((b[39] & 0x70)>>4)*10+(b[39] & 0x0f);
        sunMFrom = ((b[40] & 0xf0)>>4)*10+(b[40] & 0x0f);
        sunHTo = ((b[41] & 0xf0)>>4)*10+(b[41] & 0x0f);
        sunMTo = ((b[42] & 0xf0)>>4)*10+(b[42] & 0x0f);
        mSunEnabled = (0 == (b[39]&0x80));
      }
      // Devices other than 2 get all days enabled, whatever the schedule bytes held.
      if(2 != devType) {
          mWedEnabled = true;
          mTueEnabled = true;
          mMonEnabled = true;
          mSunEnabled = true;
          mSatEnabled = true;
          mFriEnabled = true;
          mThuEnabled = true;
      }
    }
    return ret;
  }

  /**
   * Returns 147 bytes, the base block in 0..42 and the additional block in 43..146. Both encoders
   * return arrays of their fixed length, so both length checks pass and both copies run.
   */
  public byte[] toByteString (int dev)
  {
    byte[] b = new byte[CONFIGURATION_LEN+ADD_CONFIGURATION_LEN];
    byte[] conf = toByteStringConfiguration(dev);
    byte[] addconf = toByteStringAddictionalConfiguration();
    int i;

    if(CONFIGURATION_LEN == conf.length)
    {
        for(i=0; i<CONFIGURATION_LEN; i++)
          b[i] = conf[i]; 
    }
    if(ADD_CONFIGURATION_LEN == addconf.length)
    {
      for(i=0; i<ADD_CONFIGURATION_LEN; i++)
        b[i+CONFIGURATION_LEN] = addconf[i];
    }
    return b;
  }

  /**
   * Zero-fills the base block, then writes fields at the offsets parseFromByteStringConfiguration
   * reads. Every value is cast to byte, so only its low 8 bits survive.
   */
  public byte[] toByteStringConfiguration (int dev)  {
    int    i=0;
    byte[] b = new byte[CONFIGURATION_LEN];
    while(i < b.length)
      b[i++] = (byte)0;
    // The password shall be a sequence of four decimal digits
    b[0] = (byte)(((byte)(password.charAt(0))-(byte)('0'))<<4);
    // Each digit is shifted into a nibble: "1234" gives 0x12 and 0x34; fewer than four characters
    // make charAt throw StringIndexOutOfBoundsException.
    b[0] = (byte)(b[0] + ((byte)(password.charAt(1))-(byte)('0')));
    b[1] = (byte)(((byte)(password.charAt(2))-(byte)('0'))<<4);
    b[1] = (byte)(b[1] + ((byte)(password.charAt(3))-(byte)('0')));
    b[2] = (byte)language;
    b[3] = (byte)moduleid;
    b[4] = (byte)secondid;
    b[5] = (byte)busytime;
    b[6] = (byte)tDoorOpener1;
    b[7] = (byte)tDoorOpener2;
    // Device 2 contrast is stored one lower, mirrored by the +1 in the parser.
    if(2 == dev)
      b[8] = (byte)(lcdcontrast - 1);
    else
      b[8] = (byte)lcdcontrast;
    b[9] = (byte)controlcameras;
    b[10]= (byte)day;
    // times are BCD encoded
    b[11]= (byte)(((hour/10)<<4) + (hour%10));
    b[12]= (byte)(((minute/10)<<4) + (minute%10));

    // Each flag must be 0 or 1, since a larger value would spill into the next bit once shifted;
    // the layout matches the parser and getShortConfiguration.
    b[13]= (byte)moduletype;
    b[13] |= (byte)(door1type<<1);
    b[13] |= (byte)(door2type<<2);
    b[13] |= (byte)(moduleCodeType<<3);
    b[13] |= (byte)(interruptible<<4);
    b[13] |= (byte)(keytone<<5);
    b[13] |= (byte)(postman<<6);
    b[13] |= (byte)(deviceType<<7);
    
    // b[14] is still zero from the fill loop, so after the OR only bit 7 can be set.
    b[14] |= (byte)(sixdigits<<7);

    // Schedule bytes stay zero unless postman is 1. BCD hours reach at most 0x23, which leaves bit
    // 7 of each hour-from byte free for the disabled flag: monHFrom 15 on a disabled day gives
    // 0x15 | 0x80 = 0x95.
    if(1 == postman)
    {
      b[15] = (byte)(((monHFrom/10)<<4) + (monHFrom%10));
      b[16] = (byte)(((monMFrom/10)<<4) + (monMFrom%10));
      b[17] = (byte)(((monHTo/10)<<4) + (monHTo%10));
      b[18] = (byte)(((monMTo/10)<<4) + (monMTo%10));
      if(false == mMonEnabled)
    	  b[15] |= (byte)(0X80);

      b[19] = (byte)(((tueHFrom/10)<<4) + (tueHFrom%10));
      b[20] = (byte)(((tueMFrom/10)<<4) + (tueMFrom%10));
      b[21] = (byte)(((tueHTo/10)<<4) + (tueHTo%10));
      b[22] = (byte)(((tueMTo/10)<<4) + (tueMTo%10));
      if( false == mTueEnabled )
    	  b[19] |= (byte)(0X80);

      b[23] = (byte)(((wedHFrom/10)<<4) + (wedHFrom%10));
      b[24] = (byte)(((wedMFrom/10)<<4) + (wedMFrom%10));
      b[25] = (byte)(((wedHTo/10)<<4) + (wedHTo%10));
      b[26] = (byte)(((wedMTo/10)<<4) + (wedMTo%10));
      if(false == mWedEnabled)
    	  b[23] |= (byte)(0X80);

      b[27] = (byte)(((thuHFrom/10)<<4) + (thuHFrom%10));
      b[28] = (byte)(((thuMFrom/10)<<4) + (thuMFrom%10));
      b[29] = (byte)(((thuHTo/10)<<4) + (thuHTo%10));
      b[30] = (byte)(((thuMTo/10)<<4) + (thuMTo%10));
      if(false == mThuEnabled)
    	  b[27] |= (byte)(0X80);

      b[31] = (byte)(((friHFrom/10)<<4) + (friHFrom%10));
      b[32] = (byte)(((friMFrom/10)<<4) + (friMFrom%10));
      b[33] = (byte)(((friHTo/10)<<4) + (friHTo%10));
      b[34] = (byte)(((friMTo/10)<<4) + (friMTo%10));
      if(false == mFriEnabled)
    	  b[31] |= (byte)(0X80);

      b[35] = (byte)(((satHFrom/10)<<4) + (satHFrom%10));
      b[36] = (byte)(((satMFrom/10)<<4) + (satMFrom%10));
      b[37] = (byte)(((satHTo/10)<<4) + (satHTo%10));
      b[38] = (byte)(((satMTo/10)<<4) + (satMTo%10));
      if(false == mSatEnabled)
    	  b[35] |= (byte)(0X80);

      b[39] = (byte)(((sunHFrom/10)<<4) + (sunHFrom%10));
      b[40] = (byte)(((sunMFrom/10)<<4) + (sunMFrom%10));
      b[41] = (byte)(((sunHTo/10)<<4) + (sunHTo%10));
      b[42] = (byte)(((sunMTo/10)<<4) + (sunMTo%10));
      if(false == mSunEnabled)
    	  b[39] |= (byte)(0X80);
    }
    return b;
  }

  /**
   * Returns only the flag byte and the sixdigits byte, built exactly as bytes 13 and 14 of the
   * base block; b[1] starts at zero, so only its bit 7 can be set.
   */
  public byte[] getShortConfiguration() {
      byte[] b = new byte[2];
      b[0]= (byte)moduletype;
      b[0] |= (byte)(door1type<<1);
      b[0] |= (byte)(door2type<<2);
      b[0] |= (byte)(moduleCodeType<<3);
      b[0] |= (byte)(interruptible<<4);
      b[0] |= (byte)(keytone<<5);
      b[0] |= (byte)(postman<<6);
      b[0] |= (byte)(deviceType<<7);
      b[1] |= (byte)(sixdigits<<7);

      return b;
  }

  /**
   * Builds the 104-byte block that parseFromByteStringAddictionalConfiguration reads. Regions are
   * filled in address order, so a later region's padding overwrites any bytes that an overlong
   * earlier value wrote into it.
   */
  public byte[] toByteStringAddictionalConfiguration() {
    byte[] b = new byte[ADD_CONFIGURATION_LEN];

    b[0] = (byte)mAutomaticFit;
    b[1] = (byte)mMultiTouchColumn;
    b[2] = (byte)mMultiTouchApartment;

    int    i=0;
    byte[] u8 = null;
    // A null message leaves u8 null, so its region stays all spaces.
    try {
        if(null != mWelcomeMessage1)
            u8 = mWelcomeMessage1.getBytes("UTF8");
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        u8 = (new String("ERROR")).getBytes();
    }
    i=0;
    // Bytes 3..34 are padded with spaces (32) before the text is copied over them.
    while(i<32)
      b[i++ + 3] = (byte)32;
    i=0;
    // Every encoded byte is copied; text longer than 32 bytes runs into the second region, whose
    // zero fill below then overwrites it.
    if(null != u8)
    while(i < u8.length)
    {
      b[i+3] = u8[i];
      i++;
    }

    u8 = null;
    try {
        if(null != mWelcomeMessage2)
            u8 = mWelcomeMessage2.getBytes("UTF8");
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        u8 = (new String("ERROR")).getBytes();
    }
    i=0;
    // Bytes 35..66 are zero-filled, so short text ends in NUL bytes, at which the parser cuts the
    // message.
    while(i<32)
      b[i++ + 35] = (byte)0;
    i=0;
    // Bytes past the 32nd reach offset 67 and beyond, which the single bytes and the time-zone
    // fill written next overwrite; more than 69 bytes would index past the end and throw
    // ArrayIndexOutOfBoundsException.
    if(null != u8)
    while(i < u8.length)
    {
      b[i+35] = u8[i];
      i++;
    }

    b[67] = (byte)mVocalSynthesis;
    b[68] = (byte)mSwitchboard;

    i=0;
    // Region 69..100 is zero-filled, then each char is cast to a byte keeping its low 8 bits;
    // "Europe/Rome" fills 69..79. Names of 33..35 chars spill into the date bytes written after,
    // and longer ones throw ArrayIndexOutOfBoundsException.
    while(i < 32) {
        b[i++ + 69] = (byte)0x00;
    }
    i=0;
    while(null != mTimeZoneStr && i < mTimeZoneStr.length())
        b[i+69] = (byte)mTimeZoneStr.charAt(i++);

    // Date is BCD: day 25 gives 0x25 and month 7 gives 0x07.
    b[101] = (byte)(((mDateDay/10)<<4) + (mDateDay%10));
    b[102] = (byte)(((mDateMonth/10)<<4) + (mDateMonth%10));
    b[103] = (byte)(((mDateYear/10)<<4) + (mDateYear%10));

    return b;
  }

  /**
   * On null or a wrong length, applies the context-0 device-2 defaults, which also change several
   * base fields, and returns false; otherwise decodes the layout written by
   * toByteStringAddictionalConfiguration.
   */
  public boolean parseFromByteStringAddictionalConfiguration (byte[] b)
  {
      boolean ret=true;
      String  strTimeZoneStr;

      if(b == null || ADD_CONFIGURATION_LEN != b.length)
      {
          setDefaultsElekta(0);
          ret = false;
      }

      if(ret)
      {
          mAutomaticFit = 0;
          // Masking with 0xff reads these bytes as 0..255, so the default 255 survives a round
          // trip.
          mMultiTouchColumn = (int)((b[1]) & 0xff);
          mMultiTouchApartment = (int)((b[2]) & 0xff);
          try {
              mWelcomeMessage1 = new String(b, 3, 32, "UTF8");
          } catch (UnsupportedEncodingException shouldnothappen) {
              // The catch leaves an empty string, so the trim and indexOf below always get a
              // non-null value.
              mWelcomeMessage1 = "";
              shouldnothappen.printStackTrace();
          }
          // trim drops the space padding together with leading and trailing characters up to
          // U+0020, including NUL.
          mWelcomeMessage1 = mWelcomeMessage1.trim();

          int len;
          // After trimming, the text is cut at the first newline, or if there is none, at the
          // first NUL still inside it.
          len = mWelcomeMessage1.indexOf('\n');
          if(len >= 0)
          {
              mWelcomeMessage1 = mWelcomeMessage1.substring(0, len);
          }
          else
          {
              len = mWelcomeMessage1.indexOf(0);
              if(len >= 0)
                  mWelcomeMessage1 = mWelcomeMessage1.substring(0, len);
          }

          try {
              mWelcomeMessage2 = new String(b, 35, 32, "UTF8");
          } catch (UnsupportedEncodingException shouldnothappen) {
              mWelcomeMessage2 = "";
              shouldnothappen.printStackTrace();
          }
          mWelcomeMessage2 = mWelcomeMessage2.trim();

          // The second message is cut only at a NUL, not at a newline.
          len = mWelcomeMessage2.indexOf(0);
          if(len >= 0)
              mWelcomeMessage2 = mWelcomeMessage2.substring(0, len);

          // Read as signed bytes without masking, so stored values above 127 come back negative.
          mVocalSynthesis = b[67];
          mSwitchboard = b[68];

          // Decoded with the platform default charset, unlike the UTF-8 messages; trim removes the
          // NUL padding.
          strTimeZoneStr = new String(b, 69, 32);
          mTimeZoneStr = strTimeZoneStr.trim();
          mTimeZoneStr.trim();

          // BCD decoding: 0x25 gives 2*10 + 5 = 25.
          mDateDay = (((b[101]&0xf0)>>4)*10)+(b[101]&0xf);
          mDateMonth = (((b[102]&0xf0)>>4)*10)+(b[102]&0xf);
          mDateYear = (((b[103]&0xf0)>>4)*10)+(b[103]&0xf);
      }

      return ret;
  }
  
  /**
   * Writes one tag per field through XMLFunctions.writeTagAndValue, taking tag names by index from
   * CONFIGNODES; parseFromXML reads the same indexes. Null strings are replaced with empty strings
   * in the fields themselves before writing, so this call changes the instance.
   */
  public void toXML(XmlSerializer serializer) throws Exception
  {
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[0], language);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[1], password);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[2], moduletype);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[3], moduleid);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[4], secondid);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[5], moduleCodeType);
    // Index 67 holds sixdigits and is written out of index order, right after moduleCodeType.
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[67], sixdigits);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[6], deviceType);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[7], busytime);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[8], interruptible);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[9], tDoorOpener1);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[10], door1type);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[11], tDoorOpener2);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[12], door2type);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[13], controlcameras);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[14], lcdcontrast);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[15], keytone);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[16], day);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[17], hour);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[18], minute);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[19], postman);
    // Weekday flags are written as the text true or false, which Boolean.parseBoolean reads back.
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[60], (true == mMonEnabled)? "true" : "false");
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[20], monHFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[21], monMFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[22], monHTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[23], monMTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[61], (true == mTueEnabled)? "true" : "false");
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[24], tueHFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[25], tueMFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[26], tueHTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[27], tueMTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[62], (true == mWedEnabled)? "true" : "false");
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[28], wedHFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[29], wedMFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[30], wedHTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[31], wedMTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[63], (true == mThuEnabled)? "true" : "false");
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[32], thuHFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[33], thuMFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[34], thuHTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[35], thuMTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[64], (true == mFriEnabled)? "true" : "false");
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[32], thuHFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[36], friHFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[37], friMFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[38], friHTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[39], friMTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[65], (true == mSatEnabled)? "true" : "false");
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[40], satHFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[41], satMFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[42], satHTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[43], satMTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[66], (true == mSunEnabled)? "true" : "false");
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[44], sunHFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[45], sunMFrom);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[46], sunHTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[47], sunMTo);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[48], mAutomaticFit);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[49], mMultiTouchColumn);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[50], mMultiTouchApartment);
    // Both messages and the time zone are trimmed on output.
    if(null == mWelcomeMessage1)
        mWelcomeMessage1 = new String("");
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[51], mWelcomeMessage1.trim());
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[52], mVocalSynthesis);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[53], mSwitchboard);
    if(null == mTimeZoneStr)
        mTimeZoneStr = new String("");
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[55], mTimeZoneStr.trim());
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[56], mDateDay);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[57], mDateMonth);
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[58], mDateYear);
    if(null == mWelcomeMessage2)
        mWelcomeMessage2 = new String("");
    XMLFunctions.writeTagAndValue(serializer, CONFIGNODES[59], mWelcomeMessage2.trim());
  }

  /**
   * Resets only the base fields through setDefaults(1, 0); the additional fields keep their
   * earlier values unless a tag supplies one, except the two messages and the time zone, which
   * become empty when their tag is missing or empty. A null element leaves only those base
   * defaults.
   */
  public void parseFromXML(Element el) {
      String value;
      setDefaults(1, 0);
      if(null != el) {
          value = XMLFunctions.getValue(el, CONFIGNODES[0]);
          // Optional tags: null or empty text keeps the default, while non-numeric text makes
          // Integer.parseInt throw NumberFormatException.
          if(null != value && 0 < value.length()) {
              language = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[1]);
          if(null != value && 0 < value.length()) {
              // The text is copied untrimmed; toByteStringConfiguration later packs its first four
              // characters.
              password = new String(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[2]);
          if(null != value && 0 < value.length()) {
              moduletype = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[3]);
          if(null != value && 0 < value.length()) {
              moduleid = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[4]);
          if(null != value && 0 < value.length()) {
              secondid = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[5]);
          if(null != value && 0 < value.length()) {
              moduleCodeType = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[67]);
          if(null != value && 0 < value.length()) {
              sixdigits = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[6]);
          if(null != value && 0 < value.length()) {
              deviceType = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[7]);
          if(null != value && 0 < value.length()) {
              busytime = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[8]);
          if(null != value && 0 < value.length()) {
              interruptible = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[9]);
          if(null != value && 0 < value.length()) {
              tDoorOpener1 = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[10]);
          if(null != value && 0 < value.length()) {
              door1type = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[11]);
          if(null != value && 0 < value.length()) {
              tDoorOpener2 = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[12]);
          if(null != value && 0 < value.length()) {
              door2type = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[13]);
          if(null != value && 0 < value.length()) {
              controlcameras = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[14]);
          if(null != value && 0 < value.length()) {
              lcdcontrast = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[15]);
          if(null != value && 0 < value.length()) {
              keytone = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[16]);
          if(null != value && 0 < value.length()) {
              day = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[17]);
          if(null != value && 0 < value.length()) {
              hour = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[18]);
          if(null != value && 0 < value.length()) {
              minute = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[19]);
          if(null != value && 0 < value.length()) {
              postman = Integer.parseInt(value);
          }
          // With postman 1, every schedule tag is required: each value goes straight to
          // Integer.parseInt, which throws NumberFormatException on null or empty text.
          // Boolean.parseBoolean gives false for a missing flag, so a missing tag disables that
          // day.
          if(1 == postman) {
              mMonEnabled = Boolean.parseBoolean(XMLFunctions.getValue(el, CONFIGNODES[60]));
              monHFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[20]));
              monMFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[21]));
              monHTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[22]));
              monMTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[23]));
              mTueEnabled = Boolean.parseBoolean(XMLFunctions.getValue(el, CONFIGNODES[61]));
              tueHFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[24]));
              tueMFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[25]));
              tueHTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[26]));
              tueMTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[27]));
              mWedEnabled = Boolean.parseBoolean(XMLFunctions.getValue(el, CONFIGNODES[62]));
              wedHFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[28]));
              wedMFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[29]));
              wedHTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[30]));
              wedMTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[31]));
              mThuEnabled = Boolean.parseBoolean(XMLFunctions.getValue(el, CONFIGNODES[63]));
              thuHFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[32]));
              thuMFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[33]));
              thuHTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[34]));
              thuMTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[35]));
              mFriEnabled = Boolean.parseBoolean(XMLFunctions.getValue(el, CONFIGNODES[64]));
              friHFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[36]));
              friMFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[37]));
              friHTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[38]));
              friMTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[39]));
              mSatEnabled = Boolean.parseBoolean(XMLFunctions.getValue(el, CONFIGNODES[65]));
              satHFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[40]));
              satMFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[41]));
              satHTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[42]));
              satMTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[43]));
              mSunEnabled = Boolean.parseBoolean(XMLFunctions.getValue(el, CONFIGNODES[66]));
              sunHFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[44]));
              sunMFrom = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[45]));
              sunHTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[46]));
              sunMTo = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[47]));
          }


          value = XMLFunctions.getValue(el, CONFIGNODES[48]);
          if(null != value && 0 < value.length()) {
              mAutomaticFit = 0;
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[49]);
          if(null != value && 0 < value.length()) {
              mMultiTouchColumn = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[50]);
          if(null != value && 0 < value.length()) {
              mMultiTouchApartment = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[51]);
          if(null != value && 0 < value.length()) {
              // Trimmed as in the byte parser, and set to an empty string when absent, so the
              // field is non-null after this method.
              mWelcomeMessage1 = value.trim();
          } else {
              mWelcomeMessage1 = new String("");
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[52]);
          if(null != value && 0 < value.length()) {
              mVocalSynthesis = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[53]);
          if(null != value && 0 < value.length()) {
              mSwitchboard = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[55]);
          if(null != value && 0 < value.length()) {
              mTimeZoneStr = value.trim();
          } else {
              mTimeZoneStr = new String("");
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[56]);
          if(null != value && 0 < value.length()) {
              // Date values are taken as written, with no BCD step or range check; the year stays
              // as its offset from 2000, as toXML wrote it.
              mDateDay = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[57]);
          if(null != value && 0 < value.length()) {
              mDateMonth = Integer.parseInt(XMLFunctions.getValue(el, CONFIGNODES[57]));
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[58]);
          if(null != value && 0 < value.length()) {
              mDateYear = Integer.parseInt(value);
          }
          value = XMLFunctions.getValue(el, CONFIGNODES[59]);
          if(null != value && 0 < value.length()) {
              mWelcomeMessage2 = value.trim();
          } else {
              mWelcomeMessage2 = new String("");
          }
      }
  }


}
