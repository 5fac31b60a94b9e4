/*
 * Adapts the IOTGCardReader interface onto one CardReaderThread, built from the message handler
 * and context, and renames its calls to the interface's names. The two reads take different paths:
 * readCard calls prepareSession, while readCard_Sync calls initCardRead and returns its string.
 * Host, port and token are exposed as server address, server port and key. getSerialNumber returns
 * the device model, and getCardAID returns the device id.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.CardReaderThread;

/**
 * OTG读卡器 其实就是对原始内部OTG读卡器的名称的合并对齐 
 * 
 */
public class OCardRead implements IOTGCardReader {
	private CardReaderThread mOTGCardReader;

	public OCardRead(Handler msghandler, Context context) {
		mOTGCardReader = new CardReaderThread(msghandler, context);
	}

	@Override
	public boolean registerOTGCard() {
		return mOTGCardReader.openUsbDevice();
	}

	@Override
	public void readCard() {
		mOTGCardReader.prepareSession();
	}

	@Override
	public String readCard_Sync() {
		return mOTGCardReader.initCardRead();
	}

	@Override
	public String getApplicationPath() {
		return mOTGCardReader.getFilesPath();
	}

	@Override
	public String getCardInfo() {
		return mOTGCardReader.waitForCardJson();
	}

	@Override
	public int getServerPort() {
		return mOTGCardReader.getPort();
	}

	@Override
	public void setServerPort(int port) {
		mOTGCardReader.setPort(port);
	}

	@Override
	public String getServerAddress() {
		return mOTGCardReader.getHost();
	}

	@Override
	public void setServerAddress(String address) {
		mOTGCardReader.setHost(address);
	}

	@Override
	public void setKey(String key) {
		mOTGCardReader.setToken(key);
	}

	@Override
	public int readSimICCID(byte[] bytesIn) {
		return mOTGCardReader.verifyCard(bytesIn);
	}

	@Override
	public boolean writeSimCard(String cardscript, String token) {
		return mOTGCardReader.writeCardScript(cardscript, token);
	}

	@Override
	public String TransmitCard(String strCmdHex) {
		return mOTGCardReader.sendHexCommand(strCmdHex);
	}

	@Override
	public boolean SimInit() {
		return mOTGCardReader.sendHandshake();
	}

	@Override
	public String getSerialNumber() {
		return mOTGCardReader.getDeviceModel();
	}

	/**
	 * Quits the reader thread's looper first, then releases its native environment; the reader
	 * object is kept, so this is meant as the last call.
	 */
	@Override
	public void OnDestroy() {
		mOTGCardReader.getLooper().quit();
		mOTGCardReader.releaseNativeEnv();
	}

	@Override
	public String getCardAID() {
		return mOTGCardReader.readDeviceId();
	}
}
