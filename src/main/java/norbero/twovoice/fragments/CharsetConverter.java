package norbero.twovoice.fragments;

import android.util.Log;
import android.util.SparseArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Converts text to and from a one-byte-per-character voice charset, using one Unicode-to-byte
 * table for both directions.
 */
public class CharsetConverter {
	/**
	 * Decode returns this code point for any byte with no table entry. The table also maps it to
	 * INVALID_CHAR, so '∎' encodes to 0xFF and 0xFF decodes back to '∎'.
	 */
	private static final int INVALID_CODE = 8718; // '∎'
	/**
	 * Encode writes this byte for any code point missing from the table, such as '$' (36), which
	 * has no entry.
	 */
	private static final Short INVALID_CHAR = (short) 0xFF;

	// Map from Unicode to Voice character
	private static final SparseArray<Short> m_Uni2VoiceCharMap = new SparseArray<Short>();
	static {
		// Alfabeto
		m_Uni2VoiceCharMap.append(1488, (short) 0xC0); 	// א - Hebrew א
		m_Uni2VoiceCharMap.append(1489, (short) 0xC1); 	// ב - Hebrew ב
		m_Uni2VoiceCharMap.append(1490, (short) 0xC2); 	// ג - Hebrew ג
		m_Uni2VoiceCharMap.append(1491, (short) 0xC3); 	// ד - Hebrew ד
		m_Uni2VoiceCharMap.append(1492, (short) 0xC4); 	// ה - Hebrew ה
		m_Uni2VoiceCharMap.append(1493, (short) 0xC5); 	// ו - Hebrew ו
		m_Uni2VoiceCharMap.append(1494, (short) 0xC6); 	// ז - Hebrew ז
		m_Uni2VoiceCharMap.append(1495, (short) 0xC7); 	// ח - Hebrew ח
		m_Uni2VoiceCharMap.append(1496, (short) 0xC8); 	// ט - Hebrew ט
		m_Uni2VoiceCharMap.append(1497, (short) 0xC9); 	// י - Hebrew י
		m_Uni2VoiceCharMap.append(1498, (short) 0xCA); 	// ך - Hebrew ך
		m_Uni2VoiceCharMap.append(1499, (short) 0xCB); 	// כ - Hebrew כ
		m_Uni2VoiceCharMap.append(1500, (short) 0xCC); 	// ל - Hebrew ל
		m_Uni2VoiceCharMap.append(1501, (short) 0xCD); 	// ם - Hebrew ם
		m_Uni2VoiceCharMap.append(1502, (short) 0xCE); 	// מ - Hebrew מ
		m_Uni2VoiceCharMap.append(1503, (short) 0xCF); 	// ן - Hebrew ן
		m_Uni2VoiceCharMap.append(1504, (short) 0xD0); 	// נ - Hebrew נ
		m_Uni2VoiceCharMap.append(1505, (short) 0xD1); 	// ס - Hebrew ס
		m_Uni2VoiceCharMap.append(1506, (short) 0xD2); 	// ע - Hebrew ע
		m_Uni2VoiceCharMap.append(1507, (short) 0xD3); 	// ף - Hebrew ף
		m_Uni2VoiceCharMap.append(1508, (short) 0xD4); 	// פ - Hebrew פ
		m_Uni2VoiceCharMap.append(1509, (short) 0xD5); 	// ץ - Hebrew ץ
		m_Uni2VoiceCharMap.append(1510, (short) 0xD6); 	// צ - Hebrew צ
		m_Uni2VoiceCharMap.append(1511, (short) 0xD7); 	// ק - Hebrew ק
		m_Uni2VoiceCharMap.append(1512, (short) 0xD8); 	// ר - Hebrew ר
		m_Uni2VoiceCharMap.append(1513, (short) 0xD9); 	// ש - Hebrew ש
		m_Uni2VoiceCharMap.append(1514, (short) 0xDA); 	// ת - Hebrew ת
		// Altri caratteri
		m_Uni2VoiceCharMap.append(1025, (short) 0xA2); 	// Ё - Russian Jo
		// This key is lower than the last Hebrew one, so append falls back to a sorted insert. The
		// table therefore stays ordered by key whatever the order of these lines, and appending an
		// existing key replaces its value.
		m_Uni2VoiceCharMap.append(1040, (short) 0x80); 	// А - Russian A
		m_Uni2VoiceCharMap.append(1041, (short) 0xA0); 	// Б - Russian B
		m_Uni2VoiceCharMap.append(1042, (short) 0x82); 	// В - Russian V
		m_Uni2VoiceCharMap.append(1043, (short) 0xA1); 	// Г - Russian G
		m_Uni2VoiceCharMap.append(1044, (short) 0xE0); 	// Д - Russian D
		m_Uni2VoiceCharMap.append(1045, (short) 0x83); 	// Е - Russian E
		m_Uni2VoiceCharMap.append(1046, (short) 0xA3); 	// Ж - Russian Zh
		m_Uni2VoiceCharMap.append(1047, (short) 0xA4); 	// З - Russian Z
		m_Uni2VoiceCharMap.append(1048, (short) 0xA5); 	// И - Russian I
		m_Uni2VoiceCharMap.append(1049, (short) 0xA6); 	// Й - Russian short I
		m_Uni2VoiceCharMap.append(1050, (short) 0x84); 	// К - Russian K
		m_Uni2VoiceCharMap.append(1051, (short) 0xA7); 	// Л - Russian L
		m_Uni2VoiceCharMap.append(1052, (short) 0x85); 	// М - Russian M
		m_Uni2VoiceCharMap.append(1053, (short) 0x86); 	// Н - Russian N
		m_Uni2VoiceCharMap.append(1054, (short) 0x87); 	// О - Russian O
		m_Uni2VoiceCharMap.append(1055, (short) 0xA8); 	// П - Russian P
		m_Uni2VoiceCharMap.append(1056, (short) 0x88); 	// Р - Russian R
		m_Uni2VoiceCharMap.append(1057, (short) 0x89); 	// С - Russian S
		m_Uni2VoiceCharMap.append(1058, (short) 0x8A); 	// Т - Russian T
		m_Uni2VoiceCharMap.append(1059, (short) 0xA9); 	// У - Russian U
		m_Uni2VoiceCharMap.append(1060, (short) 0xAA); 	// Ф - Russian F
		m_Uni2VoiceCharMap.append(1061, (short) 0x8B); 	// Х - Russian H
		m_Uni2VoiceCharMap.append(1062, (short) 0xE1); 	// Ц - Russian C
		m_Uni2VoiceCharMap.append(1063, (short) 0xAB); 	// Ч - Russian Ch
		m_Uni2VoiceCharMap.append(1064, (short) 0xAC); 	// Ш - Russian Sh
		m_Uni2VoiceCharMap.append(1065, (short) 0xE2); 	// Щ - Russian Shh
		m_Uni2VoiceCharMap.append(1066, (short) 0xAD); 	// Ъ - Russian hard sign
		m_Uni2VoiceCharMap.append(1067, (short) 0xAE); 	// Ы - Russian Y
		m_Uni2VoiceCharMap.append(1068, (short) 0x8C); 	// Ь - Russian soft sign
		m_Uni2VoiceCharMap.append(1069, (short) 0xAF); 	// Э - Russian E
		m_Uni2VoiceCharMap.append(1070, (short) 0xB0); 	// Ю - Russian Yu
		m_Uni2VoiceCharMap.append(1071, (short) 0xB1); 	// Я - Russian Ja
		// ASCII
		m_Uni2VoiceCharMap.append(32, (short) 0x20); 	// Space
		// Most printable ASCII maps to itself, but not all of it; see the bracket and underline
		// entries below.
		m_Uni2VoiceCharMap.append(33, (short) 0x21); 	// ! - Exclamation mark
		m_Uni2VoiceCharMap.append(34, (short) 0x22); 	// " - Quotation mark
		m_Uni2VoiceCharMap.append(35, (short) 0x23); 	// # - Number sign
		m_Uni2VoiceCharMap.append(37, (short) 0x25); 	// % - Percent
		m_Uni2VoiceCharMap.append(38, (short) 0x26); 	// & - Ampersand
		m_Uni2VoiceCharMap.append(39, (short) 0x27); 	// ' - Apostrophe
		m_Uni2VoiceCharMap.append(40, (short) 0x28); 	// ( - Left parentheses
		m_Uni2VoiceCharMap.append(41, (short) 0x29); 	// ) - Right parentheses
		m_Uni2VoiceCharMap.append(42, (short) 0x2A); 	// * - Asterisk
		m_Uni2VoiceCharMap.append(43, (short) 0x2B);	// + - Plus
		m_Uni2VoiceCharMap.append(44, (short) 0x2C); 	// ,
		m_Uni2VoiceCharMap.append(45, (short) 0x2D);	// - - Hiphen
		m_Uni2VoiceCharMap.append(46, (short) 0x2E); 	// .
		m_Uni2VoiceCharMap.append(47, (short) 0x2F);	// /
		m_Uni2VoiceCharMap.append(48, (short) 48); 		// 0
		m_Uni2VoiceCharMap.append(49, (short) 49); 		// 1
		m_Uni2VoiceCharMap.append(50, (short) 50); 		// 2
		m_Uni2VoiceCharMap.append(51, (short) 51); 		// 3
		m_Uni2VoiceCharMap.append(52, (short) 52); 		// 4
		m_Uni2VoiceCharMap.append(53, (short) 53); 		// 5
		m_Uni2VoiceCharMap.append(54, (short) 54); 		// 6
		m_Uni2VoiceCharMap.append(55, (short) 55); 		// 7
		m_Uni2VoiceCharMap.append(56, (short) 56); 		// 8
		m_Uni2VoiceCharMap.append(57, (short) 57); 		// 9
		m_Uni2VoiceCharMap.append(58, (short) 0x3A	); 	// : - Colon
		m_Uni2VoiceCharMap.append(59, (short) 0x3B	); 	// ; - Semicolon
		m_Uni2VoiceCharMap.append(60, (short) 0x3C	); 	// < - Less-than sign
		m_Uni2VoiceCharMap.append(61, (short) 0x3D	); 	// =
		m_Uni2VoiceCharMap.append(62, (short) 0x3E	); 	// > - Greater-than sign
		m_Uni2VoiceCharMap.append(63, (short) 0x3F	); 	// ? - Question mark
		m_Uni2VoiceCharMap.append(64, (short) 64	); 	// @ - At
		m_Uni2VoiceCharMap.append(65, (short) 0x41	); 	// A - Capital letters
		m_Uni2VoiceCharMap.append(66, (short) 0x42	); 	// B
		m_Uni2VoiceCharMap.append(67, (short) 0x43	); 	// C
		m_Uni2VoiceCharMap.append(68, (short) 0x44	); 	// D
		m_Uni2VoiceCharMap.append(69, (short) 0x45	); 	// E
		m_Uni2VoiceCharMap.append(70, (short) 0x46	); 	// F
		m_Uni2VoiceCharMap.append(71, (short) 0x47	); 	// G
		m_Uni2VoiceCharMap.append(72, (short) 0x48	); 	// H
		m_Uni2VoiceCharMap.append(73, (short) 0x49	); 	// I
		m_Uni2VoiceCharMap.append(74, (short) 0x4A	); 	// J
		m_Uni2VoiceCharMap.append(75, (short) 0x4B	); 	// K
		m_Uni2VoiceCharMap.append(76, (short) 0x4C	); 	// L
		m_Uni2VoiceCharMap.append(77, (short) 0x4D	); 	// M
		m_Uni2VoiceCharMap.append(78, (short) 0x4E	); 	// N
		m_Uni2VoiceCharMap.append(79, (short) 0x4F	); 	// O
		m_Uni2VoiceCharMap.append(80, (short) 0x50	); 	// P
		m_Uni2VoiceCharMap.append(81, (short) 0x51	); 	// Q
		m_Uni2VoiceCharMap.append(82, (short) 0x52	); 	// R
		m_Uni2VoiceCharMap.append(83, (short) 0x53	); 	// S
		m_Uni2VoiceCharMap.append(84, (short) 0x54	); 	// T
		m_Uni2VoiceCharMap.append(85, (short) 0x55	); 	// U
		m_Uni2VoiceCharMap.append(86, (short) 0x56	); 	// V
		m_Uni2VoiceCharMap.append(87, (short) 0x57	); 	// W
		m_Uni2VoiceCharMap.append(88, (short) 0x58	); 	// X
		m_Uni2VoiceCharMap.append(89, (short) 0x59	); 	// Y
		m_Uni2VoiceCharMap.append(90, (short) 0x5A	); 	// Z
		m_Uni2VoiceCharMap.append(94, (short) 94	); 	// ^ - Circumflex accent
		m_Uni2VoiceCharMap.append(97, (short) 0x61	); 	// a - Small letters
		m_Uni2VoiceCharMap.append(98, (short) 0x62	); 	// b
		m_Uni2VoiceCharMap.append(99, (short) 0x63	); 	// c
		m_Uni2VoiceCharMap.append(100, (short) 0x64); 	// d
		m_Uni2VoiceCharMap.append(101, (short) 0x65); 	// e
		m_Uni2VoiceCharMap.append(102, (short) 0x66); 	// f
		m_Uni2VoiceCharMap.append(103, (short) 0x67); 	// g
		m_Uni2VoiceCharMap.append(104, (short) 0x68); 	// h
		m_Uni2VoiceCharMap.append(105, (short) 0x69); 	// i
		m_Uni2VoiceCharMap.append(106, (short) 0x6A); 	// j
		m_Uni2VoiceCharMap.append(107, (short) 0x6B); 	// k
		m_Uni2VoiceCharMap.append(108, (short) 0x6C); 	// l
		m_Uni2VoiceCharMap.append(109, (short) 0x6D); 	// m
		m_Uni2VoiceCharMap.append(110, (short) 0x6E); 	// n
		m_Uni2VoiceCharMap.append(111, (short) 0x6F); 	// o
		m_Uni2VoiceCharMap.append(112, (short) 0x70); 	// p
		m_Uni2VoiceCharMap.append(113, (short) 113	); 	// q
		m_Uni2VoiceCharMap.append(114, (short) 114	); 	// r
		m_Uni2VoiceCharMap.append(115, (short) 115	); 	// s
		m_Uni2VoiceCharMap.append(116, (short) 116	); 	// t
		m_Uni2VoiceCharMap.append(117, (short) 117	); 	// u
		m_Uni2VoiceCharMap.append(118, (short) 118	); 	// v
		m_Uni2VoiceCharMap.append(119, (short) 119	); 	// w
		m_Uni2VoiceCharMap.append(120, (short) 120	); 	// x
		m_Uni2VoiceCharMap.append(121, (short) 121	); 	// y
		m_Uni2VoiceCharMap.append(122, (short) 122	); 	// z
		// Braces, backslash and brackets sit at shifted codes. For example, '{' encodes to 0x5B,
		// and decoding 0x5B gives '{', not '['.
		m_Uni2VoiceCharMap.append(123, (short) 91	); 	// { - Left brace
		m_Uni2VoiceCharMap.append(125, (short) 92	); 	// } - Right brace
		m_Uni2VoiceCharMap.append(92, (short) 93	); 	// '\' - backslash
		m_Uni2VoiceCharMap.append(91, (short) 95	); 	// [ - left square brackets
		m_Uni2VoiceCharMap.append(93, (short) 96	); 	// ] - right square brackets
		// 0xFE is used only for '_'. Byte values must stay unique, because decode returns the
		// lowest key that has a given value.
		m_Uni2VoiceCharMap.append(95, (short) 0xFE	); 	// _ - Underline
		// Lingue europee
		m_Uni2VoiceCharMap.append(558, (short) 0x81 ); 	// Ȯ - Dot above
		m_Uni2VoiceCharMap.append(262, (short) 0x8D	); 	// Ć - C acute
		m_Uni2VoiceCharMap.append(379, (short) 0x9F	); 	// Ż - Z dot above
		m_Uni2VoiceCharMap.append(205, (short) 0xB2	); 	// Í - Í - I acute
		m_Uni2VoiceCharMap.append(304, (short) 0xB3	); 	// İ - İ - I dot above
		m_Uni2VoiceCharMap.append(211, (short) 0xB4	); 	// Ó - Ó - O acute
		m_Uni2VoiceCharMap.append(214, (short) 0xB5	); 	// Ö - Ö - O dieresis
		m_Uni2VoiceCharMap.append(332, (short) 0xB6	); 	// Ō - Ō - Long O
		m_Uni2VoiceCharMap.append(334, (short) 0xB7	); 	// Ŏ - Ŏ - Short O
		m_Uni2VoiceCharMap.append(490, (short) 0xB8	); 	// Ǫ - O ogonek
		m_Uni2VoiceCharMap.append(218, (short) 0xB9	); 	// Ú - U acute
		m_Uni2VoiceCharMap.append(220, (short) 0xBB	); 	// Ü - U dieresis
		m_Uni2VoiceCharMap.append(362, (short) 0xBC	); 	// Ū - U macron
		m_Uni2VoiceCharMap.append(364, (short) 0xBD	); 	// Ŭ - U breve
		m_Uni2VoiceCharMap.append(370, (short) 0xBF	); 	// Ų - U ogonek
		m_Uni2VoiceCharMap.append(193, (short) 0xDD	); 	// Á - Á - A acute
		m_Uni2VoiceCharMap.append(550, (short) 0xDE	); 	// Ȧ - A dot
		m_Uni2VoiceCharMap.append(196, (short) 0xDF	); 	// Ä - Ä - A dieresis
		m_Uni2VoiceCharMap.append(256, (short) 0xE3	); 	// Ā - A macron
		m_Uni2VoiceCharMap.append(258, (short) 0xE4	); 	// Ă - A breve
		m_Uni2VoiceCharMap.append(260, (short) 0xE5	); 	// Ą - A ogonek
		m_Uni2VoiceCharMap.append(201, (short) 0xE6	); 	// É - É - E acute
		m_Uni2VoiceCharMap.append(278, (short) 0xE7	); 	// Ė - E dot above
		m_Uni2VoiceCharMap.append(203, (short) 0xE8	); 	// Ë - Ë - E dieresis
		m_Uni2VoiceCharMap.append(274, (short) 0xE9	); 	// Ē - E macron
		m_Uni2VoiceCharMap.append(276, (short) 0xEA	); 	// Ĕ - E breve
		m_Uni2VoiceCharMap.append(280, (short) 0xEB	); 	// Ę - E ogonek
		m_Uni2VoiceCharMap.append(207, (short) 0xEC	); 	// Ï - Ï - I dieresis
		m_Uni2VoiceCharMap.append(298, (short) 0xED	); 	// Ī - I macron
		m_Uni2VoiceCharMap.append(300, (short) 0xEE	); 	// Ĭ - I breve
		m_Uni2VoiceCharMap.append(302, (short) 0xEF	); 	// Į - I ogonek
		m_Uni2VoiceCharMap.append(198, (short) 0xF0	); 	// Æ - Ligature AE
		m_Uni2VoiceCharMap.append(199, (short) 0xF2	); 	// Ç - Ç - Cedilla
		m_Uni2VoiceCharMap.append(321, (short) 0xF6	); 	// Ł - L stroke
		m_Uni2VoiceCharMap.append(323, (short) 0xF7	); 	// Ń - N acute
		m_Uni2VoiceCharMap.append(209, (short) 0xF8	); 	// Ñ - Ñ - Tilde
		m_Uni2VoiceCharMap.append(216, (short) 0xF9	); 	// Ø - Ø - Slash
		m_Uni2VoiceCharMap.append(346, (short) 0xFA	); 	// Ś - S acute
		m_Uni2VoiceCharMap.append(376, (short) 0xFD	); 	// Ÿ - Y diaeresis
		// Simboli
		m_Uni2VoiceCharMap.append(8364, (short) 36	); 	// € - Euro
		// 36 (0x24) is taken by '€' above, so decoding 0x24 gives '€'.
		m_Uni2VoiceCharMap.append(8593, (short) 123); 	// ↑
		m_Uni2VoiceCharMap.append(8595, (short) 124); 	// ↓
		m_Uni2VoiceCharMap.append(9086, (short) 125); 	// ⌾
		// Frecce
		m_Uni2VoiceCharMap.append(8594, (short) 126); 	// →
		m_Uni2VoiceCharMap.append(8592, (short) 127); 	// ←
		// Inizio invalid char
		m_Uni2VoiceCharMap.append(INVALID_CODE, INVALID_CHAR); 	// '∎'
	}

