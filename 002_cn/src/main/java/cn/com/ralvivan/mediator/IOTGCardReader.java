package cn.com.ralvivan.mediator;

/**
 * OTG接口，依靠此接口可以读取到SIM卡，T卡信息。
 */
public interface IOTGCardReader {

	/**
	 * 获取SDK库安装路径
	 */
	public String getApplicationPath();

	/**
	 * 获取设备串口
	 */
	public String getSerialNumber();

	/**
	 * 设置服务端地址
	 * 
	 * @param serverAddress
	 */
	public void setServerAddress(String serverAddress);

	/**
	 * 设置服务端端口号
	 * 
	 * @param port
	 */
	public void setServerPort(int port);

	/**
	 * 获取服务端端口号
	 * 
	 * @return 端口号
	 */
	public int getServerPort();

	/**
	 * 获取服务端地址
	 * 
	 * @return 地址
	 */
	public String getServerAddress();

	/**
	 * 通过OTG口的方式（需要第三方设备）获取SIM卡信息
	 * 
	 * @return true 注册成功 ，false 注册失败
	 */
	public boolean registerOTGCard();

	/**
	 * 主动读卡动作。
	 */
	public void readCard();

	/**
	 * 获取SIM卡信息
	 */
	public String getCardInfo();

	/**
	 * 同步读卡方法
	 */
	public String readCard_Sync();

	/**
	 * 设置密码
	 * 
	 * @param pwd
	 */
	public void setKey(String pwd);

	/**
	 * 获取 sim Iccid 接口回调
	 * 
	 * @param buffer
	 */
	public int readSimICCID(byte[] buffer);

	/**
	 * 写入SIM卡
	 * 
	 * @param ICCID
	 * @param IMSI
	 * @return true 写入成功，false 写入失败
	 */
	public boolean writeSimCard(String ICCID, String IMSI);

	/**
	 * 传送卡
	 * 
	 * @param apdu_Cmd
	 */
	public String TransmitCard(String apdu_Cmd);

	/**
	 * 初始化SIM卡
	 * 
	 * @return true 初始化成功 false 初始化失败
	 */
	public boolean SimInit();

	/**
	 * 关闭时调用的方法，用于关闭一些占用资源的对象
	 */
	public void OnDestroy();

}
