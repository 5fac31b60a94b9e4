/*
 * Runs a dedicated looper thread that drives one NFC identity-card read. enableNfcForeground
 * creates the native network channel and routes NFC tags to the host activity. readCard connects
 * to the configured server and then blocks the calling thread in waitForResult. Progress comes
 * back as messages to the static mainHandler, which runs on this thread and fills cardInfo,
 * readDone and stateRet; waitForResult polls those fields and turns them into a JSON string or a
 * numeric status. onCardData splits the decoded card response into an IdentityCard, and
 * decodePhoto turns its photo block into bitmap bytes, whose arrival ends the read.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import cn.com.ralvivan.mediator.NFCardReader$READER_STATUS;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.selnorio.idcr.DecodeWlt;
import cn.com.ralvivan.sdkdefault.common.util.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.CardCommands;

import com.ralvivan.ndk.nfcnetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NfcDeviceThread extends HandlerThread {
    private String simSerial = "";
    private String deviceId = "";
    private String keyName = "";
    private String serverAddress;
    private int port;
    /**
     * Carries the NFC intent for the current read; it is created once in the constructor and reset
     * at the start of each read, when a card response arrives and when retries run out.
     */
    IntentDispatcher dispatcher;
    Context context;
    private String samId = "";
    /**
     * Set true before a retry connection so that connectTcpDevice does not post the start message
     * a second time; cleared when card data has been handled or retries run out.
     */
    boolean connecting = false;
    /**
     * Receives every internal message and is set in onLooperPrepared; the static notifyTimeout
     * reads it too, so it is null until the first instance has been constructed.
     */
    static Handler mainHandler;
    /**
     * Becomes true only when NfcResultHandler handles the photo message 40000004; waitForResult
     * treats it as the end of a read.
     */
    boolean readDone = false;
    /**
     * Status polled by waitForResult: -2 while a read runs (set by readCard), 0 after the photo
     * message, -1 or 2 when the connect or read retries run out, and 5 when photo decoding throws.
     */
    volatile int stateRet = 0;
    /**
     * One instance is reused for every read; it is written on this thread by NfcResultHandler and
     * read on the caller's thread by waitForResult.
     */
    IdentityCardZ cardInfo = new IdentityCardZ();
    private String jsonResult = "";
    private Intent readIntent;
    /**
     * Shared by every instance and by both retry paths in NfcResultHandler. Each failure
     * decrements it, and a retry happens only while it stays at zero or above, so the initial 2
     * allows two reconnects.
     */
    static int retryCount = 2;
    /**
     * SDK handler that receives forwarded events; it may be null, and every send is guarded
     * against that.
     */
    Handler handler;
    /**
     * Native network channel created in enableNfcForeground, so that method must run before
     * readCard, onCardData or either retry path, all of which use it.
     */
    nfcnetcomm netComm;
    /**
     * Counted down in onLooperPrepared once mainHandler exists; the constructor waits on it.
     */
    private final CountDownLatch handlerReady = new CountDownLatch(1);

    public NfcDeviceThread(Handler sdkHandler, Context context1) {
        // HandlerThread takes an android.os.Process priority, not a java.lang.Thread one; 10 is
        // THREAD_PRIORITY_BACKGROUND.
        super("NFCDevice Handler", 10);
        handler = sdkHandler;
        context = context1;
        // start() leads to onLooperPrepared on the new thread, which replaces the static
        // mainHandler. That field is shared by every instance, so the most recently prepared
        // thread receives all posted messages. The constructor waits for it, so
        // enableNfcForeground never passes a null handler.
        start();
        // An interrupt does not end the wait, so the constructor cannot return before mainHandler
        // is set; the interrupt flag is restored afterwards so the caller still sees it.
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
        dispatcher = new IntentDispatcher();
    }

    public final boolean enableNfcForeground() {
        // Built with mainHandler, which the constructor has already waited for; it is created
        // before the NFC checks, so it exists even when this method returns false.
        netComm = new nfcnetcomm(dispatcher, this, mainHandler);
        // "nfc" is Context.NFC_SERVICE; a null service means the device has no NFC support at all.
        if (context.getSystemService("nfc") == null) {
            Toast.makeText(context, "手机不支持NFC!", 1).show();
            return false;
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(context, "请打开NFC!", 1).show();
            return false;
        }
        // The pending intent relaunches the host activity's own class with
        // FLAG_ACTIVITY_SINGLE_TOP (1 << 29), so a discovered tag goes to the running instance
        // through onNewIntent instead of starting a new activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, context.getClass())
                        .addFlags(1 << 29),
                0);
        IntentFilter[] filters = new IntentFilter[0];
        if (adapter != null) {
            // context must be an Activity, or this cast throws ClassCastException; the same holds
            // in disableNfcForeground.
            adapter.enableForegroundDispatch((Activity) context, pendingIntent, filters, null);
            Toast.makeText(context, "请放置身份证!", 1).show();
            return true;
        }
        return false;
    }

    public final void disableNfcForeground() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // Returns quietly when NFC is absent or switched off, using the same checks as
        // enableNfcForeground.
        if (adapter == null || !adapter.isEnabled())
            return;
        adapter.disableForegroundDispatch((Activity) context);
    }

    public final String readCard(Intent intent) {
        // Completion state is reset first so that waitForResult cannot see the previous read's
        // readDone; -2 is not one of the values waitForResult stops on.
        readDone = false;
        stateRet = -2;
        DeviceLogger.log("SENTER.STAGE_LOG", "readCardWithIntent");
        // false marks this as a first attempt, so a successful connect posts the start message
        // 10000001.
        connecting = false;
        this.readIntent = intent;
        dispatcher.reset();
        dispatcher.setIntent(readIntent);
        // "phone" is Context.TELEPHONY_SERVICE; a null or empty SIM serial is replaced by a fixed
        // string, so Connect always gets a value.
        simSerial = ((TelephonyManager) context.getSystemService("phone")).getSimSerialNumber();
        if (simSerial == null || simSerial.length() <= 0) {
            simSerial = "8986009615159A606708";
        }
        deviceId = ((TelephonyManager) context.getSystemService("phone")).getDeviceId();
        // Called on the calling thread just before connecting, as the retry paths do on the
        // handler thread before they reconnect.
        netComm.setJNIEnv();
        // Connects synchronously on the calling thread; a failure is not returned but posted as
        // 90000001, which starts the retry path.
        connectTcpDevice();
        // Message 20000002 is forwarded to the SDK handler, and its obj must stay an Integer
        // because NfcResultHandler unboxes it.
        Message message = new Message();
        message.what = 20000002;
        message.obj = 0;
        mainHandler.sendMessage(message);
        // Blocks for up to about 63 s. It must not run on this HandlerThread, because the flags it
        // polls are set by messages handled here.
        return waitForResult();
    }


    public final String getFilesDirPath() {
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    
    public final void onReaderStatus(NFCardReader$READER_STATUS status) {
    }

    public final int getPort() {
        return port;
    }


    public final void setPort(int i) {
        port = i;
    }

    public final String getServerAddress() {
        return serverAddress;
    }


    public final void setServerAddress(String s) {
        serverAddress = s;
    }

    /**
     * Used by the retry paths on the handler thread. It always returns true; failures arrive later
     * as 90000001 messages.
     */
    final synchronized boolean connectServer() {
        connectTcpDevice();
        return true;
    }

    /**
     * Matches the three NFC discovery actions; a null action gives false because equals is called
     * on the constant.
     */
    public static boolean isNfcIntent(Intent intent) {
        String s = intent.getAction();
        return "android.nfc.action.NDEF_DISCOVERED".equals(s) || "android.nfc.action.TECH_DISCOVERED".equals(s) || "android.nfc.action.TAG_DISCOVERED".equals(s);
    }

    @Override
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler is bound to this thread's looper, so all messages are handled one at a time
        // here; countDown comes after the assignment, so the waiting constructor always sees
        // mainHandler set.
        mainHandler = new NfcResultHandler(this, getLooper());
        handlerReady.countDown();
    }


    /**
     * A refused connection and any exception both post 90000001, so connection errors go to
     * NfcResultHandler's retry path instead of being thrown to the caller.
     */
    private synchronized void connectTcpDevice() {
        try {
            DeviceLogger.log("SENTER.DEVICE_LOG", (new StringBuilder("MEID: ")).append(deviceId).toString());
            DeviceLogger.log("SENTER.DEVICE_LOG", (new StringBuilder("ICCID: ")).append(simSerial).toString());
            DeviceLogger.log("SENTER.DEVICE_LOG", (new StringBuilder("strKeyNM: ")).append(keyName).toString());
            if (!netComm.Connect(serverAddress, port, deviceId, simSerial, keyName)) {
                DeviceLogger.log("SENTER.STAGE_LOG", "connectTcpDevice SERVER_CANNOT_CONNECT！");
                mainHandler.sendEmptyMessage(90000001);
                return;
            }
            DeviceLogger.log("SENTER.STAGE_LOG", "服务器连接成功！");
            // During a retry connecting is true, so 10000001 is posted only on the first
            // successful connect of a read.
            if (connecting) {
                return;
            }
            mainHandler.sendEmptyMessage(10000001);
            return;
        } catch (Exception exception) {
            DeviceLogger.log("SENTER.DEVICE_LOG", (new StringBuilder("服务器连接失败: ")).append(serverAddress).append(":").append(port).toString());
            mainHandler.sendEmptyMessage(90000001);
        }
    }

    
    public final void setKeyName(String s) {
        keyName = s;
    }

    // Polls every 250 ms until the photo has arrived or an error state is set
    public final String waitForResult() {
        // The do-while runs for i = 0 through 250, which is 251 sleeps of 250 ms, so the read
        // gives up after about 62.75 s.
        int i = 0;
        do {
            if (readDone) {
                DeviceLogger.log("SENTER.STAGE_LOG", (new StringBuilder(" iStateRet: ")).append(stateRet).toString());
                // A finished read with a nonzero status is reported as that number as a string,
                // e.g. stateRet -1 returns "-1".
                if (stateRet != 0) {
                    DeviceLogger.log("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", new Object[] {
                        Integer.valueOf(stateRet)
                    }));
                    return String.format("%d", new Object[] {
                        Integer.valueOf(stateRet)
                    });
                }
                // Each byte array in cardInfo becomes a JSON array of signed values from -128 to
                // 127, and a null array becomes an empty one.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("address", cardInfo.address);
                    JSONArray jSONArray = new JSONArray();
                    if (cardInfo.avatar != null) {
                        for (byte b14 : cardInfo.avatar)
                            jSONArray.put(b14);
                    }
                    jsonObject.put("avatar", jSONArray);
                    jsonObject.put("birth", cardInfo.birth);
                    jsonObject.put("cardNo", cardInfo.cardNo);
                    jsonObject.put("dn", cardInfo.dn);
                    jsonObject.put("ethnicity", cardInfo.ethnicity);
                    jsonObject.put("name", cardInfo.name);
                    jsonObject.put("period", cardInfo.period);
                    jsonObject.put("SAMID", cardInfo.SAMID);
                    jsonObject.put("sex", cardInfo.sex);
                    jsonObject.put("authority", cardInfo.authority);
                    JSONArray jArray = new JSONArray();
                    if (cardInfo.originalBytes != null) {
                        for (byte b2 : cardInfo.originalBytes)
                            jArray.put(b2);
                    }
                    jsonObject.put("originalBytes", jArray);
                    jsonObject.put("originalString", cardInfo.originalString);
                    jsonObject.put("checkcode", cardInfo.checkcode);
                    jsonObject.put("Uuid", cardInfo.Uuid);
                    jsonObject.put("TimeTag", cardInfo.TimeTag);
                    jsonObject.put("SignStr", cardInfo.SignStr);


                    JSONArray jArray1 = new JSONArray();
                    if (cardInfo.picwlt != null) {
                        for (byte b2 : cardInfo.picwlt)
                            jArray1.put(b2);
                    }
                    jsonObject.put("picwlt", jArray1);

                    jsonResult = jsonObject.toString();

                    // On success the SDK handler also receives 30000003 before the JSON text is
                    // returned.
                    if (jsonResult != null && jsonResult.length() >= 2) {
                        if (handler != null) {
                            handler.sendEmptyMessage(30000003);
                        }
                        return jsonResult;
                    }
                    if (handler != null) {
                        handler.sendEmptyMessage(90000009);
                    }
                } catch (JSONException e) {
                    DeviceLogger.log("test", e.toString());
                }
                DeviceLogger.log("SENTER.STAGE_LOG", jsonResult);
                // A JSONException while building the object ends in "4".
                return "4";
            }
            SystemClock.sleep(250L);
            DeviceLogger.log("SENTER.STAGE_LOG", (new StringBuilder(" iStateRet: ")).append(stateRet).toString());
            // Before completion only 1, 2 and -1 end the wait early; -1 and 2 are the values the
            // retry paths set once retries are used up.
            if (stateRet == 1 || stateRet == 2 || stateRet == -1) {
                DeviceLogger.log("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", new Object[] {
                    Integer.valueOf(stateRet)
                }));
                return String.format("%d", new Object[] {
                    Integer.valueOf(stateRet)
                });
            }
        } while (++i <= 250);
        DeviceLogger.log("SENTER.DEVICE_LOG", "网络超时 > 200");
        // At the time limit, message 10002 sends the handler through its read-retry path, and "3"
        // is returned.
        mainHandler.sendEmptyMessage(10002);
        return String.format("%d", new Object[]{
                Integer.valueOf(3)
        });
    }

    /**
     * Posts the same 10002 message as the wait timeout, so other code can start the read-retry
     * path; an instance must already exist for mainHandler to be set.
     */
    public static void notifyTimeout() {
        mainHandler.sendEmptyMessage(10002);
    }

    public final void onCardData(byte[] bytes, byte[] bytes1) {
        // The dispatcher is reset and the channel closed before parsing. Each failure below posts
        // 90000001, and the retry path reopens the channel.
        dispatcher.reset();
        netComm.Close();
        byte byteWithoutZ[] = CardCommands.unpackResponse(bytes);
        byte allBytes[] = CardCommands.decodeResponse(byteWithoutZ);
        DeviceLogger.log("SENTER.DEVICE_LOG", (new StringBuilder("all:")).append(ByteUtils.toHexString(allBytes)).toString());
        // A null buffer, or one too short for the 14-byte header plus data, goes to the
        // connection-failure path.
        if (allBytes == null || allBytes.length < 19) {
            mainHandler.sendEmptyMessage(90000001);
            return;
        }
        // Bytes 10-11 and 12-13 are big-endian lengths of the text block and the photo block,
        // which follow from offset 14. Example: 01 00 and 04 00 give 256 and 1024, so the text
        // spans 14..269 and the photo spans 270..1293.
        int originalLength = ((allBytes[10] & 0xFF) << 8) + (allBytes[11] & 0xFF);
        int photoLength = ((allBytes[12] & 0xFF) << 8) + (allBytes[13] & 0xFF);
        // Both blocks are range-checked before copying, so a bad length posts 90000001 instead of
        // throwing.
        if (!fits(allBytes, 14, originalLength) || !fits(allBytes, 14 + originalLength, photoLength)) {
            mainHandler.sendEmptyMessage(90000001);
            return;
        }
        byte originalBytes[] = new byte[originalLength];
        System.arraycopy(allBytes, 14, originalBytes, 0, originalBytes.length);
        // parseIdentityCard is given the whole buffer, not only the text block.
        IdentityCard card = CardCommands.parseIdentityCard(allBytes);
        card.DN = ByteUtils.formatDn(bytes1);
        card.SAMID = samId;
        card.originalBytes = originalBytes;
        // Flag 2 is Base64.NO_WRAP, which gives a single line with no line breaks.
        card.originalString = Base64.encodeToString(originalBytes, 2);
        byte ph[] = new byte[photoLength];
        System.arraycopy(allBytes, 14 + originalBytes.length, ph, 0, ph.length);
        ByteUtils.concat(ByteUtils.concat((new byte[]{
                0, 32
        }), ByteUtils.intToBytes(ph.length)), ph);
        // First byte after the photo; in the example above it is 14 + 256 + 1024 = 1294.
        int index = 14 + originalBytes.length + ph.length;
        int ri;
        DeviceLogger.log("SENTER.DEVICE_LOG", (new StringBuilder("all:")).append(ByteUtils.toHexString(allBytes)).toString());
        // A trailer needs at least six bytes past index. Its marker is read at index+1..index+5,
        // the byte at index is not examined, and the data starts at index+6. Shorter buffers get
        // empty trailer strings, while a trailer with neither marker leaves those fields as
        // parseIdentityCard set them.
        if (allBytes.length > index + 5) {

            // 0xAA marker: a 32-byte check code follows
            if (allBytes[index + 1] == -86 && allBytes[index + 2] == -86 && allBytes[index + 3] == -86 && allBytes[index + 4] == -86 && allBytes[index + 5] == -86) {


                // The check code is a fixed 32 bytes after the marker; the -86 compared above is
                // 0xAA as a signed Java byte, just as -69 is 0xBB.
                if (!fits(allBytes, index + 6, 32)) {
                    mainHandler.sendEmptyMessage(90000001);
                    return;
                }
                byte checkcodes[] = new byte[32];
                System.arraycopy(allBytes, index + 6, checkcodes, 0, checkcodes.length);
                DeviceLogger.log("SENTER.DEVICE_LOG", (new StringBuilder("checksum:")).append(ByteUtils.toHexString(checkcodes)).toString());
                // new String decodes with the platform default charset, and so do the trailer
                // fields below.
                card.checkcode = new String(checkcodes);
                DeviceLogger.log("SENTER.DEVICE_LOG", new String(checkcodes));
            // 0xBB marker: length-prefixed UUID, time tag and signature follow
            } else if (allBytes[index + 1] == -69 && allBytes[index + 2] == -69 && allBytes[index + 3] == -69 && allBytes[index + 4] == -69 && allBytes[index + 5] == -69) {

                // Three fields follow, each a 2-byte length read by ByteUtils.bytesToInt and then
                // that many bytes; the bl buffer is reused for each length.
                ri = index + 6;
                byte bl[] = new byte[2];
                if (!fits(allBytes, ri, 2)) {
                    mainHandler.sendEmptyMessage(90000001);
                    return;
                }
                bl[0] = allBytes[ri];
                bl[1] = allBytes[ri + 1];
                int uuidLength = ByteUtils.bytesToInt(bl);
                if (!fits(allBytes, ri + 2, uuidLength)) {
                    mainHandler.sendEmptyMessage(90000001);
                    return;
                }
                byte buuid[] = new byte[uuidLength];
                System.arraycopy(allBytes, ri + 2, buuid, 0, buuid.length);
                DeviceLogger.log("SENTER.DEVICE_LOG", (new StringBuilder("buuid:")).append(ByteUtils.toHexString(buuid)).toString());
                DeviceLogger.log("SENTER.DEVICE_LOG", new String(buuid));
                card.Uuid = new String(buuid);
                // ri moves past the length prefix and the data, e.g. a 36-byte UUID whose prefix
                // starts at 1300 moves ri to 1338.
                ri += 2 + buuid.length;

                if (!fits(allBytes, ri, 2)) {
                    mainHandler.sendEmptyMessage(90000001);
                    return;
                }
                bl[0] = allBytes[ri];
                bl[1] = allBytes[ri + 1];
                int timeTagLength = ByteUtils.bytesToInt(bl);
                if (!fits(allBytes, ri + 2, timeTagLength)) {
                    mainHandler.sendEmptyMessage(90000001);
                    return;
                }
                byte btimetag[] = new byte[timeTagLength];
                System.arraycopy(allBytes, ri + 2, btimetag, 0, btimetag.length);
                DeviceLogger.log("SENTER.DEVICE_LOG", (new StringBuilder("btimetag:")).append(ByteUtils.toHexString(btimetag)).toString());
                DeviceLogger.log("SENTER.DEVICE_LOG", new String(btimetag));
                card.TimeTag = new String(btimetag);
                ri += 2 + btimetag.length;


                if (!fits(allBytes, ri, 2)) {
                    mainHandler.sendEmptyMessage(90000001);
                    return;
                }
                bl[0] = allBytes[ri];
                bl[1] = allBytes[ri + 1];
                int signLength = ByteUtils.bytesToInt(bl);
                if (!fits(allBytes, ri + 2, signLength)) {
                    mainHandler.sendEmptyMessage(90000001);
                    return;
                }
                byte bsignstr[] = new byte[signLength];
                System.arraycopy(allBytes, ri + 2, bsignstr, 0, bsignstr.length);
                DeviceLogger.log("SENTER.DEVICE_LOG", (new StringBuilder("bsignstr:")).append(ByteUtils.toHexString(bsignstr)).toString());
                DeviceLogger.log("SENTER.DEVICE_LOG", new String(bsignstr));
                card.SignStr = new String(bsignstr);

            }
        } else {
            card.checkcode = "";
            card.Uuid = "";
            card.TimeTag = "";
            card.SignStr = "";
        }
        // The raw photo block is stored on the card; it is turned into a bitmap later by
        // decodePhoto on the handler thread.
        card.picwlt = ph;
        // Message 30000003 carries the card to NfcResultHandler, which copies it into cardInfo and
        // starts photo decoding.
        Message message = new Message();
        message.what = 30000003;
        message.obj = card;
        mainHandler.sendMessage(message);

        return;
    }

    /**
     * Written as offset <= data.length - length so that no sum can overflow int. Example: with 100
     * bytes, offset 14 and length 86 fit, while length 87 does not.
     */
    private static boolean fits(byte[] data, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= data.length - length;
    }

    void decodePhoto(byte[] ph) {
        // Blocks shorter than 1024 bytes are skipped without posting 40000004, so readDone stays
        // false and waitForResult runs until its time limit.
        if (ph == null || ph.length < 1024)
            return;
        // Both temporary files have fixed names in the app's private files directory.
        File wltfile = context.getFileStreamPath("image.wlt");
        File bmpfile = context.getFileStreamPath("image.bmp");
        String wltfilePath = wltfile.getAbsolutePath();
        String bmpfilePath = bmpfile.getAbsolutePath();
        FileOutputStream fos = null;
        DecodeWlt wltProc = new DecodeWlt();
        try {
            fos = new FileOutputStream(wltfilePath);
            // fos is closed and set to null right after writing, so the finally block closes it
            // only when the write itself failed.
            fos.write(ph);
            fos.close();
            fos = null;
            // Wlt2Bmp reads the .wlt file and writes the bitmap file. Only a positive result posts
            // the bitmap bytes as 40000004, which ends the read; zero or less posts nothing.
            int nRet = wltProc.Wlt2Bmp(wltfilePath, bmpfilePath);
            System.out.println("result=" + nRet);

            try {
                // Sleeps for one second on the handler thread, and every other message waits
                // meanwhile.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i("result", nRet + "");
            if (nRet > 0) {
                Message imgmsg = new Message();
                imgmsg.what = 40000004;
                imgmsg.obj = CardCommands.bitmapToBytes(BitmapFactory.decodeFile(bmpfilePath));
                mainHandler.sendMessage(imgmsg);
            }
            // Both temporary files are deleted after use; a failed delete is only logged.
            File photo = new File(wltfilePath);
            if (photo.isFile() && photo.exists()) {
                if (photo.delete()) {
                    DeviceLogger.log("SENTER.DEVICE_LOG", "删除成功");
                } else {
                    DeviceLogger.log("SENTER.DEVICE_LOG", "删除失败");
                }
            }
            File photoBmp = new File(bmpfilePath);
            if (photoBmp.isFile() && photoBmp.exists()) {
                if (photoBmp.delete()) {
                    DeviceLogger.log("SENTER.DEVICE_LOG", "删除成功" + "photo");
                } else {
                    DeviceLogger.log("SENTER.DEVICE_LOG", "删除失败");
                }
            }
        } catch (Exception e) {
            // Any exception still posts 40000004, carrying 1024 zero bytes, so the read completes
            // with a blank avatar.
            stateRet = 5;
            byte[] temp = new byte[1024];
            Arrays.fill(temp, (byte) (0));
            Message msg = new Message();
            msg.what = 40000004;
            msg.obj = temp;
            if (mainHandler != null) {
                mainHandler.sendMessage(msg);
            }
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e1) {
                }
            }
        }
    }

}
