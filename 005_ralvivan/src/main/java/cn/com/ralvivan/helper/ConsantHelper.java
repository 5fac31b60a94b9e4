/*
 * Holds shared constants: log tags that the Bluetooth code passes to DeviceLog, integer status
 * codes for card reading and server connection, and a version string. The class is final and has
 * only static members.
 */
package cn.com.ralvivan.helper;

public final class ConsantHelper {
	/**
	 * 日志标签
	 */
	public static final String CARD_LOG = "SENTER.NFC_CARD_LOG";
	public static final String STAGE_LOG = "SENTER.STAGE_LOG";
	public static final String DEVICE_LOG = "SENTER.DEVICE_LOG";
	/**
	 * 应用客户端状态码
	 */
	
    //服务器无法连接
	public static final int SERVER_CANNOT_CONNECT =90000001;

    /** 开始 */
    public static final int READ_CARD_START =10000001;
    /** 读卡中 */
    public static final int READ_CARD_PROGRESS =20000002;
    /** 读卡成功 */
    public static final int READ_CARD_SUCCESS =30000003;
    /** 读卡结果返回 */
    public static final int READ_CARD_RESULT =30000004;
    /** 读照片成功 */
    public static final int READ_PHOTO_SUCESS =40000004;
    /** 读卡失败 */
    public static final int READ_CARD_FAILED =90000009;
    /** 读卡警告 */
    public static final int READ_CARD_WARNING =90000008;
	public static final String VERSION = "1";
}
