/*
 * Runs the frame-by-frame exchange with a serial card reader. Each call writes commands to the
 * reader's outputStream, reads replies with CardCommandHelper.readBlock on cachedPort, and sends
 * commands built with the session key through serialPortDevice.transmit. processFrame first checks
 * three raw shapes: an all -1 three-byte frame, an end frame, and a frame whose bytes 2 and 3 are
 * 1 and 32. Any other frame is passed through decodePacket and dispatched on decoded bytes 2 and
 * 3, with byte 8 or bytes 11 and 12 refining some cases. Shared SerialPortCardReader fields carry
 * state between frames, and results and failures leave as Message objects on messageHandler. A
 * decoded packet over 1024 bytes is parsed into an IdentityCard, posted, and ends with the port
 * being closed.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import android_serialport_api.b;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.callback.DataListener;
import cn.com.ralvivan.sdkdefault.helper.CardCommandHelper;

import java.io.IOException;
import java.util.Arrays;

/**
 * Implements DataListener so the reader can hand it each incoming frame. Every value this handler
 * changes lives on the SerialPortCardReader passed to the constructor, so the reader and its
 * handler share one session.
 */
final class SerialFrameHandler implements DataListener {
  /**
   * Session owner: its streams, keys, flags, cached port and device are read and updated from
   * processFrame, so these fields carry results from one frame to the next.
   */
  private SerialPortCardReader reader;

  SerialFrameHandler(SerialPortCardReader reader) {
    this.reader = reader;
  }

