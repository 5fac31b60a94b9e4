/*
 * Handles each frame passed to onDataReceived: it picks a branch from the frame's header bytes,
 * exchanges commands with a card reader through the mediator's dataHolder, and forwards the
 * reader's replies through mediator.cardDevice, encrypted with the session key. Every exit posts a
 * numeric code to the static sendHandler, and most first write END_FRAME to the reader. All
 * protocol state lives in the shared CardReaderThread. The handshake branch sets sessionKey, which
 * every later encrypt call passes on, so it must run first; iv and statusText are stored along the
 * way for the final card. A decoded payload over 1024 bytes is parsed into an IdentityCard and
 * posted, and the photo is stored.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import static cn.com.ralvivan.sdkdefault.mediator.impl.CardReaderThread.sendHandler;

import android.os.Message;
import android.util.Base64;

import android_serialport_api.b;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.CardCommandHelper;
import cn.com.ralvivan.sdkdefault.listener.DataListener;

import java.util.Arrays;

/**
 * Holds no state of its own apart from the mediator reference; keys, the sequence value and the
 * cardRead and waiting flags are read from and written to the CardReaderThread, so they persist
 * between calls.
 */
class ResponseHandler implements DataListener {
    private CardReaderThread mediator;

    ResponseHandler(CardReaderThread instance) {
        mediator = instance;
    }

    @Override
    public final void onDataReceived(byte[] responseData) {
        // Stays null through the handshake branch, which never decodes. That branch therefore can
        // never trigger the card-parsing block at the end.
        byte[] payloadData = null;

        // Called with true on every incoming frame before any test. The matching call with false
        // happens only in the >1024 block.
        mediator.sendOrderMessage(true);
        // Only an exact three-byte frame of 0xFF matches. A longer frame that starts with FF FF FF
        // goes on to the later tests.
        if (responseData.length == 3 && responseData[0] == (byte) 0xff && responseData[1] == (byte) 0xff
                && responseData[2] == (byte) 0xff) {
            DebugLog.log("SENTER.DEVICE_LOG", "ff ff ff ");
            if (mediator.dataHolder != null) {
                // Close-then-post pattern repeated on nearly every exit. END_FRAME is written to
                // the reader only when dataHolder exists, its return value is kept in sequence,
                // and then a code is posted.
                mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                        CardCommandHelper.END_FRAME.length);
            }
            (sendHandler).sendEmptyMessage(10002);
            return;
        }

        // For an ack frame, the bytes after the first six are forwarded as the message object with
        // code 40000004. For example, a 10-byte ack posts a 4-byte array.
        if (CardCommandHelper.isAckFrame(responseData)) {
            byte[] ackPayload = Arrays.copyOfRange(responseData, 6, responseData.length);
            Message ackMsg = new Message();
            ackMsg.what = 40000004;
            ackMsg.obj = ackPayload;
            (sendHandler).sendMessage(ackMsg);
            return;
        }

        // Tested on the raw, undecoded frame, which must be at least four bytes long. This branch
        // is the one that fills sessionKey, which every encrypt call below depends on.
        if (responseData[2] == 1 && responseData[3] == 32) {
            byte[] roundPacket;
            // The raw frame is parsed with the mediator's rsaUtils. A null result ends the session
            // with code 10003 rather than the 10002 used by the reader exchange exits.
            roundPacket = CardCommandHelper.parseServerRound(responseData, mediator.rsaUtils);
            if (roundPacket == null) {
                if (mediator.dataHolder != null) {
                    mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                            CardCommandHelper.END_FRAME.length);
                }
                (sendHandler).sendEmptyMessage(10003);
                return;
            }

            // sessionKey and cardId both come from the same parsed round packet. cardId, which
            // holds extractServerRound's result, is what buildRoundCommand turns into the command
            // for the reader.
            mediator.sessionKey = CardCommandHelper.extractSessionKey(roundPacket);
            mediator.cardId = CardCommandHelper.extractServerRound(roundPacket);
            DebugLog.log("SENTER.DEVICE_LOG", "encrykey_rand ok");
            DebugLog.log("SENTER.DEVICE_LOG", "ServerRound:" + b.c(mediator.cardId));

            byte[] checksumPkt = CardCommandHelper.buildRoundCommand(mediator.cardId);
            DebugLog.log("SENTER.DEVICE_LOG", "write server round:" + b.c(checksumPkt));
            // Sentinel preset. If dataHolder is null no send happens, sequence stays 0xF8, and the
            // check below takes the failure exit. A send that returns 0xF8 is treated the same
            // way.
            mediator.sequence = 0xF8;
            if (mediator.dataHolder != null) {
                mediator.sequence = mediator.dataHolder.send(checksumPkt, checksumPkt.length);
            }

