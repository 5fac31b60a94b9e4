/*
 * Runs one OTG ID-card read session on its own looper thread. openUsbDevice finds a matching USB
 * reader and registers the transport, this callback and workHandler with the native otgnetcomm
 * layer. connectToServer then sends the reader's serial to the server. Results come back through
 * parseCardResponse, onResult and onReaderError, which post to workHandler; the handler fills the
 * shared cardInfo, retries while retryCount stays non-negative and forwards status codes to the
 * caller's callbackHandler. startRead blocks its caller by polling done and readState until the
 * photo or an error arrives, then turns cardInfo into JSON. Other methods send command frames over
 * the same transport.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.callback.ResultCallback;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;
import cn.com.ralvivan.sdkdefault.transport.RemoteConnector;
import cn.com.selnorio.idcr.DecodeWlt;

import com.ralvivan.ndk.otgnetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a HandlerThread so message handling, retries and local photo decoding all happen in
 * order on one background looper. It implements ResultCallback so that RemoteConnector can deliver
 * the photo reply to onResult.
 */
public class IdCardReaderThread extends HandlerThread implements ResultCallback {
    /**
     * Message codes used on workHandler and also forwarded to callbackHandler, so the caller's
     * handler must switch on the same values. AVATAR_MSG carries photo bytes, DATA_INIT_MSG an
     * Integer and IDCARD_OK_MSG an IdentityCard.
     */
    private final static int AVATAR_MSG = 40000004,
    AVATAR_OK_MSG = 10000001,
    CONNECT_MSG = 10002,
    DATA_INIT_MSG = 20000002,
    IDCARD_OK_MSG = 30000003,
    CONNECT_ERROR_MSG = 90000001,
    CARD_ERROR_MSG = 90000009,
    NO_CARD_MSG = 90000008;
    /**
     * Values of readState. waitAndBuildJson returns the failing ones as decimal strings, for
     * example CARD_STATUS_READ_ERROR becomes "2" and CARD_STATUS_ERROR becomes "-1".
     */
    private final static int CARD_STATUS_WAITING = -2,
    CARD_STATUS_ERROR = -1,
    CARD_STATUS_OK = 0,
    CARD_STATUS_DEVICE_ERROR = 1,
    CARD_STATUS_READ_ERROR = 2,
    CARD_STATUS_CONN_ERROR = 3,
    CARD_STATUS_AVATAR_ERROR = 5;

	/**
	 * Shared by all instances because it is static, and separate from
	 * IdentityCardProtocol.retryCount. startRead resets it to 0, so the first CONNECT_ERROR_MSG
	 * takes it to -1 and ends the session without another connect attempt.
	 */
	private static int retryCount = 0;

    private int serverPort;
    private int cardStep = 0;
    /**
     * The caller's handler, which may be null. Every forward checks for null first, so a null
     * handler only silences the notifications.
     */
    private Handler callbackHandler;
    /**
     * Created by openUsbDevice and set to null by closeTransport. Most read and command paths
     * close it, so each new session needs openUsbDevice again before connectToServer dereferences
     * it.
     */
    private UsbCardReader usbTransport = null;
    private String serverAddress;

    /**
     * Assigned in onLooperPrepared. Because the field is static, building a second instance
     * replaces the handler that every instance posts to.
     */
    private static Handler workHandler;
    private String samId = "";

    private Context context;
    /**
     * Set to READ_START when AVATAR_OK_MSG is handled.
     */
    private OTGCardReader.READER_STATUS readerStatus;
    /**
     * While true, a successful connectToServer does not post AVATAR_OK_MSG, so a retry does not
     * announce the start of reading again. Retries set it to true, and the end of a session sets
     * it to false.
     */
    private boolean busy = false;

    /**
     * Filled by IDCARD_OK_MSG and then AVATAR_MSG. startRead does not reset it, so fields from an
     * earlier card stay until they are overwritten.
     */
    private IdentityCardZ cardInfo = new IdentityCardZ();

    private String jsonResult;
    /**
     * Set to true only in the AVATAR_MSG case. waitAndBuildJson spins on it from the caller's
     * thread.
     */
    private boolean done = false;
    /**
     * Volatile because the looper thread and native callbacks write it while the caller's thread
     * polls it in waitAndBuildJson.
     */
    private volatile int readState = 0;

    private volatile int connState = 0;
    /**
     * simSerial, imei and extraInfo are passed to nativeComm.Connect on every connect and retry.
     */
    private String simSerial = "";
    private String imei = "";
    private String extraInfo = "";

