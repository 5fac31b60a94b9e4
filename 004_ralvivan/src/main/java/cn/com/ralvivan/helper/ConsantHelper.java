/*
 * Holds constants shared by the Bluetooth and card-reading code: three log tags, integer status
 * codes for server connection and card-read events, and a version string; the class is final and
 * has no instance members.
 */
package cn.com.ralvivan.helper;

/**
 * 放置各种常量信息<br>
 * 版本号：V1.0<br>
 */
public final class ConsantHelper {
    public static final String CARD_LOG = "SENTER.NFC_CARD_LOG";
    public static final String STAGE_LOG = "SENTER.STAGE_LOG";
    public static final String DEVICE_LOG = "SENTER.DEVICE_LOG";


    /**
     * Each status code is a distinct plain int, and nothing here ties one code to another.
     */
    public static final int SERVER_CANNOT_CONNECT = 90000001;

    public static final int READ_CARD_START = 10000001;
    public static final int READ_CARD_PROGRESS = 20000002;
    public static final int READ_CARD_SUCCESS = 30000003;
    public static final int READ_CARD_RESULT = 30000004;
    public static final int READ_PHOTO_SUCESS = 40000004;
    public static final int READ_CARD_FAILED = 90000009;
    public static final int READ_CARD_WARNING = 90000008;

    public static final String VERSION = "V1.0 A_150727";


}