            if (mediator.sequence == 0xF8) {
                if (mediator.dataHolder != null) {
                    mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                            CardCommandHelper.END_FRAME.length);
                }
                (sendHandler).sendEmptyMessage(10002);
                return;
            }

            // Reaching this point means dataHolder was non-null, because otherwise sequence kept
            // its 0xF8 sentinel and the method already returned. A failed receive is only printed
            // and leaves the reply null for checkResult to judge.
            byte[] serverRoundPacket = null;
            try {
                serverRoundPacket = mediator.dataHolder.receive();
            } catch (Exception e) {
                e.printStackTrace();
            }
            DebugLog.log("SENTER.DEVICE_LOG", "server round return:" + b.c(serverRoundPacket));

            // A true result from checkResult means the reply is rejected. This holds for every
            // checkResult call in this method: true leads to END_FRAME and code 10002.
            if (mediator.checkResult(serverRoundPacket)) {
                if (mediator.dataHolder != null) {
                    mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                            CardCommandHelper.END_FRAME.length);
                }
                (sendHandler).sendEmptyMessage(10002);
                return;
            }

            // Three values are cut from the reader's reply. terminalId receives extractAesKey's
            // result and tailData receives extractCardBlob's result, and these are set before
            // isSessionValid is consulted.
            mediator.extraData = CardCommandHelper.extractExtraData(serverRoundPacket);
            mediator.terminalId = CardCommandHelper.extractAesKey(serverRoundPacket);
            mediator.tailData = CardCommandHelper.extractCardBlob(serverRoundPacket);

            DebugLog.log("SENTER.DEVICE_LOG", "server round ok:" + b.c(mediator.cardId));
            DebugLog.log("SENTER.DEVICE_LOG", "otgDeviceAES ok");
            DebugLog.log("SENTER.DEVICE_LOG", "getCard ok:" + b.c(mediator.tailData));

            if (!mediator.isSessionValid()) {
                if (mediator.dataHolder != null) {
                    mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                            CardCommandHelper.END_FRAME.length);
                }
                (sendHandler).sendEmptyMessage(10002);
                return;
            }

            // outPacket goes to cardDevice only after the session check passes. On true, the
            // reader is closed and 90000001 posted. On false, no code is posted and the method
            // ends silently, because payloadData is still null.
            boolean sent = mediator.cardDevice.send(mediator.outPacket);
            if (sent) {
                if (mediator.dataHolder != null) {
                    mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                            CardCommandHelper.END_FRAME.length);
                }
                (sendHandler).sendEmptyMessage(90000001);
                return;
            }
        } else {
            // Every test from here on reads the decoded bytes, not the raw frame, so the header
            // offsets refer to the decoded layout.
            payloadData = mediator.decodePacket(responseData);
            DebugLog.log("SENTER.DEVICE_LOG", "解密数据:" + b.c(payloadData));

            // On a SAM error, the unwrapped frame is sent to the reader without updating sequence.
            // Code 10003 is then posted with payloadData[18] boxed as a Byte, so the decoded
            // payload must be at least 19 bytes long.
            if (CardCommandHelper.isSamError(payloadData)) {
                DebugLog.log("SENTER.STAGE_LOG", "sam error----");
                if (mediator.dataHolder != null) {
                    byte[] ctrlCmd = CardCommandHelper.unwrapFrame(payloadData);
                    mediator.dataHolder.send(ctrlCmd, ctrlCmd.length);
                }
                Message neoMsg = new Message();
                neoMsg.what = 10003;
                neoMsg.obj = payloadData[18];
                (sendHandler).sendMessage(neoMsg);
                return;
            }

            // Checked before the [8] == 0 variant near the end of the chain. A payload with bytes
            // 3, 32 and any other value at [8] matches neither.
            if (payloadData[2] == 3 && payloadData[3] == 32 && payloadData[8] == 1) {
                DebugLog.log("SENTER.DEVICE_LOG", "03 32");
                mediator.sequence = 0xF8;
                // First of four fixed reads, READ_FRAME_1 to READ_FRAME_4, each wrapped by
                // wrapCommand. Each read follows the same steps: preset the sentinel, send,
                // receive, then checkResult. Any failure ends the session with code 10002 before
                // the next read starts, so the chunks are always collected in order.
                byte[] readFrame1 = CardCommandHelper.wrapCommand(CardCommandHelper.READ_FRAME_1);
                if (mediator.dataHolder != null) {
                    mediator.sequence = mediator.dataHolder.send(readFrame1, readFrame1.length);
                }

                if (mediator.sequence == 0xF8) {
                    if (mediator.dataHolder != null) {
                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                CardCommandHelper.END_FRAME.length);
                    }
                    (sendHandler).sendEmptyMessage(10002);
                    return;
                }

                byte[] chunk1 = null;
                try {
                    chunk1 = mediator.dataHolder.receive();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mediator.checkResult(chunk1)) {
                    if (mediator.dataHolder != null) {
                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                CardCommandHelper.END_FRAME.length);
                    }
                    (sendHandler).sendEmptyMessage(10002);
                    return;
                }

                mediator.sequence = 0xF8;
                byte[] readFrame2 = CardCommandHelper.wrapCommand(CardCommandHelper.READ_FRAME_2);
                if (mediator.dataHolder != null) {
                    mediator.sequence = mediator.dataHolder.send(readFrame2, readFrame2.length);
                }

                if (mediator.sequence == 0xF8) {
                    if (mediator.dataHolder != null) {
                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                CardCommandHelper.END_FRAME.length);
                    }
                    (sendHandler).sendEmptyMessage(10002);
                    return;
                }

                byte[] chunk2 = null;
                try {
                    chunk2 = mediator.dataHolder.receive();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mediator.checkResult(chunk2)) {
                    if (mediator.dataHolder != null) {
                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                CardCommandHelper.END_FRAME.length);
                    }
                    (sendHandler).sendEmptyMessage(10002);
                    return;
                }

                mediator.sequence = 0xF8;
                byte[] readFrame3 = CardCommandHelper.wrapCommand(CardCommandHelper.READ_FRAME_3);
                if (mediator.dataHolder != null) {
                    mediator.sequence = mediator.dataHolder.send(readFrame3, readFrame3.length);
                }

                if (mediator.sequence == 0xF8) {
                    if (mediator.dataHolder != null) {
                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                CardCommandHelper.END_FRAME.length);
                    }
                    (sendHandler).sendEmptyMessage(10002);
                    return;
                }

                byte[] chunk3 = null;
                try {
                    chunk3 = mediator.dataHolder.receive();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mediator.checkResult(chunk3)) {
                    if (mediator.dataHolder != null) {
                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                CardCommandHelper.END_FRAME.length);
                    }
                    (sendHandler).sendEmptyMessage(10002);
                    return;
                }

                mediator.sequence = 0xF8;
                byte[] readFrame4 = CardCommandHelper.wrapCommand(CardCommandHelper.READ_FRAME_4);
                if (mediator.dataHolder != null) {
                    mediator.sequence = mediator.dataHolder.send(readFrame4, readFrame4.length);
                }

                if (mediator.sequence == 0xF8) {
                    if (mediator.dataHolder != null) {
                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                CardCommandHelper.END_FRAME.length);
                    }
                    (sendHandler).sendEmptyMessage(10002);
                    return;
                }

                byte[] chunk4 = null;
                try {
                    chunk4 = mediator.dataHolder.receive();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // No dataHolder null test here. None is needed: earlier sentinel checks already
                // proved dataHolder non-null on this path.
                if (mediator.checkResult(chunk4)) {
                    mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                            CardCommandHelper.END_FRAME.length);
                    (sendHandler).sendEmptyMessage(10002);
                    return;
                }

                // Catches null chunks that checkResult let through. A failed receive leaves the
                // chunk null, and this exit posts 10002 with the text "card error" as its object.
                if (chunk1 == null || chunk2 == null
                        || chunk3 == null || chunk4 == null) {
                    if (mediator.dataHolder != null) {
                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                CardCommandHelper.END_FRAME.length);
                    }
                    Message errMsg = new Message();
                    errMsg.what = 10002;
                    errMsg.obj = "card error";
                    (sendHandler).sendMessage(errMsg);
                    return;
                }

                // iv comes from the last chunk only; at the end it becomes card.DN through b.d.
                mediator.iv = CardCommandHelper.extractKey(chunk4);
                byte[] cp1 = CardCommandHelper.extractPayload(chunk1);
                byte[] cp2 = CardCommandHelper.extractPayload(chunk2);
                byte[] cp3 = CardCommandHelper.extractPayload(chunk3);
                byte[] cp4 = CardCommandHelper.extractPayload(chunk4);
                // The four payloads are combined with b.a in a fixed pairing, (cp1, cp2) and (cp3,
                // cp4), and then those two results are combined. The chunk order must match the
                // read order above.
                byte[] mergedChunks = b.a(cp1, cp2);
                byte[] trailer = b.a(cp3, cp4);
                byte[] flowData = b.a(mergedChunks, trailer);
                // Tag "1000" with the session key from the handshake. If the handshake never ran,
                // sessionKey holds whatever the mediator had before.
                byte[] payload = CardCommandHelper.encryptPacket("1000", flowData, mediator.sessionKey, mediator.aesUtils);

                boolean sent = mediator.cardDevice.send(payload);
                if (sent) {
                    mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                            CardCommandHelper.END_FRAME.length);
                    (sendHandler).sendEmptyMessage(90000001);
                    return;
                }
            } else {
                if (payloadData[2] == 17 && payloadData[3] == 48) {

                    // Takes the decoded bytes from index 13 up to, but excluding, the last two
                    // bytes. A 35-byte payload gives indices 13 to 32, which is 20 bytes.
                    byte[] recv = Arrays.copyOfRange(payloadData, 13, payloadData.length - 2);
                    DebugLog.log("SENTER.DEVICE_LOG", "recv数据:" + b.c(recv));
                    // fixed command frame; the received bytes are copied in from offset 14
                    byte[] replace = new byte[]{0x22, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, 0x00, 0x19, 0x02, 0x00, (byte) 0xFF, (byte) 0xA3, 0x13, 0x01, 0x07, 0x10, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x00};

                    // The 34-byte frame has 20 bytes from offset 14 to its end, so recv may hold
                    // at most 20 bytes, which means a payload of at most 35 bytes. A longer recv
                    // makes arraycopy throw IndexOutOfBoundsException. A shorter one leaves the
                    // frame's later bytes unchanged.
                    System.arraycopy(recv, 0, replace, 14, recv.length);

                    DebugLog.log("SENTER.DEVICE_LOG", "replace数据:" + b.c(replace));

                    mediator.sequence = 0xF8;
                    if (mediator.dataHolder != null) {
                        mediator.sequence = mediator.dataHolder.send(replace, replace.length);
                    }
                    // The sentinel test is inverted compared with the other branches: the success
                    // path is inside the if, and the failure exit is in the else.
                    if (mediator.sequence != 0xF8) {

                        // 卡key返回
                        byte[] getkey = null;
                        try {
                            getkey = mediator.dataHolder.receive();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A null reply is tested here explicitly, in addition to checkResult.
                        if (getkey == null || mediator.checkResult(getkey)) {
                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);
                            (sendHandler).sendEmptyMessage(10002);
                            return;
                        }

                        DebugLog.log("SENTER.DEVICE_LOG", "return数据:" + b.c(getkey));
                        // copyOfRange takes indices 4 to 38, which is always 35 bytes. If getkey
                        // has fewer than 39 bytes the missing tail is zero-filled, and if it has
                        // fewer than 4 bytes the call throws.
                        byte[] cardRetBytes = Arrays.copyOfRange(getkey, 4, 39);

                        DebugLog.log("SENTER.DEVICE_LOG", "return数据" + "1:" + b.c(cardRetBytes));
                        // fixed reply frame; the card's answer is copied in from offset 12
                        byte[] datas = new byte[]{0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x28, (byte) 0xFF, 0x02, (byte) 0xA3, 0x23, 0x01, 0x00, 0x20, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x11, 0x22, 0x33, 0x44,
                                0x55, 0x66, 0x77, (byte) 0x88, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x00,};

                        // The 35 copied bytes fill indices 12 to 46 of the 48-byte frame, so only
                        // the final byte of the template survives.
                        System.arraycopy(cardRetBytes, 0, datas, 12, cardRetBytes.length);

                        // Encrypted under tag "3012" with the handshake's session key, then sent
                        // to cardDevice.
                        byte[] readCardRet = CardCommandHelper.encryptPacket("3012", datas, mediator.sessionKey, mediator.aesUtils);

                        // A missing cardDevice is reported with code 10003, the same code the
                        // SAM-error and handshake-parse exits use.
                        if (mediator.cardDevice != null) {
                            boolean bool = mediator.cardDevice.send(readCardRet);

                            if (bool) {
                                mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                        CardCommandHelper.END_FRAME.length);
                                (sendHandler).sendEmptyMessage(90000001);
                                return;
                            }
                        } else {
                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);
                            (sendHandler).sendEmptyMessage(10003);
                            return;

                        }

                    } else {

                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                CardCommandHelper.END_FRAME.length);

                        (sendHandler).sendEmptyMessage(10002);
                        return;
                    }

                } else if (payloadData[2] == 2 && payloadData[3] == 16) {
                    // Sub-dispatch on payload bytes 11 and 12. The comparisons use signed Java
                    // bytes, so -0x78, -0x7c and -0x7e match the unsigned values 0x88, 0x84 and
                    // 0x82.
                    DebugLog.log("SENTER.DEVICE_LOG", String.format("%02x,%02x", payloadData[11], payloadData[12]));
                    if (payloadData[11] == 0x00 && payloadData[12] == -0x78) {

                        // The timing only feeds the log line below. For example, 2,345,678 ns is
                        // printed as "2ms :345678", with whole milliseconds first and then the
                        // remainder in nanoseconds.
                        Long Start = System.nanoTime();

                        mediator.sequence = 0xF8;

                        // The decoded frame is unwrapped and forwarded to the reader, and the
                        // reader's reply is read back.
                        byte[] payLoad = CardCommandHelper.unwrapFrame(payloadData);

                        if (mediator.dataHolder != null) {
                            mediator.sequence = mediator.dataHolder.send(payLoad, payLoad.length);
                        }

                        Long end = System.nanoTime();
                        DebugLog.log("蓝牙操作时间", (end - Start) / 1000000 + "ms :" + (end - Start) % 1000000);
                        if (mediator.sequence == 0xF8) {
                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);

                            (sendHandler).sendEmptyMessage(10002);

                            return;
                        }
                        byte[] addPres = null;
                        try {
                            addPres = mediator.dataHolder.receive();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (mediator.checkResult(addPres)) {
                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);

                            (sendHandler).sendEmptyMessage(10002);

                            return;
                        }

                        // A null reply that passed checkResult posts 10002 with "card error",
                        // matching the four-chunk branch.
                        if (addPres == null) {
                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);

                            Message msg = new Message();
                            msg.what = 10002;
                            msg.obj = "card error";
                            (sendHandler).sendMessage(msg);
                            return;
                        }

                        // The reader's payload is wrapped with encryptRawPacket under tag "1001",
                        // not with encryptPacket. The same raw variant is used in the 0x84 branch.
                        byte[] card_no = CardCommandHelper.extractPayload(addPres);

                        DebugLog.log("SENTER.DEVICE_LOG", "send 123123:" + b.c(card_no));
                        byte[] sendAES = CardCommandHelper.encryptRawPacket("1001", card_no, mediator.sessionKey, mediator.aesUtils);

                        Long ns = System.nanoTime();
                        if (mediator.cardDevice != null) {
                            boolean bool = mediator.cardDevice.send(sendAES);
                            Long ne = System.nanoTime();
                            DebugLog.log("网络操作时间", (ne - ns) / 1000000 + "ms :" + (ne - ns) % 1000000);
                            if (bool) {
                                mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                        CardCommandHelper.END_FRAME.length);

                                (sendHandler).sendEmptyMessage(90000001);

                                return;
                            }
                        } else {
                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);
                            (sendHandler).sendEmptyMessage(10003);
                            return;

                        }

                    } else if (payloadData[11] == 0x00 && payloadData[12] == -0x7c) {
                        // sequence takes send's return value directly, without the 0xF8 preset.
                        // Only a send that returns 0xF8 triggers the failure exit.
                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.SELECT_FRAME,
                                CardCommandHelper.SELECT_FRAME.length);

                        if (mediator.sequence == 0xF8) {
                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);
                            (sendHandler).sendEmptyMessage(10002);

                            return;
                        }

                        byte[] select = null;
                        try {
                            select = mediator.dataHolder.receive();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (mediator.checkResult(select)) {
                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);

                            (sendHandler).sendEmptyMessage(10002);

                            return;
                        }

                        // A null select reply posts nothing and falls through to the end of the
                        // method.
                        if (select != null) {
                            byte[] card_select = CardCommandHelper.extractPayload(select);

                            byte[] sendAES = CardCommandHelper.encryptRawPacket("1001", card_select, mediator.sessionKey, mediator.aesUtils);

                            if (mediator.cardDevice != null) {
                                boolean bool = mediator.cardDevice.send(sendAES);
                                if (bool) {
                                    if (mediator.dataHolder != null) {
                                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                                CardCommandHelper.END_FRAME.length);
                                    }

                                    (sendHandler).sendEmptyMessage(90000001);

                                    return;
                                }
                            } else {
                                mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                        CardCommandHelper.END_FRAME.length);
                                (sendHandler).sendEmptyMessage(10003);
                                return;

                            }
                        }

                    } else if (payloadData[11] == 0x00 && payloadData[12] == -0x7e) {

                        // sw is preset so that when cardRead is already true, with no reader
                        // exchange, the "900000" test below runs on this preset array.
                        byte[] sw = new byte[3];
                        sw[0] = (byte) 0x90;

                        // The reader exchange happens only while the card has not been read. Once
                        // cardRead is true, later 0x82 frames skip straight to the status request.
                        if (!mediator.cardRead) {

                            mediator.sequence = 0xF8;

                            byte[] payLoad = CardCommandHelper.unwrapFrame(payloadData);

                            if (mediator.dataHolder != null) {
                                mediator.sequence = mediator.dataHolder.send(payLoad, payLoad.length);
                            }

                            if (mediator.sequence == 0xF8) {
                                mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                        CardCommandHelper.END_FRAME.length);
                                (sendHandler).sendEmptyMessage(10002);
                                return;
                            }

                            try {
                                sw = mediator.dataHolder.receive();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (mediator.checkResult(sw)) {
                                mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                        CardCommandHelper.END_FRAME.length);
                                (sendHandler).sendEmptyMessage(10002);
                                return;
                            }

                        }

                        b.c(sw);
                        // b.c(sw) is evaluated twice; only the second result, searched for
                        // "900000", affects control flow.
                        if (b.c(sw).indexOf("900000") >= 0) {

                            if (!mediator.cardRead) {

                                try {
                                    // FileChecker runs only while cardRead is false. An exception
                                    // is treated as a failed read, so cardRead ends up false and
                                    // the next step posts 10002.
                                    mediator.cardRead = new FileChecker(mediator.dataHolder).check();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mediator.cardRead = false;
                                    DebugLog.log("SENTER.DEVICE_LOG", "err call");
                                }

                                DebugLog.log("SENTER.DEVICE_LOG", "读文件结果:" + mediator.cardRead);
                            }
                        }

                        if (!mediator.cardRead) {

                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);

                            (sendHandler).sendEmptyMessage(10002);

                            return;
                        } else {

                            // waiting is set to true by the 7/48 and 9/48 branches. Once it is
                            // true, this branch does nothing more and falls through without
                            // posting a code.
                            if (!mediator.waiting) {
                                try {
                                    // request(0) through request(3), used in this and the
                                    // following branches, are paired with the tags "3002", "3004",
                                    // "3006" and "3008" respectively.
                                    byte[] getStatus = mediator.dataHolder.request(0);

                                    byte[] sendAES = CardCommandHelper.encryptPacket("3002", getStatus, mediator.sessionKey,
                                            mediator.aesUtils);

                                    boolean bool = mediator.cardDevice.send(sendAES);
                                    if (bool) {

                                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                                CardCommandHelper.END_FRAME.length);

                                        (sendHandler).sendEmptyMessage(90000001);

                                        return;
                                    }

                                } catch (Exception e) {

                                    e.printStackTrace();

                                    mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                            CardCommandHelper.END_FRAME.length);

                                    (sendHandler).sendEmptyMessage(10002);

                                    return;

                                }
                            }


                        }

                    }
                } else if (payloadData[2] == 3 && payloadData[3] == 48) {
                    DebugLog.log("SENTER.DEVICE_LOG", "6011");

                    try {

                        // Same pattern as the 0x82 status step: a dataHolder request, encryption
                        // under "3004", then send. An exception leads to END_FRAME and code 10002.
                        byte[] getid = mediator.dataHolder.request(1);

                        byte[] sendAES = CardCommandHelper.encryptPacket("3004", getid, mediator.sessionKey, mediator.aesUtils);

                        boolean bool = mediator.cardDevice.send(sendAES);
                        if (bool) {

                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);
                            (sendHandler).sendEmptyMessage(90000001);

                            return;
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        if (mediator.dataHolder != null) {
                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);
                        }

                        (sendHandler).sendEmptyMessage(10002);

                        return;
                    }

                } else if (payloadData[2] == 5 && payloadData[3] == 48) {
                    DebugLog.log("SENTER.DEVICE_LOG", "6012");

                    try {

                        // The request(2) result is encrypted under "3006". Only this path checks
                        // dataHolder for null before writing END_FRAME on success.
                        byte[] getbalance = mediator.dataHolder.request(2);

                        byte[] sendAES = CardCommandHelper.encryptPacket("3006", getbalance, mediator.sessionKey, mediator.aesUtils);

                        boolean bool = mediator.cardDevice.send(sendAES);
                        if (bool) {

                            if (mediator.dataHolder != null) {
                                mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                        CardCommandHelper.END_FRAME.length);
                            }

                            (sendHandler).sendEmptyMessage(90000001);

                            return;
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        if (mediator.dataHolder != null) {
                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);
                        }

                        (sendHandler).sendEmptyMessage(10002);

                        return;
                    }

                } else if (payloadData[2] == 7 && payloadData[3] == 48) {
                    DebugLog.log("SENTER.DEVICE_LOG", "6013");
                    try {

                        byte[] sw = mediator.dataHolder.request(3);

                        // When request(3) does not return the end marker, waiting is set and
                        // lastReply is built from KEY_FRAME and KEY_M. lastReply is stored on the
                        // mediator and also sent.
                        if (!CardCommandHelper.isEndMarker(sw)) {

                            mediator.waiting = true;

                            mediator.lastReply = CardCommandHelper.buildLastReply(mediator.aesUtils, mediator.sessionKey,
                                    CardCommandHelper.KEY_FRAME, CardCommandHelper.KEY_M);

                            if (mediator.cardDevice != null) {
                                boolean bool = mediator.cardDevice.send(mediator.lastReply);

                                if (bool) {

                                    mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                            CardCommandHelper.END_FRAME.length);

                                    (sendHandler).sendEmptyMessage(90000001);

                                    return;
                                }
                            } else {
                                // With no cardDevice, this path still posts 90000001, the same
                                // code as a successful send.
                                mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                        CardCommandHelper.END_FRAME.length);

                                (sendHandler).sendEmptyMessage(90000001);

                                return;
                            }


                        } else {

                            // When the end marker is returned, the reply is encrypted under "3008"
                            // and sent. On success, 90000001 is posted without writing END_FRAME
                            // first.
                            byte[] sendAES = CardCommandHelper.encryptPacket("3008", sw, mediator.sessionKey, mediator.aesUtils);

                            boolean bool = mediator.cardDevice.send(sendAES);

                            if (bool) {

                                (sendHandler).sendEmptyMessage(90000001);
                                return;
                            }

                        }


                    } catch (Exception e) {

                        e.printStackTrace();

                        if (mediator.dataHolder != null) {
                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);
                        }

                        (sendHandler).sendEmptyMessage(10002);

                        return;
                    }

                } else if (payloadData[2] == 9 && payloadData[3] == 48) {
                    DebugLog.log("SENTER.DEVICE_LOG", "6021");
                    // Sets waiting and sends lastReply without querying the reader. This makes any
                    // later 0x82 frame stop after its file check.
                    mediator.waiting = true;

                    mediator.lastReply = CardCommandHelper.buildLastReply(mediator.aesUtils, mediator.sessionKey,
                            CardCommandHelper.KEY_FRAME, CardCommandHelper.KEY_M);

                    boolean bool = mediator.cardDevice.send(mediator.lastReply);

                    if (bool) {

                        if (mediator.dataHolder != null) {
                            mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                    CardCommandHelper.END_FRAME.length);
                        }
                        (sendHandler).sendEmptyMessage(90000001);

                        return;
                    }

                } else if (payloadData[2] == 3 && payloadData[3] == 32 && payloadData[8] == 0x00) {
                    (sendHandler).sendEmptyMessage(90000008);
                    if (mediator.dataHolder != null) {
                        mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                                CardCommandHelper.END_FRAME.length);
                    }

                    return;
                } else if (payloadData[2] == 5 && payloadData[3] == 16) {
                    // Stores the parsed status without replying or posting. It is later copied
                    // into card.SAMID, so this frame must arrive before the large card payload.
                    mediator.statusText = CardCommandHelper.parseStatus(payloadData);
                }
            }
        }
        // a decoded payload of more than 1024 bytes carries the complete card data
        if (payloadData != null && payloadData.length > 1024) {

            // Sets the order count to 50 and then calls sendOrderMessage(false), the counterpart
            // of the true call made at the top of every frame.
            mediator.setOrderTimes(50);

            DebugLog.log("SENTER.DEVICE_LOG", String.format("isImageResult order_times= %d", mediator.orderTimes));

            mediator.sendOrderMessage(false);
            // The header is stripped and the rest is parsed as TLV. Bytes 10 to 13 of the result
            // are read below, so fewer than 14 bytes is rejected first.
            byte[] originalBytes = CardCommandHelper.stripHeader(payloadData);
            byte[] tlvData = CardCommandHelper.parseTlv(originalBytes);

            if (tlvData == null || tlvData.length < 14) {
                if (mediator.dataHolder != null) {
                    mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                            CardCommandHelper.END_FRAME.length);
                }
                (sendHandler).sendEmptyMessage(10002);
                return;
            }

            // Both values are big-endian 16-bit numbers. For example, bytes 10 to 13 of 0x01,
            // 0x00, 0x04, 0xD0 give photoOffset 256 and photoLen 1232, so the photo occupies
            // indices 270 to 1502 and tlvData must be at least 1503 bytes long.
            int photoOffset = ((tlvData[10] & 0xFF) << 8) + (tlvData[11] & 0xFF);
            int photoLen = ((tlvData[12] & 0xFF) << 8) + (tlvData[13] & 0xFF);
            // Ensures that the photoLen + 1 bytes starting at photoOffset + 14 lie within tlvData,
            // so the arraycopy below cannot overrun. With the numbers above, any length under 1503
            // is rejected.
            if (photoOffset + 14 + photoLen + 1 > tlvData.length) {
                if (mediator.dataHolder != null) {
                    mediator.sequence = mediator.dataHolder.send(CardCommandHelper.END_FRAME,
                            CardCommandHelper.END_FRAME.length);
                }
                (sendHandler).sendEmptyMessage(10002);
                return;
            }

            IdentityCard card = CardCommandHelper.parseIdentityCard(tlvData);
            // DN is derived from the iv taken from chunk4 in the four-read branch, and SAMID comes
            // from the 5/16 status frame. Either may still be unset if those frames never arrived.
            card.DN = b.d(mediator.iv);
            card.SAMID = mediator.statusText;
            card.originalBytes = tlvData;
            // tlvData is attached twice: as the array itself, and as a single-line Base64 string
            // with no line breaks.
            card.originalString = Base64.encodeToString(tlvData, Base64.NO_WRAP);

            // The device is closed before the photo is cut out and the card is posted. Everything
            // after this line only uses tlvData and the mediator's own methods.
            mediator.closeDevice();

            // Copies photoLen + 1 bytes, one more than the stated length. The bounds check above
            // was written for this extra byte.
            byte[] photoData = new byte[photoLen + 1];
            System.arraycopy(tlvData, (photoOffset + 14), photoData, 0, photoLen + 1);

            byte[] headerBytes = new byte[2];
            headerBytes[1] = 32;
            byte[] photoDescriptor = b.a(headerBytes, b.b(photoLen));
            b.a(photoDescriptor, photoData);

            // an optional 32-byte check code follows five 0xAA marker bytes after the photo
            int checksumOffset = 14 + photoOffset + photoLen + 1;
            // The length test comes first so the marker reads cannot overrun. With checksumOffset
            // 1503, tlvData needs at least 1540 bytes. The 32 bytes are turned into a String with
            // the platform default charset; when the marker is absent, the code is empty.
            if (tlvData.length >= checksumOffset + 5 + 32 && tlvData[checksumOffset] == (byte) 0xAA
                    && tlvData[1 + checksumOffset] == (byte) 0xAA
                    && tlvData[2 + checksumOffset] == (byte) 0xAA
                    && tlvData[3 + checksumOffset] == (byte) 0xAA
                    && tlvData[4 + checksumOffset] == (byte) 0xAA) {
                byte[] checksumBytes = new byte[32];
                System.arraycopy(tlvData, (5 + checksumOffset), checksumBytes, 0, 32);
                card.checkcode = new String(checksumBytes);
            } else {
                card.checkcode = "";
            }

            Message msg = new Message();
            // The card is posted with code 30000003 before the photo is stored, so a receiver of
            // this message cannot count on storeImage having run.
            msg.what = 30000003;
            msg.obj = card;
            (sendHandler).sendMessage(msg);

            mediator.storeImage(photoData);

            DebugLog.log("SENTER.DEVICE_LOG", ">1024");

            if (mediator.dataHolder != null) {
                // The reader is sent CLOSE_FRAME rather than END_FRAME here, and sequence is left
                // unchanged.
                mediator.dataHolder.send(CardCommandHelper.CLOSE_FRAME,
                        CardCommandHelper.CLOSE_FRAME.length);
            }
            // Called last, after the card has been posted and the photo stored.
            mediator.finishCardRead();
        }
    }

}
