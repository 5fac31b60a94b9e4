/*
 * Handles each frame the card reader delivers and relays a multi-step exchange between the
 * reader's Bluetooth connection and a network connection, both held by the shared
 * BlueCardReaderThread. Raw frames are checked first for a three-byte marker, an OK status and a
 * handshake command. Every other frame is decoded and dispatched on its command bytes at offsets 2
 * and 3, and sometimes on bytes 8, 11 and 12. Branches either forward a command to the reader,
 * read the reply, trim and encrypt it and send it upstream, or read buffered reader data by index.
 * All progress is kept on the mediator (aesKey, dataBuffer, ivBuffer, dnBuffer, lastText,
 * sessionOpened, cardRead, lastResult), so the handshake frame must set aesKey before any
 * encrypted upload can work. Results go to the static workHandler as numeric codes, and a decoded
 * frame over 1024 bytes is parsed into an IdentityCard and photo to end the read.
 */
package cn.com.ralvivan.sdkdefault.mediator.callback;

import android.os.Message;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.common.codec.HexUtils;
import cn.com.ralvivan.sdkdefault.device.DataCallback;
import cn.com.ralvivan.sdkdefault.helper.PacketFrames;

import java.util.Arrays;

/**
 * Has no state of its own: every value it reads or writes lives on the mediator, so separate
 * instances built on the same mediator see the same progress.
 */
class ReceiveCallback implements DataCallback {

    /**
     * Provides the connections, crypto helpers, buffers and flags that this callback reads and
     * updates across successive frames.
     */
    private BlueCardReaderThread mediator;


    ReceiveCallback(BlueCardReaderThread blueMediatorThread) {
        mediator = blueMediatorThread;
    }

