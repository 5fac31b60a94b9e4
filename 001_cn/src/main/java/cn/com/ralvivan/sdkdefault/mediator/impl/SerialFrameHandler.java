/*
 * Handles each frame read from the serial card reader: it sorts the frame by its leading bytes and
 * runs the next step of an exchange between the device and a network client. The three-byte 0xFF
 * frame, pass-through frames and the key frame are tested on the raw bytes. Every other case is
 * tested on the frame returned by reader.decodeFrame. A step writes commands to
 * reader.mOutputStream, reads the answer with CardProtocol.readResponse on reader.cardPort, wraps
 * results with CardProtocol.buildPacket or buildOrderPacket, and sends them through reader.client.
 * Fields such as keyAddress, sessionKey, dn, samId, filesRead and uploadFinished live on the
 * shared SerialPortCardReader, so later steps rely on earlier frames having filled them, and
 * outcomes are posted as numeric codes to the static SerialPortCardReader.handler.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.callback.FrameListener;
import cn.com.ralvivan.sdkdefault.helper.CardProtocol;

import java.io.IOException;
import java.util.Arrays;

/**
 * Serial Frame Handler
 */
final class SerialFrameHandler implements FrameListener {

	/**
	 * The one reader this handler works for. Every branch reads or updates its stream, port,
	 * client and session fields, so this handler and the reader share that state.
	 */
	private SerialPortCardReader reader;

	SerialFrameHandler(SerialPortCardReader reader) {
		this.reader = reader;
	}

