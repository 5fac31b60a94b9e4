/*
 * Turns reader status messages into updates on the owning BluetoothCardHandler and forwards
 * results to its uiHandler, one message at a time on the given Looper. The failure codes send
 * readShortCommand, clear the busy, done and reading flags, and count down the static readState.
 * While that count stays at zero or above the read thread is restarted, otherwise the device and
 * network are closed and a failure code goes to the UI. The success path takes two messages: a
 * parsed IdentityCard whose fields are copied and reformatted, then the image bytes, which set
 * done and state 0.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.IdCardProtocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class CardMessageHandler extends Handler {

	/**
	 * Every branch reads or changes this reader's fields, so this object is the state shared with
	 * whichever thread posts messages here.
	 */
	private BluetoothCardHandler reader;

	CardMessageHandler(BluetoothCardHandler outerClassObj, Looper mLooper) {
		super(mLooper);

		reader = outerClassObj;
	}

	public final void handleMessage(Message message) {
		switch (message.what) {

		// Retry path: readState is the remaining retry budget. For example, 1 drops to 0, which is
		// still at least 0, so the read restarts; the next failure drops it to -1 and the reader
		// gives up.
		case 10002:
			if (reader.connection != null) {
				reader.lastResultCode = reader.connection.sendCommand(IdCardProtocol.readShortCommand);
			} else {
				BluetoothCardHandler.setResultCode(-1);
			}
			reader.setReading(false);
			reader.done = false;
			reader.busy = false;

			// This blocks the looper thread for 100 ms, so every other queued message waits too.
			SystemClock.sleep(100l);
			BluetoothCardHandler.readState--;
			SenterLog.d("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + BluetoothCardHandler.readState);

			if (BluetoothCardHandler.readState >= 0) {
				reader.busy = true;
				reader.startReadThread();
			} else {
				// Gives up: state 2 and a null card result, and the UI gets 90000009 rather than
				// the incoming code.
				reader.done = false;
				reader.state = 2;
				reader.closeDevice();
				if (reader.netComm != null) {
					reader.netComm.Close();
				}
				reader.setCardResult(null);
				if (reader.uiHandler != null) {
					reader.uiHandler.sendEmptyMessage(90000009);
				}
				reader.busy = false;
			}
			break;

		// Unlike 10002, this code never retries: readState is still decremented, but the device is
		// always closed and 90000008 is always reported.
		case 90000008:
			if (reader.connection != null) {
				reader.lastResultCode = reader.connection.sendCommand(IdCardProtocol.readShortCommand);
			} else {
				BluetoothCardHandler.setResultCode(-1);
			}
			reader.setReading(false);
			reader.done = false;
			reader.busy = false;

			if (reader.netComm != null) {
				reader.netComm.Close();
			}
			SystemClock.sleep(100l);
			BluetoothCardHandler.readState--;
			SenterLog.d("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR" + BluetoothCardHandler.readState);
			reader.done = false;
			reader.closeDevice();
			reader.setCardResult(null);
			if (reader.uiHandler != null) {
				reader.uiHandler.sendEmptyMessage(90000008);
			}
			reader.busy = false;

			break;
		case 10000001:
			if (reader.uiHandler != null) {
				reader.uiHandler.sendEmptyMessage(10000001);
			}
			break;

		case 20000002:

			// A new Message is built because the Looper recycles the incoming one once
			// handleMessage returns, so it cannot be sent on.
			Message message1 = new Message();
			message1.what = message.what;
			// obj must be an Integer here, otherwise the cast throws on the looper thread.
			message1.obj = ((Integer) message.obj).intValue();
			if (reader.uiHandler != null) {
				reader.uiHandler.sendMessage(message1);
			}
			break;
		// Same countdown as 10002, but no readShortCommand is sent first and the final state is
		// -1.
		case 90000001:
			reader.setReading(false);
			reader.done = false;
			BluetoothCardHandler.readState--;
			SystemClock.sleep(100l);
			SenterLog.d("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT" + BluetoothCardHandler.readState);
			if (BluetoothCardHandler.readState >= 0) {
				reader.busy = true;
				reader.startReadThread();
			} else {
				reader.closeDevice();
				reader.done = false;
				reader.state = -1;
				if (reader.netComm != null) {
					reader.netComm.Close();
				}
				if (reader.uiHandler != null) {
					reader.uiHandler.sendEmptyMessage(90000001);
				}
				reader.busy = false;
			}
			break;
		case 30000003:

			IdentityCard icdata = new IdentityCard();
			// obj must be an IdentityCard; every later step in this branch reads from it.
			icdata = (IdentityCard) message.obj;
			reader.identityCard.cardNo = icdata.number;
			reader.identityCard.name = icdata.name;
			reader.identityCard.sex = icdata.sex;
			reader.identityCard.ethnicity = icdata.ehtnic;

			reader.identityCard.address = icdata.address;

			reader.identityCard.authority = icdata.signedBy;

			reader.identityCard.originalBytes = icdata.originalBytes;
			reader.identityCard.originalString = icdata.originalString;
			reader.identityCard.checkcode = icdata.checkcode;
			reader.identityCard.picwlt = icdata.picwlt;
			reader.identityCard.Uuid = icdata.Uuid;
			reader.identityCard.TimeTag = icdata.TimeTag;
			reader.identityCard.SignStr = icdata.SignStr;
			reader.identityCard.UID = icdata.UID;
			reader.identityCard.enname = icdata.enname;
			reader.identityCard.version = icdata.version;
			reader.identityCard.type = icdata.type;

			reader.identityCard.passnumber = icdata.passnumber;
			reader.identityCard.numberofissue = icdata.numberofissue;

			// The image is only requested when attemptLimit is 0.
			if (IdCardProtocol.attemptLimit == 0) {
				SenterLog.d("test", "getImageInfo");
				reader.getImageInfo(icdata.picwlt);
			}

			String temp_sDate = icdata.startDate;
			String temp_eDate = icdata.endDate;
			SimpleDateFormat formatSlash = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
			SimpleDateFormat formatChinese = new SimpleDateFormat("yyyy 年 MM 月 dd 日", Locale.CHINESE);

			// birth stays empty when the birthday does not parse as yyyyMMdd; a valid value is
			// rewritten as yyyy 年 MM 月 dd 日.
			String birth = "";
			try {
				birth = formatChinese.format(format.parse(icdata.birthday));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			reader.identityCard.birth = birth;
			// Each date is rewritten from yyyyMMdd to yyyy.MM.dd, and an end date containing 长期 is
			// kept as is. A parse failure leaves the raw text for any date not yet converted.
			try {
				temp_sDate = formatSlash.format(format.parse(icdata.startDate));
				if (icdata.endDate.contains("长期")) {
					temp_eDate = icdata.endDate;
				} else {
					temp_eDate = formatSlash.format(format.parse(icdata.endDate));
				}
			} catch (Exception e) {
				SenterLog.d("test", e.toString());
			}
			String combine = temp_sDate + "-" + temp_eDate;
			reader.identityCard.period = combine;
			reader.identityCard.dn = icdata.DN;
			reader.identityCard.SAMID = icdata.SAMID;
			// Forwards the received IdentityCard object, not reader.identityCard.
			message1 = new Message();
			message1.what = message.what;
			message1.obj = message.obj;
			if (reader.uiHandler != null) {
				reader.uiHandler.sendMessage(message1);
			}
			reader.busy = false;
			break;
		case 40000004:
			// Success is only marked once the image arrives, after the 30000003 branch has cleared
			// busy.
			reader.done = true;
			reader.state = 0;
			byte[] avatar = (byte[]) message.obj;
			reader.identityCard.avatar = avatar;
			reader.identityCard.pictureBase64 = Base64.encodeToString(avatar, Base64.DEFAULT);

			message1 = new Message();
			message1.what = message.what;
			message1.obj = message.obj;
			if (reader.uiHandler != null) {
				reader.uiHandler.sendMessage(message1);
			}
			System.gc();
			break;
		}
	}

}
