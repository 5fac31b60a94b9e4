/*
 * Handles each frame that a card reader delivers, working out what the frame is from a few header
 * bytes. For most frame types it runs a short exchange on r.channel (write a command, then read
 * the reply) and forwards the result, packed under r.sessionKey, through r.cardDevice.send. All
 * state is kept on the shared ReaderMediator: session key, IV, ids, stateCode and the waiting and
 * cardRead flags. The unencrypted key-exchange frame must therefore arrive before any branch that
 * encrypts. Results are posted as message codes on ReaderMediator.sendHandler, and a decrypted
 * frame longer than 1024 bytes is parsed into an IdentityCard.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.os.Message;
import android.util.Base64;

import android_serialport_api.ByteUtils;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.callback.DataListener;
import cn.com.ralvivan.sdkdefault.helper.CardCommandHelper;

import java.util.Arrays;

/**
 * A listener that keeps no state of its own; every value it reads or produces goes through the
 * mediator passed to the constructor.
 */
final class ResponseHandler2 implements DataListener {
	/**
	 * The mediator whose channel, cardDevice, keys and flags this handler reads and overwrites on
	 * every frame.
	 */
	private ReaderMediator r;

	ResponseHandler2(ReaderMediator r) {
		this.r = r;
	}

	/**
	 * Dispatches one frame; most exits first write END_COMMAND to the channel and then post a
	 * code, though heartbeat and SAM-error exits post without writing END_COMMAND.
	 */
	@Override
	public final void onDataReceived(byte[] buffer) {
		// sperated starts as the received frame and is later reused for outgoing commands and the
		// stripped image data; recSourcedata stays null unless the decrypt branch runs, and the
		// image block at the end needs it non-null.
		byte[] sperated = buffer;
		byte[] recSourcedata = null;
		// Busy is set on every frame, but in this method only the image-result path clears it
		// again.
		r.setBusy(true);
		if (sperated.length == 3) {
			// As signed Java bytes, -1 is 0xFF, so an exact three-byte frame of all 0xFF ends the
			// exchange with 10002 before any heartbeat test or decryption.
			if (sperated[0] == -1 && sperated[1] == -1 && sperated[2] == -1) {
				DebugLog.log("SENTER.DEVICE_LOG", "ff ff ff ");
				if (r.channel != null)
					r.stateCode = r.channel
							.write(CardCommandHelper.END_COMMAND);
				ReaderMediator.sendHandler
						.sendEmptyMessage(10002);
				return;
			}
		}
		// 判断是不是心跳包
		if (CardCommandHelper.isHeartBeat(sperated)) {
			// Drops the first six bytes; for example, a 10-byte heartbeat forwards bytes 6 to 9,
			// four bytes, as the obj of message 40000004.
			byte[] heartBeat = Arrays.copyOfRange(sperated, 6, sperated.length);
			Message msg = new Message();
			msg.what = 40000004;
			msg.obj = heartBeat;
			ReaderMediator.sendHandler.sendMessage(msg);
			return;
		}
		// A raw frame whose bytes 2 and 3 are 1 and 32 starts the session: an RSA-decrypted random
		// value yields r.sessionKey and r.cardId, which every later packet relies on.
		if (sperated[2] == 1 && sperated[3] == 32) {
			byte[] rand = CardCommandHelper.decryptRandom(sperated, r.rsaUtils);
			// A random value that cannot be decrypted is reported as 10003, not the 10002 used for
			// channel failures.
			if (rand == null) {
				if (r.channel != null)
					r.stateCode = r.channel
							.write(CardCommandHelper.END_COMMAND);
				ReaderMediator.sendHandler
						.sendEmptyMessage(10003);
				return;
			}
			r.sessionKey = CardCommandHelper.getSessionKey(rand);
			r.cardId = CardCommandHelper.parseServerRound(rand);

			DebugLog.log("SENTER.DEVICE_LOG",
					"encrykey_rand received");
			DebugLog.log("SENTER.DEVICE_LOG",
					"ServerRound:" + ByteUtils.toHexString(r.cardId));
			byte[] roundsec = CardCommandHelper.buildServerRoundCommand(r.cardId);
			DebugLog.log("SENTER.DEVICE_LOG",
					"write server round:" + ByteUtils.toHexString(roundsec));
			// 248 is preset as a failure marker, so a null channel leaves it unchanged and is
			// handled exactly like a write that returns 248; the same pattern guards every write
			// below.
			r.stateCode = 248;
			if (r.channel != null)
				r.stateCode = r.channel.write(roundsec);
			if (r.stateCode == 248) {
				if (r.channel != null)
					r.stateCode = r.channel
							.write(CardCommandHelper.END_COMMAND);
				ReaderMediator.sendHandler
						.sendEmptyMessage(10002);
				return;
			}

			// The reply is read synchronously right after the write; the next frame from the
			// reader is not waited for.
			byte[] roundsecReturn = CardCommandHelper.readResponse(r.channel);
			DebugLog.log("SENTER.DEVICE_LOG",
					"server round return:" + ByteUtils.toHexString(roundsecReturn));

			if (r.isErrorResponse(roundsecReturn)) {
				if (r.channel != null)
					r.stateCode = r.channel
							.write(CardCommandHelper.END_COMMAND);
				ReaderMediator.sendHandler
						.sendEmptyMessage(10002);
				return;
			}
			// The terminal id, extra data and tail data are all parsed from the one reply to the
			// server-round command.
			r.terminalId = CardCommandHelper.parseTerminalId(roundsecReturn);
			r.extraData = CardCommandHelper.parseExtraData(roundsecReturn);
			r.tailData = CardCommandHelper.parseTailData(roundsecReturn);

			DebugLog.log("SENTER.DEVICE_LOG",
					"server round ok:" + ByteUtils.toHexString(r.cardId));
			DebugLog.log("SENTER.DEVICE_LOG",
					"otgDeviceAES ok");
			DebugLog.log("SENTER.DEVICE_LOG",
					"getCard ok:" + ByteUtils.toHexString(r.tailData));

			// A false result from sendReadCardRequest aborts with 10002 before anything is sent to
			// cardDevice.
			if (!r.sendReadCardRequest()) {
				if (r.channel != null)
					r.stateCode = r.channel
							.write(CardCommandHelper.END_COMMAND);
				ReaderMediator.sendHandler
						.sendEmptyMessage(10002);
				return;
			}

			// If this send fails, nothing is posted; because recSourcedata is still null in this
			// branch, the image block at the end is skipped as well.
			boolean isSuccess = r.cardDevice.send(r.outPacket);
			if (isSuccess) {
				if (r.channel != null)
					r.stateCode = r.channel
							.write(CardCommandHelper.END_COMMAND);
				ReaderMediator.sendHandler
						.sendEmptyMessage(90000001);
				return;

			}
		} else {
			// 解密数据
			recSourcedata = r
					.decrypt(sperated);
			DebugLog.log("SENTER.DEVICE_LOG",
					"解密数据:" + ByteUtils.toHexString(recSourcedata));

			// On a SAM error the decrypted frame is passed back to the channel as a device
			// command, and byte 18 is posted with 10003; no END_COMMAND is written.
			if (CardCommandHelper.isSamError(recSourcedata)) {
				DebugLog.log("SENTER.STAGE_LOG", "sam error----");
				if (r.channel != null) {
					r.channel.write(CardCommandHelper
							.toDeviceCommand(recSourcedata));
				}
				Message msg = new Message();
				msg.what = 10003;
				msg.obj = recSourcedata[18];
				ReaderMediator.sendHandler
						.sendMessage(msg);
				return;
			}
			// Runs SAM_COMMAND_1 to SAM_COMMAND_4 in fixed order, each as a write followed by a
			// read; any failed write or error reply stops the sequence with 10002 before the next
			// command.
			if (recSourcedata[2] == 3 && recSourcedata[3] == 32 && recSourcedata[8] == 1) {

				DebugLog.log("SENTER.DEVICE_LOG", "03 32");
				
				r.stateCode = 248;
				sperated = CardCommandHelper.wrapCommand(CardCommandHelper.SAM_COMMAND_1);
				if (r.channel != null)
					r.stateCode = r.channel.write(sperated);
				if (r.stateCode == 248) {
					if (r.channel != null)
						r.stateCode = r.channel.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler.sendEmptyMessage(10002);
					return;
				}
				byte[] acquireSAMIDCom1Return = CardCommandHelper
						.readResponse(r.channel);

				if (r.isErrorResponse(acquireSAMIDCom1Return)) {
					if (r.channel != null)
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler
							.sendEmptyMessage(10002);
					return;
				}

				r.stateCode = 248;
				sperated = CardCommandHelper.wrapCommand(CardCommandHelper.SAM_COMMAND_2);
				if (r.channel != null)
					r.stateCode = r.channel.write(sperated);
				if (r.stateCode == 248) {
					if (r.channel != null)
						r.stateCode = r.channel.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler.sendEmptyMessage(10002);
					return;
				}
				byte[] acquireSAMIDCom1Return2 = CardCommandHelper
						.readResponse(r.channel);
				if (r.isErrorResponse(acquireSAMIDCom1Return2)) {
					if (r.channel != null)
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler
							.sendEmptyMessage(10002);
					return;
				}
				
				r.stateCode = 248;
				sperated = CardCommandHelper.wrapCommand(CardCommandHelper.SAM_COMMAND_3);
				if (r.channel != null)
					r.stateCode = r.channel.write(sperated);
				if (r.stateCode == 248) {
					if (r.channel != null)
						r.stateCode = r.channel.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler.sendEmptyMessage(10002);
					return;
				}
				byte[] acquireSAMIDCom1Return3 = CardCommandHelper
						.readResponse(r.channel);
				if (r.isErrorResponse(acquireSAMIDCom1Return3)) {
					if (r.channel != null)
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler
							.sendEmptyMessage(10002);
					return;
				}

				r.stateCode = 248;
				sperated = CardCommandHelper.wrapCommand(CardCommandHelper.SAM_COMMAND_4);
				if (r.channel != null)
					r.stateCode = r.channel.write(sperated);
				if (r.stateCode == 248) {
					if (r.channel != null)
						r.stateCode = r.channel.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler.sendEmptyMessage(10002);
					return;
				}
				byte[] acquireSAMIDCom1Return4 = CardCommandHelper
						.readResponse(r.channel);
				if (r.isErrorResponse(acquireSAMIDCom1Return4)) {
					r.stateCode = r.channel.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler.sendEmptyMessage(10002);
					return;
				}
				// A null reply that got past isErrorResponse is reported as 10002 with the obj
				// "card error" rather than an empty message.
				if (acquireSAMIDCom1Return == null
						|| acquireSAMIDCom1Return2 == null
						|| acquireSAMIDCom1Return3 == null
						|| acquireSAMIDCom1Return4 == null) {
					if (r.channel != null)
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
					Message msg = new Message();
					msg.what = 10002;
					msg.obj = "card error";
					ReaderMediator.sendHandler
							.sendMessage(msg);
					return;
				}
				// 开始获取iv的值
				r.iv = CardCommandHelper
						.parseIv(acquireSAMIDCom1Return4);
				// 开始拼装报文
				acquireSAMIDCom1Return = CardCommandHelper
						.extractPayload(acquireSAMIDCom1Return);
				acquireSAMIDCom1Return2 = CardCommandHelper
						.extractPayload(acquireSAMIDCom1Return2);
				acquireSAMIDCom1Return3 = CardCommandHelper
						.extractPayload(acquireSAMIDCom1Return3);
				acquireSAMIDCom1Return4 = CardCommandHelper
						.extractPayload(acquireSAMIDCom1Return4);

				// Nesting the concatenations keeps the order of the replies, so the packet body is
				// payload 1, 2, 3, then 4.
				byte[] encry = ByteUtils.concat(ByteUtils.concat(
						acquireSAMIDCom1Return, acquireSAMIDCom1Return2),
						ByteUtils.concat(acquireSAMIDCom1Return3,
								acquireSAMIDCom1Return4));

				// The four payloads travel as a single packet of type "1000" encrypted with the
				// session key set during the key exchange.
				sperated = CardCommandHelper.buildPacket("1000", encry,
						r.sessionKey,
						r.aesUtils);

				boolean isSuccess = r.cardDevice.send(sperated);
				if (isSuccess) {
					r.stateCode = r.channel
							.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler
							.sendEmptyMessage(90000001);
					return;
				}

			} else if (recSourcedata[2] == 17 && recSourcedata[3] == 48) {

				// Takes bytes 13 up to, but not including, the last two; for example, a 35-byte
				// decrypted frame gives 20 bytes, exactly filling template positions 14 to 33.
				byte[] originData = Arrays.copyOfRange(recSourcedata, 13,
						recSourcedata.length - 2);
				DebugLog.log("SENTER.DEVICE_LOG",
						"recv数据:" + ByteUtils.toHexString(originData));
				// A fixed 34-byte template; a shorter originData leaves the preset bytes after it
				// in place, and one longer than 20 bytes would not fit and makes arraycopy throw.
				byte[] resetData = new byte[34];
				resetData[0] = 0x22;
				resetData[2] = -86;
				resetData[3] = -86;
				resetData[4] = -86;
				resetData[5] = -106;
				resetData[6] = 105;
				resetData[8] = 0x19;
				resetData[9] = 0x02;
				resetData[11] = (byte) 0xFF;
				resetData[12] = (byte) 0xA3;
				resetData[13] = 0x13;
				resetData[14] = 0x01;
				resetData[15] = 0x07;
				resetData[16] = 0x10;
				resetData[17] = 0x11;
				resetData[18] = 0x22;
				resetData[19] = 0x33;
				resetData[20] = 0x44;
				resetData[21] = 0x55;
				resetData[22] = 0x66;
				resetData[23] = 0x77;
				resetData[24] = (byte) 0x88;
				resetData[25] = 0x11;
				resetData[26] = 0x22;
				resetData[27] = 0x33;
				resetData[28] = 0x44;
				resetData[29] = 0x55;
				resetData[30] = 0x66;
				resetData[31] = 0x77;
				resetData[32] = (byte) 0x88;
				System.arraycopy(originData, 0, resetData, 14,
						originData.length);
				DebugLog.log("SENTER.DEVICE_LOG",
						"replace数据:" + ByteUtils.toHexString(resetData));

				r.stateCode = 248;
				if (r.channel != null)
					r.stateCode = r.channel.write(resetData);
				if (r.stateCode == 248) {
					if (r.channel != null)
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler
							.sendEmptyMessage(10002);
					return;
				}

				byte[] acquireSAMIDCom1Return = CardCommandHelper
						.readResponse(r.channel);
				if (r.isErrorResponse(acquireSAMIDCom1Return)) {
					r.stateCode = r.channel
							.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler
							.sendEmptyMessage(10002);
					return;
				}
				// 返回数据

				DebugLog.log("SENTER.DEVICE_LOG",
						"return数据:" + ByteUtils.toHexString(acquireSAMIDCom1Return));

				// Copies reply bytes 4 to 38, always 35 bytes; Arrays.copyOfRange pads with zeros
				// if the reply is shorter than 39 bytes, and throws if it is shorter than 4.
				byte[] samid = Arrays.copyOfRange(acquireSAMIDCom1Return, 4,
						39);

				DebugLog.log("SENTER.DEVICE_LOG",
						"return数据1:" + ByteUtils.toHexString(samid));

				// The 35-byte samid is copied in at offset 12 and covers positions 12 to 46, so of
				// the preset values only bytes 1 to 11 keep theirs, and byte 47 stays 0.
				byte[] replaceData = new byte[48];
				replaceData[1] = -86;
				replaceData[2] = -86;
				replaceData[3] = -86;
				replaceData[4] = -106;
				replaceData[5] = 105;
				replaceData[7] = 0x28;
				replaceData[8] = (byte) 0xFF;
				replaceData[9] = (byte) 0x02;
				replaceData[10] = (byte) 0xA3;
				replaceData[11] = (byte) 0x23;
				replaceData[12] = 0x01;
				replaceData[14] = 0x20;
				replaceData[15] = 0x11;
				replaceData[16] = 0x22;
				replaceData[17] = 0x33;
				replaceData[18] = 0x44;
				replaceData[19] = 0x55;
				replaceData[20] = 0x66;
				replaceData[21] = 0x77;
				replaceData[22] = (byte) 0x88;
				replaceData[23] = 0x11;
				replaceData[24] = 0x22;
				replaceData[25] = 0x33;
				replaceData[26] = 0x44;
				replaceData[27] = 0x55;
				replaceData[28] = 0x66;
				replaceData[29] = 0x77;
				replaceData[30] = (byte) 0x88;
				replaceData[31] = 0x11;
				replaceData[32] = 0x22;
				replaceData[33] = 0x33;
				replaceData[34] = 0x44;
				replaceData[35] = 0x55;
				replaceData[36] = 0x66;
				replaceData[37] = 0x77;
				replaceData[38] = (byte) 0x88;
				replaceData[39] = 0x11;
				replaceData[40] = 0x22;
				replaceData[41] = 0x33;
				replaceData[42] = 0x44;
				replaceData[43] = 0x55;
				replaceData[44] = 0x66;
				replaceData[45] = 0x77;
				replaceData[46] = (byte) 0x88;
				System.arraycopy(samid, 0, replaceData, 12, samid.length);

				byte[] finalByte = CardCommandHelper.buildPacket(
						"3012", replaceData, r.sessionKey,
						r.aesUtils);

				// A missing cardDevice ends this branch with 10003 instead of sending the packet.
				if (r.cardDevice == null) {
					r.stateCode = r.channel
							.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler
							.sendEmptyMessage(10003);
					return;
				}
				boolean isSuccess = r.cardDevice.send(finalByte);
				if (isSuccess) {
					r.stateCode = r.channel
							.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler
							.sendEmptyMessage(90000001);
					return;

				}
			} else if (recSourcedata[2] == 2 && recSourcedata[3] == 16) {
				DebugLog.log(
						"SENTER.DEVICE_LOG",
						String.format("%02x,%02x", recSourcedata[11],
								recSourcedata[12]));
				// For 0x88 the decrypted frame itself is forwarded to the channel, and the reply
				// payload goes to cardDevice as card packet "1001".
				if (recSourcedata[11] == 0x00 && recSourcedata[12] == (byte) 0x88) {

					Long startTimems = System.nanoTime();
					r.stateCode = 248;
					sperated = CardCommandHelper
							.toDeviceCommand(recSourcedata);
					if (r.channel != null)
						r.stateCode = r.channel.write(sperated);

					Long endTimems = System.nanoTime();
					// Logs whole milliseconds and the remaining nanoseconds; for example,
					// 2,500,000 ns prints "2ms :500000".
					DebugLog.log("蓝牙操作时间", (endTimems - startTimems) / 1000000
							+ "ms :" + (endTimems - startTimems) % 1000000);

					if (r.stateCode == 248) {
						if (r.channel != null)
							r.stateCode = r.channel
									.write(CardCommandHelper.END_COMMAND);
						ReaderMediator.sendHandler
								.sendEmptyMessage(10002);
						return;
					}

					byte[] acquireSAMIDCom1Return = CardCommandHelper
							.readResponse(r.channel);

					if (r.isErrorResponse(acquireSAMIDCom1Return)) {
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
						ReaderMediator.sendHandler
								.sendEmptyMessage(10002);
						return;
					}

					if (acquireSAMIDCom1Return == null) {
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
						Message msg = new Message();
						msg.what = 10002;
						msg.obj = "card error";
						ReaderMediator.sendHandler
								.sendMessage(msg);
						return;
					}

					byte[] msgdata = CardCommandHelper
							.extractPayload(acquireSAMIDCom1Return);

					DebugLog.log("SENTER.DEVICE_LOG",
							"send 123123:" + ByteUtils.toHexString(msgdata));

					byte[] encrySamID = CardCommandHelper
							.buildCardPacket("1001",
									msgdata,
									r.sessionKey,
									r.aesUtils);

					// This timing covers only the cardDevice send, for comparison with the channel
					// timing above.
					Long startTime = System.nanoTime();
					if (r.cardDevice == null) {
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
						ReaderMediator.sendHandler
								.sendEmptyMessage(10003);
						return;
					}
					boolean isSuccess = r.cardDevice
							.send(encrySamID);
					Long endTime = System.nanoTime();
					DebugLog.log("网络操作时间", (endTime - startTime) / 1000000
							+ "ms :" + (endTime - startTime) % 1000000);

					if (isSuccess) {
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
						ReaderMediator.sendHandler
								.sendEmptyMessage(90000001);
						return;
					}
				} else if (recSourcedata[11] == 0x00 && recSourcedata[12] == (byte) 0x84) {
					// For 0x84 the fixed REPLY_84_COMMAND is written instead of the frame, and the
					// reply payload is forwarded as "1001".
					r.stateCode = 248;
					if (r.channel != null)
						r.stateCode = r.channel
								.write(CardCommandHelper.REPLY_84_COMMAND);
					if (r.stateCode == 248) {
						if (r.channel != null)
							r.stateCode = r.channel
									.write(CardCommandHelper.END_COMMAND);
						ReaderMediator.sendHandler
								.sendEmptyMessage(10002);
						return;
					}

					byte[] acquireReturn = CardCommandHelper
							.readResponse(r.channel);

					if (r.isErrorResponse(acquireReturn)) {
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
						ReaderMediator.sendHandler
								.sendEmptyMessage(10002);
						return;
					}

					// With a null reply nothing is sent or posted, and control continues to the
					// image check at the end.
					if (acquireReturn != null) {
						byte[] originReturn = CardCommandHelper
								.extractPayload(acquireReturn);
						byte[] sendFinal = CardCommandHelper
								.buildCardPacket("1001",
										originReturn,
										r.sessionKey,
										r.aesUtils);
						if (r.cardDevice == null) {
							r.stateCode = r.channel
									.write(CardCommandHelper.END_COMMAND);
							ReaderMediator.sendHandler
									.sendEmptyMessage(10003);
							return;
						}
						boolean isSuccess = r.cardDevice
								.send(sendFinal);

						if (isSuccess) {
							if (r.channel != null)
								r.stateCode = r.channel
										.write(CardCommandHelper.END_COMMAND);
							ReaderMediator.sendHandler
									.sendEmptyMessage(90000001);
							return;
						}

					}
				} else if (recSourcedata[11] == 0x00 && recSourcedata[12] == (byte) 0x82) {
					// For 0x82 the channel exchange and license check run only until r.cardRead
					// becomes true; after that the flow goes straight to the waiting check.
					byte[] recCard = new byte[] { (byte) 0x90, 0x00, 0x00 };
					if (!r.cardRead) {
						r.stateCode = 248;
						if (r.channel != null)
							r.stateCode = r.channel
									.write(CardCommandHelper.toDeviceCommand(recSourcedata));

						if (r.stateCode == 248) {
							if (r.channel != null)
								r.stateCode = r.channel
										.write(CardCommandHelper.END_COMMAND);
							ReaderMediator.sendHandler
									.sendEmptyMessage(10002);
							return;
						}

						recCard = CardCommandHelper
								.readResponse(r.channel);

						if (r.isErrorResponse(recCard)) {
							r.stateCode = r.channel
									.write(CardCommandHelper.END_COMMAND);
							ReaderMediator.sendHandler
									.sendEmptyMessage(10002);
							return;
						}
					}

					String sourceCard = ByteUtils.toHexString(recCard);

					// A reply containing "900000" in its hex form, on a frame where cardRead is
					// still false, triggers the license check, and its result becomes r.cardRead.
					if (sourceCard.indexOf("900000") >= 0 && !r.cardRead) {
						try {
							LicenseChecker t = new LicenseChecker(r.channel);
							r.cardRead = t.check();
						} catch (Exception e) {
							e.printStackTrace();
							// Any exception from the check leaves cardRead false, so the branch
							// below ends the exchange with 10002.
							r.cardRead = false;
							DebugLog.log("SENTER.DEVICE_LOG", "err call");
						}

						DebugLog.log("SENTER.DEVICE_LOG", "读文件结果:"
								+ r.cardRead);
					}

					if (!r.cardRead) {
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
						ReaderMediator.sendHandler
								.sendEmptyMessage(10002);
						return;
					}

					// Reader data for index 0 is sent as "3002" only when the mediator is not
					// waiting; while waiting, nothing is posted.
					if (!r.waiting) {
						try {
							byte[] apiLevelBytes = r.channel
									.readData(0);

							// Any exception from readData or the send is caught below and turned
							// into END_COMMAND plus 10002.
							boolean sent = r.cardDevice
									.send(CardCommandHelper
											.buildPacket("3002", apiLevelBytes,
													r.sessionKey,
													r.aesUtils));
							if (sent) {
								r.stateCode = r.channel
										.write(CardCommandHelper.END_COMMAND);
								ReaderMediator.sendHandler
										.sendEmptyMessage(90000001);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();
							r.stateCode = r.channel
									.write(CardCommandHelper.END_COMMAND);
							ReaderMediator.sendHandler
									.sendEmptyMessage(10002);
							return;
						}

					}

				}

			} else if (recSourcedata[2] == 3 && recSourcedata[3] == 48) {
				DebugLog.log("SENTER.DEVICE_LOG", "6011");
				try {
					byte[] platformVersion = r.channel
							.readData(1);

					boolean isSuccess = r.cardDevice.send(CardCommandHelper
									.buildPacket("3004", platformVersion,
											r.sessionKey,
											r.aesUtils));

					if (isSuccess) {
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
						ReaderMediator.sendHandler
								.sendEmptyMessage(90000001);
						return;

					}

				} catch (Exception e) {
					e.printStackTrace();
					if (r.channel != null)
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler
							.sendEmptyMessage(10002);
					return;
				}

			} else if (recSourcedata[2] == 5 && recSourcedata[3] == 48) {
				DebugLog.log("SENTER.DEVICE_LOG", "6012");
				try {

					byte[] sn = r.channel
							.readData(2);
					boolean isSuccess = r.cardDevice
							.send(CardCommandHelper
									.buildPacket("3006", sn, r.sessionKey,
											r.aesUtils));

					if (isSuccess) {
						if (r.channel != null)
							r.stateCode = r.channel
									.write(CardCommandHelper.END_COMMAND);
						ReaderMediator.sendHandler
								.sendEmptyMessage(90000001);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (r.channel != null)
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler
							.sendEmptyMessage(10002);
					return;
				}

			} else if (recSourcedata[2] == 7 && recSourcedata[3] == 48) {
				DebugLog.log("SENTER.DEVICE_LOG", "6013");
				try {
					byte[] cpuid = r.channel
							.readData(3);

					// Reader data at index 3 that fails isValid is not forwarded; instead waiting
					// is set and an init packet is stored in r.lastReply and sent.
					if (!CardCommandHelper.isValid(cpuid)) {
						r.waiting = true;
						r.lastReply = CardCommandHelper
								.buildInitPacket(r.aesUtils,
										r.sessionKey,
										CardCommandHelper.INIT_CODE,
										CardCommandHelper.INIT_PAYLOAD);

						// With no cardDevice, this path posts 90000001 rather than the 10003 that
						// other branches use.
						if (r.cardDevice == null) {
							r.stateCode = r.channel
									.write(CardCommandHelper.END_COMMAND);
							ReaderMediator.sendHandler
									.sendEmptyMessage(90000001);
							return;
						}
						boolean sent = r.cardDevice
										.send(r.lastReply);
						if (sent) {
							r.stateCode = r.channel
									.write(CardCommandHelper.END_COMMAND);
							ReaderMediator.sendHandler
									.sendEmptyMessage(90000001);
							return;

						}

					} else {
						byte[] isSuccess = CardCommandHelper
								.buildPacket("3008", cpuid,
										r.sessionKey,
										r.aesUtils);
						boolean sent = r.cardDevice.send(isSuccess);
						if (sent) {
							if (r.channel != null)
								r.stateCode = r.channel
										.write(CardCommandHelper.END_COMMAND);
							ReaderMediator.sendHandler
									.sendEmptyMessage(90000001);
							return;

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					if (r.channel != null)
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler
							.sendEmptyMessage(10002);
					return;
				}

			} else if (recSourcedata[2] == 9 && recSourcedata[3] == 48) {
				// Frame 9/48 always switches the mediator to waiting and sends the same init
				// packet, without touching the channel first.
				DebugLog.log("SENTER.DEVICE_LOG", "6021");

				r.waiting = true;
				r.lastReply = CardCommandHelper
						.buildInitPacket(r.aesUtils, r.sessionKey,
								CardCommandHelper.INIT_CODE,
								CardCommandHelper.INIT_PAYLOAD);

				boolean sent = r.cardDevice
						.send(r.lastReply);

				if (sent) {
					if (r.channel != null)
						r.stateCode = r.channel
								.write(CardCommandHelper.END_COMMAND);
					ReaderMediator.sendHandler
							.sendEmptyMessage(90000001);
					return;
				}

			}
			else if (recSourcedata[2] == 3 && recSourcedata[3] == 32 && recSourcedata[8] == 0){
				ReaderMediator.sendHandler.sendEmptyMessage(90000008);
				
				if (r.channel != null)
					r.stateCode = r.channel
							.write(CardCommandHelper.END_COMMAND);
				return;
			}
			else if (recSourcedata[2] == 5 && recSourcedata[3] == 16) {
				// 获取samid并存储
				r.samId = CardCommandHelper
						.parseSamId(recSourcedata);
			}

		}

		// =========图像结果=======
		if (recSourcedata != null && (recSourcedata.length > 1024)) {
			// Stopping the timer and clearing busy happen before parsing, so they still apply if
			// the offset check below rejects the data.
			r.stopTimer(50);

			DebugLog.log("SENTER.DEVICE_LOG",
					String.format("isImageResult order_times= %d",
							r.orderTimes));
			r.setBusy(false);
			sperated = CardCommandHelper.stripImageHeader(recSourcedata);
			byte[] bb = CardCommandHelper.parseCardData(sperated);

			// Reads a big-endian 16-bit value from bytes 10 and 11; because bb[10] is signed, a
			// first byte of 0x80 or more gives a negative value that the check below rejects,
			// while bytes 01 00 give 256.
			int nameOffset = (bb[10] << 8) + (bb[11] & 0xFF);
			IdentityCard idCard = CardCommandHelper.parseIdentityCard(bb);
			// The IV taken from the fourth SAM reply and the stored SAM id are copied into the
			// card along with the raw bytes and their Base64 form.
			idCard.DN = ByteUtils.toText(r.iv);
			idCard.SAMID = r.samId;
			idCard.originalBytes = bb;
			idCard.originalString = Base64.encodeToString(bb, Base64.NO_WRAP);

			// The data is saved before the offsets are checked, so it is saved even when the card
			// is then rejected.
			r.saveData();

			int photoOffset = (bb[12] << 8) + (bb[13] & 0xFF);
			// The photo starts at nameOffset + 14 and is photoOffset + 1 bytes long; for example,
			// nameOffset 256 and photoOffset 1023 need at least 1294 bytes, or the read ends with
			// 10002.
			if (nameOffset < 0 || photoOffset < 0
					|| nameOffset + 14 + photoOffset + 1 > bb.length) {
				if (r.channel != null)
					r.stateCode = r.channel
							.write(CardCommandHelper.END_COMMAND);
				ReaderMediator.sendHandler
						.sendEmptyMessage(10002);
				return;
			}
			byte[] photo = new byte[photoOffset + 1];

			System.arraycopy(bb, nameOffset + 14, photo, 0, photoOffset + 1);
			byte[] lengthByte = ByteUtils.intToBytes(photoOffset);

			byte[] photoLengthByte = new byte[] { 0x00, 0x20 };

			// 写入照片的长度和照片内容
			photoLengthByte = ByteUtils.concat(photoLengthByte, lengthByte);

			// 把照片长度和照片内容整合
			ByteUtils.concat(photoLengthByte, photo);
			// The check code follows right after the photo; in the example above it begins at
			// 1294.
			int checkCodeBegin = nameOffset + 14 + photoOffset + 1;

			/**
			 * 写入二代身份卡校验码
			 */
			byte[] splitbb = new byte[] { (byte) 256 - 86, (byte) 256 - 86,
					(byte) 256 - 86, (byte) 256 - 86, (byte) 256 - 86 };
			// The check code is used only when the five marker bytes are present and 32 more bytes
			// follow them; otherwise it is set to an empty string.
			if (bb.length >= checkCodeBegin + 5 + 32
					&& bb[checkCodeBegin] == splitbb[0]
					&& bb[checkCodeBegin + 1] == splitbb[1]
					&& bb[checkCodeBegin + 2] == splitbb[2]
					&& bb[checkCodeBegin + 3] == splitbb[3]
					&& bb[checkCodeBegin + 4] == splitbb[4]) {
				byte[] checkCode = new byte[32];
				System.arraycopy(bb, checkCodeBegin + 5, checkCode, 0, 32);
				// The 32 bytes become a String using the platform default charset.
				idCard.checkcode = new String(checkCode);

			} else {
				idCard.checkcode = "";
			}

			// The card is posted before the photo is saved and before the channel is told that the
			// read is over.
			Message msg = new Message();
			msg.what = 30000003;
			msg.obj = idCard;
			ReaderMediator.sendHandler
					.sendMessage(msg);

			r.savePhoto(photo);

			DebugLog.log("SENTER.DEVICE_LOG", ">1024");

			// The image path ends with CARD_READ_END_COMMAND instead of END_COMMAND and then tells
			// the mediator that the read has finished.
			if (r.channel != null)
				r.channel.write(CardCommandHelper.CARD_READ_END_COMMAND);
			r.onReadFinished();
			return;
		}
	}
}
