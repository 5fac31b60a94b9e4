/*
 * Reads a contactless identity card through a remote decoding server. An NFC intent from the host
 * Activity goes to a card reader, and a native bridge opens a TCP session using the SIM serial,
 * device id and a key; the card's reply comes back through onCardData. A background HandlerThread
 * owns workHandler, and each stage of a read (connect, card data, photo, failures) is posted to it
 * as a numbered message, so shared state changes on that one looper; some events are also
 * forwarded to the caller's callbackHandler. readCardWithIntent blocks its calling thread until
 * the photo stage, a failure state or a timeout ends the read, then returns JSON or a status
 * digit. Depending on IdentityCardProtocol flags, the photo comes from a second server socket,
 * from local WLT decoding, or is a zero-filled placeholder.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.callback.ResultCallback;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;
import cn.com.ralvivan.sdkdefault.transport.RemoteConnector;
import cn.com.selnorio.idcr.DecodeWlt;

import com.ralvivan.ndk.nfcnetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcDeviceThread extends HandlerThread implements ResultCallback {
    /**
     * Static, so every instance shares it. It is assigned in onLooperPrepared on the background
     * thread, and the constructor waits on handlerReady before using it.
     */
    private static Handler workHandler;
    /**
     * Caller's handler, which receives forwarded event codes. It may be null, so every send to it
     * is guarded.
     */
    private Handler callbackHandler;

    private Context context;
    private String serverIp;
    private int serverPort;
    private int resultFlag = 0;

    /**
     * SIM serial sent to the server on connect. It is replaced by a fixed fallback when the device
     * reports none.
     */
    private String iccid = "";
    private String meid = "";
    private NfcCardReader cardIntentReader;
    private nfcnetcomm netComm;
    private String samId = "";
    private Intent intent;
    /**
     * True while a failed connect or read is being retried. connectTcpDevice then skips the
     * connected event, so the caller sees that event once per read.
     */
    private boolean retrying = false;
    /**
     * Retry budget shared by all instances. Each failure event decrements it, and another connect
     * is tried only while it stays at zero or above.
     */
    private static int retryCount = 0;
    private NFCardReader.READER_STATUS readerStatus;
    /**
     * Set only by the photo event. waitForCardJson loops until it is true or a failure state ends
     * the wait.
     */
    private boolean readDone = false;
    /**
     * Handoff from the looper to the thread waiting in waitForCardJson. Values used here: -2
     * reading, 0 success, -1 server failure after retries, 2 read failure after retries, 5 photo
     * or second-link failure.
     */
    private volatile int readState = 0;
    /**
     * Accumulates one card across events: text fields from the card-data event, the photo from the
     * photo event. waitForCardJson serializes it.
     */
    private IdentityCardZ cardInfo = new IdentityCardZ();
    private String cardJson = "";
    /**
     * Second socket used to request the photo. onCardData creates it for a read, and
     * releaseRemoteLink closes it after the reply.
     */
    private RemoteConnector remoteLink = null;
    private String keyNm = "";
    /**
     * Counted down once by onLooperPrepared, so the constructor knows workHandler exists.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);


    /**
     * Starts the looper thread and blocks until onLooperPrepared has built workHandler, because
     * the native bridge created below is handed that handler. An interrupt during the wait is
     * remembered and re-asserted afterwards instead of ending the wait, so construction never
     * continues with a null handler.
     */
    public NfcDeviceThread(Handler handle, Context context) {
        super("NFCDevice Handler", Process.THREAD_PRIORITY_BACKGROUND);
        this.callbackHandler = handle;
        this.context = context;
        start();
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
        cardIntentReader = new NfcCardReader();
        netComm = new nfcnetcomm(cardIntentReader, this, workHandler);
        // Prepares the bridge's JNI environment; releaseJniEnv calls the matching release on the
        // same bridge.
        netComm.setJNIEnv();
    }

    /**
     * Routes NFC tag intents to the host Activity while it is in front. It returns false after a
     * toast when the device has no NFC service or NFC is off. The context must be an Activity,
     * because it is cast for enableForegroundDispatch. It also sets the shared
     * IdentityCardProtocol.retryCount: 1 on API 23 and above, otherwise 0. Elsewhere that value
     * chooses between fetching the photo over the second server link (nonzero) and local WLT
     * decoding (zero).
     */
    public boolean startNfcDispatch() {
        if (Build.VERSION.SDK_INT >= 23){
            IdentityCardProtocol.retryCount = 1;
        }else {
            IdentityCardProtocol.retryCount = 0;
        }
        boolean result = false;
        NfcAdapter nfcAdapter;
        if (null == context.getSystemService(Context.NFC_SERVICE)) {
            Toast.makeText(context, "手机不支持NFC!", Toast.LENGTH_LONG).show();
            return false;
        }
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if ((nfcAdapter == null) || (!nfcAdapter.isEnabled())) {
            Toast.makeText(context, "请打开NFC!", Toast.LENGTH_LONG).show();
            return false;
        }
        // The pending intent targets the same Activity class with SINGLE_TOP, so a tag reaches the
        // existing instance through onNewIntent instead of starting a new one.
        Intent intent = new Intent(context, context.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        IntentFilter intentFilter[] = new IntentFilter[] {};
        if (null != nfcAdapter) {
            nfcAdapter.enableForegroundDispatch((Activity) context, pendingIntent, intentFilter, null);
            result = true;
        }
        return result;
    }

    /**
     * Counterpart of startNfcDispatch. It disables dispatch only when an adapter exists and is
     * enabled, and it also needs an Activity context.
     */
    public void stopNfcDispatch() {
        NfcAdapter nfcAdapter;
        nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            nfcAdapter.disableForegroundDispatch((Activity) context);
        }
    }

    /**
     * Runs one read for the given tag intent and blocks until it ends. It must not run on
     * workHandler's looper, because it waits for that looper's events. It resets the per-read
     * flags, connects on the calling thread, posts the read-started event and returns
     * waitForCardJson's result: JSON text on success, otherwise a status digit.
     */
    public String readCardWithIntent(Intent intent) {
        readDone = false;
        // -2 marks a read in progress. It is neither 0 nor one of the states 2 and 5 that end the
        // wait early.
        readState = -2;
        LogHelper.error("SENTER.STAGE_LOG", "readCardWithIntent");
        retrying = false;
        this.intent = intent;
        cardIntentReader.reset();
        cardIntentReader.setIntent(this.intent);
        // These telephony reads need the phone-state permission; without it the call throws and
        // the read never starts.
        iccid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        if (iccid == null || iccid.length() <= 0) {
            iccid = "8986009615159A606708";
        }
        meid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        // Connects on the calling thread. The outcome arrives later on the looper as the connected
        // or server-failure event.
        connectTcpDevice();
        Message msg = new Message();
        msg.what = 20000002;
        // The read-started event carries an Integer 0, because its handler unboxes msg.obj as an
        // Integer.
        msg.obj = 0;
        workHandler.sendMessage(msg);
        String json = waitForCardJson();
        return json;
    }

    public String getFilesDirPath() {
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public void setReaderStatus(NFCardReader.READER_STATUS status) {
        readerStatus = status;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    /**
     * Used by the retry paths inside handleMessage, so the new attempt runs on the looper thread.
     * It returns true unconditionally; a failed attempt shows up as another failure event posted
     * by connectTcpDevice.
     */
    private synchronized boolean reconnect() {
        connectTcpDevice();
        return true;
    }

    public boolean isCardIntent(Intent intent) {
        return NfcCardReader.isCardIntent(intent);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // All events of a read pass through this one handler thread, so cardInfo and the retry
        // fields are changed here without locks.
        workHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    // connected to the server
                    case 10000001:
                        try {
                            // Forwards the connected event. Exceptions from the caller's handler
                            // are swallowed so they cannot stop the looper.
                            if (callbackHandler != null)
                                callbackHandler.sendEmptyMessage(10000001);
                        } catch (Exception e) {

                        }
                        setReaderStatus(NFCardReader.READER_STATUS.READ_START);
                        break;
                    // read started
                    case 20000002:
                        Message ms2g = new Message();
                        ms2g.what = msg.what;
                        ms2g.obj = ((Integer) msg.obj).intValue();
                        break;
                    // card data read
                    case 30000003:
                        LogHelper.error("test","READ_CARD_SUCCESS");
                        IdentityCard cardinnfo = new IdentityCard();
                        cardinnfo = (IdentityCard) msg.obj;
                        // Copies the IdentityCard built in onCardData into the shared cardInfo,
                        // mapping its fields to the output model's names.
                        cardInfo.cardNo = cardinnfo.number;
                        cardInfo.name = cardinnfo.name;
                        cardInfo.sex = cardinnfo.sex;
                        cardInfo.ethnicity = cardinnfo.ehtnic;
                        cardInfo.address = cardinnfo.address;
                        cardInfo.authority = cardinnfo.signedBy;
                        cardInfo.originalBytes = cardinnfo.originalBytes;
                        cardInfo.originalString = cardinnfo.originalString;
                        cardInfo.checkcode = cardinnfo.checkcode;
                        cardInfo.picwlt=cardinnfo.picwlt;
                        cardInfo.Uuid = cardinnfo.Uuid ;
                        cardInfo.TimeTag = cardinnfo.TimeTag;
                        cardInfo.SignStr= cardinnfo.SignStr;
                        cardInfo.enname = cardinnfo.enname;
                        cardInfo.version= cardinnfo.version;
                        cardInfo.type= cardinnfo.type;

                        String bdStr = "";
                        String endStr = cardinnfo.endDate;
                        // Card dates arrive as yyyyMMdd. The birth date becomes the Chinese long
                        // form, so 19900102 reads as 1990 年 01 月 02 日; the validity dates become
                        // dotted form, so 20200315 reads as 2020.03.15.
                        SimpleDateFormat oldSdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                        SimpleDateFormat newSdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        SimpleDateFormat signSdf = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);

                        // A birthday that fails to parse leaves birth empty and the event carries
                        // on.
                        try {
                            bdStr = signSdf.format(newSdf.parse(cardinnfo.birthday));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        cardInfo.birth = bdStr;
                        // Local photo decoding runs only when the shared retry count is 0.
                        // Otherwise the photo comes from the second server link started in
                        // onCardData.
                        if (IdentityCardProtocol.retryCount == 0) {
                            LogHelper.error("test","getImageInfo");
                            getImageInfo(cardinnfo.picwlt);
                        }

                        // bdStr is reused for the start date and keeps the raw text if parsing
                        // fails. An end date containing 长期 is kept unchanged, since it is not a
                        // date.
                        bdStr = cardinnfo.startDate;
                        try {
                            bdStr = oldSdf.format(newSdf.parse(cardinnfo.startDate));
                            if (cardinnfo.endDate.contains("长期")) {
                                endStr = cardinnfo.endDate;
                            } else {
                                endStr = oldSdf.format(newSdf.parse(cardinnfo.endDate));
                            }
                        } catch (Exception e) {
                            LogHelper.error("test", e.toString());
                        }
                        // For example, start 20200315 and end 20300315 give 2020.03.15-2030.03.15.
                        cardInfo.period = bdStr + "-" + endStr;
                        cardInfo.dn = cardinnfo.DN;
                        cardInfo.SAMID = cardinnfo.SAMID;
                        // A new Message is built for the caller, because msg still belongs to this
                        // handler while it is being dispatched.
                        Message ms3 = new Message();
                        ms3.what = msg.what;
                        ms3.obj = msg.obj;
                        try {
                                if (callbackHandler != null) {
                                    callbackHandler.sendMessage(ms3);
                                }
                        } catch (Exception e) {

                        }
                        retrying = false;
                        System.gc();
                        break;
                    // photo read
                    case 40000004:
                        LogHelper.error("test","READ_PHOTO_SUCESS");
                        byte[] photoBytes = (byte[]) msg.obj;
                        cardInfo.avatar = photoBytes;
                        cardInfo.pictureBase64 = Base64.encodeToString(photoBytes, Base64.DEFAULT);
                        readDone = true;
                        readState = 0;
                        Message msg3= new Message();
                        msg3.what = 40000004;
                        msg3.obj =(byte[])msg.obj;
                        break;
                    // server cannot be reached
                    case 90000001:
                        retryCount--;
                        LogHelper.error("SENTER.STAGE_LOG","SERVER_CANNOT_CONNECT读卡出现错误重试！");
                        try {
                            // The sleep blocks the looper, so queued events wait the same 100 ms.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (retryCount >= 0) {
                            retrying =true;
                            reconnect();
                            break;
                        }
                        try {
                            if (callbackHandler != null)
                                callbackHandler.sendEmptyMessage(90000001);
                        } catch (Exception e) {

                        }
                        cardIntentReader.reset();
                        netComm.Close();
                        retrying = false;
                        readDone = false;
                        readState = -1;
                        break;
                    // card read error
                    case 10002:
                        LogHelper.error("SENTER.STAGE_LOG","CARD_ERROR读卡出现错误重试！");
                        retryCount--;
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (retryCount >= 0) {
                            retrying = true;
                            reconnect();
                            break;
                        }
                        cardIntentReader.reset();
                        netComm.Close();
                        retrying = false;
                        readDone = false;
                        readState = 2;
                        break;
                    default:
                        break;
                }
            }
        };
        // Must follow the assignment of workHandler; otherwise the constructor could hand a null
        // handler to the native bridge.
        handlerReady.countDown();
    }

    /**
     * Opens the native TCP session with the server address and the device identifiers, then
     * reports the outcome as a looper event. A false result or an exception posts the
     * server-failure event, which drives the retries; success posts the connected event unless a
     * retry is under way. Being synchronized, like reconnect, keeps the caller's thread and the
     * looper from connecting at the same time.
     */
    private synchronized void connectTcpDevice() {
        try {
            LogHelper.error("SENTER.DEVICE_LOG", "MEID: "+meid);
            LogHelper.error("SENTER.DEVICE_LOG", "ICCID: "+iccid);
            // The key is masked in logs; only whether one is set can be seen.
            LogHelper.error("SENTER.DEVICE_LOG", "strKeyNM: "+(keyNm == null || keyNm.length() == 0 ? "" : "******"));
            if (netComm.Connect(serverIp, serverPort, meid, iccid, keyNm) == false) {
                LogHelper.error("SENTER.STAGE_LOG","connectTcpDevice SERVER_CANNOT_CONNECT！");
                workHandler.sendEmptyMessage(90000001);
                return;
            }
            LogHelper.error("SENTER.STAGE_LOG", "服务器连接成功！");
            if (!retrying)
                workHandler.sendEmptyMessage(10000001);
        } catch (Exception exception) {
            LogHelper.error("SENTER.DEVICE_LOG", "服务器连接失败: " + serverIp + ":" + serverPort);
            workHandler.sendEmptyMessage(90000001);
        }
    }

    public void setKeyNm(String keyNm) {
        this.keyNm = keyNm;
    }

    /**
     * Polls every 250 ms on the calling thread. It returns "2" or "5" as soon as readState shows
     * one of them; other states, -1 included, keep it polling. After 251 polls without readDone,
     * about 63 seconds, it posts a read failure and returns "3". Once readDone is set, a non-zero
     * state posts a read failure and is returned; state 0 turns cardInfo into JSON, with "4"
     * returned on a JSON error.
     */
    public String waitForCardJson() {
        int i = 0;
        while (!readDone) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LogHelper.error("SENTER.STAGE_LOG", " iStateRet: " + readState);
            if (readState == 2 || readState== 5) {
                LogHelper.error("SENTER.DEVICE_LOG", String.format("iStateRet = %d", readState));
                return String.format("%d", readState);
            }
            i++;
            if (i > 250) {
                LogHelper.error("SENTER.DEVICE_LOG", String.format("网络超时 > 200"));
                // This read failure still spends retry budget on the looper and may start a
                // reconnect after this method has returned.
                workHandler.sendEmptyMessage(10002);
                return String.format("%d", 3);
            }
        }
        LogHelper.error("SENTER.STAGE_LOG", " iStateRet: " + readState);
        if (readState != 0) {
            LogHelper.error("SENTER.DEVICE_LOG", String.format("iStateRet!=0 = %d", readState));
            workHandler.sendEmptyMessage(10002);
            return String.format("%d", readState);
        }
        // Byte arrays are written as JSON arrays of signed numbers, one per byte, so 0xFF becomes
        // -1. The photo is also present as Base64 text.
        JSONObject obj = new JSONObject();
        JSONArray arr;
        try {
            obj.put("address", cardInfo.address);
            arr = new JSONArray();
            if (cardInfo.avatar != null) {
                int iLen = cardInfo.avatar.length;
                for (int j = 0; j < iLen; j++) {
                    arr.put(cardInfo.avatar[j]);
                }
            }
            obj.put("avatar", arr);
            // These fields must be non-null after a successful read, since trim() is called on
            // each.
            obj.put("birth", cardInfo.birth.trim());
            obj.put("cardNo", cardInfo.cardNo.trim());
            obj.put("dn", cardInfo.dn.trim());
            obj.put("ethnicity", cardInfo.ethnicity.trim());
            obj.put("name", cardInfo.name.trim());
            obj.put("period", cardInfo.period.trim());
            obj.put("SAMID", cardInfo.SAMID);
            obj.put("sex", cardInfo.sex.trim());
            obj.put("authority", cardInfo.authority.trim());
            obj.put("pictureBase64", cardInfo.pictureBase64);
            // enname, version and type are trimmed together only when enname is set. Otherwise
            // they are written raw, and a null value leaves its key out.
            if (cardInfo.enname!=null) {
                obj.put("enname", cardInfo.enname.trim());
                obj.put("version", cardInfo.version.trim());
                obj.put("type", cardInfo.type.trim());
            }else {
                obj.put("enname", cardInfo.enname);
                obj.put("version", cardInfo.version);
                obj.put("type", cardInfo.type);
            }
            arr =new JSONArray();
            if (cardInfo.originalBytes != null) {
                int iLen = cardInfo.originalBytes.length;
                for (int j = 0; j < iLen; j++) {
                    arr.put(cardInfo.originalBytes[j]);
                }
            }
            obj.put("originalBytes",arr);
            obj.put("originalString",cardInfo.originalString);
            obj.put("checkcode",cardInfo.checkcode);
            obj.put("Uuid",cardInfo.Uuid);
            obj.put("TimeTag",cardInfo.TimeTag);
            obj.put("SignStr",cardInfo.SignStr);
            arr= new JSONArray();
            if (cardInfo.picwlt !=null){
                int iLen=cardInfo.picwlt.length;
                for (int j=0;j<iLen;j++){
                    arr.put(cardInfo.picwlt[j]);
                }
            }
            obj.put("picwlt",arr);
            cardJson = obj.toString();
            // On success the caller's handler gets the card-data code, and the JSON text is
            // returned.
            if (cardJson != null && cardJson.length() >= 2) {
                if (callbackHandler!=null) {
                    callbackHandler.sendEmptyMessage(30000003);
                }
                return cardJson;
            }
            if (callbackHandler!=null) {
                callbackHandler.sendEmptyMessage(90000009);
            }
        }catch (JSONException e){
            LogHelper.error("senter" , e.toString());
            LogHelper.error("senter" , "JSONException");
        }
        LogHelper.error("SENTER.STAGE_LOG", cardJson);
        return String.format("%d", 4);
    }

    /**
     * Turns any read error into the read-failure event, whatever its code, so it goes through the
     * same retry path.
     */
    public void onReadError(int code) {
        workHandler.sendEmptyMessage(10002);
    }

    /**
     * Handles the raw reply for a card. It resets the reader, closes the native link, reassembles
     * the frames and slices the result into the text block, the WLT photo block and optional
     * trailer fields; a short or out-of-range reply is reported as a server failure. It then
     * either requests the photo over a second connection or posts the card event straight away.
     * When logging is off, it also posts a zero-filled photo.
     */
    public void onCardData(byte[] data, int length, byte[] DNBytes) {

        cardIntentReader.reset();
        netComm.Close();
        //拼包
        byte[] temp = IdentityCardProtocol.extractPayload(data);

        byte[] resultByte = IdentityCardProtocol.reassembleFrames(temp);
        LogHelper.error("SENTER.DEVICE_LOG", "all:" + ByteUtils.bytesToHexString(resultByte));

        if (null == resultByte || resultByte.length < 19) {
            workHandler.sendEmptyMessage(90000001);
            return;
        }
            // Bytes 10–11 and 12–13 are big-endian lengths of the text block and the WLT block,
            // which lie back to back from offset 14. For example, 0x01 0x00 and 0x04 0x00 give 256
            // and 1024, so the text spans 14–269 and the WLT spans 270–1293.
            int textLen = (resultByte[10] & 0xFF) * 256 + (resultByte[11] & 0xFF);
            int wltLen = (resultByte[12] & 0xFF) * 256 + (resultByte[13] & 0xFF);
            if (!inBounds(resultByte, 14, textLen) || !inBounds(resultByte, 14 + textLen, wltLen)) {
                workHandler.sendEmptyMessage(90000001);
                return;
            }
            // Holds the textLen bytes from offset 14. They are kept as originalBytes and as
            // unwrapped Base64 in originalString.
            byte[] imageBytes = new byte[textLen];
            System.arraycopy(resultByte, 14, imageBytes, 0, imageBytes.length);
            IdentityCard info = IdentityCardProtocol.parseIdentityCard(resultByte);
            info.DN = ByteUtils.bytesToSpacedHexString(DNBytes);
            info.SAMID = samId;
            info.originalBytes = imageBytes;
            info.originalString = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
            byte[] picwlt = new byte[wltLen];
            System.arraycopy(resultByte, 14 + imageBytes.length, picwlt, 0, picwlt.length);

            // Builds the photo request for the second link: a fixed 4-byte header, the WLT length
            // from ByteUtils.intToBytes, then the WLT bytes.
            byte[] head = new byte[]{(byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x90};
            byte[] bodyLen = ByteUtils.intToBytes(picwlt.length);
            byte[] wholePicRQ = ByteUtils.concatBytes(head, bodyLen);
            byte[] wholeContent = ByteUtils.concatBytes(wholePicRQ, picwlt);


            int correctHeadLoc = 0;
            // datao is the end of the WLT block, 1294 in the example above. The trailer marker is
            // read at datao + 1 through datao + 5, so byte datao itself is skipped.
            int datao = 14 + imageBytes.length + picwlt.length;

            LogHelper.error("SENTER.DEVICE_LOG", "all:" + ByteUtils.bytesToHexString(resultByte));

            // Without more than datao + 5 bytes, all four trailer fields are set empty. If a
            // trailer exists but carries neither marker, the fields keep whatever
            // parseIdentityCard set.
            if (resultByte.length > datao+5) {
                // Five 0xAA bytes mark a 32-byte checkcode starting at datao + 6.
                if(resultByte[datao+1]==(byte)0xAA&&resultByte[datao+2]==(byte)0xAA&&resultByte[datao+3]==(byte)0xAA&&resultByte[datao+4]==(byte)0xAA&&resultByte[datao+5]==(byte)0xAA ) {
                    if (!inBounds(resultByte, datao + 6, 32)) {
                        workHandler.sendEmptyMessage(90000001);
                        return;
                    }
                    byte[] bcheck = new byte[32];
                    System.arraycopy(resultByte, datao + 6, bcheck, 0, bcheck.length);
                    LogHelper.error("SENTER.DEVICE_LOG", "checksum:" + ByteUtils.bytesToHexString(bcheck));
                    info.checkcode=new String(bcheck);
                    LogHelper.error("SENTER.DEVICE_LOG", new String(bcheck));
                }else if(resultByte[datao+1]==(byte)0xBB&&resultByte[datao+2]==(byte)0xBB&&resultByte[datao+3]==(byte)0xBB&&resultByte[datao+4]==(byte)0xBB&&resultByte[datao+5]==(byte)0xBB){
                    if (!inBounds(resultByte, datao + 6, 2)) {
                        workHandler.sendEmptyMessage(90000001);
                        return;
                    }
                    byte[] bLength=new byte[2];
                    bLength[0]=resultByte[datao+6];
                    bLength[1]=resultByte[datao+7];
                    int buuid=ByteUtils.bytesToShort(bLength);
                    // Each bounds check covers a field and the 2-byte length that follows it,
                    // before either is read.
                    if (!inBounds(resultByte, datao + 8, buuid) || !inBounds(resultByte, datao + 8 + buuid, 2)) {
                        workHandler.sendEmptyMessage(90000001);
                        return;
                    }
                    byte[] bcheck = new byte[buuid];
                    System.arraycopy(resultByte, datao + 8, bcheck, 0, bcheck.length);
                    LogHelper.error("SENTER.DEVICE_LOG", "buuid:" + ByteUtils.bytesToHexString(bcheck));
                    LogHelper.error("SENTER.DEVICE_LOG", new String(bcheck));
                    info.Uuid=new String(bcheck);
                    // correctHeadLoc becomes the offset from datao to the TimeTag data: 8 bytes up
                    // to the Uuid, the Uuid itself, then 2 length bytes, giving 10 + buuid. The
                    // TimeTag length therefore sits at correctHeadLoc - 2 and - 1. With buuid 16
                    // the length is at datao + 24 and 25 and the data starts at datao + 26.
                    correctHeadLoc+=(10+buuid);
                    //btimetag
                    byte[] bbTimetag=new byte[2];
                    bbTimetag[0]=resultByte[datao+correctHeadLoc-2];
                    bbTimetag[1]=resultByte[datao+correctHeadLoc-1];
                    int bTimetag=ByteUtils.bytesToShort(bbTimetag);
                    if (!inBounds(resultByte, datao + correctHeadLoc, bTimetag)
                            || !inBounds(resultByte, datao + correctHeadLoc + bTimetag, 2)) {
                        workHandler.sendEmptyMessage(90000001);
                        return;
                    }
                    byte[] btimetag = new byte[bTimetag];
                    System.arraycopy(resultByte, datao+correctHeadLoc, btimetag, 0, btimetag.length);
                    LogHelper.error("SENTER.DEVICE_LOG", "btimetag:" + ByteUtils.bytesToHexString(btimetag));
                    LogHelper.error("SENTER.DEVICE_LOG", new String(btimetag));
                    info.TimeTag=new String(btimetag);
                    // Steps past TimeTag and the 2-byte SignStr length, the same way as for
                    // TimeTag.
                    correctHeadLoc+=(2+bTimetag);
                    //bsignstr
                    byte[] bsignstrLenth=new byte[2];
                    bsignstrLenth[0]=resultByte[datao+correctHeadLoc-2];
                    bsignstrLenth[1]=resultByte[datao+correctHeadLoc-1];
                    int bsignstr=ByteUtils.bytesToShort(bsignstrLenth);
                    if (!inBounds(resultByte, datao + correctHeadLoc, bsignstr)) {
                        workHandler.sendEmptyMessage(90000001);
                        return;
                    }
                    byte[] bsign = new byte[bsignstr];
                    System.arraycopy(resultByte, datao+correctHeadLoc, bsign, 0, bsign.length);
                    LogHelper.error("SENTER.DEVICE_LOG", "bsignstr:" + ByteUtils.bytesToHexString(bsign));
                    LogHelper.error("SENTER.DEVICE_LOG", new String(bsign));
                    info.SignStr=new String(bsign);
                }
            }else {
                info.checkcode="";
                info.Uuid="";
                info.TimeTag="";
                info.SignStr="";
            }

            info.picwlt = picwlt;

            // The second link is used only when logging is on and the shared retry count is
            // nonzero. It connects to serverPort + 2, and its reply arrives in onResult.
            if (IdentityCardProtocol.logEnabled&&IdentityCardProtocol.retryCount!=0) {
                remoteLink = new RemoteConnector();

                //连接
                boolean bcheck=false;
                try {
                    bcheck = remoteLink.connect(serverIp, serverPort + 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If the second link cannot connect, state 5 is set and the card event is still
                // posted so the text fields are stored. No photo event follows from this path, so
                // the wait returns "5".
                if (!bcheck) {
                    readState = 5;
                    Message msg = new Message();
                    msg.what = 30000003;
                    msg.obj = info;
                    workHandler.sendMessage(msg);
                    return;
                }

                remoteLink.setCallback(this);
                remoteLink.send(wholeContent);

            }

            // The card event is posted right after the request is sent, so the text is stored
            // while the photo reply is pending.
            Message msg = new Message();
            msg.what = 30000003;
            msg.obj = info;
            workHandler.sendMessage(msg);
            // With logging off no photo is fetched; a 1024-byte zero-filled placeholder is posted
            // as the photo, which completes the read.
            if (!IdentityCardProtocol.logEnabled) {
                byte[] imgByte = new byte[1024];
                java.util.Arrays.fill(imgByte, (byte) 0);
                Message msg2 = new Message();
                msg2.what = 40000004;
                msg2.obj = imgByte;
                if (workHandler != null)
                    workHandler.sendMessage(msg2);
            }

    }

    /**
     * True when the range from offset over length bytes lies inside buf. Comparing with buf.length
     * - length avoids overflow in offset + length. Example: with a 100-byte buffer, offset 90 and
     * length 10 pass, but length 11 fails.
     */
    private static boolean inBounds(byte[] buf, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= buf.length - length;
    }

    /**
     * Produces the photo locally. It writes the WLT bytes to image.wlt in app storage, converts
     * them with DecodeWlt.Wlt2Bmp into image.bmp and posts the bitmap as JPEG bytes in the photo
     * event. With logging off, an exception, or a non-positive result, a 1024-byte zero
     * placeholder is posted instead; the last two also set state 5. The temporary files are
     * deleted after a decode that does not throw.
     */
    private void getImageInfo(byte[] wltBytes) {
        LogHelper.error("Wlt2Bmp", "getImageInfo into");

        if (!IdentityCardProtocol.logEnabled) {
            byte[] imgByte = new byte[1024];
            Arrays.fill(imgByte, (byte) 0);
            Message msg = new Message();
            msg.what = 40000004;
            msg.obj = imgByte;
            if (workHandler != null)
                workHandler.sendMessage(msg);
            return;
        }
        if (wltBytes == null && wltBytes.length < 1024) {
            return;
        }
        File wltFile = this.context.getFileStreamPath("image.wlt");
        File bmpFile = this.context.getFileStreamPath("image.bmp");
        String wltPath = wltFile.getAbsolutePath();
        String bmpPath = bmpFile.getAbsolutePath();
        LogHelper.error("Wlt2Bmp", "create bmp ok");

        FileOutputStream outputStream = null;
        DecodeWlt decoder = new DecodeWlt();

        try {

            LogHelper.error("Wlt2Bmp", "create wlt");
            outputStream = new FileOutputStream(wltPath);
            outputStream.write(wltBytes);
            outputStream.close();
            LogHelper.error("Wlt2Bmp", "Wlt2Bmp");
            int j = decoder.Wlt2Bmp(wltPath, bmpPath);
            LogHelper.error("result", "" + j);
            try {
                // Waits a fixed second after the conversion before reading the bitmap; this blocks
                // the looper for that time.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Message msg ;
            // A non-positive result from Wlt2Bmp marks state 5 and posts a zero-filled placeholder.
            if (j > 0) {
                msg = new Message();
                msg.what = 40000004;
                msg.obj = IdentityCardProtocol.bitmapToJpeg(BitmapFactory.decodeFile(bmpPath));
                workHandler.sendMessage(msg);
            } else {
                readState = 5;
                msg = new Message();
                msg.what = 40000004;
                msg.obj = new byte[1024];
                workHandler.sendMessage(msg);
            }
            File wlt = new File(wltPath);
            if (wlt.isFile() && wlt.exists()) {
                boolean deleteResult  =wlt.delete();
                if(deleteResult) {
                    LogHelper.error("SENTER.DEVICE_LOG", "删除成功");
                }else{
                    LogHelper.error("SENTER.DEVICE_LOG", "删除失败");
                }
            }
            File photo = new File(bmpPath);
            if (photo.isFile() && photo.exists()) {
                boolean deleteResult  = photo.delete();
                if(deleteResult) {
                    LogHelper.error("SENTER.DEVICE_LOG", "删除成功photo");
                }else{
                    LogHelper.error("SENTER.DEVICE_LOG", "删除失败");
                }
            }
        } catch (Exception e) {
            readState = 5;
            byte[] imgByte = new byte[1024];
            java.util.Arrays.fill(imgByte, (byte) 0);
            Message msg = new Message();
            msg.what = 40000004;
            msg.obj = imgByte;
            if (workHandler != null)
                workHandler.sendMessage(msg);
        } finally {
            // Closes the stream if writing threw before the explicit close. Closing again on the
            // normal path does no harm.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                }
            }

        }
    }


    /**
     * Reply from the second link. On success, when bytes 2–3 are 0x01 0x90 (-112 as a signed byte)
     * the photo starts after 8 bytes; when bytes 0–1 match instead, it starts after 6. Those bytes
     * are posted as the photo event. A failed reply posts a zero placeholder with state 5. The
     * link is released on both paths.
     */
    @Override
    public void onResult(byte[] result) {
        LogHelper.error("SENTER.DEVICE_LOG", "onResult:" + ByteUtils.bytesToHexString(result));
        boolean bRet = IdentityCardProtocol.isSuccessResponse(result);
        if (bRet) {
            byte[] imgByte = null;
            if (result[2] == 1 && result[3] == -112) {
                imgByte = Arrays.copyOfRange(result, 8, result.length);
            } else if (result[0] == 1 && result[1] == -112) {
                imgByte = Arrays.copyOfRange(result, 6, result.length);
            }
            LogHelper.error("SENTER.DEVICE_LOG", "照片数据:" + ByteUtils.bytesToHexString(imgByte));
            Message msg = new Message();
            msg.what = 40000004;
            msg.obj = imgByte;
            workHandler.sendMessage(msg);
            releaseRemoteLink();
        } else {
            readState = 5;
            byte[] imgByte = new byte[1024];
            java.util.Arrays.fill(imgByte, (byte) 0);
            Message msg = new Message();
            msg.what = 40000004;
            msg.obj = imgByte;
            if (workHandler != null)
                workHandler.sendMessage(msg);
            releaseRemoteLink();
        }
    }

    /**
     * Closes and drops the second link, so the next read that needs one opens a new connection.
     */
    private void releaseRemoteLink() {
        try {
            remoteLink.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        remoteLink = null;
    }

    /**
     * Pairs with the setJNIEnv call made in the constructor, on the same native bridge.
     */
    public void releaseJniEnv() {
        netComm.ReleaseJNIEnv();
    }

}
