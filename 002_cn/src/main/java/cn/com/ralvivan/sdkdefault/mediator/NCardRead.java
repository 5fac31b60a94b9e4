/*
 * Adapts an NFC reader thread to the INFCardReader interface by forwarding each call to one
 * NfcDeviceThread built from the caller's Handler and Context. EnableSystemNFCMessage and
 * DisableSystemNFCMessage turn the reader's NFC dispatch on and off. isNFC lets callers test an
 * Intent with isCardIntent. readCardWithIntent_Sync returns the read result, while
 * readCardWithIntent drops it, and getCardInfo waits for the card data as JSON.
 */
package cn.com.ralvivan.sdkdefault.mediator;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import cn.com.ralvivan.mediator.INFCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.NfcDeviceThread;

/**
 * //对扩展方法的补充实现
 */
public class NCardRead implements INFCardReader {

    private NfcDeviceThread mNFCardReader;

    public NCardRead(Handler handler, Context context) {
        mNFCardReader = new NfcDeviceThread(handler, context);
    }

    @Override
    public boolean EnableSystemNFCMessage() {
        return mNFCardReader.startNfcDispatch();
    }

    @Override
    public void DisableSystemNFCMessage() {
        mNFCardReader.stopNfcDispatch();
    }

    @Override
    public void readCardWithIntent(Intent intent) {
        mNFCardReader.readCardWithIntent(intent);
    }

    @Override
    public String readCardWithIntent_Sync(Intent intent) {
        return mNFCardReader.readCardWithIntent(intent);
    }

    @Override
    public String getApplicationPath() {
        return mNFCardReader.getFilesDirPath();
    }

    @Override
    public void setServerAddress(String ip) {
        mNFCardReader.setServerIp(ip);
    }

    @Override
    public void setServerPort(int port) {
        mNFCardReader.setServerPort(port);
    }

    @Override
    public int getServerPort() {
        return mNFCardReader.getServerPort();
    }

    @Override
    public String getServerAddress() {
        return mNFCardReader.getServerIp();
    }

    @Override
    public String getCardInfo() {
        return mNFCardReader.waitForCardJson();
    }

    @Override
    public void setKey(String key) {
        mNFCardReader.setKeyNm(key);
    }

    @Override
    public boolean isNFC(Intent intent) {
        return mNFCardReader.isCardIntent(intent);
    }
    @Override
    public void OnDestroy(){
        // Quits the looper before releasing the JNI environment, so the reader thread stops taking
        // messages before its native side is freed.
        mNFCardReader.getLooper().quit();
        mNFCardReader.releaseJniEnv();
    }
}