	// Restituisce il valore codificato dato il codice Unicode.
	// Restituisce 0xFF (INVALID_CHAR) se non trovato
	private static short valueFromKey(int key) {
		// Unmapped code points, including surrogate halves, get INVALID_CHAR (0xFF).
		short value = m_Uni2VoiceCharMap.get(key, INVALID_CHAR);
		// Keeps the result in 0..255, so the narrowing to byte in encode is the only sign change.
		value &= 0xFF;
		return value;
	}

	// Restituisce il valore Unicode  dato il codice.
	// INVALID_CODE se non trovato.
	private static int keyFromValue(short value) {
		int index;
		// Search the index associated with the value
		for ( index = 0 ; index < m_Uni2VoiceCharMap.size() ; ++index) {
			// value is boxed to Short, and the stored values are Short. If value were widened to
			// int it would box to Integer, and equals would never match.
			if ( m_Uni2VoiceCharMap.valueAt(index).equals(value)) {
				break;
			}
		}
		// index equals size only when the loop found nothing. The scan runs over the table for
		// every decoded byte.
		return index < m_Uni2VoiceCharMap.size() ? m_Uni2VoiceCharMap.keyAt(index) : INVALID_CODE;
	}

	/**
	 * Returns the input as is. Encode sizes its buffer from the returned string, so a change of
	 * length here stays consistent.
	 */
	private static String specialTextTreatmentOut(String inStr) {
		String outStr = inStr;
		return outStr;
	}

