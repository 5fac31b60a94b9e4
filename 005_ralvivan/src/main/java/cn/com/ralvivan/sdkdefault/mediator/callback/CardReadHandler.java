/*
 * Turns the numbered status messages posted during an identity-card read into updates on the
 * shared NfcDevice. It copies parsed card fields and the photo into mediator.identityCard,
 * forwards each event to mediator.callbackHandler when one is set, and restarts or abandons the
 * read on errors. The three error codes share one retry budget, the static NfcDevice.maxRetries,
 * so failures of different kinds count against the same total. Every message runs on the looper
 * given to the constructor, so the one-second sleeps in the error cases block that looper's
 * thread.
 */
package cn.com.ralvivan.sdkdefault.mediator.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.PacketFrames;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class CardReadHandler extends Handler {
	private NfcDevice mediator;
	
	CardReadHandler(NfcDevice device, Looper looper) {
		super(looper);
		this.mediator=device;
	}

	public final void handleMessage(Message message) {
		switch (message.what) {
		case 10000001:
			if (mediator.callbackHandler != null) {
				mediator.callbackHandler.sendEmptyMessage(10000001);
			}
			mediator.onStatusChanged(OTGCardReader.READER_STATUS.READ_START);
			return;
		case 20000002:
			Message progressMessage = new Message();
			progressMessage.what = message.what;
			// The progress value must arrive as an Integer in message.obj; any other type throws
			// ClassCastException on the handler thread.
			progressMessage.obj = Integer.valueOf(
					((Integer) message.obj).intValue()).intValue();
			if (mediator.callbackHandler != null) {
				mediator.callbackHandler.sendMessage(progressMessage);
				return;
			}
			break;
		case 30000003:
			
			new IdentityCard();
			// 获取常规信息
			IdentityCard card=(IdentityCard) message.obj;
			mediator.identityCard.cardNo=card.number;
			mediator.identityCard.name=card.name;
			mediator.identityCard.sex=card.sex;
			mediator.identityCard.ethnicity=card.ehtnic;
			mediator.identityCard.address=card.address;

			mediator.identityCard.authority=card.signedBy;

			//获取日期
			String start =card.startDate;
			String end =card.endDate;
			
			// Dates arrive as eight digits. For example, "20200115" becomes "2020.01.15" in the
			// validity period and "2020 年 01 月 15 日" as a birthday.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy.MM.dd",Locale.getDefault());
			
			SimpleDateFormat beforesdf=new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
			
			SimpleDateFormat sdf2=new SimpleDateFormat("yyyy 年 MM 月 dd 日",Locale.CHINESE);
			String birth="";
			try {
				birth=sdf2.format(beforesdf.parse(card.birthday));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			mediator.identityCard.birth=birth;
			
			try {
				start=sdf.format(beforesdf.parse(card.startDate));
				// An end date containing 长期 is kept as written, giving a period such as
				// "2020.01.15-长期". If parsing throws, start and end keep the values they already
				// held, so the raw digits can end up in the period.
				if(card.endDate.contains("长期")){
					end=card.endDate;
				}else{
					end=sdf.format(beforesdf.parse(card.endDate));
				}
				
			} catch (Exception e) {
				DeviceLog.log("test", e.toString());
			}
			mediator.identityCard.period=start+"-"+end;
			mediator.identityCard.dn=card.DN;
			mediator.identityCard.SAMID=card.SAMID;
			Message cardMessage = new Message();
			cardMessage.what = message.what;
			cardMessage.obj = message.obj;
			if (mediator.callbackHandler != null) {
				mediator.callbackHandler.sendMessage(cardMessage);
			}
			// Clearing cardPresent here ends the read before the photo message arrives.
			mediator.cardPresent = false;
			System.gc();
			break;
		case 40000004:
			// The photo arrives as a byte[]. dataReady becomes true and readState 0 only once the
			// photo is stored, so the text message alone does not mark the read complete.
			mediator.dataReady = true;
			mediator.readState = 0;

			byte[] avatar = (byte[]) message.obj;
			mediator.identityCard.avatar=avatar;

			Message photoMessage = new Message();
			photoMessage.what = 40000004;
			photoMessage.obj = message.obj;
			if (mediator.callbackHandler != null) {
				mediator.callbackHandler.sendMessage(photoMessage);
			}
			return;
		case 10003: // SAMErrodr
			SystemClock.sleep(1000L);
			mediator.onStatusChanged(OTGCardReader.READER_STATUS.READ_FAILED);
			// Each failure decrements the static counter first. The read restarts through initUsb
			// while the counter is still zero or more, so a counter of 2 allows two restarts (at 1
			// and 0) and gives up when it reaches -1.
			NfcDevice.maxRetries--;
			mediator.closeSocket();
			mediator.orderTimes = 1;
			DeviceLog.log("SENTER.STAGE_LOG", "验证出现错误重试！SAM_ERRROR"
					+ NfcDevice.maxRetries);
			mediator.finished = false;
			if (NfcDevice.maxRetries >= 0) {
				mediator.cardPresent = true;
				mediator.initUsb();
				return;
			}
			//尝试几次不成功通知APP退出验证
			mediator.dataReady = false;
			mediator.readState = 1;
			if (mediator.callbackHandler != null) {
				mediator.callbackHandler
						.sendEmptyMessage(90000009);
			}
			mediator.usbReader.close();
			mediator.usbReader.release();
			mediator.cardPresent = false;
			return;
		case 10002: // CARD_ERROR
			SystemClock.sleep(1000L);
			mediator.orderTimes = 1;
			DeviceLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！CARD_ERROR"
					+ NfcDevice.maxRetries);
			mediator.finished = false;
			NfcDevice.maxRetries--;
			mediator.closeSocket();
			// Unlike the other error cases, a card error also sends stopFrame to the reader after
			// the socket is closed.
			mediator.usbReader.transceive(PacketFrames.stopFrame);
			if (NfcDevice.maxRetries >= 0) {
				mediator.cardPresent = true;
				mediator.initUsb();
				return;
			}
			// 尝试几次不成功通知APP退出验证
			mediator.dataReady = false;
			mediator.readState = 2;
			if (mediator.callbackHandler != null) {
				mediator.callbackHandler.sendEmptyMessage(90000009);
			}
			mediator.usbReader.close();
			mediator.usbReader.release();
			mediator.cardPresent = false;
			return;
		case 90000001:
			mediator.finished = false;
			DeviceLog.log("SENTER.STAGE_LOG", "读卡出现错误重试！SERVER_CANNOT_CONNECT"
					+ NfcDevice.maxRetries);
			SystemClock.sleep(1000L);
			NfcDevice.maxRetries--;
			mediator.orderTimes = 1;
			mediator.closeSocket();
			if (NfcDevice.maxRetries >= 0) {
				mediator.cardPresent = true;
				mediator.initUsb();
				return;
			}
			mediator.dataReady = false;
			mediator.readState = -1;
			if (mediator.callbackHandler != null) {
				mediator.callbackHandler
						.sendEmptyMessage(90000001);
			}
			mediator.usbReader.close();
			mediator.usbReader.release();
			mediator.cardPresent = false;
			return;
		default:
			break;
		}
	}
}
