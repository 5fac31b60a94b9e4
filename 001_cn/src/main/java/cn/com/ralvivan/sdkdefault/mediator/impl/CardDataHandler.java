/*
 * Handles every frame that arrives from the card-interface link and drives a multi-step exchange
 * between the card channel and a network socket, both held by the OTGCardReader mediator. A
 * three-byte all-0xFF frame and forward frames go straight to the static OTGCardReader.handler. A
 * frame whose bytes 2–3 are 0x01,0x20 carries the session key material, and every other frame is
 * decrypted and dispatched on its header bytes. Each step either transceives commands on
 * mediator.cardChannel and sends an encrypted packet over mediator.socket, or stores state on the
 * mediator (sessionKey, dnData, samId, fileReadOk, readStarted) that later steps read. Failures
 * become Message codes posted to the handler, and a decrypted frame longer than 1024 bytes is
 * parsed into an IdentityCard posted with code 30000003.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.os.Message;
import android.util.Base64;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.PacketHelper;
import cn.com.ralvivan.sdkdefault.listener.FrameListener;
import cn.com.ralvivan.sdkdefault.serial.frame.ConnectionState;

import java.util.Arrays;

/**
 * Listener that holds no state of its own: everything carried between frames, including keys, card
 * channel, socket and progress flags, lives on the mediator, so frames must arrive in the order
 * the server drives them.
 */
final class CardDataHandler implements FrameListener {
    
    /**
     * Shared reader whose fields are both read and written here; onReceive relies on sessionKey
     * and aesUtils from earlier frames before it can build any data packet.
     */
    private OTGCardReader mediator;



    /**
     * Takes the mediator whose fields and card channel this listener reads and updates on every
     * received frame.
     */
    CardDataHandler(OTGCardReader mediator) {
        this.mediator = mediator;
    }