	/**
	 * Encode a string in voice format.
	 * Here Unicode characters map to voice characters.
	 * @param text a string to be encoded
	 * @return a ByteBuffer with the string encoded
	 */
	public static ByteBuffer encode(String text) {
		String inStr;
		int c_in;
		int c_out;
		
		inStr = specialTextTreatmentOut(text);
		// One byte per UTF-16 unit. A character outside the BMP produces two 0xFF bytes, and an
		// empty string gives a zero-capacity buffer.
		ByteBuffer outBuff = ByteBuffer.allocate(inStr.length());
		// The finally block runs after the return value is chosen but before the caller gets it.
		// The caller therefore receives the buffer with position 0 and limit equal to capacity.
		// Without the clear, position would sit at the end and no bytes would be readable.
		try {
			String msg = text+" = ";
			// one output byte per UTF-16 char
			for (int i = 0; i < inStr.length(); i++) {
				// At a high surrogate this reads the whole code point (unmapped, so 0xFF), and the
				// next iteration still visits the low surrogate.
				c_in = inStr.codePointAt(i);
				c_out = valueFromKey(c_in);
				// Bytes 0x80..0xFF become negative Java bytes. For example, 0xC0 is stored as -64,
				// and decode masks it back to 192.
				outBuff.put((byte)c_out);
				msg += Integer.toHexString(c_out)+" ";
			}
			Log.v("CharsetConverter.encode", msg);
			return outBuff;
		}
		finally {
			((Buffer) outBuff).clear();
		}
	}


