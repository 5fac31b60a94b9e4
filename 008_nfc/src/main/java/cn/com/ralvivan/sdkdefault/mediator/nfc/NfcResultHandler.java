/*
 * Handles the internal messages of one NfcDeviceThread on that thread's looper, so they run one at
 * a time and in order. Connection failures (90000001) and read timeouts (10002) share a retry path
 * that closes the channel and reconnects while the shared retry count allows, and then sets the
 * final status that waitForResult stops on. Card data (30000003) is copied into the owner's
 * cardInfo with its dates reformatted and then passed to photo decoding. The photo message
 * (40000004) marks the read as done. Most events are also forwarded to the SDK handler when one is
 * set.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.com.ralvivan.mediator.NFCardReader$READER_STATUS;
import cn.com.ralvivan.model.IdentityCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class NfcResultHandler extends Handler {

    /**
     * Thread whose fields this handler writes; the waitForResult call blocked in readCard polls
     * the ones set here.
     */
    private NfcDeviceThread owner;

    NfcResultHandler(NfcDeviceThread owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    public final void handleMessage(Message msg) {

        switch (msg.what) {
            // Arrives only on the first successful connect of a read, because connectTcpDevice
            // skips it during retries.
            case 10000001:
                if (owner.handler != null) {
                    owner.handler.sendEmptyMessage(10000001);
                }
                owner.onReaderStatus(NFCardReader$READER_STATUS.READ_START);
                break;

            case 90000001: {
                // retryCount is static and shared with the 10002 case; from 2 it allows two
                // reconnects, and the third failure gives up.
                NfcDeviceThread.retryCount--;
                DeviceLogger.log("SENTER.STAGE_LOG", "SERVER_CANNOT_CONNECT读卡出现错误重试！");
                owner.netComm.Close();
                SystemClock.sleep(100);
                if (NfcDeviceThread.retryCount >= 0) {
                    owner.netComm.setJNIEnv();
                    // connecting true keeps the reconnect from posting 10000001 again; a failed
                    // reconnect comes back here as another 90000001.
                    owner.connecting = true;
                    owner.connectServer();
                } else {
                    if (owner.handler != null) {
                        owner.handler.sendEmptyMessage(90000001);
                    }
                    owner.dispatcher.reset();
                    owner.connecting = false;
                    owner.readDone = false;
                    // -1 is one of the values waitForResult stops on, so the blocked readCard
                    // returns "-1".
                    owner.stateRet = -1;
                }
            }
            break;

            // Same retry logic as 90000001, but when retries run out it forwards 90000009 and sets
            // stateRet 2, which waitForResult returns as "2".
            case 10002: {
                DeviceLogger.log("SENTER.STAGE_LOG", "CARD_ERROR读卡出现错误重试！");
                NfcDeviceThread.retryCount--;
                owner.netComm.Close();
                SystemClock.sleep(100);
                if (NfcDeviceThread.retryCount >= 0) {
                    owner.netComm.setJNIEnv();
                    owner.connecting = true;
                    owner.connectServer();
                } else {
                    if (owner.handler != null) {
                        owner.handler.sendEmptyMessage(90000009);
                    }
                    owner.dispatcher.reset();
                    owner.connecting = false;
                    owner.readDone = false;
                    owner.stateRet = 2;
                }
            }
            break;
            case 30000003: {
                IdentityCard cardData = new IdentityCard();
                // msg.obj is the IdentityCard built by onCardData.
                cardData = (IdentityCard) msg.obj;
                owner.cardInfo.cardNo = cardData.number;
                owner.cardInfo.name = cardData.name;
                owner.cardInfo.sex = cardData.sex;
                owner.cardInfo.ethnicity = cardData.ehtnic;
                owner.cardInfo.address = cardData.address;
                owner.cardInfo.authority = cardData.signedBy;
                owner.cardInfo.originalBytes = cardData.originalBytes;
                owner.cardInfo.originalString = cardData.originalString;
                owner.cardInfo.checkcode = cardData.checkcode;
                owner.cardInfo.picwlt = cardData.picwlt;
                owner.cardInfo.Uuid = cardData.Uuid;
                owner.cardInfo.TimeTag = cardData.TimeTag;
                owner.cardInfo.SignStr = cardData.SignStr;
                String startDate = cardData.startDate;
                String endDate = cardData.endDate;
                SimpleDateFormat yearAndMonthDateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                SimpleDateFormat yearAndMonthDateFormat1 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat yearAndMonthDateFormat2 = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
                String birth = "";
                try {
                    // The birthday is parsed as yyyyMMdd and reformatted with the labelled
                    // pattern, e.g. 19900102 becomes 1990 年 01 月 02 日; a parse failure leaves
                    // birth empty.
                    birth = yearAndMonthDateFormat2.format(yearAndMonthDateFormat1.parse(cardData.birthday));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                owner.cardInfo.birth = birth;
                // Decoding runs synchronously here and, on success, posts 40000004, which is what
                // sets readDone; until then waitForResult keeps polling.
                owner.decodePhoto((byte[]) cardData.picwlt);

                try {
                    // Validity dates go from yyyyMMdd to yyyy.MM.dd, e.g. 20200101 and 20300101
                    // give the period "2020.01.01-2030.01.01". An end date containing the marker
                    // text is kept as it is. If parsing throws, the raw card dates remain, or a
                    // formatted start with a raw end when only the end fails.
                    startDate = yearAndMonthDateFormat.format(yearAndMonthDateFormat1.parse(cardData.startDate));
                    if (cardData.endDate.contains("长期")) {
                        endDate = cardData.endDate;
                    } else {
                        endDate = yearAndMonthDateFormat.format(yearAndMonthDateFormat1.parse(cardData.endDate));
                    }
                } catch (Exception e) {
                    DeviceLogger.log("test", e.toString());
                }
                owner.cardInfo.period = startDate + "-" + endDate;
                owner.cardInfo.dn = cardData.DN;
                owner.cardInfo.SAMID = cardData.SAMID;

                // A new Message is built because a Message that is still being dispatched cannot
                // be sent again.
                Message msgh = new Message();
                msgh.what = msg.what;
                msgh.obj = msg.obj;
                if (owner.handler != null) {
                    owner.handler.sendMessage(msgh);
                }
                // Cleared so that the next read's first connect posts the start message.
                owner.connecting = false;
                System.gc();
            }
            break;
            case 20000002:
                if (owner.handler != null) {
                    Message msgr = new Message();
                    msgr.what = msg.what;
                    // msg.obj must be an Integer; readCard posts 0.
                    msgr.obj = ((Integer) msg.obj).intValue();
                    owner.handler.sendMessage(msgr);
                }
                break;
            case 40000004:

                byte[] photo = (byte[]) msg.obj;
                owner.cardInfo.avatar = photo;
                // The only place readDone becomes true; with stateRet 0, waitForResult then builds
                // and returns the JSON.
                owner.readDone = true;
                owner.stateRet = 0;
                Message msgn = new Message();
                msgn.what = 40000004;
                msgn.obj = (byte[]) msg.obj;
                if (owner.handler != null) {
                    owner.handler.sendMessage(msgn);
                }
                break;
            default:
                break;
        }

    }
}