    /**
     * 卡接口数据接收
     */
    @Override
    public final void onReceive(byte[] buf) {
        // Marks the reader busy on every frame; busy is cleared here only in the final block, when
        // a frame longer than 1024 bytes has been parsed into a card.
        mediator.setBusy(true);

        // Stays null on the key-exchange and early-return paths, so the card-parsing block at the
        // end only runs for decrypted frames.
        byte[] allData = null;
        // Matched only when the frame is exactly three bytes long and all three are 0xFF; it is
        // reported with code 10002 and goes no further.
        if (buf.length == 3 && buf[0] == (byte) 0xFF && buf[1] == (byte) 0xFF && buf[2] == (byte) 0xFF) {
            DeviceLog.log("SENTER.DEVICE_LOG", "ff ff ff ");
            OTGCardReader.handler.sendEmptyMessage(10002);
            return;
        }
        // Forward frames are not decrypted: the first six bytes are dropped and the remainder is
        // posted raw with code 40000004.
        if (PacketHelper.isForwardFrame(buf)) {
            byte[] buf2 = Arrays.copyOfRange(buf, 6, buf.length);
            Message msg2 = new Message();
            msg2.what = 40000004;
            msg2.obj = buf2;
            OTGCardReader.handler.sendMessage(msg2);
            return;
        }

        // From here on buf must hold at least four bytes, because bytes 2 and 3 choose between the
        // key-exchange path and the decrypt path.
        if (buf[2] == 0x01 && buf[3] == 0x20) {
            // Uses the mediator's rsa value to recover the key and server round; a null result
            // ends the exchange with code 10003 before any mediator state changes.
            byte[] encrykeyRand = PacketHelper.decryptKeyRand(buf, mediator.rsa);
            if (encrykeyRand == null) {
                OTGCardReader.handler.sendEmptyMessage(10003);
                return;
            }

            // The session key stored here is what every later buildDataPacket, buildAuthPacket and
            // buildStartPacket call encrypts with, so this frame must come before any data frame.
            mediator.sessionKey = PacketHelper.extractKey(encrykeyRand);
            mediator.serverRound = PacketHelper.extractServerRound(encrykeyRand);
            DeviceLog.log("SENTER.DEVICE_LOG", "encrykey_rand received");
            DeviceLog.log("SENTER.DEVICE_LOG", "key received");

            // The server round is wrapped into a command and sent to the card, and the card's
            // reply is the source of deviceInfo, deviceAes and cardInfo below.
            byte[] serverRoundEnc = PacketHelper.buildServerRoundCommand(mediator.serverRound);
            // 发送ServerRound到底层
            byte[] getServerRound = mediator.cardChannel.transceive(serverRoundEnc);

            DeviceLog.log("SENTER.DEVICE_LOG", "ServerRound:" + android_serialport_api.b.c(mediator.serverRound));
            DeviceLog.log("SENTER.DEVICE_LOG", "getServerRound:" + android_serialport_api.b.c(getServerRound));

            // The transceive result is not checked on its own; a closed channel is the sign that
            // the exchange with the card failed, reported as 10002.
            if (mediator.cardChannel.getState() == ConnectionState.CLOSE) {
                DeviceLog.log("SENTER.DEVICE_LOG", "otg send server rand error");
                OTGCardReader.handler.sendEmptyMessage(10002);
                return;
            }

            mediator.deviceInfo = PacketHelper.extractDeviceInfo(getServerRound);
            mediator.deviceAes = PacketHelper.extractDeviceAes(getServerRound);
            mediator.cardInfo = PacketHelper.extractCardInfo(getServerRound);
            DeviceLog.log("SENTER.DEVICE_LOG", "server round ok:" + android_serialport_api.b.c(mediator.serverRound));
            DeviceLog.log("SENTER.DEVICE_LOG", "otgDeviceAES ok");
            DeviceLog.log("SENTER.DEVICE_LOG", "getCard ok:" + android_serialport_api.b.c(mediator.cardInfo));
            // A non-null deviceAes whose last byte is 0x00 is rejected with 10002; a null
            // deviceAes passes this check.
            if (mediator.deviceAes != null && mediator.deviceAes[mediator.deviceAes.length - 1] == 0x00) {
                DeviceLog.log("SENTER.DEVICE_LOG", "otg send device aes error");
                OTGCardReader.handler.sendEmptyMessage(10002);
                return;
            }

            // ccid is sent to the socket only after prepareCcid reports success; a false result
            // ends the exchange with 10002.
            if (!mediator.prepareCcid()) {
                DeviceLog.log("SENTER.DEVICE_LOG", "otg send ccid error2");
                OTGCardReader.handler.sendEmptyMessage(10002);
                return;
            }

            // Throughout this method a true result from socket.send is treated as a failed send
            // and reported with code 90000001.
            boolean resultb = mediator.socket.send(mediator.ccid);
            if (resultb) {
                DeviceLog.log("SENTER.DEVICE_LOG", "otg send ccid error1");
                OTGCardReader.handler.sendEmptyMessage(90000001);
                return;
            }
        } else {
            // Every frame that is neither all-0xFF, forward nor key-exchange is decrypted with the
            // mediator's keys before its header is inspected.
            allData = mediator.decrypt(buf);

            DeviceLog.log("SENTER.DEVICE_LOG", "jiemi data:" + android_serialport_api.b.c(allData));

            // 解密后判断是否返回的是错误信息
            if (PacketHelper.isSamError(allData)) {
                DeviceLog.log("SENTER.STAGE_LOG", "sam error----");
                Message msg2 = new Message();
                msg2.what = 10003;
                msg2.obj = allData[18];
                OTGCardReader.handler.sendMessage(msg2);
                byte[] sam = PacketHelper.buildCardCommand(allData, 11);
                mediator.cardChannel.transceive(sam);
                return;
            }

            // First of the dispatch branches keyed on bytes 2–3 of the decrypted frame; 0x03,0x20
            // with byte 8 equal to 1 takes this path, byte 8 equal to 0 takes a later one, and any
            // other byte 8 matches no branch.
            if (allData[2] == 0x03 && allData[3] == 0x20 && allData[8] == 0x01) {
                DeviceLog.log("SENTER.DEVICE_LOG", "03 32");

                // All four requests are sent back to back and only checked afterwards, so a closed
                // channel is detected once after the last transceive.
                byte[] questA = mediator.cardChannel.transceive(PacketHelper.buildApdu(PacketHelper.QUEST_A));
                byte[] questB = mediator.cardChannel.transceive(PacketHelper.buildApdu(PacketHelper.QUEST_B));

                DeviceLog.log("SENTER.DEVICE_LOG", "questa:" + android_serialport_api.b.c(questA));

                DeviceLog.log("SENTER.DEVICE_LOG", "questb:" + android_serialport_api.b.c(questB));

                byte[] file40A = mediator.cardChannel.transceive(PacketHelper.buildApdu(PacketHelper.FILE40_A));
                byte[] file40B = mediator.cardChannel.transceive(PacketHelper.buildApdu(PacketHelper.FILE40_B));

                DeviceLog.log("SENTER.DEVICE_LOG", "read file40:" + android_serialport_api.b.c(file40A));
                DeviceLog.log("SENTER.DEVICE_LOG", "read file40:" + android_serialport_api.b.c(file40B));

                if (mediator.cardChannel.getState() == ConnectionState.CLOSE) {
                    OTGCardReader.handler.sendEmptyMessage(10002);
                    return;
                }

                // If any of the four replies is null the read fails with code 10002 and the string
                // "card error" as the object.
                if (questA == null || questB == null
                        || file40A == null || file40B == null) {// 读证失败
                    Message msg2 = new Message();
                    msg2.what = 10002;
                    msg2.obj = "card error";
                    OTGCardReader.handler.sendMessage(msg2);
                    return;
                } else {
                    // dnData kept here is read again only when the final card-parsing block fills
                    // IdentityCard.DN.
                    mediator.dnData = PacketHelper.extractDn(file40B);

                    byte[] xaVerid = PacketHelper.convertResponse(questA);
                    byte[] xbVerid = PacketHelper.convertResponse(questB);
                    byte[] xaVeridJob = PacketHelper.convertResponse(file40A);
                    byte[] xbVeridJob = PacketHelper.convertResponse(file40B);
                    // familyFile is built through b.a from the converted quest replies (A then B)
                    // and the converted file40 replies (A then B), in that order, and is sent
                    // under command "1000".
                    byte[] familyFile = android_serialport_api.b.a(
                            android_serialport_api.b.a(xaVerid, xbVerid),
                            android_serialport_api.b.a(xaVeridJob, xbVeridJob));


                    DeviceLog.log("SENTER.DEVICE_LOG", "sendfile40:" + android_serialport_api.b.c(familyFile));

                    byte[] sendbuf = PacketHelper.buildDataPacket("1000", familyFile, mediator.sessionKey,
                            mediator.aesUtils);


                    boolean resultb = mediator.socket.send(sendbuf);
                    if (resultb) {
                        OTGCardReader.handler.sendEmptyMessage(90000001);
                        return;
                    }
                }

            } else if (allData[2] == 0x11 && allData[3] == 0x30) {
                // wltdata skips the first 13 bytes and the last 2 of the decrypted frame; since it
                // is copied into a 32-byte template at offset 12, it may hold at most 20 bytes, so
                // allData may be at most 35 bytes long.
                byte[] wltdata = Arrays.copyOfRange(allData, 13,
                        allData.length - 2);

                DeviceLog.log("SENTER.DEVICE_LOG", "recv data:" + android_serialport_api.b.c(wltdata));

                byte[] replaceGYWLT = new byte[]{
                        (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x19, 0x02,
                        0x00, (byte) 0xFF, (byte) 0xA3, 0x13, 0x01, 0x07, 0x10, 0x11,
                        0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x11,
                        0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x00};
                System.arraycopy(wltdata, 0, replaceGYWLT, 12, wltdata.length);

                DeviceLog.log("SENTER.DEVICE_LOG", "replace data:" + android_serialport_api.b.c(replaceGYWLT));

                byte[] retb6022 = PacketHelper.buildApdu(replaceGYWLT);
                // The card's reply replaces the template's tail; the channel state is checked
                // right after, because the reply itself is not null-checked.
                byte[] retb6022input = mediator.cardChannel.transceive(retb6022);

                if (mediator.cardChannel.getState() == ConnectionState.CLOSE) {
                    OTGCardReader.handler.sendEmptyMessage(10002);
                    return;
                }


                DeviceLog.log("SENTER.DEVICE_LOG", "return data:" + android_serialport_api.b.c(retb6022input));

                // Takes 35 bytes, indexes 4 to 38, so the reply must hold at least 39 bytes;
                // copied at offset 12 they fill the 48-byte backjy through index 46.
                byte[] backb6022 = Arrays.copyOfRange(retb6022input, 4, 39);

                DeviceLog.log("SENTER.DEVICE_LOG", "return data 1:" + android_serialport_api.b.c(backb6022));

                byte[] backjy = new byte[]{
                        0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x28,
                        (byte) 0xFF, 0x02, (byte) 0xA3, 0x23, 0x01, 0x00, 0x20, 0x11,
                        0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x11,
                        0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x11,
                        0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x11,
                        0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, 0x00};
                System.arraycopy(backb6022, 0, backjy, 12, backb6022.length);
                byte[] backjymi = PacketHelper.buildDataPacket("3012", backjy, mediator.sessionKey,
                        mediator.aesUtils);

                // A null socket is reported with 10003 rather than 90000001, and the packet built
                // above is discarded.
                if (mediator.socket == null) {
                    OTGCardReader.handler.sendEmptyMessage(10003);
                    return;
                }

                boolean resulta = mediator.socket.send(backjymi);

                if (resulta) {
                    OTGCardReader.handler.sendEmptyMessage(90000001);
                    return;
                }
            } else if (allData[2] == 0x02 && allData[3] == 0x10) {
                // Frames 0x02,0x10 carry a card command whose bytes 11–12 pick the step:
                // 0x00,0x88, 0x00,0x84 or 0x00,0x82; other values fall through with no reply.
                DeviceLog.log("SENTER.DEVICE_LOG", String.format("%02x,%02x", allData[11], allData[12]));
                // 命令字
                if (allData[11] == 0x00 && allData[12] == (byte) 0x88) {
                    // The embedded APDU is forwarded to the card as is, and the card's answer,
                    // converted, is returned to the server in an auth packet under command "1001".
                    byte[] data_0010 = PacketHelper.extractApdu(allData);
                    data_0010 = mediator.cardChannel.transceive(data_0010);
                    DeviceLog.log("SENTER.DEVICE_LOG", "nei bu jian bie:" + android_serialport_api.b.c(data_0010));

                    if(mediator.cardChannel.getState() == ConnectionState.CLOSE){
                        OTGCardReader.handler.sendEmptyMessage(10002);
                        return;
                    }

                    if (data_0010 != null) {
                        data_0010 = PacketHelper.convertResponse(data_0010);
                        // 内部鉴别
                        byte[] d00011 = PacketHelper.buildAuthPacket("1001", data_0010, mediator.sessionKey,
                                mediator.aesUtils);

                        // A null aesUtils is only logged; the auth packet built above is still
                        // sent.
                        if (mediator.aesUtils == null) {
                            DeviceLog.log("SENTER.DEVICE_LOG", "mAESUtils == null");
                        }

                        DeviceLog.log("SENTER.DEVICE_LOG", "发送网络数据:" + android_serialport_api.b.c(d00011));
                        boolean sent;

                        // With no socket, sent is forced to true so the case is reported with the
                        // same 90000001 code as a failed send.
                        if (mediator.socket == null) {
                            sent = true;
                            DeviceLog.log("SENTER.DEVICE_LOG", "发送网络数据:socket null");
                        } else {
                            sent = mediator.socket.send(d00011);
                        }
                        if (sent) {
                            DeviceLog.log("SENTER.DEVICE_LOG", "发送网络数据:失败");
                            OTGCardReader.handler.sendEmptyMessage(90000001);
                            return;
                        }

                    } else {
                        // A null reply from the card fails the read with code 10002 and "card
                        // error", as the four-request path does.
                        Message msg2 = new Message();
                        msg2.what = 10002;
                        msg2.obj = "card error";
                        OTGCardReader.handler.sendMessage(msg2);
                        return;
                    }
                } else if (allData[11] == 0x00 && allData[12] == (byte) 0x84) {
                    // Same flow as the 0x88 step: forward to the card, convert the answer and send
                    // it under "1001"; a null answer sends nothing and posts nothing.
                    byte[] ramNumber = PacketHelper.extractApdu(allData);
                    ramNumber = mediator.cardChannel.transceive(ramNumber);
                    DeviceLog.log("SENTER.DEVICE_LOG", "随机数:" + android_serialport_api.b.c(ramNumber));

                    if(mediator.cardChannel.getState() == ConnectionState.CLOSE){
                        OTGCardReader.handler.sendEmptyMessage(10002);
                        return;
                    }

                    if (ramNumber != null) {
                        ramNumber = PacketHelper.convertResponse(ramNumber);
                        byte[] d00022 = PacketHelper.buildAuthPacket("1001", ramNumber, mediator.sessionKey,
                                mediator.aesUtils);

                        boolean result = mediator.socket.send(d00022);
                        if (result) {
                            DeviceLog.log("SENTER.DEVICE_LOG", "发送网络数据:失败");
                            OTGCardReader.handler.sendEmptyMessage(90000001);
                            return;
                        }

                    }
                } else if (allData[11] == 0x00 && allData[12] == (byte) 0x82) {
                    byte[] apduData = PacketHelper.extractApdu(allData);
                    apduData = mediator.cardChannel.transceive(apduData);
                    DeviceLog.log("SENTER.DEVICE_LOG", "外部鉴别:" + android_serialport_api.b.c(apduData));

                    String apduDataStr = android_serialport_api.b.c(apduData);

                    // The reply is accepted when the text "900000" appears anywhere in the string
                    // form of the card's answer; checkResult is its position, or -1 when absent.
                    int checkResult = apduDataStr.indexOf("900000");

                    DeviceLog.log("SENTER.DEVICE_LOG", "900000位置:" + checkResult);

                    if(mediator.cardChannel.getState() == ConnectionState.CLOSE){
                        OTGCardReader.handler.sendEmptyMessage(10002);
                        return;
                    }

                    // The local file read runs at most once per successful check: fileReadOk stays
                    // true afterwards, and an exception from LocalCallReader leaves it false.
                    if (checkResult >= 0 && !mediator.fileReadOk) {
                        try {
                            DeviceLog.log("SENTER.DEVICE_LOG", "get call");
                            mediator.fileReadOk = new LocalCallReader(mediator.cardChannel).read();
                        } catch (Exception e) {
                            e.printStackTrace();
                            mediator.fileReadOk = false;
                            DeviceLog.log("SENTER.DEVICE_LOG", "err call");
                        }

                        DeviceLog.log("SENTER.DEVICE_LOG", "读文件结果:" + mediator.fileReadOk);

                    }

                    // Either the match failed and no earlier read succeeded, or the read itself
                    // failed; both end with code 10002.
                    if (!mediator.fileReadOk) {
                        DeviceLog.log("SENTER.DEVICE_LOG", "取身份证失败:" + mediator.fileReadOk);
                        OTGCardReader.handler.sendEmptyMessage(10002);
                        return;
                    } else {
                        // readStarted is set by the later 0x07,0x30 and 0x09,0x30 branches; once
                        // it is true this step no longer sends block 0 under "3002".
                        if (!mediator.readStarted) {
                            try {
                                byte[] data_0030 = mediator.cardChannel.readData(0);
                                byte[] data3002 = PacketHelper.buildDataPacket("3002",
                                        data_0030, mediator.sessionKey, mediator.aesUtils);

                                boolean result = mediator.socket.send(data3002);
                                if (result) {
                                    OTGCardReader.handler.sendEmptyMessage(90000001);
                                    return;
                                }
                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (allData[2] == 0x03 && allData[3] == 0x30) {
                DeviceLog.log("SENTER.DEVICE_LOG", "6011");
                try {
                    // Frame 0x03,0x30 answers with block 1 of the card data under command "3004";
                    // exceptions are printed and swallowed.
                    byte[] zhiwendata = mediator.cardChannel.readData(1);
                    byte[] data6011 = PacketHelper.buildDataPacket("3004", zhiwendata,
                            mediator.sessionKey, mediator.aesUtils);

                    boolean result1 = mediator.socket.send(data6011);
                    if (result1) {// 发送服务器数据出错
                        OTGCardReader.handler.sendEmptyMessage(90000001);
                        return;
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else if (allData[2] == 0x05 && allData[3] == 0x30) {
                DeviceLog.log("SENTER.DEVICE_LOG", "6012");
                try {
                    // Frame 0x05,0x30 answers with block 2 under command "3006", with the same
                    // error handling as the previous branch.
                    byte[] ocrData = mediator.cardChannel.readData(2);
                    byte[] data6012 = PacketHelper.buildDataPacket("3006", ocrData,
                            mediator.sessionKey, mediator.aesUtils);

                    boolean result1 = mediator.socket.send(data6012);
                    if (result1) {// 发送服务器数据出错
                        OTGCardReader.handler.sendEmptyMessage(90000001);
                        return;
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else if (allData[2] == 0x07 && allData[3] == 0x30) {
                DeviceLog.log("SENTER.DEVICE_LOG", "6013");
                try {
                    byte[] macdata = mediator.cardChannel.readData(3);
                    // Block 3 decides the next step: if hasFingerprint is true it is sent under
                    // "3008"; otherwise the read is started at once with the start packet.
                    if (PacketHelper.hasFingerprint(macdata)) {
                        byte[] data6013 = PacketHelper.buildDataPacket("3008",
                                macdata, mediator.sessionKey, mediator.aesUtils);

                        boolean result1 = mediator.socket.send(data6013);
                        if (result1) {// 发送服务器数据出错
                            OTGCardReader.handler.sendEmptyMessage(90000001);
                            return;
                        }
                    } else {
                        DeviceLog.log("SENTER.DEVICE_LOG", "启动读卡 no zhiwen");

                        // readStarted is set before the socket is checked, so even a failed send
                        // here stops the "3002" reply in the 0x82 step from being sent again.
                        mediator.readStarted = true;

                        // The start packet is kept on the mediator as startPacket, not only sent,
                        // and is built with the same session key and aesUtils as the data packets.
                        mediator.startPacket = PacketHelper.buildStartPacket(mediator.aesUtils, mediator.sessionKey,
                                PacketHelper.START_CMD, PacketHelper.START_ARG);

                        if (mediator.socket == null) {
                            DeviceLog.log("SENTER.DEVICE_LOG", " socket == null");
                            OTGCardReader.handler.sendEmptyMessage(10003);
                            return;
                        }

                        boolean result2 = mediator.socket.send(mediator.startPacket);
                        if (result2) {// 发送服务器数据出错
                            OTGCardReader.handler.sendEmptyMessage(90000001);
                            return;
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }else if (allData[2] == 0x09 && allData[3] == 0x30) {
                DeviceLog.log("SENTER.DEVICE_LOG", "6021");
                DeviceLog.log("SENTER.DEVICE_LOG", "启动读卡 have zhiwen");
                // Frame 0x09,0x30 starts the read with the same start packet as the no-fingerprint
                // case above, but without the null-socket check.
                mediator.readStarted = true;

                mediator.startPacket = PacketHelper.buildStartPacket(mediator.aesUtils, mediator.sessionKey,
                        PacketHelper.START_CMD, PacketHelper.START_ARG);

                boolean result2 = mediator.socket.send(mediator.startPacket);
                if (result2) {// 发送服务器数据出错
                    OTGCardReader.handler.sendEmptyMessage(90000001);
                    return;
                }
            } else if (allData[2] == 0x03 && allData[3] == 0x20
                    && allData[8] == 0x00) {
                // Reached when byte 8 is 0; reported with code 90000008 and no reply.
                DeviceLog.log("SENTER.DEVICE_LOG", "非法sam:");
                OTGCardReader.handler.sendEmptyMessage(90000008);
                return;
            } else if (allData[2] == 0x05 && allData[3] == 0x10) {
                // samId parsed here is copied into IdentityCard.SAMID when a card is parsed, so
                // this frame must arrive before the long card frame.
                mediator.samId = PacketHelper.parseSamId(allData);
            }
        }

        // Runs after any branch that did not return, but only for decrypted frames longer than
        // 1024 bytes; readState becomes 50 and busy is cleared before parsing.
        if (allData != null && allData.length > 1024) {

            mediator.readState = 50;
            mediator.setBusy(false);

            byte[] stallData = PacketHelper.unwrapFrame(allData);

            byte jbxxdata[] = PacketHelper.extractBasicInfo(stallData);

            // At least 14 bytes are needed, because bytes 10–13 hold the two lengths read below.
            if (jbxxdata == null || jbxxdata.length < 14) {
                OTGCardReader.handler.sendEmptyMessage(10002);
                return;
            }

            // Both lengths are big-endian 16-bit values in 0..65535; for example bytes 0x01,0x00
            // give picLength 256 and 0x04,0x00 give wlt_length 1024.
            int picLength = (jbxxdata[10] & 0xFF) << 8;
            picLength += jbxxdata[11] & 0xFF;

            int wlt_length = ((jbxxdata[12] & 0xFF) << 8) + (jbxxdata[13] & 0xFF);

            // The wlt block starts at 12 + 2 + picLength and spans wlt_length + 1 bytes; with 256
            // and 1024 it starts at 270, ends at 1294, and jbxxdata must hold at least 1295 bytes.
            if (picLength < 0 || wlt_length < 0
                    || 12 + 2 + picLength + wlt_length + 1 > jbxxdata.length) {
                OTGCardReader.handler.sendEmptyMessage(10002);
                return;
            }

            IdentityCard identityCard = PacketHelper.parseIdentityCard(jbxxdata);

            // DN and SAMID come from earlier frames, not from this one; they are whatever the
            // 0x03,0x20 and 0x05,0x10 frames stored on the mediator.
            identityCard.DN = android_serialport_api.b.d(mediator.dnData);
            identityCard.SAMID = mediator.samId;

            // Both the raw bytes and their Base64 form, without line breaks, are kept on the card.
            identityCard.originalBytes = jbxxdata;
            identityCard.originalString = Base64.encodeToString(jbxxdata, Base64.NO_WRAP);

            mediator.onCardParsed();

            // Copies the wlt_length + 1 bytes that the bounds check above has already confirmed
            // are present.
            byte[] wlt_wlt = new byte[wlt_length + 1];
            System.arraycopy(jbxxdata, 12 + 2 + picLength, wlt_wlt, 0, wlt_length + 1);

            byte[] jbxxphoto_head = new byte[2];
            jbxxphoto_head[0] = 0x00;
            jbxxphoto_head[1] = 0x20;

            byte[] jbxxphoto_length = android_serialport_api.b.b(wlt_length);
            byte[] jbxxphoto_dataold = android_serialport_api.b.a(jbxxphoto_head, jbxxphoto_length);

            android_serialport_api.b.a(jbxxphoto_dataold, wlt_wlt);

            // A checkcode is read only when five 0xAA bytes follow the wlt block and 32 more bytes
            // come after them; with 256 and 1024 the 0xAA bytes sit at 1295–1299, the code at
            // 1300–1331, and the length must be at least 1332.
            if (jbxxdata.length >= 12 + 2 + picLength + wlt_length + 5 + 1 + 32 &&
                    jbxxdata[12 + 2 + picLength + wlt_length + 1] == (byte) 0xAA &&
                    jbxxdata[12 + 2 + picLength + wlt_length + 2] == (byte) 0xAA &&
                    jbxxdata[12 + 2 + picLength + wlt_length + 3] == (byte) 0xAA &&
                    jbxxdata[12 + 2 + picLength + wlt_length + 4] == (byte) 0xAA &&
                    jbxxdata[12 + 2 + picLength + wlt_length + 5] == (byte) 0xAA) {
                byte[] jbxxdata_code = new byte[32];
                System.arraycopy(jbxxdata, 12 + 2 + picLength + wlt_length + 5 + 1, jbxxdata_code, 0, 32);
                // Decoded with the platform default charset; when the marker is absent, checkcode
                // is the empty string instead of null.
                identityCard.checkcode = new String(jbxxdata_code);
            } else {
                identityCard.checkcode = "";
            }

            // The card is posted before the photo is handled and before the closing card command,
            // so receivers get the card data first.
            Message msg = new Message();
            msg.what = 30000003;
            msg.obj = identityCard;
            OTGCardReader.handler.sendMessage(msg);

            mediator.handlePhoto(wlt_wlt);

            // After parsing, a command built from the unwrapped frame is sent to the card, and
            // onReadFinished is called last, once every other step of this read is done.
            byte[] ccid_c = PacketHelper.buildCardCommand(stallData, 3);

            mediator.cardChannel.transceive(ccid_c);

            mediator.onReadFinished();
        }
    }
}
