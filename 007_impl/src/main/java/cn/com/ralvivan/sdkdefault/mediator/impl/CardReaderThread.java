/*
 * Runs one identity-card read on its own Android HandlerThread. startReading and readIdentityCard
 * reset the per-read fields, take the SIM serial and device id from TelephonyManager and launch a
 * CardReadTask; readIdentityCard then blocks in waitForResult, which polls resultReady and
 * stateCode and turns cardInfo into JSON. onLooperPrepared installs the static sendHandler on this
 * thread's looper, and sendOrderMessage and savePhoto post progress and photo messages through it,
 * so they need that looper to be running. buildCcidPacket and decodePacket encrypt and decrypt
 * frames with aesUtils and sessionKey, using one 8-byte header with the payload length in bytes 4
 * to 7.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.device.reader.CardDevice;
import cn.com.ralvivan.sdkdefault.helper.CardCommandHelper;
import cn.com.ralvivan.sdkdefault.listener.DataListener;
import cn.com.selnorio.idcr.DecodeWlt;

import com.ralvivan.encryptjni.AESUtils;
import com.ralvivan.encryptjni.RSAUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CardReaderThread extends HandlerThread {

	Context context;
	Handler resultHandler;
	byte[] pendingBytes;
	/**
	 * Key handed to aesUtils both for encrypting outgoing frames and for decrypting replies.
	 */
	byte[] sessionKey = new byte[32];
	byte[] outPacket;

	int readerType;
	String portName;

	byte[] cardId = new byte[9];
	byte[] terminalId = new byte[9];

	byte[] extraData;
	byte[] tailData;
	byte[] iv = new byte[16];
	byte[] lastReply;
	/**
	 * Static, so all instances share it; both read entry points reset it to 0.
	 */
	static int retryCount = 0;
	/**
	 * Static handler bound to the looper of the most recently prepared instance.
	 */
	static Handler sendHandler;
	CardDevice cardDevice = null;
	RSAUtils rsaUtils = null;

	AESUtils aesUtils = null;

	String statusText = "";
	boolean retrying = false;
	boolean cardRead = false;
	boolean waiting = false;

	IdentityCardZ cardInfo = new IdentityCardZ();
	private String jsonResult;
	boolean resultReady = false;

	/**
	 * Read outcome polled by waitForResult: -2 while reading, 0 or 5 yield the card JSON, and 1, 2
	 * or -1 end the wait early with that code.
	 */
	volatile int stateCode = 0;

	CommandChannel dataHolder = null;
	/**
	 * Progress counter; sendOrderMessage reports twice its value, never above 100.
	 */
	volatile int orderTimes = 0;
	int sequence = 0;

	String simSerial = "";
	String meid = "";
	String userId = "";
	DataListener listener = new ResponseHandler(this);

	public CardReaderThread(Handler handler, Context context) {
		super("ALLCardReader Handler", 10);
		resultHandler = handler;
		this.context = context;
		dataHolder = new CommandChannel();
		// The thread starts here, so sendHandler exists only after onLooperPrepared has run on the
		// new thread.
		start();
	}

	public final void startReading() {
		resultReady = false;
		// -2 is neither a success nor an error code, so waitForResult keeps polling.
		stateCode = -2;
		if (rsaUtils == null)
			this.rsaUtils = new RSAUtils();
		if (aesUtils == null)
			this.aesUtils = new AESUtils();

		orderTimes = 1;
		retryCount = 0;
		retrying = false;
		cardRead = false;
		waiting = false;
		simSerial = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		// Falls back to a fixed serial when the device reports none, so buildCcidPacket gets a
		// non-empty value.
		if (simSerial == null || simSerial.length() <= 0)
			simSerial = "8986009615159A606708";
		meid = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		startReadThread();
	}

	/**
	 * Same reset and launch as startReading, but blocks the caller in waitForResult for up to
	 * about 30 s and returns either the card JSON or a numeric status as text.
	 */
	public final String readIdentityCard() {
		resultReady = false;
		stateCode = -2;
		if (rsaUtils == null)
			this.rsaUtils = new RSAUtils();
		if (aesUtils == null)
			this.aesUtils = new AESUtils();

		orderTimes = 1;
		retryCount = 0;
		retrying = false;
		cardRead = false;
		waiting = false;
		simSerial = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		if (simSerial == null || simSerial.length() <= 0)
			simSerial = "8986009615159A606708";
		meid = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		Log2.log("SENTER.DEVICE_LOG", "MEID: " + meid);
		startReadThread();
		return waitForResult();
	}

	final synchronized void startReadThread() {
		// Each call starts a new CardReadTask thread; synchronized only orders the starts.
		new CardReadTask(this).start();
	}

	@Override
	protected final void onLooperPrepared() {
		super.onLooperPrepared();
		// Created here rather than in the constructor because the looper exists only once the
		// thread runs.
		sendHandler = new CardReaderHandler(this, getLooper());
	}

	// Advances the progress counter and reports it (doubled, capped below 100) to the handler.
	private synchronized void sendOrderMessage(boolean reset) {
		orderTimes += 2;
		Message message = new Message();
		message.what = 20000002;
		// Example: orderTimes 49 becomes 51, 102 exceeds 100, so it drops to 48 and 96 is sent;
		// with reset, 48 becomes 50 and is also set back to 48, whereas without reset 100 is sent.
		if (orderTimes * 2 > 100) {
			orderTimes = 48;
			Log2.log("SENTER.DEVICE_LOG",
					String.format(">100 order_times= %d", orderTimes));
		}
		if (reset && orderTimes * 2 >= 100) {
			orderTimes = 48;
		}
		message.obj = (orderTimes * 2);
		Log2.log("SENTER.DEVICE_LOG",
				String.format(" order_times= %d", orderTimes));
		sendHandler.sendMessage(message);
	}

	final synchronized void closeDevice() {
		try {
			if (cardDevice != null) {
				cardDevice.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		cardDevice = null;
	}

	// Decrypts a reply whose bytes 4..7 hold the payload length; a reply holding two
	// packets is split and the one without status text is returned.
	public final byte[] decodePacket(byte[] packet) {
		// The header is 8 bytes; packet must hold at least that many, or reading bytes 4 to 7
		// fails.
		int offset = 8;
		byte[] result = null;
		byte[] packetHeader = new byte[offset];

		byte[] buffer = new byte[4];
		buffer[0] = packet[4];
		buffer[1] = packet[5];
		buffer[2] = packet[6];
		buffer[3] = packet[7];
		final int packetObjectSize = android_serialport_api.b.b(buffer);

		System.arraycopy(packet, 0, packetHeader, 0, offset);
		// Exact fit, e.g. length field 32 and 40 bytes in all: the payload is decrypted, the
		// header's length field is rewritten with the plaintext length, and header plus plaintext
		// are returned.
		if (packetObjectSize + offset == packet.length) {
			buffer = new byte[packetObjectSize];
			System.arraycopy(packet, offset, buffer, 0,
					packetObjectSize);
			byte[] plain = aesUtils.decrypt(sessionKey,
					buffer, buffer.length);
			buffer = android_serialport_api.b.b(plain.length);
			System.arraycopy(buffer, 0, packetHeader, 4,
					buffer.length);
			buffer = android_serialport_api.b.a(packetHeader,
					plain);
			result = buffer;
		} else if (packetObjectSize + offset < packet.length) {
			packetHeader = Arrays.copyOfRange(packet, 0,
					packetObjectSize + offset);
			buffer = Arrays.copyOfRange(packet,
					packetObjectSize + offset, packet.length);
			packetHeader = CardCommandHelper.decryptPacket(
					packetHeader, aesUtils, sessionKey);
			buffer = CardCommandHelper.decryptPacket(
					buffer, aesUtils, sessionKey);

			// Status text from either part is kept, the second part's overriding the first's; the
			// first part is returned unless it carries status.
			if (CardCommandHelper.hasStatus(packetHeader)) {
				statusText = CardCommandHelper
						.getStatus(packetHeader);
			}
			if (CardCommandHelper.hasStatus(buffer)) {
				statusText = CardCommandHelper
						.getStatus(buffer);
			}
			if (!CardCommandHelper.hasStatus(packetHeader))
				return packetHeader;
			return buffer;
		}
		return result;
	}

	// Polls every 250 ms (up to 121 times) until the card has been read or an error state is set.
	private String waitForResult() {
		int i = 0;
		JSONObject object = null;
		do {
			// resultReady is checked before sleeping, so a finished read returns at once; a ready
			// state other than 0 or 5 comes back as its code.
			if (resultReady) {
				Log2.log("SENTER.STAGE_LOG", " iStateRet: " + stateCode);
				if ((stateCode == 0) || (stateCode == 5)) {

					object = new JSONObject();
					try {
						object.put("address", cardInfo.address);

						JSONArray jsonArray = new JSONArray();
						// avatar must already be set when resultReady turns true, because it is
						// iterated directly.
						for (byte b : cardInfo.avatar) {
							jsonArray.put(b);
						}
						object.put("avatar", jsonArray);

						object.put("birth", cardInfo.birth);
						object.put("cardNo", cardInfo.cardNo);
						object.put("dn", cardInfo.dn);
						object.put("ethnicity", cardInfo.ethnicity);
						object.put("name", cardInfo.name);
						object.put("period", cardInfo.period);
						object.put("SAMID", cardInfo.SAMID);
						object.put("sex", cardInfo.sex);
						object.put("authority", cardInfo.authority);
						JSONArray jsonArray2 = new JSONArray();
						if (cardInfo.originalBytes != null && cardInfo.originalBytes.length > 0) {
							for (byte b : cardInfo.originalBytes) {
								jsonArray2.put(b);
							}
						}
						object.put("originalBytes", jsonArray2);
						object.put("originalString", cardInfo.originalString);
						object.put("checkcode", cardInfo.checkcode);

						jsonResult = object.toString();
						if (jsonResult == null || jsonResult.length() < 2) {
							if (resultHandler != null) {
								resultHandler
										.sendEmptyMessage(90000009);
							}
							return jsonResult;
						}
						// 30000003 tells the caller's handler that the JSON is ready.
						if (resultHandler != null) {
							resultHandler
									.sendEmptyMessage(30000003);
						}
						return jsonResult;
					} catch (JSONException e) {
						Log2.log("SENTER.STAGE_LOG", jsonResult);
						// "4" is returned when a field cannot be put into the JSON object.
						return "4";
					}
				}
				return String.format("%d", stateCode);
			}

			SystemClock.sleep(250);
			// These error codes end the wait even before resultReady is set.
			if ((stateCode == 1) || (stateCode == 2) || (stateCode == -1)) {
				return String.format("%d", stateCode);
			}

			++i;
		} while (i <= 120);
		return String.format("%d", Integer.valueOf(3));
	}

	public final int getReaderType() {
		return readerType;
	}

	public final void setReaderType(int readerType) {
		this.readerType = readerType;
	}

	public final String getPortName() {
		return portName;
	}

	public final void setPortName(String portName) {
		this.portName = portName;
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	boolean isNullData(byte[] data) {
		return data == null;
	}

	// Builds the AES-encrypted identification packet (SIM serial, MEID, ids, user id) into outPacket.
	boolean buildCcidPacket() {
		boolean built = false;
		if (simSerial != null || simSerial.length() > 0) {
			byte[] terminalIdLength = android_serialport_api.b.a(terminalId.length);
			byte[] cardIdLength = android_serialport_api.b.a(cardId.length);
			byte[] simBytes = simSerial.getBytes();
			// Each variable field below is its length, encoded by b.a, followed by its bytes; head
			// and tail are fixed byte runs.
			byte[] head = { -69, -69, -69, -106, 105, -69 };
			// A null device id is replaced by a fixed value so the MEID field is never empty.
			if (meid == null) {
				meid = "865166026465685";
			}
			byte[] meidBytes = meid.getBytes();
			byte[] simField = android_serialport_api.b.a(
					android_serialport_api.b.a(simBytes.length), simBytes);
			byte[] meidField = android_serialport_api.b.a(
					android_serialport_api.b.a(meidBytes.length), meidBytes);
			byte[] terminalField = android_serialport_api.b.a(terminalIdLength, terminalId);
			// extraData must be set before this call, since its length is read directly.
			byte[] extraLength = android_serialport_api.b.a(extraData.length);
			byte[] tail = { 55, 1 };
			byte[] cardField = android_serialport_api.b.a(cardIdLength, cardId);
			byte[] extraField = android_serialport_api.b.a(extraLength, extraData);
			// Used only when userId is empty; a non-empty userId replaces these bytes.
			byte[] userBytes = { -69, -69, -69, -69, -69, -69, -69, -69, -69, -69 };
			if (userId.length() > 0) {
				userBytes = userId.getBytes();
			}
			byte[] userField = android_serialport_api.b.a(
					android_serialport_api.b.a(userBytes.length), userBytes);
			// Read from the inside out, the pieces join in this order: head, SIM serial, MEID,
			// terminalId, cardId, extraData, user id, tail.
			byte[] plain = android_serialport_api.b.a(
					android_serialport_api.b.a(
							android_serialport_api.b.a(
									android_serialport_api.b.a(
											android_serialport_api.b.a(
													android_serialport_api.b.a(
															android_serialport_api.b.a(head, simField),
															meidField),
													terminalField),
											cardField),
									extraField),
							userField),
					tail);
			Log2.log("SENTER.DEVICE_LOG", "sendbyte5:" + android_serialport_api.b.c(plain)
					+ String.format("%d", Integer.valueOf(plain.length)));
			byte[] encrypted = aesUtils.encrypt(sessionKey, plain, plain.length);
			byte[] encryptedLength = android_serialport_api.b.b(encrypted.length);
			// Framing matches decodePacket: four fixed header bytes, the ciphertext length in
			// bytes 4 to 7, then the ciphertext.
			outPacket = new byte[encrypted.length + 8];
			outPacket[0] = 2;
			outPacket[1] = 0;
			outPacket[2] = 2;
			outPacket[3] = 32;
			Log2.log("SENTER.DEVICE_LOG", "AESccidLength:" + android_serialport_api.b.c(encryptedLength));
			System.arraycopy(encryptedLength, 0, outPacket, 4, encryptedLength.length);
			System.arraycopy(encrypted, 0, outPacket, 8, encrypted.length);
			built = true;
		}
		return built;
	}

	void resetOrderTimes(int times) {
		// Sets 50 whatever times is; the next sendOrderMessage makes 52, clamps it to 48 and
		// reports 96.
		orderTimes = 50;
	}

	// Converts the WLT photo data to a bitmap and posts it; on failure posts an empty image.
	void savePhoto(byte[] wltData) {
		// Null data or data under 1024 bytes is skipped entirely, posting nothing and leaving
		// stateCode unchanged.
		if (wltData != null && wltData.length >= 1024) {
			File wltFile = context.getFileStreamPath("image.wlt");
			File bmpFile = context.getFileStreamPath("image.bmp");
			String wltPath = wltFile.getAbsolutePath();
			String bmpPath = bmpFile.getAbsolutePath();
			FileOutputStream stream = null;
			DecodeWlt decoder = new DecodeWlt();
			try {
				stream = new FileOutputStream(wltPath);
				stream.write(wltData);
				stream.close();
				// Wlt2Bmp writes the bitmap to bmpPath; only a positive result posts a photo,
				// otherwise nothing is posted but both files are still removed.
				int result = decoder.Wlt2Bmp(wltPath, bmpPath);
				System.out.println("result=" + result);
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i("result", "" + result);
				if (result > 0) {
					Message message = new Message();
					message.what = 40000004;
					message.obj = CardCommandHelper.bitmapToBytes(BitmapFactory.decodeFile(bmpPath));
					sendHandler.sendMessage(message);
				}
				File file = new File(wltPath);
				if (file.isFile() && file.exists()) {
					if (file.delete()) {
						Log2.log("SENTER.DEVICE_LOG", "删除成功");
					} else {
						Log2.log("SENTER.DEVICE_LOG", "删除失败");
					}
				}
				File photoFile = new File(bmpPath);
				if (photoFile.isFile() && photoFile.exists()) {
					if (photoFile.delete()) {
						Log2.log("SENTER.DEVICE_LOG", "删除成功photo");
					} else {
						Log2.log("SENTER.DEVICE_LOG", "删除失败");
					}
				}
			} catch (Exception e) {
				// Any failure in writing, decoding or posting sets stateCode 5, which
				// waitForResult still treats as success, and posts 1024 zero bytes as the photo.
				stateCode = 5;
				byte[] blank = new byte[1024];
				Arrays.fill(blank, (byte) 0);
				Message message = new Message();
				message.what = 40000004;
				message.obj = blank;
				if (sendHandler != null) {
					sendHandler.sendMessage(message);
				}
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