	/**
	 * Branches are tried top to bottom and only the first match runs. A branch that returns ends
	 * the call. A branch that falls through (a false client send, a null 0x0084 order, or the
	 * SAM-id frame) reaches the final size check, which parses card data only when the decoded
	 * frame is longer than 1024 bytes.
	 */
	@Override
	public final void onFrameReceived(byte[] frame) {
		// Stays null until the decode inside the error-frame test runs, so the 0xFF, pass-through
		// and key-frame branches never see decoded bytes.
		byte[] b = null;
		// Sets the keep-alive state to true for every frame before any branch runs; only the
		// card-data path at the end sets it back to false.
		reader.updateKeepAlivePacket(true);
		// Exactly three bytes, all 0xFF: the device gets RESET_CMD and the handler gets 10002,
		// with no decoding.
		if (frame.length == 3 && frame[0] == (byte) 0xFF
				&& frame[1] == (byte) 0xFF && frame[2] == (byte) 0xFF) {

			Log.e("CARDREADER.DEVICE_LOG", "ff ff ff ");

			// Every write in this method is skipped when the stream is null, but the message is
			// still posted, so the handler learns the outcome either way.
			if (reader.mOutputStream != null) {
				try {
					reader.mOutputStream.write(CardProtocol.RESET_CMD);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			SerialPortCardReader.handler.sendEmptyMessage(10002);

			return;
		}

		// Pass-through frames are not decoded. The first six bytes are dropped and the rest goes
		// to the handler as code 40000004, with no reset written.
		if (CardProtocol.isPassThroughFrame(frame)) {
			// For a 10-byte frame this yields bytes 6 to 9, four bytes in all.
			byte[] payload = Arrays.copyOfRange(frame, 6, frame.length);

			Message msg = new Message();
			msg.what = 40000004;
			msg.obj = payload;
			SerialPortCardReader.handler.sendMessage(msg);
			return;
		} else if (frame[2] == 0x01 && frame[3] == 0x20) {
			byte[] keyFrame = CardProtocol.decryptKeyFrame(frame, reader.localKey);
			if (keyFrame == null) {

				if (reader.mOutputStream != null) {
					try {
						reader.mOutputStream.write(CardProtocol.RESET_CMD);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				SerialPortCardReader.handler.sendEmptyMessage(10003);
				return;
			} else {
				// keyAddress and publicKey are kept on the reader. Every later buildPacket,
				// buildOrderPacket and buildFinishPacket call reads keyAddress, so those packets
				// depend on this frame having been handled first.
				reader.keyAddress = CardProtocol.parseKeyAddress(keyFrame);
				reader.publicKey = CardProtocol.parsePublicKey(keyFrame);
				// The write-key command built from the public key goes to the device, and the
				// device's reply is then read from cardPort within this same call. A failed write
				// resets and posts 10002.
				byte[] wSerial = CardProtocol.buildWriteKeyCommand(reader.publicKey);
				Log.e("CARDREADER.DEVICE_LOG",
						"Serialport write:" + android_serialport_api.b.c(wSerial));
				try {
					if (reader.mOutputStream != null) {
						reader.mOutputStream.write(wSerial);
					}
				} catch (IOException e) {
					e.printStackTrace();

					try {
						if (reader.mOutputStream != null) {
							reader.mOutputStream.write(CardProtocol.RESET_CMD);
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					SerialPortCardReader.handler.sendEmptyMessage(10002);
					return;
				}
				byte[] cDevice = CardProtocol.readResponse(reader.cardPort);

				// An error reply aborts with a reset and 10002. The same write, read and check
				// pattern repeats for each device command later in this method.
				if (reader.isResponseError(cDevice)) {
					if (reader.mOutputStream != null) {
						try {
							reader.mOutputStream
									.write(CardProtocol.RESET_CMD);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					SerialPortCardReader.handler
							.sendEmptyMessage(10002);
					return;
				}
				// Device info, device code and the auth response are all cut from the one reply;
				// checkAuthResponse then judges the response just stored, and a failure resets
				// with 10002.
				reader.deviceInfo = CardProtocol.parseDeviceInfo(cDevice);
				reader.deviceCode = CardProtocol.parseDeviceCode(cDevice);
				reader.setAuthResponse(CardProtocol.parseAuthResponse(cDevice));

				if (!reader.checkAuthResponse()) {
					if (reader.mOutputStream != null) {
						try {
							reader.mOutputStream
									.write(CardProtocol.RESET_CMD);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					SerialPortCardReader.handler
							.sendEmptyMessage(10002);
					return;
				}
				// Sends the reader's existing authPacket, not a packet built here. On success the
				// port is reset and 90000001 posted. On a false result b is still null, so the
				// final size check is skipped and the call ends with nothing posted.
				boolean sendresult = reader.client.send(reader.authPacket);
				if (sendresult) {
					if (reader.mOutputStream != null) {
						try {
							reader.mOutputStream
									.write(CardProtocol.RESET_CMD);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

					SerialPortCardReader.handler
							.sendEmptyMessage(90000001);

					return;
				}

			}
		} else if (CardProtocol.isErrorFrame(b = reader.decodeFrame(frame))) {
			// The decode runs inside the condition above, so b holds the decoded frame for this
			// branch and every later one. For an error frame, a reply built from b is echoed to
			// the device, and byte 18 of b, autoboxed to a Byte, is posted with code 10003.
			if (reader.mOutputStream != null) {
				try {
					reader.mOutputStream.write(CardProtocol
							.buildReply(b));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Message msg = new Message();
			msg.what = 10003;
			msg.obj = b[18];
			SerialPortCardReader.handler.sendMessage(msg);
			return;
		} else if (b[2] == 0x03 && b[3] == 0x20 && b[8] == (byte) 1) {
			DeviceLog.debug("CARDREADER.DEVICE_LOG", "03 32");
			try {
				if (reader.mOutputStream != null) {
					Log.e("CARDREADER.DEVICE_LOG",
							"serial write:"
									+ android_serialport_api.b
											.c(CardProtocol.buildCommand(CardProtocol.DEVICE_ID_QUERY)));
					reader.mOutputStream.write(CardProtocol
							.buildCommand(CardProtocol.DEVICE_ID_QUERY));
				}
			} catch (IOException e) {
				e.printStackTrace();

				try {
					if (reader.mOutputStream != null) {
						reader.mOutputStream.write(CardProtocol.RESET_CMD);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				SerialPortCardReader.handler.sendEmptyMessage(10002);
				return;
			}
			// Each reply is kept for the final packet. The next command is written only after this
			// reply passes isResponseError, so the device never has two queries outstanding.
			byte[] cDevice0010 = CardProtocol.readResponse(reader.cardPort);
			if (reader.isResponseError(cDevice0010)) {
				if (reader.mOutputStream != null) {
					try {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(10002);
				return;
			}

			try {
				if (reader.mOutputStream != null) {
					Log.e("CARDREADER.DEVICE_LOG",
							"serial write:"
									+ android_serialport_api.b
											.c(CardProtocol
													.buildCommand(CardProtocol.HARDWARE_VERSION_QUERY)));
					reader.mOutputStream.write(CardProtocol
							.buildCommand(CardProtocol.HARDWARE_VERSION_QUERY));
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (reader.mOutputStream != null) {
						reader.mOutputStream.write(CardProtocol.RESET_CMD);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				SerialPortCardReader.handler.sendEmptyMessage(10002);
				return;
			}
			byte[] cDevice0012 = CardProtocol.readResponse(reader.cardPort);
			if (reader.isResponseError(cDevice0012)) {
				if (reader.mOutputStream != null) {
					try {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(10002);
				return;
			}

			try {
				if (reader.mOutputStream != null) {
					Log.e("CARDREADER.DEVICE_LOG",
							"serial write:"
									+ android_serialport_api.b
											.c(CardProtocol
													.buildCommand(CardProtocol.SOFTWARE_VERSION_QUERY)));
					reader.mOutputStream.write(CardProtocol
							.buildCommand(CardProtocol.SOFTWARE_VERSION_QUERY));
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					if (reader.mOutputStream != null) {
						reader.mOutputStream.write(CardProtocol.RESET_CMD);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(10002);
				return;
			}
			byte[] cDevice0015 = CardProtocol.readResponse(reader.cardPort);
			if (reader.isResponseError(cDevice0015)) {
				if (reader.mOutputStream != null) {
					try {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(10002);
				return;
			}

			try {
				if (reader.mOutputStream != null) {
					Log.e("CARDREADER.DEVICE_LOG",
							"serial write:"
									+ android_serialport_api.b
											.c(CardProtocol
													.buildCommand(CardProtocol.DEVICE_DATE_QUERY)));
					reader.mOutputStream.write(CardProtocol
							.buildCommand(CardProtocol.DEVICE_DATE_QUERY));
				}
			} catch (IOException e) {
				e.printStackTrace();

				try {
					if (reader.mOutputStream != null) {
						reader.mOutputStream.write(CardProtocol.RESET_CMD);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				SerialPortCardReader.handler.sendEmptyMessage(10002);
				return;
			}
			byte[] cDevice0018 = CardProtocol.readResponse(reader.cardPort);
			if (reader.isResponseError(cDevice0018)) {
				if (reader.mOutputStream != null) {
					try {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(10002);
				return;
			}

			// The four replies are checked for null only after all queries are done. Any null ends
			// with a reset, code 10002 and the string "card error" as the message object.
			if (cDevice0010 == null || cDevice0012 == null
					|| cDevice0015 == null || cDevice0018 == null) {
				if (reader.mOutputStream != null) {
					try {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}

				Message msg = new Message();
				msg.what = 10002;
				msg.obj = "card error";
				SerialPortCardReader.handler.sendMessage(msg);

				return;
			}

			// dn is cut from the date reply and kept on the reader; the card record built at the
			// end takes its DN from it.
			reader.dn = CardProtocol
					.parseDn(cDevice0018);
			byte[] cDeviceId = CardProtocol.toPayload(cDevice0010);
			byte[] cDeviceHVersion = CardProtocol
					.toPayload(cDevice0012);
			byte[] cDeviceSVersion = CardProtocol
					.toPayload(cDevice0015);
			byte[] cDeviceDate = CardProtocol
					.toPayload(cDevice0018);

			// The four payloads pass through android_serialport_api.b.a in two pairs, ID with
			// hardware version and software version with date, and then the two results together.
			// The outcome is sent as packet type 1000 under keyAddress and sessionKey.
			byte[] cDeviceInfo = android_serialport_api.b
					.a(android_serialport_api.b.a(cDeviceId,
							cDeviceHVersion), android_serialport_api.b.a(
							cDeviceSVersion, cDeviceDate));
			byte[] send1000 = CardProtocol.buildPacket(
					"1000", cDeviceInfo, reader.keyAddress,
					reader.sessionKey);
			boolean sendresult = reader.client.send(send1000);
			// A false send falls through to the final size check, where this short frame is not
			// parsed as card data.
			if (sendresult) {
				if (reader.mOutputStream != null) {
					try {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(90000001);
				return;
			}
		} else if (b[2] == 0x11 && b[3] == 0x30) {
			// Decoded type 11 30: bytes 13 up to two before the end are relayed to the device
			// inside a fixed 34-byte frame. For a 30-byte b this takes b[13] to b[27], 15 bytes.
			byte[] cDevice_8583 = Arrays.copyOfRange(b, 13, b.length - 2);
			DeviceLog.debug("CARDREADER.DEVICE_LOG",
					"recv数据:" + android_serialport_api.b.c(cDevice_8583));

			int iind_8583 = 34;
			// The payload is copied in at offset 14 of the 34-byte frame, so it may hold at most
			// 20 bytes and fill indices 14 to 33. A 21-byte payload is rejected with a reset and
			// 10002.
			if (cDevice_8583.length > iind_8583 - 14) {
				if (reader.mOutputStream != null) {
					try {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(10002);
				return;
			}
			// Byte 0 holds the frame length 34, and bytes 1, 7, 10 and 33 stay zero. The copy
			// below overwrites from 14 for as many bytes as the payload has, so a 15-byte payload
			// covers 14 to 28 and leaves 29 to 33 as set here.
			byte[] ret_8583 = new byte[iind_8583];
			ret_8583[0] = (byte) iind_8583;
			ret_8583[2] = (byte) 0xaa;
			ret_8583[3] = (byte) 0xaa;
			ret_8583[4] = (byte) 0xaa;
			ret_8583[5] = (byte) 0x96;
			ret_8583[6] = (byte) 0x69;

			ret_8583[8] = (byte) 0x19;
			ret_8583[9] = (byte) 0x02;

			ret_8583[11] = (byte) 0xff;
			ret_8583[12] = (byte) 0xa3;

			ret_8583[13] = (byte) 0x13;
			ret_8583[14] = (byte) 0x01;

			ret_8583[15] = (byte) 0x07;
			ret_8583[16] = (byte) 0x10;
			ret_8583[17] = (byte) 0x11;
			ret_8583[18] = (byte) 0x22;
			ret_8583[19] = (byte) 0x33;
			ret_8583[20] = (byte) 0x44;
			ret_8583[21] = (byte) 0x55;
			ret_8583[22] = (byte) 0x66;
			ret_8583[23] = (byte) 0x77;
			ret_8583[24] = (byte) 0x88;
			ret_8583[25] = (byte) 0x11;
			ret_8583[26] = (byte) 0x22;
			ret_8583[27] = (byte) 0x33;
			ret_8583[28] = (byte) 0x44;
			ret_8583[29] = (byte) 0x55;
			ret_8583[30] = (byte) 0x66;
			ret_8583[31] = (byte) 0x77;
			ret_8583[32] = (byte) 0x88;

			// Received data overwrites the template from offset 14
			System.arraycopy(cDevice_8583, 0, ret_8583, 14,
					cDevice_8583.length);

			DeviceLog.debug("CARDREADER.DEVICE_LOG", "replace数据:"
					+ android_serialport_api.b.c(ret_8583));
			try {

				if (reader.mOutputStream != null) {
					Log.e("CARDREADER.DEVICE_LOG",
							"serial write:" + android_serialport_api.b.c(ret_8583));
					reader.mOutputStream.write(ret_8583);

				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					reader.mOutputStream
							.write(CardProtocol.RESET_CMD);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				SerialPortCardReader.handler.sendEmptyMessage(10002);
				return;
			}

			// The device's answer to the relayed frame is read back and re-wrapped for the server
			// as packet type 3012.
			byte[] cDevice_time = CardProtocol.readResponse(reader.cardPort);
			if (reader.isResponseError(cDevice_time)) {
				if (reader.mOutputStream != null) {
					try {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(10002);
				return;
			}
			DeviceLog.debug("CARDREADER.DEVICE_LOG",
					"return数据:" + android_serialport_api.b.c(cDevice_time));

			// Takes 35 bytes, indices 4 to 38 of the reply. copyOfRange pads the end with zeros
			// when the reply is shorter than 39 bytes.
			byte rsp_15[] = Arrays.copyOfRange(cDevice_time, 4, 39);

			DeviceLog.debug("CARDREADER.DEVICE_LOG",
					"return数据1:" + android_serialport_api.b.c(rsp_15));

			// 48-byte frame for the server. The 35 bytes copied at offset 12 fill indices 12 to
			// 46, so only indices 0 to 11 and 47 keep the values set here.
			byte[] newrsp_15 = new byte[48];
			newrsp_15[1] = (byte) 0xaa;
			newrsp_15[2] = (byte) 0xaa;
			newrsp_15[3] = (byte) 0xaa;
			newrsp_15[4] = (byte) 0x96;
			newrsp_15[5] = (byte) 0x69;

			newrsp_15[7] = (byte) 0x28;
			newrsp_15[8] = (byte) 0xff;
			newrsp_15[9] = (byte) 0x02;

			newrsp_15[10] = (byte) 0xa3;
			newrsp_15[11] = (byte) 0x23;

			newrsp_15[12] = 1;
			newrsp_15[14] = 0x20;

			newrsp_15[15] = 0x11;
			newrsp_15[16] = 0x22;
			newrsp_15[17] = 0x33;
			newrsp_15[18] = 0x44;
			newrsp_15[19] = 0x55;
			newrsp_15[20] = 0x66;
			newrsp_15[21] = 0x77;
			newrsp_15[22] = (byte) 0x88;

			newrsp_15[23] = 0x11;
			newrsp_15[24] = 0x22;
			newrsp_15[25] = 0x33;
			newrsp_15[26] = 0x44;
			newrsp_15[27] = 0x55;
			newrsp_15[28] = 0x66;
			newrsp_15[29] = 0x77;
			newrsp_15[30] = (byte) 0x88;

			newrsp_15[31] = 0x11;
			newrsp_15[32] = 0x22;
			newrsp_15[33] = 0x33;
			newrsp_15[34] = 0x44;
			newrsp_15[35] = 0x55;
			newrsp_15[36] = 0x66;
			newrsp_15[37] = 0x77;
			newrsp_15[38] = (byte) 0x88;

			newrsp_15[39] = 0x11;
			newrsp_15[40] = 0x22;
			newrsp_15[41] = 0x33;
			newrsp_15[42] = 0x44;
			newrsp_15[43] = 0x55;
			newrsp_15[44] = 0x66;
			newrsp_15[45] = 0x77;
			newrsp_15[46] = (byte) 0x88;

			System.arraycopy(rsp_15, 0, newrsp_15, 12, rsp_15.length);

			byte[] sData = CardProtocol.buildPacket(
					"3012", newrsp_15, reader.keyAddress,
					reader.sessionKey);
			// With no client the port is reset and 10003 posted. A false send falls through to the
			// final size check.
			if (reader.client != null) {
				boolean sendresult = reader.client.send(sData);
				if (sendresult) {
					if (reader.mOutputStream != null) {
						try {
							reader.mOutputStream
									.write(CardProtocol.RESET_CMD);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					SerialPortCardReader.handler
							.sendEmptyMessage(90000001);

					return;
				}
			} else {
				if (reader.mOutputStream != null) {

					try {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(10003);
				return;
			}

		} else if (b[2] == 0x02 && b[3] == 0x10) {
			// Decoded type 02 10 splits on the status in bytes 11 and 12. Statuses 0x0088 and
			// 0x0084 relay a device order to the server as packet 1001, and 0x0082 reads the card
			// files and starts the upload.
			DeviceLog.debug("CARDREADER.DEVICE_LOG",
					String.format("%02x,%02x", b[11], b[12]));
			// 0x0088: the reply built from b is written first, and the device's next answer is
			// what gets forwarded.
			if (b[11] == 0x00 && b[12] == (byte) 0x88) {

				long ncurtime = System.nanoTime();
				try {
					if (reader.mOutputStream != null) {
						Log.e("CARDREADER.DEVICE_LOG",
								"Serial write:"
										+ android_serialport_api.b.c(CardProtocol
												.buildReply(b)));
						reader.mOutputStream
								.write(CardProtocol.buildReply(b));
					}
				} catch (IOException e) {
					e.printStackTrace();

					try {
						if (reader.mOutputStream != null) {
							reader.mOutputStream
									.write(CardProtocol.RESET_CMD);
						}
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					SerialPortCardReader.handler
							.sendEmptyMessage(10002);
					return;
				}
				byte[] carddevice_order = CardProtocol.readResponse(reader.cardPort);

				if (reader.isResponseError(carddevice_order)) {
					if (reader.mOutputStream != null) {
						try {
							reader.mOutputStream
									.write(CardProtocol.RESET_CMD);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					SerialPortCardReader.handler
							.sendEmptyMessage(10002);
					return;
				}

				// A null order is reported as "card error" with code 10002 and is not sent. With
				// no client the port is reset and 10003 posted instead.
				if (carddevice_order != null) {
					byte[] send_order_withheader = CardProtocol.toPayload(carddevice_order);
					DeviceLog.debug("CARDREADER.DEVICE_LOG",
							"send 123123:" + android_serialport_api.b.c(send_order_withheader));
					byte[] send_order = CardProtocol.buildOrderPacket("1001", send_order_withheader, reader.keyAddress, reader.sessionKey);
					long nCurtime = System.nanoTime();
					if (reader.client != null) {
						boolean sendresult = reader.client.send(send_order);
						if (sendresult) {
							if (reader.mOutputStream != null) {
								try {
									reader.mOutputStream
											.write(CardProtocol.RESET_CMD);
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							}
							SerialPortCardReader.handler
									.sendEmptyMessage(90000001);

							return;
						}
					} else {
						if (reader.mOutputStream != null) {
							try {
								reader.mOutputStream
										.write(CardProtocol.RESET_CMD);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						SerialPortCardReader.handler
								.sendEmptyMessage(10003);
						return;
					}
				} else {
					if (reader.mOutputStream != null) {
						try {
							reader.mOutputStream
									.write(CardProtocol.RESET_CMD);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

					Message msg = new Message();
					msg.what = 10002;
					msg.obj = "card error";
					SerialPortCardReader.handler.sendMessage(msg);
					return;
				}
			} else if (b[11] == 0x00 && b[12] == (byte) 0x84) {
				// 0x0084: READ_NEXT_CMD takes the place of the built reply. The rest follows the
				// 0x0088 path, except that a null order posts nothing and falls through to the
				// size check.
				try {
					if (reader.mOutputStream != null) {
						Log.e("CARDREADER.DEVICE_LOG",
								"Serial write:"
										+ android_serialport_api.b
												.c(CardProtocol.READ_NEXT_CMD));

						reader.mOutputStream
								.write(CardProtocol.READ_NEXT_CMD);
					}
				} catch (IOException e) {
					e.printStackTrace();

					try {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					SerialPortCardReader.handler.sendEmptyMessage(10002);
					return;
				}
				byte[] carddevice_order = CardProtocol.readResponse(reader.cardPort);

				if (reader.isResponseError(carddevice_order)) {
					if (reader.mOutputStream != null) {
						try {
							reader.mOutputStream
									.write(CardProtocol.RESET_CMD);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					SerialPortCardReader.handler
							.sendEmptyMessage(10002);
					return;
				}

				if (carddevice_order != null) {
					byte[] send_order_withheader = CardProtocol.toPayload(carddevice_order);
					byte[] send_order = CardProtocol.buildOrderPacket("1001", send_order_withheader, reader.keyAddress, reader.sessionKey);

					if (reader.client == null) {
						if (reader.mOutputStream != null) {
							try {
								reader.mOutputStream
										.write(CardProtocol.RESET_CMD);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
						SerialPortCardReader.handler
								.sendEmptyMessage(10003);
						return;
					}

					boolean sendresult = reader.client.send(send_order);
					if (sendresult) {
						if (reader.mOutputStream != null) {
							try {
								reader.mOutputStream
										.write(CardProtocol.RESET_CMD);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}

						SerialPortCardReader.handler
								.sendEmptyMessage(90000001);

						return;
					}
				}
			} else if (b[11] == 0x00 && b[12] == (byte) 0x82) {
				// These three default bytes stand in for the device state once files are read. The
				// device is queried with the built reply only while filesRead is false.
				byte[] device_state = new byte[] { (byte) 0x90, (byte) 0x00,
						(byte) 0x00 };
				if (!reader.filesRead) {
					try {
						if (reader.mOutputStream != null) {
							Log.e("CARDREADER.DEVICE_LOG",
									"Serial write:"
											+ android_serialport_api.b.c(CardProtocol
													.buildReply(b)));

							reader.mOutputStream
									.write(CardProtocol.buildReply(b));
						}
					} catch (IOException e) {
						e.printStackTrace();

						try {
							if (reader.mOutputStream != null) {
								reader.mOutputStream
										.write(CardProtocol.RESET_CMD);
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						SerialPortCardReader.handler
								.sendEmptyMessage(10002);

						return;
					}

					device_state = CardProtocol.readResponse(reader.cardPort);
					if (reader.isResponseError(device_state)) {
						if (reader.mOutputStream != null) {
							try {
								reader.mOutputStream
										.write(CardProtocol.RESET_CMD);
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}

						SerialPortCardReader.handler
								.sendEmptyMessage(10002);

						return;
					}
				}
				android_serialport_api.b.c(device_state);

				// readCardFiles runs only when the state text contains "900000" and the files are
				// not read yet. filesRead records success, so later 0x0082 frames skip both the
				// device query and the file read, and an exception counts as not read.
				if (android_serialport_api.b.c(device_state).indexOf("900000") >= 0) {
					if (!reader.filesRead) {
						try {
							reader.filesRead = reader.cardPort.readCardFiles();
						} catch (Exception e) {
							e.printStackTrace();
							reader.filesRead = false;
							DeviceLog.debug("CARDREADER.DEVICE_LOG", "err call");
						}
						DeviceLog.debug("CARDREADER.DEVICE_LOG", "读文件结果:"
								+ reader.filesRead);
					}
				}
				// If the files were not read, the exchange resets with 10002. Otherwise file 0 is
				// uploaded as packet 3002, unless uploadFinished is already set.
				if (!reader.filesRead) {
					if (reader.mOutputStream != null) {
						try {
							reader.mOutputStream
									.write(CardProtocol.RESET_CMD);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					SerialPortCardReader.handler
							.sendEmptyMessage(10002);
					return;
				} else {
					if (!reader.uploadFinished) {
						try {
							// File indices 0 to 3 are sent by successive frames: 0 here, 1 on 03
							// 30, 2 on 05 30 and 3 on 07 30, each as its own packet type. Any
							// exception here resets with 10002.
							byte[] cpbtmp = reader.cardPort.getFileData(0);
							byte[] btphoto = CardProtocol.buildPacket(
									"3002", cpbtmp, reader.keyAddress,
									reader.sessionKey);

							boolean sendresult = reader.client
									.send(btphoto);

							if (sendresult) {
								if (reader.mOutputStream != null) {
									Log.e("CARDREADER.DEVICE_LOG",
											"Serial write:"
													+ android_serialport_api.b
															.c(CardProtocol.RESET_CMD));
									reader.mOutputStream
											.write(CardProtocol.RESET_CMD);
								}
								SerialPortCardReader.handler
										.sendEmptyMessage(90000001);
								return;
							}
						} catch (Exception e) {
							e.printStackTrace();

							try {
								if (reader.mOutputStream != null) {
									reader.mOutputStream
											.write(CardProtocol.RESET_CMD);
								}
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							SerialPortCardReader.handler
									.sendEmptyMessage(10002);
							return;
						}
					}
				}

			}
		} else if (b[2] == 0x03 && b[3] == 0x30) {

			// Decoded 03 30: file 1 goes out as packet 3004. An exception from reading the file,
			// sending, or writing the reset ends with a reset attempt and 10002.
			DeviceLog.debug("CARDREADER.DEVICE_LOG", "6011");
			try {

				byte[] cpbtmp = reader.cardPort.getFileData(1);
				byte[] btphoto = CardProtocol.buildPacket("3004",
						cpbtmp, reader.keyAddress, reader.sessionKey);
				boolean sendresult = reader.client.send(btphoto);
				if (sendresult) {
					if (reader.mOutputStream != null) {

						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					}
					SerialPortCardReader.handler
							.sendEmptyMessage(90000001);

					return;
				}

			} catch (Exception e) {
				e.printStackTrace();

				try {
					if (reader.mOutputStream != null) {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(10002);
				return;
			}

		} else if (b[2] == 0x05 && b[3] == 0x30) {

			// Decoded 05 30: file 2 goes out as packet 3006, with the same failure handling as
			// file 1.
			DeviceLog.debug("CARDREADER.DEVICE_LOG", "6012");
			try {
				byte[] wx = reader.cardPort.getFileData(2);
				byte[] btstory = CardProtocol.buildPacket("3006",
						wx, reader.keyAddress, reader.sessionKey);
				boolean sendresult = reader.client.send(btstory);
				if (sendresult) {
					if (reader.mOutputStream != null) {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					}
					SerialPortCardReader.handler
							.sendEmptyMessage(90000001);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();

				try {
					if (reader.mOutputStream != null) {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(10002);
				return;
			}
		} else if (b[2] == 0x07 && b[3] == 0x30) {
			// Decoded 07 30: file 3 is sent as packet 3008 when it has data. That success posts
			// 90000001 without writing RESET_CMD, unlike the other upload steps.
			DeviceLog.debug("CARDREADER.DEVICE_LOG", "6013");

			try {
				byte[] cFinger = reader.cardPort.getFileData(3);
				if (CardProtocol.hasData(cFinger)) {
					byte[] btfinger = CardProtocol.buildPacket(
							"3008", cFinger, reader.keyAddress,
							reader.sessionKey);
					boolean sendresult = reader.client.send(btfinger);
					if (sendresult) {

						SerialPortCardReader.handler
								.sendEmptyMessage(90000001);
						return;
					}
				} else {
					// An empty file 3 ends the upload. uploadFinished stops further file-0
					// uploads, and the finish packet built from sessionKey and keyAddress is
					// stored on the reader. Without a client the port is still reset and 90000001
					// posted.
					reader.uploadFinished = true;
					reader.finishPacket = CardProtocol.buildFinishPacket(reader.sessionKey,
							reader.keyAddress, CardProtocol.FINISH_TYPE,
							CardProtocol.FINISH_DATA);
					if (reader.client != null) {
						boolean sendresult = reader.client
								.send(reader.finishPacket);
						if (sendresult) {
							if (reader.mOutputStream != null) {
								reader.mOutputStream
										.write(CardProtocol.RESET_CMD);
							}
							SerialPortCardReader.handler
									.sendEmptyMessage(90000001);
							return;
						}

					} else {
						if (reader.mOutputStream != null) {
							reader.mOutputStream
									.write(CardProtocol.RESET_CMD);
						}
						SerialPortCardReader.handler
								.sendEmptyMessage(90000001);

						return;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();

				try {
					if (reader.mOutputStream != null) {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(10002);
				return;
			}

		} else if (b[2] == 0x09 && b[3] == 0x30) {
			// Decoded 09 30 ends the upload directly, building the same finish packet as the
			// empty-file-3 case and storing it on the reader.
			DeviceLog.debug("CARDREADER.DEVICE_LOG", "6021");
			reader.uploadFinished = true;
			reader.finishPacket = CardProtocol.buildFinishPacket(reader.sessionKey,
					reader.keyAddress, CardProtocol.FINISH_TYPE,
					CardProtocol.FINISH_DATA);

			boolean sendresult = reader.client.send(reader.finishPacket);
			if (sendresult) {

				if (reader.mOutputStream != null) {
					try {
						reader.mOutputStream
								.write(CardProtocol.RESET_CMD);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				SerialPortCardReader.handler
						.sendEmptyMessage(90000001);

				return;
			}
		} else if (b[2] == 0x03 && b[3] == 0x20 && b[8] == 0) {
			// Type 03 20 with byte 8 equal to 0 posts 90000008 first and writes the reset
			// afterwards, the reverse of the order used elsewhere.
			SerialPortCardReader.handler
					.sendEmptyMessage(90000008);
			if (reader.mOutputStream != null) {
				try {
					reader.mOutputStream
							.write(CardProtocol.RESET_CMD);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			return;
		} else if (b[2] == 0x05 && b[3] == 0x10) {
			// The SAM id is stored for the card record built at the end. This branch does not
			// return, so control goes on to the size check.
			reader.samId = CardProtocol.parseSamId(b);
		}

		// A frame longer than 1024 bytes carries the complete card data
		if (b != null) {
			// Only a decoded frame of more than 1024 bytes is treated as card data. A branch that
			// fell through with a shorter frame ends here with nothing posted.
			if (b.length > 1024) {
				// The timeout is set to 50 and keep-alive is set to false before parsing starts.
				reader.setTimeOut(50);
				DeviceLog.debug("CARDREADER.DEVICE_LOG", String.format(
						"isImageResult order_times= %d", reader.orderTimes));
				reader.updateKeepAlivePacket(false);
				// The card data is extracted from b and then decoded. A null result, or one
				// shorter than the 14 bytes the header reads need, resets with 10002.
				byte[] resultP = CardProtocol.decodeCardData(CardProtocol.extractCardData(b));

				if (resultP == null || resultP.length < 14) {
					if (reader.mOutputStream != null) {
						try {
							reader.mOutputStream
									.write(CardProtocol.RESET_CMD);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					SerialPortCardReader.handler
							.sendEmptyMessage(10002);
					return;
				}

				// Bytes 10 and 11, and then 12 and 13, are big-endian lengths: first of the block
				// before the photo, then of the photo. For example, 01 00 and 04 00 give 256 and
				// 1024.
				int iCount = ((resultP[10] & 0xFF) << 8) + (resultP[11] & 0xFF);

				int irpt_len = ((resultP[12] & 0xFF) << 8) + (resultP[13] & 0xFF);

				// The +1 matches the photo copy below, which takes irpt_len + 1 bytes. With the
				// example lengths the data must be at least 14 + 256 + 1024 + 1 = 1295 bytes.
				if (14 + iCount + irpt_len + 1 > resultP.length) {
					if (reader.mOutputStream != null) {
						try {
							reader.mOutputStream
									.write(CardProtocol.RESET_CMD);
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
					SerialPortCardReader.handler
							.sendEmptyMessage(10002);
					return;
				}

				// The parsed record gets DN, SAMID and the raw bytes, which are also stored as
				// unwrapped Base64. These fields come from state left by earlier frames.
				IdentityCard id = CardProtocol.parseIdentityCard(resultP);

				id.DN = android_serialport_api.b.d(reader.dn);

				id.SAMID = reader.samId;

				id.originalBytes = resultP;
				id.originalString = Base64.encodeToString(resultP,
						Base64.NO_WRAP);

				// onCardParsed runs before the record is posted and before the photo is handed
				// over.
				reader.onCardParsed();

				// With the example lengths the photo slice is 1025 bytes, starting at offset 14 +
				// 256 = 270.
				byte[] rpt_Photo = new byte[irpt_len + 1];
				System.arraycopy(resultP, iCount + 14,
						rpt_Photo, 0, irpt_len + 1);

				byte[] rpt_len = android_serialport_api.b.b(irpt_len);

				byte[] header = new byte[2];
				header[1] = 0x20;
				rpt_len = android_serialport_api.b.a(header, rpt_len);
				android_serialport_api.b.a(rpt_len, rpt_Photo);

				// A remark follows five 0xAA marker bytes after the photo
				int ind = 14 + iCount + irpt_len + 1;
				// Needs the five marker bytes plus 32 remark bytes after the photo. With the
				// example, the data must be at least 1295 + 37 = 1332 bytes, and the remark is
				// read from 1300 to 1331 and decoded with the platform default charset. If there
				// is no marker, checkcode is set to an empty string.
				if (resultP.length >= ind + 5 + 32
						&& resultP[ind] == (byte) 0xaa
						&& resultP[ind + 1] == (byte) 0xaa
						&& resultP[ind + 2] == (byte) 0xaa
						&& resultP[ind + 3] == (byte) 0xaa
						&& resultP[ind + 4] == (byte) 0xaa) {
					byte[] rptRemark = new byte[32];
					ind += 5;
					System.arraycopy(resultP, ind, rptRemark, 0, 32);

					id.checkcode = new String(rptRemark);
				} else {
					id.checkcode = "";
				}

				// The finished record goes to the handler as code 30000003, and only then is the
				// photo slice passed to reader.handlePhoto.
				Message msg = new Message();
				msg.what = 30000003;
				msg.obj = id;
				SerialPortCardReader.handler.sendMessage(msg);

				reader.handlePhoto(rpt_Photo);

				DeviceLog.debug("CARDREADER.DEVICE_LOG", ">1024");

				try {
					if (reader.mOutputStream != null) {
						Log.e("CARDREADER.DEVICE_LOG",
								"Serial write:"
										+ android_serialport_api.b
												.c(CardProtocol.CLOSE_CARD_CMD));

						// CLOSE_CARD_CMD is written and the thread sleeps 50 ms before closeCard.
						// A failed write is only printed, and closeCard runs in either case.
						reader.mOutputStream
								.write(CardProtocol.CLOSE_CARD_CMD);
						SystemClock.sleep(50);
						Log.e("CARDREADER.DEVICE_LOG", "wait 50");
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.e("CARDREADER.DEVICE_LOG", "closeCard");
				reader.closeCard();

				Log.e("CARDREADER.DEVICE_LOG", "ClosePort");
				return;
			}
		}
	}
}
