/*
 * Holds the integer codes for form element types as compile-time constants, so they are read
 * statically and INSTANCE carries no state. The codes run from 1 to 53 but are not contiguous, so
 * a code cannot be checked by range alone.
 */
package com.evnevia.iformdomainsdk.domain.repository.element;

public final class ElementType {

    /**
     * The only instance, since the constructor is private; all codes are static, so reading them
     * never needs it.
     */
    public static final ElementType INSTANCE = new ElementType();

    /**
     * Codes are plain ints, so any int compiles where a type code is expected; compare against
     * these names rather than raw numbers.
     */
    public static final int TEXT = 1;
    public static final int NUMBER = 2;
    public static final int DATE = 3;
    public static final int TIME = 4;
    public static final int TIMESTAMP = 5;
    public static final int TOGGLE = 6;
    public static final int SELECT = 7;
    public static final int PICK_LIST = 8;
    public static final int MULTI_SELECT = 9;
    public static final int RANGE = 10;
    public static final int IMAGE = 11;
    public static final int SIGNATURE = 12;
    public static final int SOUND = 13;
    public static final int LATLON = 14;
    public static final int QRCODE = 15;
    public static final int LABEL = 16;
    public static final int DIVIDER = 17;
    public static final int PAGE = 18;
    public static final int TEXTAREA = 19;
    public static final int PHONE = 20;
    public static final int SSN = 21;
    public static final int EMAIL = 22;
    public static final int ZIP = 23;
    public static final int ASSIGN_TO = 24;
    public static final int UNIQUE_ID = 25;
    public static final int BARCODE = 26;
    public static final int PAYLEAP = 27;
    public static final int DRAWING = 28;
    public static final int VISIBLE_TAG = 29;
    public static final int LINEA_PRO_MS = 30;
    public static final int RFID = 31;
    public static final int ATTACHMENT = 32;
    public static final int READONLY_VALUE = 33;
    public static final int IDBLUE_SIM = 34;
    public static final int IMAGE_LABEL = 35;
    public static final int IMAGE_SELECT = 36;
    public static final int LOCATION = 37;
    public static final int SOCKET_SCANNER = 38;
    public static final int LINEA_PRO = 39;
    /**
     * Numbering jumps from 39 to 41; 42, 43 and 51 are also not defined below.
     */
    public static final int THERM_PROBE = 41;
    public static final int MAP = 44;
    public static final int THIRD_PARTY = 45;
    public static final int COUNTER = 46;
    public static final int TIMER = 47;
    public static final int STINGRAY = 48;
    public static final int FILE_UPLOAD = 49;
    public static final int LOOKUP = 50;
    public static final int MULTI_PHOTO = 52;
    public static final int HTTP_REQ = 53;

    private ElementType() {
        //prevent external initialization
    }
}
