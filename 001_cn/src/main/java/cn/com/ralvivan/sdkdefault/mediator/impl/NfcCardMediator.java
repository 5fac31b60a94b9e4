/*
 * Drives one ID-card read over NFC. A read call hands the tag or intent to an NfcController,
 * creates an nfcnetcomm (which uses that controller and this object as its callback) if none
 * exists, starts a ConnectThread and then blocks the caller in waitForResultJson. The native side
 * reports back on other threads through parseCardData, onResult, onReadFailed and the connect
 * callbacks. These fill cardInfo and change the volatile readDone and readState fields that the
 * waiting caller polls every 250 ms. Failures spend a shared static retry count on reconnects
 * before tearing down and leaving state -1 or 2. The caller gets the card as a JSON string or a
 * numeric status string.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.selnorio.idcr.DecodeWlt;

import cn.com.ralvivan.sdkdefault.callback.CardReaderCallback;
import cn.com.ralvivan.sdkdefault.helper.IdCardProtocol;
import cn.com.ralvivan.sdkdefault.transport.DefaultSocketConnection;

import com.ralvivan.ndk.nfcnetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android_serialport_api.ByteUtil;

public final class NfcCardMediator implements CardReaderCallback {
    /**
     * Host, port, iccid, deviceId, keyName, netComm and reconnecting are package-private so
     * ConnectThread can read them, and ConnectThread also writes deviceId when it is null.
     */
    String host;
    int port;
    private Context context;

    String iccid = "";
    String deviceId = "";
    private String samId = "";
    boolean reconnecting = false;
    /**
     * Volatile because callbacks set it on other threads while waitForResultJson polls it on the
     * caller's thread; it is cleared at the start of each read and again when retries run out.
     */
    private volatile boolean readDone = false;
    /**
     * The state is -2 while a read is pending and 0 after a successful setAvatar. It is 2 once card-error
     * retries run out, -1 once connect retries run out, and 5 on a failed reply or a photo error.
     */
    private volatile int readState = 0;
    /**
     * Created once and never cleared between reads, so each field holds whatever was last written
     * to it.
     */
    private IdentityCardZ cardInfo;
    private NfcController controller;
    private String cardJson;
    String keyName;
    nfcnetcomm netComm;
    private Tag tag;
    private Intent intent;
    /**
     * Private and static, so every instance shares one budget; it is only ever decremented, by
     * onConnectError and handleCardError, and a retry is made while the decremented value is still
     * zero or more.
     */
    private static int retryCount; // 控制SOCKET重试次数
    private DefaultSocketConnection session;

    /**
     * Handles a photo reply from the native side. When IdCardProtocol.isSuccess accepts it, the
     * photo starts after a 0x01 0x90 pair: at offset 8 when the pair sits at bytes 2 and 3, or at
     * offset 6 when it sits at bytes 0 and 1. For a 20-byte reply with the pair at bytes 2 and 3,
     * bytes 8 to 19 (12 bytes) become the avatar.
     */
    @Override
    public void onResult(byte[] result) {
        SenterLog.debug("SENTER.DEVICE_LOG", "onResult:" + ByteUtil.bytesToHexString(result));

        if (IdCardProtocol.isSuccess(result)) {
            byte[] cardPhotoBytes = null;
            if (result[2] == 0x01 && result[3] == (byte) 0x90) {
                cardPhotoBytes = Arrays.copyOfRange(result, 8, result.length);
            } else if (result[0] == 0x01 && result[1] == (byte) 0x90) {
                cardPhotoBytes = Arrays.copyOfRange(result, 6, result.length);
            }
            SenterLog.debug("SENTER.DEVICE_LOG", "照片数据:" + ByteUtil.bytesToHexString(cardPhotoBytes));
            setAvatar(cardPhotoBytes);// 读到数据，设置cardInfo
            releaseSession();
        } else {

            // State 5 is set before setAvatar so that setAvatar keeps it instead of writing 0; the
            // zero-filled 1024-byte avatar still ends the wait, and the caller then receives "5".
            readState = 5;

            byte[] buf = new byte[1024];
            Arrays.fill(buf, (byte) 0);
            setAvatar(buf);
            releaseSession(); // 如果发生任何异常，释放连接
        }

    }

    /**
     * An IOException from disconnect is only printed, so session ends up null either way.
     */
    private void releaseSession() {
        try {
            if (session != null)
                session.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        session = null;
    }

    /**
     * The Context must be an Activity for the foreground-dispatch methods, which cast it, and must
     * supply telephony and file-stream paths for reads. Setting IdCardProtocol.attemptLimit to 0
     * changes a static value, so it affects every user of IdCardProtocol, not only this instance.
     */
    public NfcCardMediator(Context context) {
        cardInfo = new IdentityCardZ();
        cardJson = "";
        keyName = "";
        netComm = null;
        session = null;
        this.context = context;
        keyName = "";
        netComm = null;
        session = null;
        controller = new NfcController();
        IdCardProtocol.attemptLimit = 0;
    }

    /**
     * Returns false with a toast when the device has no NFC service or the adapter is missing or
     * switched off; otherwise it routes tag discoveries to the current activity and returns true.
     */
    public boolean startForegroundDispatch() {
        boolean isSuccess = false;

        if (context.getSystemService(Context.NFC_SERVICE) == null) {
            Toast.makeText(context, "手机不支持NFC!", Toast.LENGTH_LONG).show();

            return false;
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(context, "请打开NFC!", Toast.LENGTH_LONG).show();

            return false;
        }
        // The PendingIntent targets the context's own class with FLAG_ACTIVITY_SINGLE_TOP, so a
        // tag seen while that activity is on top is delivered to the running instance rather than
        // to a new one.
        Intent intent = new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        IntentFilter[] filter = new IntentFilter[] {};
        if (adapter != null) {
            adapter.enableForegroundDispatch((Activity) context, pendingIntent, filter, null);
            isSuccess = true;
        }
        return isSuccess;

    }

    /**
     * Returns quietly when the adapter is missing or disabled, so it can be called even after
     * startForegroundDispatch returned false.
     */
    public void stopForegroundDispatch() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);

        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        adapter.disableForegroundDispatch((Activity) context);
    }

    /**
     * Blocks the calling thread for up to about 50 seconds. The steps run in a fixed order: reset
     * the flags and the controller, hand the intent to the controller, gather the SIM and device
     * ids, create netComm if needed, start the connect, then wait. Results arrive only through
     * callbacks from that netComm.
     */
    public String readCardWithIntent(Intent intent) {
        readDone = false;
        // -2 marks a read as pending; with readDone false and state -2, waitForResultJson keeps
        // looping until a callback changes one of them.
        readState = -2;
        String stage = "SENTER.STAGE_LOG";
        SenterLog.debug(stage, "readCardWithIntent");
        reconnecting = false;
        this.intent = intent;
        controller.resetState();
        controller.closeAll();
        controller.processIntent(this.intent);

        // An empty or null SIM serial is replaced by a fixed value, so Connect always receives a
        // non-empty ICCID.
        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        iccid = tm.getSimSerialNumber();
        if ((iccid == null) || (iccid.length() <= 0)) {
            iccid = "8986009615159A606708";
        }
        this.deviceId = tm.getDeviceId();

        // netComm survives between reads until a successful parse or a teardown closes it and sets
        // it to null, so it is rebuilt only after one of those.
        if (netComm == null) {
            SenterLog.debug(stage, "nfc init");
            SystemClock.sleep(10);
            netComm = new nfcnetcomm(controller, this);
            netComm.setJNIEnv();
            SenterLog.debug(stage, "nfc init ok");
        }

        startConnectThread();
        onReadStart(NFCardReader.READER_STATUS.READ_START);
        return waitForResultJson();
    }

    /**
     * Same sequence as readCardWithIntent, but the controller receives the Tag directly instead of
     * an intent.
     */
    public String readCardWithTag(Tag paramTag) {
        readDone = false;
        readState = -2;
        String stage = "SENTER.STAGE_LOG";
        SenterLog.debug(stage, "readCardWithIntent");
        reconnecting = false;
        this.tag = paramTag;
        controller.resetState();
        controller.closeAll();
        controller.processTag(tag);

        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        iccid = tm.getSimSerialNumber();
        if ((iccid == null) || (iccid.length() <= 0)) {
            iccid = "8986009615159A606708";
        }
        this.deviceId = tm.getDeviceId();

        if (netComm == null) {
            SenterLog.debug(stage, "nfc init");
            SystemClock.sleep(10);
            netComm = new nfcnetcomm(controller, this);
            netComm.setJNIEnv();
            SenterLog.debug(stage, "nfc init ok");
        }

        startConnectThread();
        onReadStart(NFCardReader.READER_STATUS.READ_START);
        return  waitForResultJson();
    }

    /**
     * Like readCardWithIntent but without resetting readDone or readState, without creating
     * netComm and without waiting; if netComm is null here, ConnectThread fails to connect and the
     * error path runs.
     */
    public void handleIntent(Intent intent) {
        String stage = "SENTER.STAGE_LOG";
        SenterLog.debug(stage, "readCardWithIntent");
        reconnecting = false;
        this.intent = intent;
        controller.resetState();
        controller.closeAll();
        controller.processIntent(this.intent);

        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        iccid = tm.getSimSerialNumber();
        if ((iccid == null) || (iccid.length() <= 0)) {
            iccid = "8986009615159A606708";
        }
        this.deviceId = tm.getDeviceId();
        startConnectThread();
    }

    public String getFilesDirPath() {
        return this.context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Always returns true; it only starts another ConnectThread, whose result comes back through
     * onConnectError, since onConnected is skipped while reconnecting is set.
     */
    private synchronized boolean reconnect() {
        this.startConnectThread();
        return true;
    }

    /**
     * True only for the NDEF, tech and tag discovery actions.
     */
    public static boolean isNfcIntent(Intent paramIntent) {
        String action = paramIntent.getAction();
        return (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) || (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) || (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action));
    }

    /**
     * Each call creates a new thread; synchronized orders only the creation and start, not the
     * connects themselves.
     */
    private synchronized void startConnectThread() {
        ConnectThread mconnectThread = new ConnectThread(this);
        mconnectThread.setName("mconnectThread");
        mconnectThread.start();
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * Polls every 250 ms. State 2 or 5 returns at once, and after 200 polls it calls
     * handleCardError and returns "3". State -1 from onConnectError is not checked here, so that
     * case ends by the timeout. Once readDone is true, any state other than 0 runs handleCardError
     * and returns that state. State 0 serialises cardInfo to JSON, and a JSONException returns
     * "4".
     */
    public String waitForResultJson() {
        int wait = 0;
        while (!readDone) {
            SystemClock.sleep(250);
            SenterLog.debug("SENTER.STAGE_LOG", " iStateRet: " + readState);
            if ((readState == 2) ||
                    (readState == 5)) {
                SenterLog.debug("SENTER.DEVICE_LOG", String.format("iStateRet = %d", readState));

                return String.format("%d", readState);
            }
            // The counter is compared after the increment, so the 201st poll triggers: 201 × 250
            // ms is roughly 50 seconds after the call.
            if (++wait > 50 * 4) {
                SenterLog.debug("SENTER.DEVICE_LOG", String.format("%s", "网络超时 > 100"));
                handleCardError();
                return String.format("%d", 3);
            }
        }

        SenterLog.debug("SENTER.STAGE_LOG", " iStateRet: " + readState);
        // Reached when setAvatar ran while state 5 was set, for example after a failed photo reply
        // or a failed WLT decode.
        if (readState != 0) {
            SenterLog.debug("SENTER.DEVICE_LOG", String.format("iStateRet!=0 = %d", readState));
            handleCardError();
            
            return String.format("%d", readState);
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("address", cardInfo.address);

            JSONArray photoBytes = new JSONArray();
            // Bytes become JSON numbers with their sign, so a byte 0xFF appears as -1; a null
            // array becomes an empty JSON array.
            if (cardInfo.avatar != null) {
                for (byte photoByte : cardInfo.avatar) {
                    photoBytes.put(photoByte);
                }
            }
            obj.put("avatar", photoBytes);
            // These fields must be non-null here, since trim is called on each.
            obj.put("birth", cardInfo.birth.trim());
            obj.put("cardNo", cardInfo.cardNo.trim());
            obj.put("dn", cardInfo.dn.trim());

            obj.put("ethnicity", cardInfo.ethnicity.trim());
            obj.put("name", cardInfo.name.trim());
            obj.put("period", cardInfo.period.trim());
            obj.put("SAMID", cardInfo.SAMID);
            obj.put("sex", cardInfo.sex.trim());
            obj.put("authority", cardInfo.authority.trim());

            // pictureBase64 comes from setAvatar with Base64.DEFAULT, so it contains line breaks,
            // unlike originalString, which uses NO_WRAP.
            obj.put("pictureBase64", cardInfo.pictureBase64);

            // Type "I" carries enname and version from the card. Type "J" carries passnumber and
            // numberofissue with blank enname and version, and an empty type gets blank enname,
            // version and type. Any other type adds none of these keys.
            if ("I".equals(cardInfo.type)) {

                obj.put("enname", cardInfo.enname.trim());
                obj.put("version", cardInfo.version.trim());
                obj.put("type", cardInfo.type.trim());

            } else if ("J".equals(cardInfo.type)) {
                obj.put("enname", "");
                obj.put("version", "");

                obj.put("passnumber", cardInfo.passnumber);
                obj.put("numberofissue", cardInfo.numberofissue);

                SenterLog.debug("getcardinfo", "getcardinfo");
                SenterLog.debug("passnumber", cardInfo.passnumber);
                SenterLog.debug("numberofissue", cardInfo.numberofissue);

                obj.put("type", cardInfo.type.trim());
            } else if ("".equals(cardInfo.type)) {
                obj.put("enname", "");
                obj.put("version", "");
                obj.put("type", "");
            }

            JSONArray originalBytes = new JSONArray();
            if (cardInfo.originalBytes != null) {
                for (byte origByte : cardInfo.originalBytes) {
                    originalBytes.put(origByte);
                }
            }
            obj.put("originalBytes", originalBytes);

            obj.put("originalString", cardInfo.originalString);
            obj.put("checkcode", cardInfo.checkcode);

            obj.put("Uuid", cardInfo.Uuid);
            obj.put("TimeTag", cardInfo.TimeTag);
            obj.put("SignStr", cardInfo.SignStr);

            JSONArray picwltBytes = new JSONArray();
            if (cardInfo.picwlt != null) {
                for (byte picwltByte : cardInfo.picwlt) {
                    picwltBytes.put(picwltByte);
                }
            }
            obj.put("picwlt", picwltBytes);
            cardJson = obj.toString();

            return cardJson;

        } catch (JSONException e) {
            SenterLog.debug("senter", e.toString());
            SenterLog.debug("senter", "JSONException");
            SenterLog.debug("SENTER.STAGE_LOG", cardJson);

            // "4" is the status for a failed JSON build, alongside "2", "3" and "5" from the paths
            // above.
            return "4";
        }

    }

    private void onReadStart(NFCardReader.READER_STATUS status) {
    }

    /**
     * Treated as a card error: it spends a retry, or ends with state 2 once retries are gone.
     */
    public void onReadFailed() {
        handleCardError();

    }

    /**
     * Parses the card file passed from the native side. After extraction the payload needs at
     * least 19 bytes. Bytes 10–11 and 12–13 are big-endian lengths of the text and photo blocks,
     * which follow back to back from byte 14. Every failed length check calls onConnectError, so a
     * malformed file costs a reconnect rather than ending the read directly.
     */
    public void parseCardData(byte[] cardInfoFile, byte[] DN) {
        controller.resetState();
        controller.closeAll();

        byte[] bytes = IdCardProtocol.extractDataBlock(cardInfoFile);
        byte[] cleanCardInfo = IdCardProtocol.extractPayload(bytes);
        SenterLog.debug("SENTER.DEVICE_LOG", "all:" + ByteUtil.bytesToHexString(cleanCardInfo));

        if (cleanCardInfo == null || cleanCardInfo.length < 19) {
            onConnectError();
            return;
        }

        // 文字信息长度在第10、11字节
        int payloadLen = cleanCardInfo[10] & 0xFF;
        // Example: bytes 10 and 11 of 0x01 and 0x00 give (1 << 8) + 0 = 256, so text occupies
        // bytes 14 to 269; the & 0xFF keeps bytes above 0x7F from turning negative.
        payloadLen = payloadLen << 8;
        payloadLen += cleanCardInfo[11] & 0xFF;
        if (!inBounds(cleanCardInfo, 14, payloadLen)) {
            onConnectError();
            return;
        }
        byte[] TextInfo = new byte[payloadLen];
        System.arraycopy(cleanCardInfo, 14, TextInfo, 0, payloadLen);
        // The card fields come from IdCardProtocol.parseIdentityCard on the whole payload; the
        // lines below only add DN as spaced hex, the SAM id, and the raw text block with its
        // Base64 form.
        IdentityCard idCardTest = IdCardProtocol.parseIdentityCard(cleanCardInfo);
        idCardTest.DN = ByteUtil.bytesToSpacedHexString(DN);
        idCardTest.SAMID = samId;

        idCardTest.originalBytes = TextInfo;
        idCardTest.originalString = Base64.encodeToString(TextInfo, Base64.NO_WRAP);

        // 照片长度在第12、13字节
        int photoLen = cleanCardInfo[12] & 0xFF;
        photoLen = photoLen << 8;
        photoLen += cleanCardInfo[13] & 0xFF;
        // Continuing the example, bytes 12 and 13 of 0x04 and 0x00 give a 1024-byte photo at
        // offsets 270 to 1293.
        if (!inBounds(cleanCardInfo, 14 + payloadLen, photoLen)) {
            onConnectError();
            return;
        }
        byte[] photoBytes = new byte[photoLen];
        System.arraycopy(cleanCardInfo, 14 + payloadLen, photoBytes, 0, photoLen);
        byte[] aa = new byte[] { (byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x90 };
        byte[] cc = ByteUtil.intToBytes(photoLen);
        byte[] first16bytes = ByteUtil.concatBytes(aa, cc);
        ByteUtil.concatBytes(first16bytes, photoBytes);

        // The offset just past the photo: 14 + 256 + 1024 = 1294 in the example.
        int checksumlen = 14 + payloadLen + photoLen;

        byte[] buuid;
        byte[] bchecksum;
        byte[] btimetag;
        byte[] bsignstr;

        // A trailer is looked for only when at least six bytes exist from checksumlen on. The byte
        // at checksumlen itself is not examined: five identical marker bytes at checksumlen + 1 to
        // + 5 pick the form, and its data starts at checksumlen + 6. With any other marker the
        // four extra fields keep whatever parseIdentityCard set; with no trailer they are set to
        // empty strings.
        SenterLog.debug("SENTER.DEVICE_LOG", "all:" + ByteUtil.bytesToHexString(cleanCardInfo));
        SenterLog.debug("SENTER.DEVICE_LOG", String.format("checksumlen = %d, cleanCardInfo.length = %d", checksumlen,
                cleanCardInfo.length));
        // 文字和照片之后的附加数据：0xaa 标记校验码，0xbb 标记 Uuid、时间戳和签名
        if (cleanCardInfo.length > checksumlen + 5) {
            if (cleanCardInfo[checksumlen + 1] == (byte) 0xaa && cleanCardInfo[checksumlen + 2] == (byte) 0xaa
                    && cleanCardInfo[checksumlen + 3] == (byte) 0xaa
                    && cleanCardInfo[checksumlen + 4] == (byte) 0xaa
                    && cleanCardInfo[checksumlen + 5] == (byte) 0xaa) {
                if (!inBounds(cleanCardInfo, checksumlen + 6, 32)) {
                    onConnectError();
                    return;
                }
                bchecksum = new byte[32];
                System.arraycopy(cleanCardInfo, checksumlen + 6, bchecksum, 0, 32);
                SenterLog.debug("SENTER.DEVICE_LOG", "checksum:" + ByteUtil.bytesToHexString(bchecksum));
                // new String decodes with the platform default charset, here and for the three
                // 0xbb fields.
                idCardTest.checkcode = new String(bchecksum);
                SenterLog.debug("SENTER.DEVICE_LOG", new String(bchecksum));
            } else if (cleanCardInfo[checksumlen + 1] == (byte) 0xbb
                    && cleanCardInfo[checksumlen + 2] == (byte) 0xbb
                    && cleanCardInfo[checksumlen + 3] == (byte) 0xbb
                    && cleanCardInfo[checksumlen + 4] == (byte) 0xbb
                    && cleanCardInfo[checksumlen + 5] == (byte) 0xbb) {
                if (!inBounds(cleanCardInfo, checksumlen + 6, 2)) {
                    onConnectError();
                    return;
                }
                byte[] baddlen = new byte[2];
                baddlen[0] = cleanCardInfo[checksumlen + 6];
                baddlen[1] = cleanCardInfo[checksumlen + 7];
                // Each field has a two-byte prefix decoded by ByteUtil.leBytesToShort. If that
                // yields 16, the Uuid is the 16 bytes from checksumlen + 8 and the next prefix
                // sits at checksumlen + 24. A negative length fails inBounds and so reconnects.
                int iLen = ByteUtil.leBytesToShort(baddlen);
                if (!inBounds(cleanCardInfo, checksumlen + 8, iLen)) {
                    onConnectError();
                    return;
                }
                buuid = new byte[iLen];
                System.arraycopy(cleanCardInfo, checksumlen + 8, buuid, 0, iLen);

                SenterLog.debug("SENTER.DEVICE_LOG", "buuid:" + ByteUtil.bytesToHexString(buuid));
                SenterLog.debug("SENTER.DEVICE_LOG", new String(buuid));
                idCardTest.Uuid = new String(buuid);

                int offset = checksumlen + 8 + iLen;
                if (!inBounds(cleanCardInfo, offset, 2)) {
                    onConnectError();
                    return;
                }
                baddlen[0] = cleanCardInfo[offset];
                baddlen[1] = cleanCardInfo[offset + 1];
                iLen = ByteUtil.leBytesToShort(baddlen);
                if (!inBounds(cleanCardInfo, offset + 2, iLen)) {
                    onConnectError();
                    return;
                }

                btimetag = new byte[iLen];
                System.arraycopy(cleanCardInfo, offset + 2, btimetag, 0, iLen);

                SenterLog.debug("SENTER.DEVICE_LOG", "btimetag:" + ByteUtil.bytesToHexString(btimetag));
                SenterLog.debug("SENTER.DEVICE_LOG", new String(btimetag));

                idCardTest.TimeTag = new String(btimetag);

                offset = offset + 2 + iLen;
                if (!inBounds(cleanCardInfo, offset, 2)) {
                    onConnectError();
                    return;
                }
                baddlen[0] = cleanCardInfo[offset];
                baddlen[1] = cleanCardInfo[offset + 1];
                iLen = ByteUtil.leBytesToShort(baddlen);
                if (!inBounds(cleanCardInfo, offset + 2, iLen)) {
                    onConnectError();
                    return;
                }

                bsignstr = new byte[iLen];
                System.arraycopy(cleanCardInfo, offset + 2, bsignstr, 0, iLen);

                SenterLog.debug("SENTER.DEVICE_LOG", "bsignstr:" + ByteUtil.bytesToHexString(bsignstr));
                SenterLog.debug("SENTER.DEVICE_LOG", new String(bsignstr));

                idCardTest.SignStr = new String(bsignstr);
            }
        } else {
            idCardTest.checkcode = "";
            idCardTest.Uuid = "";
            idCardTest.TimeTag = "";
            idCardTest.SignStr = "";
        }
        // picwlt keeps the raw photo block, separate from the avatar that decodePhoto produces.
        idCardTest.picwlt = photoBytes;

        // 读取身份信息成功
        IdentityCard idcard = idCardTest;
        SenterLog.debug("test", "READ_CARD_SUCCESS");
        cardInfo.cardNo = idcard.number;
        cardInfo.name = idcard.name;
        cardInfo.sex = idcard.sex;
        cardInfo.ethnicity = idcard.ehtnic;
        cardInfo.address = idcard.address;
        cardInfo.authority = idcard.signedBy;

        cardInfo.originalBytes = idcard.originalBytes;
        cardInfo.originalString = idcard.originalString;
        cardInfo.checkcode = idcard.checkcode;

        cardInfo.picwlt = idcard.picwlt;
        cardInfo.Uuid = idcard.Uuid;
        cardInfo.TimeTag = idcard.TimeTag;
        cardInfo.SignStr = idcard.SignStr;

        cardInfo.enname = idcard.enname;

        cardInfo.version = idcard.version;
        cardInfo.type = idcard.type;

        cardInfo.passnumber = idcard.passnumber;
        cardInfo.numberofissue = idcard.numberofissue;

        String startDate = idcard.startDate;
        String endDate = idcard.endDate;
        cardInfo.birth = idcard.birthday;

        // 长期有效
        boolean BHadLongTime = idcard.endDate.contains("长期");
        String endDate1 = idcard.endDate;

        // Joins the parsed start and end strings with a hyphen and no reformatting.
        cardInfo.period = startDate + "-" + endDate1;

        cardInfo.dn = idcard.DN;
        cardInfo.SAMID = idcard.SAMID;

        // decodePhoto normally ends the read through setAvatar, which sets readDone; netComm is
        // then closed and dropped, so the next read builds a fresh one.
        decodePhoto(photoBytes);

        reconnecting = false;
        if (null != netComm) {
            netComm.Close();
            netComm = null;
        }
        if (!IdCardProtocol.readPhoto) {
            byte[] buf = new byte[1024];
            Arrays.fill(buf, (byte) 0);
            setAvatar(buf);
        }
    }

    /**
     * Compares len against data.length - offset instead of computing offset + len, so large values
     * cannot overflow int. For example, with length 100, offset 90 and len 20 the check fails
     * because 20 > 10, while offset 100 with len 0 passes.
     */
    private static boolean inBounds(byte[] data, int offset, int len) {
        return offset >= 0 && len >= 0 && offset <= data.length && len <= data.length - offset;
    }

    /**
     * 处理照片（WLT文件解析为bmp格式）
     */
    private void decodePhoto(byte[] bb) {
        // Writes the WLT photo to image.wlt in the app's file-stream directory and has
        // DecodeWlt.Wlt2Bmp turn it into image.bmp. On a positive return it loads the bitmap,
        // converts it with IdCardProtocol.bitmapToJpeg and stores the result through setAvatar.
        // Any other return or any exception sets state 5 with a zero-filled 1024-byte avatar. The
        // file names are fixed, so concurrent decodes would share the same files.
        String stage = "Wlt2Bmp";
        SenterLog.debug(stage, "getImageInfo into");

        // With photo reading off, the read still completes here: setAvatar receives 1024 zero
        // bytes and sets readDone.
        if (!IdCardProtocol.readPhoto) {
            byte[] buf = new byte[1024];
            Arrays.fill(buf, (byte) 0);
            setAvatar(buf);
            return;
        }

        if (bb == null && bb.length < 1024) {
            return;
        }

        File file_wlt = context.getFileStreamPath("image.wlt");
        File file_bmp = context.getFileStreamPath("image.bmp");

        String wltpath = file_wlt.getAbsolutePath();
        String bmppath = file_bmp.getAbsolutePath();

        SenterLog.debug(stage, "create bmp ok");

        DecodeWlt zp = new DecodeWlt();
        FileOutputStream fos = null;
        try {
            SenterLog.debug(stage, "create wlt");
            fos = new FileOutputStream(wltpath);
            fos.write(bb);
            fos.close();
            SenterLog.debug(stage, "Wlt2Bmp");
            int ret = 0;
            ret = zp.Wlt2Bmp(wltpath, bmppath);
            SenterLog.debug("result", ret + "");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (ret > 0) {
                /*
                 * 加载到内存的是原始图片的 1/inSampleSize，inSampleSize为整数，且inSampleSize越大，图像越小。
				 * 而且解码后图片的宽高并不是除以后的整数值，而是(原图的宽+inSampleSize/2)/inSampleSize。
				 * 如inSampleSize=3,原图：640x480，解码后图片为214x160；inSampleSize=4,
				 * 原图：640x480,解码后图片为160x120
				 * 也就是说，decodeFile函数加载到内存的图片尺寸是和原图尺寸有关系的。
				 */
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // inJustDecodeBounds is cleared again before decodeFile, so the call decodes
                // pixels; inSampleSize 2 roughly halves each side, so a 102x126 bitmap loads as
                // 51x63.
                opt.inJustDecodeBounds = true;
                opt.inSampleSize = 2;
                opt.inJustDecodeBounds = false;
                Bitmap image1 = BitmapFactory.decodeFile(bmppath, opt);
                byte[] photobyte = IdCardProtocol.bitmapToJpeg(image1);// bitmap转byte数组
                setAvatar(photobyte);// 读照片：方式一
            } else {
                readState = 5;

                byte[] buf = new byte[1024];
                Arrays.fill(buf, (byte) 0);
                setAvatar(buf);
            }

            // The deletes run only when nothing above threw, and a failed delete is only logged;
            // files left by an exception are overwritten by the next decode.
            File file = new File(wltpath);
            if (file.isFile() && file.exists()) {
                boolean delete = file.delete();
                if (delete) {
                    SenterLog.debug("SENTER.DEVICE_LOG", "删除成功");
                } else {
                    SenterLog.debug("SENTER.DEVICE_LOG", "删除失败");
                }
            }

            File file1 = new File(bmppath);
            if (file1.isFile() && file1.exists()) {
                boolean delete = file1.delete();
                if (delete) {
                    SenterLog.debug("SENTER.DEVICE_LOG", "删除成功photo");
                } else {
                    SenterLog.debug("SENTER.DEVICE_LOG", "删除失败");
                }
            }

        } catch (Exception e) {
            // Same outcome as a non-positive Wlt2Bmp result: state 5 and a blank avatar, so the
            // waiting caller gets "5".
            readState = 5;

            byte[] buf = new byte[1024];
            Arrays.fill(buf, (byte) 0);
            setAvatar(buf);
        } finally {
            // Covers a write that threw before the close in the try; an IOException here is
            // ignored.
            try {
                if (null != fos)
                    fos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Releases the JNI environment only if a netComm currently exists; after a teardown or a
     * successful parse it is null and nothing is released.
     */
    public void releaseNetEnv() {
        if (netComm != null)
            netComm.ReleaseJNIEnv();
    }

    /**
     * Spends one shared retry. With retryCount at 1, a first error drops it to 0 and reconnects
     * with reconnecting set. A second error drops it to -1, tears down the controller and netComm,
     * and sets state -1. readDone stays false, so a waiting caller keeps polling until its
     * timeout.
     */
    public void onConnectError() {
        retryCount--;
        SenterLog.debug("SENTER.STAGE_LOG", "SERVER_CANNOT_CONNECT读卡出现错误重试！");

        if (retryCount >= 0) {
            reconnecting = true;
            reconnect();

            return;
        }
        controller.resetState();
        controller.closeAll();

        if (netComm != null) {
            netComm.Close();
            netComm = null;
        }
        reconnecting = false;
        readDone = false;
        readState = -1;
    }

    /**
     * ConnectThread calls this only when reconnecting is false.
     */
    public void onConnected() {
        onReadStart(NFCardReader.READER_STATUS.READ_START);

    }

    /**
     * This is the only place readDone becomes true, and it also sets state 0 unless state 5 is already set. The avatar must not
     * be null, since it is Base64-encoded here.
     */
    private void setAvatar(byte[] avatar) {
        SenterLog.debug("test", "READ_PHOTO_SUCESS");
        cardInfo.avatar = avatar;
        cardInfo.pictureBase64 = Base64.encodeToString(avatar, android.util.Base64.DEFAULT);
        if (readState != 5) {
            readState = 0;
        }
        readDone = true;
    }

    /**
     * Same retry rules as onConnectError, but when retries are gone it leaves state 2, which
     * waitForResultJson returns as "2" on its next poll. waitForResultJson also calls this on
     * timeout or on a non-zero final state, so those paths spend a retry too.
     */
    private void handleCardError() {
        SenterLog.debug("SENTER.STAGE_LOG", "CARD_ERROR读卡出现错误重试！");
        retryCount--;
        if (retryCount >= 0) {
            reconnecting = true;
            reconnect();
            return;
        }
        SenterLog.debug("SENTER.STAGE_LOG", "close nfc start！");

        controller.resetState();
        controller.closeAll();
        SenterLog.debug("SENTER.STAGE_LOG", "close nfc ok！");

        if (netComm != null) {
            SenterLog.debug("SENTER.STAGE_LOG", "close socketthread！");
            netComm.Close();
            SenterLog.debug("SENTER.STAGE_LOG", "colse socketthread ok！");

            netComm = null;
        }
        reconnecting = false;
        readDone = false;
        readState = 2;
    }

}
