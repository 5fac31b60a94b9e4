/*
 * Adapts the IBluetoothReader interface onto a BluetoothHandler built in the constructor, with
 * each method forwarding one call. Several interface methods are routed to handler calls of
 * different meaning: the port accessors go to the reader state, the address accessors go to the
 * card number, setKey goes to the card stage, readSimICCID goes to card auth, and writeSimCard
 * runs a card script. Two methods answer without the handler: getApplicationPath always returns an
 * empty string and isConnected always returns false.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.os.Handler;

import cn.com.ralvivan.mediator.IBluetoothReader;
import cn.com.ralvivan.sdkdefault.mediator.nfc.BluetoothHandler;

public class BCardRead implements IBluetoothReader {
    private BluetoothHandler mBlueCardReader;

    public BCardRead(Handler main_handler, Context mContext) {
        this.mBlueCardReader = new BluetoothHandler(main_handler,mContext);
    }
    @Override
    public boolean registerBlueCard(String mac) {
       return this.mBlueCardReader.connectDevice(mac);
    }
    @Override
    public boolean unRegisterBlueCard() {
        return this.mBlueCardReader.disconnectDevice();
    }

    @Override
    public void readCard() {
        // Same call as readCard_Sync, but the string from startSession is discarded.
        this.mBlueCardReader.startSession();
    }

    @Override
    public String readCard_Sync() {
        return this.mBlueCardReader.startSession();
    }

    @Override
    public String getApplicationPath() {
        return "";
	}


    @Override
    public String getCardInfo() {
        return this.mBlueCardReader.waitForCardJson();
    }

    @Override
    public int getServerPort() {
          // Returns the handler's reader state, not a network port.
          return this.mBlueCardReader.getReaderState();
    }

    @Override
    public void setServerPort(int port) {
        this.mBlueCardReader.setReaderState(port);
    }

    @Override
    public String getServerAddress() {
        // Returns the card number held by the handler, not an address.
        return this.mBlueCardReader.getCardNumber();
    }

    @Override
    public void setServerAddress(String ip) {
        this.mBlueCardReader.setCardNumber(ip);
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public void setKey(String key) {
         this.mBlueCardReader.setCardStage(key);
    }

    @Override
    public int readSimICCID(byte[] result) {
       return this.mBlueCardReader.verifyCardAuth(result);
    }

    @Override
    public String readIMSI() {
        return this.mBlueCardReader.readSerial();
    }

    @Override
    public int writeSimCard(String imsi, String mKey) {
       return this.mBlueCardReader.runCardScript(imsi,mKey);
    }

    @Override
    public String TransmitCard(String sCmd) {
       return this.mBlueCardReader.sendHexCommand(sCmd);
    }

    @Override
    public boolean SimInit() {
      return this.mBlueCardReader.probeCard();
    }

    @Override
    public String getSerialNumber() {
        return this.mBlueCardReader.getSuffix();
    }

    @Override
    public String getCardAID() {
        return this.mBlueCardReader.readCardUid();
    }

    @Override
    public void OnDestroy() {
       // Stops the handler's looper, after which queued messages for it are no longer processed.
       // The handler object itself is kept.
       this.mBlueCardReader.getLooper().quit();
    }
}
