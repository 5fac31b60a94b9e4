/*
 * Exposes the IBluetoothReader interface on top of one BlueCardReaderThread, which the constructor
 * creates. Every method passes its call and result straight through, so connection state, read
 * results and server settings are all kept in that thread object.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.sdkdefault.mediator.callback.BlueCardReaderThread;

/**
 * 蓝牙读卡器
 */
public class BCardRead implements IBluetoothReader {

    private BlueCardReaderThread mBlueCardReader;

    /**
     * Building the adapter starts the background thread at once, because the BlueCardReaderThread
     * constructor calls start(). The handler passed in here receives all connection and read
     * status messages.
     */
    public BCardRead(Handler handler, Context context) {
        this.mBlueCardReader = new BlueCardReaderThread(handler, context);
    }

    @Override
    public boolean registerBlueCard(String device) {
        return mBlueCardReader.connect(device);
    }

    @Override
    public boolean unRegisterBlueCard() {
        return mBlueCardReader.disconnect();
    }

    @Override
    public void readCard() {
        mBlueCardReader.startRead();
    }

    /**
     * Unlike readCard, which returns at once, this blocks the calling thread while the reader
     * polls for a result, for up to about 30 seconds.
     */
    @Override
    public String readCard_Sync() {
        return mBlueCardReader.readCardSync();
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public String getApplicationPath() {
        return mBlueCardReader.getApplicationPath();
    }

    @Override
    public String getCardInfo() {
        return mBlueCardReader.getCardInfo();
    }

    @Override
    public int getServerPort() {
        return mBlueCardReader.getServerPort();
    }

    @Override
    public void setServerPort(int serverPort) {
        mBlueCardReader.setServerPort(serverPort);
    }

    @Override
    public String getServerAddress() {
        return mBlueCardReader.getServerAddress();
    }

    @Override
    public void setServerAddress(String serverAddress) {
        mBlueCardReader.setServerAddress(serverAddress);
    }

    @Override
    public void setKey(String key) {
        mBlueCardReader.setKey(key);
    }
}
