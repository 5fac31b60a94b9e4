/*
 * Adapts the IBluetoothReader interface onto one BluetoothCardHandler, built from the caller's
 * message handler and context, which is this object's only state. Most methods pass straight
 * through, but several map onto handler calls with other names. The server port reads and writes
 * the card size, and the server address reads and writes the card key. setKey sets the extra info,
 * readIMSI calls readIccid, and getCardAID calls readSerialNumber. getApplicationPath and
 * isConnected return fixed values without touching the handler.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.BluetoothCardHandler;

/**
 * 蓝牙读卡器实现网卡类 主要是对原始蓝牙读卡器的封装
 * 
 */
public class BCardRead implements IBluetoothReader {
	private BluetoothCardHandler mBlueCardReader;

	public BCardRead(Handler msghandler, Context context) {
		mBlueCardReader = new BluetoothCardHandler(msghandler, context);
	}

	@Override
	public boolean registerBlueCard(String deviceAddress) {
		return mBlueCardReader.openDevice(deviceAddress);
	}

	@Override
	public boolean unRegisterBlueCard() {
		return mBlueCardReader.closeDevice();
	}

	/**
	 * Calls the same handler method as readCard_Sync and discards the string it returns.
	 */
	@Override
	public void readCard() {
		mBlueCardReader.readCard();
	}

	@Override
	public String readCard_Sync() {
		return mBlueCardReader.readCard();
	}

	@Override
	public String getApplicationPath() {
		return "";
	}

	@Override
	public String getCardInfo() {
		return mBlueCardReader.getCardInfoJson();
	}

	@Override
	public int getServerPort() {
		return mBlueCardReader.getCardSize();
	}

	@Override
	public void setServerPort(int port) {
		mBlueCardReader.setCardSize(port);
	}

	@Override
	public String getServerAddress() {
		return mBlueCardReader.getCardKey();
	}

	@Override
	public void setServerAddress(String address) {
		mBlueCardReader.setCardKey(address);
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void setKey(String key) {
		mBlueCardReader.setExtraInfo(key);
	}

	@Override
	public int readSimICCID(byte[] bytesIn) {
		return mBlueCardReader.verifyCard(bytesIn);
	}

	@Override
	public String readIMSI() {
		return mBlueCardReader.readIccid();
	}

	@Override
	public boolean writeSimCard(String cardscript, String token) {
		return mBlueCardReader.runScript(cardscript, token);
	}

	@Override
	public String TransmitCard(String strCmdHex) {
		return mBlueCardReader.sendCommand(strCmdHex);
	}

	@Override
	public boolean SimInit() {
		return mBlueCardReader.sendHandshake();
	}

	@Override
	public String getSerialNumber() {
		return mBlueCardReader.parseName();
	}

	@Override
	public String getCardAID() {
		return mBlueCardReader.readSerialNumber();
	}


	/**
	 * Only quits the handler's looper; closeDevice is not called here and stays with
	 * unRegisterBlueCard.
	 */
	@Override
	public void OnDestroy() {
		mBlueCardReader.getLooper().quit();
	}

}
