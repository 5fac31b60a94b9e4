/*
 * Drives the reading of an ID card over a serial port. A background HandlerThread hosts
 * CardReadHandler on its looper, and worker threads started by startWorker exchange AES-encrypted
 * frames with the device. readCard resets state in initialize, starts a worker, then blocks in
 * waitForResult, polling cardReady and stateCode. CardReadHandler sets those two from messages
 * that the worker side posts through the static messageHandler. decodePacket and buildCcidFrame
 * unpack and build the encrypted frames with aesKey, decodeAvatar turns photo data into bitmap
 * bytes, and updateProgress reports progress as percentages.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.callback.DataListener;
import cn.com.ralvivan.sdkdefault.helper.CardCommandHelper;
import cn.com.ralvivan.sdkdefault.io.port.SerialPortDevice;
import cn.com.selnorio.idcr.DecodeWlt;

import com.ralvivan.encryptjni.AESUtils;
import com.ralvivan.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 第二代身份证读卡程序
 */

public class SerialPortCardReader extends HandlerThread {

    String devicePath;
    int baudRate;
    String resultText = "";
    /**
     * Shared by every instance. CardReadHandler decrements it on each error and retries while it
     * stays at 0 or above; initialize resets it to 0.
     */
    static int retryCount = 0;
    /**
     * Handler on this thread's looper, created in onLooperPrepared. It is null until the looper
     * runs, and because it is static a later instance replaces it.
     */
    static Handler messageHandler;
    // 外部回调Handler
    Handler handler;
    SerialPortDevice serialPortDevice = null;
    RSAUtils rsaUtils = null;
    AESUtils aesUtils = null;
    boolean busy = false;
    boolean cancelled = false;
    boolean reading = false;
    byte[] aesKey = new byte[32];
    byte[] samId = new byte[9];
    byte[] ccid = new byte[9];
    byte[] recvBuffer;
    byte[] tempBuffer;
    byte[] extraBytes;
    byte[] sendFrame;
    byte[] iv = new byte[16];
    Context context;
    IdentityCardZ identityCard = new IdentityCardZ();
    boolean cardReady = false;
    /**
     * Outcome polled by waitForResult from another thread: -2 while reading, 0 or 5 on success,
     * and 1, 2 or -1 after retries run out.
     */
    volatile int stateCode = 0;
    private String cardInfo;
    /**
     * Half of the reported percentage; updateProgress sends progress shifted left by one.
     */
    volatile int progress = 0;
    String simSerial = "";
    String deviceId = "";
    String extraInfo = "";
    /**
     * Opened by openPort and reused until closePort clears it together with both streams.
     */
    protected CachedSPCardData cachedPort = null;
    OutputStream outputStream = null;
    private InputStream inputStream = null;
    DataListener listener = new SerialFrameHandler(this);

    /**
     * start() is called in the constructor, so messageHandler is created asynchronously on the new
     * background-priority thread shortly afterwards.
     */
    public SerialPortCardReader(Handler readerHandler, Context cxt) {
        super("SerialPortCardReader Handler", Process.THREAD_PRIORITY_BACKGROUND);
        handler = readerHandler;
        context = cxt;
        start();
    }

