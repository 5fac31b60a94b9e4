/*
 * Turns card-reading events into updates of the owning BluetoothHandler and forwards them to its
 * UI handler, running each on the looper given at construction. A successful read copies the
 * IdentityCard into owner.cardInfo and reformats its dates; the photo message then completes the
 * read with resultState 0 and finished set. The SERVER_CANNOT_CONNECT and 10002 failures share the
 * static counter BluetoothHandler.readStatus: each decrements it and, while it stays at or above
 * zero, restarts through startCheckThread with cancelled set; otherwise the device is
 * disconnected, the NFC reader closed and failure reported.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class CardHandler extends Handler {
    private BluetoothHandler owner;

    CardHandler(BluetoothHandler owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    public final void handleMessage(Message msg) {
        switch (msg.what) {
            default:
                return;
            // Forwarded only when a UI handler is set; otherwise the event is dropped.
            case ConsantHelper.READ_CARD_START:
                if (this.owner.uiHandler != null) {
                    this.owner.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
                    return;
                }
                return;
            case ConsantHelper.READ_CARD_PROGRESS:
                // A fresh Message is needed because msg is still marked in use during dispatch and
                // sending it again would fail; obj must be a non-null Integer or the unboxing
                // throws.
                Message msg0 = new Message();
                msg0.what = msg.what;
                msg0.obj =  ((Integer) msg.obj).intValue();
                if (this.owner.uiHandler != null) {
                    this.owner.uiHandler.sendMessage(msg0);
                    return;
                }
                return;
            case ConsantHelper.READ_CARD_SUCCESS:
                IdentityCard cs = new IdentityCard();
                // obj must be an IdentityCard; its fields are copied one by one, so cardInfo
                // fields not listed here keep their earlier values.
                cs = (IdentityCard) msg.obj;
                this.owner.cardInfo.cardNo = cs.number;
                this.owner.cardInfo.name = cs.name;
                this.owner.cardInfo.sex = cs.sex;
                this.owner.cardInfo.ethnicity = cs.ehtnic;
                this.owner.cardInfo.address = cs.address;
                this.owner.cardInfo.authority = cs.signedBy;
                this.owner.cardInfo.originalBytes = cs.originalBytes;
                this.owner.cardInfo.originalString = cs.originalString;
                this.owner.cardInfo.checkcode = cs.checkcode;
                this.owner.cardInfo.picwlt = cs.picwlt;
                this.owner.cardInfo.Uuid = cs.Uuid;
                this.owner.cardInfo.TimeTag = cs.TimeTag;
                this.owner.cardInfo.SignStr = cs.SignStr;
                this.owner.cardInfo.UID = cs.UID;
                this.owner.cardInfo.enname = cs.enname;
                this.owner.cardInfo.version = cs.version;
                this.owner.cardInfo.type = cs.type;
                this.owner.cardInfo.passnumber = cs.passnumber;
                this.owner.cardInfo.numberofissue = cs.numberofissue;
                String beginDate = cs.startDate;
                String endDate = cs.endDate;
                // Raw dates are yyyyMMdd: birthday 19900102 becomes 1990 年 01 月 02 日, and start
                // 20150101 with end 20350101 gives the period 2015.01.01-2035.01.01.
                SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                SimpleDateFormat srcDf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat bfDf = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
                String bfDate = "";
                // An unparsable birthday leaves birth as the empty string.
                try {
                    bfDate = bfDf.format(srcDf.parse(cs.birthday));
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
                this.owner.cardInfo.birth = bfDate;
                // If a parse here fails, values not yet reformatted keep their raw text, e.g. a
                // bad end date yields 2015.01.01- followed by the raw end text.
                try {
                    beginDate = df.format(srcDf.parse(cs.startDate));
                    // An end date containing 长期 is not a date and is kept verbatim.
                    if (cs.endDate.contains("长期")) {
                        endDate = cs.endDate;
                    } else {
                        endDate = df.format(srcDf.parse(cs.endDate));
                    }
                } catch (Exception e) {
                    SenterLog.error("test", e.toString());
                }
                this.owner.cardInfo.period = beginDate + "-" + endDate;
                this.owner.cardInfo.dn = cs.DN;
                this.owner.cardInfo.SAMID = cs.SAMID;

                // The UI receives the same IdentityCard object that was copied into cardInfo.
                Message msg1 = new Message();
                msg1.what = msg.what;
                msg1.obj = msg.obj;
                if (this.owner.uiHandler != null) {
                    this.owner.uiHandler.sendMessage(msg1);
                }
                // Clearing cancelled lets ConnectThread post READ_CARD_START again on the next
                // connection.
                this.owner.cancelled = false;
                return;
            case ConsantHelper.READ_PHOTO_SUCESS:
                // obj must be the photo bytes; Base64 flag 0 is DEFAULT, which inserts line breaks
                // into the encoded text. Only this case sets finished true and resultState 0.
                byte[] buffer = (byte[]) msg.obj;
                this.owner.cardInfo.avatar = buffer;
                this.owner.cardInfo.pictureBase64 = Base64.encodeToString(buffer, 0);
                this.owner.resultState = 0;
                this.owner.finished = true;
                Message msg2 = new Message();
                msg2.what = ConsantHelper.READ_PHOTO_SUCESS;
                msg2.obj = msg.obj;
                if (this.owner.uiHandler != null) {
                    this.owner.uiHandler.sendMessage(msg2);
                }
                System.gc();
                return;
            case ConsantHelper.SERVER_CANNOT_CONNECT:
                // The 100 ms sleep blocks this handler's looper thread. Example: with readStatus 1
                // the first failure leaves 0 and retries, the second leaves -1 and gives up with
                // resultState -1.
                this.owner.started = 0;
                this.owner.finished = false;
                BluetoothHandler.readStatus = BluetoothHandler.readStatus - 1;
                SystemClock.sleep(100);
                SenterLog.error("SENTER.STAGE_LOG", new StringBuilder("读卡出现错误重试！SERVER_CANNOT_CONNECT").append(BluetoothHandler.readStatus).toString());
                if (BluetoothHandler.readStatus >= 0) {
                    // cancelled stays true during the retry so ConnectThread does not post
                    // READ_CARD_START to the UI again.
                    this.owner.cancelled = true;
                    this.owner.startCheckThread();
                    return;
                }
                this.owner.disconnectDevice();
                this.owner.finished = false;
                this.owner.resultState = -1;
                if (this.owner.nfcReader != null) {
                    this.owner.nfcReader.Close();
                }
                if (this.owner.uiHandler != null) {
                    this.owner.uiHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                }
                this.owner.cancelled = false;
                return;
            case ConsantHelper.READ_CARD_WARNING:
                // Tells the device via SAM_FRAME_4145_HEAD when connected; without a connection
                // readStatus is set to -1 and then decremented to -2. This case never retries: it
                // always disconnects and leaves resultState unchanged.
                if (this.owner.connection != null) {
                    this.owner.lastCode = this.owner.connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
                } else {
                    BluetoothHandler.readStatus = -1;
                }
                this.owner.started = 0;
                this.owner.finished = false;
                this.owner.cancelled = false;
                if (this.owner.nfcReader != null) {
                    this.owner.nfcReader.Close();
                }
                SystemClock.sleep(100);
                BluetoothHandler.readStatus = BluetoothHandler.readStatus - 1;
                SenterLog.error("SENTER.STAGE_LOG", new StringBuilder("读卡出现错误重试！CARD_ERROR").append(BluetoothHandler.readStatus).toString());
                this.owner.finished = false;
                this.owner.disconnectDevice();
                this.owner.jsonResult = null;
                if (this.owner.uiHandler != null) {
                    this.owner.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_WARNING);
                }
                this.owner.cancelled = false;
                return;
            // Same reset as the warning case, but it retries while the counter stays at or above
            // zero; with no connection the counter drops to -2, so no retry happens.
            case 10002:
                if (this.owner.connection != null) {
                    this.owner.lastCode = this.owner.connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
                } else {
                    BluetoothHandler.readStatus = -1;
                }
                this.owner.started = 0;
                this.owner.finished = false;
                this.owner.cancelled = false;
                SystemClock.sleep(100);
                BluetoothHandler.readStatus = BluetoothHandler.readStatus - 1;
                SenterLog.error("SENTER.STAGE_LOG", new StringBuilder("读卡出现错误重试！CARD_ERROR").append(BluetoothHandler.readStatus).toString());
                if (BluetoothHandler.readStatus >= 0) {
                    this.owner.cancelled = true;
                    this.owner.startCheckThread();
                    return;
                }
                this.owner.finished = false;
                // resultState 2 marks a card failure, against -1 for the server case, and the UI
                // gets READ_CARD_FAILED rather than this message's code.
                this.owner.resultState = 2;
                this.owner.disconnectDevice();
                if (this.owner.nfcReader != null) {
                    this.owner.nfcReader.Close();
                }
                this.owner.jsonResult = null;
                if (this.owner.uiHandler != null) {
                    this.owner.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
                }
                this.owner.cancelled = false;
                return;
        }
    }
}