	/**
	 * Reads from index 0 up to length, whatever the buffer's current position. length must not
	 * exceed capacity, or limit throws IllegalArgumentException.
	 */
	public static String decode(ByteBuffer inBuff, int length) {
		// The Buffer casts bind rewind, limit and clear to Buffer's own methods rather than
		// ByteBuffer's covariant overrides. Clear in finally resets position and limit for reuse;
		// the bytes stay in place.
		try {
			int c_in, c_out;
			final StringBuilder outStr = new StringBuilder();
			((Buffer) inBuff).rewind();
			((Buffer) inBuff).limit(length);
			String msg = "";
			while (inBuff.remaining() > 0) {
				// Undoes sign extension. For example, byte -64 becomes 192 (0xC0), which decodes
				// to U+05D0.
				c_in = (int) (inBuff.get() & 0xff);
				msg += Integer.toHexString(c_in)+" ";
				// Every byte yields exactly one code point, so the output has length code points.
				// Unmapped bytes such as 0x00 give INVALID_CODE.
				c_out = keyFromValue((short)c_in);
				outStr.appendCodePoint(c_out);
			}
			Log.v("CharsetConverter.decode", msg+"= "+outStr.toString());
			return outStr.toString();
		} finally {
			((Buffer) inBuff).clear();
		}
	}
	
}
