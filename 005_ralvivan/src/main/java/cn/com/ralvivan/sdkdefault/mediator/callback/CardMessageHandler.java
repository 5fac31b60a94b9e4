/*
 * Runs reader events on the looper passed to the constructor and turns them into updates on the
 * owning BlueCardReaderThread and messages to its mHandler. Progress codes are passed straight on.
 * A finished identity card is copied into owner.cardInfo, with its birth date and validity period
 * reformatted, and then forwarded. Avatar bytes are stored and the owner is marked ready. Three
 * error codes share one retry path: sleep, reset the owner flags, close the connection and
 * decrement the static retryCount. While that count is zero or above, retryRead is called; once it
 * drops below zero, the owner disconnects and a final code is reported.
 */
package cn.com.ralvivan.sdkdefault.mediator.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 读卡线程Handler
 */
final class CardMessageHandler extends Handler{
    /**
     * The handler reads and writes this owner's fields directly, so every change happens on the
     * handler's looper thread.
     */
    private BlueCardReaderThread owner;

    CardMessageHandler(BlueCardReaderThread owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        // Message codes not listed here fall out of the switch with no effect.
        switch (msg.what) {

        case 10000001:// 转发给调用方
            if (owner.mHandler != null) {
                owner.mHandler.sendEmptyMessage(10000001);
            }
            break;
        case 20000002:// 转发给调用方，obj 为整数
            // A new Message is built instead of resending msg, because Android recycles msg after
            // handleMessage returns.
            Message preMsg = new Message();
            preMsg.what = msg.what;
            // The cast unboxes obj to an int, so obj must be a non-null Integer or the cast
            // throws.
            preMsg.obj = (int) msg.obj;
            if (owner.mHandler != null) {
                owner.mHandler.sendMessage(preMsg);
            }
            break;
        case 30000003:// 身份证读卡完成
            IdentityCard mIdentityCard = new IdentityCard();
            mIdentityCard = (IdentityCard) msg.obj;
            owner.cardInfo.cardNo = mIdentityCard.number;
            owner.cardInfo.name = mIdentityCard.name;
            owner.cardInfo.sex = mIdentityCard.sex;
            owner.cardInfo.ethnicity = mIdentityCard.ehtnic;
            owner.cardInfo.address = mIdentityCard.address;
            owner.cardInfo.authority = mIdentityCard.signedBy;
            String endDate = mIdentityCard.endDate;
            String startDate = mIdentityCard.startDate;
            // sdf2 parses the card's compact dates such as "20200131". sdf turns that into
            // "2020.01.31" for the period, and sdf3 turns a birthday into "2020 年 01 月 31 日".
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy.MM.dd", Locale.getDefault());
            SimpleDateFormat sdf2 = new SimpleDateFormat(
                    "yyyyMMdd", Locale.getDefault());
            SimpleDateFormat sdf3 = new SimpleDateFormat(
                    "yyyy 年 MM 月 dd 日", Locale.CHINESE);
            String birth="";
            // When the birthday does not parse, the stack trace is printed and birth stays an
            // empty string.
            try {
            	birth=sdf3.format(sdf2.parse(mIdentityCard.birthday));
            } catch (ParseException e1) {
            	e1.printStackTrace();
            }
            owner.cardInfo.birth = birth;
            // A failed parse keeps the raw text for any date not yet converted, e.g.
            // "2020.01.31-20300131". An end date containing 长期 is kept as it is, giving
            // "2020.01.31-长期".
            try {
                startDate = sdf.format(sdf2.parse(mIdentityCard.startDate));
                if(mIdentityCard.endDate.contains("长期")){
                    endDate=mIdentityCard.endDate;
                }else{
                    endDate = sdf.format(sdf2.parse(mIdentityCard.endDate));
                }
            } catch (Exception e) {
                DeviceLog.log("test",e.toString());
            }
            owner.cardInfo.period = startDate + "-" + endDate;
            owner.cardInfo.dn = mIdentityCard.DN;
            owner.cardInfo.SAMID = mIdentityCard.SAMID;
            Message cardMsg = new Message();
            cardMsg.what = msg.what;
            cardMsg.obj = msg.obj;
            if (owner.mHandler != null) {
                owner.mHandler.sendMessage(cardMsg);
            }
            owner.headerParsed = false;
            break;
        case 40000004:// 头像读取成功
            // The avatar event marks the owner ready and sets cardState to 0.
            owner.stateReady = true;
            owner.cardState = 0;
            byte[] avatar = (byte[]) msg.obj;
            owner.cardInfo.avatar = avatar;
            Message avatarMsg = new Message();
            avatarMsg.what = 40000004;
            avatarMsg.obj = msg.obj;
            if (owner.mHandler != null) {
                owner.mHandler.sendMessage(avatarMsg);
            }
            System.gc();
            break;
        case 10002:// 读卡错误，重试
            // The one-second sleep blocks this looper, and the elapsed time logged before the
            // retry includes it.
            Long start = System.nanoTime();
            SystemClock.sleep(1000);

            DeviceLog.log("SENTER.DEVICE_LOG","b");
            DeviceLog.log("SENTER.DEVICE_LOG","c");

            owner.cardRead = false;
            owner.stateReady = false;
            owner.headerParsed = false;
            owner.closeConnection();

            DeviceLog.log("SENTER.DEVICE_LOG","d");

            DeviceLog.log("SENTER.DEVICE_LOG","e");
            // retryCount is static, so all three error codes and all owners share one retry
            // budget. For example, starting from 1, the first error leaves 0 and retries; the next
            // leaves -1 and gives up.
            BlueCardReaderThread.retryCount--;
            DeviceLog.log(
                    "SENTER.STAGE_LOG",
                    "读卡出现错误重试！CARD_ERROR" + BlueCardReaderThread.retryCount);
            if (BlueCardReaderThread.retryCount >= 0) {
                // headerParsed is set to true right before retryRead and set back to false on the
                // give-up path.
                owner.headerParsed = true;
                Long end = System.nanoTime();
                Log.e("test time:", ((end - start) / 1000000) + "ms :" + ((end - start) % 1000000));
                BlueCardReaderThread.retryRead(owner);
            } else {
                // After a card error the retry budget is spent: cardState becomes 2 and the caller
                // receives 90000009.
                owner.stateReady = false;
                owner.cardState = 2;
                owner.disconnect();
                if (owner.mHandler != null) {
                    owner.mHandler.sendEmptyMessage(90000009);
                }
                owner.headerParsed = false;
            }
            break;
        case 10003:// SAM 错误，重试
            Long begin = System.nanoTime();
            SystemClock.sleep(1000);
            // Here the count is decremented before closeConnection, the reverse of the card-error
            // order.
            BlueCardReaderThread.retryCount--;
            owner.closeConnection();
            owner.cardRead = false;
            owner.stateReady = false;
            owner.headerParsed = false;
            DeviceLog.log(
                    "SENTER.STAGE_LOG",
                    "读卡出现错误重试！SAM_ERRROR" + BlueCardReaderThread.retryCount);
            if (BlueCardReaderThread.retryCount >= 0) {
                owner.headerParsed = true;
                Long end = System.nanoTime();
                Log.e("test time:", ((end - begin) / 1000000) + "ms :" + ((end - begin) % 1000000));
                BlueCardReaderThread.retryRead(owner);
            } else {
                owner.disconnect();
                owner.stateReady = false;
                // After a SAM error the budget is spent: cardState becomes 1, and the caller gets
                // the same 90000009 as for a card error.
                owner.cardState = 1;
                if (owner.mHandler != null) {
                    owner.mHandler.sendEmptyMessage(90000009);
                }
                owner.headerParsed = false;
            }
            break;
        case 90000001:// 服务器无法连接，重试
            Long startTime = System.nanoTime();
            SystemClock.sleep(1000);
            // Unlike the other two error paths, this one does not clear headerParsed before the
            // retry decision.
            owner.cardRead = false;
            owner.stateReady = false;
            BlueCardReaderThread.retryCount--;
            owner.closeConnection();
            DeviceLog.log(
                    "SENTER.STAGE_LOG",
                    "读卡出现错误重试！SERVER_CANNOT_CONNECT" + BlueCardReaderThread.retryCount);
            if (BlueCardReaderThread.retryCount >= 0) {
                owner.headerParsed = true;
                Long endTime = System.nanoTime();
                Log.e("test time:", ((endTime - startTime) / 1000000) + "ms :" + ((endTime - startTime) % 1000000));
                BlueCardReaderThread.retryRead(owner);
            } else {
                owner.disconnect();
                owner.stateReady = false;
                // After a server error the budget is spent: cardState becomes -1 and the caller
                // gets 90000001, the same code this case handles.
                owner.cardState = -1;
                if (owner.mHandler != null) {
                    owner.mHandler.sendEmptyMessage(90000001);
                }
                owner.headerParsed = false;
            }
            break;
        }
    }
}
