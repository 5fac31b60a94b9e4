/*
 * Wraps a Bluetooth card-reader implementation that SdkLoader picks at run time. The constructor
 * looks up the class for IBluetoothReader and builds it by reflection with the caller's Handler
 * and Context. Every interface method then forwards straight to that instance. The two server
 * setters also copy their value into a private SdkUpdateLauncher, which gets the Context at
 * construction. The launcher and the implementation therefore hold the same address and port,
 * while the getters read only the implementation.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;

/**
 * 用于读取蓝牙发卡器中读出来的卡信息，调用转交给由SDK加载的实现类
 */
public class BluetoothReader implements IBluetoothReader {
	/**
	 * Built by reflection in the constructor; stays null if any of the caught reflection
	 * exceptions occurs, and every forwarding method then throws NullPointerException.
	 */
	private IBluetoothReader impl;
	/**
	 * Created with this object and given the Context at the end of the constructor, before any
	 * setter can reach it.
	 */
	private final SdkUpdateLauncher sdkLauncher=new SdkUpdateLauncher();
	/**
	 * 构造方法，初始化{@link BluetoothReader}参数
	 * @param handler 传给实现类的handler
	 * @param context
	 */
	@SuppressWarnings("unchecked")
	public BluetoothReader(Handler handler,Context context)
	{
		// The found class must have a public (Handler, Context) constructor; otherwise
		// getConstructor throws NoSuchMethodException, which is caught below.
		Class<IBluetoothReader> clazz=(Class<IBluetoothReader>)SdkLoader.getInstance().findImplementation(context, IBluetoothReader.class);
		try {
			// InvocationTargetException wraps anything the implementation's own constructor
			// throws; all five caught cases only print the trace and leave impl null.
			impl=clazz.getConstructor(Handler.class,Context.class).newInstance(handler,context);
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
		// Runs whether or not the delegate was built.
		sdkLauncher.setContext(context);
	}
	/**
	 * 注册蓝牙发卡器
	 * @param bleAddress 蓝牙发卡器地址
	 * @return true 注册成功 ，false 注册失败。
	 */
	@Override
	public boolean registerBlueCard(String bleAddress)
	{
		return impl.registerBlueCard(bleAddress);
	}	
	/**
	 * 读取卡信息
	 */
	@Override
	public void readCard() {
		impl.readCard();
	}

	/**
	 * 同步读取卡
	 */
	@Override
	public String readCard_Sync() {
		return impl.readCard_Sync();
	}

	/**
	 * 获取卡信息
	 */
	@Override
	public String getCardInfo() {
		return impl.getCardInfo();
	}
	/**
	 * 卸载蓝牙发卡器
	 */
	@Override
	public boolean unRegisterBlueCard()
	{
		return impl.unRegisterBlueCard();
	}
	/**
	 * 获取应用程序路径
	 */
	@Override
	public String getApplicationPath()
	{
		return impl.getApplicationPath();
	}
	/**
	 * 获取服务器端端口
	 */
	@Override
	public int getServerPort()
	{
		return impl.getServerPort();
	}

	@Override
	public  void setServerPort(int port)
	{
		impl.setServerPort(port);
		// The port goes to the delegate first, then to the launcher, so both see the same value;
		// if the delegate throws, the launcher keeps its old port.
		sdkLauncher.setServerPort(port);
	}
	/**
	 * 获取服务端IP地址
	 */
	@Override
	public String getServerAddress()
	{
		return impl.getServerAddress();
	}
	/**
	 * 设置服务端IP地址
	 * @param serverAddress 服务端地址
	 */
	@Override
	public void setServerAddress(String serverAddress)
	{
		impl.setServerAddress(serverAddress);
		// Same order as setServerPort: delegate first, then launcher.
		sdkLauncher.setServerAddress(serverAddress);
	}
	/**
	 * 代表蓝牙连接是否处于连接状态
	 * @return 当前蓝牙连接状态
	 */
	@Override
	public boolean isConnected()
	{
		return (impl.isConnected());
	}
	/**
	 * 设置读取sim卡密码
	 * @param pwd 密码
	 */
	@Override
	public void setKey(String pwd) {
		impl.setKey(pwd);
	}
	/**
	 * 获取 sim Iccid 接口回调
	 */
	@Override
	public int readSimICCID(byte[] ICCID) {
		// The caller's array is handed to the delegate as is, and its int result comes back
		// unchanged.
		return impl.readSimICCID(ICCID);
	}
	/**
	 * 写入sim卡
	 * @param ICCID 卡写入时ICCID
	 * @param IMSI 卡写入时IMSI
	 * @return 写入是否成功
	 */
	@Override
	public boolean writeSimCard(String ICCID, String IMSI) {
		return impl.writeSimCard(ICCID, IMSI);
	}
	/**
	 * 传送卡
	 * @param APDU_Cmd 需要传送的APDU命令
	 * @return 返回卡返回结果
	 */
	@Override
	public String TransmitCard(String APDU_Cmd) {
		return impl.TransmitCard(APDU_Cmd);
	}
	/**
	 * 初始化SIM
	 * @return 初始化是否成功
	 */
	@Override
	public boolean SimInit() {
		return impl.SimInit();
	}
	/**
	 * 获取串口号
	 * @return 串口号
	 */
	@Override
	public String getSerialNumber() {
		return impl.getSerialNumber();
	}
	/**
	 * 关闭时调用，用于关闭一些占用对象。
	 */
	@Override
	public void OnDestroy()
	{
		// Forwards only to the delegate; the launcher gets no matching call.
		impl.OnDestroy();
	}
}
