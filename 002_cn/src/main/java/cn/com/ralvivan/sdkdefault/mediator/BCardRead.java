/*
 * Adapts a Bluetooth card reader to the IBluetoothReader interface by forwarding each call to one
 * BlueCardReader built from the caller's Handler and Context. readCard and readCard_Sync both call
 * startReadCard: the first drops the returned string and the second hands it back. getCardInfo
 * blocks in waitForResult until the reader has a result. Server address, port, key, SIM and APDU
 * calls pass straight through, some of them to reader methods with other names.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.BlueCardReader;

/**
 * //对扩展方法的补充实现
 */
public class BCardRead implements IBluetoothReader {

    /**
     * Created once in the constructor and never replaced, so every call in this class works on the
     * same reader and its state.
     */
    private BlueCardReader mBlueCardReader;

    public BCardRead(Handler handler, Context context) {
        mBlueCardReader = new BlueCardReader(handler, context);
    }

    @Override
    public boolean registerBlueCard(String btName) {
        return mBlueCardReader.openBluetooth(btName);
    }

    @Override
    public boolean unRegisterBlueCard() {
        return mBlueCardReader.closeBluetooth();
    }

    @Override
    public void readCard() {
        mBlueCardReader.startReadCard();
    }

    @Override
    public String readCard_Sync() {
        return mBlueCardReader.startReadCard();
    }

    @Override
    public String getApplicationPath() {
        return "";
    }

    @Override
    public String getCardInfo() {
        return mBlueCardReader.waitForResult();
    }

    @Override
    public int getServerPort() {
        return mBlueCardReader.getServerPort();
    }

    @Override
    public void setServerPort(int port) {
        mBlueCardReader.setServerPort(port);
    }

    @Override
    public String getServerAddress() {
        return mBlueCardReader.getServerIp();
    }

    @Override
    public void setServerAddress(String ip) {
        mBlueCardReader.setServerIp(ip);
    }

    @Override
    public boolean isConnected() {  //无法获取
        return false;
    }

    @Override
    public void setKey(String key) {
        mBlueCardReader.setKeyName(key);
    }

    @Override
    public int readSimICCID(byte[] iccid) {
        return mBlueCardReader.verifyCard(iccid);
    }

    @Override
    public boolean writeSimCard(String iccid, String imsi) {
        return mBlueCardReader.writeCardData(iccid, imsi);
    }

    @Override
    public String TransmitCard(String apduInput) {
        return mBlueCardReader.sendHexCommand(apduInput);
    }

    @Override
    public boolean SimInit() {
        return mBlueCardReader.sendTestCommand();
    }

    @Override
    public String getSerialNumber() {
        return mBlueCardReader.getSerialSuffix();
    }
    @Override
    public void OnDestroy(){
        mBlueCardReader.getLooper().quit();
    }
}
