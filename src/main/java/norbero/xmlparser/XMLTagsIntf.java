/*
 * Declares string constants for XML element names, attribute names and attribute values. As
 * interface fields they are implicitly public, static and final, and the interface has no methods
 * or state, so any class can use them by name.
 */
package norbero.xmlparser;

public interface XMLTagsIntf {

    String DATABASE = "database";
    String VALUE = "value";

    String CONFIGURATION = "configuration";
    /**
     * Element names held in array order: general settings first, then weekly from/to hour and
     * minute pairs, then date fields and per-day enabled flags. Positions shift if entries are
     * inserted or reordered.
     */
    String CONFIGNODES[] = {"language","password","moduletype","moduleid","secondid","codetype","devicetype","busytime",
            "stoppable","dooropener1","doortype1","dooropener2","doortype2","controlcameras","lcdcontrast","keytones",
            "day","hour","minute","postman","monhfrom","monmfrom","monhto","monmto","tuehfrom","tuemfrom","tuehto","tuemto",
            "wedhfrom","wedmfrom","wedhto","wedmto","thuhfrom","thumfrom","thuhto","thumto","frihfrom","frimfrom","frihto",
            "frimto","sathfrom","satmfrom","sathto","satmto","sunhfrom","sunmfrom","sunhto","sunmto","automaticfit",
            "multitouchcallcolumn","multitouchcallapartment","welcomemessage1","vocalsynthesis","switchboard","timezone",
            "timezonestr","dateday","datemonth","dateyear","welcomemessage2","monenabled","tueenabled","wedenabled","thuenabled",
            "frienabled","satenabled","sunenabled","sixdigit"};

    String USER = "user";
    String USERS = "users";
    /**
     * Four user-level element names, grouped in one array like CONFIGNODES.
     */
    String USERNODES[] = {"username","physiccode","logiccode","dooropencode"};

    // devicemodel attributes
    String DEVMODEL_ATTR = "devicemodel";
    /**
     * Values for the attribute named by DEVMODEL_ATTR.
     */
    String DEVMODEL_2VOICE = "1083/13";
    String DEVMODEL_ELEKTA = "1083/15";

    // firmware attributes
    String DEVFIRMWARE_ATTR = "firmware";
    /**
     * Values for the attribute named by DEVFIRMWARE_ATTR.
     */
    String DEVFIRMWARE_4DIGITS = "4DIGITS";
    String DEVFIRMWARE_4DIGITS_XLANG = "4DIGITS_XLANG";
    String DEVFIRMWARE_6DIGITS_4USED = "6DIGITS_4USED";
    String DEVFIRMWARE_6DIGITS_6USED = "6DIGITS_6USED";

    /**
     * Plural and singular name pairs, like USERS and USER.
     */
    String DOORCODES = "doorcodes";
    String DOORCODE = "doorcode";

    String KEYCODES = "keycodes";
    String KEYCODE = "keycode";
}