  /**
   * Called once per received frame. Steps that need the device write a command and then block in
   * readBlock on cachedPort, so a single call can make several round trips before it returns. A
   * failure ends the call at once with a posted message.
   */
  @Override
  public final void processFrame(byte[] frame) {
    // Set only when the frame goes through decodePacket. It stays null on the successful raw 1/32
    // path, so the card-data block at the end, which tests packet, is skipped for that step.
    byte[] packet = null;
    // Paired with access$500(reader, false) in the card-data block; every frame that enters here
    // passes true first, including frames that later fail.
    SerialPortCardReader.access$500(this.reader, true);
    // Length is tested first so the three index reads stay in range. This shape is answered with
    // CMD_ERROR and 10002 before any other check.
    if (frame.length == 3 && frame[0] == -1 && frame[1] == -1 && frame[2] == -1) {
      Log.e("SENTER.DEVICE_LOG", "ff ff ff ");
      // The CMD_ERROR write is skipped when outputStream is null, and a write failure is only
      // printed; the failure message is posted either way. The same pattern repeats on most
      // failure paths below.
      if (this.reader.outputStream != null) {
        try {
          this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
      return;
    }

    // End frames are not decoded: everything from byte 6 onward is forwarded as message 40000004.
    // For example, a 10-byte frame yields its last 4 bytes.
    if (CardCommandHelper.isEndFrame(frame)) {
      byte[] payload = Arrays.copyOfRange(frame, 6, frame.length);
      Message message;
      (message = new Message()).what = 40000004;
      message.obj = payload;
      SerialPortCardReader.messageHandler.sendMessage(message);
      return;
    }

    // This test reads raw bytes 2 and 3 before any decoding; every later branch tests the decoded
    // packet instead.
    if (frame[2] == 1 && frame[3] == 32) {
      byte[] response;
      // readResponse works with reader.rsaUtils. A null result stops the session with 10003 before
      // aesKey or samId are changed, so their earlier values stay in place.
      if ((response = CardCommandHelper.readResponse(frame, this.reader.rsaUtils)) == null) {
        if (this.reader.outputStream != null) {
          try {
            this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        SerialPortCardReader.messageHandler.sendEmptyMessage(10003);
        return;
      }

      // Within this handler aesKey is assigned only here. Every buildCommand, encryptCommand and
      // createSessionKey call below reads it, so this frame must be handled before those steps run
      // with this session's key.
      this.reader.aesKey = CardCommandHelper.extractKey(response);
      this.reader.samId = CardCommandHelper.extractSamId(response);
      // The request is built from the samId just extracted and written straight to outputStream;
      // its reply is then read synchronously from cachedPort.
      byte[] samRequest = CardCommandHelper.buildSamRequest(this.reader.samId);
      StringBuilder logLine = new StringBuilder("Serialport write:");
      Log.e("SENTER.DEVICE_LOG",
          logLine.append(b.c(samRequest)).toString());

      try {
        if (this.reader.outputStream != null) {
          this.reader.outputStream.write(samRequest);
        }
      } catch (IOException e) {
        e.printStackTrace();

        try {
          if (this.reader.outputStream != null) {
            this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
          }
        } catch (IOException e2) {
          e2.printStackTrace();
        }

        SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
        return;
      }

      byte[] block = CardCommandHelper.readBlock(this.reader.cachedPort);
      // A true result from access$1200 is handled as a failed read. The same check follows each
      // readBlock call in this method.
      if (SerialPortCardReader.access$1200(this.reader, block)) {
        if (this.reader.outputStream != null) {
          try {
            this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
        return;
      }

      // ccid, extraBytes and the value handed to access$1500 all come from this one block.
      // access$1600 is consulted only after all three are stored; false aborts with 10002.
      this.reader.ccid = CardCommandHelper.extractCcid(block);
      this.reader.extraBytes = CardCommandHelper.extractExtra(block);
      SerialPortCardReader.access$1500(this.reader,
          CardCommandHelper.extractInfo(block));
      if (!SerialPortCardReader.access$1600(this.reader)) {
        if (this.reader.outputStream != null) {
          try {
            this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
        return;
      }

      // A true result from transmit is handled as failure, here and at every transmit call below.
      // Such failures post 90000001 rather than 10002.
      if (this.reader.serialPortDevice.transmit(this.reader.sendFrame)) {
        if (this.reader.outputStream != null) {
          try {
            this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        SerialPortCardReader.messageHandler.sendEmptyMessage(90000001);
        return;
      }
    } else {
      // Every frame not matched above is decoded first. An error frame is acknowledged with
      // wrapAck(packet) instead of CMD_ERROR, and byte 18 of the decoded packet is sent, boxed, as
      // the message object with 10003.
      if (CardCommandHelper.isErrorFrame(packet = this.reader.decodePacket(frame))) {
        if (this.reader.outputStream != null) {
          try {
            this.reader.outputStream.write(CardCommandHelper.wrapAck(packet));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        Message message;
        (message = new Message()).what = 10003;
        message.obj = packet[18];
        SerialPortCardReader.messageHandler.sendMessage(message);
        return;
      }

      // With byte 8 equal to 1, a decoded 3/32 starts four select round trips. Byte 8 equal to 0
      // is handled by a later branch, and any other value of byte 8 falls through with no action.
      if (packet[2] == 3 && packet[3] == 32 && packet[8] == 1) {
        Log2.log("SENTER.DEVICE_LOG", "03 32");

        try {
          if (this.reader.outputStream != null) {
            Log.e("SENTER.DEVICE_LOG",
                "serial write:" + b.c(CardCommandHelper.wrapFrame(CardCommandHelper.CMD_SELECT_A)));
            this.reader.outputStream
                .write(CardCommandHelper.wrapFrame(CardCommandHelper.CMD_SELECT_A));
          }
        } catch (IOException e) {
          e.printStackTrace();

          try {
            if (this.reader.outputStream != null) {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            }
          } catch (IOException e2) {
            e2.printStackTrace();
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }

        // Each select command is written and its reply read before the next command goes out,
        // which keeps the A, B, C and D replies matched to their commands. Any failed write or
        // read aborts the whole sequence with 10002.
        byte[] responseA = CardCommandHelper.readBlock(this.reader.cachedPort);
        if (SerialPortCardReader.access$1200(this.reader, responseA)) {
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }

        try {
          if (this.reader.outputStream != null) {
            Log.e("SENTER.DEVICE_LOG",
                "serial write:" + b.c(CardCommandHelper.wrapFrame(CardCommandHelper.CMD_SELECT_B)));
            this.reader.outputStream
                .write(CardCommandHelper.wrapFrame(CardCommandHelper.CMD_SELECT_B));
          }
        } catch (IOException e) {
          e.printStackTrace();

          try {
            if (this.reader.outputStream != null) {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            }
          } catch (IOException e2) {
            e2.printStackTrace();
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }

        byte[] responseB = CardCommandHelper.readBlock(this.reader.cachedPort);
        if (SerialPortCardReader.access$1200(this.reader, responseB)) {
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }

        try {
          if (this.reader.outputStream != null) {
            Log.e("SENTER.DEVICE_LOG",
                "serial write:" + b.c(CardCommandHelper.wrapFrame(CardCommandHelper.CMD_SELECT_C)));
            this.reader.outputStream
                .write(CardCommandHelper.wrapFrame(CardCommandHelper.CMD_SELECT_C));
          }
        } catch (IOException e) {
          e.printStackTrace();

          try {
            if (this.reader.outputStream != null) {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            }
          } catch (IOException e2) {
            e2.printStackTrace();
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }

        byte[] responseC = CardCommandHelper.readBlock(this.reader.cachedPort);
        if (SerialPortCardReader.access$1200(this.reader, responseC)) {
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }

        try {
          if (this.reader.outputStream != null) {
            Log.e("SENTER.DEVICE_LOG",
                "serial write:" + b.c(CardCommandHelper.wrapFrame(CardCommandHelper.CMD_SELECT_D)));
            this.reader.outputStream
                .write(CardCommandHelper.wrapFrame(CardCommandHelper.CMD_SELECT_D));
          }
        } catch (IOException e) {
          e.printStackTrace();

          try {
            if (this.reader.outputStream != null) {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            }
          } catch (IOException e2) {
            e2.printStackTrace();
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }

        byte[] responseD = CardCommandHelper.readBlock(this.reader.cachedPort);
        if (SerialPortCardReader.access$1200(this.reader, responseD)) {
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }

        // A null reply ends the sequence with 10002 and the text card error as the message object,
        // so the extract calls below only receive non-null responses.
        if (responseA == null || responseB == null || responseC == null || responseD == null) {
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          Message message;
          (message = new Message()).what = 10002;
          message.obj = "card error";
          SerialPortCardReader.messageHandler.sendMessage(message);
          return;
        }

        // iv is taken from the fourth reply only. The card-data block later turns it into the DN
        // field.
        this.reader.iv = CardCommandHelper.extractIv(responseD);
        byte[] payloadA = CardCommandHelper.extractPayload(responseA);
        byte[] payloadB = CardCommandHelper.extractPayload(responseB);
        byte[] payloadC = CardCommandHelper.extractPayload(responseC);
        byte[] payloadD = CardCommandHelper.extractPayload(responseD);
        // The four payloads go through nested b.a calls: A with B, C with D, then those two
        // results. The outcome is passed to buildCommand under code 1000 with the session aesKey,
        // and changing the nesting changes the bytes sent.
        byte[] command = CardCommandHelper.buildCommand("1000",
            b.a(
                b.a(payloadA, payloadB),
                b.a(payloadC, payloadD)),
            this.reader.aesKey, this.reader.aesUtils);
        if (this.reader.serialPortDevice.transmit(command)) {
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(90000001);
          return;
        }
      } else if (packet[2] == 17 && packet[3] == 48) {
        // Decoded 17/48: the bytes between a 13-byte head and the last 2 bytes are spliced into a
        // fixed 34-byte request at offset 14. For a 40-byte packet that is bytes 13 to 37, which
        // is 25 bytes.
        byte[] received = Arrays.copyOfRange(packet, 13,
            packet.length - 2);
        StringBuilder logLine = new StringBuilder("recv数据:");
        Log2.log("SENTER.DEVICE_LOG",
            logLine.append(b.c(received)).toString());
        byte[] request = new byte[]{34, 0, -86, -86, -86, -106,
            105, 0, 25, 2, 0, -1, -93, 19, 1, 7,
            16, 17, 34, 51, 68, 85, 102, 119,
            -120, 17, 34, 51, 68, 85, 102, 119,
            -120, 0};
        // Only 20 bytes fit from offset 14 (34 - 14), so a longer slice is refused with 10002. A
        // shorter slice leaves the template's tail bytes as they are. Example: 20 bytes fill
        // offsets 14 to 33 exactly; 21 bytes are rejected.
        if (received.length > request.length - 14) {
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }
        System.arraycopy(received, 0, request, 14, received.length);
        logLine = new StringBuilder("replace数据:");
        Log2.log("SENTER.DEVICE_LOG",
            logLine.append(b.c(request)).toString());

        try {
          if (this.reader.outputStream != null) {
            Log.e("SENTER.DEVICE_LOG",
                "serial write:" + b.c(request));
            this.reader.outputStream.write(request);
          }
        } catch (IOException e) {
          e.printStackTrace();

          try {
            this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
          } catch (IOException e2) {
            e2.printStackTrace();
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }

        // The reply to the spliced request is read synchronously and checked with access$1200 like
        // every other read.
        byte[] returned = CardCommandHelper.readBlock(this.reader.cachedPort);
        if (SerialPortCardReader.access$1200(this.reader, returned)) {
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }

        StringBuilder returnLine = new StringBuilder("return数据:");
        Log2.log("SENTER.DEVICE_LOG",
            returnLine.append(b.c(returned)).toString());
        // Bytes 4 to 38 of the reply, 35 bytes, are taken. Arrays.copyOfRange pads with zeros when
        // the reply holds fewer than 39 bytes.
        byte[] returnedPart = Arrays.copyOfRange(returned, 4, 39);
        returnLine = new StringBuilder("return数据1:");
        Log2.log("SENTER.DEVICE_LOG",
            returnLine.append(b.c(returnedPart)).toString());
        byte[] reply = new byte[]{
            0, -86, -86, -86, -106,
            105, 0, 40, -1, 2, -93, 35,
            1, 0, 32, 17, 34, 51, 68,
            85, 102, 119, -120, 17, 34,
            51, 68, 85, 102, 119, -120,
            17, 34, 51, 68, 85, 102, 119,
            -120, 17, 34, 51, 68, 85, 102,
            119, -120, 0
        };
        // The 35 bytes overwrite offsets 12 to 46 of the 48-byte template. Only its first 12 bytes
        // and its last byte keep their template values.
        System.arraycopy(returnedPart, 0, reply, 12, returnedPart.length);
        byte[] command = CardCommandHelper
            .buildCommand("3012", reply,
                this.reader.aesKey, this.reader.aesUtils);
        // A missing serialPortDevice ends this step with 10003 before transmit is reached; the
        // command built just above is then dropped.
        if (this.reader.serialPortDevice == null) {
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10003);
          return;
        }

        if (this.reader.serialPortDevice.transmit(command)) {
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(90000001);
          return;
        }
      } else if (packet[2] == 2 && packet[3] == 16) {
        // Decoded 2/16 is split on bytes 11 and 12. A zero first byte with a second byte of -120,
        // -124 or -126 picks one of three follow-ups; any other pair is only logged before the
        // size check at the end.
        Log2.log("SENTER.DEVICE_LOG", String
            .format("%02x,%02x", Byte.valueOf(packet[11]), Byte.valueOf(packet[12])));
        if (packet[11] == 0 && packet[12] == -120) {
          System.nanoTime();

          // The ack derived from this packet is written first and its reply read. The reply's
          // payload is then encrypted under code 1001 and transmitted.
          try {
            if (this.reader.outputStream != null) {
              Log.e("SENTER.DEVICE_LOG",
                  "Serial write:" + b.c(CardCommandHelper.wrapAck(packet)));
              this.reader.outputStream
                  .write(CardCommandHelper.wrapAck(packet));
            }
          } catch (IOException e) {
            e.printStackTrace();

            try {
              if (this.reader.outputStream != null) {
                this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
              }
            } catch (IOException e2) {
              e2.printStackTrace();
            }

            SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
            return;
          }

          byte[] response = CardCommandHelper.readBlock(this.reader.cachedPort);
          if (SerialPortCardReader.access$1200(this.reader, response)) {
            if (this.reader.outputStream != null) {
              try {
                this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }

            SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
            return;
          }

          if (response == null) {
            if (this.reader.outputStream != null) {
              try {
                this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }

            Message message;
            (message = new Message()).what = 10002;
            message.obj = "card error";
            SerialPortCardReader.messageHandler.sendMessage(message);
            return;
          }

          byte[] payload = CardCommandHelper.extractPayload(response);
          StringBuilder logLine = new StringBuilder("send 123123:");
          Log2.log("SENTER.DEVICE_LOG",
              logLine.append(b.c(payload)).toString());
          // Both the -120 and the -124 follow-ups use encryptCommand, not buildCommand, for code
          // 1001.
          byte[] command = CardCommandHelper
              .encryptCommand("1001", payload,
                  this.reader.aesKey, this.reader.aesUtils);
          System.nanoTime();
          if (this.reader.serialPortDevice == null) {
            if (this.reader.outputStream != null) {
              try {
                this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }

            SerialPortCardReader.messageHandler.sendEmptyMessage(10003);
            return;
          }

          if (this.reader.serialPortDevice.transmit(command)) {
            if (this.reader.outputStream != null) {
              try {
                this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }

            SerialPortCardReader.messageHandler.sendEmptyMessage(90000001);
            return;
          }
        } else if (packet[11] == 0 && packet[12] == -124) {
          // This case writes the fixed CMD_ACK_1 instead of an ack built from the packet, then
          // reads, encrypts and transmits as in the -120 case. A null reply here ends the case
          // without posting any message.
          try {
            if (this.reader.outputStream != null) {
              Log.e("SENTER.DEVICE_LOG",
                  "Serial write:" + b.c(CardCommandHelper.CMD_ACK_1));
              this.reader.outputStream.write(CardCommandHelper.CMD_ACK_1);
            }
          } catch (IOException e) {
            e.printStackTrace();

            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e2) {
              e2.printStackTrace();
            }

            SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
            return;
          }

          byte[] response = CardCommandHelper.readBlock(this.reader.cachedPort);
          if (SerialPortCardReader.access$1200(this.reader, response)) {
            if (this.reader.outputStream != null) {
              try {
                this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }

            SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
            return;
          }

          if (response != null) {
            byte[] command = CardCommandHelper
                .encryptCommand("1001",
                    CardCommandHelper.extractPayload(response),
                    this.reader.aesKey, this.reader.aesUtils);
            if (this.reader.serialPortDevice == null) {
              if (this.reader.outputStream != null) {
                try {
                  this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }

              SerialPortCardReader.messageHandler.sendEmptyMessage(10003);
              return;
            }

            if (this.reader.serialPortDevice.transmit(command)) {
              if (this.reader.outputStream != null) {
                try {
                  this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }

              SerialPortCardReader.messageHandler.sendEmptyMessage(90000001);
              return;
            }
          }
        } else if (packet[11] == 0 && packet[12] == -126) {
          // Starts as a preset three-byte value. If cancelled is already true, the ack write and
          // read are skipped, and the substring test below still has bytes to examine.
          byte[] ackResponse = new byte[]{-112, 0, 0};

          // cancelled holds the last readCard result. While it is false, the packet is
          // acknowledged and a fresh reply is read before readCard is tried.
          if (!this.reader.cancelled) {
            try {
              if (this.reader.outputStream != null) {
                Log.e("SENTER.DEVICE_LOG",
                    "Serial write:" + b.c(CardCommandHelper.wrapAck(packet)));
                this.reader.outputStream
                    .write(CardCommandHelper.wrapAck(packet));
              }
            } catch (IOException e) {
              e.printStackTrace();
              if (this.reader.outputStream != null) {
                try {
                  this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
                } catch (IOException e2) {
                  e2.printStackTrace();
                }
              }

              SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
              return;
            }

            ackResponse = CardCommandHelper.readBlock(this.reader.cachedPort);
            if (SerialPortCardReader.access$1200(this.reader, ackResponse)) {
              if (this.reader.outputStream != null) {
                try {
                  this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }

              SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
              return;
            }
          }

          b.c(ackResponse);
          // readCard runs only when the b.c result for ackResponse contains 900000 and cancelled
          // is still false. Its boolean becomes the new cancelled value, or false if it throws.
          if (b.c(ackResponse).indexOf("900000") >= 0
              && !this.reader.cancelled) {
            try {
              this.reader.cancelled = this.reader.cachedPort.readCard();
            } catch (Exception e) {
              e.printStackTrace();
              this.reader.cancelled = false;
              Log2.log("SENTER.DEVICE_LOG", "err call");
            }
            Log2.log("SENTER.DEVICE_LOG",
                "读文件结果:" + this.reader.cancelled);
          }

          // A true cancelled lets the flow continue; a false value at this point ends the step
          // with 10002.
          if (!this.reader.cancelled) {
            if (this.reader.outputStream != null) {
              try {
                this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }

            SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
            return;
          }

          // Within this handler, reading is set to true only by the 7/48 fallback and the 9/48
          // branch. Until one of them has run, a true readCard result is followed by cachedPort
          // block 0 sent under code 3002.
          if (!this.reader.reading) {
            try {
              byte[] command = CardCommandHelper
                  .buildCommand("3002",
                      this.reader.cachedPort.readBlock(0),
                      this.reader.aesKey, this.reader.aesUtils);
              if (this.reader.serialPortDevice.transmit(command)) {
                if (this.reader.outputStream != null) {
                  Log.e("SENTER.DEVICE_LOG",
                      "Serial write:" + b.c(CardCommandHelper.CMD_ERROR));
                  this.reader.outputStream
                      .write(CardCommandHelper.CMD_ERROR);
                }

                SerialPortCardReader.messageHandler.sendEmptyMessage(90000001);
                return;
              }
            } catch (Exception e) {
              e.printStackTrace();
              if (this.reader.outputStream != null) {
                try {
                  this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
                } catch (IOException e2) {
                  e2.printStackTrace();
                }
              }

              SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
              return;
            }
          }
        }
      } else if (packet[2] == 3 && packet[3] == 48) {
        // Decoded 3/48, 5/48 and 7/48 each send one cachedPort block (1, 2 and 3) under codes
        // 3004, 3006 and 3008, one block per frame. An exception from readBlock or a write lands
        // in the catch and ends with 10002.
        Log2.log("SENTER.DEVICE_LOG", "6011");

        try {
          byte[] command = CardCommandHelper
              .buildCommand("3004", this.reader.cachedPort.readBlock(1),
                  this.reader.aesKey, this.reader.aesUtils);
          if (this.reader.serialPortDevice.transmit(command)) {
            if (this.reader.outputStream != null) {
              this.reader.outputStream
                  .write(CardCommandHelper.CMD_ERROR);
            }

            SerialPortCardReader.messageHandler.sendEmptyMessage(90000001);
            return;
          }
        } catch (Exception e) {
          e.printStackTrace();
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e2) {
              e2.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }
      } else if (packet[2] == 5 && packet[3] == 48) {
        Log2.log("SENTER.DEVICE_LOG", "6012");

        try {
          byte[] command = CardCommandHelper
              .buildCommand("3006",
                  this.reader.cachedPort.readBlock(2),
                  this.reader.aesKey, this.reader.aesUtils);
          if (this.reader.serialPortDevice.transmit(command)) {
            if (this.reader.outputStream != null) {
              this.reader.outputStream
                  .write(CardCommandHelper.CMD_ERROR);
            }

            SerialPortCardReader.messageHandler.sendEmptyMessage(90000001);
            return;
          }
        } catch (Exception e) {
          e.printStackTrace();
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e2) {
              e2.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }
      } else if (packet[2] == 7 && packet[3] == 48) {
        Log2.log("SENTER.DEVICE_LOG", "6013");

        try {
          byte[] block;
          // Block 3 is sent under 3008 only when isEmptyResult accepts it. Otherwise reading is
          // set, and a session key built from aesKey, DEFAULT_KEY and IV_DEFAULT is stored in
          // tempBuffer and transmitted in the block's place.
          if (CardCommandHelper.isEmptyResult(
              block = this.reader.cachedPort.readBlock(3))) {
            byte[] command = CardCommandHelper
                .buildCommand("3008", block,
                    this.reader.aesKey, this.reader.aesUtils);
            if (this.reader.serialPortDevice.transmit(command)) {
              SerialPortCardReader.messageHandler.sendEmptyMessage(90000001);
              return;
            }
          } else {
            // Setting reading before the transmit means a later 2/16 frame with -126 skips its
            // block 0 command.
            this.reader.reading = true;
            this.reader.tempBuffer = CardCommandHelper
                .createSessionKey(this.reader.aesUtils,
                    this.reader.aesKey,
                    CardCommandHelper.DEFAULT_KEY,
                    CardCommandHelper.IV_DEFAULT);
            if (this.reader.serialPortDevice == null) {
              if (this.reader.outputStream != null) {
                this.reader.outputStream
                    .write(CardCommandHelper.CMD_ERROR);
              }

              SerialPortCardReader.messageHandler.sendEmptyMessage(90000001);
              return;
            }

            if (this.reader.serialPortDevice
                .transmit(this.reader.tempBuffer)) {
              if (this.reader.outputStream != null) {
                this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
              }

              SerialPortCardReader.messageHandler.sendEmptyMessage(90000001);
              return;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e2) {
              e2.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
          return;
        }
      } else if (packet[2] == 9 && packet[3] == 48) {
        // Decoded 9/48 goes straight to the session-key step without reading any block, and sets
        // reading the same way as the 7/48 fallback.
        Log2.log("SENTER.DEVICE_LOG", "6021");
        this.reader.reading = true;
        this.reader.tempBuffer = CardCommandHelper
            .createSessionKey(this.reader.aesUtils,
                this.reader.aesKey,
                CardCommandHelper.DEFAULT_KEY,
                CardCommandHelper.IV_DEFAULT);
        if (this.reader.serialPortDevice
            .transmit(this.reader.tempBuffer)) {
          if (this.reader.outputStream != null) {
            try {
              this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
            } catch (IOException e) {
              e.printStackTrace();
            }
          }

          SerialPortCardReader.messageHandler.sendEmptyMessage(90000001);
          return;
        }
      } else if (packet[2] == 3 && packet[3] == 32 && packet[8] == 0) {
        // Decoded 3/32 with byte 8 equal to 0 posts 90000008 and then writes CMD_ERROR. It is the
        // only branch here that posts its message before writing CMD_ERROR.
        SerialPortCardReader.messageHandler.sendEmptyMessage(90000008);
        if (this.reader.outputStream != null) {
          try {
            this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        return;
      } else if (packet[2] == 5 && packet[3] == 16) {
        // stuffId is later copied into the SAMID field of the parsed card, so this frame must
        // arrive before the card data for SAMID to carry this packet's text.
        this.reader.stuffId = CardCommandHelper.extractText(packet);
      }
    }

    // a frame longer than 1024 bytes carries the complete card data
    if (packet != null && packet.length > 1024) {
      // Any decoded branch that falls through can reach this block, including 5/16 and unmatched
      // pairs, so packet size alone selects it.
      SerialPortCardReader.access$2900(this.reader, 50);
      Log2.log("SENTER.DEVICE_LOG",
          String.format("isImageResult order_times= %d", this.reader.mOrderTimes));
      // access$500 receives false here, before parsing, so the call happens even when the layout
      // check below fails.
      SerialPortCardReader.access$500(this.reader, false);
      byte[] stripped = CardCommandHelper.stripHeader(packet);
      byte[] cardData = CardCommandHelper.decodeBlock(stripped);
      // The decoded block must pass hasCardLayout before any length field or image span is used;
      // otherwise CMD_ERROR and 10002 end the call.
      if (!hasCardLayout(cardData)) {
        if (this.reader.outputStream != null) {
          try {
            this.reader.outputStream.write(CardCommandHelper.CMD_ERROR);
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        SerialPortCardReader.messageHandler.sendEmptyMessage(10002);
        return;
      }
      // Bytes 10 and 11 form a big-endian text length: the high byte keeps its sign and the low
      // byte is masked. Example: 0x01, 0x00 gives 256.
      int textLength = (cardData[10] << 8) + (cardData[11] & 0xFF);
      IdentityCard card;
      (card = CardCommandHelper.parseCard(cardData)).DN = b.d(this.reader.iv);
      // SAMID takes stuffId from the 5/16 frame, not the samId stored in the 1/32 step.
      card.SAMID = this.reader.stuffId;
      card.originalBytes = cardData;
      card.originalString = Base64.encodeToString(cardData, Base64.NO_WRAP);
      // releaseHandle runs after the card fields are filled and before the image bytes are cut out
      // and posted.
      this.reader.releaseHandle();
      // Bytes 12 and 13 give the image length the same way. imageLength + 1 bytes are copied from
      // just past the 14-byte head and the text, a span hasCardLayout already bounded. Example:
      // text 256 and image 1024 copy 1025 bytes starting at offset 270.
      int imageLength = (cardData[12] << 8) + (cardData[13] & 0xFF);
      byte[] imageData = new byte[imageLength + 1];
      System.arraycopy(cardData, textLength + 14, imageData, 0, imageLength + 1);
      byte[] imageHeader = b.a(
          new byte[]{0, 32},
          b.b(imageLength));
      b.a(imageHeader, imageData);
      // First byte after the image span. Continuing the example: 256 + 14 + 1024 + 1 = 1295.
      int checkOffset = textLength + 14 + imageLength + 1;
      // A check code is read only when five -86 bytes at checkOffset are followed by 32 more
      // bytes. The array must therefore hold at least checkOffset + 37 bytes, 1332 in the example;
      // otherwise checkcode is the empty string.
      if ((cardData.length >= checkOffset + 5 + 32)
          && cardData[checkOffset] == -86
          && cardData[checkOffset + 1] == -86
          && cardData[checkOffset + 2] == -86
          && cardData[checkOffset + 3] == -86
          && cardData[checkOffset + 4] == -86) {
        byte[] checkBytes = new byte[32];
        System.arraycopy(cardData, checkOffset + 5, checkBytes,
            0, 32);
        // new String(byte[]) decodes with the platform default charset.
        card.checkcode = new String(checkBytes);
      } else {
        card.checkcode = "";
      }

      // The card message 30000003 is sent before access$3400 receives imageData.
      Message message;
      (message = new Message()).what = 30000003;
      message.obj = card;
      SerialPortCardReader.messageHandler.sendMessage(message);
      SerialPortCardReader.access$3400(this.reader, imageData);
      Log2.log("SENTER.DEVICE_LOG", ">1024");

      // CMD_CLOSE is written only when outputStream is set, followed by a 50 ms pause. A write
      // failure is only printed, and access$3500 and closePort still run afterwards.
      try {
        if (this.reader.outputStream != null) {
          Log.e("SENTER.DEVICE_LOG", "Serial write:" + b.c(CardCommandHelper.CMD_CLOSE));
          this.reader.outputStream
              .write(CardCommandHelper.CMD_CLOSE);
          SystemClock.sleep(50L);
          Log.e("SENTER.DEVICE_LOG", "wait 50");
        }
      } catch (IOException e) {
        e.printStackTrace();
      }

      Log.e("SENTER.DEVICE_LOG", "closeCard");
      SerialPortCardReader.access$3500(this.reader);
      Log.e("SENTER.DEVICE_LOG", "ClosePort");
      this.reader.closePort();
    }
  }

  /**
   * Checks that the 14-byte head exists and that both lengths it encodes fit inside the array.
   * This bounds the length reads and the image arraycopy in the card-data block.
   */
  private static boolean hasCardLayout(byte[] data) {
    // Null input, or input shorter than 14 bytes, fails before bytes 10 to 13 are read.
    if (data == null || data.length < 14) {
      return false;
    }
    int textLength = (data[10] << 8) + (data[11] & 0xFF);
    int imageLength = (data[12] << 8) + (data[13] & 0xFF);
    // A negative high byte makes a length negative (for example, -128 and 0 give -32768), which is
    // rejected; the sum is computed in long. Passing needs textLength + imageLength + 15 <=
    // length, so 256 and 1024 need at least 1295 bytes.
    return textLength >= 0 && imageLength >= 0
        && (long) textLength + 14 + imageLength + 1 <= data.length;
  }
}
