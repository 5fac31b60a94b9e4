/*
 * Drives a USB card reader from its own background looper thread. It finds and opens the reader,
 * has the native otgnetcomm relay connect to a server, and turns the card data that comes back
 * into an IdentityCard message and a JSON string. The constructor starts the thread and blocks
 * until onLooperPrepared has created the static workHandler, because openUsbDevice hands that
 * handler to the native layer. A read runs through initCardRead, which resets the shared flags,
 * connects, and then polls readState and finished in waitForCardJson while parseCardData,
 * handleDeviceState and other code update them. The other helpers send reader commands through
 * UsbConnection.transceive and close the connection when they finish or fail.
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

import android_serialport_api.ByteUtil;
import cn.com.ralvivan.mediator.OTGCardReader.READER_STATUS;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.callback.CardReaderCallback;
import cn.com.ralvivan.sdkdefault.helper.IdCardProtocol;
import cn.com.ralvivan.sdkdefault.transport.DefaultSocketConnection;
import cn.com.selnorio.idcr.DecodeWlt;

import com.ralvivan.ndk.otgnetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardReaderThread extends HandlerThread implements CardReaderCallback {
    /**
     * Static, so it is shared by every instance. initCardRead and prepareSession reset it to 0,
     * and handleDeviceState sets it to -1 when the device reports state 2.
     */
    static int lastResultCode = 0;
    /**
     * Static and bound to this thread's looper in onLooperPrepared; every message this class posts
     * goes here. A second instance replaces it for all instances.
     */
    static Handler workHandler;
    /**
     * When true, connectServer does not post 10000001 after a successful connect; initCardRead and
     * prepareSession clear it.
     */
    boolean notified = false;
    /**
     * The record that waitForCardJson serializes. parseCardData builds its own local IdentityCard
     * and posts it, and nothing in this class assigns this field's contents.
     */
    IdentityCardZ cardInfo = new IdentityCardZ();
    /**
     * waitForCardJson keeps polling while this is false; initCardRead clears it before each read.
     */
    boolean finished = false;
    /**
     * Volatile because it is written from callbacks on other threads while waitForCardJson polls
     * it. initCardRead sets -2; 1, 2, -1 and 5 end the poll early, and 0 after finished means
     * success.
     */
    volatile int readState = 0;
    /**
     * Set to 1 at the start of initCardRead and prepareSession; volatile so that other threads see
     * the change.
     */
    volatile int stage = 0;
    Handler callbackHandler;
    Context context;
    UsbConnection connection = null;
    private String host;
    private int port;
    private String token = "";
    private String simSerial = "";
    private String imei = "";
    private String cardJson;
    private String samId = "";
    private String deviceInfo = "";
    otgnetcomm otgComm = null;
    private DefaultSocketConnection session = null;
    /**
     * Count of one; onLooperPrepared releases it once workHandler exists, and only then does the
     * constructor continue.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);

    /**
     * Blocks the calling thread until the looper thread is running and has published workHandler.
     */
    public CardReaderThread(Handler callbackHandler, Context context) {
        super("NFCDevice Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.callbackHandler = callbackHandler;
        this.context = context;
        // The thread starts before otgComm exists, and workHandler is assigned later on the new
        // thread, so the constructor waits for it before openUsbDevice can hand it on.
        this.start();
        // Retries the await after an interrupt so the constructor never returns without a handler,
        // then restores the interrupt flag so the caller still sees the interrupt.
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
        // otgComm is created only after workHandler exists, and setJNIEnv must run before
        // openUsbDevice calls setotgnetcomm; releaseNativeEnv undoes it.
        otgComm = new otgnetcomm();
        SenterLog.debug("SENTER.STAGE_LOG", "register 2");
        otgComm.setJNIEnv();
    }

    /**
     * Returns true only when a matching reader is found, permission is already held, and the
     * native layer has been given the new connection.
     */
    public final synchronized boolean openUsbDevice() {
        int version = Build.VERSION.SDK_INT;
        // Resetting this to 0 makes parseCardData skip the separate photo socket unless the limit
        // is raised again before the card arrives.
        IdCardProtocol.attemptLimit = 0;
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            return false;
        }
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        if (deviceList == null) {
            return false;
        }

        UsbDevice targetDevice = null;
        // Takes the first device that matches either vendor/product pair; if both are attached,
        // the HashMap iteration order decides which one is used.
        for (UsbDevice device : deviceList.values()) {
            if (device.getVendorId() == 2414 && device.getProductId() == 1539) {
                targetDevice = device;
                break;
            }
            if (device.getVendorId() == 4292 && device.getProductId() == 35355) {
                targetDevice = device;
                break;
            }
        }

        if (targetDevice == null) {
            return false;
        }

        // Without permission it only asks the system and returns false. The call does not wait for
        // the grant, so the caller has to call openUsbDevice again once the user allows access.
        if (!mUsbManager.hasPermission(targetDevice)) {
            mUsbManager.requestPermission(targetDevice, PendingIntent.getBroadcast(context, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), 0));
            return false;
        }

        if (mUsbManager.hasPermission(targetDevice)) {
            this.connection = new UsbConnection(mUsbManager, targetDevice);
            SenterLog.debug("SENTER.STAGE_LOG", "register 1");
            // Registers the connection, this object as the callback, and the looper handler with
            // the native relay, so its callbacks land on this thread.
            otgComm.setotgnetcomm(connection, this, workHandler);
            if (connection != null) {
                // The reply to this first command is discarded; only the send matters here.
                connection.transceive(IdCardProtocol.readExtendedCommand);
            }
            SenterLog.debug("SENTER.STAGE_LOG", "register 3");
            return true;
        }
        return false;
    }

    /**
     * Resets the per-read state, connects, then blocks in waitForCardJson for about 50 seconds at
     * most, so it must not run on the looper thread, which has to stay free to process the posted
     * messages.
     */
    public final String initCardRead() {
        this.finished = false;
        readState = -2;
        stage = 1;
        CardReaderThread.lastResultCode = 0;
        notified = false;

        // A null or empty SIM serial is replaced by a fixed serial so the server connect still
        // receives a value.
        this.simSerial = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        if (simSerial == null || simSerial.length() <= 0) {
            simSerial = "8986009615159A606708";
        }
        this.imei = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        connectServer();
        // Returns either a status digit as text or the card JSON; see waitForCardJson.
        return waitForCardJson();
    }

    /**
     * Runs the same connect setup as initCardRead but does not reset finished or readState and
     * does not wait, so results arrive only as messages.
     */
    public final void prepareSession() {
        stage = 1;
        CardReaderThread.lastResultCode = 0;
        notified = false;

        this.simSerial = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        if (simSerial == null || simSerial.length() <= 0) {
            simSerial = "8986009615159A606708";
        }
        this.imei = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        connectServer();
    }

    public final void onReaderStatus(READER_STATUS readerStatus) {
    }

    public final int getPort() {
        return port;
    }

    public final void setPort(int port) {
        this.port = port;
    }

    public final String getHost() {
        return host;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    /**
     * Runs on the new thread before its loop starts, so the handler created here is bound to this
     * thread's looper; the countDown then lets the constructor continue.
     */
    @Override
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
        workHandler = new ReaderHandler(this, this.getLooper());
        handlerReady.countDown();
    }

    /**
     * Close failures are only logged. The field is nulled in every case, so the command helpers
     * need a fresh openUsbDevice before they can send again.
     */
    final void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            SenterLog.debug("SENTER.STAGE_LOG", "关闭网络资源失效");
        }
        connection = null;
    }

    /**
     * Returns the text after the first underscore, or after the first space if there is no
     * underscore. Example: "ABC_710B" gives index 4 and "710B". With neither character, indexOf
     * gives -1, the index becomes 0, and the whole string is returned.
     */
    public final String getDeviceModel() {
        String model = "";
        if (deviceInfo.length() > 0) {
            int index = deviceInfo.indexOf("_") + 1;
            if (index <= 0) {
                index = deviceInfo.indexOf(" ") + 1;
            }
            if (index >= 0) {
                model = deviceInfo.substring(index, deviceInfo.length());
            }
        }
        return model;
    }

    /**
     * Requires a successful openUsbDevice, because it reads the description from connection. A
     * null description posts 90000008 and skips the server connect.
     */
    final synchronized void connectServer() {
        deviceInfo = connection.getDeviceDescription();
        if (deviceInfo == null) {
            workHandler.sendEmptyMessage(90000008);
            return;
        }

        // The request is a two-byte length from shortToBytes followed by the description bytes,
        // taken before upper-casing. Example: a 10-byte description yields a 12-byte payload.
        byte[] modelBytes = deviceInfo.getBytes();
        byte[] typeCode = ByteUtil.shortToBytes(modelBytes.length);

        SenterLog.debug("SENTER.STAGE_LOG", deviceInfo);
        // Upper-casing lets the model checks below match whatever case the reader reports.
        deviceInfo = deviceInfo.toUpperCase();

        // Sets global IdCardProtocol settings by model. Any listed pattern gives an 80-byte
        // payload limit with debug off, "710BM" gives 250 with debug off, and any other model
        // gives 250 with debug on. The first list is tested first, so a description that matches
        // both uses 80.
        if (deviceInfo.contains("710__") || deviceInfo.contains("710_B") || deviceInfo.contains("710B_")
            || deviceInfo.contains("710A_") || deviceInfo.contains("710_A") || deviceInfo.contains("710 B")
            || deviceInfo.contains("710B ")) {

            IdCardProtocol.maxPayloadLength = 80;
            IdCardProtocol.debugMode = false;
        } else if (deviceInfo.contains("710BM")) {
            IdCardProtocol.maxPayloadLength = 250;
            IdCardProtocol.debugMode = false;
        } else {
            IdCardProtocol.maxPayloadLength = 250;
            IdCardProtocol.debugMode = true;
        }

        byte[] requestPayload = ByteUtil.concatBytes(typeCode, modelBytes);
        try {
            // Both a false return and an exception post 90000001, so callers cannot tell the two
            // apart.
            boolean connected = otgComm.Connect(host, port, imei, simSerial, token, requestPayload, IdCardProtocol.debugMode);
            if (connected) {
                SenterLog.debug("SENTER.DEVICE_LOG", "服务器连接成功！" + host + ":" + port);
                // After a successful connect, 10000001 is posted only if no earlier notification
                // cleared the way.
                if (!notified) {
                    workHandler.sendEmptyMessage(10000001);
                }
            } else {
                workHandler.sendEmptyMessage(90000001);
            }
        } catch (Exception e) {
            SenterLog.debug("SENTER.DEVICE_LOG", "服务器连接失败: " + host + ":" + port);
            workHandler.sendEmptyMessage(90000001);
        }
    }

    public final void setToken(String token) {
        this.token = token;
    }

    /**
     * Polls every 250 ms. States 1, 2, -1 and 5 return at once as decimal text. After 201 polls,
     * about 50 seconds, it posts 10002 and returns "3". Once finished, a nonzero state posts 10002
     * and is returned, and 0 leads to the JSON below. Example: abortCardRead sets -1, so the call
     * returns "-1".
     */
    public final String waitForCardJson() {
        int retryCount = 0;
        while (!finished) {
            SystemClock.sleep(250);
            SenterLog.debug("SENTER.STAGE_LOG", " iStateRet: " + readState);
            if (readState == 1 || readState == 2 || readState == -1 || readState == 5) {
                return String.format("%d", readState);
            }
            retryCount++;
            if (retryCount > 200) {
                workHandler.sendEmptyMessage(10002);
                return String.format("%d", 3);
            }
        }

        SenterLog.debug("SENTER.STAGE_LOG", " iStateRet: " + readState);
        if (readState != 0) {
            workHandler.sendEmptyMessage(10002);
            return String.format("%d", readState);
        }

        // The trim() calls need these fields to be non-null by the time finished is set.
        try {
            JSONObject result = new JSONObject();
            result.put("address", cardInfo.address);

            JSONArray avatarArray = new JSONArray();
            if (cardInfo.avatar != null) {
                // Each element goes into the JSON array as a plain number, so signed byte values
                // stay signed; 0xFF appears as -1.
                for (int b : cardInfo.avatar) {
                    avatarArray.put(b);
                }
            }
            result.put("avatar", avatarArray);

            result.put("birth", cardInfo.birth.trim());
            result.put("cardNo", cardInfo.cardNo.trim());
            result.put("dn", cardInfo.dn.trim());
            result.put("ethnicity", cardInfo.ethnicity.trim());
            result.put("name", cardInfo.name.trim());
            result.put("period", cardInfo.period.trim());
            result.put("SAMID", cardInfo.SAMID);
            result.put("sex", cardInfo.sex.trim());
            result.put("authority", cardInfo.authority.trim());
            result.put("pictureBase64", cardInfo.pictureBase64);

            // "I" adds enname, version and type. "" adds those three keys as empty strings. "J"
            // adds empty enname and version plus passnumber and numberofissue. Any other type adds
            // none of these keys.
            switch (cardInfo.type) {
                case "I":
                    result.put("enname", cardInfo.enname.trim());
                    result.put("version", cardInfo.version.trim());
                    result.put("type", cardInfo.type.trim());
                    break;
                case "":
                    result.put("enname", "");
                    result.put("version", "");
                    result.put("type", "");
                    break;
                case "J":
                    result.put("enname", "");
                    result.put("version", "");
                    result.put("passnumber", cardInfo.passnumber);
                    result.put("numberofissue", cardInfo.numberofissue);
                    SenterLog.debug("getcardinfo", "getcardinfo");
                    SenterLog.debug("passnumber", cardInfo.passnumber);
                    SenterLog.debug("numberofissue", cardInfo.numberofissue);
                    result.put("type", cardInfo.type.trim());
                    break;
                default:
                    break;
            }

            JSONArray origArray = new JSONArray();
            if (cardInfo.originalBytes != null) {
                // Raw text bytes are written one number each, signed, in the same way as the
                // avatar.
                for (byte b : cardInfo.originalBytes) {
                    origArray.put(b);
                }
            }
            result.put("originalBytes", origArray);
            result.put("originalString", cardInfo.originalString);
            result.put("checkcode", cardInfo.checkcode);
            result.put("Uuid", cardInfo.Uuid);
            result.put("TimeTag", cardInfo.TimeTag);
            result.put("SignStr", cardInfo.SignStr);
            result.put("UID", cardInfo.UID);

            JSONArray wltArray = new JSONArray();
            if (cardInfo.picwlt != null) {
                for (byte b : cardInfo.picwlt) {
                    wltArray.put(b);
                }
            }
            result.put("picwlt", wltArray);

            // callbackHandler is told 30000003 for a usable JSON string or 90000009 otherwise; the
            // string is returned either way.
            cardJson = result.toString();
            if (cardJson == null || cardJson.length() < 2) {
                if (callbackHandler != null) {
                    callbackHandler.sendEmptyMessage(90000009);
                }
            } else {
                if (callbackHandler != null) {
                    callbackHandler.sendEmptyMessage(30000003);
                }
            }
        } catch (JSONException e) {
            // A JSON build failure is reported to the caller as "4".
            SenterLog.debug("test", e.toString());
            SenterLog.debug("SENTER.STAGE_LOG", cardJson);
            return "4";
        }
        return cardJson;
    }

    /**
     * State 2 sets readState to 1, so waitForCardJson returns "1", and posts 90000008. Any other
     * state posts 10002 and leaves readState unchanged.
     */
    public final void handleDeviceState(int state) {
        if (state == 2) {
            readState = 1;
            lastResultCode = -1;
            workHandler.sendEmptyMessage(90000008);
        } else {
            workHandler.sendEmptyMessage(10002);
        }
    }

    /**
     * Closes the native relay first, then unwraps the reader frame. In the payload, bytes 10-11
     * and 12-13 are big-endian text and photo lengths. The text starts at 14, the photo follows
     * it, and an optional trailer starts one byte after the photo.
     */
    public final void parseCardData(byte[] rawData, byte[] aid, byte[] uid) {
        otgComm.Close();
        byte[] packData = IdCardProtocol.extractDataBlock(rawData);
        byte[] payload = IdCardProtocol.extractPayload(packData);
        if (payload == null || payload.length < 14) {
            abortCardRead();
            return;
        }
        // Example: bytes 10-11 of 0x01,0x00 give 256, and bytes 12-13 of 0x04,0x00 give 1024. The
        // text is then bytes 14..269, the photo 270..1293, and the trailer starts at 1295.
        int textDataLen = ((payload[10] & 0xFF) << 8) | (payload[11] & 0xFF);
        int photoDataLen = ((payload[12] & 0xFF) << 8) | (payload[13] & 0xFF);
        // Rejects lengths that run past the end of the payload before anything is copied;
        // abortCardRead then ends the wait with -1.
        if (textDataLen > payload.length - 14 || photoDataLen > payload.length - 14 - textDataLen) {
            abortCardRead();
            return;
        }
        byte[] textData = new byte[textDataLen];
        System.arraycopy(payload, 14, textData, 0, textDataLen);

        // parseIdentityCard receives the whole payload, not just the text slice.
        IdentityCard cardInfo = IdCardProtocol.parseIdentityCard(payload);
        // The aid becomes spaced hex, the uid plain hex.
        cardInfo.DN = ByteUtil.bytesToSpacedHexString(aid);
        cardInfo.SAMID = this.samId;
        cardInfo.originalBytes = textData;
        // NO_WRAP keeps the Base64 text on a single line with no line breaks.
        cardInfo.originalString = Base64.encodeToString(textData, Base64.NO_WRAP);
        cardInfo.UID = ByteUtil.bytesToHexString(uid);

        byte[] photoData = new byte[photoDataLen];
        System.arraycopy(payload, textDataLen + 14, photoData, 0, photoDataLen);

        // The photo request is this fixed four-byte prefix, then intToBytes of the photo length,
        // then the photo bytes; it is sent only when the photo socket is used.
        byte[] identifyCmd = new byte[]{2, 0, 0, -112};
        byte[] photoLen = ByteUtil.intToBytes(photoDataLen);
        byte[] wltData = ByteUtil.concatBytes(identifyCmd, photoLen);
        wltData = ByteUtil.concatBytes(wltData, photoData);

        // The trailer is read only when at least one byte exists at sigOffset. Otherwise the four
        // trailer fields are set empty. Trailing bytes that match neither marker leave those
        // fields as parseIdentityCard set them.
        if (payload.length > textDataLen + 14 + photoDataLen + 1) {
            int sigOffset = textDataLen + 14 + photoDataLen + 1;
            // A run of five 0xAA bytes (-86 as signed bytes) marks a fixed 32-byte check code
            // after the marker; fewer than 32 bytes aborts the read.
            if (payload.length >= sigOffset + 5
                    && payload[sigOffset] == -86 && payload[sigOffset + 1] == -86 && payload[sigOffset + 2] == -86
                    && payload[sigOffset + 3] == -86 && payload[sigOffset + 4] == -86) {
                if (payload.length < sigOffset + 5 + 32) {
                    abortCardRead();
                    return;
                }
                byte[] checksum = new byte[32];
                System.arraycopy(payload, sigOffset + 5, checksum, 0, 32);
                SenterLog.debug("SENTER.DEVICE_LOG", "checksum:" + ByteUtil.bytesToHexString(checksum));
                // The 32 bytes are turned into a String with the platform default charset.
                cardInfo.checkcode = new String(checksum);
                SenterLog.debug("SENTER.DEVICE_LOG", new String(checksum));
            } else if (payload.length >= sigOffset + 5
                    && payload[sigOffset] == -69 && payload[sigOffset + 1] == -69 && payload[sigOffset + 2] == -69
                    && payload[sigOffset + 3] == -69 && payload[sigOffset + 4] == -69) {
                // A run of five 0xBB bytes (-69) marks three variable fields in order: UUID, time
                // tag and signature. Each has a two-byte length read with leBytesToShort and is
                // checked against the remaining bytes before it is copied.
                if (payload.length < sigOffset + 7) {
                    abortCardRead();
                    return;
                }
                byte[] tmpLen = new byte[2];
                tmpLen[0] = payload[sigOffset + 5];
                tmpLen[1] = payload[sigOffset + 6];
                // Masking with 0xFFFF keeps the length in 0..65535 even when the short is
                // negative. Example: 0x03,0x00 read this way gives 3 bytes.
                int uuidLen = ByteUtil.leBytesToShort(tmpLen) & 0xFFFF;
                if (uuidLen > payload.length - (sigOffset + 7)) {
                    abortCardRead();
                    return;
                }
                byte[] bUUIDValue = new byte[uuidLen];
                System.arraycopy(payload, sigOffset + 7, bUUIDValue, 0, bUUIDValue.length);
                SenterLog.debug("SENTER.DEVICE_LOG", "buuid:" + ByteUtil.bytesToHexString(bUUIDValue));
                SenterLog.debug("SENTER.DEVICE_LOG", new String(bUUIDValue));
                cardInfo.Uuid = new String(bUUIDValue);

                // The next length prefix sits right after the UUID bytes, so each field's offset
                // depends on the previous length.
                int fieldLen = sigOffset + 7 + bUUIDValue.length;
                if (payload.length < fieldLen + 2) {
                    abortCardRead();
                    return;
                }
                tmpLen = new byte[2];
                tmpLen[0] = payload[fieldLen];
                tmpLen[1] = payload[fieldLen + 1];
                int timeTagLen = ByteUtil.leBytesToShort(tmpLen) & 0xFFFF;
                if (timeTagLen > payload.length - (fieldLen + 2)) {
                    abortCardRead();
                    return;
                }
                byte[] bTimeTagValue = new byte[timeTagLen];
                System.arraycopy(payload, fieldLen + 2, bTimeTagValue, 0, bTimeTagValue.length);
                SenterLog.debug("SENTER.DEVICE_LOG", "btimetag:" + ByteUtil.bytesToHexString(bTimeTagValue));
                SenterLog.debug("SENTER.DEVICE_LOG", new String(bTimeTagValue));
                cardInfo.TimeTag = new String(bTimeTagValue);

                fieldLen = fieldLen + 2 + bTimeTagValue.length;
                if (payload.length < fieldLen + 2) {
                    abortCardRead();
                    return;
                }
                tmpLen = new byte[2];
                tmpLen[0] = payload[fieldLen];
                tmpLen[1] = payload[fieldLen + 1];
                int signStrLen = ByteUtil.leBytesToShort(tmpLen) & 0xFFFF;
                if (signStrLen > payload.length - (fieldLen + 2)) {
                    abortCardRead();
                    return;
                }
                byte[] bSignStrValue = new byte[signStrLen];
                System.arraycopy(payload, fieldLen + 2, bSignStrValue, 0, bSignStrValue.length);
                SenterLog.debug("SENTER.DEVICE_LOG", "bsignstr:" + ByteUtil.bytesToHexString(bSignStrValue));
                SenterLog.debug("SENTER.DEVICE_LOG", new String(bSignStrValue));
                cardInfo.SignStr = new String(bSignStrValue);
            }
        } else {
            cardInfo.checkcode = "";
            cardInfo.Uuid = "";
            cardInfo.TimeTag = "";
            cardInfo.SignStr = "";
        }
        // The raw photo is stored even when no photo socket is opened.
        cardInfo.picwlt = photoData;

        // A nonzero attemptLimit sends the photo to a second server connection; its reply comes
        // back through onResult, since the session listener is this object.
        if (IdCardProtocol.attemptLimit != 0) {
            this.session = new DefaultSocketConnection();
            boolean connected = false;
            try {
                // The photo service is on the main port plus two; for example, port 8000 uses
                // 8002.
                connected = this.session.connect(host, this.port + 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // On connect failure, readState 5 makes waitForCardJson return "5". The card is still
            // posted, and the method returns before the closing frame is sent and before
            // closeConnection.
            if (!connected) {
                readState = 5;
                Message msg = new Message();
                msg.what = 30000003;
                msg.obj = cardInfo;
                workHandler.sendMessage(msg);
                return;
            }
            this.session.setListener(this);
            this.session.send(wltData);
        }

        // Both this path and the failed-socket path post the card under 30000003.
        Message msg = new Message();
        msg.what = 30000003;
        msg.obj = cardInfo;
        workHandler.sendMessage(msg);

        // Answers the reader with a fixed frame built from the same data block, then releases the
        // USB connection.
        byte[] selectResp = IdCardProtocol.packFixedFrame(packData, 3);
        connection.transceive(selectResp);
        closeConnection();
    }

    /**
     * Sets -1 so waitForCardJson stops with "-1", posts 10002, and drops the USB connection.
     */
    private void abortCardRead() {
        readState = -1;
        workHandler.sendEmptyMessage(10002);
        closeConnection();
    }

    /**
     * Runs three command lists in turn and keeps only the last reply of each. It returns -1 for a
     * missing reply, an exception, or a bad CCID, and 1 when the second list's reply is not the
     * all-FF 9000 form. It returns 0 only when the third list's reply also has that form. Every
     * return closes the connection.
     */
    public final int verifyCard(byte[] buf) {
        byte[] response = null;
        byte[] request;
        try {
            for (int i = 0; i < IdCardProtocol.residentCardCommands.length; i++) {
                request = IdCardProtocol.buildRequest(IdCardProtocol.residentCardCommands[i]);
                byte[] rawResponse = this.connection.transceive(request);
                if (rawResponse == null) {
                    closeConnection();
                    return -1;
                }
                response = IdCardProtocol.trimAndLogResponse(rawResponse);
            }

            // A CCID that is empty or contains "00000000" counts as unreadable.
            String hexStr = IdCardProtocol.decodeCcid(response);
            int mm = hexStr.indexOf("00000000");
            if (mm >= 0 || hexStr.length() == 0) {
                closeConnection();
                return -1;
            }
            // buf must hold at least as many bytes as the CCID text.
            byte[] ccid = hexStr.getBytes();
            System.arraycopy(ccid, 0, buf, 0, ccid.length);

            response = null;
            for (int i = 0; i < IdCardProtocol.citizenCardCommands.length; i++) {
                request = IdCardProtocol.buildRequest(IdCardProtocol.citizenCardCommands[i]);
                byte[] rawResponse = this.connection.transceive(request);
                if (rawResponse == null) {
                    closeConnection();
                    return -1;
                }
                response = IdCardProtocol.trimAndLogResponse(rawResponse);
            }

            String SW1SW2 = "";
            // Skips the first two reply bytes. %02x on a byte always gives two lowercase
            // characters, with -1 becoming "ff", which is why the comparisons below ignore case.
            for (int i = 2; i < response.length; i++) {
                String temp = String.format("%02x", response[i]);
                SW1SW2 = SW1SW2 + temp;
            }
            // Exactly 11 bytes after the header are expected: 18 hex characters of data and 4 of
            // status. Example: a 13-byte reply yields 22 characters.
            if (SW1SW2.length() != 22) {
                sendReset();
                closeConnection();
                return 1;
            }
            String result = SW1SW2.substring(0, 18);
            String swStatus = SW1SW2.substring(18, 22);
            // Only an all-FF data part with status 9000 leads on to the third command list.
            if ((result.equalsIgnoreCase("FFFFFFFFFFFFFFFFFF") && "9000".equalsIgnoreCase(swStatus))) {
                response = null;
                for (int i = 0; i < IdCardProtocol.foreignCardCommands.length; i++) {
                    request = IdCardProtocol.buildRequest(IdCardProtocol.foreignCardCommands[i]);
                    byte[] rawResponse = this.connection.transceive(request);
                    if (rawResponse == null) {
                        closeConnection();
                        return -1;
                    }
                    response = IdCardProtocol.trimAndLogResponse(rawResponse);
                }
                // The reset is sent before the third reply is checked, so it goes out whatever the
                // result.
                sendReset();
                SW1SW2 = "";
                for (int i = 2; i < response.length; i++) {
                    String temp = String.format("%02x", response[i]);
                    SW1SW2 = SW1SW2 + temp;
                }
                if (SW1SW2.length() != 22) {
                    closeConnection();
                    return -1;
                }
                result = SW1SW2.substring(0, 18);
                swStatus = SW1SW2.substring(18, 22);
                if (!(result.equalsIgnoreCase("FFFFFFFFFFFFFFFFFF") && "9000".equalsIgnoreCase(swStatus))) {
                    closeConnection();
                    return -1;
                }
                closeConnection();
                return 0;
            } else {
                sendReset();
                closeConnection();
                return 1;
            }
        } catch (Exception e) {
            closeConnection();
            return -1;
        }
    }

    /**
     * Runs a fixed command script plus two commands built from the arguments. Each command's reply
     * has to match an expectation, or the method closes and returns false. It returns true only
     * when the final command answers exactly "9000".
     */
    public final boolean writeCardScript(String simSerial, String csq) {
        byte[] response = null;
        csq = csq.replace("+86", "");
        // Example: csq "12345678901" gives "80198612345678901F", which the digit swap below turns
        // into "0891682143658709F1". With an odd length, the last character is dropped.
        String iccid = "801986" + csq + "F";
        int bytesSize = iccid.length() / 2;

        // Swap the two digits of every byte
        String source = iccid;
        String dest = "";
        for (int i = 0; i < bytesSize; i++) {
            dest = dest + source.substring(1, 2) + source.substring(0, 1);
            source = source.substring(2);
        }
        iccid = dest;

        // Each script entry is "hexcommand,S,,expected", and entries are separated by "!". The
        // text before the first "!" is empty, which is why the loop starts at 1.
        String s = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF";
        s += iccid + "FFFFFFFFFFFF,S,,9000";
        String[] cmdList = s.split("!");

        for (int i = 1; i < cmdList.length; i++) {
            String cmdStr = cmdList[i];

            // The text after ",," is the expected reply, and the text before the first comma is
            // the hex command. Example: "A0A40000023F00,S,,9FXX" sends A0 A4 00 00 02 3F 00 and
            // expects 9FXX.
            int nIndex = cmdStr.indexOf(",,");
            if (-1 == nIndex) {
                SenterLog.error("", "写卡脚本格式解析返回字符错误！");
                closeConnection();
                return false;
            }
            String send2Reader = cmdStr.substring(nIndex + 2).trim();

            cmdStr = cmdStr.substring(0, nIndex);
            nIndex = cmdStr.indexOf(",");
            if (-1 == nIndex) {
                SenterLog.error("", "写卡脚本格式解析脚本命令错误！");
                closeConnection();
                return false;
            }
            cmdStr = cmdStr.substring(0, nIndex);
            byte[] bsendzhiling = new byte[cmdStr.length() / 2];
            int jzhiling2 = 0;
            for (int i1 = 0; i1 < cmdStr.length(); i1 += 2) {
                bsendzhiling[jzhiling2] = (byte) Integer.parseInt(cmdStr.substring(i1, i1 + 2), 16);
                jzhiling2 += 1;
            }

            SenterLog.debug("SENTER.DEVICE_LOG", "bsendzhiling:" + ByteUtil.bytesToHexString(bsendzhiling));
            byte[] request = IdCardProtocol.buildRequest(bsendzhiling);
            byte[] rawResponse = this.connection.transceive(request);
            if (rawResponse == null) {
                closeConnection();
                return false;
            }
            response = IdCardProtocol.trimAndLogResponse(rawResponse);
            SenterLog.debug("SENTER.DEVICE_LOG", "get:" + ByteUtil.bytesToHexString(response));

            String str8 = "";
            for (int j = 2; j < response.length; j++) {
                String temp = String.format("%02x", response[j]);
                str8 = str8 + temp;
            }
            SystemClock.sleep(20);
            SenterLog.debug("SENTER.DEVICE_LOG", "str8:" + str8);

            // "9FXX" accepts any reply that starts with 9F; every other expectation must match the
            // whole hex reply exactly.
            if ("9FXX".equals(send2Reader)) {
                if (!str8.toUpperCase().startsWith("9F")) {
                    closeConnection();
                    return false;
                }
            } else {
                // The hex string has no spaces, so the split yields one piece and getRes is simply
                // the trimmed reply.
                String[] recvStr = str8.split(" ");
                String getRes = "";
                for (int j = 0; j < recvStr.length; j++) {
                    getRes = (getRes + recvStr[j]).trim();
                }
                if (!getRes.equals(send2Reader)) {
                    closeConnection();
                    return false;
                }
            }
        }

        // The last command is this header followed twice by the digit-swapped "809"+simSerial.
        String imsi = "A0F4000012";
        String simNumber = "809" + simSerial;
        String simTemp = "";

        // Reads two characters per step, so "809"+simSerial must have an even length, which means
        // simSerial needs an odd length; otherwise the final substring throws.
        for (int i = 0; i < simNumber.length(); i += 2) {
            String tempByte = simNumber.substring(i, i + 2);
            simTemp = simTemp + tempByte.substring(1, 2) + tempByte.substring(0, 1);
        }

        imsi += simTemp + simTemp;
        SenterLog.debug("SENTER.DEVICE_LOG", "IMSI String:" + imsi);
        byte[] bsendzhiling = new byte[imsi.length() / 2];
        int jzhiling = 0;
        for (int i = 0; i < imsi.length(); i += 2) {
            bsendzhiling[jzhiling] = (byte) Integer.parseInt(imsi.substring(i, i + 2), 16);
            jzhiling += 1;
        }
        SenterLog.debug("SENTER.DEVICE_LOG", "IMSI bsendzhiling:" + ByteUtil.bytesToHexString(bsendzhiling));

        byte[] request = IdCardProtocol.buildRequest(bsendzhiling);
        byte[] rawResponse = this.connection.transceive(request);
        if (rawResponse == null) {
            closeConnection();
            return false;
        }
        response = IdCardProtocol.trimAndLogResponse(rawResponse);
        SenterLog.debug("SENTER.DEVICE_LOG", "get:" + ByteUtil.bytesToHexString(response));

        String str8 = "";
        for (int i = 2; i < response.length; i++) {
            String temp = String.format("%02x", response[i]);
            str8 = str8 + temp;
        }
        SystemClock.sleep(20);
        SenterLog.debug("SENTER.DEVICE_LOG", "str8:" + str8);

        // Only an exact "9000" status counts as success.
        if (!str8.equals("9000")) {
            closeConnection();
            return false;
        }

        closeConnection();
        return true;
    }

    /**
     * Sends a fixed frame without buildRequest. It returns true whenever any reply arrives,
     * without checking its content, and leaves the connection open.
     */
    public final boolean sendHandshake() {
        byte[] handshakeCmd = new byte[]{18, 0, -86, -86, -86, -106, 105, 0, 11, 6, 0, -1, -14, 0, 0, 0, 0, 0};
        byte[] response = this.connection.transceive(handshakeCmd);
        if (response == null) {
            closeConnection();
            return false;
        }

        response = IdCardProtocol.trimAndLogResponse(response);
        SenterLog.debug("SENTER.DEVICE_LOG", "get:" + ByteUtil.bytesToHexString(response));
        return true;
    }

    /**
     * hexCmd must have an even number of hex digits. It returns the reply from byte 2 on as
     * lowercase hex, or null with the connection closed when nothing comes back. On success the
     * connection stays open.
     */
    public final String sendHexCommand(String hexCmd) {
        byte[] cmdBytes = new byte[hexCmd.length() / 2];
        int index = 0;
        for (int i = 0; i < hexCmd.length(); i += 2) {
            cmdBytes[index] = (byte) Integer.parseInt(hexCmd.substring(i, i + 2), 16);
            index++;
        }

        byte[] request = IdCardProtocol.buildRequest(cmdBytes);
        byte[] rawResponse = this.connection.transceive(request);
        if (rawResponse == null) {
            closeConnection();
            return null;
        }

        byte[] response = IdCardProtocol.trimAndLogResponse(rawResponse);
        SenterLog.debug("SENTER.DEVICE_LOG", "get:" + ByteUtil.bytesToHexString(response));

        String hexResult = "";
        for (int i = 2; i < response.length; i++) {
            String s = String.format("%02x", response[i]);
            hexResult = hexResult + s;
        }
        return hexResult;
    }

    /**
     * Sends selectAppCommand and returns 0 whether or not a reply arrives; only a missing reply
     * closes the connection.
     */
    private int sendReset() {
        byte[] response2 = null;
        byte[] request = IdCardProtocol.buildRequest(IdCardProtocol.selectAppCommand);
        byte[] rawResponse = this.connection.transceive(request);
        if (rawResponse == null) {
            closeConnection();
            return 0;
        }
        response2 = IdCardProtocol.trimAndLogResponse(rawResponse);
        return 0;
    }

    public final String getFilesPath() {
        return this.context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * After this, otgComm is null, so connectServer and parseCardData cannot be used again on this
     * instance.
     */
    public final void releaseNativeEnv() {
        otgComm.ReleaseJNIEnv();
        otgComm = null;
    }

    /**
     * Handles the photo socket's reply. Success strips an 8-byte header when bytes 2-3 are 1,-112,
     * or a 6-byte header when bytes 0-1 are, and posts the rest under 40000004; if neither header
     * matches, null is posted. Failure sets readState 5 and posts 1024 zero bytes. Example: a
     * 1032-byte reply with the first header yields 1024 bytes.
     */
    @Override
    public final void onResult(byte[] wltphoto) {
        SenterLog.debug("SENTER.DEVICE_LOG", "onResult:" + ByteUtil.bytesToHexString(wltphoto));

        if (IdCardProtocol.isSuccess(wltphoto)) {
            byte[] photoData = null;
            if (wltphoto[2] == 1 && wltphoto[3] == -112) {
                photoData = Arrays.copyOfRange(wltphoto, 8, wltphoto.length);
            } else if (wltphoto[0] == 1 && wltphoto[1] == -112) {
                photoData = Arrays.copyOfRange(wltphoto, 6, wltphoto.length);
            }

            SenterLog.debug("SENTER.DEVICE_LOG", "照片数据:" + ByteUtil.bytesToHexString(photoData));
            Message msg = new Message();
            msg.what = 40000004;
            msg.obj = photoData;
            workHandler.sendMessage(msg);
            releaseSession();
        } else {
            readState = 5;
            byte[] tmp = new byte[1024];
            Arrays.fill(tmp, (byte) 0);
            Message msg = new Message();
            msg.what = 40000004;
            msg.obj = tmp;
            if (workHandler != null) {
                workHandler.sendMessage(msg);
            }
            releaseSession();
        }
    }

    /**
     * Disconnect errors are only printed; the session is nulled either way, so a new read opens a
     * new one.
     */
    private void releaseSession() {
        try {
            this.session.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.session = null;
    }

    /**
     * Sends a fixed request. readFrameLength gives the reply length, and the bytes from index 2 up
     * to that length are returned as hex; for example, a length of 10 yields 8 bytes. The
     * connection is closed afterwards.
     */
    public final String readDeviceId() {
        byte[] request = new byte[]{14, 0, -86, -86, -86, -106, 105, 0, 5, 8, 0, -1, 0, 0};
        byte[] rawResponse = this.connection.transceive(request);
        if (rawResponse == null) {
            closeConnection();
            return null;
        }

        byte[] response = IdCardProtocol.trimAndLogResponse(rawResponse);
        int respLen = IdCardProtocol.readFrameLength(response);
        byte[] data = new byte[respLen - 2];
        System.arraycopy(response, 2, data, 0, data.length);
        closeConnection();
        return ByteUtil.bytesToHexString(data);
    }

    // Writes the WLT photo to a file, decodes it to a bitmap and posts the result
    final void decodeWltPhoto(byte[] wltData) {
        // Input shorter than 1024 bytes is ignored and nothing is posted. The photo passes through
        // image.wlt and image.bmp in the app files directory, and both files are deleted
        // afterwards.
        if (wltData != null && wltData.length >= 1024) {
            File wltFile = this.context.getFileStreamPath("image.wlt");
            File bmpFile = this.context.getFileStreamPath("image.bmp");
            String wltPath = wltFile.getAbsolutePath();
            String bmpPath = bmpFile.getAbsolutePath();
            FileOutputStream stream = null;
            DecodeWlt decoder = new DecodeWlt();
            try {
                stream = new FileOutputStream(wltPath);
                stream.write(wltData);
                stream.close();
                // After the conversion the thread sleeps one second before the result is checked;
                // only a positive result leads to decoding the bitmap.
                int result = decoder.Wlt2Bmp(wltPath, bmpPath);
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                SenterLog.info("result", String.valueOf(result));
                if (result > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The bounds-only flag is cleared before decoding, so the full bitmap is
                    // loaded at scale 1.
                    options.inJustDecodeBounds = true;
                    options.inSampleSize = 1;
                    options.inJustDecodeBounds = false;
                    Message msg = new Message();
                    msg.what = 40000004;
                    msg.obj = IdCardProtocol.bitmapToBytes(BitmapFactory.decodeFile(bmpPath, options));
                    workHandler.sendMessage(msg);
                }
                File file = new File(wltPath);
                if (file.isFile() && file.exists()) {
                    if (file.delete()) {
                        SenterLog.debug("SENTER.DEVICE_LOG", "删除成功");
                    } else {
                        SenterLog.debug("SENTER.DEVICE_LOG", "删除失败");
                    }
                }
                File photoFile = new File(bmpPath);
                if (photoFile.isFile() && photoFile.exists()) {
                    if (photoFile.delete()) {
                        SenterLog.debug("SENTER.DEVICE_LOG", "删除成功photo");
                    } else {
                        SenterLog.debug("SENTER.DEVICE_LOG", "删除失败");
                    }
                }
            } catch (Exception e) {
                // Any failure in writing, converting or decoding sets readState 5 and posts 1024
                // zero bytes under 40000004, the same as a failed photo reply.
                readState = 5;
                byte[] blank = new byte[1024];
                Arrays.fill(blank, (byte) 0);
                Message msg = new Message();
                msg.what = 40000004;
                msg.obj = blank;
                if (workHandler != null) {
                    workHandler.sendMessage(msg);
                }
            } finally {
                // The stream was already closed after the write; this second close covers a
                // failure during the write, and closing a FileOutputStream again does nothing.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
