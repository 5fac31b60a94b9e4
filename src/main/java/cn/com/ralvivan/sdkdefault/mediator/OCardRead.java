/*
 * Adapts the nfc-package OTGCardReader to IOTGCardReader, mostly under other method names:
 * registration becomes connectUsb, a synchronous read becomes startReadCard, and readCard only
 * calls restart. Server address, port and key go to matching setters on the wrapped reader. Only
 * OnDestroy makes more than one call: it quits the looper, then releases native resources.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.nfc.OTGCardReader;

/**
 * Forwards every IOTGCardReader call one-to-one to OTGCardReader.
 */
public class OCardRead implements IOTGCardReader {
	/**
	 * Created once in the constructor and never reassigned; every method dereferences it.
	 */
	private OTGCardReader mOTGCardReader;

	public OCardRead(Handler main_handler, Context mContext) {
		this.mOTGCardReader = new OTGCardReader(main_handler,mContext);
	}

	@Override
	public boolean registerOTGCard() {
		 // Registration is a USB connect, and its boolean is passed back unchanged.
		 return this.mOTGCardReader.connectUsb();
    }

	/**
	 * Result is not returned; readCard_Sync returns it.
	 */
	@Override
	public void readCard() {
		this.mOTGCardReader.restart();
    }

    @Override
    public String readCard_Sync() {
        return this.mOTGCardReader.startReadCard();
    }

    @Override
	public String getApplicationPath() {
		return this.mOTGCardReader.getAppFilesPath();
	}

	@Override
	public String getCardInfo() {
		return this.mOTGCardReader.waitForCardJson();
    }

	@Override
	public int getServerPort() {
		return this.mOTGCardReader.getServerPort();
    }

	@Override
	public void setServerPort(int port) {
		this.mOTGCardReader.setServerPort(port);
	}

	@Override
	public String getServerAddress() {
		return this.mOTGCardReader.getServerIp();
    }

	@Override
	public void setServerAddress(String ip) {
		this.mOTGCardReader.setServerIp(ip);
	}

	@Override
	public void setKey(String key) {
	   this.mOTGCardReader.setKeyName(key);
	}

	@Override
	public int readSimICCID(byte[] iccid) {
		// The caller's buffer goes to verifyCard, and the int is that call's return code.
		return this.mOTGCardReader.verifyCard(iccid);
	}

	@Override
	public int writeSimCard(String iccid, String key) {
		// The two strings are passed to writeCardScript in the same order.
		return this.mOTGCardReader.writeCardScript(iccid, key);
	}

	@Override
	public String TransmitCard(String cmd) {
		return this.mOTGCardReader.sendApdu(cmd);
	}

	@Override
	public boolean SimInit() {
		return this.mOTGCardReader.checkCard();
	}

    @Override
    public String getSerialNumber() {
        return this.mOTGCardReader.getSerialSuffix();
    }

    /**
     * The looper is quit before release, so pending queued messages are dropped rather than run
     * against released resources.
     */
    @Override
    public void OnDestroy() {
        this.mOTGCardReader.getLooper().quit();
        this.mOTGCardReader.releaseJni();
    }

    @Override
    public String getCardAID() {
        // The AID is whatever readCardNumber returns.
        return this.mOTGCardReader.readCardNumber();
    }
}