    /**
     * Created in the constructor and set to null by releaseNative. After that call, no method that
     * reaches nativeComm may run on this instance.
     */
    private otgnetcomm nativeComm = null;
    /**
     * The reader serial that connectToServer reads. After the send it is upper-cased in place, so
     * getDeviceCode sees the upper-case form.
     */
    String deviceInfo = "";
    /**
     * Opened by parseCardResponse on the remote photo path and closed by releaseSession once
     * onResult has the reply.
     */
    private RemoteConnector secureSession = null;
    /**
     * Counted down once, by onLooperPrepared, after workHandler exists.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);

    /**
     * Starts the looper and then blocks the calling thread until workHandler is ready. Only after
     * that does it create the native layer and bind it to the JNI environment.
     */
    public IdCardReaderThread(Handler handler, Context context) {
        super("NFCDevice Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.callbackHandler = handler;
        this.context = context;
        // The looper must start before openUsbDevice runs, because that method passes workHandler
        // to the native layer and a null handler would be passed on, so the constructor waits
        // until onLooperPrepared has set it.
        start();
        // An interrupt during the wait does not end it. The flag is stored and set again
        // afterwards, so the constructor never returns before the handler exists.
        boolean interrupted = false;
        while (true) {
            try {
                handlerReady.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        nativeComm = new otgnetcomm();
        SenterLog.error("SENTER.STAGE_LOG", "register 2");
        nativeComm.setJNIEnv();
    }

    /**
     * Sets the shared IdentityCardProtocol.retryCount flag by API level: 1 on Android M and later
     * and 0 below. A non-zero value makes parseCardResponse send the photo data to the server,
     * while 0 makes the IDCARD_OK_MSG case decode it locally with decodePhoto.
     */
    public synchronized boolean openUsbDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IdentityCardProtocol.retryCount = 1;
        } else {
            IdentityCardProtocol.retryCount = 0;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = null;
        if (usbManager == null) {
            return false;
        }
        // Takes the first device matching either vendor/product pair. HashMap iteration order is
        // unspecified, so if both kinds are attached, either may be picked.
        HashMap<String, UsbDevice> usbMap = usbManager.getDeviceList();
        if (usbMap == null) {
            return false;
        }
        Iterator<UsbDevice> mUsbIterator = usbMap.values().iterator();
        while (mUsbIterator.hasNext()) {
            usbDevice = mUsbIterator.next();
            if (usbDevice.getVendorId() == 0x96E && usbDevice.getProductId() == 0x603) {
                break;
            }
            if (usbDevice.getVendorId() == 0x10C4 && usbDevice.getProductId() == 0x8A1B) {
                break;
            }
            // Resetting here means usbDevice is still null after the loop when no device matched.
            usbDevice = null;
        }
        if (usbDevice == null) {
            return false;
        } else {
            // Without permission it asks for it and returns false, and the caller has to call
            // again once permission is granted. The broadcast intent carries
            // ACTION_USB_DEVICE_ATTACHED.
            if (!usbManager.hasPermission(usbDevice)) {
                usbManager.requestPermission(usbDevice,
                        PendingIntent.getBroadcast(context, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), 0));
                return false;
            } else {
                if (usbManager.hasPermission(usbDevice)) {
                    usbTransport = new UsbCardReader(usbManager, usbDevice);
                    SenterLog.error("SENTER.STAGE_LOG", "register 1");
                    // workHandler is passed to the native layer here. The constructor's wait
                    // guarantees it is not null at this point.
                    nativeComm.setotgnetcomm(usbTransport, this, workHandler);

                    if (usbTransport != null) {
                        // The first read command goes out right after registration, and its
                        // response is not examined.
                        usbTransport.transceive(IdentityCardProtocol.CMD_READ_FILE_LONG);
                    }

                    SenterLog.error("SENTER.STAGE_LOG", "register 3");
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Resets the session, reads the SIM serial and device ID through TelephonyManager, connects,
     * and then blocks in waitAndBuildJson. If it were called on this thread's own looper,
     * AVATAR_MSG could not be handled, so the call could end only through the timeout.
     */
    public String startRead() {
        done = false;
        readState = CARD_STATUS_WAITING;
        cardStep = 0;
        connState = 1;
        retryCount = 0;
        busy = false;

        simSerial = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        // A fixed fallback is used when the SIM serial is null or empty, so Connect always gets a
        // non-empty value.
        if (simSerial == null || simSerial.length() <= 0) {
            simSerial = "8986009615159A606708";
        }

        imei = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        startConnect();
        return waitAndBuildJson();
    }

    /**
     * Applies the same reset and connect as startRead but leaves done and readState alone and
     * returns at once. The caller has to wait for the result separately, for example with
     * waitAndBuildJson.
     */
    public void restartRead() {
        cardStep = 0;
        connState = 1;
        retryCount = 0;
        busy = false;

        simSerial = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        if (simSerial == null || simSerial.length() <= 0) {
            simSerial = "8986009615159A606708";
        }

        imei = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        startConnect();
    }

    public void setReaderStatus(OTGCardReader.READER_STATUS readerStatus) {
        this.readerStatus = readerStatus;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Every first attempt and every retry goes through here, so changes to how a connection starts
     * belong in this method.
     */
    private void startConnect() {
        connectToServer();
    }

    /**
     * Runs on the new thread before it handles any message. It builds workHandler and then
     * releases the constructor's wait.
     */
    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        workHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                // This is the last step of a successful read: it sets done and readState to OK and
                // stores the photo both raw and as Base64. The error paths in onResult and
                // decodePhoto post it too, with a 1024-byte zero buffer, and this case sets
                // readState to OK whatever they had set.
                case AVATAR_MSG: {
                    done = true;
                    readState = CARD_STATUS_OK;
                    byte[] photoBytes = (byte[]) inputMessage.obj;
                    cardInfo.avatar = photoBytes;
                    cardInfo.pictureBase64 = Base64.encodeToString(photoBytes, Base64.DEFAULT);
                    Message msg = new Message();
                    msg.what = AVATAR_MSG;
                    msg.obj = inputMessage.obj;
                    if (callbackHandler != null) {
                        callbackHandler.sendMessage(msg);
                    }
                    break;

                }
                // connectToServer posts this only after the first successful connect of a session.
                case AVATAR_OK_MSG:
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(AVATAR_OK_MSG);
                    }
                    setReaderStatus(OTGCardReader.READER_STATUS.READ_START);
                    break;
                // obj must be an Integer, because the cast throws ClassCastException on anything
                // else.
                case DATA_INIT_MSG: {
                    Message msg = new Message();
                    msg.what = inputMessage.what;
                    msg.obj = ((Integer) inputMessage.obj).intValue();
                    if (callbackHandler != null) {
                        callbackHandler.sendMessage(msg);
                    }
                    break;
                }
                case IDCARD_OK_MSG: {
                    IdentityCard card = new IdentityCard();
                    card = (IdentityCard) inputMessage.obj;
                    cardInfo.cardNo = card.number;
                    cardInfo.name = card.name;
                    cardInfo.sex = card.sex;
                    cardInfo.ethnicity = card.ehtnic;
                    cardInfo.address = card.address;
                    cardInfo.authority = card.signedBy;
                    cardInfo.originalBytes = card.originalBytes;
                    cardInfo.originalString = card.originalString;
                    cardInfo.checkcode = card.checkcode;
                    cardInfo.picwlt = card.picwlt;
                    cardInfo.Uuid = card.Uuid;
                    cardInfo.TimeTag = card.TimeTag;
                    cardInfo.SignStr = card.SignStr;
                    cardInfo.enname = card.enname;
                    cardInfo.version = card.version;
                    cardInfo.type = card.type;
                    String startDate = card.startDate;
                    String endDate = card.endDate;
                    // Card dates arrive as yyyyMMdd. For example, birthday "19900101" becomes
                    // "1990 年 01 月 01 日", and start "20200115" with end "20300115" gives period
                    // "2020.01.15-2030.01.15".
                    SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                    SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
                    String birth = "";
                    try {
                        // If parsing fails, the stack trace is printed and birth stays empty.
                        birth = format2.format(format1.parse(card.birthday));
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                    }
                    cardInfo.birth = birth;
                    try {
                        startDate = format.format(format1.parse(card.startDate));
                        // An end date containing this marker text is kept as it is rather than
                        // parsed. If either parse throws, including on a null end date, each date
                        // keeps whatever value it had reached and only a log line is written.
                        if (card.endDate.contains("长期")) {
                            endDate = card.endDate;
                        } else {
                            endDate = format.format(format1.parse(card.endDate));
                        }
                    } catch (Exception e) {
                        SenterLog.error("test", e.toString());
                    }
                    cardInfo.period = startDate + "-" + endDate;
                    cardInfo.dn = card.DN;
                    cardInfo.SAMID = card.SAMID;
                    // Decodes locally only when the flag set in openUsbDevice is 0. decodePhoto
                    // blocks this looper for at least a second and queues AVATAR_MSG behind the
                    // current message, so the caller receives IDCARD_OK_MSG before the photo.
                    if (IdentityCardProtocol.retryCount == 0) {
                        SenterLog.error("test", "getImageInfo");
                        decodePhoto(card.picwlt);
                    }

                    Message msg = new Message();
                    msg.what = inputMessage.what;
                    msg.obj = inputMessage.obj;
                    if (callbackHandler != null) {
                        callbackHandler.sendMessage(msg);
                    }
                    busy = false;
                    // busy is cleared here because the text fields of the card are complete. Only
                    // the photo step remains, and done is not set until AVATAR_MSG.
                    System.gc();
                    break;
                }
                // Retry after a card error. It sleeps on the looper, which holds up other
                // messages, decrements retryCount, sends the read command again and reconnects
                // while the count stays at 0 or above. Without a transport, the count is forced to
                // -1 so the session ends with CARD_ERROR_MSG and both links are closed.
                case CONNECT_MSG:
                    SystemClock.sleep(1000);
                    connState = 1;
                    SenterLog.error("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + retryCount);
                    retryCount--;
                    if (usbTransport != null) {
                        SenterLog.error("SENTER.STAGE_LOG", "C2D_OTGFaild");
                        usbTransport.transceive(IdentityCardProtocol.CMD_READ_FILE_LONG);
                    } else {
                        retryCount = -1;
                    }
                    SystemClock.sleep(100);
                    if (retryCount >= 0) {
                        SenterLog.error("SENTER.STAGE_LOG", "3333333333333333");
                        SenterLog.error("SENTER.STAGE_LOG", "4444444444444444444");
                        busy = true;
                        startConnect();
                    } else {
                        done = false;
                        readState = CARD_STATUS_READ_ERROR;
                        if (callbackHandler != null) {
                            callbackHandler.sendEmptyMessage(CARD_ERROR_MSG);
                        }
                        closeTransport();
                        nativeComm.Close();
                        busy = false;
                    }
                    break;
                // Retry after a failed server connection. It works like CONNECT_MSG but sends no
                // read command. When it gives up, readState becomes ERROR, which waitAndBuildJson
                // returns as "-1".
                case CONNECT_ERROR_MSG:
                    SenterLog.error("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT" + retryCount);
                    retryCount--;
                    connState = 1;
                    SystemClock.sleep(100);
                    if (retryCount >= 0) {
                        SenterLog.error("SENTER.STAGE_LOG", "1111111111111");
                        SenterLog.error("SENTER.STAGE_LOG", "2222222222222222");
                        busy = true;
                        startConnect();
                    } else {
                        done = false;
                        readState = CARD_STATUS_ERROR;
                        if (callbackHandler != null) {
                            callbackHandler.sendEmptyMessage(CONNECT_ERROR_MSG);
                        }
                        closeTransport();
                        nativeComm.Close();
                        busy = false;
                    }
                    break;
                // Never retries: it always reports CARD_ERROR_MSG and closes both links. readState
                // is not changed here, and onReaderError(2) sets DEVICE_ERROR before posting this
                // message.
                case NO_CARD_MSG:
                    SystemClock.sleep(1000);
                    nativeComm.Close();
                    connState = 1;
                    if (usbTransport != null) {
                        SenterLog.error("SENTER.STAGE_LOG", "C2D_OTGFaild");
                        usbTransport.transceive(IdentityCardProtocol.CMD_READ_FILE_LONG);
                    } else {
                        retryCount = -1;
                    }
                    done = false;
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(CARD_ERROR_MSG);
                    }
                    closeTransport();
                    busy = false;

                    break;

                default:
                    break;
                }
            }

        };
        handlerReady.countDown();
    }

    /**
     * Close errors are only logged. The field is set to null in every case, so any later
     * transceive needs a fresh openUsbDevice.
     */
    private void closeTransport() {

        try {
            if (usbTransport != null) {
                usbTransport.close();
            }
        } catch (Exception e1) {
            SenterLog.error("SENTER.STAGE_LOG", "关闭网络资源失效");
        }
        usbTransport = null;
    }


    /**
     * Returns everything after the first underscore. For example, "AB_123" gives "123". With no
     * underscore, indexOf gives -1, plus one makes 0, so the whole serial is returned. An empty
     * serial gives "".
     */
    public String getDeviceCode() {
        String deviceCode = "";
        if (deviceInfo.length() > 0) {
            int num = deviceInfo.indexOf("_") + 1;
            if (num < 0) {
                num = deviceInfo.indexOf(" ") + 1;
            }
            if (num >= 0) {
                deviceCode = deviceInfo.substring(num, deviceInfo.length());
            }
        }
        return deviceCode;
    }

    /**
     * Shares this object's lock with openUsbDevice. It runs on the caller's thread from startRead
     * and on the looper thread during retries. A null serial is treated as no card and no
     * connection is tried.
     */
    private synchronized void connectToServer() {
        deviceInfo = usbTransport.getSerialNumber();
        if (deviceInfo == null) {
            workHandler.sendEmptyMessage(NO_CARD_MSG);
            return;
        }

        // The length prefix and the bytes sent come from the serial as read, before it is
        // upper-cased. For example, "abc" is sent as shortToBytes(3) followed by those three
        // bytes.
        byte[] tempMsg = deviceInfo.getBytes();
        byte[] tempLen = ByteUtils.shortToBytes(tempMsg.length);
        SenterLog.error("SENTER.STAGE_LOG", deviceInfo);
        deviceInfo = deviceInfo.toUpperCase();


        // These settings are static on IdentityCardProtocol and affect every reader. The listed
        // 710 variants get readLength 80 with dump off, 710BM gets 250 with dump off, and any other
        // serial gets 250 with dump on.
        if (deviceInfo.contains("710__")) {
            // The checks run in order and the first pattern found wins, so a serial containing
            // both "710B_" and "710BM" gets readLength 80.
            IdentityCardProtocol.readLength = 80;
            IdentityCardProtocol.dumpEnabled = false;
        } else if (deviceInfo.contains("710_B")) {
            IdentityCardProtocol.readLength = 80;
            IdentityCardProtocol.dumpEnabled = false;
        } else if (deviceInfo.contains("710B_")) {
            IdentityCardProtocol.readLength = 80;
            IdentityCardProtocol.dumpEnabled = false;
        } else if (deviceInfo.contains("710A_")) {
            IdentityCardProtocol.readLength = 80;
            IdentityCardProtocol.dumpEnabled = false;
        } else if (deviceInfo.contains("710_A")) {
            IdentityCardProtocol.readLength = 80;
            IdentityCardProtocol.dumpEnabled = false;
        } else if (deviceInfo.contains("710 B")) {
            IdentityCardProtocol.readLength = 80;
            IdentityCardProtocol.dumpEnabled = false;
        } else if (deviceInfo.contains("710B ")) {
            IdentityCardProtocol.readLength = 80;
            IdentityCardProtocol.dumpEnabled = false;
        } else if (deviceInfo.contains("710BM")) {
            IdentityCardProtocol.readLength = 250;
            IdentityCardProtocol.dumpEnabled = false;
        } else {
            IdentityCardProtocol.readLength = 250;
            IdentityCardProtocol.dumpEnabled = true;
        }

        byte[] bsendzhiling = ByteUtils.concatBytes(tempLen, tempMsg);


        boolean iRet = false;
        try {
            // An exception and a false return both post CONNECT_ERROR_MSG, which drives the retry
            // path on the looper.
            iRet = nativeComm.Connect(serverAddress, serverPort, imei, simSerial, extraInfo,
                    bsendzhiling, IdentityCardProtocol.dumpEnabled);
        } catch (Exception e) {
            SenterLog.error("SENTER.DEVICE_LOG", "服务器连接失败: " + serverAddress + ":" + serverPort);
            workHandler.sendEmptyMessage(CONNECT_ERROR_MSG);
            return;
        }

        if (!iRet) {
            workHandler.sendEmptyMessage(CONNECT_ERROR_MSG);
        } else {
            SenterLog.error("SENTER.DEVICE_LOG", "服务器连接成功！" + serverAddress + ":" + serverPort);
            // AVATAR_OK_MSG announces only the first connect of a session, because retries set
            // busy to true before reconnecting.
            if (!busy) {
                workHandler.sendEmptyMessage(AVATAR_OK_MSG);
            }
        }
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Polls every 250 ms. Any error state ends the wait at once, and WAITING or OK keep it going
     * until done is set. After the 201st poll, a little over 50 seconds, it posts CONNECT_MSG and
     * returns "3".
     */
    public String waitAndBuildJson() {
        int times = 0;

        while (!done) {
            SystemClock.sleep(250);
            SenterLog.error("SENTER.STAGE_LOG", " iStateRet: " + readState);
            if (readState == CARD_STATUS_DEVICE_ERROR || readState == CARD_STATUS_READ_ERROR
                    || readState == CARD_STATUS_ERROR || readState == CARD_STATUS_AVATAR_ERROR) {
                return String.format("%d", readState);
            }

            times++;
            if (times > 200) {
                workHandler.sendEmptyMessage(CONNECT_MSG);
                return String.format("%d", CARD_STATUS_CONN_ERROR);
            }
        }

        SenterLog.error("SENTER.STAGE_LOG", " iStateRet: " + readState);
        if (readState != CARD_STATUS_OK) {
            // The read finished without OK, so CONNECT_MSG is posted to take the retry or cleanup
            // path, and the state is returned as text.
            workHandler.sendEmptyMessage(CONNECT_MSG);
            return String.format("%d", readState);
        } else {
            // Byte arrays become JSON arrays of signed values, so byte 0xFF appears as -1.
            // org.json's put drops a key whose value is null, so null fields such as SAMID are
            // left out of the JSON.
            JSONObject resultJson = new JSONObject();
            try {
                resultJson.put("address", cardInfo.address);

                JSONArray avatarArray = new JSONArray();
                if (cardInfo.avatar != null) {
                    for (int i = 0, len = cardInfo.avatar.length; i < len; i++)
                        avatarArray.put(cardInfo.avatar[i]);
                }
                resultJson.put("avatar", avatarArray);

                // These fields must not be null. trim on null throws NullPointerException, which
                // the JSONException handler below does not catch.
                resultJson.put("birth", cardInfo.birth.trim());
                resultJson.put("cardNo", cardInfo.cardNo.trim());
                resultJson.put("dn", cardInfo.dn.trim());
                resultJson.put("ethnicity", cardInfo.ethnicity.trim());
                resultJson.put("name", cardInfo.name.trim());
                resultJson.put("period", cardInfo.period.trim());
                resultJson.put("SAMID", cardInfo.SAMID);
                resultJson.put("sex", cardInfo.sex.trim());
                resultJson.put("authority", cardInfo.authority.trim());
                resultJson.put("pictureBase64", cardInfo.pictureBase64);
                // When enname is null, all three values are put raw, and a null value makes
                // org.json drop those keys.
                if (cardInfo.enname != null) {
                    resultJson.put("enname", cardInfo.enname.trim());
                    resultJson.put("version", cardInfo.version.trim());
                    resultJson.put("type", cardInfo.type.trim());
                } else {
                    resultJson.put("enname", cardInfo.enname);
                    resultJson.put("version", cardInfo.version);
                    resultJson.put("type", cardInfo.type);
                }
                JSONArray originalBytesArray = new JSONArray();
                if (cardInfo.originalBytes != null) {
                    for (int i = 0, len = cardInfo.originalBytes.length; i < len; i++) {
                        originalBytesArray.put(cardInfo.originalBytes[i]);
                    }
                }
                resultJson.put("originalBytes", originalBytesArray);
                resultJson.put("originalString", cardInfo.originalString);
                resultJson.put("checkcode", cardInfo.checkcode);

                resultJson.put("Uuid", cardInfo.Uuid);
                resultJson.put("TimeTag", cardInfo.TimeTag);
                resultJson.put("SignStr", cardInfo.SignStr);

                JSONArray picwltArray = new JSONArray();
                if (cardInfo.picwlt != null) {
                    for (int i = 0, len = cardInfo.picwlt.length; i < len; i++) {
                        picwltArray.put(cardInfo.picwlt[i]);
                    }
                }
                resultJson.put("picwlt", picwltArray);
                jsonResult = resultJson.toString();

                // The caller gets an empty IDCARD_OK_MSG here in addition to the one with the card
                // object that the looper forwarded earlier.
                if (jsonResult == null || jsonResult.length() < 2) {
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(CARD_ERROR_MSG);
                    }
                } else {
                    if (callbackHandler != null) {
                        callbackHandler.sendEmptyMessage(IDCARD_OK_MSG);

                    }
                }
                return jsonResult;
            } catch (JSONException e) {

                SenterLog.error("test", e.toString());
                SenterLog.error("SENTER.STAGE_LOG", jsonResult);
                // "4" is returned on a JSON failure and is not one of the CARD_STATUS values.
                return "4";
            }
        }
    }

    /**
     * Receives the server's reply to the data sent from parseCardResponse. On success the photo
     * starts after 8 bytes when bytes 2 and 3 match the pattern, or after 6 bytes when bytes 0 and
     * 1 do. On failure it sets AVATAR_ERROR and posts a 1024-byte zero buffer. Either way the
     * session is closed.
     */
    @Override
    public void onResult(byte[] result) {
        SenterLog.error("SENTER.DEVICE_LOG", "onResult:" + ByteUtils.bytesToHexString(result));
        if (IdentityCardProtocol.isSuccessResponse(result)) {
            byte[] b = null;
            if (result[2] == 0x01 && result[3] == (byte) 0x90) {
                b = Arrays.copyOfRange(result, 8, result.length);
            } else if (result[0] == 0x01 && result[1] == (byte) 0x90) {
                b = Arrays.copyOfRange(result, 6, result.length);
            }
            SenterLog.error("SENTER.DEVICE_LOG", "照片数据:" + ByteUtils.bytesToHexString(b));
            Message msg = new Message();
            msg.what = IdCardReaderThread.AVATAR_MSG;
            msg.obj = b;
            workHandler.sendMessage(msg);
            releaseSession();
        } else {
            readState = CARD_STATUS_AVATAR_ERROR;
            byte[] b = new byte[1024];
            Arrays.fill(b, (byte) 0);
            Message msg = new Message();
            msg.what = IdCardReaderThread.AVATAR_MSG;
            msg.obj = b;
            if (workHandler != null) {
                workHandler.sendMessage(msg);
            }
            releaseSession();
        }
    }

    /**
     * Type 2 means the device failed. It marks DEVICE_ERROR, forces retryCount to -1 and ends the
     * session through NO_CARD_MSG. Any other type, including the 1 used by parseCardResponse,
     * takes the CONNECT_MSG retry path.
     */
    public void onReaderError(int type) {
        if (type == 2) {
            readState = CARD_STATUS_DEVICE_ERROR;
            retryCount = -1;
            workHandler.sendEmptyMessage(NO_CARD_MSG);
        } else {
            workHandler.sendEmptyMessage(CONNECT_MSG);
        }
    }

    // 处理读卡后返回结果数据
    public void parseCardResponse(byte[] result, int size, byte[] pollBuffer) {
        // Closes the native link first and then rebuilds the response from its frames. Bytes 10-11
        // give the first block's length and 12-13 the second block's length, both high byte first.
        // The blocks follow back to back from offset 14. For example, 0x01,0x00 and 0x04,0x00 give
        // 256 and 1024 bytes, placed at 14 and 270. Every bounds failure is reported as
        // onReaderError(1).
        nativeComm.Close();
        byte[] payload = IdentityCardProtocol.extractPayload(result);
        byte[] response = IdentityCardProtocol.reassembleFrames(payload);

        // Fourteen bytes are the minimum needed to read both length fields.
        if (response == null || response.length < 14) {
            onReaderError(1);
            return;
        }
        int sessionLen = (response[10] & 0xFF) * 256 + (response[11] & 0xFF);
        if (!fits(response, 14, sessionLen)) {
            onReaderError(1);
            return;
        }
        byte[] sessionDataBytes = new byte[sessionLen];

        System.arraycopy(response, 14, sessionDataBytes, 0, sessionLen);
        IdentityCard card = IdentityCardProtocol.parseIdentityCard(response);
        // DN is the spaced hex form of pollBuffer, and originalBytes and originalString hold the
        // first block raw and as unwrapped Base64.
        card.DN = ByteUtils.bytesToSpacedHexString(pollBuffer);
        card.SAMID = samId;
        card.originalBytes = sessionDataBytes;
        card.originalString = Base64.encodeToString(sessionDataBytes, Base64.NO_WRAP);

        int signatureLen = (response[12] & 0xFF) * 256 + (response[13] & 0xFF);
        if (!fits(response, 14 + sessionLen, signatureLen)) {
            onReaderError(1);
            return;
        }
        byte[] signatureBytes = new byte[signatureLen];
        System.arraycopy(response, 14 + sessionLen, signatureBytes, 0, signatureLen);
        // The second block is sent to the server with a fixed four-byte header and its length from
        // intToBytes in front of it.
        byte[] tempHead = new byte[]{0x02, 0x00, 0x00, (byte) 0x90};
        tempHead = ByteUtils.concatBytes(tempHead, ByteUtils.intToBytes(signatureLen));
        byte[] signatureHeadBytes = ByteUtils.concatBytes(tempHead, signatureBytes);
        // offset of the optional trailer after the session and signature data
        int base = 14 + sessionLen + signatureLen;
        // The trailer is looked at only if it has more than five bytes. Its marker is read at
        // base+1 through base+5, and its data starts at base+6. With the lengths above, base is
        // 14+256+1024 = 1294.
        if (response.length > base + 5) {
            if ((response[base + 1] == (byte) 0xAA)
                    && (response[base + 2] == (byte) 0xAA)
                    && (response[base + 3] == (byte) 0xAA)
                    && (response[base + 4] == (byte) 0xAA)
                    && (response[base + 5] == (byte) 0xAA)) {

                // The AA trailer holds a fixed 32-byte checkcode, which is turned into a string
                // with the platform default charset.
                if (!fits(response, base + 6, 32)) {
                    onReaderError(1);
                    return;
                }
                byte[] Checkcodebuffer = new byte[32];
                System.arraycopy(response, base + 6, Checkcodebuffer, 0, 32);

                SenterLog.error("SENTER.DEVICE_LOG", "checksum:" + ByteUtils.bytesToHexString(Checkcodebuffer));
                String Checkcode = new String(Checkcodebuffer);
                card.checkcode = Checkcode;
                SenterLog.error("SENTER.DEVICE_LOG", Checkcode);

            } else if ((response[base + 1] == (byte) 0xBB)
                    && (response[base + 2] == (byte) 0xBB)
                    && (response[base + 3] == (byte) 0xBB)
                    && (response[base + 4] == (byte) 0xBB)
                    && (response[base + 5] == (byte) 0xBB)) {
                // each field: two length bytes followed by the data
                int offset = base + 6;

                // The BB trailer holds Uuid, TimeTag and SignStr in that order, each with a
                // two-byte length. For example, a 16-byte Uuid moves offset from base+6 to
                // base+24. A negative length from bytesToShort fails fits and ends the parse.
                if (!fits(response, offset, 2)) {
                    onReaderError(1);
                    return;
                }
                byte[] lenbuf = new byte[2];
                lenbuf[0] = response[offset];
                lenbuf[1] = response[offset + 1];
                int len = ByteUtils.bytesToShort(lenbuf);
                if (!fits(response, offset + 2, len)) {
                    onReaderError(1);
                    return;
                }
                byte[] Uuidbuffer = new byte[len];

                System.arraycopy(response, offset + 2, Uuidbuffer, 0, len);
                offset += 2 + len;

                SenterLog.error("SENTER.DEVICE_LOG", "buuid:" + ByteUtils.bytesToHexString(Uuidbuffer));
                String dbUuid = new String(Uuidbuffer);

                SenterLog.error("SENTER.DEVICE_LOG", dbUuid);
                card.Uuid = dbUuid;

                if (!fits(response, offset, 2)) {
                    onReaderError(1);
                    return;
                }
                lenbuf = new byte[2];
                lenbuf[0] = response[offset];
                lenbuf[1] = response[offset + 1];
                len = ByteUtils.bytesToShort(lenbuf);
                if (!fits(response, offset + 2, len)) {
                    onReaderError(1);
                    return;
                }
                byte[] TimeTagbuffer = new byte[len];

                System.arraycopy(response, offset + 2, TimeTagbuffer, 0, len);
                offset += 2 + len;

                SenterLog.error("SENTER.DEVICE_LOG", "btimetag:" + ByteUtils.bytesToHexString(TimeTagbuffer));
                String dbTimeTag = new String(TimeTagbuffer);

                SenterLog.error("SENTER.DEVICE_LOG", dbTimeTag);
                card.TimeTag = dbTimeTag;

                if (!fits(response, offset, 2)) {
                    onReaderError(1);
                    return;
                }
                lenbuf = new byte[2];
                lenbuf[0] = response[offset];
                lenbuf[1] = response[offset + 1];
                len = ByteUtils.bytesToShort(lenbuf);
                if (!fits(response, offset + 2, len)) {
                    onReaderError(1);
                    return;
                }
                byte[] SignStrbuffer = new byte[len];

                System.arraycopy(response, offset + 2, SignStrbuffer, 0, len);

                SenterLog.error("SENTER.DEVICE_LOG", "bsignstr:" + ByteUtils.bytesToHexString(SignStrbuffer));
                String dbSignStr = new String(SignStrbuffer);

                SenterLog.error("SENTER.DEVICE_LOG", dbSignStr);
                card.SignStr = dbSignStr;

            }
        } else {
            // Only a response with no trailer clears these four fields. A trailer with neither
            // marker leaves them as parseIdentityCard set them.
            card.checkcode = "";
            card.Uuid = "";
            card.TimeTag = "";
            card.SignStr = "";
        }

        // picwlt gets the second block. decodePhoto later writes these same bytes to image.wlt.
        card.picwlt = signatureBytes;

        // On the remote path the photo server is reached at serverPort + 2, for example 8002 for
        // 8000. If the connect fails, the card is still posted with AVATAR_ERROR set, and the
        // method returns without the final chunk or closing the transport.
        if (IdentityCardProtocol.retryCount != 0) {
            secureSession = new RemoteConnector();
            boolean ret = false;
            try {
                ret = secureSession.connect(serverAddress, serverPort + 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!ret) {
                readState = CARD_STATUS_AVATAR_ERROR;
                Message msg = new Message();
                msg.what = IDCARD_OK_MSG;
                msg.obj = card;
                workHandler.sendMessage(msg);
                return;
            }
            secureSession.setCallback(this);
            secureSession.send(signatureHeadBytes);
        }
        // The card is posted on both paths. Only after that does the method send the final chunk
        // and close the transport, so usbTransport must still be open at this point.
        Message msg = new Message();
        msg.what = IDCARD_OK_MSG;
        msg.obj = card;
        workHandler.sendMessage(msg);
        usbTransport.transceive(IdentityCardProtocol.buildChunk(payload, 3));
        closeTransport();
    }

    /**
     * Checks that len bytes starting at offset lie inside buf. It compares offset with length -
     * len rather than adding, so large values cannot overflow. For example, with a length of 100,
     * offset 90 and len 10 pass, while len 11 fails.
     */
    private static boolean fits(byte[] buf, int offset, int len) {
        return len >= 0 && offset >= 0 && offset <= buf.length - len;
    }

    // 照片解码
    private void decodePhoto(byte[] wltdata) {
        // Writes the data to image.wlt in the app's files directory and converts it with Wlt2Bmp
        // into image.bmp. After a fixed one-second wait, a result above 0 is turned into JPEG
        // bytes and posted as AVATAR_MSG. Both files are then deleted. Any exception sets
        // AVATAR_ERROR and posts a 1024-byte zero buffer instead.
        if (wltdata == null && wltdata.length < 1024) {
            return;
        }
        File wlt = context.getFileStreamPath("image.wlt");
        File bmp = context.getFileStreamPath("image.bmp");
        String wltpath = wlt.getAbsolutePath();
        String bmppath = bmp.getAbsolutePath();
        FileOutputStream out = null;
        DecodeWlt wltt = new DecodeWlt();
        try {
            out = new FileOutputStream(wltpath);
            out.write(wltdata);
            // The stream is closed before conversion so the file is complete on disk. The second
            // close in finally does nothing more.
            out.close();
            int re = wltt.Wlt2Bmp(wltpath, bmppath);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            SenterLog.info("result", "" + re);
            if (re > 0) {
                Message msg = new Message();
                msg.what = AVATAR_MSG;
                byte[] picture = IdentityCardProtocol.bitmapToJpeg(BitmapFactory.decodeFile(bmppath));
                msg.obj = picture;
                workHandler.sendMessage(msg);
            }

            File fileTemp = new File(wltpath);
            if (fileTemp.isFile() && fileTemp.exists()) {
                boolean isOk = fileTemp.delete();
                if (isOk) {
                    SenterLog.error("SENTER.DEVICE_LOG", "删除成功");
                } else {
                    SenterLog.error("SENTER.DEVICE_LOG", "删除失败");
                }
            }

            fileTemp = new File(bmppath);
            if (fileTemp.isFile() && fileTemp.exists()) {
                boolean isOk = fileTemp.delete();
                if (isOk) {
                    SenterLog.error("SENTER.DEVICE_LOG", "删除成功photo");
                } else {
                    SenterLog.error("SENTER.DEVICE_LOG", "删除失败");
                }
            }

        } catch (Exception e) {
            readState = CARD_STATUS_AVATAR_ERROR;
            byte[] b = new byte[1024];
            Arrays.fill(b, (byte) 0);
            Message msg = new Message();
            msg.what = IdCardReaderThread.AVATAR_MSG;
            msg.obj = b;
            if (workHandler != null) {
                workHandler.sendMessage(msg);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * secureSession must not be null here. Only IOException is caught, so a null field would throw
     * NullPointerException.
     */
    private void releaseSession() {
        try {
            secureSession.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        secureSession = null;
    }

    /**
     * Runs three command sequences and checks only the last response of each, while earlier
     * responses are checked only for null. The identifier decoded after sequence A is copied into
     * snbuf, which must be large enough or the copy throws and the result is -1. Sequence B's
     * check failing returns 1, and sequence C's check failing returns -1. 0 means every check
     * passed. The transport is closed before every return.
     */
    public int verifyCardStatus(byte[] snbuf) {
        byte[] tempApduBuf = null;
        byte[] tempBuf = null;
        try {
            for (int step = 0; step < IdentityCardProtocol.PROBE_SEQUENCE_A.length; step++) {
                byte[] repRaw = usbTransport.transceive(IdentityCardProtocol.buildCommandFrame(IdentityCardProtocol.PROBE_SEQUENCE_A[step]));
                if (repRaw == null) {
                    closeTransport();
                    return -1;
                }
                tempApduBuf = IdentityCardProtocol.trimWriteResponse(repRaw);
            }
            String str = IdentityCardProtocol.decodeCcid(tempApduBuf);
            int nnnn = str.indexOf("00000000");
            // An identifier that is empty or contains eight zeros counts as no valid card.
            if (nnnn >= 0 || str.length() == 0) {
                closeTransport();
                return -1;
            }

            byte[] dbTemp = new byte[str.getBytes().length];
            dbTemp = str.getBytes();
            System.arraycopy(dbTemp, 0, snbuf, 0, dbTemp.length);

            for (int step = 0; step < IdentityCardProtocol.PROBE_SEQUENCE_B.length; step++) {
                byte[] repRaw = usbTransport.transceive(IdentityCardProtocol.buildCommandFrame(IdentityCardProtocol.PROBE_SEQUENCE_B[step]));
                if (repRaw == null) {
                    closeTransport();
                    return -1;
                }
                tempBuf = IdentityCardProtocol.trimWriteResponse(repRaw);
            }
            // The response is hex-encoded from byte index 2, two lowercase digits per byte, so
            // 0xFF becomes "ff". A 22-character result needs exactly 11 bytes after the first two:
            // 18 F digits followed by "9000", compared without regard to case.
            String dbstr = "";
            for (int i = 2; i < tempBuf.length; i++) {
                dbstr += String.format("%02x", tempBuf[i]);
            }
            if (dbstr.length() != 22) {
                sendClosingCommand();
                closeTransport();
                return 1;
            }
            String ffff = dbstr.substring(0, 18);
            String last = dbstr.substring(18, 22);
            if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(ffff)) {
                sendClosingCommand();
                closeTransport();
                return 1;
            }
            if (!"9000".equalsIgnoreCase(last)) {
                sendClosingCommand();
                closeTransport();
                return 1;
            }

            for (int step = 0; step < IdentityCardProtocol.PROBE_SEQUENCE_C.length; step++) {
                byte[] repRaw = usbTransport.transceive(IdentityCardProtocol.buildCommandFrame(IdentityCardProtocol.PROBE_SEQUENCE_C[step]));
                if (repRaw == null) {
                    closeTransport();
                    return -1;
                }
                tempBuf = IdentityCardProtocol.trimWriteResponse(repRaw);
            }
            sendClosingCommand();
            dbstr = "";
            for (int i = 2; i < tempBuf.length; i++) {
                dbstr += String.format("%02x", tempBuf[i]);
            }
            if (dbstr.length() != 22) {
                closeTransport();
                return -1;
            }
            ffff = dbstr.substring(0, 18);
            last = dbstr.substring(18, 22);
            if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(ffff)) {
                closeTransport();
                return -1;
            }
            if (!"9000".equalsIgnoreCase(last)) {
                closeTransport();
                return -1;
            }
            closeTransport();
            return 0;
        } catch (Exception e) {
            closeTransport();
            return -1;
        }
    }

    /**
     * Strips "+86" from the number, wraps it with a prefix and a trailing F, and then swaps each
     * pair of characters. For example, sim "123" gives "801986123F" and then "08916821F3". With an
     * odd total length the final character is dropped, so sim "12" gives "08916821". The transport
     * is closed whenever it returns.
     */
    public boolean runInitScript(String imsi, String sim) {
        sim = sim.replace("+86", "");
        String tsim = "801986" + sim + "F";
        StringBuilder _newstr = new StringBuilder();
        int cnt = tsim.length() / 2;
        int in = 0;
        for (int i = 0; i < cnt; i++) {
            in = i * 2;
            _newstr.append(tsim.substring(in + 1, in + 2));
            _newstr.append(tsim.substring(in, in + 1));
        }
        tsim = _newstr.toString();
        final String cmdscript = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
                + tsim + "FFFFFFFFFFFF,S,,9000";
        // Splitting on "!" leaves an empty first element, so the loop starts at 1. Each entry has
        // the form hex,S,,expected. "9FXX" only requires the response to start with 9F, and any
        // other expected value must match the hex exactly.
        String[] spitCmdsript = cmdscript.split("!");

        for (int cnt_i = 1; cnt_i < spitCmdsript.length; cnt_i++) {
            String input = spitCmdsript[cnt_i];
            int tx = input.indexOf(",,");
            if (-1 == tx) {
                SenterLog.verbose("", "写卡脚本格式解析返回字符错误！");
                closeTransport();
                return false;
            }
            String style = input.substring(tx + 2).trim();
            input = input.substring(0, tx);
            tx = input.indexOf(",");
            if (-1 == tx) {
                SenterLog.verbose("", "写卡脚本格式解析脚本命令错误！");
                closeTransport();
                return false;
            }
            String str = input.substring(0, tx);
            byte[] bsendzhiling = new byte[str.length() / 2];
            int cnt_m = 0;
            // The command hex must have an even length. An odd length makes substring throw, and
            // nothing here catches it.
            for (int cnt_n = 0; cnt_n < str.length(); cnt_n += 2) {
                bsendzhiling[cnt_m] = (byte) Integer
                        .parseInt(str.substring(cnt_n, cnt_n + 2), 16);
                cnt_m++;
            }
            SenterLog.error("SENTER.DEVICE_LOG",
                    "bsendzhiling:" + ByteUtils.bytesToHexString(bsendzhiling));
            byte[] temp = IdentityCardProtocol.buildCommandFrame(bsendzhiling);
            byte[] retbuf = usbTransport.transceive(temp);
            if (retbuf == null) {
                closeTransport();
                return false;
            }
            byte[] tempbuf = IdentityCardProtocol.trimWriteResponse(retbuf);
            SenterLog.error("SENTER.DEVICE_LOG",
                    "get:" + ByteUtils.bytesToHexString(tempbuf));
            String str8 = "";
            for (int i = 2; i < tempbuf.length; i++) {
                str8 += String.format("%02x", tempbuf[i]);
            }
            // There is a 20 ms pause after each command before its response is checked and the
            // next command is sent.
            SystemClock.sleep(20);
            SenterLog.error("SENTER.DEVICE_LOG", "str8:" + str8);

            if ("9FXX".equals(style)) {
                if (!str8.toUpperCase().startsWith("9F")) {
                    closeTransport();
                    return false;
                }
            } else {
                String[] tstrs = str8.split(" ");
                String str9 = "";
                for (int i = 0; i < tstrs.length; i++) {
                    str9 += tstrs[i];
                    str9 = str9.trim();
                }

                if (!str9.equals(style)) {
                    closeTransport();
                    return false;
                }
            }

        }
        // Puts "809" in front of the IMSI, swaps each pair of characters and appends the result
        // twice after the fixed header. For example, imsi "123" gives "081932" and the command
        // "A0F4000012081932081932". The IMSI therefore needs an odd length, or substring throws.
        String Apkimsi = "A0F4000012";
        imsi = "809" + imsi;
        StringBuilder _newstr_imsi = new StringBuilder();
        for (int i = 0; i < imsi.length(); i += 2) {
            String _istr = imsi.substring(i, i + 2);
            String _i1fk = _istr.substring(0, 1);
            String _i1ft = _istr.substring(1, 2);
            _newstr_imsi.append(_i1ft).append(_i1fk);
        }
        imsi = _newstr_imsi.toString();
        imsi = Apkimsi + imsi + imsi;
        SenterLog.error("SENTER.DEVICE_LOG", "IMSI String:" + imsi);
        String str = imsi;
        byte[] bsendzhiling = new byte[str.length() / 2];
        int cnt_m = 0;
        for (int i = 0; i < str.length(); i += 2) {
            bsendzhiling[cnt_m] = (byte) Integer.parseInt(
                    str.substring(i, i + 2), 16);
            cnt_m++;
        }
        SenterLog.error("SENTER.DEVICE_LOG",
                "IMSI bsendzhiling:" + ByteUtils.bytesToHexString(bsendzhiling));
        byte[] temp = IdentityCardProtocol.buildCommandFrame(bsendzhiling);
        byte[] retbuf = usbTransport.transceive(temp);
        if (retbuf == null) {
            closeTransport();
            return false;
        }

        byte[] tempbuf = IdentityCardProtocol.trimWriteResponse(retbuf);

        SenterLog.error("SENTER.DEVICE_LOG",
                "get:" + ByteUtils.bytesToHexString(tempbuf));
        String str8 = "";
        for (int i = 2; i < tempbuf.length; i++) {
            str8 += String.format("%02x", tempbuf[i]);
        }
        SystemClock.sleep(20);
        SenterLog.error("SENTER.DEVICE_LOG", "str8:" + str8);
        // Success requires exactly "9000" after the first two response bytes.
        if (!str8.equals("9000")) {
            closeTransport();
            return false;
        }
        closeTransport();
        return true;
    }

    /**
     * Sends a fixed raw frame without buildCommandFrame. It returns true whenever any response
     * arrives, because the content is only logged. It closes the transport only when there is no
     * response.
     */
    public boolean sendInitCommand() {
        byte[] bsendzhiling = {0x12, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA,
                (byte) 0x96, 0x69, 0x00, 0x0B, 0x06, 0x00, (byte) 0xFF, (byte) 0xF2, 0x00, 0x00, 0x00,
                0x00, 0x00};
        byte[] retbuf = usbTransport.transceive(bsendzhiling);
        if (retbuf == null) {
            closeTransport();
            return false;
        }
        byte[] tempbuf = IdentityCardProtocol.trimWriteResponse(retbuf);
        SenterLog.error("SENTER.DEVICE_LOG",
                "get:" + ByteUtils.bytesToHexString(tempbuf));
        return true;
    }

    /**
     * Turns an even-length hex string into bytes, so "00A4" becomes 0x00, 0xA4, and sends them
     * wrapped as a command frame. It returns the response as lowercase hex from byte index 2. On
     * no response it closes the transport and returns null.
     */
    public String transmitApdu(String apduString) {
        String str = apduString;
        byte[] bsendzhiling = new byte[str.length() / 2];
        int cnt_m = 0;
        for (int i = 0; i < str.length(); i += 2) {
            bsendzhiling[cnt_m] = (byte) Integer.parseInt(
                    str.substring(i, i + 2), 16);
            cnt_m++;
        }
        byte[] temp = IdentityCardProtocol.buildCommandFrame(bsendzhiling);
        byte[] retbuf = usbTransport.transceive(temp);
        if (retbuf == null) {
            closeTransport();
            return null;
        }
        byte[] tempbuf = IdentityCardProtocol.trimWriteResponse(retbuf);
        SenterLog.error("SENTER.DEVICE_LOG",
                "get:" + ByteUtils.bytesToHexString(tempbuf));
        String str8 = "";
        for (int i = 2; i < tempbuf.length; i++) {
            str8 += String.format("%02x", tempbuf[i]);
        }
        return str8;
    }

    /**
     * Sends CMD_SELECT_CARD and always returns 0. The response is trimmed but not checked, and no
     * response closes the transport.
     */
    private int sendClosingCommand() {
        byte[] temp = IdentityCardProtocol.buildCommandFrame(IdentityCardProtocol.CMD_SELECT_CARD);
        byte[] retbuf = usbTransport.transceive(temp);
        if (retbuf == null) {
            closeTransport();
            return 0;
        }
        IdentityCardProtocol.trimWriteResponse(retbuf);
        return 0;
    }


    /**
     * This is the same directory where getFileStreamPath places image.wlt and image.bmp during
     * decodePhoto.
     */
    public String getFilesDirPath() {
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Frees the JNI binding and sets the field to null. Only the constructor creates nativeComm,
     * so this instance cannot connect again afterwards.
     */
    public void releaseNative() {
        nativeComm.ReleaseJNIEnv();
        nativeComm = null;
    }
}
