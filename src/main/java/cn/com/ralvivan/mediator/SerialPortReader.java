/*
 * Wraps a serial-port reader implementation found at run time. The constructor asks
 * SdkLoader.findReaderClass for the ISerialPortReader class, where the other readers use
 * findImplementation. It builds that class by reflection with the caller's Handler and Context,
 * and the methods forward to it. The SdkUpdateLauncher is only given the Context, and no method
 * passes it anything else.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;

public class SerialPortReader implements ISerialPortReader {
	/**
	 * Null after a caught reflection failure, which makes every forwarding call throw
	 * NullPointerException.
	 */
	private ISerialPortReader impl;
	private final SdkUpdateLauncher sdkLauncher=new SdkUpdateLauncher();
	@SuppressWarnings("unchecked")
	public SerialPortReader(Handler handler, Context context) {
		Class<ISerialPortReader> clazz = (Class<ISerialPortReader>) SdkLoader
				.getInstance().findReaderClass(context, ISerialPortReader.class);
		try {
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
		sdkLauncher.setContext(context);

	}

	/**
	 * 打开串口
	 * 
	 * @param serialPort
	 */
	@Override
	public boolean Open(String serialPort) {
		// Logs with an empty tag before forwarding the port name.
		Log.d("", "imp OpenPort");
		return impl.Open(serialPort);
	}

	/**
	 * 关闭串口
	 */
	@Override
	public void Close() {
		impl.Close();
	}

	/**
	 * 获取 sim Iccid 接口回调
	 * 
	 * @param ICCID
	 */
	@Override
	public int readSimICCID(byte[] ICCID) {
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

	@Override
	public void OnDestroy() {
		// Only the delegate is told; Close is a separate call.
		impl.OnDestroy();
	}

}
