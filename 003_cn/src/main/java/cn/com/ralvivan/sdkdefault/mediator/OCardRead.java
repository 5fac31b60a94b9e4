package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.nfc.OTGCardReader;

/**
 * Forwards every IOTGCardReader call one-to-one to OTGCardReader.
 */
public class OCardRead implements IOTGCardReader {
	private OTGCardReader mOTGCardReader;

	public OCardRead(Handler main_handler, Context mContext) {
		this.mOTGCardReader = new OTGCardReader(main_handler,mContext);
	}

	@Override
	public boolean registerOTGCard() {
		 return this.mOTGCardReader.register();
    }

	/**
	 * Result is not returned; readCard_Sync returns it.
	 */
	@Override
	public void readCard() {
		this.mOTGCardReader.readCard();
    }

    @Override
    public String readCard_Sync() {
        return this.mOTGCardReader.readCardSync();
    }

    @Override
	public String getApplicationPath() {
		return this.mOTGCardReader.getApplicationPath();
	}

	@Override
	public String getCardInfo() {
		return this.mOTGCardReader.getCardInfo();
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
		return this.mOTGCardReader.getServerAddress();
    }

	@Override
	public void setServerAddress(String ip) {
		this.mOTGCardReader.setServerAddress(ip);
	}

	@Override
	public void setKey(String key) {
	   this.mOTGCardReader.setKey(key);
	}

	@Override
	public int readSimICCID(byte[] iccid) {
		return this.mOTGCardReader.readSimIccid(iccid);
	}

	@Override
	public int writeSimCard(String iccid, String key) {
		return this.mOTGCardReader.writeSimCard(iccid, key);
	}

	@Override
	public String TransmitCard(String cmd) {
		return this.mOTGCardReader.transmitCard(cmd);
	}

	@Override
	public boolean SimInit() {
		return this.mOTGCardReader.simInit();
	}

    @Override
    public String getSerialNumber() {
        return this.mOTGCardReader.getSerialNumber();
    }

    /**
     * The looper is quit before release, so pending queued messages are dropped rather than run
     * against released resources.
     */
    @Override
    public void OnDestroy() {
        this.mOTGCardReader.getLooper().quit();
        this.mOTGCardReader.release();
    }

    @Override
    public String getCardAID() {
        return this.mOTGCardReader.getCardAid();
    }
}
