/*
 * Reads an identity card through a Bluetooth reader with help from a network service, and also
 * sends raw command frames to a card in the reader to probe it or write to it. The class is its
 * own HandlerThread, and its looper's workHandler applies every result: startReadCard resets
 * shared state, runs connectServer, then blocks in waitForResult while polling readDone and
 * stateRet, which the handler and the callbacks set. parseCardData splits the assembled card frame
 * into text, photo and signature fields. The photo then comes from the local decoder or from
 * RemoteConnector through onResult, and either path ends in a photo message that completes the
 * read. openBluetooth must run first because it sets device, link and netComm.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.callback.ResultCallback;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;
import cn.com.ralvivan.sdkdefault.transport.RemoteConnector;
import cn.com.selnorio.idcr.DecodeWlt;

import com.ralvivan.ndk.bluenetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlueCardReader extends HandlerThread implements ResultCallback {
    // 蓝牙连接对象
    private BluetoothCardReader link = null;
    /**
     * Native network object. It is created only in openBluetooth, and only when it is null. The
     * teardown paths and parseCardData close it and null it, so the next openBluetooth builds a
     * new one around the current link.
     */
    private bluenetcomm netComm = null;
    // 远端连接对象
    private RemoteConnector secureChannel = null;
    // Ui上下文
    private Context context;
    // 返回给UI的消息
    private Handler listener;
    // 刷卡结果
    private String jsonResult;
    // 蓝牙
    private BluetoothDevice device;
    private String address;
    // 蓝牙串口信息
    String serialInfo = "";
    // 读卡状态
    private volatile int stateRet = 0;
    /**
     * Set to 1 when a read starts.
     */
    private volatile int connectState = 0;
    /**
     * Cleared at the start of a read and on every error path.
     */
    private boolean cardReading = false;
    /**
     * True while connectServer is being re-run after an error, which stops it from sending the UI
     * the connected notice again. It is cleared once card data is handled or the retries end.
     */
    private boolean reconnecting = false;
    /**
     * Holds the return of the last link.write. Callers preset 0xf8 and treat that value as a
     * failed write, so a null link counts as a failure too.
     */
    private int lastResult = 0;
    private boolean busy = false;
    /**
     * Device id read on each startReadCard and passed to netComm.Connect.
     */
    private String meid = "";
    private int mode = 0;
    /**
     * Volatile because waitForResult polls it on the caller's thread while workHandler's thread
     * sets it. The photo message case is the only place it becomes true.
     */
    private volatile boolean readDone = false;
    private String strKeyNM = "";// 密钥编号
    /**
     * SIM serial number, or a fixed fallback when the platform returns null or an empty string. It
     * is passed to netComm.Connect.
     */
    private String simColumn = "";
    /**
     * The card service uses serverPort, and parseCardData opens the photo channel on serverPort +
     * 2.
     */
    private String serverIp;
    private int serverPort;
    /**
     * Static, so all instances share it. Each error case decrements it and retries only while the
     * result is still >= 0. Starting from 2, errors leave 1 and 0 (two retries) and the third
     * error gives up. startReadCard sets 0, so the first error gives up, and setting -1 beforehand
     * also forces no retry.
     */
    private static int retryCount = 0;
    /**
     * Static, so the most recently prepared instance replaces it for all. It is assigned on this
     * thread after start(), so it can still be null right after construction.
     */
    private static Handler workHandler;
    /**
     * Copied into each parsed card's SAMID.
     */
    private String samId = "";// SAMID
    // 读卡信息封装对象
    private IdentityCardZ cardInfo = new IdentityCardZ();

    // 远端连接的回调
    @Override
    public void onResult(byte[] byte_data) {
        // Callback with the remote service's reply to the photo request that parseCardData sends.
        LogHelper.d("SENTER.DEVICE_LOG", "onResult:" + ByteUtils.bytesToHexString(byte_data));
        // A failed reply sets stateRet 5 and posts 1024 zero bytes as the photo, so the photo case
        // still runs. The channel is then released.
        if (!IdentityCardProtocol.isSuccessResponse(byte_data)) {
            stateRet = 5;
            // 模拟一张没有头像的照片
            byte[] byte_headPic = new byte[1024];
            Arrays.fill(byte_headPic, (byte) 0);
            // 发送头像信息
            Message objMsg1 = new Message();
            objMsg1.what = 40000004;
            objMsg1.obj = byte_headPic;
            if (workHandler != null) {
                workHandler.sendMessage(objMsg1);
            }
            // 释放连接资源
            releaseSecureChannel();
            return;
        }
        byte[] byte_headPic = null;
        // Two reply layouts are accepted. If bytes 2 and 3 are 0x01 0x90 the photo starts at
        // offset 8. If bytes 0 and 1 are 0x01 0x90 it starts at 6, so a 1030-byte reply gives 1024
        // photo bytes. With neither layout the posted photo is null.
        if (byte_data[2] == 0x01 && byte_data[3] == (byte) 0x90) {
            byte_headPic = Arrays.copyOfRange(byte_data, 8, byte_data.length);
        } else if (byte_data[0] == 0x01 && byte_data[1] == (byte) 0x90) {
            byte_headPic = Arrays.copyOfRange(byte_data, 6, byte_data.length);
        }
        LogHelper.d("SENTER.DEVICE_LOG", "照片数据:" + ByteUtils.bytesToHexString(byte_headPic));
        Message objMsg1 = new Message();
        objMsg1.what = 40000004;
        objMsg1.obj = byte_headPic;
        workHandler.sendMessage(objMsg1);
        // 释放连接资源
        releaseSecureChannel();
    }

    /**
     * 构造函数,启动蓝牙读卡线程
     *
     * @param handler 返回给uihandler
     * @param context 上下文
     */
    public BlueCardReader(Handler handler, Context context) {
        // Thread name and priority 10 go to HandlerThread. start() runs here, so onLooperPrepared
        // and the creation of workHandler happen asynchronously on the new thread.
        super("BlueTooth Handler", 10);
        listener = handler;
        this.context = context;
        start();
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Every message handled here runs one at a time on this thread. Blocking work, such as the
        // sleeps and the photo decode, delays the messages queued behind it.
        workHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message objMsg;
                switch (msg.what) {
                    // The photo case stores the raw bytes and a Base64 copy, resets stateRet to 0
                    // and sets readDone, which ends the polling loop in waitForResult. The same
                    // array is forwarded to the UI.
                    case 40000004: {
                        byte[] headPic = (byte[]) msg.obj;
                        cardInfo.avatar = headPic;
                        String strHeadPic = Base64.encodeToString(headPic, Base64.DEFAULT);
                        cardInfo.pictureBase64 = strHeadPic;
                        stateRet = 0;
                        readDone = true;
                        Message objMsg1 = new Message();
                        objMsg1.what = 40000004;
                        objMsg1.obj = msg.obj;
                        if (listener != null) {
                            listener.sendMessage(objMsg1);
                        }
                        System.gc();
                        break;
                    }
                    // Copies the parsed card fields into cardInfo. Dates arrive as yyyyMMdd and
                    // are reformatted below.
                    case 30000003: {
                        // 蓝牙读卡信息成功的回调
                        IdentityCard sfzmessage = new IdentityCard();
                        sfzmessage = (IdentityCard) msg.obj;
                        cardInfo.cardNo = sfzmessage.number;
                        cardInfo.name = sfzmessage.name;
                        cardInfo.sex = sfzmessage.sex;
                        cardInfo.ethnicity = sfzmessage.ehtnic;
                        cardInfo.address = sfzmessage.address;
                        cardInfo.authority = sfzmessage.signedBy;
                        cardInfo.originalBytes = sfzmessage.originalBytes;
                        cardInfo.originalString = sfzmessage.originalString;
                        cardInfo.checkcode = sfzmessage.checkcode;
                        cardInfo.picwlt = sfzmessage.picwlt;
                        // 传回uuid，timetag，signstr字段
                        cardInfo.Uuid = sfzmessage.Uuid;
                        cardInfo.TimeTag = sfzmessage.TimeTag;
                        cardInfo.SignStr = sfzmessage.SignStr;
                        cardInfo.enname = sfzmessage.enname;
                        cardInfo.version = sfzmessage.version;
                        cardInfo.type = sfzmessage.type;
                        // With photoMode 0 the photo is decoded right here on the handler thread,
                        // and decodeWltImage posts its photo message behind this one.
                        if (IdentityCardProtocol.photoMode == 0) {
                            LogHelper.d("test", "getImageInfo");
                            decodeWltImage(sfzmessage.picwlt);
                        }
                        // The birthday "19900101" becomes "1990 年 01 月 01 日". A start of
                        // "20150101" and an end of "20350101" give the period
                        // "2015.01.01-2035.01.01". An end date containing 长期 is kept as it is. If
                        // parsing fails, birth stays "" and any date not yet converted keeps its
                        // raw text.
                        String startDate = sfzmessage.startDate;
                        String endDate = sfzmessage.endDate;
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                "yyyy.MM.dd", Locale.getDefault());
                        SimpleDateFormat inputFormat = new SimpleDateFormat(
                                "yyyyMMdd", Locale.getDefault());
                        SimpleDateFormat date = new SimpleDateFormat(
                                "yyyy 年 MM 月 dd 日", Locale.CHINESE);
                        String strBirth = "";
                        try {
                            strBirth = date
                                    .format(inputFormat.parse(sfzmessage.birthday));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        cardInfo.birth = strBirth;
                        try {
                            startDate = simpleDateFormat.format(inputFormat
                                    .parse(sfzmessage.startDate));
                            if (sfzmessage.endDate.contains("长期")) {
                                endDate = sfzmessage.endDate;
                            } else {
                                endDate = simpleDateFormat.format(inputFormat
                                        .parse(sfzmessage.endDate));
                            }
                        } catch (Exception ex) {
                            LogHelper.d("test", ex.toString());
                        }

                        cardInfo.period = startDate + "-" + endDate;
                        // 存放设备SN号
                        cardInfo.dn = sfzmessage.DN;
                        cardInfo.SAMID = sfzmessage.SAMID;
                        objMsg = new Message();
                        objMsg.what = msg.what;
                        objMsg.obj = msg.obj;
                        if (listener != null) {
                            listener.sendMessage(objMsg);
                        }
                        // Card data has been handled, so any retry in progress has succeeded.
                        reconnecting = false;
                        break;
                    }
                    // Read-error path. It sends the short read command to the reader, resets the
                    // read flags and applies the retryCount rule: it either re-runs connectServer
                    // or gives up. Giving up sets stateRet 2, which waitForResult returns, closes
                    // Bluetooth and netComm, and notifies the UI. A null link forces give-up by
                    // setting -1 first.
                    case 10002: {
                        if (link != null) {
                            lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
                        } else {
                            retryCount = -1;
                        }
                        cardReading = false;
                        // 恢复默认值
                        readDone = false;
                        reconnecting = false;
                        SystemClock.sleep(100);
                        retryCount--;
                        LogHelper.d("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + String.valueOf(retryCount));
                        if (retryCount >= 0) {
                            reconnecting = true;
                            connectServer();
                        } else {
                            // 恢复默认值
                            readDone = false;
                            stateRet = 2;
                            closeBluetooth();
                            // 关闭网络连接
                            if (netComm != null) {
                                netComm.Close();
                            }
                            netComm = null;
                            if (listener != null) {
                                listener.sendEmptyMessage(90000009);
                            }
                            reconnecting = false;
                        }
                        break;
                    }
                    // This follows the same retry rule for a failed server connect. Giving up sets
                    // state -1 and reports 90000001. netComm is closed and nulled here.
                    case 90000001: {
                        cardReading = false;
                        // 恢复默认值
                        readDone = false;
                        retryCount--;
                        SystemClock.sleep(100);
                        LogHelper.d("SENTER.STAGE_LOG",
                                "读卡出现错误重试！SERVER_CANNOT_CONNECT"
                                        + String.valueOf(retryCount));
                        if (retryCount >= 0) {
                            reconnecting = true;
                            connectServer();
                        } else {
                            closeBluetooth();
                            // 恢复默认值
                            readDone = false;
                            stateRet = -1;
                            // 关闭网络连接
                            if (netComm != null) {
                                netComm.Close();
                            }
                            netComm = null;
                            if (listener != null) {
                                listener.sendEmptyMessage(90000001);
                            }
                            reconnecting = false;
                        }
                        break;
                    }
                    // Relays the connected notice from connectServer to the UI.
                    case 10000001: {
                        if (listener != null) {
                            listener.sendEmptyMessage(10000001);
                        }
                        break;
                    }
                    // Terminal error with no retry check. onConnectionEvent and
                    // reportCardDataError set stateRet before posting this. Bluetooth and netComm
                    // are torn down and the UI is told. The retryCount decrement here has no
                    // effect on the outcome.
                    case 90000008: {
                        if (link != null) {
                            lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
                        } else {
                            retryCount = -1;
                        }
                        cardReading = false;
                        readDone = false;
                        reconnecting = false;
                        // 关闭网络连接
                        if (netComm != null) {
                            netComm.Close();
                        }
                        SystemClock.sleep(100);
                        retryCount--;
                        LogHelper.d("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + String.valueOf(retryCount));
                        // 恢复默认值
                        readDone = false;
                        closeBluetooth();
                        netComm = null;
                        if (listener != null) {
                            listener.sendEmptyMessage(90000008);
                        }
                        reconnecting = false;
                        break;
                    }
                    // Forwards the message's Integer payload to the UI unchanged.
                    case 20000002: {
                        objMsg = new Message();
                        objMsg.what = msg.what;
                        objMsg.obj = (Integer) msg.obj;
                        if (listener != null) {
                            listener.sendMessage(objMsg);
                        }
                        break;
                    }
                }
            }
        };
    }

    /**
     * 开启蓝牙读卡
     */
    public String startReadCard() {
        // stateRet -2 marks a read in progress. waitForResult returns early only for 1, 2, -1 or
        // 5, so -2 keeps it waiting.
        readDone = false;
        stateRet = -2;
        // Returns "-1" when openBluetooth has not found a device.
        if (device == null) {
            return "-1";
        }
        mode = 0;
        connectState = 1;
        retryCount = 0;
        reconnecting = false;
        busy = false;
        cardReading = false;
        // These telephony queries need the phone-state permission.
        simColumn = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        if (simColumn == null || simColumn.length() <= 0) {
            simColumn = "8986009615159A606708";
        }
        meid = ((TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE)).getDeviceId();
        LogHelper.d("SENTER.DEVICE_LOG", "MEID: " + meid);
        // connectServer runs on the caller's thread. waitForResult then blocks that thread for up
        // to about 50 s.
        connectServer();
        return waitForResult();
    }

    /**
     * 解析身份证数据
     *
     * @param data
     * @param dataLen
     * @param deviceSN
     */
    public void parseCardData(byte[] data, int dataLen, byte[] deviceSN) {
        // Entry point for the assembled card data and the reader's serial number.
        LogHelper.d("SENTER.DEVICE_LOG", ">" + "1024");
        // The reader gets a select command and the network session is closed before parsing, so
        // this read no longer uses netComm after this point.
        if (link != null) {
            link.write(IdentityCardProtocol.CMD_SELECT_FILE);
        }
        // 关闭网络连接
        if (netComm != null) {
            netComm.Close();
        }
        netComm = null;
        // 组合命令
        byte[] cmd = IdentityCardProtocol.reassembleFrames(IdentityCardProtocol
                .extractPayload(data));
        if (cmd == null || cmd.length < 14) {
            reportCardDataError();
            return;
        }
        int fontLen = ((cmd[10] & 0xFF) << 8) | (cmd[11] & 0xFF);
        int headLen = ((cmd[12] & 0xFF) << 8) | (cmd[13] & 0xFF);
        // Both ranges are checked before copying, so arraycopy never reads past cmd. A bad frame
        // takes the terminal error path instead.
        if (!fits(cmd, 14, fontLen) || !fits(cmd, 14 + fontLen, headLen)) {
            reportCardDataError();
            return;
        }
        byte[] btfont = new byte[fontLen];
        // 文字部分数据
        System.arraycopy(cmd, 14, btfont, 0, btfont.length);
        // 解析身份证
        IdentityCard identityCard = IdentityCardProtocol
                .parseIdentityCard(cmd);
        LogHelper.d("SENTER.DEVICE_LOG", "all:" +
                ByteUtils.bytesToHexString(cmd));
        // 存放设备SN号
        identityCard.DN = ByteUtils.bytesToSpacedHexString(deviceSN);
        identityCard.SAMID = samId;
        identityCard.originalBytes = btfont;
        identityCard.originalString = Base64.encodeToString(btfont,
                Base64.NO_WRAP);
        // 真正身份证图片
        byte[] btrealhead = new byte[headLen];
        System.arraycopy(cmd, 14 + btfont.length, btrealhead, 0,
                btrealhead.length);
        // Photo request for the remote service: four fixed header bytes, the photo length from
        // intToBytes, then the photo bytes.
        byte[] remortresource = ByteUtils.concatBytes(ByteUtils
                .concatBytes(new byte[]{0x02, 0x00, 0x00, (byte) 0x90},
                        ByteUtils.intToBytes(btrealhead.length)), btrealhead);
        byte[] checksum = null;
        // state is the first index after the photo. A signature block needs more than five bytes
        // beyond it, with its marker at state+1..state+5; the byte at state itself is not checked.
        int state = 14 + btfont.length + btrealhead.length;
        // 判断是否有签名字段
        if (cmd.length > state + 5) {
            // 纯签名字段
            if (cmd[state + 1] == (byte) 0xAA && cmd[state + 2] == (byte) 0xAA
                    && cmd[state + 3] == (byte) 0xAA && cmd[state + 4] == (byte) 0xAA
                    && cmd[state + 5] == (byte) 0xAA) {
                // The 0xAA marker carries a fixed 32-byte check code at state+6.
                if (!fits(cmd, state + 6, 32)) {
                    reportCardDataError();
                    return;
                }
                checksum = new byte[32];
                System.arraycopy(cmd, state + 6, checksum, 0, checksum.length);
                LogHelper.d("SENTER.DEVICE_LOG",
                        "checksum:" + ByteUtils.bytesToHexString(checksum));
                identityCard.checkcode = new String(checksum);
                LogHelper.d("SENTER.DEVICE_LOG", new String(checksum));
            } else if (cmd[state + 1] == (byte) 0xBB && cmd[state + 2] == (byte) 0xBB
                    && cmd[state + 3] == (byte) 0xBB && cmd[state + 4] == (byte) 0xBB
                    && cmd[state + 5] == (byte) 0xBB) { // 签名信息
                // The 0xBB marker carries three fields, each with a 2-byte length read by
                // bytesToShort. With lengths 36, 14 and 88, the uuid is at state+8..state+43, the
                // time-tag length at state+44, the time tag at state+46..state+59, the sign length
                // at state+60 and the sign from state+62.
                if (!fits(cmd, state + 6, 2)) {
                    reportCardDataError();
                    return;
                }
                byte[] buid = new byte[2];
                buid[0] = cmd[state + 6];
                buid[1] = cmd[state + 6 + 1];
                int ibuuidlen = ByteUtils.bytesToShort(buid);
                // Also checks that the next 2-byte length fits, so the reads of cmd[u_index] and
                // cmd[u_index + 1] stay in bounds.
                if (!fits(cmd, state + 8, ibuuidlen) || !fits(cmd, state + 8 + ibuuidlen, 2)) {
                    reportCardDataError();
                    return;
                }
                byte[] b_uuid = new byte[ibuuidlen];
                System.arraycopy(cmd, state + 8, b_uuid, 0, b_uuid.length);
                LogHelper.d("SENTER.DEVICE_LOG",
                        "buuid:" + ByteUtils.bytesToHexString(b_uuid));
                LogHelper.d("SENTER.DEVICE_LOG", new String(b_uuid));
                identityCard.Uuid = new String(b_uuid);
                byte[] b_timetag = new byte[2];
                int u_index = state + 8 + b_uuid.length;
                b_timetag[0] = cmd[u_index];
                b_timetag[1] = cmd[u_index + 1];
                int i_timetaglen = ByteUtils.bytesToShort(b_timetag);
                if (!fits(cmd, u_index + 2, i_timetaglen)
                        || !fits(cmd, u_index + 2 + i_timetaglen, 2)) {
                    reportCardDataError();
                    return;
                }
                byte[] btimetag = new byte[i_timetaglen];
                System.arraycopy(cmd, u_index + 2, btimetag, 0, btimetag.length);
                LogHelper.d("SENTER.DEVICE_LOG",
                        "btimetag:" + ByteUtils.bytesToHexString(btimetag));
                LogHelper.d("SENTER.DEVICE_LOG", new String(btimetag));
                identityCard.TimeTag = new String(btimetag);
                byte[] bsignstr = new byte[2];
                u_index = u_index + 2 + btimetag.length;
                bsignstr[0] = cmd[u_index];
                bsignstr[1] = cmd[u_index + 1];
                int i_signstr = ByteUtils.bytesToShort(bsignstr);
                if (!fits(cmd, u_index + 2, i_signstr)) {
                    reportCardDataError();
                    return;
                }
                byte[] btsignstr = new byte[i_signstr];
                System.arraycopy(cmd, u_index + 2, btsignstr, 0, btsignstr.length);
                LogHelper.d("SENTER.DEVICE_LOG",
                        "bsignstr:" + ByteUtils.bytesToHexString(btsignstr));
                LogHelper.d("SENTER.DEVICE_LOG", new String(btsignstr));
                identityCard.SignStr = new String(btsignstr);
            }
        } else {
            // Without a signature block these fields become empty strings rather than staying
            // unset.
            identityCard.checkcode = "";
            identityCard.Uuid = "";
            identityCard.TimeTag = "";
            identityCard.SignStr = "";
        }
        identityCard.picwlt = btrealhead;
        // 从远端获取照片
        if (IdentityCardProtocol.photoMode != 0) {
            secureChannel = new RemoteConnector();
            boolean result = false;
            try {
                result = secureChannel.connect(serverIp, serverPort + 2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!result) {
                stateRet = 5;
                Message objMsg1 = new Message();
                objMsg1.what = 30000003;
                objMsg1.obj = identityCard;
                workHandler.sendMessage(objMsg1);
                return;
            }
            // The callback is set before sending so that the reply reaches onResult.
            secureChannel.setCallback(this);
            secureChannel.send(remortresource);
        }
        // 发送读卡信息
        Message objMsg1 = new Message();
        objMsg1.what = 30000003;
        objMsg1.obj = identityCard;
        LogHelper.d("SENTER.DEVICE_LOG", "send READ_CARD_SUCCESS:");
        // The card data is posted after the photo request is sent. The Bluetooth link is then
        // closed because the frame is complete.
        workHandler.sendMessage(objMsg1);
        closeBluetooth();
    }

    // 网络回调
    public void onConnectionEvent(int iEvent) {
        // Event 2 is terminal: stateRet 1 and retryCount -1 send it to the no-retry teardown. Any
        // other event value takes the read-error path with its retry rule.
        if (iEvent == 2) {
            stateRet = 1;
            retryCount = -1;
            workHandler.sendEmptyMessage(90000008);
        } else {
            workHandler.sendEmptyMessage(10002);
        }
    }

    // 解码照片
    private void decodeWltImage(byte[] picwlt) {
        // Writes the raw photo to the app-private file image.wlt and has the native decoder
        // produce image.bmp. After a 1 s wait it converts the bitmap to JPEG bytes and posts them
        // as the photo. A result <= 0 or any exception sets stateRet 5 and posts a 1024-byte zero
        // placeholder. Both temporary files are deleted after a decode attempt that completes
        // without an exception.
        LogHelper.d("SENTER.DEVICE_LOG", "send getImageInfo: data len="
                + picwlt.length + ByteUtils.bytesToHexString(picwlt));
        if (picwlt == null && picwlt.length < 1024) {
            return;
        }
        File input_file = context.getFileStreamPath("image.wlt");
        File output_file = context.getFileStreamPath("image.bmp");
        String strwlt = input_file.getAbsolutePath();
        String strbmp = output_file.getAbsolutePath();
        FileOutputStream outputStream = null;
        DecodeWlt decodeWlt = new DecodeWlt();
        try {
            outputStream = new FileOutputStream(
                    strwlt);
            outputStream.write(picwlt);
            outputStream.close();
            int iResult;
            // Wlt2Bmp returns an int, and only positive values count as success.
            iResult = decodeWlt.Wlt2Bmp(strwlt, strbmp);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (iResult > 0) {
                // 发送照片信息
                Message objMsg1 = new Message();
                objMsg1.what = 40000004;
                // 转换为图片数据
                byte[] data = IdentityCardProtocol.bitmapToJpeg(BitmapFactory
                        .decodeFile(strbmp));
                objMsg1.obj = data;
                workHandler.sendMessage(objMsg1);
            } else {
                stateRet = 5;
                // 模拟一张没有头像的照片
                workHandler.obtainMessage(40000004, new byte[1024]).sendToTarget();
            }
            // 删除文件
            File file = new File(strwlt);
            if (file.isFile() && file.exists()) {
                if (file.delete()) {
                    LogHelper.d("SENTER.DEVICE_LOG", "删除成功");
                } else {
                    LogHelper.d("SENTER.DEVICE_LOG", "删除失败");
                }
            }
            File file1 = new File(strbmp);
            if (file1.isFile() && file1.exists()) {
                if (file1.delete()) {
                    LogHelper.d("SENTER.DEVICE_LOG", "删除成功photo");
                } else {
                    LogHelper.d("SENTER.DEVICE_LOG", "删除失败");
                }
            }
        } catch (Exception ex) {
            stateRet = 5;
            // 模拟一张没有头像的照片
            byte[] btHeadPic = new byte[1024];
            Arrays.fill(btHeadPic, (byte) 0);
            // 发送头像信息
            Message objMsg1 = new Message();
            objMsg1.what = 40000004;
            objMsg1.obj = btHeadPic;
            if (workHandler != null) {
                workHandler.sendMessage(objMsg1);
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Result codes returned as strings: "1" after network event 2, "2" after an error give-up or a
     * bad frame, "-1" when server retries are exhausted, "5" after a photo failure, "3" on timeout
     * and "4" on a JSON error. Otherwise it returns the card as JSON.
     */
    public String waitForResult() {
        int count = 0;
        while (!readDone) {
            SystemClock.sleep(250);
            // Checked every 250 ms, so a failure state ends the wait within about a quarter
            // second.
            if (stateRet == 1 || stateRet == 2 || stateRet == -1
                    || stateRet == 5) {
                LogHelper.d("SENTER.DEVICE_LOG",
                        String.format("网络超时iStateRet = %d", stateRet));
                return String.format("%d", stateRet);
            }
            count += 1;
            // 200 polls of 250 ms is about 50 s. The timeout posts the read-error message, so the
            // handler may still retry or tear down after this method returns "3".
            if (count > 200) {// 50s
                LogHelper.d("SENTER.DEVICE_LOG", String.format("网络超时 > 200"));
                workHandler.sendEmptyMessage(10002);
                return String.format("%d", 3);
            }
        }
        LogHelper.d("SENTER.STAGE_LOG", " iStateRet: " + stateRet);
        // A photo arrived, but the state is not clean, so the error path is queued and the state
        // code is returned.
        if (stateRet != 0) {
            LogHelper.d("SENTER.DEVICE_LOG",
                    String.format("网络超时iStateRet = %d", stateRet));
            // 关闭蓝牙连接
            workHandler.sendEmptyMessage(10002);
            return String.format("%d", stateRet);
        }
        JSONObject json = new JSONObject();
        try {
            // 地址
            json.put("address", cardInfo.address);
            // 头像
            JSONArray aarrayts = new JSONArray();
            // Byte arrays go into JSONArray as widened ints, so values range from -128 to 127;
            // 0xFF appears as -1.
            int length = cardInfo.avatar.length;
            for (int j = 0; j < length; j++) {
                aarrayts.put(cardInfo.avatar[j]);
            }
            json.put("avatar", aarrayts);
            // 出生
            json.put("birth", cardInfo.birth.trim());
            // 身份证号码
            json.put("cardNo", cardInfo.cardNo.trim());

            // 设备SN号
            json.put("dn", cardInfo.dn.trim());
            // 民族
            json.put("ethnicity", cardInfo.ethnicity.trim());
            // 姓名
            json.put("name", cardInfo.name.trim());
            // 有效期
            json.put("period", cardInfo.period.trim());
            json.put("SAMID", cardInfo.SAMID);
            // 性别
            json.put("sex", cardInfo.sex.trim());
            // 签证机关
            json.put("authority", cardInfo.authority.trim());
            // 身份证b64照片
            json.put("pictureBase64", cardInfo.pictureBase64);
            // 英文名
            // 可能会有空值 如果为null 把null传回去
            if (cardInfo.enname != null) {
                json.put("enname", cardInfo.enname.trim());
                // 版本号
                json.put("version", cardInfo.version.trim());
                // 证件类型标识
                json.put("type", cardInfo.type.trim());
            } else {
                // In org.json, put with a null value removes the key, so these three keys are
                // missing from the output when enname is null.
                json.put("enname", cardInfo.enname);
                // 版本号
                json.put("version", cardInfo.version);
                // 证件类型标识
                json.put("type", cardInfo.type);
            }
            JSONArray JsonArray_oar = new JSONArray();
            if (cardInfo.originalBytes != null) {
                int length_oar = cardInfo.originalBytes.length;
                for (int j = 0; j < length_oar; j++) {
                    JsonArray_oar.put(cardInfo.originalBytes[j]);
                }
            }

            json.put("originalBytes", JsonArray_oar);
            json.put("originalString", cardInfo.originalString);
            json.put("checkcode", cardInfo.checkcode);
            json.put("Uuid", cardInfo.Uuid);
            json.put("TimeTag", cardInfo.TimeTag);
            json.put("SignStr", cardInfo.SignStr);
            JSONArray JsonArray_wlt = new JSONArray();
            if (cardInfo.picwlt != null) {
                // 判断是否拥有照片wlt
                int length_wlt = cardInfo.picwlt.length;
                for (int j = 0; j < length_wlt; j++) {
                    JsonArray_wlt.put(cardInfo.picwlt[j]);
                }
            }
            json.put("picwlt", JsonArray_wlt);

            // On the success branch the UI is told that the result is ready; the caller receives
            // the JSON string itself.
            jsonResult = json.toString();
            // 判断是否为空值或者null值
            if (jsonResult == null || !(jsonResult.length() >= 2)) {
                if (listener != null) {
                    listener.sendEmptyMessage(90000009);
                }
            } else {
                if (listener != null) {
                    listener
                            .sendEmptyMessage(30000003);
                }
            }
        } catch (JSONException e) {
            LogHelper.d("SENTER.STAGE_LOG", jsonResult);
            return "4";
        }
        return jsonResult;
    }

    /**
     * 获取蓝牙串口字符串
     */
    public String getSerialSuffix() {
        // Returns the text after the first underscore. If there is none, it returns the text after
        // the first space. If there is neither, both lookups give -1 + 1 = 0 and the whole string
        // comes back. "ABC_710B" gives "710B", "ABC 12" gives "12", "ABC" gives "ABC", and an
        // empty string gives "".
        String strReturn = "";
        if (serialInfo.length() > 0) {
            int nPos1 = serialInfo.indexOf("_") + 1;
            // 没有下划线时按空格分隔
            if (nPos1 <= 0) {
                nPos1 = serialInfo.indexOf(" ") + 1;
            }
            if (nPos1 >= 0) {
                strReturn = serialInfo.substring(nPos1, serialInfo.length());
                return strReturn;
            }
        }
        return strReturn;
    }

    /**
     * 连接服务器
     */
    private synchronized void connectServer() {
        // Synchronized because startReadCard calls it on the caller's thread and the retry cases
        // call it on the handler thread. serialInfo is cleared first so a failed attempt leaves it
        // empty.
        serialInfo = "";
        try {
            LogHelper.d("SENTER.DEVICE_LOG", "MEID: " + meid);
            LogHelper.d("SENTER.DEVICE_LOG", "ICCID: " + simColumn);
            LogHelper.d("SENTER.DEVICE_LOG", "strKeyNM: " + strKeyNM);
            lastResult = 0xf8;
            lastResult = link.write(IdentityCardProtocol.CMD_SELECT_FILE_2);
            // A failed write or a no-card reply returns without posting anything, so the read ends
            // only when waitForResult times out.
            if (lastResult == 0xf8) {
                return;
            }
            byte[] btSerial = IdentityCardProtocol.readResponse(link);
            if (IdentityCardProtocol.isNoCardResponse(btSerial)) {
                return;
            }
            LogHelper.d("SENTER.DEVICE_LOG",
                    "getblueserial:" + ByteUtils.bytesToHexString(btSerial));
            serialInfo = new String(btSerial).toUpperCase();
            LogHelper.d("SENTER.DEVICE_LOG", "getblueserial:" + serialInfo);
            // The reader's uppercased serial string selects the static readLength and dumpEnabled
            // in IdentityCardProtocol. The same settings therefore apply to every later exchange,
            // and dumpEnabled is also passed to Connect.
            if (serialInfo.contains("710__") || serialInfo.contains("710_B")
                    || serialInfo.contains("710B_") || serialInfo.contains("710A_")
                    || serialInfo.contains("710_A") || serialInfo.contains("710 B")
                    || serialInfo.contains("710B ")) {
                IdentityCardProtocol.readLength = 80;
                IdentityCardProtocol.dumpEnabled = false;
            } else if (serialInfo.contains("710BM")) {
                // 蓝牙超时时间设置
                IdentityCardProtocol.readLength = 250;
                IdentityCardProtocol.dumpEnabled = false;
            } else {
                IdentityCardProtocol.readLength = 250;
                IdentityCardProtocol.dumpEnabled = true;
            }

            // The first two bytes hold a length that counts from the start of the buffer. With 18,
            // bytes 2..17 (16 bytes) are kept, then re-prefixed with shortToBytes(16).
            byte[] lendata = new byte[2];
            lendata[0] = btSerial[0];
            lendata[1] = btSerial[1];
            int len = ByteUtils.bytesToShort(lendata);
            // 截取需要的字段用于传递
            btSerial = Arrays.copyOfRange(btSerial, 2, len);
            // 前置长度
            btSerial = ByteUtils.concatBytes(ByteUtils.shortToBytes(btSerial.length), btSerial);
            // 连接服务器
            boolean bOpen = netComm.Connect(serverIp, serverPort, meid, simColumn,
                    strKeyNM, btSerial, IdentityCardProtocol.dumpEnabled);
            // A refused connect, and any exception below (including a null link or netComm, or a
            // bad length), sends the reader its short read command and takes the retry path for
            // server failures.
            if (!bOpen) {
                if (link != null) {
                    lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
                }
                workHandler.sendEmptyMessage(90000001);
                return;
            }
            LogHelper.d("SENTER.DEVICE_LOG", "服务器连接成功！" + serverIp + ":" + serverPort);
            // The connected notice goes to the UI only on the first attempt, not on retries.
            if (!reconnecting && listener != null)
                listener.sendEmptyMessage(10000001);
        } catch (Exception ex) {
            LogHelper.d("SENTER.DEVICE_LOG", "服务器连接失败: " + serverIp + ":" + serverPort);
            if (link != null) {
                lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
            }
            workHandler.sendEmptyMessage(90000001);
        }
    }

    /**
     * 打开蓝牙
     *
     * @param strAddress
     */
    public boolean openBluetooth(String strAddress) {
        // photoMode is static and global: API level 23 and above use the remote photo service,
        // older levels the local decoder.
        if (Build.VERSION.SDK_INT >= 23) {
            IdentityCardProtocol.photoMode = 1;
        } else {
            IdentityCardProtocol.photoMode = 0;
        }
        // 获取蓝牙适配器
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, and getRemoteDevice throws
        // IllegalArgumentException for a malformed address; neither case is caught here.
        device = mBluetoothAdapter.getRemoteDevice(strAddress);
        if (device == null) {
            return false;
        }
        address = strAddress;
        link = new BluetoothCardReader(device, listener);
        boolean bOpen = link.open();
        // netComm is built only when null, so after a reopen it keeps the link it was created with
        // until a teardown path nulls it.
        if (netComm == null) {
            netComm = new bluenetcomm(link, this, workHandler);
            netComm.setJNIEnv();
        }
        // The UI gets message 112 on success or 113 on failure, each carrying the device name.
        if (bOpen) {
            lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
            LogHelper.d("SENTER.NFC_CARD_LOG", "open blue ok2");
            if (listener != null) {
                listener.obtainMessage(112,
                        device.getName()).sendToTarget();
            }
        } else {
            LogHelper.d("SENTER.NFC_CARD_LOG", "open blue failed");
            if (listener != null) {
                listener.obtainMessage(113,
                        device.getName()).sendToTarget();
            }
        }
        return bOpen;
    }

    /**
     * 关闭蓝牙
     */
    public boolean closeBluetooth() {
        // Returns false without a device. Otherwise the result is link.close, or false when there
        // is no link. The link is nulled in every case, so later writes count as failures until
        // openBluetooth runs again. The UI gets message 128 or 129.
        if (device == null) {
            return false;
        }
        boolean bclose = false;
        if (link != null) {
            bclose = link.close();
        }
        if (bclose) {
            LogHelper.d("SENTER.DEVICE_LOG", "blue close成功");
            if (listener != null) {
                listener.obtainMessage(128,
                        device.getName()).sendToTarget();
            }
        } else {
            LogHelper.d("SENTER.DEVICE_LOG", "blue close失败");
            if (listener != null) {
                listener.obtainMessage(
                        129,
                        device.getName()).sendToTarget();
            }
        }
        link = null;
        return bclose;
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

    public void setKeyName(String KeyName) {
        strKeyNM = KeyName;
    }

    /**
     * Runs three probe sequences on the card. It returns 0 when the last check passes, 1 when the
     * second stage's reply does not match, and -1 on any write failure, no-card reply, bad id or
     * last-stage mismatch. Bluetooth is closed on every return.
     */
    public int verifyCard(byte[] id) {
        byte[] ret = null;
        byte[] cmd;
        for (int i = 0; i < IdentityCardProtocol.PROBE_SEQUENCE_A.length; i++) {
            cmd = IdentityCardProtocol.buildCommandFrame(IdentityCardProtocol.PROBE_SEQUENCE_A[i]);
            lastResult = 0xf8;
            if (link != null) {
                lastResult = link.write(cmd);
            }
            if (lastResult == 0xf8) {
                if (link != null) {
                    lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
                }
                closeBluetooth();
                return -1;
            }
            ret = IdentityCardProtocol.readResponse(link);
            if (IdentityCardProtocol.isNoCardResponse(ret)) {
                if (link != null) {
                    lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
                }
                closeBluetooth();
                return -1;
            }
        }
        // The last reply of the first sequence gives the id text. Empty text or text containing
        // "00000000" is rejected.
        String ccid_s = IdentityCardProtocol.decodeCcid(ret);
        String hexStringlen = "";
        int index = ccid_s.indexOf("00000000");
        if (index >= 0 || ccid_s.length() == 0) {
            if (link != null) {
                lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
            }
            closeBluetooth();
            return -1;
        }
        byte[] iccid = new byte[ccid_s.getBytes().length];
        byte[] iccid_ex = ccid_s.getBytes();
        // Copies the id's ASCII bytes into the caller's array, which must be at least that long.
        System.arraycopy(iccid_ex, 0, id, 0, iccid_ex.length);
        LogHelper.d("SENTER.DEVICE_LOG",
                "iccid ascii:" + ByteUtils.bytesToHexString(iccid_ex));
        byte[] iccid_cmd = null;
        for (int i = 0; i < IdentityCardProtocol.PROBE_SEQUENCE_B.length; i++) {
            cmd = IdentityCardProtocol.buildCommandFrame(IdentityCardProtocol.PROBE_SEQUENCE_B[i]);
            lastResult = 0xf8;
            if (link != null) {
                lastResult = link.write(cmd);
            }
            if (lastResult == 0xf8) {
                if (link != null) {
                    lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
                }
                closeBluetooth();
                return -1;
            }
            iccid_cmd = IdentityCardProtocol.readResponse(link);
            if (IdentityCardProtocol.isNoCardResponse(iccid_cmd)) {
                if (link != null) {
                    lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
                }
                closeBluetooth();
                return -1;
            }
        }
        hexStringlen = "";
        // Hex of the reply from index 2 on must be 22 characters (11 bytes): 18 F characters then
        // 9000, compared case-insensitively. For example, nine 0xFF bytes then 0x90 0x00 give
        // "ffffffffffffffffff9000", which passes.
        for (int i = 2; i < iccid_cmd.length; i++) {
            String hexStr = String.format("%02x", iccid_cmd[i]);
            hexStringlen += hexStr;
        }
        if(hexStringlen.length() != 22){
            // On a second-stage mismatch the master file is selected again before closing, and 1
            // is returned rather than -1.
            selectMasterFile();
            closeBluetooth();
            return 1;
        }
        String Fstr = hexStringlen.substring(0, 18);
        String successcode = hexStringlen.substring(18, 22);
        if(!("FFFFFFFFFFFFFFFFFF").equalsIgnoreCase(Fstr)){
            selectMasterFile();
            closeBluetooth();
            return 1;
        }
        if(!("9000").equalsIgnoreCase(successcode)){
            selectMasterFile();
            closeBluetooth();
            return 1;
        }

        byte[] connectcmd = null;
        for (int i = 0; i < IdentityCardProtocol.PROBE_SEQUENCE_C.length; i++) {
            cmd = IdentityCardProtocol.buildCommandFrame(IdentityCardProtocol.PROBE_SEQUENCE_C[i]);
            lastResult = 0xf8;
            if (link != null) {
                lastResult = link.write(cmd);
            }
            if (lastResult == 0xf8) {
                if (link != null) {
                    lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
                }
                closeBluetooth();
                return -1;
            }
            connectcmd = IdentityCardProtocol.readResponse(link);
            if (IdentityCardProtocol.isNoCardResponse(connectcmd)) {
                if (link != null) {
                    lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
                }
                closeBluetooth();
                return -1;
            }
        }
        // The master file is selected after the third sequence and before its reply is checked, so
        // the card is back at the root whatever the outcome.
        selectMasterFile();
        hexStringlen = "";
        for (int i = 2; i < connectcmd.length; i++) {
            String hexStr = String.format("%02x", connectcmd[i]);
            hexStringlen += hexStr;
        }
        if(hexStringlen.length() != 22){
            closeBluetooth();
            return -1;
        }
        Fstr = hexStringlen.substring(0, 18);
        successcode = hexStringlen.substring(18, 22);
        if(!("FFFFFFFFFFFFFFFFFF").equalsIgnoreCase(Fstr)){
            closeBluetooth();
            return -1;
        }
        if(!("9000").equalsIgnoreCase(successcode)){
            closeBluetooth();
            return -1;
        }
        closeBluetooth();
        return 0;
    }

    public boolean writeCardData(String iccid, String phone) {
        // Builds a digit string from "+86"-free phone text, then swaps each character pair.
        // "13812345678" gives "80198613812345678F" and then "0891683118325476F8". An odd length
        // drops the last character because iSize rounds down.
        String strTemp = phone.replace("+86", "");
        strTemp = "801986" + strTemp + "F";
        int iSize = strTemp.length() / 2;
        String strTemp1 = strTemp;
        String s2 = "";
        for (int i = 0; i < iSize; i++) {
            s2 = s2 + strTemp1.substring(1,2) + strTemp1.substring(0,1);
            strTemp1 = strTemp1.substring(2);
        }
        String scriptString;
        // Script format: entries are separated by "!", and each reads "hexcommand,S,,expected".
        // The piece before the first "!" is empty, so the loop starts at 1. An expected value of
        // "9FXX" means the reply hex must start with 9F; any other value must equal the reply hex
        // exactly.
        scriptString = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
                + s2 + "FFFFFFFFFFFF,S,,9000";
        String[] listString = scriptString.split("!"); // 根据!分隔行
        for (int i = 1; i < listString.length; i++) {
            String str2 = listString[i];
            // 分隔出命令语句
            int iPos = str2.indexOf(",,");
            String cmdResult = "";
            if (-1 != iPos) {
                cmdResult = str2.substring(iPos + 2).trim();
            } else {
                LogHelper.error("",
                        "写卡脚本格式解析返回字符错误！");
                closeBluetooth();
                return false;
            }
            // The command is the text before ",,", cut further at its first comma.
            str2 = str2.substring(0, iPos);
            // 分隔出命令
            iPos = str2.indexOf(",");
            if (-1 != iPos) {
                str2 = str2.substring(0, iPos);
            } else {
                LogHelper.error("",
                        "写卡脚本格式解析脚本命令错误！");
                closeBluetooth();
                return false;
            }
            // 发送命令
            int lReadLen = str2.length() / 2;
            byte[] btInput = new byte[lReadLen];
            int lValue = 0;
            // Command text must be even-length hex; otherwise substring or parseInt throws, and
            // nothing here catches it.
            for (int j = 0; j < str2.length(); j += 2) {
                lValue = Integer.parseInt(str2.substring(j, j + 2), 16);
                btInput[j / 2] = (byte) lValue;
            }
            byte[] cmd = IdentityCardProtocol.buildCommandFrame(btInput);
            // 获取返回
            lastResult = 0xf8;
            if (link != null) {
                lastResult = link.write(cmd);
            }
            if (lastResult == 0xf8) {
                if (link != null) {
                    lastResult = link
                            .write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
                }
                closeBluetooth();
                return false;
            }
            byte[] sub_cmd = IdentityCardProtocol.readResponse(link);
            LogHelper.d("SENTER.DEVICE_LOG",
                    "getsendzhiling1:" + ByteUtils.bytesToHexString(sub_cmd));
            if (IdentityCardProtocol.isNoCardResponse(sub_cmd)) {
                if (link != null) {
                    lastResult = link
                            .write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
                }
                closeBluetooth();
                return false;
            }
            String hexStringlen = "";
            // Reply bytes from index 2 on become lowercase hex with no separators.
            for (int z = 2; z < sub_cmd.length; z++) {
                String hexStr = String.format("%02x", sub_cmd[z]);
                hexStringlen += hexStr;
            }
            if ("9FXX".equals(cmdResult)) {
                if (!hexStringlen.toUpperCase().startsWith("9F")) {
                    closeBluetooth();
                    return false;
                }
            } else {
                String strArray[] = hexStringlen.split(" ");
                String strHex = "";
                for (int i1 = 0; i1 < strArray.length; i1++) {
                    strHex = strHex + strArray[i1];
                    strHex = strHex.trim();
                }
                if (!strHex.equals(cmdResult)) {
                    closeBluetooth();
                    return false;
                }
            }
        }
        // 写IMSI
        String imsiDigits = "809" + iccid;
        String swapped = "";
        for (int j = 0; j < imsiDigits.length(); j += 2) {
            String pair = imsiDigits.substring(j, j + 2);
            String high = pair.substring(0, 1);
            String low = pair.substring(1, 2);
            swapped = swapped + low + high;
        }
        String scriptimsi = "A0F4000012" + swapped + swapped;
        LogHelper.d("SENTER.DEVICE_LOG", "IMSI String:" + scriptimsi);
        int lReadLen = scriptimsi.length() / 2;
        byte[] btInput = new byte[lReadLen];
        int lValue = 0;
        int input = 0;
        for (int j = 0; j < scriptimsi.length(); j += 2) {
            lValue = Integer.parseInt(scriptimsi.substring(j, j + 2), 16);
            btInput[input] = (byte) lValue;
            input++;
        }
        // 发送命令
        byte[] cmd1 = IdentityCardProtocol.buildCommandFrame(btInput);
        // 获取返回
        lastResult = 0xf8;
        if (link != null) {
            lastResult = link.write(cmd1);
        }
        if (lastResult == 0xf8) {
            if (link != null) {
                lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
            }
            closeBluetooth();
            return false;
        }
        byte[] sub_cmd1 = IdentityCardProtocol.readResponse(link);
        if (IdentityCardProtocol.isNoCardResponse(sub_cmd1)) {
            if (link != null) {
                lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
            }
            closeBluetooth();
            return false;
        }
        String hexStringlen1 = "";
        for (int z = 2; z < sub_cmd1.length; z++) {
            String hexStr = String.format("%02x", sub_cmd1[z]);
            hexStringlen1 += hexStr;
        }
        String strHex = hexStringlen1;
        // Only an exact "9000" reply counts as success.
        if (!strHex.equals("9000")) {
            closeBluetooth();
            return false;
        }
        closeBluetooth();
        return true;
    }

    public boolean sendTestCommand() {
        // Sends a fixed frame directly, without buildCommandFrame. It returns true whenever the
        // write does not report 0xf8, whatever the reply holds.
        byte[] btInput = new byte[]{(byte) 0x12, (byte) 0x00, (byte) 0xAA,
                (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, (byte) 0x00,
                (byte) 0x0B, (byte) 0x06, (byte) 0x00, (byte) 0xFF, (byte) 0xF2,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        // 获取返回
        lastResult = 0xf8;
        if (link != null) {
            lastResult = link.write(btInput);
        }
        if (lastResult == 0xf8) {
            if (link != null) {
                lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
            }
            closeBluetooth();
            return false;
        }
        byte[] cmd = IdentityCardProtocol.readResponse(link);
        LogHelper.d("SENTER.DEVICE_LOG", "get:" + ByteUtils.bytesToHexString(cmd));
        return true;
    }

    public String sendHexCommand(String mesage) {
        byte[] btInput = null;
        // Parses even-length hex into bytes ("1A2B" gives 0x1A 0x2B), frames it and returns the
        // reply from index 2 as lowercase hex. A reply of x, y, 0x90, 0x00 gives "9000". It
        // returns null after a failed write or a no-card reply, and both of those cases close
        // Bluetooth.
        int lReadLen = mesage.length() / 2;
        btInput = new byte[lReadLen];
        int lValue = 0;
        int input = 0;
        for (int j = 0; j < mesage.length(); j += 2) {
            lValue = Integer.parseInt(mesage.substring(j, j + 2), 16);
            btInput[input] = (byte) lValue;
            input++;
        }
        byte[] cmd = IdentityCardProtocol.buildCommandFrame(btInput);
        LogHelper.d("SENTER.DEVICE_LOG", "send:" + ByteUtils.bytesToHexString(cmd));
        // 获取返回
        lastResult = 0xf8;
        if (link != null) {
            lastResult = link.write(cmd);
        }
        if (lastResult == 0xf8) {
            if (link != null) {
                lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
            }
            closeBluetooth();
            return null;
        }
        byte[] cmd1 = IdentityCardProtocol.readResponse(link);
        LogHelper.d("SENTER.DEVICE_LOG", "get:" + ByteUtils.bytesToHexString(cmd1));
        if (IdentityCardProtocol.isNoCardResponse(cmd1)) {
            if (link != null) {
                lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
            }
            closeBluetooth();
            return null;
        }

        String hexStringlen1 = "";
        for (int z = 2; z < cmd1.length; z++) {
            String hexStr = String.format("%02x", cmd1[z]);
            hexStringlen1 += hexStr;
        }
        return hexStringlen1;
    }

    /**
     * 选择主目录
     * */
    private int selectMasterFile() {
        // Returns 0 on success or -1 after a failed write or no-card reply, and closes Bluetooth
        // on failure. verifyCard ignores the return value.
        byte[] cmd = IdentityCardProtocol.buildCommandFrame(IdentityCardProtocol.PROBE_START);
        // 获取返回
        lastResult = 0xf8;
        if (link != null) {
            lastResult = link.write(cmd);
        }
        if (lastResult == 0xf8) {
            if (link != null) {
                lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
            }
            closeBluetooth();
            return -1;
        }
        byte[] sub_cmd1 = IdentityCardProtocol.readResponse(link);
        LogHelper.d("SENTER.DEVICE_LOG", "getsendroot:" + ByteUtils.bytesToHexString(sub_cmd1));
        if (IdentityCardProtocol.isNoCardResponse(sub_cmd1)) {
            if (link != null) {
                lastResult = link.write(IdentityCardProtocol.CMD_READ_FILE_SHORT);
            }
            closeBluetooth();
            return -1;
        }
        return 0;
    }

    // 判断数据区间是否在缓冲区内
    private static boolean fits(byte[] buf, int offset, int length) {
        // Written as offset <= length of buf minus length so that offset + length cannot overflow.
        // With a 100-byte buffer, offset 90 and length 10 pass, while length 11 fails. A negative
        // length from a 2-byte field is rejected.
        return offset >= 0 && length >= 0 && offset <= buf.length - length;
    }

    // 身份证数据格式错误
    private void reportCardDataError() {
        // Uses stateRet 2 so waitForResult returns "2", and retryCount -1 so the terminal case
        // does not retry.
        stateRet = 2;
        retryCount = -1;
        if (workHandler != null) {
            workHandler.sendEmptyMessage(90000008);
        }
    }

    // 释放资源
    private void releaseSecureChannel() {
        // A close failure is only printed, and the field is nulled in every case.
        try {
            secureChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        secureChannel = null;
    }
}
