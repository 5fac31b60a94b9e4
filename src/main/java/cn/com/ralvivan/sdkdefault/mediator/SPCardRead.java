/*
 * Adapts the ISerialPortReader interface onto one SerialPortCardReader, built from the message
 * handler and context. Open and Close open and close the port at the given device path.
 * readSimICCID forwards to initCard, and writeSimCard passes the script and token to writeSimData.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.ISerialPortReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.SerialPortCardReader;

/**
 * 串口读卡器 其实就是对原始内部串口读卡器的封装
 * 
 */
public class SPCardRead implements ISerialPortReader {
	private static Handler deviceHandler;
	private SerialPortCardReader mSerialPortCardReader;

	public SPCardRead(Handler msghandler, Context context) {
		mSerialPortCardReader = new SerialPortCardReader(msghandler, context);
	}

	@Override
	public boolean Open(String devicePath) {
		return mSerialPortCardReader.OpenPort(devicePath);
	}

	@Override
	public void Close() {
		mSerialPortCardReader.ClosePort();
	}

	@Override
	public int readSimICCID(byte[] bytesIn) {
		return mSerialPortCardReader.initCard(bytesIn);
	}

	@Override
	public boolean writeSimCard(String cardscript, String token) {
		return mSerialPortCardReader.writeSimData(cardscript, token);
	}

	/**
	 * Only quits the reader's looper; the port itself is closed by Close.
	 */
	@Override
	public void OnDestroy() {
		mSerialPortCardReader.getLooper().quit();
	}

}
