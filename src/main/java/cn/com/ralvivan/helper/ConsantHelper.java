/*
 * Holds constants shared across the code: log tag strings, integer status codes and a version
 * string. The class is final and has only static fields.
 */
package cn.com.ralvivan.helper;

public final class ConsantHelper {

	/**
	 * These tags are the first argument to Log.e and SenterLog.error in the Bluetooth classes.
	 */
	public static final String CARD_LOG = "SENTER.NFC_CARD_LOG";
	public static final String STAGE_LOG = "SENTER.STAGE_LOG";
	public static final String DEVICE_LOG = "SENTER.DEVICE_LOG";

	/**
	 * 网络异常
	 */
	public final static int SERVER_CANNOT_CONNECT = 90000001;
	public final static int READ_CARD_START = 10000001;
	public final static int READ_CARD_PROGRESS = 20000002;
	public final static int READ_CARD_SUCCESS = 30000003;
	public final static int READ_CARD_RESULT = 30000004;
	public final static int READ_PHOTO_SUCESS = 40000004;
	public final static int READ_CARD_FAILED = 90000009;
	public final static int READ_CARD_WARNING = 90000008;

	public final static String VERSION = "V1.0 A_150820";

}
