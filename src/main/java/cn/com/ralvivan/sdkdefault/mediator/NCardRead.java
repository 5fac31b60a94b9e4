/*
 * Adapts the INFCardReader interface onto an NfcIdCardReader created from the context, with each
 * method forwarding to one reader call. Foreground dispatch is switched on and off through the two
 * NFC message methods. Cards are read either from an Intent or directly from a Tag, and the server
 * address, port and key are stored on the reader. After OnDestroy the reader field is null, so
 * only the static isNFC check remains usable.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Handler;

import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.sdkdefault.mediator.nfc.NfcIdCardReader;

public class NCardRead implements INFCardReader {
	private NfcIdCardReader mNFCardReader;

	public NCardRead(Handler main_handler, Context mContext) {
        this.mNFCardReader = new NfcIdCardReader(mContext);
	}

	@Override
	public boolean EnableSystemNFCMessage() {
		  return this.mNFCardReader.startForegroundDispatch();
	}

	@Override
	public void DisableSystemNFCMessage() {
        this.mNFCardReader.stopForegroundDispatch();
    }

	@Override
	public void readCardWithIntent(Intent intent) {
        // Same call as readCardWithIntent_Sync, but the returned string is discarded.
        this.mNFCardReader.readCardFromIntent(intent);
    }
    @Override
    public String readCardWithIntent_Sync(Intent intent) {
        return this.mNFCardReader.readCardFromIntent(intent);
    }

    @Override
    public String readCardWithIntent_Sync(Tag intentTag) {
        return this.mNFCardReader.readCardFromTag(intentTag);
    }

	@Override
	public String getApplicationPath() {
       return this.mNFCardReader.getAppFilesPath();
	}

	@Override
	public void setServerAddress(String ip) {
      this.mNFCardReader.setServerIp(ip);
	}

	@Override
	public void setServerPort(int port) {
      this.mNFCardReader.setServerPort(port);
	}
	
	@Override
	public int getServerPort() {
        return this.mNFCardReader.getServerPort();
	}

	@Override
	public String getServerAddress() {
        return this.mNFCardReader.getServerIp();
	}
	
	@Override
	public String getCardInfo() {
       return this.mNFCardReader.waitForCardJson();
	}

	@Override
	public void setKey(String key) {
      this.mNFCardReader.setKeyName(key);
	}

    @Override
    public boolean isNFC(Intent intent) {
        // A static check that does not touch the reader field, so it still works after OnDestroy.
        return NfcIdCardReader.isNfcIntent(intent);
    }

    @Override
    public void OnDestroy() {
        // Native resources are released before the field is cleared. Any later instance call on
        // this object will then throw a NullPointerException.
        this.mNFCardReader.releaseJni();
        this.mNFCardReader = null;
    }
	


}