    /**
     * Each path ends by posting one code to workHandler, or by falling through to the final size
     * check and then returning without posting. Most paths send writeFrameAlt to the reader before
     * posting. Frames other than the three-byte marker must be at least 4 bytes long, because
     * bytes 2 and 3 are read directly.
     */
    @Override
    public final void onReceive(byte[] data) {
        // Stays null on the raw-frame branches, so the closing image check below applies only to
        // frames that went through decodeResponse.
        byte[] decodeResult = null;
        // Busy is set on every frame, but within this callback it is cleared only in the image
        // branch near the end.
        mediator.setBusy(true);
        // Matches exactly three bytes of -1, which is 0xFF unsigned. This test comes first, so a
        // 3-byte frame never reaches the index-3 reads below.
        if (data.length == 3 && data[0] == -1 && data[1] == -1 && data[2] == -1) {
            Logger.log("SENTER.DEVICE_LOG", "ff ff ff ");
            if (mediator.bluetoothConnection != null) {
                // Sends writeFrameAlt to the reader before posting the code, the same pattern as
                // most exits in this method.
                mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
            }
            BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
            return;
        }
        // On an OK status, everything from offset 6 onward is posted as the message object. For
        // example, a 20-byte frame yields a 14-byte array.
        if (PacketFrames.isOkStatus(data)) {
            byte[] avatar = Arrays.copyOfRange(data, 6, data.length);
            Message avatarMsg = new Message();
            avatarMsg.what = 40000004;
            avatarMsg.obj = avatar;
            BlueCardReaderThread.workHandler.sendMessage(avatarMsg);
            return;
        } else if (data[2] == 0x01 && data[3] == 0x20) {
            // Decrypts with the mediator's rsaUtils. A null result means the payload could not be
            // recovered, and this is reported as 10003 rather than 10002.
            byte[] payload = PacketFrames.decryptRsaPayload(data, mediator.rsaUtils);
            if (payload == null) {
                if (mediator.bluetoothConnection != null) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                }
                BlueCardReaderThread.workHandler.sendEmptyMessage(10003);
                return;
            }
            // The decrypted payload is split in two: the part after the header becomes aesKey,
            // which every later encrypted upload uses, and the header part becomes dataBuffer,
            // which feeds the reader command just below.
            mediator.aesKey = PacketFrames.extractBodyAfterHeader(payload);
            mediator.dataBuffer = PacketFrames.extractHeaderPart(payload);
            byte[] beepFrame = PacketFrames.buildCommand22(mediator.dataBuffer);
            // Presets 0xf8 as a failure marker. If bluetoothConnection is null, no send happens
            // and the value stays 0xf8, so the next check treats a missing connection the same as
            // a send that returned 0xf8.
            mediator.lastResult = 0xf8;
            if (mediator.bluetoothConnection != null) {
                mediator.lastResult = mediator.bluetoothConnection.send(beepFrame);
            }
            if (mediator.lastResult == 0xf8) {
                if (mediator.bluetoothConnection != null) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                }
                BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                return;
            }
            // Gets the reader's full reply to the command built from dataBuffer. An error frame
            // aborts the handshake with 10002.
            byte[] beepResult = PacketFrames.readFullResponse(mediator.bluetoothConnection);
            if (mediator.isErrorFrame(beepResult)) {
                if (mediator.bluetoothConnection != null) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                }
                BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                return;
            }
            // If the last byte of the extracted header bytes is zero, 10002 is posted without
            // first sending writeFrameAlt, unlike the neighbouring failure paths.
            mediator.ivBuffer = PacketFrames.extractHeaderBytes(beepResult);
            if (mediator.ivBuffer != null && mediator.ivBuffer[mediator.ivBuffer.length - 1] == 0) {
                BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                return;
            } else if (!mediator.isStateReady()) {
                if (mediator.bluetoothConnection != null) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                }
                BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                return;
            }
            // When this upload returns false, nothing is posted. Because decodeResult is still
            // null, the closing size check is skipped and the method returns silently.
            boolean sendResult = mediator.connection.send(mediator.sendPacket);
            if (sendResult) {
                if (mediator.bluetoothConnection != null) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                }
                BlueCardReaderThread.workHandler.sendEmptyMessage(90000001);
                return;
            }
        } else {
            // Every frame not matched above is decoded first, and all later offset checks apply to
            // the decoded bytes, not to the raw input.
            decodeResult = mediator.decodeResponse(data);
            Logger.log("SENTER.DEVICE_LOG", "解密数据:" + HexUtils.bytesToHex(decodeResult));
            // On a SAM error, the block extracted from the decoded frame is forwarded to the
            // reader. Code 10003 is then posted with byte 18 as its object, so the decoded frame
            // must be at least 19 bytes long.
            boolean samErr = PacketFrames.isSamError(decodeResult);
            if (samErr) {
                Logger.log("SENTER.STAGE_LOG", "sam error----");
                if (mediator.bluetoothConnection != null) {
                    mediator.bluetoothConnection.send(PacketFrames.extractSizedBlock(decodeResult));
                }
                Message samMsg = new Message();
                samMsg.what = 10003;
                samMsg.obj = decodeResult[18];
                BlueCardReaderThread.workHandler.sendMessage(samMsg);
                return;
            }
            // Command 0x03 0x20 with byte 8 set to 0x01 runs four reader commands in a fixed
            // order: beep, read, status query, light. Each step uses the same check-send,
            // read-reply, check-error pattern, and the replies are later concatenated in that same
            // order.
            if (decodeResult[2] == 0x03 && decodeResult[3] == 0x20 && decodeResult[8] == 0x01) {
                Logger.log("SENTER.DEVICE_LOG", "03 32");
                // Same 0xf8 failure marker as in the handshake branch. It is reset before each of
                // the four sends, so a leftover value from a previous step cannot pass as success.
                mediator.lastResult = 0xf8;
                if (mediator.bluetoothConnection != null) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.prepareFrame(PacketFrames.beepFrame));
                }
                if (mediator.lastResult == 0xf8) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                    }
                    BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                    return;
                }
                byte[] beepResp = PacketFrames.readFullResponse(mediator.bluetoothConnection);
                if (mediator.isErrorFrame(beepResp)) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                    }
                    BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                    return;
                }
                mediator.lastResult = 0xf8;
                if (mediator.bluetoothConnection != null) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.prepareFrame(PacketFrames.readFrame));
                }
                if (mediator.lastResult == 0xf8) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                    }
                    BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                    return;
                }
                byte[] readResp = PacketFrames.readFullResponse(mediator.bluetoothConnection);
                if (mediator.isErrorFrame(readResp)) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                    }
                    BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                    return;
                }
                mediator.lastResult = 0xf8;
                if (mediator.bluetoothConnection != null) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.prepareFrame(PacketFrames.statusQueryFrame));
                }
                if (mediator.lastResult == 0xf8) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                    }
                    BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                    return;
                }
                byte[] statusResp = PacketFrames.readFullResponse(mediator.bluetoothConnection);
                if (mediator.isErrorFrame(statusResp)) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                    }
                    BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                    return;
                }
                mediator.lastResult = 0xf8;
                if (mediator.bluetoothConnection != null) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.prepareFrame(PacketFrames.lightFrame));
                }
                if (mediator.lastResult == 0xf8) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                    }
                    BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                    return;
                }
                byte[] lightResp = PacketFrames.readFullResponse(mediator.bluetoothConnection);
                if (mediator.isErrorFrame(lightResp)) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                    BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                    return;
                }
                // A null reply from any of the four commands is reported as 10002 with the text
                // "card error" as its object, which distinguishes it from the bare 10002 posted on
                // send failures.
                if (beepResp == null || statusResp == null || readResp == null || lightResp == null) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                    }
                    Message cardError = new Message();
                    cardError.what = 10002;
                    cardError.obj = "card error";
                    BlueCardReaderThread.workHandler.sendMessage(cardError);
                    return;
                }
                // dnBuffer is sliced from the light reply before trimming, so the slice offsets
                // refer to the untrimmed frame. dnBuffer is read again later as the card's DN in
                // the image branch.
                mediator.dnBuffer = PacketFrames.sliceFields2to18(lightResp);
                beepResp = PacketFrames.trimToFrameLength(beepResp);
                readResp = PacketFrames.trimToFrameLength(readResp);
                statusResp = PacketFrames.trimToFrameLength(statusResp);
                lightResp = PacketFrames.trimToFrameLength(lightResp);
                // The four trimmed replies are joined as beep+read+status+light, then encrypted
                // under tag "1000" with the session aesKey. Changing the join order changes the
                // uploaded payload.
                byte[] finalFrame = PacketFrames.buildEncryptedFrame("1000",
                        HexUtils.concat(HexUtils.concat(beepResp, readResp), HexUtils.concat(statusResp, lightResp)),
                        mediator.aesKey, mediator.aesUtils);
                boolean uploadSuccess = mediator.connection.send(finalFrame);
                if (uploadSuccess) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                    BlueCardReaderThread.workHandler.sendEmptyMessage(90000001);
                    return;
                }
            } else if (decodeResult[2] == 0x02 && decodeResult[3] == 0x10) {
                Logger.log("SENTER.DEVICE_LOG", String.format("%02x,%02x", decodeResult[11], decodeResult[12]));
                if (decodeResult[11] == 0x00 && decodeResult[12] == (byte) 0x88) {
                    // Times the Bluetooth send in nanoseconds. The log shows whole milliseconds
                    // plus the leftover nanoseconds; for example, 3,456,789 ns is logged as "3ms
                    // :456789".
                    Long bluetoothTime = System.nanoTime();
                    mediator.lastResult = 0xf8;
                    if (mediator.bluetoothConnection != null) {
                        // Forwards the sized block taken from the decoded frame to the reader. Its
                        // reply is then trimmed and uploaded under tag "1001".
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.extractSizedBlock(decodeResult));
                    }
                    Long bluetoothTimeAfter = System.nanoTime();
                    Logger.log("蓝牙操作时间", (bluetoothTimeAfter - bluetoothTime) / 1000000 + "ms :" + ((bluetoothTimeAfter - bluetoothTime) % 1000000));

                    if (mediator.lastResult == 0xf8) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                        BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                        return;
                    }
                    byte[] rsaResp = PacketFrames.readFullResponse(mediator.bluetoothConnection);
                    if (mediator.isErrorFrame(rsaResp)) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                        BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                        return;
                    }

                    // This null check runs after isErrorFrame, so a null reply gets here only if
                    // isErrorFrame returned false for it. It is then reported as 10002 with "card
                    // error".
                    if (rsaResp == null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                        Message cardError = new Message();
                        cardError.what = 10002;
                        cardError.obj = "card error";
                        BlueCardReaderThread.workHandler.sendMessage(cardError);
                        return;
                    }
                    rsaResp = PacketFrames.trimToFrameLength(rsaResp);
                    byte[] encAndBuildFrame = PacketFrames.encryptFrame("1001", rsaResp, mediator.aesKey, mediator.aesUtils);

                    Long netTime = System.nanoTime();
                    // A missing network connection is reported as 10003, separate from the
                    // reader-side failures that post 10002.
                    if (mediator.connection == null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                        BlueCardReaderThread.workHandler.sendEmptyMessage(10003);
                        return;
                    }

                    // Network time is logged in the same millisecond-plus-remainder format as the
                    // Bluetooth timing above.
                    boolean netSendResult = mediator.connection.send(encAndBuildFrame);
                    Long netTimeAfter = System.nanoTime();
                    Logger.log("网络操作时间", (netTimeAfter - netTime) / 1000000 + "ms :" + ((netTimeAfter - netTime) % 1000000));

                    if (netSendResult) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                        BlueCardReaderThread.workHandler.sendEmptyMessage(90000001);
                        return;
                    }
                } else if (decodeResult[11] == 0x00 && decodeResult[12] == (byte) 0x84) {
                    // For 0x00 0x84, the fixed initFrame is sent directly instead of a block from
                    // the decoded frame, and there is no 0xf8 preset; only the value returned by
                    // send is checked.
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.initFrame);
                    if (mediator.lastResult == 0xf8) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                        BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                        return;
                    }
                    byte[] remoteAuthResp = PacketFrames.readFullResponse(mediator.bluetoothConnection);
                    if (mediator.isErrorFrame(remoteAuthResp)) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                        BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                        return;
                    }

                    // When the reply is null, or when the upload below returns false, nothing is
                    // posted and control falls through to the closing size check.
                    if (remoteAuthResp != null) {
                        remoteAuthResp = PacketFrames.trimToFrameLength(remoteAuthResp);
                        // The local array is named mediator and shadows the field, so the field is
                        // reached through this.mediator for the rest of this block.
                        byte[] mediator = PacketFrames.encryptFrame("1001", remoteAuthResp, this.mediator.aesKey, this.mediator.aesUtils);

                        if (this.mediator.connection == null) {
                            this.mediator.lastResult = this.mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                            BlueCardReaderThread.workHandler.sendEmptyMessage(10003);
                            return;
                        }
                        boolean remoteSendResult = this.mediator.connection.send(mediator);

                        if (remoteSendResult) {
                            if (this.mediator.bluetoothConnection != null) {
                                this.mediator.lastResult = this.mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                            }
                            BlueCardReaderThread.workHandler.sendEmptyMessage(90000001);
                            return;
                        }
                    }
                } else if (decodeResult[11] == 0x00 && decodeResult[12] == (byte) 0x82) {
                    // For 0x00 0x82, selectResp defaults to the bytes 90 00 00. When a session is
                    // already open, the reader is not contacted and this default is what gets
                    // searched below.
                    byte[] selectResp = null;
                    byte[] okStatus = {(byte) 0x90, 0x00, 0x00};
                    selectResp = okStatus;
                    // Only an unopened session forwards the sized block to the reader and waits
                    // for its reply.
                    if (!mediator.sessionOpened) {
                        mediator.lastResult = 0xf8;
                        if (mediator.bluetoothConnection != null) {
                            mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.extractSizedBlock(decodeResult));
                        }
                        if (mediator.lastResult == 0xf8) {
                            mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                            BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                            return;
                        }
                        selectResp = PacketFrames.readFullResponse(mediator.bluetoothConnection);
                        if (mediator.isErrorFrame(selectResp)) {
                            mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                            BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                            return;
                        }

                    }
                    HexUtils.bytesToHex(selectResp);
                    // Searches the hex text for the digits 900000. A match anywhere in the reply
                    // counts, not only at the start.
                    int index = HexUtils.bytesToHex(selectResp).indexOf("900000");
                    // Card files are read only once per session. readCardFiles' result becomes
                    // sessionOpened, and any exception leaves sessionOpened false.
                    if (index >= 0 && !mediator.sessionOpened) {
                        try {
                            mediator.sessionOpened = new CardFileReader(mediator.bluetoothConnection).readCardFiles();
                        } catch (Exception e) {
                            e.printStackTrace();
                            mediator.sessionOpened = false;
                            Logger.log("SENTER.DEVICE_LOG", "err call");
                        }

                        Logger.log("SENTER.DEVICE_LOG", "读文件结果:" + mediator.sessionOpened);
                    }
                    // If no session could be opened, reading stops here with 10002.
                    if (mediator.sessionOpened == false) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                        BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                        return;
                    }

                    // Stored reader data is read by index and uploaded with a tag that rises by
                    // two per index: index 0 uses "3002" here, and later frames use 1 with "3004",
                    // 2 with "3006" and 3 with "3008". Once cardRead is true, this first read is
                    // skipped.
                    if (!mediator.cardRead) {
                        try {
                            byte[] sendData = mediator.bluetoothConnection.read(0);
                            byte[] packet = PacketFrames.buildEncryptedFrame("3002", sendData, mediator.aesKey, mediator.aesUtils);

                            //发送指令

                            boolean read = mediator.connection.send(packet);
                            if (read) {
                                mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);

                                BlueCardReaderThread.workHandler.sendEmptyMessage(90000001);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);

                            BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                            return;
                        }
                    }
                }

            } else if (decodeResult[2] == 0x03 && decodeResult[3] == 0x30) {

                Logger.log("SENTER.DEVICE_LOG", "6011");
                try {
                    byte[] gotRsaData = mediator.bluetoothConnection.read(1);
                    byte[] packet = PacketFrames.buildEncryptedFrame("3004", gotRsaData, mediator.aesKey, mediator.aesUtils);

                    boolean send1 = mediator.connection.send(packet);
                    if (send1) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);

                        BlueCardReaderThread.workHandler.sendEmptyMessage(90000001);
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (mediator.bluetoothConnection != null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);

                    }

                    BlueCardReaderThread.workHandler.sendEmptyMessage(10002);

                    return;
                }

            } else if (decodeResult[2] == 0x05 && decodeResult[3] == 0x30) {
                Logger.log("SENTER.DEVICE_LOG", "6012");

                try {
                    byte[] gotRsaData = mediator.bluetoothConnection.read(2);
                    byte[] packet = PacketFrames.buildEncryptedFrame("3006", gotRsaData, mediator.aesKey, mediator.aesUtils);

                    //发送指令
                    boolean send1 = mediator.connection.send(packet);
                    if (send1) {
                        if (mediator.bluetoothConnection != null) {
                            mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);

                        }
                        BlueCardReaderThread.workHandler.sendEmptyMessage(90000001);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mediator.bluetoothConnection != null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);

                    }
                    BlueCardReaderThread.workHandler.sendEmptyMessage(10002);

                    return;
                }

            } else if (decodeResult[2] == 0x07 && decodeResult[3] == 0x30) {

                Logger.log("SENTER.DEVICE_LOG", "6013");

                try {
                    byte[] gotRsaData = mediator.bluetoothConnection.read(3);
                    if (PacketFrames.hasNonZeroByte(gotRsaData)) {
                        byte[] packet = PacketFrames.buildEncryptedFrame("3008", gotRsaData, mediator.aesKey, mediator.aesUtils);
                        boolean send1 = mediator.connection.send(packet);
                        if (send1) {
                            BlueCardReaderThread.workHandler.sendEmptyMessage(90000001);
                            return;
                        }
                    } else {
                        mediator.cardRead = true;
                        // The verify packet combines ackFrame and verifyFrame, encrypted with the
                        // session key. It is stored on the mediator as well as being sent.
                        mediator.verifyPacket = PacketFrames.encryptWithHeader(mediator.aesUtils, mediator.aesKey, PacketFrames.ackFrame, PacketFrames.verifyFrame);
                        if (mediator.connection == null) {
                            mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                            BlueCardReaderThread.workHandler.sendEmptyMessage(90000001);
                            return;
                        }
                        boolean send1 = mediator.connection.send(mediator.verifyPacket);
                        if (send1) {
                            mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                            BlueCardReaderThread.workHandler.sendEmptyMessage(90000001);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mediator.bluetoothConnection != null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);

                    }

                    BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                    return;
                }
            } else if (decodeResult[2] == 0x09 && decodeResult[3] == 0x30) {

                Logger.log("SENTER.DEVICE_LOG", "6021");
                mediator.cardRead = true;
                mediator.verifyPacket = PacketFrames.encryptWithHeader(mediator.aesUtils, mediator.aesKey, PacketFrames.ackFrame, PacketFrames.verifyFrame);
                boolean send1 = mediator.connection.send(mediator.verifyPacket);
                if (send1) {
                    if (mediator.bluetoothConnection != null) {
                        mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);

                    }

                    BlueCardReaderThread.workHandler.sendEmptyMessage(90000001);
                    return;
                }
            } else if (decodeResult[2] == 0x03 && decodeResult[3] == 0x20 && decodeResult[8] == 0x00) {

                BlueCardReaderThread.workHandler.sendEmptyMessage(90000008);

                if (mediator.bluetoothConnection != null) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                }

                return;
            } else if (decodeResult[2] == 0x05 && decodeResult[3] == 0x10) {
                String idCode = PacketFrames.extractCardString(decodeResult);
                mediator.lastText = idCode;
            }
        }

        // Reached by every decoded frame that did not return above. Only a decoded frame longer
        // than 1024 bytes is treated as card data and parsed.
        if (decodeResult != null && decodeResult.length > 1024) {
            mediator.updateProgress(50);
            Logger.log("SENTER.DEVICE_LOG", String.format("isImageResult order_times= %d", mediator.orderTimes));
            // Clears the busy flag set at the top of this method before the card data is parsed.
            mediator.setBusy(false);
            byte[] imageBlock = PacketFrames.stripImageHeader(decodeResult);
            byte[] cardData = PacketFrames.extractCardData(imageBlock);
            // At least 14 bytes are needed because the two length fields occupy offsets 10 to 13.
            if (cardData == null || cardData.length < 14) {
                if (mediator.bluetoothConnection != null) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                }
                BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                return;
            }
            // block lengths are stored big-endian at offsets 10 and 12, the blocks start at offset 14
            int textLength = ((cardData[10] & 0xff) << 8) + (cardData[11] & 0xff);
            int photoLength = ((cardData[12] & 0xff) << 8) + (cardData[13] & 0xff);
            // Requires the text, the 14-byte header and the photo plus one extra byte to fit. For
            // example, textLength 256 and photoLength 1024 need at least 256+14+1024+1 = 1295
            // bytes, with the photo occupying offsets 270 to 1294.
            if (textLength + 14 + photoLength + 1 > cardData.length) {
                if (mediator.bluetoothConnection != null) {
                    mediator.lastResult = mediator.bluetoothConnection.send(PacketFrames.writeFrameAlt);
                }
                BlueCardReaderThread.workHandler.sendEmptyMessage(10002);
                return;
            }
            IdentityCard card = PacketFrames.parseIdentityCard(cardData);
            // DN comes from dnBuffer, set during the 0x03 0x20 four-command exchange, and SAMID
            // comes from lastText, set by a 0x05 0x10 frame. Both are read before resetCardState
            // runs.
            card.DN = HexUtils.bytesToString(mediator.dnBuffer);
            card.SAMID = mediator.lastText;
            mediator.resetCardState();
            // The copy takes photoLength+1 bytes, one more than the stored length, which is why
            // the bound check above includes the +1.
            byte[] photo = new byte[photoLength + 1];
            System.arraycopy(cardData, textLength + 14, photo, 0, photoLength + 1);
            byte[] photoHeader = new byte[2];
            photoHeader[1] = 32;
            HexUtils.concat(HexUtils.concat(photoHeader, HexUtils.intToBytes(photoLength)), photo);
            // The parsed card is posted with code 30000003 before the photo bytes are handed to
            // handlePhoto.
            Message cardMsg = new Message();
            cardMsg.what = 30000003;
            cardMsg.obj = card;
            BlueCardReaderThread.workHandler.sendMessage(cardMsg);
            mediator.handlePhoto(photo);
            Logger.log("SENTER.DEVICE_LOG", ">1024");
            if (mediator.bluetoothConnection != null) {
                // Tells the reader the read is finished. stopReading and finishRead then run, in
                // that order, after the card and photo have been passed on.
                mediator.bluetoothConnection.send(PacketFrames.readDoneFrame);
            }
            mediator.stopReading();
            mediator.finishRead();
            return;
        }
    }
}
