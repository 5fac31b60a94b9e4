/*
 * Drives the card-reading exchange by classifying each frame handed to onDataReceived. A frame is
 * either answered by commanding the reader through mediator.usbReader.transceive, relayed as an
 * encrypted packet through mediator.socketClient, or turned into a numbered message for
 * NfcDevice.messageHandler. A frame whose bytes 2 and 3 are 1 and 32 is RSA-decrypted to set the
 * session key and device info, and later outgoing packets are encrypted with that key. Other
 * frames are decrypted and dispatched on bytes 2 and 3, with the 02 16 kind dispatched again on
 * bytes 11 and 12. Branches that do not return fall through to a final check that treats a
 * decrypted frame over 1024 bytes as the complete card record, which is then parsed and posted
 * with its photo.
 */
package cn.com.ralvivan.sdkdefault.mediator.callback;

import android.os.Message;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.core.bluetooth.BluetoothConnection;
import cn.com.ralvivan.sdkdefault.bluetooth.ConnectionState;
import cn.com.ralvivan.sdkdefault.helper.PacketFrames;
import cn.com.ralvivan.sdkdefault.listener.DataCallback;

import java.util.Arrays;

final class DeviceResponseListener implements DataCallback {
	private NfcDevice mediator;

	DeviceResponseListener(NfcDevice device) {
		this.mediator = device;
	}

