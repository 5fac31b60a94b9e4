/*
 * Wraps the OTG card-reader implementation chosen by SdkLoader. The constructor builds it by
 * reflection with the caller's Handler and Context, and every interface method forwards to it. The
 * server address and port setters also pass their value to a private SdkUpdateLauncher, which
 * receives the Context at construction. The getters read only the implementation. registerOTGCard
 * is the only synchronized method, so concurrent registrations run one at a time while other calls
 * take no lock.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;

public final class OTGCardReader implements IOTGCardReader {
	/**
	 * Stays null if any caught reflection exception occurs; every forwarding call then throws
	 * NullPointerException.
	 */
	private IOTGCardReader impl;
	private final SdkUpdateLauncher sdkLauncher=new SdkUpdateLauncher();

	@SuppressWarnings("unchecked")
	public OTGCardReader(Handler handler, Context context) {
		Class<IOTGCardReader> clazz = (Class<IOTGCardReader>) SdkLoader
				.getInstance().findImplementation(context, IOTGCardReader.class);
		try {
			// Requires a public (Handler, Context) constructor on the found class;
			// InvocationTargetException carries whatever that constructor threw.
			impl = clazz.getConstructor(Handler.class, Context.class)
					.newInstance(handler, context);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		// Reached even when construction failed.
		sdkLauncher.setContext(context);
	}
	/**
	 * 通过OTG口的方式（需要第三方设备）获取SIM卡信息
	 * @return true 注册成功 ，false 注册失败
	 */
	@Override
	public synchronized boolean registerOTGCard()
	{
		return impl.registerOTGCard();
	}
	/**
	 * 主动读卡动作。
	 */
	@Override
	public void readCard()
	{
		impl.readCard();
	}
	/**
	 * 获取安装路径
	 */
	@Override
	public String getApplicationPath()
	{
		return impl.getApplicationPath();
	}
	/**
	 * 获取SIM卡信息
	 */
	@Override
	public String getCardInfo() {
		return impl.getCardInfo();
	}

	/**
	 * 获取服务端端口
	 */
	@Override
	public int getServerPort()
	{
		return impl.getServerPort();
	}
	/**
	 * 设置服务端端口号
	 * @param port
	 */
	@Override
	public  void setServerPort(int port)
	{
		impl.setServerPort(port);
		// Delegate before launcher; if the delegate throws, the launcher keeps its old port.
		sdkLauncher.setServerPort(port);
	}
	/**
	 * 获取服务端地址
	 */
	@Override
	public String getServerAddress()
	{
		return impl.getServerAddress();
	}
	/**
	 * 设置服务端地址
	 * @param serverAddress
	 */
	@Override
	public void setServerAddress(String serverAddress)
	{
		impl.setServerAddress(serverAddress);
		// Same order as setServerPort, so the launcher keeps its old address if the delegate
		// throws.
		sdkLauncher.setServerAddress(serverAddress);
	}
	/**
	 * 同步读卡方法
	 */
	@Override
	public String readCard_Sync()
	{
		return impl.readCard_Sync();
	}
	/**
	 * 设置密码
	 * @param pwd
	 */
	@Override
	public void setKey(String pwd)
	{
		impl.setKey(pwd);
	}
	/**
	 * 获取 sim Iccid 接口回调
	 * 
	 * @param ICCID
	 */
	@Override
	public int readSimICCID(byte[] ICCID) {
		// The caller's buffer goes to the delegate unchanged, and the int result comes back as is.
		return impl.readSimICCID(ICCID);
	}

	/**
	 * 写入SIM卡
	 * 
	 * @param ICCID
	 * @param IMSI
	 */
	@Override
	public boolean writeSimCard(String ICCID, String IMSI) {
		return impl.writeSimCard(ICCID, IMSI);
	}

	/**
	 * 传送卡
	 * 
	 * @param apdu_Cmd
	 */
	@Override
	public String TransmitCard(String apdu_Cmd) {
		return impl.TransmitCard(apdu_Cmd);
	}

	/**
	 * 初始化SIM卡
	 */
	@Override
	public boolean SimInit() {
		return impl.SimInit();
	}

	/**
	 * 获取设备串口
	 */
	@Override
	public String getSerialNumber() {
		return impl.getSerialNumber();
	}

	@Override
	public void OnDestroy() {
		impl.OnDestroy();
	}

	/**
	 * Same three constants as NFCardReader.READER_STATUS, but a separate type, so its values are
	 * not interchangeable with that enum's.
	 */
	public enum READER_STATUS {
		READ_START, READ_SUCCESS, READ_FAILED
	}

}
