/*
 * Drives a Bluetooth ID-card reader together with a remote server. connect and disconnect manage a
 * BluetoothConnection and report the outcome to the caller's Handler. startRead and readCardSync
 * reset the per-read flags and launch a ReadWorker. The thread's own looper hosts
 * CardMessageHandler through the static workHandler, which sendOrder and decodeAvatar feed with
 * messages. buildRequestPacket AES-encrypts outgoing requests with aesKey into sendPacket, and
 * decodeResponse turns encrypted replies back into plaintext packets. Results come back through
 * the shared fields stateReady, cardState and cardInfo, which getCardInfo polls and turns into
 * JSON.
 */
package cn.com.ralvivan.sdkdefault.mediator.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import cn.com.ralvivan.sdkdefault.device.bluetooth.ByteUtils;
import cn.com.ralvivan.sdkdefault.bluetooth.ConnectionHandle;
import cn.com.ralvivan.sdkdefault.helper.PacketFrames;
import cn.com.ralvivan.sdkdefault.listener.DataCallback;
import cn.com.selnorio.idcr.DecodeWlt;

import com.ralvivan.encryptjni.AESUtils;
import com.ralvivan.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BlueCardReaderThread extends HandlerThread {

    byte[] recvBuffer;
    /**
     * Every aesUtils.encrypt and decrypt call here uses this 32-byte key. The methods shown only
     * read it, so it must hold the agreed key before a request is built or a response is decoded.
     */
    byte[] aesKey = new byte[32];
    byte[] sendPacket;
    /**
     * Sent by buildRequestPacket as a field with a two-byte length prefix holding 9.
     */
    byte[] randomBytes = new byte[9];
    /**
     * buildRequestPacket needs this to be non-null, because it slices it. Building stops if its
     * last byte is zero, and that last byte is dropped before sending.
     */
    byte[] responseData; //响应报文

    byte[] ivBuffer = new byte[16];
    /**
     * 表示协议中body字段内容
     */
    byte[] dataBuffer;

    /**
     * 失败重试次数
     */
    static int retryCount = 3;

    /**
     * 服务器连接对象
     */
    ConnectionHandle connection = null;

    /**
     * 与服务器建立连接的地址
     */
    String serverAddress;

    /**
     * 与服务器建立连接的端口
     */
    int serverPort;

    /**
     * Static, so one handler is shared by every instance. It is assigned in onLooperPrepared and
     * stays null until this thread's looper is ready.
     */
    static Handler workHandler;

    /**
     * 加解密工具对象
     */
    RSAUtils rsaUtils = null;

    /**
     * 加解密工具对象
     */
    AESUtils aesUtils = null;

    /**
     * 最后一次成功读卡返回的数据
     */
    String lastText = "";

    /**
     * 协议中header字段是否成功解析
     */
    boolean headerParsed = false;

    /**
     * AES秘钥与服务端协商成功
     */
    boolean sessionOpened = false;

    /**
     * 是否调用读卡AT指令成功
     */
    boolean cardRead = false;

    /**
     * getCardInfo reads these fields to build its JSON. avatar must be non-null once a read
     * finishes with state 0 or 5, because the loop iterates over it.
     */
    IdentityCardZ cardInfo = new IdentityCardZ();
    private String cardInfoJson;

    /**
     * 读卡操作是否结束
     */
    boolean stateReady = false;

    /**
     * 读卡状态/结果
     */
    volatile int cardState = 0;
    /**
     * Caller's handler. It receives 112 or 113 from connect and 128 or 129 from disconnect, each
     * with the device name, and 30000003 or 90000009 from getCardInfo. Every send is skipped when
     * the handler is null.
     */
    Handler mHandler;
    Context mContext;

    /**
     * 蓝牙连接对象
     */
    BluetoothConnection bluetoothConnection = null;

    /**
     * Reset to 1 at the start of each read. sendOrder adds 2 to it and sends twice the new value.
     */
    volatile int orderTimes = 0;
    /**
     * Holds the return value of bluetoothConnection.send in buildRequestPacket; a value of 248
     * stops the build.
     */
    int lastResult = 0;

    DataCallback listener;

    private BluetoothDevice device;

    public BlueCardReaderThread(Handler handler, Context context) {

        super("BlueTooth Handler", Process.THREAD_PRIORITY_BACKGROUND);

        this.listener = new ReceiveCallback(BlueCardReaderThread.this);
        this.mHandler = handler;
        this.mContext = context;

        // Starting here makes onLooperPrepared run on the new thread and create workHandler, so
        // workHandler may still be null just after the constructor returns.
        start();
    }

    /**
     * Resolves the address through the default adapter; getRemoteDevice throws
     * IllegalArgumentException for a malformed address. The connection result reaches the caller
     * as handler message 112 or 113, while the boolean returned reflects only whether a device
     * object was obtained.
     */
    public final boolean connect(String device) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device);
        if (this.device == null)
            return false;

        // Each call builds a fresh BluetoothConnection that is tied to the caller's handler.
        bluetoothConnection = new BluetoothConnection(this.device, this.mHandler);
        boolean result = bluetoothConnection.connect();
        if (result) {
            Log.e("SENTER.NFC_CARD_LOG", "open blue ok2");
            if (mHandler != null)
                mHandler.obtainMessage(112, this.device.getName()).sendToTarget();
        } else {
            Log.e("SENTER.NFC_CARD_LOG", "open blue failed");
            if (mHandler != null)
                mHandler.obtainMessage(113, this.device.getName()).sendToTarget();
        }
        return true;
    }

    /**
     * Returns false without sending a message if no device was ever resolved. Otherwise it reports
     * 128 on success and 129 on failure. Failure includes the case where no connection object
     * exists.
     */
    public final boolean disconnect() {
        Logger.log("SENTER.DEVICE_LOG", "d1");
        if (this.device == null)
            return false;
        Logger.log("SENTER.DEVICE_LOG", "d1-1");
        boolean result = false;
        if (bluetoothConnection != null)
            result = bluetoothConnection.disconnect();
        Logger.log("SENTER.DEVICE_LOG", "d2");
        if (result) {
            if (mHandler != null)
                mHandler.obtainMessage(128, this.device.getName()).sendToTarget();
        } else {
            if (mHandler != null)
                mHandler.obtainMessage(129, this.device.getName()).sendToTarget();
        }
        // Clearing the reference means another read needs connect first, because
        // buildRequestPacket uses this object without a null check.
        bluetoothConnection = null;
        return result;
    }

    /**
     * Clears the completion flag, marks the state as -2 (pending) and resets the three protocol
     * flags. It creates the crypto helpers on first use, resets orderTimes and the static
     * retryCount, reads the telephony identifiers, and then returns while a ReadWorker runs. The
     * result is collected later through getCardInfo or the handler messages.
     */
    public final void startRead() {
        this.stateReady = false;
        this.cardState = -2;

        if (rsaUtils == null)
            rsaUtils = new RSAUtils();
        if (aesUtils == null)
            aesUtils = new AESUtils();
        this.orderTimes = 1;
        retryCount = 3;

        this.headerParsed = false;
        this.sessionOpened = false;
        this.cardRead = false;

        // getSimSerialNumber and getDeviceId need the READ_PHONE_STATE permission and throw
        // SecurityException without it.
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        simSerial = tm.getSimSerialNumber();
        simSerial = "89860000000000000000";
        imei = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        startWorker();
    }

    String simSerial = "";
    String imei = "";

    /**
     * Performs the same reset as startRead, but returns "-1" if connect never resolved a device.
     * It then blocks inside getCardInfo on the caller's thread, so it should not run on the main
     * thread.
     */
    public final String readCardSync() {
        this.stateReady = false;
        this.cardState = -2;
        if (this.device == null) {
            return "-1";
        }

        if (rsaUtils == null)
            rsaUtils = new RSAUtils();
        if (aesUtils == null)
            aesUtils = new AESUtils();
        this.orderTimes = 1;
        retryCount = 3;

        this.headerParsed = false;
        this.sessionOpened = false;
        this.cardRead = false;

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        simSerial = tm.getSimSerialNumber();
        simSerial = "89860000000000000000";
        imei = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        Logger.log("SENTER.DEVICE_LOG", "MEID: " + imei);
        startWorker();
        return getCardInfo();
    }

    /**
     * Each call starts a separate ReadWorker thread. The synchronization covers only this start
     * call, and all workers share this object's fields, so a new read should not begin while one
     * is still running.
     */
    final synchronized void startWorker() {
        new ReadWorker(BlueCardReaderThread.this).start();
    }

    @Override
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
        // Assigning the static handler here makes messages from sendOrder and decodeAvatar run on
        // this background thread. Any handler set by an earlier instance is replaced.
        workHandler = new CardMessageHandler(this, getLooper());
    }

    /**
     * Adds 2 to orderTimes and sends message 20000002 carrying twice the new value as a boxed
     * Integer. Starting from 1, the first call sends 6. When orderTimes reaches 51, 102 is over
     * 100, so it resets to 48 and 96 is sent. With confusion_order set the limit becomes 100
     * inclusive, so orderTimes 50 (value 100) also resets to 48.
     */
    private synchronized void sendOrder(boolean confusion_order) {
        this.orderTimes += 2;
        final Message message;
        (message = new Message()).what = 20000002;
        if (this.orderTimes << 1 > 100) {
            this.orderTimes = 48;
            Logger.log("SENTER.DEVICE_LOG", String.format(">100 order_times= %d", this.orderTimes));
        }
        if (confusion_order && this.orderTimes << 1 >= 100) {
            this.orderTimes = 48;
        }
        message.obj = this.orderTimes << 1;
        Logger.log("SENTER.DEVICE_LOG", String.format(" order_times= %d", this.orderTimes));

        // workHandler must already exist, which requires onLooperPrepared to have run.
        this.workHandler.sendMessage(message);
    }

    /**
     * True only for exactly three bytes that are all 0xFF, which is -1 as a signed byte.
     * buildRequestPacket treats such a reply as a failed device response.
     */
    private static boolean isFfFrame(byte[] bArr) {
        if (bArr.length != 3) {
            return false;
        }
        if (bArr[0] != -1 || bArr[1] != -1 || bArr[2] != -1) {
            return false;
        }
        Logger.log("SENTER.DEVICE_LOG", "ff ff ff 1");
        return true;
    }

    /**
     * Any IOException is only logged, and the field is cleared in every case, so further calls do
     * nothing until a new connection is set.
     */
    final synchronized void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        connection = null;
    }

    public final String getApplicationPath() {
        return mContext.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * 解析服务端返回的响应数据
     *
     * @param data 服务端返回的响应数据
     * @return 明文数据
     */
    public final byte[] decodeResponse(byte[] data) {
        // The input must start with an 8-byte header whose bytes 4 to 7, read by
        // ByteUtils.bytesToInt, give the encrypted body length. The method returns null for inputs
        // shorter than 8 bytes or when that length falls outside 0 to data.length minus 8.
        if (data == null || data.length < 8) {
            return null;
        }
        byte[] byte_body_length = new byte[4];
        byte_body_length[0] = data[4];
        byte_body_length[1] = data[5];
        byte_body_length[2] = data[6];
        byte_body_length[3] = data[7];
        int i_body_length = ByteUtils.bytesToInt(byte_body_length);
        if (i_body_length < 0 || i_body_length > data.length - 8) {
            return null;
        }
        byte[] byte_header = new byte[8];
        System.arraycopy(data, 0, byte_header, 0, 8);

        // Exactly one frame is present. Example: 40 bytes with length 32 decrypts bytes 8 to 39.
        // The header's length field is then rewritten with the plaintext length, so the caller
        // gets the header plus plaintext with a matching length.
        if ((i_body_length + 8) == data.length) {
            //i_body_length是加密body长度，用byte_body_aes来存储http_body解密后的明文body
            byte[] byte_body = new byte[i_body_length];
            byte[] byte_body_aes;
            System.arraycopy(data, 8, byte_body, 0, i_body_length);
            byte_body_aes = aesUtils.decrypt(aesKey, byte_body, byte_body.length);
            //resp协议中的length字段是http_body的明文长度
            byte[] byte_body_length_aes = ByteUtils.intToBytes(byte_body_aes.length);
            System.arraycopy(byte_body_length_aes, 0, byte_header, 4, byte_body_length_aes.length);
            byte[] packet = ByteUtils.concat(byte_header, byte_body_aes);

            return packet;
        } else if ((i_body_length + 8) < data.length) { //拼包
            byte[] packet1 = Arrays.copyOfRange(data, 0, (i_body_length + 8));
            byte[] packet2 = Arrays.copyOfRange(data, (i_body_length + 8), data.length);
            byte[] decodeBytes1 = PacketFrames.decryptFrame(packet1, aesUtils, aesKey);
            byte[] decodeBytes2 = PacketFrames.decryptFrame(packet2, aesUtils, aesKey);
            if (PacketFrames.isWriteCardResponse(decodeBytes1))
                this.lastText = PacketFrames.extractCardString(decodeBytes1);
            if (PacketFrames.isWriteCardResponse(decodeBytes2))
                this.lastText = PacketFrames.extractCardString(decodeBytes2);
            if (!PacketFrames.isWriteCardResponse(decodeBytes1))
                return decodeBytes1;
            else
                return decodeBytes2;
        }
        return null;
    }

    /**
     * Polls the shared state every 250 ms. Once stateReady is set, states 0 and 5 produce the card
     * JSON, any other state is returned as its decimal string, and a JSONException returns "4".
     */
    public final String getCardInfo() {
        int waitRetry = 0;

        final String ERROR_RETURN = String.format("%d", 3);
        while (true) {
            if (stateReady) {
                Logger.log("SENTER.STAGE_LOG", " iStateRet: " + cardState);
                if (cardState != 0 && cardState != 5)
                    return String.format("%d", cardState);
                JSONObject jsonInfo = new JSONObject();
                try {
                    jsonInfo.put("address", cardInfo.address);
                    JSONArray jsonAvatar = new JSONArray();
                    // The avatar becomes a JSON array of signed byte values from -128 to 127. A
                    // null avatar throws NullPointerException, which the JSONException handler
                    // does not catch.
                    for (byte a : cardInfo.avatar) {
                        jsonAvatar.put(a);
                    }
                    jsonInfo.put("avatar", jsonAvatar);
                    jsonInfo.put("birth", cardInfo.birth);
                    jsonInfo.put("cardNo", cardInfo.cardNo);
                    jsonInfo.put("dn", cardInfo.dn);
                    jsonInfo.put("ethnicity", cardInfo.ethnicity);
                    jsonInfo.put("name", cardInfo.name);
                    jsonInfo.put("period", cardInfo.period);
                    jsonInfo.put("SAMID", cardInfo.SAMID);
                    jsonInfo.put("sex", cardInfo.sex);
                    jsonInfo.put("authority", cardInfo.authority);
                    cardInfoJson = jsonInfo.toString();
                } catch (JSONException e) {
                    Logger.log("SENTER.STAGE_LOG", cardInfoJson);
                    return "4";
                }
                // Before returning the JSON, the result is signalled to the caller's handler as
                // 30000003, or as 90000009 when the string is shorter than 2 characters.
                if (cardInfoJson != null && cardInfoJson.length() >= 2) {
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(30000003);
                } else {
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(90000009);
                }
                return cardInfoJson;
            }
            SystemClock.sleep(250);
            // Only states 1, 2 and -1 end the wait before the read completes. The pending state -2
            // set at the start keeps the loop polling.
            if (cardState == 1 || cardState == 2 || cardState == -1) {
                return String.format("%d", cardState);
            }
            // 120 waits of 250 ms limit polling to about 30 seconds, after which "3" is returned.
            if (++waitRetry > 120)
                return ERROR_RETURN;
        }
    }

    public final int getServerPort() {
        return serverPort;
    }

    /**
     * 设置与服务器建立连接的端口
     *
     * @param serverPort 端口
     */
    public final void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public final String getServerAddress() {
        return serverAddress;
    }

    /**
     * 设置与服务器建立连接的地址
     *
     * @param serverAddress 地址
     */
    public final void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * When empty, buildRequestPacket sends ten fixed filler bytes. Otherwise it sends this
     * string's bytes in the platform default charset.
     */
    String key = "";

    /**
     * 设置秘钥
     *
     * @param key 秘钥
     */
    public final void setKey(String key) {
        this.key = key;
    }

    /**
     * 组装发往服务器的加密请求报文，结果存入sendPacket
     *
     * @return 是否组装成功
     */
    boolean buildRequestPacket() {
        // Sends PacketFrames.DEVICE_COMMAND over Bluetooth and reads the reply. The reply's body
        // runs from index 2 up to, but not including, the value of its first two bytes. For
        // example, a value of 10 gives an 8-byte body. Requires bluetoothConnection and aesUtils
        // to be set.
        boolean built = false;
        if (simSerial != null || simSerial.length() > 0) {
            lastResult = 248;
            lastResult = bluetoothConnection.send(PacketFrames.DEVICE_COMMAND);
            if (lastResult == 248) {
                return false;
            }
            byte[] reply = PacketFrames.readResponse(bluetoothConnection);
            if (isFfFrame(reply)) {
                return false;
            }
            byte[] replyLength = new byte[2];
            replyLength[0] = reply[0];
            replyLength[1] = reply[1];
            byte[] replyBody = Arrays.copyOfRange(reply, 2, ByteUtils.bytesToShort(replyLength));
            byte[] replyBodyLength = ByteUtils.shortToBytes(replyBody.length);
            byte[] randomLength = ByteUtils.shortToBytes(randomBytes.length);
            if (responseData != null && responseData[responseData.length - 1] == 0) {
                return false;
            }
            byte[] simBytes = simSerial.getBytes();
            byte[] header = {-69, -69, -69, -106, 105, -69};
            if (imei == null) {
                imei = "860000000000000";
            }
            byte[] imeiBytes = imei.getBytes();
            // Each field is a two-byte length from shortToBytes followed by its data. A
            // 20-character SIM serial gives a 22-byte field and the 15-character fallback IMEI a
            // 17-byte field.
            byte[] simField = ByteUtils.concat(ByteUtils.shortToBytes(simBytes.length), simBytes);
            byte[] imeiField = ByteUtils.concat(ByteUtils.shortToBytes(imeiBytes.length), imeiBytes);
            byte[] replyField = ByteUtils.concat(replyBodyLength, replyBody);
            byte[] responseBody = Arrays.copyOfRange(responseData, 0, responseData.length - 1);
            byte[] responseLength = ByteUtils.shortToBytes(responseBody.length);
            byte[] tail = {55, 1};
            byte[] randomField = ByteUtils.concat(randomLength, randomBytes);
            byte[] responseField = ByteUtils.concat(responseLength, responseBody);
            // 未设置秘钥时以0xBB填充
            byte[] keyBytes = {-69, -69, -69, -69, -69, -69, -69, -69, -69, -69};
            if (key.length() > 0) {
                keyBytes = key.getBytes();
            }
            byte[] keyField = ByteUtils.concat(ByteUtils.shortToBytes(keyBytes.length), keyBytes);
            // The plaintext is the six fixed header bytes, then the SIM, IMEI, reply, random,
            // response and key fields in that order, then the two tail bytes.
            byte[] plain = ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(
                    ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(header, simField), imeiField), replyField),
                    randomField), responseField), keyField), tail);
            Logger.log("SENTER.DEVICE_LOG", "sendbyte5:" + String.format("%d", plain.length));
            byte[] encrypted = aesUtils.encrypt(aesKey, plain, plain.length);
            byte[] encryptedLength = ByteUtils.intToBytes(encrypted.length);
            // The packet is four fixed bytes, then the ciphertext length at offset 4, then the
            // ciphertext from offset 8. A 48-byte ciphertext gives a 56-byte packet.
            sendPacket = new byte[encrypted.length + 8];
            sendPacket[0] = 2;
            sendPacket[1] = 0;
            sendPacket[2] = 2;
            sendPacket[3] = 32;
            Logger.log("SENTER.DEVICE_LOG", "AESccidLength:" + ByteUtils.toHexString(encryptedLength));
            System.arraycopy(encryptedLength, 0, sendPacket, 4, encryptedLength.length);
            System.arraycopy(encrypted, 0, sendPacket, 8, encrypted.length);
            built = true;
        }
        return built;
    }

    // 指令计数复位为固定值50，参数不参与计算
    void resetOrderTimes(int times) {
        // After this reset the next sendOrder call raises the count to 52; 104 is over 100, so it
        // drops back to 48 and sends 96.
        this.orderTimes = 50;
    }

    /**
     * 将身份证照片的wlt数据解码为位图并发送给工作线程
     *
     * @param wltData wlt格式照片数据
     */
    void decodeAvatar(byte[] wltData) {
        // Writes the wlt data to the app-private file image.wlt and converts it with
        // DecodeWlt.Wlt2Bmp into image.bmp. A positive result sends the bitmap bytes as message
        // 40000004. The file names are fixed, so overlapping calls would overwrite each other's
        // files.
        if (wltData != null || wltData.length >= 1024) {
            File wltFile = mContext.getFileStreamPath("image.wlt");
            File bmpFile = mContext.getFileStreamPath("image.bmp");
            String wltPath = wltFile.getAbsolutePath();
            String bmpPath = bmpFile.getAbsolutePath();
            FileOutputStream stream = null;
            DecodeWlt wlt = new DecodeWlt();
            try {
                stream = new FileOutputStream(wltPath);
                stream.write(wltData);
                // The stream is closed before conversion so that every byte reaches disk before
                // Wlt2Bmp reads the file. The later close in finally does nothing more.
                stream.close();
                int result = wlt.Wlt2Bmp(wltPath, bmpPath);
                System.out.println("result=" + result);
                try {
                    // Every call waits a fixed one second here after conversion, whatever the
                    // result.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i("result", "" + result);
                if (result > 0) {
                    Message message = new Message();
                    message.what = 40000004;
                    message.obj = PacketFrames.bitmapToBytes(BitmapFactory.decodeFile(bmpPath));
                    workHandler.sendMessage(message);
                }
                // The two temporary files are deleted only when nothing earlier in the try block
                // threw.
                File wltTemp = new File(wltPath);
                if (wltTemp.isFile() && wltTemp.exists()) {
                    if (wltTemp.delete()) {
                        Logger.log("SENTER.DEVICE_LOG", "\u5220\u9664\u6210\u529f");
                    } else {
                        Logger.log("SENTER.DEVICE_LOG", "\u5220\u9664\u5931\u8d25");
                    }
                }
                File bmpTemp = new File(bmpPath);
                if (bmpTemp.isFile() && bmpTemp.exists()) {
                    if (bmpTemp.delete()) {
                        Logger.log("SENTER.DEVICE_LOG", "\u5220\u9664\u6210\u529fphoto");
                    } else {
                        Logger.log("SENTER.DEVICE_LOG", "\u5220\u9664\u5931\u8d25");
                    }
                }
            } catch (Exception e) {
                // On any failure the read is marked with state 5, and 1024 zero bytes are sent as
                // message 40000004, so the handler still receives an avatar payload.
                cardState = 5;
                byte[] emptyAvatar = new byte[1024];
                Arrays.fill(emptyAvatar, (byte) 0);
                Message message = new Message();
                message.what = 40000004;
                message.obj = emptyAvatar;
                if (workHandler != null) {
                    workHandler.sendMessage(message);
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

    // 空操作
    void onReadStep() {
    }
}
