/*
 * Adapts a USB OTG ID-card reader to the IOTGCardReader interface by forwarding each call to one
 * IdCardReaderThread built from the caller's Handler and Context. registerOTGCard opens the USB
 * device, and getCardInfo waits for the read and builds JSON from it. SIM calls go to reader
 * methods under other names: readSimICCID to verifyCardStatus, writeSimCard to runInitScript,
 * SimInit to sendInitCommand and TransmitCard to transmitApdu.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IOTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.IdCardReaderThread;

/**
 * 对扩展方法的补充实现
 */
public class OCardRead implements IOTGCardReader {

    private IdCardReaderThread mOTGCardReader;

    public OCardRead(Handler handler, Context context) {
        mOTGCardReader = new IdCardReaderThread(handler, context);
    }

    @Override
    public boolean registerOTGCard() {
        return mOTGCardReader.openUsbDevice();
    }

    @Override
    public void readCard() {
        mOTGCardReader.restartRead();
    }

    @Override
    public String readCard_Sync() {
        return mOTGCardReader.startRead();
    }

    @Override
    public String getApplicationPath() {
        return mOTGCardReader.getFilesDirPath();
    }

    @Override
    public String getCardInfo() {
        return mOTGCardReader.waitAndBuildJson();
    }

    @Override
    public int getServerPort() {
        return mOTGCardReader.getServerPort();
    }

    @Override
    public void setServerPort(int port) {
        mOTGCardReader.setServerPort(port);
    }

    @Override
    public String getServerAddress() {
        return mOTGCardReader.getServerAddress();
    }

    @Override
    public void setServerAddress(String ip) {
        mOTGCardReader.setServerAddress(ip);
    }

    @Override
    public void setKey(String key) {
        mOTGCardReader.setExtraInfo(key);
    }

    @Override
    public int readSimICCID(byte[] iccid) {
        return mOTGCardReader.verifyCardStatus(iccid);
    }

    @Override
    public boolean writeSimCard(String iccid, String imsi) {
        return mOTGCardReader.runInitScript(iccid, imsi);
    }

    @Override
    public String TransmitCard(String apduInput) {
        return mOTGCardReader.transmitApdu(apduInput);
    }

    @Override
    public boolean SimInit() {
        return mOTGCardReader.sendInitCommand();
    }

    @Override
    public String getSerialNumber() {
        return mOTGCardReader.getDeviceCode();
    }
    @Override
    public void OnDestroy(){
        // Quits the looper first, then releases the native resources.
        mOTGCardReader.getLooper().quit();
        mOTGCardReader.releaseNative();
    }
}
