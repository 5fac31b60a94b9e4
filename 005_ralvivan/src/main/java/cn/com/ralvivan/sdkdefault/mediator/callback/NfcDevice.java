/*
 * Drives an identity-card read through a USB OTG reader, with its own HandlerThread for messages.
 * initUsbDevice finds a supported reader and creates the OtgChannel once USB permission is
 * granted; readCard then resets the per-read state, opens the channel, starts a CardReadThread and
 * polls until readFinished or a terminal stateRet is set by other code. Static helpers let
 * same-package classes build the AES-encrypted request packet, decode the card photo and release
 * the channel, and decryptResponse unwraps replies in the same 8-byte-header layout that
 * buildAuthRequest produces. Progress and photo messages go through the static mHandler; final
 * outcomes go to the caller's callbackHandler.
 */
package cn.com.ralvivan.sdkdefault.mediator.callback;

import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.bluetooth.core.ByteUtils;
import cn.com.ralvivan.sdkdefault.bluetooth.ConnectionHandle;
import cn.com.ralvivan.sdkdefault.listener.DataCallback;
import cn.com.ralvivan.sdkdefault.helper.PacketFrames;
import cn.com.selnorio.idcr.DecodeWlt;

import com.ralvivan.encryptjni.AESUtils;
import com.ralvivan.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NfcDevice extends HandlerThread {

    byte[] inputData;
    /**
     * Key given to encrypt in buildAuthRequest and to decrypt in decryptResponse.
     */
    byte[] aesKey = new byte[32];
    /**
     * Filled by buildAuthRequest: four fixed bytes, the ciphertext length at positions 4 to 7,
     * then the ciphertext.
     */
    byte[] requestPacket;
    byte[] readerId = new byte[9];
    /**
     * All but the last byte goes into the request; a last byte of 0 makes buildAuthRequest give
     * up.
     */
    byte[] cardInfo;
    byte[] keyBuffer = new byte[16];
    byte[] outputData;
    /**
     * Static, so one value is shared by every instance; readCard and openDevice reset it to 3.
     */
    static int retryTimes = 3;
    Handler callbackHandler;
    OtgChannel otgChannel = null;
    ConnectionHandle connectionHandle = null;
    String mKey;
    int mType;
    /**
     * Static and assigned in onLooperPrepared, so the most recently started instance's handler
     * receives messages sent by any instance.
     */
    static Handler mHandler;
    RSAUtils rsaUtils = null;
    AESUtils aesutils = null;
    /**
     * Holds the string taken from the latest write-card response seen by decryptResponse.
     */
    String str = "";
    Context mContext;
    boolean stepOneDone = false;
    boolean stepTwoDone = false;
    boolean stepThreeDone = false;
    IdentityCardZ identityCardzEntity = new IdentityCardZ();
    private String resultStr;
    boolean readFinished = false;
    /**
     * Volatile because it is polled by waitForResult while other threads set it; decodePhoto sets
     * 5 on failure.
     */
    volatile int stateRet = 0;
    volatile int orderTimes = 0;
    String simSerial = "";
    String deviceId = "";
    String extraData = "";
    DataCallback readerCallback = new DeviceResponseListener(this);

    /**
     * 构造函数 
     */
    public NfcDevice(Handler handler, Context context) {
        // start() runs at the end of construction, but mHandler is only assigned later on the new
        // thread, so it may still be unset when the constructor returns.
        super("NFCDevice Handler", 10);
        this.callbackHandler = handler;
        this.mContext = context;
        start();
    }

    /**
     * 查找 OTG 读卡器，已获授权时创建通道
     */
    public final synchronized boolean initUsbDevice() {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return false;
        }
        HashMap deviceList = usbManager.getDeviceList();
        if (deviceList == null) {
            return false;
        }
        UsbDevice usbDevice = null;
        Iterator it = deviceList.values().iterator();
        while (it.hasNext()) {
            UsbDevice candidate = (UsbDevice) it.next();
            // The first device matching either vendor and product pair is used; any other attached
            // devices are ignored.
            if (candidate.getVendorId() == 2414 && candidate.getProductId() == 1539) {
                usbDevice = candidate;
                break;
            } else if (candidate.getVendorId() == 4292 && candidate.getProductId() == 35355) {
                usbDevice = candidate;
                break;
            }
        }
        if (usbDevice == null) {
            return false;
        }
        if (!usbManager.hasPermission(usbDevice)) {
            // Permission is granted asynchronously, so this call returns false and must be
            // repeated after the user accepts before an OtgChannel exists.
            usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(mContext, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), 0));
            return false;
        }
        if (usbManager.hasPermission(usbDevice)) {
            this.otgChannel = new OtgChannel(usbManager, usbDevice);
            return true;
        }
        return false;
    }

    /**
     * 外部读
     */
    public final String readCard() {
        // Resetting these before the read thread starts keeps a previous read's outcome from
        // ending this read's polling.
        this.readFinished = false;
        this.stateRet = -2;
        if (this.rsaUtils == null) {
            this.rsaUtils = new RSAUtils();
        }
        if (this.aesutils == null) {
            this.aesutils = new AESUtils();
        }
        this.orderTimes = 1;
        retryTimes = 3;
        this.stepOneDone = false;
        this.stepTwoDone = false;
        this.stepThreeDone = false;
        this.simSerial = ((TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        this.simSerial = "SIM_SERIAL_PLACEHOLDER";
        this.deviceId = ((TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        // otgChannel is assigned only by initUsbDevice and cleared by releaseChannel, so
        // initUsbDevice must have returned true since the last release.
        openChannel();
        // Blocks the calling thread for up to about 30 seconds.
        return waitForResult();
    }

    /**
     * 打开 UsbDevice
     */
    public final void openDevice() {
        // Same preparation as readCard, but readFinished and stateRet are left as they are and the
        // method returns without waiting.
        if (this.rsaUtils == null) {
            this.rsaUtils = new RSAUtils();
        }
        if (this.aesutils == null) {
            this.aesutils = new AESUtils();
        }
        this.orderTimes = 1;
        retryTimes = 3;
        this.stepOneDone = false;
        this.stepTwoDone = false;
        this.stepThreeDone = false;
        this.simSerial = ((TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        this.simSerial = "SIM_SERIAL_PLACEHOLDER";
        this.deviceId = ((TelephonyManager) this.mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        openChannel();
    }

    /**
     * 空方法
     */
    public final void onStatusChanged(OTGCardReader.READER_STATUS reader_status) {
    }

    /**
     * 获取 TYPE
     */
    public final int getmType() {
        return this.mType;
    }

    /**
     * 设置 TYPE
     */
    public final void setmType(int type) {
        this.mType = type;
    }

    /**
     * 获取 key
     */
    public final String getmKey() {
        return this.mKey;
    }

    /**
     * 设置 key
     */
    public final void setmKey(String key) {
        this.mKey = key;
    }

    /**
     * 打开 OTG 通道并启动读卡线程
     */
    final void openChannel() {
        this.otgChannel.open();
        startReadThread();
    }

    /**
     * onLooperPrepared()方法为在Looper.loop()方法执行前调用回调方法。
     */
    @Override
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
        // Created here because this callback runs on this thread before its loop starts, so
        // CardReadHandler handles messages on this thread.
        mHandler = new CardReadHandler(this, getLooper());
    }

    /**
     * 增加命令计数并发送进度消息
     */
    private synchronized void sendOrderMessage(boolean z) {
        // Example: from the orderTimes of 1 set by readCard, calls report 6, 10 and so on; once
        // orderTimes passes 50 it drops to 48, reported as 96, and with z set a value of exactly
        // 50 is also pulled back, so the reported value never exceeds 100.
        this.orderTimes += 2;
        Message obtainMessage = new Message();
        obtainMessage.what = 20000002;
        if (((this.orderTimes) << 1) > 100) {
            this.orderTimes = 48;//0x30
            DeviceLog.log("SENTER.DEVICE_LOG", String.format(">100 order_times= %d", this.orderTimes));
        }
        if (z && ((this.orderTimes << 1) >= 100)) {
            this.orderTimes = 48;//0x30
        }
        obtainMessage.obj = Integer.valueOf(this.orderTimes << 1);
        DeviceLog.log("SENTER.DEVICE_LOG", String.format(" order_times= %d", this.orderTimes));
        mHandler.sendMessage(obtainMessage);
    }

    /**
     * 获取绝对路径
     */
    public final String getFilesPath() {
        return mContext.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * 关闭Socket
     */
    final synchronized void closeConnection() {
        try {
            DeviceLog.log("SENTER.STAGE_LOG", "关闭sockt");
            if (this.connectionHandle != null) {
                this.connectionHandle.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cleared even when close() throws, so a repeated call does nothing.
        this.connectionHandle = null;
    }

    /**
     * 启动读卡线程
     */
    private synchronized void startReadThread() {
        new CardReadThread(this).start();
    }


    /**
     * 解密数据后重新组装
     */
    public final byte[] decryptResponse(byte[] data) {
        byte[] result = null;
        // Anything shorter than the 8-byte header yields null.
        if (data.length < 8) {
            return result;
        }
        byte[] lengthField = new byte[4];
        lengthField[0] = data[4];
        lengthField[1] = data[5];
        lengthField[2] = data[6];
        lengthField[3] = data[7];
        // Bytes 4 to 7 carry the body length, the same place buildAuthRequest writes the
        // ciphertext length.
        int bodyLength = ByteUtils.bytesToInt(lengthField);
        byte[] header = new byte[8];
        System.arraycopy(data, 0, header, 0, 8);
        // Single frame: the body is decrypted and the header's length field is rewritten to the
        // plaintext length before the two are joined.
        if (bodyLength == data.length - 8) {
            byte[] body = new byte[bodyLength];
            System.arraycopy(data, 8, body, 0, bodyLength);
            byte[] decrypted = this.aesutils.decrypt(this.aesKey, body, body.length);
            byte[] lengthBytes = ByteUtils.intToBytes(decrypted.length);
            System.arraycopy(lengthBytes, 0, header, 4, lengthBytes.length);
            result = ByteUtils.concat(header, decrypted);
        } else if (bodyLength >= 0 && bodyLength < data.length - 8) {
            byte[] copyOfRange = Arrays.copyOfRange(data, 0, bodyLength + 8);
            byte[] copyOfRange2 = Arrays.copyOfRange(data, bodyLength + 8, data.length);
            byte[] firstFrame = PacketFrames.decryptFrame(copyOfRange, this.aesutils, aesKey);
            byte[] secondFrame = PacketFrames.decryptFrame(copyOfRange2, this.aesutils, aesKey);
            if (PacketFrames.isWriteCardResponse(firstFrame)) {
                this.str = PacketFrames.extractCardString(firstFrame);
            }
            if (PacketFrames.isWriteCardResponse(secondFrame)) {
                this.str = PacketFrames.extractCardString(secondFrame);
            }
            // A write-card response only updates str; the other frame is returned, and when both
            // are write-card responses the second is returned and its string kept.
            if (!PacketFrames.isWriteCardResponse(firstFrame)) {
                return firstFrame;
            }
            return secondFrame;
        }
        // A negative stated length, or one longer than the received body, also ends here with
        // null.
        return result;
    }

    /**
     * 设置额外的数据
     */
    public final void setExtraData(String data) {
        this.extraData = data;
    }

    /**
     * 短暂延迟查询
     */
    public final String waitForResult() {
        int i = 0;
        do {

            // readFinished is checked before sleeping, so a finished read returns without delay.
            if (this.readFinished) {
                DeviceLog.log("SENTER.STAGE_LOG", " iStateRet: " + this.stateRet);
                // Any non-zero state, including -2 left from readCard, is returned as its decimal
                // string instead of card data.
                if (this.stateRet != 0) {
                    return String.format("%d", this.stateRet);
                }
                JSONObject jSONObject = new JSONObject();
                try {
                    // org.json drops a key whose value is null, so missing card fields are absent
                    // from the JSON rather than written as null.
                    jSONObject.put("address", this.identityCardzEntity.address);
                    JSONArray jSONArray = new JSONArray();
                    // Each photo byte becomes a signed JSON number, e.g. 0xFF is written as -1.
                    if (this.identityCardzEntity.avatar != null) {
                        int length = this.identityCardzEntity.avatar.length;
                        for (int index = 0; index < length; index++) {
                            jSONArray.put(this.identityCardzEntity.avatar[index]);
                        }
                    }
                    jSONObject.put("avatar", jSONArray);
                    jSONObject.put("birth", this.identityCardzEntity.birth);
                    jSONObject.put("cardNo", this.identityCardzEntity.cardNo);
                    jSONObject.put("dn", this.identityCardzEntity.dn);
                    jSONObject.put("ethnicity", this.identityCardzEntity.ethnicity);
                    jSONObject.put("name", this.identityCardzEntity.name);
                    jSONObject.put("period", this.identityCardzEntity.period);
                    jSONObject.put("SAMID", this.identityCardzEntity.SAMID);
                    jSONObject.put("sex", this.identityCardzEntity.sex);
                    jSONObject.put("authority", this.identityCardzEntity.authority);
                    this.resultStr = jSONObject.toString();
                    // An empty or one-character result is reported to callbackHandler as 90000009,
                    // anything longer as 30000003.
                    if (this.resultStr == null || this.resultStr.length() < 2) {
                        if (this.callbackHandler != null) {
                            this.callbackHandler.sendEmptyMessage(90000009);
                        }
                    } else if (this.callbackHandler != null) {
                        this.callbackHandler.sendEmptyMessage(30000003);
                    }
                    return this.resultStr;
                } catch (JSONException e) {
                    DeviceLog.log("test", e.toString());
                    DeviceLog.log("SENTER.STAGE_LOG", this.resultStr);
                    return "4";
                }
            }
            // The sleep runs for i from 0 through 120, 121 passes of 250 ms, about 30 seconds
            // before "3" is returned.
            SystemClock.sleep(250);
            DeviceLog.log("SENTER.STAGE_LOG", " iStateRet: " + this.stateRet);
            // Only 1, 2 and -1 end the wait early; -2, 0 and other values keep polling until
            // readFinished is set or time runs out.
            if (this.stateRet == 1) {
                return String.format("%d", this.stateRet);
            }
            if (this.stateRet == 2) {
                return String.format("%d", this.stateRet);
            }
            if (this.stateRet == -1) {
                return String.format("%d", this.stateRet);
            }
            i++;
        } while (i <= 120);
        return String.format("%d", 3);
    }

    /**
     * 供同包类调用 sendOrderMessage
     */
    static void requestOrderMessage(NfcDevice device, boolean z) {
        device.sendOrderMessage(z);
    }

    /**
     * 组装并加密认证请求包，结果保存在 requestPacket
     */
    static boolean buildAuthRequest(NfcDevice device) {
        boolean built = false;
        if (device.simSerial != null || device.simSerial.length() > 0) {
            String serial = device.otgChannel.getSerialNumber();
            byte[] serialBytes = serial.getBytes();
            byte[] serialLength = ByteUtils.shortToBytes(serialBytes.length);
            byte[] readerIdLength = ByteUtils.shortToBytes(device.readerId.length);
            // A card record ending in a zero byte aborts without changing requestPacket.
            if (device.cardInfo != null && device.cardInfo[device.cardInfo.length - 1] == 0) {
                return false;
            }
            byte[] simBytes = device.simSerial.getBytes();
            byte[] header = {-69, -69, -69, -106, 105, -69};
            if (device.deviceId == null) {
                device.deviceId = "DEVICE_ID_PLACEHOLDER";
            }
            byte[] deviceIdBytes = device.deviceId.getBytes();
            byte[] simLength = ByteUtils.shortToBytes(simBytes.length);
            byte[] simField = ByteUtils.concat(simLength, simBytes);
            byte[] deviceIdLength = ByteUtils.shortToBytes(deviceIdBytes.length);
            byte[] deviceIdField = ByteUtils.concat(deviceIdLength, deviceIdBytes);
            // The last byte of cardInfo is dropped from the card field.
            byte[] cardBody = Arrays.copyOfRange(device.cardInfo, 0, device.cardInfo.length - 1);
            byte[] cardLength = ByteUtils.shortToBytes(cardBody.length);
            byte[] trailer = {55, 1};
            byte[] serialField = ByteUtils.concat(serialLength, serialBytes);
            byte[] readerIdField = ByteUtils.concat(readerIdLength, device.readerId);
            byte[] cardField = ByteUtils.concat(cardLength, cardBody);
            // Without extraData, a fixed 10-byte filler takes the extra field's place.
            byte[] extra = {-69, -69, -69, -69, -69, -69, -69, -69, -69, -69};
            if (device.extraData.length() > 0) {
                extra = device.extraData.getBytes();
            }
            byte[] extraLength = ByteUtils.shortToBytes(extra.length);
            byte[] extraField = ByteUtils.concat(extraLength, extra);
            // Order: fixed 6-byte header, SIM serial, device id, reader serial, readerId, card
            // body and extra field, each preceded by its shortToBytes length, then the 2-byte
            // trailer.
            byte[] plain = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(header,
                    simField), deviceIdField), serialField), readerIdField), cardField), extraField), trailer);
            byte[] encrypted = device.aesutils.encrypt(device.aesKey, plain, plain.length);
            byte[] encryptedLength = ByteUtils.intToBytes(encrypted.length);
            device.requestPacket = new byte[encrypted.length + 8];
            device.requestPacket[0] = 2;
            device.requestPacket[1] = 0;
            device.requestPacket[2] = 2;
            device.requestPacket[3] = 32;
            System.arraycopy(encryptedLength, 0, device.requestPacket, 4, encryptedLength.length);
            System.arraycopy(encrypted, 0, device.requestPacket, 8, encrypted.length);
            built = true;
        }
        return built;
    }

    /**
     * 将 wlt 照片数据解码为 bmp 并发送，失败时发送空白数据
     */
    static void decodePhoto(NfcDevice device, byte[] wltData) {
        // Null data or fewer than 1024 bytes sends nothing and leaves stateRet unchanged.
        if (wltData != null && wltData.length >= 1024) {
            // Both file names are fixed, so every call reuses the same two files in the app's
            // files directory.
            File wltFile = device.mContext.getFileStreamPath("image.wlt");
            File bmpFile = device.mContext.getFileStreamPath("image.bmp");
            String wltPath = wltFile.getAbsolutePath();
            String bmpPath = bmpFile.getAbsolutePath();
            FileOutputStream stream = null;
            DecodeWlt decoder = new DecodeWlt();
            try {
                stream = new FileOutputStream(wltPath);
                stream.write(wltData);
                stream.close();
                int result = decoder.Wlt2Bmp(wltPath, bmpPath);
                System.out.println("result=" + result);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("result", String.valueOf(result));
                // The photo is sent only for a positive decoder result; both files are removed
                // either way.
                if (result > 0) {
                    Message message = new Message();
                    message.what = 40000004;
                    message.obj = PacketFrames.bitmapToBytes(BitmapFactory.decodeFile(bmpPath));
                    mHandler.sendMessage(message);
                }
                File file = new File(wltPath);
                if (file.isFile() && file.exists()) {
                    if (file.delete()) {
                        DeviceLog.log("SENTER.DEVICE_LOG", "删除成功");
                    } else {
                        DeviceLog.log("SENTER.DEVICE_LOG", "删除失败");
                    }
                }
                File photoFile = new File(bmpPath);
                if (photoFile.isFile() && photoFile.exists()) {
                    if (photoFile.delete()) {
                        DeviceLog.log("SENTER.DEVICE_LOG", "删除成功photo");
                    } else {
                        DeviceLog.log("SENTER.DEVICE_LOG", "删除失败");
                    }
                }
            } catch (Exception e) {
                // Any failure in writing, decoding or converting sets stateRet to 5 and sends a
                // 1024-byte zero array under the same message code, so the photo message is still
                // delivered.
                device.stateRet = 5;
                byte[] emptyPhoto = new byte[1024];
                Arrays.fill(emptyPhoto, (byte) 0);
                Message message = new Message();
                message.what = 40000004;
                message.obj = emptyPhoto;
                if (mHandler != null) {
                    mHandler.sendMessage(message);
                }
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * 释放 OTG 通道
     */
    static void releaseChannel(NfcDevice device) {
        try {
            device.otgChannel.releaseInterface();
            device.otgChannel.close();
        } catch (Exception e) {
            DeviceLog.log("SENTER.STAGE_LOG", "关闭网络资源失效");
        }
        // Cleared even after a failed close, so initUsbDevice must succeed again before the next
        // readCard or openDevice.
        device.otgChannel = null;
    }
}