    /**
     * The path is opened at a fixed 4800, not baudRate. The port and each stream are created only
     * while still null, so repeated calls reuse them. Security and IO exceptions are only logged,
     * and the result is true in every case.
     */
    public final boolean openPort(String p) {
        try {
            if (cachedPort == null) {
                cachedPort = new CachedSPCardData(new File(p), 4800, 0);
                android.util.Log.d("mSerialPortmSerialPort", "" + cachedPort);
            }

            if (outputStream == null) {
                outputStream = cachedPort.getOutputStream();
                android.util.Log.d("mOutputStreammOutputStream", "" + outputStream);
            }

            if (inputStream == null) {
                inputStream = CachedSPCardData.getInputStream();
                android.util.Log.d("mInputStreammInputStream", "" + inputStream);
            }
        } catch (final SecurityException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Clearing the port and both streams makes the next openPort open them afresh; with no port
     * open, this does nothing and still returns true.
     */
    public final boolean closePort() {
        if (cachedPort != null) {
            android.util.Log.d("mInputStreammInputStream", "ClosePort");
            cachedPort.close();
            android.util.Log.d("mInputStreammInputStream", "ClosePort ok");
            cachedPort = null;
            outputStream = null;
            inputStream = null;
        }
        return true;
    }

    /**
     * 读卡程序前的初始化—多线程方式阻塞读卡
     */
    public final void initialize() {
        // stateCode -2 matches none of waitForResult's exit values, so polling keeps waiting until
        // the worker or CardReadHandler changes it.
        cardReady = false;
        stateCode = -2;
        if (rsaUtils == null)
            rsaUtils = new RSAUtils();
        if (aesUtils == null)
            aesUtils = new AESUtils();
        progress = 1;
        retryCount = 0;
        busy = false;
        cancelled = false;
        reading = false;
        simSerial = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        simSerial = "89860000000000000000";
        deviceId = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        //开始读卡流程
        this.startWorker();
    }

    /**
     * Blocks the calling thread for up to about 30 seconds. It must not run on this reader's
     * looper: CardReadHandler, which sets cardReady, could then never run, and the call would end
     * with "3".
     */
    public final String readCard() {
        initialize();
        return waitForResult();
    }

    /**
     * Starts a new worker thread for the card reading flow.
     */
    final synchronized void startWorker() {
        // Each call starts a separate WorkerThread for this reader; retries in CardReadHandler
        // call it again rather than reusing a thread.
        WorkerThread workerApdu = new WorkerThread(this);
        workerApdu.start();
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Created here so that CardReadHandler runs on this thread's looper and not on the
        // caller's.
        messageHandler = new CardReadHandler(this, this.getLooper());
    }

    /**
     * @param end 是否读卡完成
     * @function : update progress.
     */
    synchronized void updateProgress(boolean end) {
        // Progress moves in steps of 2 and is reported doubled. Starting from the 1 set by
        // initialize, it sends 6, 10 and so on up to 98 at progress 49. The next step, 51, would
        // give 102, so progress falls back to 48 and 96 is sent. With end set, reaching exactly
        // 100 (progress 50) is also cut back to 96.
        this.progress += 2;
        Message userMessage = new Message();
        userMessage.what = 20000002;
        if (progress << 1 > 100)
            progress = 48;
        if (end && progress << 1 >= 100)
            progress = 48;
        userMessage.obj = (progress << 1);
        messageHandler.sendMessage(userMessage);
    }

    /**
     * Closes the device handle if one is open; the field is nulled even when close throws, so a
     * later call does nothing.
     */
    final synchronized void releaseHandle() {
        try {
            if (serialPortDevice != null) {
                serialPortDevice.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        serialPortDevice = null;
    }


    /**
     * @param recvResult 接收到的APPDU命令
     * @return 返回APPDU命令被解密后的数据
     * @function: 解密APDU命令
     */
    public final byte[] decodePacket(byte[] recvResult) {
        // Frames have an 8-byte header whose bytes 4 to 7 go to b.b. The value it returns,
        // valueRes, is compared with the remaining length to pick a case. Input shorter than 8
        // bytes throws ArrayIndexOutOfBoundsException.
        byte[] len = new byte[4];
        len[0] = recvResult[4];
        len[1] = recvResult[5];
        len[2] = recvResult[6];
        len[3] = recvResult[7];
        int valueRes = android_serialport_api.b.b(len);
        byte[] responseHeader = new byte[8];
        byte[] result = null;
        System.arraycopy(recvResult, 0, responseHeader, 0, 8);
        // Exactly one frame, e.g. 40 bytes with valueRes 32: the 32-byte body is decrypted with
        // aesKey, header bytes 4 to 7 are rewritten from the plaintext length, and header and
        // plaintext are joined.
        if (valueRes + 8 == recvResult.length) {
            byte[] responseBody = new byte[valueRes];
            System.arraycopy(recvResult, 8, responseBody, 0, valueRes);
            byte[] decodeBytes = aesUtils.decrypt(aesKey, responseBody, responseBody.length);
            byte[] packetLen = android_serialport_api.b.b(decodeBytes.length);
            System.arraycopy(packetLen, 0, responseHeader, 4, packetLen.length);
            result = android_serialport_api.b.a(responseHeader, decodeBytes);
        } else {
            // Two frames joined, e.g. 60 bytes with valueRes 32: bytes 0 to 39 and 40 to 59 are
            // decrypted separately. A text frame's content goes to resultText and the other frame
            // is returned, with part2 winning when both are text. A buffer shorter than valueRes +
            // 8 returns null.
            if (valueRes + 8 < recvResult.length) {
                byte[] part1 = Arrays.copyOfRange(recvResult, 0, valueRes + 8);
                byte[] part2 = Arrays.copyOfRange(recvResult, valueRes + 8, recvResult.length);
                byte[] part1Result, part2Result;
                part1Result = CardCommandHelper.decryptPacket(part1, aesUtils, aesKey);
                part2Result = CardCommandHelper.decryptPacket(part2, aesUtils, aesKey);
                if (CardCommandHelper.isTextPacket(part1Result)) {
                    resultText = CardCommandHelper.readText(part1Result);
                }
                if (CardCommandHelper.isTextPacket(part2Result)) {
                    resultText = CardCommandHelper.readText(part2Result);
                }
                if (!CardCommandHelper.isTextPacket(part1Result)) {
                    result = part1Result;
                } else {
                    result = part2Result;
                }
            }
        }
        return result;
    }

    /**
     * @function : wait for result when reading card
     */
    public final String waitForResult() {
        // Polls every 250 ms; after 120 sleeps, about 30 seconds, it returns "3".
        int waitCount = 0;
        while (true) {
            if (cardReady) {
                DebugLog.debug("SENTER.STAGE_LOG", " iStateRet: " + stateCode);
                // On success (0 or 5), identityCard is formatted. A null or one-character result
                // is returned as is after sending the caller 90000009. Any other stateCode is
                // returned as its decimal string.
                if (stateCode == 0 || stateCode == 5) {
                    cardInfo = CardCommandHelper.formatCardInfo(identityCard);
                    DebugLog.debug("SENTER.STAGE_LOG", cardInfo);
                    if (cardInfo != null && cardInfo.length() >= 2) {
                        if (cardInfo == "4") { //出现代表ppse错误的时候
                            return "4";
                        }
                        if (handler != null) {
                            handler.sendEmptyMessage(30000003);
                        }
                        return cardInfo;
                    } else {
                        if (handler != null) {
                            handler.sendEmptyMessage(90000009);
                        }
                        return cardInfo;

                    }
                } else {
                    return String.format("%d", stateCode);
                }
            }
            SystemClock.sleep(250);
            // Failures are also checked after each sleep, so stateCode 1, 2 or -1 ends the wait
            // even while cardReady is false.
            if (stateCode == 1 || stateCode == 2 || stateCode == -1) {
                return String.format("%d", stateCode);
            }
            if (++waitCount > 120) {
                return String.format("%d", 3);
            }
        }
    }

    //GETSET Value of baudRate and devicePath
    public final int getBaudRate() {
        return baudRate;
    }

    public final void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public final String getDevicePath() {
        return devicePath;
    }

    public final void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }


    public final void setExtraInfo(String extra) {
        this.extraInfo = extra;
    }

    // 接收到 ff ff ff 三个字节时返回 true
    boolean isEndMarker(byte[] data) {
        boolean matched = false;
        // Java bytes are signed, so 0xFF reads as -1; only a 3-byte array of 0xFF matches.
        if (data.length == 3 && data[0] == -1 && data[1] == -1 && data[2] == -1) {
            Log.e("SENTER.DEVICE_LOG", "ff ff ff 1");
            matched = true;
        }
        return matched;
    }

    void onRawData(byte[] data) {
    }

    // 组装加密后的 CCID 数据帧：4 字节帧头 + 4 字节长度 + 密文
    boolean buildCcidFrame() {
        boolean built = false;
        if (simSerial != null || simSerial.length() > 0) {
            byte[] payload = CardCommandHelper.buildCcidPayload(ccid, samId, tempBuffer, extraInfo, simSerial, deviceId);
            byte[] encrypted = aesUtils.encrypt(aesKey, payload, payload.length);
            byte[] lengthBytes = android_serialport_api.b.b(encrypted.length);
            // The 8 extra bytes hold the header 2, 0, 2, 32 and the encrypted length, followed by
            // the ciphertext. For example, 48 bytes of ciphertext give a 56-byte frame.
            sendFrame = new byte[encrypted.length + 8];
            sendFrame[0] = 2;
            sendFrame[1] = 0;
            sendFrame[2] = 2;
            sendFrame[3] = 32;
            DebugLog.debug("SENTER.DEVICE_LOG", "AESccidLength:" + android_serialport_api.b.c(lengthBytes));
            System.arraycopy(lengthBytes, 0, sendFrame, 4, lengthBytes.length);
            System.arraycopy(encrypted, 0, sendFrame, 8, encrypted.length);
            built = true;
        }
        return built;
    }

    void completeProgress(int value) {
        // Setting 50 means the next updateProgress goes to 52, which would report 104, so it drops
        // to 48 and sends 96.
        progress = 50;
    }

    /**
     * 将 wlt 照片数据解码为 bmp，并把头像字节发送给消息Handler
     */
    void decodeAvatar(byte[] wltData) {
        if (wltData != null || wltData.length >= 1024) {
            // The photo passes through two files in app-private storage. The raw data is written
            // to image.wlt, DecodeWlt converts it to image.bmp, and the bitmap is read back as
            // bytes; both files are deleted afterwards.
            File wltFile = context.getFileStreamPath("image.wlt");
            File bmpFile = context.getFileStreamPath("image.bmp");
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
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DebugLog.info("result", "" + result);
                // Only a positive result posts the avatar; otherwise no 40000004 message leaves
                // here, so CardReadHandler does not set cardReady from this call.
                if (result > 0) {
                    Message avatarMessage = new Message();
                    avatarMessage.what = 40000004;
                    avatarMessage.obj = CardCommandHelper.bitmapToBytes(BitmapFactory.decodeFile(bmpPath));
                    messageHandler.sendMessage(avatarMessage);
                }
                File tempWlt = new File(wltPath);
                if (tempWlt.isFile() && tempWlt.exists()) {
                    if (tempWlt.delete()) {
                        Log.e("SENTER.DEVICE_LOG", "删除成功");
                    } else {
                        Log.e("SENTER.DEVICE_LOG", "删除失败");
                    }
                }
                File tempBmp = new File(bmpPath);
                if (tempBmp.isFile() && tempBmp.exists()) {
                    if (tempBmp.delete()) {
                        Log.e("SENTER.DEVICE_LOG", "删除成功photo");
                    } else {
                        Log.e("SENTER.DEVICE_LOG", "删除失败");
                    }
                }
            } catch (Exception e) {
                // Any failure in writing, converting or reading sets stateCode 5 and still posts a
                // 1024-byte zeroed avatar, so CardReadHandler stores it and sets cardReady.
                stateCode = 5;
                byte[] emptyAvatar = new byte[1024];
                Arrays.fill(emptyAvatar, (byte) 0);
                Message avatarMessage = new Message();
                avatarMessage.what = 40000004;
                avatarMessage.obj = emptyAvatar;
                if (messageHandler != null) {
                    messageHandler.sendMessage(avatarMessage);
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

    void onReadFinished() {
    }
}
