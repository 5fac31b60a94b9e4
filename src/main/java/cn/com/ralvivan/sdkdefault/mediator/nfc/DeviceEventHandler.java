/*
 * Runs on a given Looper and turns read events for one OTGCardReader into state on that reader and
 * messages for its uiHandler. On success it fills reader.cardInfo from the IdentityCard and marks
 * the read done once the photo arrives. On failure it either retries by reconnecting to the server
 * while the static OTGCardReader.errorCode stays at zero or above, or gives up, closes the network
 * resources and reports the failure. Every sleep blocks the Looper's thread, so no other message
 * is handled in the meantime.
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

final class DeviceEventHandler
        extends Handler {
    /**
     * The reader whose fields this handler writes; it is set once in the constructor.
     */
    private OTGCardReader reader;

    DeviceEventHandler(OTGCardReader paramSession, Looper paramLooper) {
        super(paramLooper);
        this.reader = paramSession;
    }

    public final void handleMessage(Message paramMessage) {
        switch (paramMessage.what) {
            default:
                return;
            // Card error: waits a second, then spends one unit of the shared retry budget.
            // Example: errorCode 1 on entry becomes 0 and the read is retried; the next failure
            // makes it -1 and the read is reported as failed.
            case 10002:
                SystemClock.sleep(1000L);
                this.reader.retryCount = 1;
                SenterLog.error("VENDOR.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + OTGCardReader.errorCode);
                OTGCardReader.errorCode -= 1;
                if (this.reader.session != null) {
                    SenterLog.error("VENDOR.STAGE_LOG", "C2D_OTGFaild");
                    // With a USB session, sends SAM_FRAME_4145 to the reader before any retry;
                    // without one, errorCode is forced to -1, so no retry can follow.
                    this.reader.session.transceive(IdentityCardProtocol.SAM_FRAME_4145);
                } else {
                    OTGCardReader.errorCode = -1;
                }
                SystemClock.sleep(100L);
                // 还有重试次数则重新读卡
                if (OTGCardReader.errorCode >= 0) {
                    SenterLog.error("VENDOR.STAGE_LOG", "3333333333333333");
                    SenterLog.error("VENDOR.STAGE_LOG", "4444444444444444444");
                    // reconnecting stays true through the retry until success or final failure
                    // clears it.
                    this.reader.reconnecting = true;
                    this.reader.connectServer();
                    return;
                }
                this.reader.cardReadDone = false;
                // readState 2 marks a card failure here; the photo step sets 0 and a server
                // failure sets -1.
                this.reader.readState = 2;
                if (this.reader.uiHandler != null) {
                    this.reader.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
                }
                // Network resources are released before netComm is closed, and reconnecting is
                // cleared last.
                this.reader.closeNetResource();
                this.reader.netComm.Close();
                this.reader.reconnecting = false;
                return;
            case ConsantHelper.READ_CARD_START:
                if (this.reader.uiHandler != null) {
                    this.reader.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
                }
                this.reader.onStatus(cn.com.ralvivan.mediator.OTGCardReader.READER_STATUS.READ_START);
                return;
            case ConsantHelper.READ_CARD_PROGRESS:
                // A new Message is built because the incoming one is still in use while it is
                // dispatched, and sending it again would throw; the other forwarding cases do the
                // same.
                Message localMessage = new Message();
                localMessage.what = paramMessage.what;
                // The progress value must be an Integer; any other obj throws ClassCastException.
                localMessage.obj = ((Integer) paramMessage.obj).intValue();
                if (this.reader.uiHandler != null) {
                    this.reader.uiHandler.sendMessage(localMessage);
                    return;
                }
                break;
            case ConsantHelper.READ_CARD_SUCCESS:
                Object localObject = new IdentityCard();
                localObject = (IdentityCard) paramMessage.obj;
                // Copies the card fields one by one into cardInfo, renaming some on the way:
                // number to cardNo, ehtnic to ethnicity, signedBy to authority.
                this.reader.cardInfo.cardNo = ((IdentityCard) localObject).number;
                this.reader.cardInfo.name = ((IdentityCard) localObject).name;
                this.reader.cardInfo.sex = ((IdentityCard) localObject).sex;
                this.reader.cardInfo.ethnicity = ((IdentityCard) localObject).ehtnic;
                this.reader.cardInfo.address = ((IdentityCard) localObject).address;
                this.reader.cardInfo.authority = ((IdentityCard) localObject).signedBy;
                this.reader.cardInfo.originalBytes = ((IdentityCard) localObject).originalBytes;
                this.reader.cardInfo.originalString = ((IdentityCard) localObject).originalString;
                this.reader.cardInfo.checkcode = ((IdentityCard) localObject).checkcode;
                this.reader.cardInfo.picwlt = ((IdentityCard) localObject).picwlt;
                this.reader.cardInfo.Uuid = ((IdentityCard) localObject).Uuid;
                this.reader.cardInfo.TimeTag = ((IdentityCard) localObject).TimeTag;
                this.reader.cardInfo.SignStr = ((IdentityCard) localObject).SignStr;
                this.reader.cardInfo.enname = ((IdentityCard) localObject).enname;
                this.reader.cardInfo.version = ((IdentityCard) localObject).version;
                this.reader.cardInfo.type = ((IdentityCard) localObject).type;
                this.reader.cardInfo.UID = ((IdentityCard) localObject).UID;
                this.reader.cardInfo.passnumber = ((IdentityCard) localObject).passnumber;
                this.reader.cardInfo.numberofissue = ((IdentityCard) localObject).numberofissue;
                // The raw start and end dates are kept so that period falls back to them if
                // formatting throws below.
                Object localObject1 = ((IdentityCard) localObject).startDate;
                Object localObject2 = ((IdentityCard) localObject).endDate;
                localObject = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                Object localObject3 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
                Object localObject4 = "";
                try {
                    // Birthday goes from yyyyMMdd to the Chinese form, so 19900102 becomes 1990 年
                    // 01 月 02 日; on a parse error birth stays the empty string.
                    localObject4 = localSimpleDateFormat.format(((SimpleDateFormat) localObject3).parse(((IdentityCard) paramMessage.obj).birthday));
                } catch (ParseException localParseException) {
                    localParseException.printStackTrace();
                }
                this.reader.cardInfo.birth = ((String) localObject4);
                try {
                    // Start and end go from yyyyMMdd to yyyy.MM.dd, for example 20200101 to
                    // 2020.01.01; an end date containing 长期 is kept as given.
                    localObject1 = ((SimpleDateFormat) localObject).format(((SimpleDateFormat) localObject3).parse(((IdentityCard) paramMessage.obj).startDate));
                    if (((IdentityCard) paramMessage.obj).endDate.contains("长期")) {
                        localObject2 = ((IdentityCard) paramMessage.obj).endDate;
                    } else {
                        localObject2 = ((SimpleDateFormat) localObject).format(((SimpleDateFormat) localObject3).parse(((IdentityCard) paramMessage.obj).endDate));
                    }
                } catch (Exception localException1) {
                    // Any failure here, including a null date, is only logged; a start already
                    // formatted stays formatted and the other part keeps its raw value.
                    SenterLog.error("test", localException1.toString());
                }
                // Joined with a dash, for example 2020.01.01-2040.01.01.
                this.reader.cardInfo.period = ((String) localObject1 + "-" + (String) localObject2);
                this.reader.cardInfo.dn = ((IdentityCard) paramMessage.obj).DN;
                this.reader.cardInfo.SAMID = ((IdentityCard) paramMessage.obj).SAMID;
                localObject1 = new Message();
                ((Message) localObject1).what = paramMessage.what;
                ((Message) localObject1).obj = paramMessage.obj;
                // The app receives the card now, but cardReadDone is left as it is until the photo
                // message arrives.
                if (this.reader.uiHandler != null) {
                    this.reader.uiHandler.sendMessage((Message) localObject1);
                }
                this.reader.reconnecting = false;
                System.gc();
                return;
            case ConsantHelper.READ_PHOTO_SUCESS:
                this.reader.cardInfo.avatar = ((byte[]) paramMessage.obj);
                // Base64 flag 0 is DEFAULT, which wraps long output into lines, so pictureBase64
                // may contain newlines.
                this.reader.cardInfo.pictureBase64 = Base64.encodeToString(this.reader.cardInfo.avatar, 0);
                // Only the photo step marks the read complete, with readState 0 and cardReadDone
                // true.
                this.reader.readState = 0;
                this.reader.cardReadDone = true;
                Message localAvatarMessage = new Message();
                localAvatarMessage.what = ConsantHelper.READ_PHOTO_SUCESS;
                localAvatarMessage.obj = ((byte[]) paramMessage.obj);
                if (this.reader.uiHandler != null) {
                    this.reader.uiHandler.sendMessage(localAvatarMessage);
                    return;
                }
                break;
            // Server unreachable: spends one retry like a card error, but waits only 100 ms and
            // sends no SAM frame; while errorCode is still 0 or more, the server is contacted
            // again.
            case ConsantHelper.SERVER_CANNOT_CONNECT:
                SenterLog.error("VENDOR.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT" + OTGCardReader.errorCode);
                OTGCardReader.errorCode -= 1;
                this.reader.retryCount = 1;
                SystemClock.sleep(100L);
                // 还有重试次数则重新读卡
                if (OTGCardReader.errorCode >= 0) {
                    SenterLog.error("VENDOR.STAGE_LOG", "1111111111111");
                    SenterLog.error("VENDOR.STAGE_LOG", "2222222222222222");
                    this.reader.reconnecting = true;
                    this.reader.connectServer();
                    return;
                }
                this.reader.cardReadDone = false;
                // readState -1 marks a server failure, and the app receives SERVER_CANNOT_CONNECT
                // instead of READ_CARD_FAILED.
                this.reader.readState = -1;
                if (this.reader.uiHandler != null) {
                    this.reader.uiHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                }
                this.reader.closeNetResource();
                this.reader.netComm.Close();
                this.reader.reconnecting = false;
                return;
            // Warning: never retries and changes errorCode only when there is no session. It
            // closes netComm first, sends the SAM frame if it can, always reports READ_CARD_FAILED
            // and leaves readState unchanged.
            case ConsantHelper.READ_CARD_WARNING:
                SystemClock.sleep(1000L);
                this.reader.netComm.Close();
                this.reader.retryCount = 1;
                if (this.reader.session != null) {
                    SenterLog.error("VENDOR.STAGE_LOG", "C2D_OTGFaild");
                    this.reader.session.transceive(IdentityCardProtocol.SAM_FRAME_4145);
                } else {
                    OTGCardReader.errorCode = -1;
                }
                this.reader.cardReadDone = false;
                if (this.reader.uiHandler != null) {
                    this.reader.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
                }
                this.reader.closeNetResource();
                this.reader.reconnecting = false;
                return;
        }
    }
}
