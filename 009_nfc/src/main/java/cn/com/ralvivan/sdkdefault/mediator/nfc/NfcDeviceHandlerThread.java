/*
 * Drives a USB-attached card reader on its own looper thread. openUsbDevice finds one of two known
 * reader models and wraps it in a UsbConnection. readCard or initReader then gather SIM and device
 * identifiers, open the connection and start a worker thread, and readCard polls the shared
 * volatile stateRet and readFinished fields until the read ends, fails or times out. Request and
 * response packets are framed as an 8-byte header plus AES ciphertext: buildRequestPacket builds
 * them and decryptResponse unpacks them with the same aesKey. Progress and photo bytes go out
 * through the static messageHandler, and readIdentityCard and writeSimCard exchange APDU commands
 * and close the connection on every return.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import cn.com.ralvivan.sdkdefault.comm.socket.ByteUtils;
import cn.com.ralvivan.sdkdefault.comm.socket.ConnectionState;
import cn.com.ralvivan.sdkdefault.comm.socket.SocketClient;
import cn.com.ralvivan.sdkdefault.listener.ReaderListener;
import cn.com.ralvivan.sdkdefault.helper.ApduHelper;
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

public final class NfcDeviceHandlerThread extends HandlerThread {
    byte[] dataBuffer;
    /**
     * AES key of 32 bytes, shared by buildRequestPacket for encryption and decryptResponse for
     * decryption.
     */
    byte[] aesKey;
    /**
     * Encrypted request framed by buildRequestPacket: four fixed bytes, then four bytes of
     * ciphertext length, then the ciphertext.
     */
    byte[] requestPacket;
    /**
     * Nine bytes sent, with a length prefix, as the reader-info field of the request payload.
     */
    byte[] readerInfo;
    /**
     * Card serial read by buildRequestPacket. Its last byte is left out of the payload, and when
     * that byte is zero no packet is built.
     */
    byte[] serialBuffer;
    byte[] blockBuffer;
    byte[] auxBuffer;
    Handler resultHandler;
    Context context;
    UsbConnection connection;
    SocketClient socketClient;
    RSAUtils rsaUtils;
    AESUtils aesUtils;
    /**
     * Status code taken by decryptResponse from the last decrypted frame that carries one; it
     * stays empty until then.
     */
    String responseCode;
    /**
     * Stage flags, reset to false before every readCard or initReader run.
     */
    boolean stepOneDone;
    boolean stepTwoDone;
    boolean stepThreeDone;
    /**
     * Card fields filled during a read and serialised to JSON by waitForResult once readFinished
     * is set.
     */
    IdentityCardZ identityCard;
    int status;
    String sessionId;
    private String jsonResult;
    ReaderListener listener;
    boolean readFinished;
    /**
     * Read outcome shared across threads, hence volatile. readCard starts it at -2, waitForResult
     * treats 0 as success and aborts early on 1, 2 or -1, and decodePhoto sets 5 when the photo
     * cannot be decoded.
     */
    volatile int stateRet;
    /**
     * Progress counter. reportProgress adds 2 and sends twice its value, so readCard's starting
     * value of 1 gives a first report of 6.
     */
    volatile int retryCount;
    static int retryLimit;
    /**
     * Set through setExtraData; buildRequestPacket uses it only when it is non-empty.
     */
    String extraData;
    String deviceId;
    String simSerial;
    /**
     * Static, so it points at the handler of the most recently prepared instance. It is set in
     * onLooperPrepared, so reportProgress and decodePhoto need that looper running first.
     */
    static Handler messageHandler;
    private static final String TAG = "SENTER.STAGE_LOG";
    private static final String DEVICE_TAG = "SENTER.DEVICE_LOG";

    /**
     * Priority 10 is Android's background thread priority. start() runs last, after every field is
     * set, so the new thread sees a complete object; messageHandler may still be unset when the
     * constructor returns.
     */
    public NfcDeviceHandlerThread(Handler resultHandler, Context context) {
        super("NFCDevice Handler", 10);
        this.responseCode = "";
        this.stepOneDone = false;
        this.stepTwoDone = false;
        this.stepThreeDone = false;
        this.identityCard = new IdentityCardZ();
        this.readFinished = false;
        this.connection = null;
        this.socketClient = null;
        this.rsaUtils = null;
        this.aesUtils = null;
        this.listener = new DeviceReaderListener(this);
        this.aesKey = new byte[32];
        this.blockBuffer = new byte[16];
        this.readerInfo = new byte[9];
        this.stateRet = 0;
        this.retryCount = 0;
        this.extraData = "";
        this.deviceId = "";
        this.simSerial = "";
        this.resultHandler = resultHandler;
        this.context = context;
        this.start();
    }

    /**
     * Picks the first device in the map that matches either vendor/product pair, so map order
     * decides the winner when both are plugged in. Without permission it asks the user through a
     * broadcast PendingIntent and returns false, so the caller must call again after permission is
     * granted. Only a true return leaves a UsbConnection that startReading can open.
     */
    public final synchronized boolean openUsbDevice() {
        UsbManager usbManager = null;
        android.hardware.usb.UsbDevice device = null;

        usbManager = (UsbManager) this.context.getSystemService("usb");
        if (usbManager == null) {
            return false;
        } else {
            HashMap list = usbManager.getDeviceList();
            if (list == null) {
                return false;
            }

            Iterator iter = list.values().iterator();
            UsbDevice dvc;
            while (iter.hasNext()) {
                dvc = (UsbDevice) iter.next();
                if (dvc.getVendorId() == 2414 && dvc.getProductId() == 1539) {
                    device = dvc;
                    break;
                }

                if (dvc.getVendorId() == 4292 && dvc.getProductId() == 35355) {
                    device = dvc;
                    break;
                }
            }

            if (device == null) {
                return false;
            } else {
                if (!usbManager.hasPermission(device)) {
                    String ACTION_USB_PERMISSION = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(device, mPermissionIntent);
                    return false;
                } else {
                    if (usbManager.hasPermission(device)) {
                        this.connection = new UsbConnection(usbManager, device);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Blocks the caller for up to about 30 seconds while waitForResult polls. Unlike initReader,
     * it also clears readFinished and sets stateRet to -2, a value waitForResult neither accepts
     * nor aborts on, so polling continues until another thread changes it.
     */
    public final String readCard() {
        this.readFinished = false;
        this.stateRet = -2;
        if (this.rsaUtils == null) {
            this.rsaUtils = new RSAUtils();
        }

        if (this.aesUtils == null) {
            this.aesUtils = new AESUtils();
        }

        this.retryCount = 1;
        retryLimit = 3;
        this.stepOneDone = false;
        this.stepTwoDone = false;
        this.stepThreeDone = false;
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
        // getSimSerialNumber may return null, for example without a SIM. A fixed serial is used
        // then, so buildRequestPacket always has a SIM field.
        this.simSerial = telephonyManager.getSimSerialNumber();
        if (this.simSerial == null || this.simSerial.length() <= 0) {
            this.simSerial = "8986009615159A606708";
        }

        // May be null; buildRequestPacket puts a fixed id in its place before building the
        // payload.
        this.deviceId = telephonyManager.getDeviceId();
        this.startReading();
        return this.waitForResult();
    }

    /**
     * Same preparation as readCard, but returns at once. It leaves readFinished and stateRet as
     * they are, so a caller that polls afterwards sees whatever values they already hold.
     */
    public final void initReader() {
        if (this.rsaUtils == null) {
            this.rsaUtils = new RSAUtils();
        }

        if (this.aesUtils == null) {
            this.aesUtils = new AESUtils();
        }

        this.retryCount = 1;
        retryLimit = 3;
        this.stepOneDone = false;
        this.stepTwoDone = false;
        this.stepThreeDone = false;
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService("phone");
        this.simSerial = telephonyManager.getSimSerialNumber();
        if (this.simSerial == null || this.simSerial.length() <= 0) {
            this.simSerial = "8986009615159A606708";
        }

        this.deviceId = telephonyManager.getDeviceId();
        this.startReading();
    }

    public final void onReaderStatusChanged(OTGCardReader.READER_STATUS reader_status) {
    }

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Requires a connection from openUsbDevice. closeConnection nulls it after each
     * readIdentityCard or writeSimCard, so openUsbDevice must run again before the next read.
     */
    final void startReading() {
        this.connection.open();
        this.startWorker();
    }

    /**
     * Runs on this thread once its looper exists. messageHandler is built on that looper, so
     * messages sent to it are handled here rather than on the sender's thread.
     */
    @Override
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
        messageHandler = new DeviceMessageHandler(this, this.getLooper());
    }

    /**
     * Synchronized because += on the volatile counter is not atomic by itself. Reports use code
     * 20000002. Example from readCard's start of 1: the 24th call reaches 49 and sends 98, and the
     * 25th reaches 51 (102), resets to 48 and sends 96. Without retry, 50 then sends exactly 100;
     * with retry, that value is clamped back to 48.
     */
    private synchronized void reportProgress(boolean retry) {
        this.retryCount += 2;
        Message msg = new Message();
        msg.what = 20000002;
        if ((this.retryCount << 1) > 100) {
            this.retryCount = 48;
            Logger.log(DEVICE_TAG, String.format(">100 order_times= %d", this.retryCount));
        }

        if (retry && (this.retryCount << 1) >= 100) {
            this.retryCount = 48;
        }

        msg.obj = this.retryCount << 1;
        Logger.log(DEVICE_TAG, String.format(" order_times= %d", this.retryCount));
        messageHandler.sendMessage(msg);
    }

    public final String getFilesPath() {
        return this.context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * socketClient is cleared even when close throws, so the next user must create a new client.
     * With no client, the call only logs.
     */
    final synchronized void closeSocket() {
        try {
            Logger.log(TAG, "关闭sockt");
            if (this.socketClient != null) {
                this.socketClient.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.socketClient = null;
    }

    /**
     * Failures while releasing or closing are only logged. connection is nulled regardless, so
     * every later use needs a new openUsbDevice.
     */
    final void closeConnection() {
        try {
            this.connection.releaseInterface();
            this.connection.close();
        } catch (Exception e) {
            Logger.log(TAG, "关闭网络资源失效");
        }

        this.connection = null;
    }

    /**
     * Each call starts a new worker thread; none is reused between reads.
     */
    private synchronized void startWorker() {
        (new DeviceWorker(this)).start();
    }

    /**
     * Expects the frame that buildRequestPacket produces: an 8-byte header whose bytes 4-7 hold
     * the ciphertext length, then the ciphertext. The case is chosen by comparing length + 8 with
     * data.length. Example: 40 bytes with length 32 is one frame; 70 bytes with length 32 is split
     * at 40 into two frames; 30 bytes with length 32 returns null. Data shorter than 8 bytes
     * throws.
     */
    public final byte[] decryptResponse(byte[] data) {
        byte[] lengthByte = new byte[4];
        lengthByte[0] = data[4];
        lengthByte[1] = data[5];
        lengthByte[2] = data[6];
        lengthByte[3] = data[7];

        int lengthValue = ByteUtils.bytesToInt(lengthByte);
        byte[] encBytes;
        byte[] dataHead = new byte[8];
        byte[] rawBytes = null;
        System.arraycopy(data, 0, dataHead, 0, 8);

        // 解密
        if (lengthValue + 8 == data.length) {
            // One whole frame. After decryption, header bytes 4-7 are overwritten with the
            // plaintext length, so the returned header still describes the bytes after it.
            encBytes = new byte[lengthValue];
            System.arraycopy(data, 8, encBytes, 0, lengthValue);
            rawBytes = aesUtils.decrypt(aesKey, encBytes, encBytes.length);
            byte[] tLenByte = ByteUtils.intToBytes(rawBytes.length);
            System.arraycopy(tLenByte, 0, dataHead, 4, tLenByte.length);
            dataHead = ByteUtils.concat(dataHead, rawBytes);
            return dataHead;

        } else if (lengthValue + 8 < data.length) {
            // 两个APDU
            byte[] apdu1 = Arrays.copyOfRange(data, 0, lengthValue + 8);
            // The second frame starts right after the first frame's 8 + lengthValue bytes. Each
            // frame is decrypted on its own.
            byte[] apdu2 = Arrays.copyOfRange(data, lengthValue + 8, data.length);
            byte[] vres1 = ApduHelper.decryptPacket(apdu1, aesUtils, aesKey);
            byte[] vres2 = ApduHelper.decryptPacket(apdu2, aesUtils, aesKey);

            if (ApduHelper.hasStatusCode(vres1)) {
                responseCode = ApduHelper.getStatusCode(vres1);
            }

            // This check runs last, so responseCode holds the second frame's status when both
            // frames carry one.
            if (ApduHelper.hasStatusCode(vres2)) {
                responseCode = ApduHelper.getStatusCode(vres2);
            }


            // The first frame is returned unless hasStatusCode finds a status in it; only then is
            // the second frame returned.
            if (!ApduHelper.hasStatusCode(vres1)) {
                return vres1;
            } else {
                return vres2;
            }
        } else {
            // The declared length exceeds the bytes received, so nothing is decrypted and null is
            // returned. Callers must handle null.
            return rawBytes;
        }
    }

    public final void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    /**
     * Polls every 250 ms for 121 rounds, about 30 seconds, and returns either a decimal result
     * code as a string or the card JSON. readFinished is checked before each sleep, so a read that
     * has already finished returns without delay.
     */
    public final String waitForResult() {
        int attempt = 0;
        do {
            if (this.readFinished) {
                Logger.log(TAG, " iStateRet: " + this.stateRet);
                // Once the read is finished, any non-zero outcome, such as 5 from decodePhoto, is
                // returned as its number.
                if (this.stateRet != 0) {
                    return String.format("%d", this.stateRet);
                }

                JSONObject json = new JSONObject();

                try {
                    json.put("address", this.identityCard.address);
                    JSONArray avatarArray = new JSONArray();
                    int length;
                    int index;
                    // Byte arrays become JSON arrays of signed numbers from -128 to 127. A null
                    // array is written as an empty array, not left out.
                    if (this.identityCard.avatar != null) {
                        length = this.identityCard.avatar.length;

                        for (index = 0; index < length; ++index) {
                            avatarArray.put(this.identityCard.avatar[index]);
                        }
                    }

                    json.put("avatar", avatarArray);
                    json.put("birth", this.identityCard.birth);
                    json.put("cardNo", this.identityCard.cardNo);
                    json.put("dn", this.identityCard.dn);
                    json.put("ethnicity", this.identityCard.ethnicity);
                    json.put("name", this.identityCard.name);
                    json.put("period", this.identityCard.period);
                    json.put("SAMID", this.identityCard.SAMID);
                    json.put("sex", this.identityCard.sex);
                    json.put("authority", this.identityCard.authority);
                    JSONArray originalArray = new JSONArray();
                    if (this.identityCard.originalBytes != null) {
                        length = this.identityCard.originalBytes.length;

                        for (index = 0; index < length; ++index) {
                            originalArray.put(this.identityCard.originalBytes[index]);
                        }
                    }

                    json.put("originalBytes", originalArray);
                    json.put("originalString", this.identityCard.originalString);
                    json.put("checkcode", this.identityCard.checkcode);
                    json.put("Uuid", this.identityCard.Uuid);
                    json.put("TimeTag", this.identityCard.TimeTag);
                    json.put("SignStr", this.identityCard.SignStr);
                    JSONArray photoArray = new JSONArray();
                    if (this.identityCard.picwlt != null) {
                        length = this.identityCard.picwlt.length;

                        for (index = 0; index < length; ++index) {
                            photoArray.put(this.identityCard.picwlt[index]);
                        }
                    }

                    json.put("picwlt", photoArray);
                    this.jsonResult = json.toString();
                    // Code 90000009 is sent for a result shorter than two characters and 30000003
                    // otherwise. Either is sent only if a resultHandler was given.
                    if (this.jsonResult == null || this.jsonResult.length() < 2) {
                        if (this.resultHandler != null) {
                            this.resultHandler.sendEmptyMessage(90000009);
                        }
                    } else if (this.resultHandler != null) {
                        this.resultHandler.sendEmptyMessage(30000003);
                    }

                    return this.jsonResult;
                } catch (JSONException e) {
                    Logger.log("test", e.toString());
                    Logger.log(TAG, this.jsonResult);
                    // A JSON error is reported as "4".
                    return "4";
                }
            }

            SystemClock.sleep(250L);
            Logger.log(TAG, " iStateRet: " + this.stateRet);
            // 1, 2 and -1 end polling before the read finishes. Other unfinished values, including
            // readCard's -2, keep the loop going.
            if (this.stateRet == 1 || this.stateRet == 2 || this.stateRet == -1) {
                return String.format("%d", this.stateRet);
            }
        } while (++attempt <= 120);

        // A timeout is reported as "3".
        return String.format("%d", 3);
    }

    /**
     * Runs three groups of APDU commands. It returns 0 on success, 1 when the verify reply is
     * rejected, and -1 on a lost connection, a bad serial or a rejected confirm reply. The
     * connection is closed on each of these returns.
     */
    public final int readIdentityCard(byte[] data) {
        byte[] resp = null;
        String strTemp = "";
        int i = 0;
        // Only the last reply in each group is kept and checked; earlier replies are dropped.
        for (int index = 0; index < ApduHelper.readSerialCommands.length; ++index) {
            byte[] command = ApduHelper.wrapCommand(ApduHelper.readSerialCommands[index]);
            resp = ApduHelper.unwrapResponse(this.connection.transceive(command));
            // The state is checked after every exchange, and a CLOSE state ends the read at once
            // with -1.
            if (this.connection.getState() == ConnectionState.CLOSE) {
                this.closeConnection();
                return -1;
            }
        }

        strTemp = ApduHelper.parseSerial(resp);
        // A serial that contains eight zeros in a row, or one that is empty, is rejected.
        if (strTemp.indexOf("00000000") >= 0 || strTemp.length() == 0) {
            this.closeConnection();
            return -1;
        }

        byte[] serialBytes = strTemp.getBytes();
        // data must have room for the whole serial; a shorter buffer makes arraycopy throw.
        System.arraycopy(serialBytes, 0, data, 0, serialBytes.length);
        resp = null;

        for (int index = 0; index < ApduHelper.verifyCommands.length; ++index) {
            byte[] command = ApduHelper.wrapCommand(ApduHelper.verifyCommands[index]);
            resp = ApduHelper.unwrapResponse(this.connection.transceive(command));
            if (this.connection.getState() == ConnectionState.CLOSE) {
                this.closeConnection();
                return -1;
            }
        }

        // Reply bytes from index 2 on become lowercase hex. The comparisons ignore case, so the
        // uppercase constants still match.
        i = 2;
        String verifyHex = "";
        while (i < resp.length) {
            String formattedString = String.format("%02x", resp[i]);
            verifyHex = verifyHex + formattedString;
            i++;
        }

        // An accepted reply is exactly 11 bytes after the two skipped ones: 22 hex characters,
        // made of nine ff bytes and then status 9000. Example: ff repeated nine times followed by
        // 90 00 passes; any other length or content returns 1.
        if (verifyHex.length() != 22) {
            this.sendCleanupCommand();
            this.closeConnection();
            return 1;
        }

        String verifyData = verifyHex.substring(0, 18);
        String verifyStatus = verifyHex.substring(18, 22);
        if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(verifyData)) {
            this.sendCleanupCommand();
            this.closeConnection();
            return 1;
        }

        if (!"9000".equalsIgnoreCase(verifyStatus)) {
            this.sendCleanupCommand();
            this.closeConnection();
            return 1;
        }
        resp = null;
        for (int index = 0; index < ApduHelper.confirmCommands.length; ++index) {
            byte[] command = ApduHelper.wrapCommand(ApduHelper.confirmCommands[index]);
            resp = ApduHelper.unwrapResponse(this.connection.transceive(command));
            if (this.connection.getState() == ConnectionState.CLOSE) {
                this.closeConnection();
                return -1;
            }
        }

        // Cleanup is sent before the confirm reply is checked, so it goes out whether or not that
        // check passes. From here on, failures return -1 instead of 1.
        this.sendCleanupCommand();

        String confirmHex = "";

        for (int index = 2; index < resp.length; ++index) {
            String formattedString = String.format("%02x", resp[index]);
            confirmHex = confirmHex + formattedString;
        }

        String confirmData;
        String confirmStatus;
        if (confirmHex.length() != 22) {
            this.closeConnection();
            return -1;
        }

        confirmData = confirmHex.substring(0, 18);
        confirmStatus = confirmHex.substring(18, 22);
        if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(confirmData)) {
            this.closeConnection();
            return -1;
        }

        if (!"9000".equalsIgnoreCase(confirmStatus)) {
            this.closeConnection();
            return -1;
        }

        this.closeConnection();
        return 0;
    }

    /**
     * 运行SIM卡写入脚本，然后写入IMSI
     */
    public final boolean writeSimCard(String imsiDirectoryPath, String imsiString) {
        // Returns true only when every script step and the final IMSI command answer as expected.
        // Any mismatch or CLOSE state returns false, and every return closes the connection.
        boolean flag = false;
        String str1 = "";
        // Builds a digit field with swapped pairs: strip +86, add the prefix and a trailing F,
        // then swap each pair of characters. Example: "123" gives "801986123F", and its pairs 80
        // 19 86 12 3F become "08916821F3". If the total length is odd, the pair count drops the
        // last character.
        String str7 = imsiString.replace("+86", "");
        String str6 = "801986" + str7 + "F";
        int pairCount = str6.length() / 2;
        for (int i = 0; i < pairCount; i++) {
            str1 = str1 + str6.substring(1, 2);
            str1 = str1 + str6.substring(0, 1);
            str6 = str6.substring(2);
        }

        // Script entries are separated by '!'. Each entry holds the command hex, a flag, an empty
        // field and the expected reply, and the swapped field is added inside the data of the last
        // command.
        str6 = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX";
        str6 = str6 + "!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF";
        str6 = str6 + str1;
        str6 = str6 + "FFFFFFFFFFFF,S,,9000";

        //以"！"分隔这指令
        String[] sendPsamCMD = str6.split("!");
        byte[] bsendzhiling = null;
        byte[] bget;
        // The script starts with '!', so split yields an empty first element and parsing starts at
        // index 1.
        for (int i = 1; i < sendPsamCMD.length; i++) {
            String cmdLine = sendPsamCMD[i];
            // The expected reply is whatever follows the first ",,". The command is the text
            // before the first single comma.
            int sepIndex = cmdLine.indexOf(",,");
            if (-1 == sepIndex) {
                Log.d("", "写卡脚本格式解析返回字符错误！");
                closeConnection();
                return flag;
            }
            //返回值
            String str2 = cmdLine.substring(sepIndex + 2).trim();

            String str3 = cmdLine.substring(0, sepIndex);
            int commaIndex = str3.indexOf(",");
            if (-1 == commaIndex) {
                Log.d("", "写卡脚本格式解析脚本命令错误！");
                closeConnection();
                return flag;
            }

            str3 = str3.substring(0, commaIndex);
            // Command hex must have an even number of valid hex digits, or parseInt throws
            // NumberFormatException.
            bsendzhiling = new byte[str3.length() / 2];
            int b = 0;
            for (int m = 0; m < str3.length(); m += 2) {
                bsendzhiling[b++] = (byte) Integer.parseInt(str3.substring(m, m + 2), 16);
            }

            Logger.log(DEVICE_TAG, "bsendzhiling:" + ByteUtils.toHexString(bsendzhiling));

            bsendzhiling = ApduHelper.wrapCommand(bsendzhiling);
            bget = ApduHelper.unwrapResponse(connection.transceive(bsendzhiling));

            Logger.log(DEVICE_TAG, "get:" + ByteUtils.toHexString(bget));

            if (connection.getState() == ConnectionState.CLOSE) {
                closeConnection();
                return flag;
            }

            str3 = "";
            for (int k = 2; k < bget.length; k++) {
                str3 += String.format("%02x", bget[k]);
            }

            SystemClock.sleep(20L);
            Logger.log(DEVICE_TAG, "str8:" + str3);
            // "9FXX" accepts any reply that begins with 9F. Any other expectation must equal the
            // lowercase hex reply exactly, case included.
            if (!"9FXX".equals(str2)) {
                String[] parts = str3.split(" ");
                str3 = "";

                int n;
                for (n = 0; n < parts.length; ++n) {
                    str3 = str3 + parts[n];
                    str3 = str3.trim();
                }

                if (!str3.equals(str2)) {
                    closeConnection();
                    return flag;
                }
            } else if (!str3.toUpperCase().startsWith("9F")) {
                closeConnection();
                return flag;
            }
        }

        //驱动SIM卡写入写入IMSI
        str1 = "";
        String str5 = "";
        str5 = "A0F4000012";
        // The directory path gets "809" in front and is swapped in pairs like the IMSI, so its
        // total length must be even or substring throws. Example: path "1" gives "8091", which
        // swaps to "0819".
        String str4 = "809" + imsiDirectoryPath;
        for (int k = 0; k < str4.length(); k += 2) {
            String str8 = str4.substring(k, k + 2);
            String str9 = str8.substring(0, 1);
            String str10 = str8.substring(1, 2);
            str8 = str10 + str9;
            str1 = str1 + str8;
        }

        // The swapped field is added twice after the fixed command header.
        str5 = str5 + str1 + str1;
        Logger.log(DEVICE_TAG, "IMSI String:" + str5);

        bsendzhiling = new byte[str5.length() / 2];
        int byte3 = 0;
        for (int k = 0; k < str5.length(); k += 2) {
            bsendzhiling[byte3++] = (byte) Integer.parseInt(str5.substring(k, k + 2), 16);
        }

        Logger.log(DEVICE_TAG, "IMSI bsendzhiling:" + ByteUtils.toHexString(bsendzhiling));

        bsendzhiling = ApduHelper.wrapCommand(bsendzhiling);
        bget = ApduHelper.unwrapResponse(connection.transceive(bsendzhiling));

        Logger.log(DEVICE_TAG, "get:" + ByteUtils.toHexString(bget));

        if (connection.getState() == ConnectionState.CLOSE) {
            closeConnection();
            return flag;
        }

        str6 = "";
        for (int i2 = 2; i2 < bget.length; i2++) {
            str6 += String.format("%02x", bget[i2]);
        }

        SystemClock.sleep(20L);
        Logger.log(DEVICE_TAG, "str8:" + str6);

        // Only an exact 9000 reply after the two skipped bytes counts as success.
        if (!str6.equals("9000")) {
            closeConnection();
            return flag;
        } else {
            closeConnection();
            flag = true;
            return flag;
        }
    }

    /**
     * The reply is ignored and 0 is always returned. On a CLOSE state it also nulls connection, so
     * the caller's next closeConnection only logs.
     */
    private int sendCleanupCommand() {
        byte[] command = ApduHelper.wrapCommand(ApduHelper.cleanupCommand);
        ApduHelper.unwrapResponse(this.connection.transceive(command));
        if (this.connection.getState() == ConnectionState.CLOSE) {
            this.closeConnection();
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Lets other classes in the package trigger the private, synchronized reportProgress.
     */
    static void postProgress(NfcDeviceHandlerThread thread, boolean retry) {
        thread.reportProgress(retry);
    }

    /**
     * Builds requestPacket and returns true, or returns false and leaves it untouched when
     * serialBuffer ends in a zero byte. It needs connection, aesUtils and serialBuffer to be set
     * already. As a side effect, it sets the shared ApduHelper.transferTimeout from the reader's
     * device name.
     */
    static boolean buildRequestPacket(NfcDeviceHandlerThread thread) {
        boolean built = false;
        if (thread.simSerial != null || thread.simSerial.length() > 0) {
            String deviceName = thread.connection.getDeviceName();
            byte[] nameBytes = deviceName.getBytes();
            byte[] nameLength = ByteUtils.lengthToBytes(nameBytes.length);
            byte[] infoLength = ByteUtils.lengthToBytes(thread.readerInfo.length);
            if (thread.serialBuffer != null && thread.serialBuffer[thread.serialBuffer.length - 1] == 0) {
                return false;
            }
            Logger.log(TAG, deviceName);
            String upperName = deviceName.toUpperCase();
            // Matching uses the uppercased name. A name that contains any of these seven markers
            // gets a timeout of 80; every other name gets 250.
            if (!upperName.contains("710__") && !upperName.contains("710_B") && !upperName.contains("710B_")
                    && !upperName.contains("710A_") && !upperName.contains("710_A") && !upperName.contains("710 B")
                    && !upperName.contains("710B ")) {
                ApduHelper.transferTimeout = 250;
            } else {
                ApduHelper.transferTimeout = 80;
            }
            byte[] simBytes = thread.simSerial.getBytes();
            byte[] header = {-69, -69, -69, -106, 105, -69};
            if (thread.deviceId == null) {
                thread.deviceId = "865166026465685";
            }
            byte[] deviceIdBytes = thread.deviceId.getBytes();
            byte[] simLength = ByteUtils.lengthToBytes(simBytes.length);
            byte[] simField = ByteUtils.concat(simLength, simBytes);
            byte[] deviceIdLength = ByteUtils.lengthToBytes(deviceIdBytes.length);
            byte[] deviceIdField = ByteUtils.concat(deviceIdLength, deviceIdBytes);
            byte[] serial = Arrays.copyOfRange(thread.serialBuffer, 0, thread.serialBuffer.length - 1);
            byte[] serialLength = ByteUtils.lengthToBytes(serial.length);
            byte[] trailer = {55, 1};
            byte[] nameField = ByteUtils.concat(nameLength, nameBytes);
            byte[] infoField = ByteUtils.concat(infoLength, thread.readerInfo);
            byte[] serialField = ByteUtils.concat(serialLength, serial);
            // These ten fixed filler bytes are sent as the extra field unless extraData is
            // non-empty.
            byte[] extra = {-69, -69, -69, -69, -69, -69, -69, -69, -69, -69};
            if (thread.extraData.length() > 0) {
                extra = thread.extraData.getBytes();
            }
            byte[] extraLength = ByteUtils.lengthToBytes(extra.length);
            byte[] extraField = ByteUtils.concat(extraLength, extra);
            // header, SIM serial, device id, reader name, reader info, card serial, extra data, trailer
            byte[] payload = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(
                    ByteUtils.concat(ByteUtils.concat(header, simField), deviceIdField), nameField), infoField),
                    serialField), extraField), trailer);
            // Every field carries a lengthToBytes prefix so the receiver can split the payload.
            // The whole payload is then encrypted in a single call.
            byte[] encrypted = thread.aesUtils.encrypt(thread.aesKey, payload, payload.length);
            byte[] encryptedLength = ByteUtils.intToBytes(encrypted.length);
            // This is the 8-byte layout that decryptResponse reads: four fixed bytes, the
            // encrypted length at bytes 4-7, and ciphertext from byte 8. Example: 48 bytes of
            // ciphertext give a 56-byte packet.
            thread.requestPacket = new byte[encrypted.length + 8];
            thread.requestPacket[0] = 2;
            thread.requestPacket[1] = 0;
            thread.requestPacket[2] = 2;
            thread.requestPacket[3] = 32;
            System.arraycopy(encryptedLength, 0, thread.requestPacket, 4, encryptedLength.length);
            System.arraycopy(encrypted, 0, thread.requestPacket, 8, encrypted.length);
            built = true;
        }
        return built;
    }

    /**
     * Writes the raw photo bytes to image.wlt in the app's files directory and converts them with
     * Wlt2Bmp into image.bmp. It then sends the bitmap bytes with code 40000004 and deletes both
     * files. Every call uses the same two file names.
     */
    static void decodePhoto(NfcDeviceHandlerThread thread, byte[] wltData) {
        if (wltData != null || wltData.length >= 1024) {
            File wltFile = thread.context.getFileStreamPath("image.wlt");
            File bmpFile = thread.context.getFileStreamPath("image.bmp");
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
                Log.i("result", "" + result);
                // Only a result above 0 leads to a photo message. Otherwise nothing is sent, but
                // the files are still removed.
                if (result > 0) {
                    Message message = new Message();
                    message.what = 40000004;
                    message.obj = ApduHelper.bitmapToBytes(BitmapFactory.decodeFile(bmpPath));
                    messageHandler.sendMessage(message);
                }
                File file = new File(wltPath);
                if (file.isFile() && file.exists()) {
                    if (file.delete()) {
                        Logger.log(DEVICE_TAG, "删除成功");
                    } else {
                        Logger.log(DEVICE_TAG, "删除失败");
                    }
                }
                File photoFile = new File(bmpPath);
                if (photoFile.isFile() && photoFile.exists()) {
                    if (photoFile.delete()) {
                        Logger.log(DEVICE_TAG, "删除成功photo");
                    } else {
                        Logger.log(DEVICE_TAG, "删除失败");
                    }
                }
            } catch (Exception e) {
                // Any failure sets stateRet to 5, which waitForResult returns once the read
                // finishes. A 1024-byte zero array is still sent under the same code, so the
                // receiver gets a photo message either way.
                thread.stateRet = 5;
                byte[] emptyPhoto = new byte[1024];
                Arrays.fill(emptyPhoto, (byte) 0);
                Message message = new Message();
                message.what = 40000004;
                message.obj = emptyPhoto;
                if (messageHandler != null) {
                    messageHandler.sendMessage(message);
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

    static {
        // Starting value before any read; readCard and initReader set the same value again.
        retryLimit = 3;
    }
}
