package cn.com.ralvivan.mediator;

import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.mediator.nfc.NfcIdCardReader;

/**
 * <h>内置NFC读卡器</h> <ul>
 * <li><b>功能包括：</b></li>
 * <li>利用手机内置NFC读卡器读取身份证信息</li>
 * <li>手机内置NFC读卡器申请身份证服务</li>
 * </ul> << ul>
 * <li><b>注意事项：</b></li>
 * <li>读取身份证信息时必须从系统NFC响应时传递该Tag，内部完成身份证信息读取</li>
 * </ul>
 */
public class NFCardReader implements INFCardReader {
    // 实际接口实现
    private NfcIdCardReader impl;

    /**
     * 构造NFC读卡器
     *
     * @param handleder            句柄
     * @param a_applicationContext 上下文
     */
    public NFCardReader(Handler handleder, Context a_applicationContext) {
        // The context is passed on as given: foreground dispatch needs the Activity.
        final Context l_applicationContext = a_applicationContext;
        // Built directly, not loaded through SdkLoader like the Bluetooth and OTG readers.
        this.impl = new NfcIdCardReader(l_applicationContext);
    }

    @Override
    public boolean EnableSystemNFCMessage() {
        // Foreground dispatch is tied to the resumed Activity. Call this from onResume, and
        // DisableSystemNFCMessage from onPause.
        return impl.startForegroundDispatch();
    }

    @Override
    public void DisableSystemNFCMessage() {
        impl.stopForegroundDispatch();
    }

    /**
     * 从系统传递的NFC Intent读取卡信息
     *
     * @param intent 系统发现NFC消息时传递的Intent
     */
    @Override
    public void readCardWithIntent(Intent intent) {
        impl.startReadFromIntent(intent);
    }

    /**
     * 获取应用文件路径
     *
     * @return 应用文件路径
     */
    @Override
    public String getApplicationPath() {
        return impl.getAppFilesPath();
    }

    /**
     * 设置服务器IP地址
     *
     * @param address IP地址
     */
    @Override
    public void setServerAddress(String address) {
        impl.setServerIp(address);
    }

    /**
     * 设置服务器端口
     *
     * @param port 服务器端口
     */
    @Override
    public void setServerPort(int port) {
        impl.setServerPort(port);
    }

    /**
     * 获取服务器端口
     *
     * @return 服务器端口
     */
    @Override
    public int getServerPort() {
        return impl.getServerPort();
    }

    /**
     * 获取服务器的IP地址
     *
     * @return 服务器的IP地址
     */
    @Override
    public String getServerAddress() {
        return impl.getServerIp();
    }

    /**
     * 判断是否是NFC Intent
     *
     * @param intent Intent
     * @return true Nfc intent
     */
    @Override
    public boolean isNFC(Intent intent) {
        // Locks this, as does readCardWithIntent_Sync(Intent), so the two never run at once. The
        // Tag variant takes no lock.
        synchronized (this) {
            return impl.isNfcIntent(intent);
        }
    }

    @Override
    public String getCardInfo() {
        // Call only after a read has succeeded, as the interface requires.
        return impl.waitForCardJson();
    }

    @Override
    public synchronized String readCardWithIntent_Sync(Intent intent) {
        return impl.readCardFromIntent(intent);
    }

    @Override
    public String readCardWithIntent_Sync(Tag tag) {
        return impl.readCardFromTag(tag);
    }

    @Override
    public void setKey(String key) {
        impl.setKeyName(key);
    }

    @Override
    public void OnDestroy() {

    }

    public enum READER_STATUS {
        READ_START, READ_SUCCESS, READ_FAILED
    }
}
