package cn.com.ralvivan.mediator;

import android.content.Intent;

/**
 * NFC reader contract. Unlike the Bluetooth and OTG readers there is no register call: reads are
 * driven by Intents passed to readCardWithIntent or readCardWithIntent_Sync, and isNFC tells which
 * Intents qualify.
 */
public interface INFCardReader {

	/**
	 * 添加NFC监听
	 */
	public boolean EnableSystemNFCMessage();

	/**
	 * 禁止NFC服务
	 */
	public void DisableSystemNFCMessage();

	/**
	 * 使用Intent 到来时，传入此函数
	 *
	 * @param intent
	 */
	public void readCardWithIntent(Intent intent);

	/**
	 * 获取安装路径
	 */
	public String getApplicationPath();

	/**
	 * 设置服务端地址
	 *
	 * @param serverAddress
	 */
	public void setServerAddress(String serverAddress);

	/**
	 * 设置服务端端口
	 *
	 * @param serverPort
	 */
	public void setServerPort(int serverPort);

	/**
	 * 获取服务端端口
	 */
	public int getServerPort();

	/**
	 * 获取服务端地址
	 */
	public String getServerAddress();

	/**
	 * 获取卡信息
	 */
	public String getCardInfo();

	/**
	 * 同步方法
	 *
	 * @param intent
	 */
	public String readCardWithIntent_Sync(Intent intent);

	/**
	 * 设置读取内容的密码
	 *
	 * @param pwd
	 */
	public void setKey(String pwd);

	/**
	 * 判断Intent是否为NFC事件
	 *
	 * @param intent
	 */
	public boolean isNFC(Intent intent);

	/**
	 * 切换程序时调用，关闭部分占用对象
	 */
	public void OnDestroy();
}
