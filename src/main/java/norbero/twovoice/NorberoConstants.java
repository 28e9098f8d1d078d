/*
 * Shared integer codes and limits: device kinds, physical or logical and single or multi riser
 * modes, main or secondary, audio or video, four firmware generations numbered 0 to 3, text length
 * limits, busy-time choices, two compatibility tables and two string keys.
 */
package norbero.twovoice;

public interface NorberoConstants
{
    public static final int OK          =  1;
    public static final int NO          =  0;

    public static final int NORBERO_NODATA    = -1;
    public static final int NORBERO_TWOVOICE  = 1;
    public static final int NORBERO_ELEKTA    = 2;

    public static final int NORBERO_PHYSICAL      = 0;
    public static final int NORBERO_LOGICAL       = 1;

    public static final int NORBERO_SINGLERISER   = 0;
    public static final int NORBERO_MULTIRISER    = 1;

    public static final int NORBERO_MAIN      = 0;
    public static final int NORBERO_SECONDARY = 1;

    public static final int NORBERO_VIDEO = 1;
    public static final int NORBERO_AUDIO = 0;

    public static final int OLD_FIRMWARE            = 0;
    public static final int NEW_FIRMWARE_XL         = 1;
    public static final int NEW_4DIGITS             = 2;
    public static final int NEW_6DIGITS             = 3;

    public static final int NORBERO_USERNAME_MAXLENGTH                 = 32;
    public static final int NORBERO_PROXIMITYKEY_MAXLENGTH             = 8;
    public static final int NORBERO_WELCOME_MESSAGE1_MAXLENGTH         = 16;
    public static final int NORBERO_WELCOME_MESSAGE1_BUFFERLENGTH      = 32;
    public static final int NORBERO_WELCOME_MESSAGE2_MAXLENGTH         = 16;
    public static final int NORBERO_WELCOME_MESSAGE2_BUFFERLENGTH      = 32;

    /**
     * BUSY_TIME_INDEX_DEFAULT indexes this array, so the default is BUSY_TIMES[3] = 30; valid
     * indices run 0 to 7.
     */
    public static final int[] BUSY_TIMES = {1, 10, 20, 30, 40, 50, 60, 70};
    public static final int BUSY_TIME_INDEX_DEFAULT = 3;

    public static final int WARNING = 2;


    /**
     * Both tables are 4 by 4 and indexed by the firmware codes 0 to 3, row then column; entries
     * are 0, 1 or 2, the same values as NO, OK and WARNING. For example
     * DB_COMPATIBILITY_MATRIX[NEW_4DIGITS][NEW_6DIGITS] is 2.
     */
    public static final int[][] DB_COMPATIBILITY_MATRIX =
    {
        /** ------ OLD FIRMWARE -------- NORBERO_FIRMWARE ------- NEW 4 DIGITS */
        {1, 1, 1, 0}, /** OLD FIRMWARE  **/
        {1, 1, 1, 0}, /** NORBERO_FIRMWARE**/
        {0, 0, 1, 2}, /** NEW 4DIGITS   **/
        {0, 0, 2, 1}  /** NEW 6DIGITS   **/
    };

    /**
     * Stricter than the database table: off the diagonal only the NEW_4DIGITS and NEW_6DIGITS pair
     * is nonzero, so CONF_COMPATIBILITY_MATRIX[OLD_FIRMWARE][NEW_FIRMWARE_XL] is 0 where the
     * database table gives 1.
     */
    public static final int[][] CONF_COMPATIBILITY_MATRIX =
    {
        /** ----- OLD FIRMWARE ------- NORBERO_FIRMWARE ------- NEW 4 DIGITS */
        {1, 0, 0, 0}, /** OLD FIRMWARE  **/
        {0, 1, 0, 0}, /** NORBERO_FIRMWARE**/
        {0, 0, 1, 2}, /** NEW 4DIGITS   **/
        {0, 0, 2, 1}  /** NEW 6DIGITS   **/
    };

    public static final String CONFIGURATION    = "NorberoConstants.CONFIGURATION";
    public static final String FIRMWARE         = "NorberoConstants.FIRMWARE";
}
