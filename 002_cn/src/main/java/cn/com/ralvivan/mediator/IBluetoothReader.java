package cn.com.ralvivan.mediator;

/**
 * 用于读取蓝牙发卡器中读出来的卡信息
 */
public interface IBluetoothReader {

	/**
	 * 注册蓝牙发卡器
	 * @param bleAddress 蓝牙发卡器地址
	 * @return true 注册成功 ，false 注册失败。
	 */
	public boolean registerBlueCard(String bleAddress);
	/**
	 * 读取卡信息
	 */
	public void readCard();

	/**
	 * 同步读取卡
	 */
	public String readCard_Sync();

	/**
	 * 获取卡信息
	 */
	public String getCardInfo();
	/**
	 * 卸载蓝牙发卡器
	 */
	public boolean unRegisterBlueCard();
	/**
	 * 获取应用程序路径
	 */
	public String getApplicationPath();
	/**
	 * 获取服务器端端口
	 */
	public int getServerPort();

	/**
	 * Sets the server port. BluetoothReader passes the value both to the loaded implementation and
	 * to its SdkUpdateLauncher, so one change here reaches both; no range check is made at this
	 * level.
	 */
	public  void setServerPort(int port);
	/**
	 * 获取服务端IP地址
	 */
	public String getServerAddress();
	/**
	 * 设置服务端IP地址
	 * @param serverAddress 服务端地址
	 */
	public void setServerAddress(String serverAddress);
	/**
	 * 代表蓝牙连接是否处于连接状态
	 * @return 当前蓝牙连接状态
	 */
	public boolean isConnected();
	/**
	 * 设置读取sim卡密码
	 * @param pwd 密码
	 */
	public void setKey(String pwd);
	/**
	 * 获取 sim Iccid 接口回调
	 */
	public int readSimICCID(byte[] ICCID);
	/**
	 * 写入sim卡
	 * @param ICCID 卡写入时ICCID
	 * @param IMSI 卡写入时IMSI
	 * @return 写入是否成功
	 */
	public boolean writeSimCard(String ICCID,String IMSI);
	/**
	 * 传送卡
	 * @param APDU_Cmd 需要传送的APDU命令
	 * @return 返回卡返回结果
	 */
	public String TransmitCard(String APDU_Cmd);
	/**
	 * 初始化SIM
	 * @return 初始化是否成功
	 */
	public boolean SimInit();
	/**
	 * 获取串口号
	 * @return 串口号
	 */
	public String getSerialNumber();
	/**
	 * 关闭时调用，用于关闭一些占用对象。
	 */
	public void OnDestroy();
}
