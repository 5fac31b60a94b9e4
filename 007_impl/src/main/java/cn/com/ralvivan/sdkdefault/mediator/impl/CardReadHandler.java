/*
 * Runs on the card reader's own looper thread. It turns the messages posted by the worker side
 * into changes on the shared SerialPortCardReader, then passes them on to the caller's handler.
 * Progress values, card text and avatar bytes are copied or forwarded, and the avatar message sets
 * cardReady with stateCode 0, which is what waitForResult polls for. The three error cases share
 * one scheme: pause a second, release the device, decrement the static retryCount, then either
 * start a new worker or close the port, set a failure stateCode and notify the caller.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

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
 * 串口读卡工作线程Handler。
 *
 */
final class CardReadHandler extends Handler {
    /**
     * Reader whose flags, identityCard and external handler every case reads or writes; the reader
     * creates this handler in onLooperPrepared on its own looper.
     */
    private SerialPortCardReader reader;

    CardReadHandler(SerialPortCardReader cardReader, Looper looper) {
        super(looper);
        reader = cardReader;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 10000001:
                if (reader.handler != null) {
                    reader.handler.sendEmptyMessage(10000001);
                }
                break;
            case 20000002:
                // A fresh Message is built because the incoming one is still being dispatched, and
                // Android refuses to send a Message that is in use. The cast unboxes the Integer
                // stored by updateProgress, e.g. 6 for progress 3.
                Message userMessage = new Message();
                userMessage.what = message.what;
                userMessage.obj = (int) message.obj;
                if (reader.handler != null) {
                    reader.handler.sendMessage(userMessage);
                }
                break;
            case 30000003:
                new IdentityCard();
                // The payload is the raw card record; its fields are copied into the reader's
                // identityCard, which waitForResult later formats.
                IdentityCard card = (IdentityCard) message.obj;
                //解码部分
                reader.identityCard.cardNo = card.number;
                reader.identityCard.name = card.name;
                reader.identityCard.sex = card.sex;
                reader.identityCard.ethnicity = card.ehtnic;
                reader.identityCard.address = card.address;
                reader.identityCard.authority = card.signedBy;
                reader.identityCard.originalBytes = card.originalBytes;
                reader.identityCard.originalString = card.originalString;
                reader.identityCard.checkcode = card.checkcode;
                String startTime = card.startDate;
                String endTime = card.endDate;
                // Dates arrive as yyyyMMdd: a birthday 19900102 becomes "1990 年 01 月 02 日", and a
                // validity from 20150301 to 20350301 becomes "2015.03.01-2035.03.01".
                SimpleDateFormat afterSdf = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
                SimpleDateFormat srcSdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat resultSdf = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);
                // If the birthday can't be parsed, birth stays the empty string.
                String birth = "";
                try {
                    birth = resultSdf.format(srcSdf.parse(card.birthday));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                reader.identityCard.birth = birth;
                try {
                    startTime = afterSdf.format(srcSdf.parse(card.startDate));
                    // An end date containing 长期 is kept as is, giving e.g. "2015.03.01-长期". Any
                    // exception leaves startTime and endTime at whatever they held by then, raw or
                    // already formatted.
                    if (!card.endDate.contains("长期")) {
                        endTime = afterSdf.format(srcSdf.parse(card.endDate));
                    } else {
                        endTime = card.endDate;
                    }
                } catch (Exception e) {
                }
                reader.identityCard.period = startTime + "-" + endTime;
                reader.identityCard.dn = card.DN;
                reader.identityCard.SAMID = card.SAMID;

                userMessage = new Message();
                userMessage.what = message.what;
                // The caller receives the raw record, not the converted identityCard.
                userMessage.obj = message.obj;
                if (reader.handler != null) {
                    reader.handler.sendMessage(userMessage);
                }
                // busy is cleared once the text fields are stored, while cardReady waits for the
                // avatar message.
                reader.busy = false;
                break;
            case 40000004:
                // Setting cardReady with stateCode 0 is what lets waitForResult stop polling and
                // format identityCard.
                reader.cardReady = true;
                reader.stateCode = 0;
                byte[] avatar = (byte[]) message.obj;
                reader.identityCard.avatar = avatar;

                userMessage = new Message();
                userMessage.what = 40000004;
                userMessage.obj = message.obj;
                if (reader.handler != null) {
                    reader.handler.sendMessage(userMessage);

                }
                System.gc();
                break;

            case 90000001:// 服务器连接失败
                System.nanoTime();

                // The one-second sleep runs on this looper, so other queued messages also wait
                // before the retry.
                SystemClock.sleep(1000);
                reader.reading = false;
                reader.cardReady = false;
                // retryCount is decremented before the check, so a count of N allows N retries.
                // With 2, the first two errors take it to 1 and then 0 and restart the worker, and
                // the third error reaches -1 and gives up. With the 0 that initialize sets, the
                // first error gives up unless the count is raised in between.
                SerialPortCardReader.retryCount--;
                reader.releaseHandle();
                Log.e("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT" + SerialPortCardReader.retryCount);
                if (SerialPortCardReader.retryCount >= 0) {
                    reader.busy = true;
                    System.nanoTime();
                    reader.startWorker();
                } else {
                    // Giving up closes the port and leaves stateCode -1, which waitForResult
                    // returns as "-1".
                    reader.closePort();
                    reader.cardReady = false;
                    reader.stateCode = -1;
                    if (reader.handler != null) {
                        reader.handler.sendEmptyMessage(90000001);
                    }
                    reader.busy = false;
                }
                break;

            case 10003:
                //SAM出错 就再连接读
                long startNanos = System.nanoTime();
                SystemClock.sleep(1000);
                SerialPortCardReader.retryCount--;
                reader.releaseHandle();
                reader.reading = false;
                reader.cardReady = false;
                reader.busy = false;
                Log.e("SENTER.STAGE_LOG", "读卡出现错误重试！SAM_ERRROR" + SerialPortCardReader.retryCount);
                if (SerialPortCardReader.retryCount >= 0) {
                    reader.busy = true;
                    long nowNanos = System.nanoTime();
                    // Logs the time since this case began, mostly the one-second sleep. For
                    // example, 1,000,250,000 ns logs "1000ms :250000", with the remainder in
                    // nanoseconds.
                    Log.e("test time:", ((nowNanos - startNanos) / 1000000) + "ms :" + ((nowNanos - startNanos) % 1000000));
                    reader.startWorker();
                } else {
                    reader.closePort();
                    reader.cardReady = false;
                    // A SAM failure leaves stateCode 1 and sends the caller 90000009 rather than
                    // 90000001.
                    reader.stateCode = 1;
                    if (reader.handler != null) {
                        reader.handler.sendEmptyMessage(90000009);
                    }
                    reader.busy = false;
                }
                break;
            case 10002: // 读卡出错，重试
                System.nanoTime();
                SystemClock.sleep(1000);
                reader.reading = false;
                reader.cardReady = false;
                reader.busy = false;
                reader.releaseHandle();
                SerialPortCardReader.retryCount--;
                Log.e("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + SerialPortCardReader.retryCount);
                if (SerialPortCardReader.retryCount >= 0) {
                    reader.busy = true;
                    System.nanoTime();
                    reader.startWorker();
                } else {
                    reader.cardReady = false;
                    // A card failure leaves stateCode 2, which waitForResult also returns.
                    reader.stateCode = 2;
                    reader.closePort();

                    if (reader.handler != null) {
                        reader.handler.sendEmptyMessage(90000009);
                    }
                    reader.busy = false;
                }
                break;
        }
    }
}
