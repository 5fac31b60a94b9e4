/*
 * Adapts the INFCardReader interface onto an NfcCardMediator, forwarding foreground-dispatch
 * control, intent or tag reads, and the host, port and key settings. Host and port are exposed as
 * the interface's server address and server port. getCardInfo returns the mediator's
 * waitForResultJson. After OnDestroy the mediator reference is null, so no instance method that
 * uses it may be called again.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Handler;

import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.NfcCardMediator;

/**
 * Nfc读卡器实现网卡类 其实就是对原始内部Nfc读卡器的封装 
 * 
 */
public class NCardRead implements INFCardReader {
	private NfcCardMediator mNFCardReader;

	/**
	 * The message handler is not used; the mediator receives only the context.
	 */
	public NCardRead(Handler msghandler, Context context) {
		mNFCardReader = new NfcCardMediator(context);
	}

	@Override
	public boolean EnableSystemNFCMessage() {
		return mNFCardReader.startForegroundDispatch();
	}

	@Override
	public void DisableSystemNFCMessage() {
		mNFCardReader.stopForegroundDispatch();
	}

	@Override
	public void readCardWithIntent(Intent cardintent) {
		mNFCardReader.readCardWithIntent(cardintent);
	}

	@Override
	public String readCardWithIntent_Sync(Intent cardintent) {
		return mNFCardReader.readCardWithIntent(cardintent);
	}

	@Override
	public String readCardWithIntent_Sync(Tag mytag) {
		return mNFCardReader.readCardWithTag(mytag);
	}

	@Override
	public String getApplicationPath() {
		return mNFCardReader.getFilesDirPath();
	}

	@Override
	public void setServerAddress(String address) {
		mNFCardReader.setHost(address);
	}

	@Override
	public void setServerPort(int port) {
		mNFCardReader.setPort(port);
	}

	@Override
	public int getServerPort() {
		return mNFCardReader.getPort();
	}

	@Override
	public String getServerAddress() {
		return mNFCardReader.getHost();
	}

	@Override
	public String getCardInfo() {
		return mNFCardReader.waitForResultJson();
	}

	@Override
	public void setKey(String key) {
		mNFCardReader.setKeyName(key);
	}

	/**
	 * Static call, so it does not depend on the mediator field and still works after OnDestroy.
	 */
	@Override
	public boolean isNFC(Intent cardintent) {
		return NfcCardMediator.isNfcIntent(cardintent);
	}

	/**
	 * Releases the mediator's network environment before dropping the reference.
	 */
	@Override
	public void OnDestroy() {
		mNFCardReader.releaseNetEnv();
		mNFCardReader = null;
	}
}
