/*
 * Runs on the given looper and turns messages from the card-reading side into updates on a
 * SerialPortCardReader: it fills reader.identityInfo from card data and photo bytes, sets the
 * readSuccess, readResult, reading and connected flags, and forwards a message to reader.handler
 * whenever that handler is set. For the three error codes it waits one second, resets the reader
 * and calls startTask again while the static SerialPortCardReader.retryCount stays at zero or
 * above; otherwise it reports a final failure code.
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

final class ReaderHandler extends Handler {

	/**
	 * Every case reads and writes fields of this reader, so the handler and the reader share its
	 * state.
	 */
	private SerialPortCardReader reader;

	ReaderHandler(SerialPortCardReader reader, Looper looper) {
		super(looper);
		this.reader = reader;
	}

	@Override
	public void handleMessage(Message msg) {
		Message messageOut;
		long startReadTime, endReadTime;
		switch (msg.what) {
		case 40000004:
			reader.readSuccess = true;
			reader.readResult = 0;
			// The same array, not a copy, is stored as avatar and forwarded, so both sides hold
			// one reference; unlike the card-data case, reading is left unchanged here.
			byte[] avaterBytes = (byte[]) msg.obj;

			reader.identityInfo.avatar = avaterBytes;
			messageOut = new Message();
			messageOut.what = 40000004;
			messageOut.obj = msg.obj;
			if (reader.handler != null) {
				reader.handler.sendMessage(messageOut);
			}
			System.gc();
			break;

		case 30000003:

			IdentityCard idCard = new IdentityCard();
			idCard = (IdentityCard) msg.obj;
			reader.identityInfo.cardNo = idCard.number;
			reader.identityInfo.name = idCard.name;
			reader.identityInfo.sex = idCard.sex;
			reader.identityInfo.ethnicity = idCard.ehtnic;
			reader.identityInfo.address = idCard.address;
			reader.identityInfo.authority = idCard.signedBy;
			reader.identityInfo.originalBytes = idCard.originalBytes;
			reader.identityInfo.originalString = idCard.originalString;
			reader.identityInfo.checkcode = idCard.checkcode;

			// These start as the raw strings so that a failed parse below leaves the unformatted
			// values in place.
			String start = idCard.startDate;
			String endDate = idCard.endDate;

			SimpleDateFormat fSource = new SimpleDateFormat("yyyy.MM.dd",
					Locale.getDefault());
			SimpleDateFormat fSource2 = new SimpleDateFormat("yyyyMMdd",
					Locale.getDefault());

			SimpleDateFormat birthday = new SimpleDateFormat("yyyy 年 MM 月 dd 日",
					Locale.CHINESE);
			// Stays empty when idCard.birthday is not in yyyyMMdd form; for example "19900102"
			// becomes "1990 年 01 月 02 日".
			String birthdayStr = "";
			try {
				birthdayStr = birthday.format(fSource2.parse(idCard.birthday));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			reader.identityInfo.birth = birthdayStr;
			String idcardperiod;
			try {
				// For example "20200101" and "20300101" give the period "2020.01.01-2030.01.01",
				// and an end date containing 长期 is kept as-is, giving "2020.01.01-长期"; if the
				// start fails to parse, both parts stay raw, and if only the end fails, the start
				// is formatted and the end stays raw.
				start = fSource.format(fSource2.parse(idCard.startDate));
				if (idCard.endDate.contains("长期")) {
					endDate = idCard.endDate;
				} else {
					endDate = fSource.format(fSource2.parse(idCard.endDate));
				}
			} catch (Exception e) {
			}
			idcardperiod = start + "-" + endDate;
			reader.identityInfo.period = idcardperiod;

			reader.identityInfo.dn = idCard.DN;
			reader.identityInfo.SAMID = idCard.SAMID;
			messageOut = new Message();
			messageOut.what = msg.what;
			messageOut.obj = msg.obj;
			if (reader.handler != null) {
				reader.handler.sendMessage(messageOut);
			}
			// A read counts as finished only after the card data, not after the photo.
			reader.reading = false;
			break;
		case 20000002:
			messageOut = new Message();
			messageOut.what = msg.what;
			// msg.obj must be an Integer or the cast throws; the value is unboxed and boxed again
			// into the outgoing message.
			messageOut.obj = ((Integer) msg.obj).intValue();
			if (reader.handler != null) {
				reader.handler.sendMessage(messageOut);
			}
			break;
		case 10000001:
			if (reader.handler != null) {
				reader.handler.sendEmptyMessage(10000001);
			}
			break;
		case 90000001:
			// retryCount is static, so it is shared by all readers and decremented before the
			// check: starting at 2, the first two failures restart the task and the third (count
			// -1) ends with readResult -1. SystemClock.sleep holds this looper for one second, so
			// other queued messages wait too.
			startReadTime = System.nanoTime();
			SystemClock.sleep(1000);
			reader.connected = false;
			reader.readSuccess = false;
			SerialPortCardReader.retryCount--;
			reader.resetReading();

			Log.e("SENTER.STAGE_LOG",
					"读卡出现错误重试！" + "SERVER_CANNOT_CONNECT"+SerialPortCardReader.retryCount);
			// Retry the read while attempts remain
			if (SerialPortCardReader.retryCount >= 0) {
				reader.reading = true;
				endReadTime = System.nanoTime();
				reader.startTask();
			} else {
				reader.readSuccess = false;
				reader.readResult = -1;
				if (reader.handler != null) {
					reader.handler.sendEmptyMessage(90000001);
				}
				reader.reading = false;
			}
			break;
		// Same retry pattern, but reading is cleared before the decision, and the final failure
		// closes the port, sets readResult 2 and reports 90000009.
		case 10002:
			startReadTime = System.nanoTime();
			SystemClock.sleep(1000);
			reader.connected = false;
			reader.readSuccess = false;
			reader.reading = false;
			reader.resetReading();
			SerialPortCardReader.retryCount--;

			Log.e("SENTER.STAGE_LOG",
					"读卡出现错误重试！" + "CARD_ERROR"+SerialPortCardReader.retryCount);
			if (SerialPortCardReader.retryCount >= 0) {
				reader.reading = true;
				endReadTime = System.nanoTime();
				reader.startTask();
			} else {
				reader.readSuccess = false;
				reader.readResult = 2;
				reader.ClosePort();
				if (reader.handler != null) {
					reader.handler.sendEmptyMessage(90000009);
				}
				reader.reading = false;
			}
			break;
		// Final failure here sets readResult 1 and sends 90000009 without closing the port.
		case 10003:
			startReadTime = System.nanoTime();
			SystemClock.sleep(1000);
			SerialPortCardReader.retryCount--;
			reader.resetReading();
			reader.connected = false;
			reader.readSuccess = false;
			reader.reading = false;

			Log.e("SENTER.STAGE_LOG",
					"读卡出现错误重试！" + "SAM_ERRROR" +SerialPortCardReader.retryCount);
			if (SerialPortCardReader.retryCount >= 0) {
				reader.reading = true;
				endReadTime = System.nanoTime();
				// The elapsed time includes the one-second sleep; for example 1,000,250,000 ns
				// logs "1000ms :250000", the whole milliseconds and the nanosecond remainder.
				Log.e("test time:", (endReadTime - startReadTime) / 1000000 + "ms :" + (endReadTime - startReadTime) % 1000000);
				reader.startTask();
			} else {
				reader.readSuccess = false;
				reader.readResult = 1;
				if (reader.handler != null) {
					reader.handler.sendEmptyMessage(90000009);
				}
				reader.reading = false;
			}
			break;
		default:
			break;
		}
	}
}