	@Override
	public final void onDataReceived(byte[] response) {
		// Marks the device as reading on every frame; only the complete-record path at the end
		// clears the flag.
		NfcDevice.setReading(mediator, true);
		// ff ff ff from the device means the card could not be read
		if ((response.length == 3)
				&& (response[0] == -1)
				&& (response[1] == -1)
				&& (response[2] == -1)) {
			DeviceLog.log("SENTER.DEVICE_LOG", "ff ff ff ");
			NfcDevice.messageHandler.sendEmptyMessage(10002);
			return;
		}
		boolean sendFailed=false;
		byte[] rsaPayload=null;
		byte[] decrypted = null;
		// A frame with an OK status carries the photo from byte 6 onward, so a 1030-byte frame
		// yields a 1024-byte photo posted as 40000004. This check runs before the length guard
		// below.
		if(PacketFrames.isOkStatus(response)){
			byte[] photo = Arrays.copyOfRange(response, 6,
					response.length);
			Message photoMessage = new Message();
			photoMessage.what = 40000004;
			photoMessage.obj = photo;
			NfcDevice.messageHandler.sendMessage(photoMessage);
			return;
		}
		// Frames shorter than four bytes count as card errors, and this guard keeps the reads of
		// bytes 2 and 3 in range.
		if (response.length < 4) {
			NfcDevice.messageHandler.sendEmptyMessage(10002);
			return;
		}
		if ((response[2] == 1) && (response[3] == 32)) {
			rsaPayload = PacketFrames.decryptRsaPayload(response,
					mediator.rsaUtils);
			// A null payload means RSA decryption failed, and it is posted as the SAM error 10003
			// rather than as a card error.
			if (rsaPayload == null) {
				NfcDevice.messageHandler.sendEmptyMessage(10003);
				return;
			}
			mediator.sessionKey = PacketFrames.trimWriteResponse(rsaPayload);
			mediator.devInfo = PacketFrames.headerPart(rsaPayload);
			// only the key length is logged
			DeviceLog.log("SENTER.DEVICE_LOG",
					"密钥:" + (mediator.sessionKey == null ? 0 : mediator.sessionKey.length));
			byte[] serverResponse = mediator.usbReader.transceive(PacketFrames
					.buildCommand64(mediator.devInfo));
			// The reader state is checked after each transceive because a closed connection means
			// the exchange did not complete; this is reported as a card error here and in the
			// branches below.
			if (mediator.usbReader.getState() == ConnectionState.CLOSE) {
				DeviceLog.log("SENTER.DEVICE_LOG", "otg send server rand error");
				NfcDevice.messageHandler.sendEmptyMessage(10002);
				return;
			}
			DeviceLog.log("SENTER.DEVICE_LOG",
					"ServerRound:"
							+ BluetoothConnection
									.bytesToHex(mediator.devInfo));
			DeviceLog.log("SENTER.DEVICE_LOG",
					"getServerRound:"
							+ BluetoothConnection.bytesToHex(serverResponse));
			mediator.certData = PacketFrames.extractHeaderBytes(serverResponse);
			DeviceLog.log("SENTER.DEVICE_LOG", "otgDeviceAES:"
					+ BluetoothConnection.bytesToHex(mediator.certData));
			// A last byte of zero in certData is treated as a failed device response.
			if ((mediator.certData != null)
					&& (0 == mediator.certData[(-1 + mediator.certData.length)])) {
				DeviceLog.log("SENTER.DEVICE_LOG", "otg send device aes error");
				NfcDevice.messageHandler.sendEmptyMessage(10002);
				return;
			}
			if (!NfcDevice.sendCcid(mediator)) {
				DeviceLog.log("SENTER.DEVICE_LOG", "otg send ccid error2");
				NfcDevice.messageHandler.sendEmptyMessage(10002);
				return;
			}
            // A true result from socketClient.send is handled as a failed send everywhere in this
            // class and reported as 90000001, which the handler logs as SERVER_CANNOT_CONNECT.
            if(mediator.socketClient.send(mediator.requestPacket)){
            	DeviceLog.log("SENTER.DEVICE_LOG", "otg send ccid error1");
    			NfcDevice.messageHandler.sendEmptyMessage(90000001);
    			return;
            }
			return;
		}
		decrypted = mediator.decrypt(response);
		DeviceLog.log("SENTER.DEVICE_LOG",
				"解密数据:" + BluetoothConnection.bytesToHex(decrypted));
		// The 13-byte minimum keeps the index reads up to byte 12 in range; byte 18 is checked
		// separately below.
		if ((decrypted == null) || (decrypted.length < 13)) {
			NfcDevice.messageHandler.sendEmptyMessage(10002);
			return;
		}
		if (PacketFrames.isSamError(decrypted)) {
			DeviceLog.log("SENTER.STAGE_LOG", "sam error----");
			Message samMessage = new Message();
			samMessage.what = 10003;
			// The SAM error posts byte 18 as its code when the frame is long enough, and 0
			// otherwise. The posted message is handled asynchronously, while buildChunk(decrypted,
			// 11) goes to the reader right away.
			samMessage.obj = Byte.valueOf(decrypted.length > 18 ? decrypted[18] : 0).byteValue();
			NfcDevice.messageHandler.sendMessage(samMessage);
			byte[] chunk = PacketFrames.buildChunk(decrypted, 11);
			mediator.usbReader.transceive(chunk);
			return;
		}
		// Frame 03 32 with byte 8 equal to 1 starts the card session. Four fixed frames go to the
		// reader in the order beep, read, status query and light, and the blocks of their replies
		// are concatenated in that same order and sent encrypted under "1000".
		if ((decrypted[2] == 3) && (decrypted[3] == 32) && (decrypted[8] == 1)) {
			DeviceLog.log("SENTER.DEVICE_LOG", "03 32");
			byte[] questa = mediator.usbReader.transceive(PacketFrames.padTo64WithLength(PacketFrames.beepFrame));
			byte[] questb = mediator.usbReader.transceive(PacketFrames.padTo64WithLength(PacketFrames.readFrame));
			DeviceLog.log("SENTER.DEVICE_LOG", "questa:" + BluetoothConnection.bytesToHex(questa));
			DeviceLog.log("SENTER.DEVICE_LOG", "questb:" + BluetoothConnection.bytesToHex(questb));
			byte[] fileFirst = mediator.usbReader.transceive(PacketFrames.padTo64WithLength(PacketFrames.statusQueryFrame));
			byte[] fileSecond = mediator.usbReader.transceive(PacketFrames.padTo64WithLength(PacketFrames.lightFrame));
			DeviceLog.log("SENTER.DEVICE_LOG", "读文件40:" + BluetoothConnection.bytesToHex(fileFirst));
			DeviceLog.log("SENTER.DEVICE_LOG", "读文件40:" + BluetoothConnection.bytesToHex(fileSecond));
			if (mediator.usbReader.getState() == ConnectionState.CLOSE) {
				NfcDevice.messageHandler.sendEmptyMessage(10002);
				return;
			}
			if ((questa != null) && (questb != null) && (fileFirst != null) && (fileSecond != null)) {
				// blockBuffer keeps fields from the light-frame reply, and they become the card's
				// DN when the full record arrives.
				mediator.blockBuffer=PacketFrames.sliceFields2to18(fileSecond);
				byte[] questaBlock = PacketFrames
								.extractFixedBlock(questa);
				byte[] questbBlock = PacketFrames
								.extractFixedBlock(questb);
				byte[] fileFirstBlock = PacketFrames
								.extractFixedBlock(fileFirst);
				byte[] fileSecondBlock = PacketFrames
								.extractFixedBlock(fileSecond);
				byte[] fileRequest = BluetoothConnection.concat(
						BluetoothConnection.concat(questaBlock,
								questbBlock),
						BluetoothConnection.concat(fileFirstBlock,
								fileSecondBlock));
				DeviceLog.log("SENTER.DEVICE_LOG",
						"发送读文件40:"
								+ BluetoothConnection
										.bytesToHex(fileRequest));
				byte[] encryptedRequest = PacketFrames.encryptFrame("1000",
						fileRequest, mediator.sessionKey,
						mediator.aesUtils);
				if(mediator.socketClient.send(encryptedRequest)){
					NfcDevice.messageHandler.sendEmptyMessage(90000001);
					return;
				}
			} else {
				Message errorMessage = new Message();
				errorMessage.what = 10002;
				errorMessage.obj = "card error";
				NfcDevice.messageHandler.sendMessage(errorMessage);
				return;
			}
		} else if ((decrypted[2] == 2) && (decrypted[3] == 16)) {
			DeviceLog.log("SENTER.DEVICE_LOG",
					String.format("%02x,%02x", decrypted[11],
							decrypted[12]));
			if ((decrypted[11] == 0) && (decrypted[12] == -120)) {
				byte[] cardReply = mediator.usbReader.transceive(PacketFrames.buildCardCommand(decrypted));
				DeviceLog.log("SENTER.DEVICE_LOG",
						"内部鉴别:" + BluetoothConnection.bytesToHex(cardReply));
				if (mediator.usbReader.getState() == ConnectionState.CLOSE) {
					NfcDevice.messageHandler.sendEmptyMessage(10002);
					return;
				}
				if (cardReply == null) {
					Message errorMessage = new Message();
					errorMessage.what = 10002;
					errorMessage.obj = "card error";
					NfcDevice.messageHandler.sendMessage(errorMessage);
					return;
				}
				// The card reply is encrypted under "1001", the same tag the 0x84 case uses.
				byte[] packet = PacketFrames.encryptAuthFrame("1001",PacketFrames.extractFixedBlock(cardReply),mediator.sessionKey, mediator.aesUtils);
				if (mediator.aesUtils == null) {
					DeviceLog.log("SENTER.DEVICE_LOG", "mAESUtils == null");
				}
				DeviceLog.log("SENTER.DEVICE_LOG",
						"发送网络数据:"
								+ BluetoothConnection
										.bytesToHex(packet));
				if (mediator.socketClient == null) {
					DeviceLog.log("SENTER.DEVICE_LOG",
							"发送网络数据:" + "socket null");
				}else{
					// When socketClient is null, sendFailed stays false and nothing is posted for
					// this frame.
					sendFailed=mediator.socketClient.send(packet);
				}
				if(sendFailed){
					DeviceLog.log("SENTER.DEVICE_LOG", "发送网络数据:" + "失败");
					NfcDevice.messageHandler.sendEmptyMessage(90000001);
					return;
				}
			} else if ((decrypted[11] == 0) && (decrypted[12] == -124)) {
				byte[] randomReply = mediator.usbReader.transceive(PacketFrames.buildCardCommand(decrypted));
				DeviceLog.log("SENTER.DEVICE_LOG","随机数:" + BluetoothConnection.bytesToHex(randomReply));
				if (mediator.usbReader.getState() == ConnectionState.CLOSE) {
					NfcDevice.messageHandler
							.sendEmptyMessage(10002);
					return;
				}
				if (randomReply != null) {
					byte[] packet = PacketFrames.encryptAuthFrame("1001",PacketFrames.extractFixedBlock(randomReply),mediator.sessionKey, mediator.aesUtils);
					if(mediator.socketClient.send(packet)){
						DeviceLog.log("SENTER.DEVICE_LOG", "发送网络数据:" + "失败");
						NfcDevice.messageHandler.sendEmptyMessage(90000001);
						return;
					}
				}
			} else if ((decrypted[11] == 0) && (decrypted[12] == -126)) {
				byte[] authReply = mediator.usbReader.transceive(PacketFrames.buildCardCommand(decrypted));
				DeviceLog.log("SENTER.DEVICE_LOG",
						"外部鉴别:" + BluetoothConnection.bytesToHex(authReply));
				int statusIndex = BluetoothConnection.bytesToHex(authReply).indexOf(
						"900000");
				DeviceLog.log("SENTER.DEVICE_LOG", "900000位置:" + statusIndex);
				if (mediator.usbReader.getState() == ConnectionState.CLOSE) {
					NfcDevice.messageHandler.sendEmptyMessage(10002);
					return;
				}
				// FileReadCommand runs only when the reply's hex contains 900000 and
				// authentication has not yet succeeded. Once authenticated is true it does not run
				// again, and any exception it throws counts as failure.
				if ((0 <= BluetoothConnection.bytesToHex(authReply).indexOf(
						"900000")) && (!mediator.authenticated)) {
					try {		
						DeviceLog.log("SENTER.DEVICE_LOG", "get call");
						mediator.authenticated = new FileReadCommand(
								mediator.usbReader).execute();
					} catch (Exception e) {
						e.printStackTrace();
						mediator.authenticated = false;
						DeviceLog.log("SENTER.DEVICE_LOG", "err call");
					}
					DeviceLog.log("SENTER.DEVICE_LOG", "读文件结果:"
							+ mediator.authenticated);
				}
				if (!mediator.authenticated) {
					DeviceLog.log("SENTER.DEVICE_LOG",
							"取身份证失败:" + mediator.authenticated);
					NfcDevice.messageHandler
							.sendEmptyMessage(10002);
					return;
				}
				// The four card blocks go out one per incoming frame: block 0 here as "3002", then
				// blocks 1, 2 and 3 under "3004", "3006" and "3008" when frames 03 48, 05 48 and
				// 07 48 arrive. Exceptions in these reads are only printed, so the frame gets no
				// reply.
				if (!mediator.finished) {
					try {
						byte[] fileData = mediator.usbReader.readBlock(0);
						byte[] packet = PacketFrames.encryptFrame("3002",fileData, mediator.sessionKey, mediator.aesUtils);
	                   if(mediator.socketClient.send(packet)){
	                		NfcDevice.messageHandler.sendEmptyMessage(90000001);
	        				return;
	                	}	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if ((decrypted[2] == 3) && (decrypted[3] == 48)) {
			DeviceLog.log("SENTER.DEVICE_LOG", "6011");
			try {
				byte[] fileData = mediator.usbReader.readBlock(1);
				byte[] packet = PacketFrames.encryptFrame("3004",
						fileData, mediator.sessionKey,
						mediator.aesUtils);
				if(mediator.socketClient.send(packet)){
            		NfcDevice.messageHandler.sendEmptyMessage(90000001);
    				return;
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ((decrypted[2] == 5) && (decrypted[3] == 48)) {
			DeviceLog.log("SENTER.DEVICE_LOG", "6012");
			try {
				byte[] fileData = mediator.usbReader.readBlock(2);
				byte[] packet = PacketFrames.encryptFrame("3006",fileData, mediator.sessionKey, mediator.aesUtils);
				if(mediator.socketClient.send(packet)){
            		NfcDevice.messageHandler.sendEmptyMessage(90000001);
    				return;
            	}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ((decrypted[2] == 7) && (decrypted[3] == 48)) {
			DeviceLog.log("SENTER.DEVICE_LOG", "6013");
			try {
				byte[] fingerprint = mediator.usbReader.readBlock(3);
				// An all-zero fingerprint block is not sent. Instead, finished is set and the ack
				// and verify frames go out at once, which is the same step frame 09 48 takes after
				// a fingerprint has been sent.
				if(PacketFrames.hasNonZeroByte(fingerprint)){
					byte[] packet = PacketFrames.encryptFrame("3008",fingerprint, mediator.sessionKey,mediator.aesUtils);
					if(mediator.socketClient.send(packet)){
						NfcDevice.messageHandler.sendEmptyMessage(90000001);
	    				return;
					}
				}else{
                DeviceLog.log("SENTER.DEVICE_LOG", "启动读卡 no zhiwen");
                mediator.finished = true;
                mediator.extraBuffer = PacketFrames.encryptWithHeader(mediator.aesUtils, mediator.sessionKey, PacketFrames.ackFrame, PacketFrames.verifyFrame);
                if (mediator.socketClient == null) {
                	DeviceLog.log("SENTER.DEVICE_LOG", " socket == null");}
                if(mediator.socketClient.send(mediator.extraBuffer)){
                	NfcDevice.messageHandler.sendEmptyMessage(90000001);
    				return;
                }		
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ((decrypted[2] == 9) && (decrypted[3] == 48)) {
			DeviceLog.log("SENTER.DEVICE_LOG", "6021");
			DeviceLog.log("SENTER.DEVICE_LOG", "启动读卡 have zhiwen");
			mediator.finished = true;
			mediator.extraBuffer = PacketFrames.encryptWithHeader(mediator.aesUtils, mediator.sessionKey, PacketFrames.ackFrame, PacketFrames.verifyFrame);
			if(mediator.socketClient.send(mediator.extraBuffer)){
				NfcDevice.messageHandler.sendEmptyMessage(90000001);
				return;
			}
		} else {
			// Frame 03 32 with byte 8 equal to 0 is posted as 90000008 and ends the read.
			if ((decrypted[2] == 3) && (decrypted[3] == 32) && (decrypted[8] == 0)) {
				DeviceLog.log("SENTER.DEVICE_LOG", "非法sam:");
				NfcDevice.messageHandler.sendEmptyMessage(90000008);
				return;
			}
			// Frame 05 16 supplies the string that is later stored as the card's SAMID.
			if ((decrypted[2] == 5) && (decrypted[3] == 16)) {
				mediator.lastMessage = PacketFrames
						.extractCardString(decrypted);
			}
		}
		// Every branch that did not return reaches this check, where a decrypted frame over 1024
		// bytes is taken as the full card record.
		if ((decrypted != null) && (decrypted.length > 1024)) {
			mediator.orderTimes = 50;
			NfcDevice.setReading(mediator, false);
			
			byte[] payload = PacketFrames.extractLengthPayload(decrypted);
			byte[] cardData = PacketFrames
					.reassembleChunks(payload);
			if ((cardData == null) || (cardData.length < 14)) {
				NfcDevice.messageHandler.sendEmptyMessage(10002);
				return;
			}
			// Bytes 10-11 and 12-13 are big-endian lengths of the text and the photo; for example,
			// 0x01 0x00 gives 256. With a text length of 256 and a photo length of 1024, the
			// record must hold 256 + 14 + 1024 + 1 = 1295 bytes, and the photo copy below takes
			// bytes 270 through 1294.
			int textLength = ((cardData[10] & 0xFF) << 8) + (cardData[11] & 0xFF);
			int photoLength = ((cardData[12] & 0xFF) << 8) + (cardData[13] & 0xFF);
			if (textLength + 14 + photoLength + 1 > cardData.length) {
				NfcDevice.messageHandler.sendEmptyMessage(10002);
				return;
			}
			IdentityCard identityCard = PacketFrames
					.parseIdentityCard(cardData);
			identityCard.DN = BluetoothConnection
					.bytesToHexSpaced(mediator.blockBuffer);
			identityCard.SAMID = mediator.lastMessage;
			Message cardMessage = new Message();
			cardMessage.what = 30000003;
			cardMessage.obj = identityCard;
			NfcDevice.messageHandler.sendMessage(cardMessage);
			// The socket is closed once the card message is posted. The photo is then passed to
			// handleCardData, a final chunk built from the payload goes to the reader, and
			// finishRead ends the session.
			mediator.closeSocket();
			// The photo holds photoLength + 1 bytes, one more than the stated length.
			byte[] photo = new byte[photoLength + 1];
			System.arraycopy(cardData, textLength + 14, photo, 0, photoLength + 1);
			byte[] photoHeader = { 0, 0 };
			photoHeader[1] = (byte) 32;
			byte[] headerWithLength = BluetoothConnection
					.concat(photoHeader,
							BluetoothConnection.intToBytes(photoLength));
			BluetoothConnection.concat(
					headerWithLength, photo);

			NfcDevice.handleCardData(
					mediator, photo);
			byte[] chunk = PacketFrames.buildChunk(payload, 3);
			mediator.usbReader.transceive(chunk);
			NfcDevice.finishRead(mediator);
			return;
		}
	}
}
