/*
 * Dispatches reader events on a looper for a ReaderMediator, mostly by relaying them to its
 * resultHandler. Three error codes share one retry path: sleep 1 s on this thread, close the
 * device, clear the wait flags, decrement the static retry counter, and restart the read while the
 * counter stays non-negative, otherwise store a final stateCode and notify. Card-data messages
 * copy an IdentityCard into owner.cardInfo with reformatted dates, and photo messages mark the
 * read complete.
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

final class ReaderMessageHandler extends Handler {
	private ReaderMediator owner;

	ReaderMessageHandler(ReaderMediator owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message message) {
		// Each relay builds a new Message rather than resending the one being handled; the 1 s
		// sleeps below also hold up every other message on this looper.
		switch (message.what) {
		case 10000001:
			if (owner.resultHandler != null) {
				owner.resultHandler.sendEmptyMessage(10000001);
				return;
			}
			break;
		case 10003:
			Long time_start = System.nanoTime();

			SystemClock.sleep(1000);
			ReaderMediator.retryCount--;
			owner.closeDevice();
			owner.waiting = false;
			owner.resultReady = false;
			owner.retrying = false;
			Log2.log("SENTER.STAGE_LOG", "读卡出现错误重试！SAM_ERRROR" + ReaderMediator.retryCount);
			// Example: retryCount 1 becomes 0 and a retry starts; on the next failure it becomes
			// -1, so stateCode 1 is stored and 90000009 sent.
			if (ReaderMediator.retryCount >= 0) {
				owner.retrying = true;
				Long time_end = System.nanoTime();
				Long elapsed = time_end - time_start;
				Log.e("test time:",
						(elapsed / 1000000) + "ms :" + (elapsed % 1000000));

				owner.startReadThread();
				return;
			}
			owner.resultReady = false;
			owner.stateCode = 1;
			if (owner.resultHandler != null) {
				owner.resultHandler.sendEmptyMessage(90000009);
			}
			owner.retrying = false;
			break;

		case 10002:
			Long time_start2 = System.nanoTime();
			SystemClock.sleep(1000);
			Log2.log("SENTER.DEVICE_LOG", "b");

			Log2.log("SENTER.DEVICE_LOG", "c");
			owner.waiting = false;
			owner.resultReady = false;
			owner.retrying = false;
			owner.closeDevice();
			Log2.log("SENTER.DEVICE_LOG", "d");

			Log2.log("SENTER.DEVICE_LOG", "e");
			ReaderMediator.retryCount--;
			Log2.log("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + ReaderMediator.retryCount);
			if (ReaderMediator.retryCount >= 0) {
				owner.retrying = true;
				Long time_end = System.nanoTime();
				Long elapsed = time_end - time_start2;
				Log.e("test time:",
						(elapsed / 1000000) + "ms :" + (elapsed % 1000000));
				owner.startReadThread();
				return;
			}

			owner.resultReady = false;
			// Card errors end with stateCode 2, also reported as 90000009.
			owner.stateCode = 2;
			if (owner.resultHandler != null) {
				owner.resultHandler
						.sendEmptyMessage(90000009);
			}
			owner.retrying = false;
			break;

		case 40000004:
			// Marks the read finished with success, overwriting any earlier stateCode.
			owner.resultReady = true;
			owner.stateCode = 0;
			// The photo bytes become owner.cardInfo.avatar before being forwarded.
			byte[] photo = (byte[]) message.obj;
			owner.cardInfo.avatar = photo;
			Message message1 = new Message();
			message1.what = 40000004;
			message1.obj = message.obj;
			if (owner.resultHandler != null) {
				owner.resultHandler.sendMessage(message1);
			}
			System.gc();
			break;

		case 20000002:
			Message message2 = new Message();
			message2.what = message.what;
			// obj must be an Integer, as the cast requires.
			message2.obj = ((Integer) ((Message) message).obj);
			if (owner.resultHandler != null) {
				owner.resultHandler.sendMessage(message2);
			}
			break;

		case 30000003:
			String starTime = "";
			String endTime = "";
			new IdentityCard();
			IdentityCard identityCard = (IdentityCard) message.obj;
			owner.cardInfo.cardNo = identityCard.number;
			owner.cardInfo.name = identityCard.name;
			owner.cardInfo.sex = identityCard.sex;
			owner.cardInfo.ethnicity = identityCard.ehtnic;
			owner.cardInfo.address = identityCard.address;
			owner.cardInfo.authority = identityCard.signedBy;
			owner.cardInfo.originalBytes = identityCard.originalBytes;
			owner.cardInfo.originalString = identityCard.originalString;
			owner.cardInfo.checkcode = identityCard.checkcode;

			starTime = identityCard.startDate;
			endTime = identityCard.endDate;
			SimpleDateFormat dateFormat1a = new SimpleDateFormat("yyyy.MM.dd",
					Locale.getDefault());
			SimpleDateFormat dateFormat1s = new SimpleDateFormat("yyyyMMdd",
					Locale.getDefault());
			SimpleDateFormat dateFormat1 = new SimpleDateFormat(
					"yyyy 年 MM 月 dd 日", Locale.CHINESE);
			String birthString = "";
			try {
				// Birthday goes from yyyyMMdd to the Chinese form, e.g. 19900102 becomes "1990 年
				// 01 月 02 日"; if parsing fails, birth stays empty.
				birthString = dateFormat1.format(dateFormat1s
						.parse(identityCard.birthday));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			owner.cardInfo.birth = birthString;
			try {
				// Validity dates become yyyy.MM.dd, e.g. 20100102 and 20200102 give the period
				// "2010.01.02-2020.01.02"; if a parse fails, any date not yet converted keeps its
				// raw form.
				starTime = dateFormat1a.format(dateFormat1s
						.parse(identityCard.startDate));
				// "长期" marks a card without expiry date
				if (identityCard.endDate.contains("长期")) {
					endTime = identityCard.endDate;
				} else {
					endTime = dateFormat1a.format(dateFormat1s
							.parse(identityCard.endDate));
				}
			} catch (Exception e) {
				Log2.log("test", e.toString());
			}
			owner.cardInfo.period = starTime + "-" + endTime;
			owner.cardInfo.dn = identityCard.DN;
			owner.cardInfo.SAMID = identityCard.SAMID;

			Message message3 = new Message();
			message3.what = message.what;
			message3.obj = message.obj;
			if (owner.resultHandler != null) {
				owner.resultHandler.sendMessage(message3);
			}
			owner.retrying = false;
			break;

		case 90000001:
			Long time_start1 = System.nanoTime();
			SystemClock.sleep(1000);
			owner.waiting = false;
			owner.resultReady = false;
			ReaderMediator.retryCount--;
			owner.closeDevice();
			Log2.log("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT"
					+ ReaderMediator.retryCount);
			if (ReaderMediator.retryCount >= 0) {
				owner.retrying = true;
				Long time_end = System.nanoTime();
				Long elapsed = time_end - time_start1;
				Log.e("test time:",
						(elapsed / 1000000) + "ms :" + (elapsed % 1000000));
				owner.startReadThread();
				return;
			}

			owner.resultReady = false;
			// A server connection failure ends with stateCode -1 and is reported as 90000001, not
			// 90000009.
			owner.stateCode = -1;
			if (owner.resultHandler != null) {
				owner.resultHandler
						.sendEmptyMessage(90000001);
			}
			owner.retrying = false;
			break;
		}
	}
}
