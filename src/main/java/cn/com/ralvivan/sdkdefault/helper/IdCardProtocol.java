/*
 * Builds outgoing command frames for an identity-card reader and parses its replies, reading over
 * either a BluetoothTransport or a SerialPort. Frames carry a two-byte length in their first two
 * bytes, written little-endian by addLengthHeader and padCommand; that count includes the two
 * prefix bytes themselves. readResponse and readFromPort keep reading until the byte count matches
 * that length, then cut the reply with trimToFrame. A read failure yields the three-byte 0xFF
 * sentinel that isEmptyResponse detects. extractDataBlock pulls the card record out of a reply,
 * and parseIdentityCard decodes it into an IdentityCard using one of three fixed-offset UTF-16LE
 * layouts. The class holds no per-call state, only constant tables and a few public mutable
 * statics.
 */
package cn.com.ralvivan.sdkdefault.helper;

import android.graphics.Bitmap;

import android_serialport_api.ByteUtil;
import android_serialport_api.SerialFrame;
import android_serialport_api.SerialPort;

import cn.com.ralvivan.helper.CountryNames;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.link.BluetoothTransport;
import cn.com.ralvivan.sdkdefault.mediator.nfc.SenterLog;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * 身份证读卡器协议工具类
 * 处理身份证数据的解析、协议通信和数据转换
 */
public final class IdCardProtocol {

    // 身份证读卡器命令定义
    public static final byte[][] READ_CARD_COMMANDS = {
        {0x00,(byte) 0xa4,0x00,0x00,0x02, (byte) 0x60, 0x11, 0x40, 0x01, (byte) 0xfa
        },
        {0x00,(byte) 0xa4,0x00,0x00,0x02, (byte) 0x60, 0x12, 0x00, 0x01, (byte) 0xfa
        },
        {0x00,(byte) 0xa4,0x00,0x00,0x02, (byte) 0x60, 0x13, 0x00, 0x04, (byte) 0xfa
        },
        {0x00,(byte) 0xa4,0x00,0x00,0x02, (byte) 0x60, 0x21, 0x00, 0x04, (byte) 0xfa
        }
    };

    /**
     * Each row is the first seven bytes of the matching READ_CARD_COMMANDS row, without its last
     * three bytes, so the two tables must be edited together.
     */
    public static final byte[][] SELECT_COMMANDS = {
        {0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x11},
        {0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x12},
        {0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x13},
        {0x00, (byte) 0xa4, 0x00, 0x00, 0x02, 0x60, 0x21},
    };

    private static final byte[] CMD_0200 = {0x02, 0x00};

    private static final byte[] CMD_0010 = {0x00, 0x10};

    private static final byte[] CMD_0110 = {0x01, 0x10};

    private static final byte[] CMD_3010 = {0x30, 0x10};

    private static final byte[] CMD_B200 = {(byte) 0xB2, 0x00};

    // 读卡命令块定义
    public static final byte[] CMD_BLOCK_1 = new byte[]{
        (byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x50
    };

    private static final byte[] CMD_BLOCK_2 = new byte[]{
        0x0F, 0x00, 0x50, 0x00, 0x00, 0x00, 0x00, (byte) 0xD1, 0x03, 0x00, (byte) 0x81, 0x00, 0x70, (byte) 0xC0, 0x00
    };

    private static final byte[] CMD_BLOCK_3 = new byte[]{
        0x04, 0x00, 0x08, 0x00
    };

    private static final byte[] CMD_BLOCK_4 = new byte[]{
        0x05, 0x00, 0x00
    };

    private static final byte[] CMD_BLOCK_5 = new byte[]{
        0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01, 0x08
    };

    private static final byte[] CMD_BLOCK_6 = new byte[]{
        0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x02
    };

    private static final byte[] CMD_BLOCK_7 = new byte[]{
        (byte) 0x80, (byte) 0xB0, 0x00, 0x00, 0x20
    };

    private static final byte[] CMD_BLOCK_8 = new byte[]{
        0x00, (byte) 0x84, 0x00, 0x00, 0x08
    };

    /**
     * Its first seven bytes equal CMD_BLOCK_10, whose leading 0x07 matches that seven-byte length;
     * all bytes after them are zeros.
     */
    private static final byte[] CMD_BLOCK_9 = new byte[]{
        0x07, 0x00, 0x00, (byte) 0x84, 0x00, 0x00, 0x08,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    private static final byte[] CMD_BLOCK_10 = new byte[]{
        0x07, 0x00, 0x00, (byte) 0x84, 0x00, 0x00, 0x08
    };

    /**
     * Fourteen bytes, and the leading 0x0E is 14, so readFrameLength and trimToFrame treat it as
     * one complete frame. It differs from STATUS_FRAME_FF only at indexes 9 and 11.
     */
    public static final byte[] STATUS_FRAME_90 = new byte[]{
        0x0E, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x05, 0x00, 0x00, 0x00, (byte) 0x90, 0x00, 0x00
    };

    public static final byte[] STATUS_FRAME_FF = new byte[]{
        0x0E, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x05, 0x00, 0x03, 0x00, (byte) 0xFF, 0x00, 0x00
    };

    private static final byte[] FRAME_CMD_3001 = new byte[]{
        0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32
    };

    /**
     * The same 13 leading bytes as IMAGE_REQUEST_HEADER, zero-padded to 64 bytes. The leading 0x0D
     * is 13, so trimToFrame cuts this array back to exactly the header.
     */
    public static final byte[] IMAGE_REQUEST_BASE = new byte[]{
        0x0D, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04, 0x00,
        0x00, 0x41, 0x45,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    public static final byte[] IMAGE_REQUEST_HEADER = new byte[]{
        0x0D, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0x00, 0x04, 0x00,
        0x00, 0x41, 0x45
    };

    // 协议常量定义
    public static int MAX_RETRY_COUNT = 1;
    /**
     * Fixed size of every frame built by padCommand and packFixedFrame; bytes past the payload
     * stay zero.
     */
    private static final int BUFFER_SIZE_64 = 64;
    /**
     * Width of the length prefix, and therefore the index where payload bytes begin in a framed
     * command or reply.
     */
    private static final int HEADER_OFFSET = 2;

    public static final int[] BUFFER_SIZES = {320, 256, 1024, 1024};
    public static boolean DEBUG_MODE = false;
    public static boolean enableLogging = true;

    public static int MAXLENGTH = 80;

    // 命令常量定义
    public static final byte[][] RNG_COMMANDS = {
        {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
            {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x2F, (byte) 0xE2},
            {(byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x0A}
    };

    /**
     * Its first row, the RNG_COMMANDS first row, the JMGA_COMMANDS first row and APDU are the same
     * seven bytes.
     */
    public static final byte[][] JNPP_COMMANDS = {
            {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
            {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x7F, 0x20},
            {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x6F, 0x07},
            {(byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x09}
    };

    public static final byte[][] JMGA_COMMANDS = {
            {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
            {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x7F, (byte) 0xF0},
            {(byte) 0xA0, (byte) 0xC0, 0x00, 0x00, 0x16},
            {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x6F, 0x07},
            {(byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x09}
    };

    public static final byte[] APDU = new byte[]{(byte) 0xA0, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x3F, (byte) 0x00};
    /**
     * Holds row for row the same bytes as RNG_COMMANDS, as does RNG_PIC_COPY.
     */
    private static final byte[][] RNG_PIC = {
        {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
            {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x2F, (byte) 0xE2},
            {(byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x0A}
    };

    private static final byte[][] RNG_PIC_COPY = {
        {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
            {(byte) 0xA0, (byte) 0xA4, 0x00, 0x00, 0x02, 0x2F, (byte) 0xE2},
            {(byte) 0xA0, (byte) 0xB0, 0x00, 0x00, 0x0A}
    };

    /**
     * Returns a new array of data.length + 2 bytes with the payload copied after the prefix. For
     * example, a 7-byte SELECT_COMMANDS row gives a 9-byte array starting 0x09 0x00. A null
     * argument throws on data.length.
     */
    public static byte[] addLengthHeader(byte[] data) {
        byte[] result = new byte[data.length + HEADER_OFFSET];
        ByteBuffer lenBuf = ByteBuffer.allocate(HEADER_OFFSET);
        lenBuf.order(ByteOrder.LITTLE_ENDIAN);
        // The count includes the two prefix bytes, matching how trimToFrame reads a prefix as the
        // length of the whole frame. Totals above 65535 do not fit and wrap in the short cast.
        lenBuf.putShort((short) (data.length + HEADER_OFFSET));
        byte[] lenBytes = lenBuf.array();
        result[0] = lenBytes[0];
        result[1] = lenBytes[1];
        System.arraycopy(data, 0, result, HEADER_OFFSET, data.length);
        return result;
    }

    /**
     * Reads one framed reply into a fixed 1600-byte buffer. The first chunk supplies the declared
     * total length, and later chunks are appended until the bytes received equal it exactly. It
     * returns the 0xFF 0xFF 0xFF sentinel when the first read returns -1, when a later read
     * returns zero or less, or when a chunk would overrun the buffer.
     */
    public static byte[] readResponse(BluetoothTransport readableDevice) {
        byte[] tmpReadCache = new byte[1600];
        byte[] readBuf = new byte[1600];
        int readCnt = 0;
        int readCnt_total = 0;
        int readLength = 0;

        byte[] empty = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

        // A -1 from the first read is the only failure checked here; its sentinel is what
        // isEmptyResponse matches.
        if ((readLength = readableDevice.read(readBuf)) == -1) {
            return empty;
        }

        // The declared length comes only from the first chunk. If that chunk holds fewer than two
        // bytes, readFrameLength gives 0 and the loop below ends only through a failed read,
        // overflow or the chunk cap.
        byte[] trimRes = trimToFrame(readBuf);
        int total_len = readFrameLength(trimRes);

        readCnt_total += readLength;
        System.arraycopy(trimRes, 0, readBuf, 0, Math.min(readLength, trimRes.length));

        // Exit needs exact equality. Example: a 14-byte frame arriving as 8 and then 6 bytes exits
        // after one extra read, but chunks that overshoot 14 never match and the loop ends only by
        // failure or the cap.
        while (readCnt_total != total_len) {
            if ((readLength = readableDevice.read(tmpReadCache)) > 0) {
                // Checks free space before copying, so an oversized chunk returns the sentinel
                // instead of making arraycopy throw.
                if (readLength > readBuf.length - readCnt_total) {
                    return empty;
                }
                System.arraycopy(tmpReadCache, 0, readBuf, readCnt_total, readLength);
                readCnt_total += readLength;
                // Pre-incremented, so after at most eleven follow-up chunks the loop stops and
                // returns whatever has arrived, possibly short.
                if (++readCnt > 10) {
                    break;
                }
            } else {
                return empty;
            }
        }
        SenterLog.debug("EXAMPLECO.DEVICE_LOG", "请求返回:" + ByteUtil.bytesToHexString(trimToFrame(readBuf)));
        // Trimming to the declared length drops the unused zero tail of the 1600-byte buffer. The
        // returned array is never longer than the prefix says.
        return trimToFrame(readBuf);
    }

    /**
     * Returns 0 for null or for arrays under two bytes; otherwise it decodes the two leading
     * bytes, the same prefix addLengthHeader and padCommand write.
     */
    public static int readFrameLength(byte[] readBuf) {
        if (readBuf == null) {
            return 0;
        }

        if (readBuf.length < HEADER_OFFSET) {
            return 0;
        }
        byte[] leLength = new byte[HEADER_OFFSET];
        leLength[0] = readBuf[0];
        leLength[1] = readBuf[1];

        return ByteUtil.byteToLeBytesShort(leLength);
    }

    /**
     * Returns a copy of the first N bytes, where N is the decoded prefix. Null comes back as null,
     * and an array under two bytes is returned as the same instance rather than a copy. Example: a
     * 64-byte padCommand frame holding a 7-byte command has prefix 9 and trims to 9 bytes.
     */
    public static byte[] trimToFrame(byte[] tmpRes) {
        if (tmpRes == null) {
            return null;
        }
        if (tmpRes.length < HEADER_OFFSET) {
            return tmpRes;
        }

        byte[] leLength = new byte[HEADER_OFFSET];
        leLength[0] = tmpRes[0];
        leLength[1] = tmpRes[1];

        int length = ByteUtil.byteToLeBytesShort(leLength);
        // Clamping keeps the copy in bounds. A prefix larger than the array yields the whole
        // array, and a negative decoded value yields an empty array.
        length = Math.max(0, Math.min(length, tmpRes.length));
        byte[] result = new byte[length];
        System.arraycopy(tmpRes, 0, result, 0, length);

        return result;
    }

    /**
     * Like addLengthHeader, but the result is always 64 bytes. The prefix gives the real length
     * and the rest is zero, so a 7-byte command yields prefix 9 followed by 55 zero bytes after
     * the payload.
     */
    public static byte[] padCommand(byte[] readBuf) {
        SenterLog.debug("EXAMPLECO.DEVICE_LOG", "填充前:" + ByteUtil.bytesToHexString(readBuf));
        byte[] result = new byte[BUFFER_SIZE_64];

        ByteBuffer lenBuf = ByteBuffer.allocate(HEADER_OFFSET);
        lenBuf.order(ByteOrder.LITTLE_ENDIAN);
        lenBuf.putShort((short) (readBuf.length + HEADER_OFFSET));
        byte[] lenBytes = lenBuf.array();
        result[0] = lenBytes[0];
        result[1] = lenBytes[1];

        // A payload longer than 62 bytes does not fit after the prefix, and this copy throws
        // ArrayIndexOutOfBoundsException.
        System.arraycopy(readBuf, 0, result, HEADER_OFFSET, readBuf.length);

        SenterLog.debug("EXAMPLECO.DEVICE_LOG", "填充后:" + ByteUtil.bytesToHexString(result));
        return result;
    }

    // 检查响应是否成功（0x01 0x90）
    public static boolean isSuccess(byte[] retBuf) {
        // Accepts the 0x01 0x90 marker either right after a two-byte length prefix or at the very
        // start. The sentinel 0xFF 0xFF 0xFF evaluates to false on both tests without error, but a
        // non-sentinel array shorter than four bytes can throw on the index reads.
        return (retBuf[2] == 0x01 && retBuf[3] == (byte) 0x90) ||
                (retBuf[0] == 0x01 && retBuf[1] == (byte) 0x90);
    }

    /**
     * Builds a 64-byte frame starting 0x40 0x00 and fills it from cmdData while skipping cmdData's
     * first three bytes. Only cmdData is read to build it.
     */
    public static byte[] packFixedFrame(byte[] cmdData, int finalLen) {
        // 创建64字节的缓冲区
        byte[] cmd = new byte[BUFFER_SIZE_64];

        // 填充所有字节为0x00
        java.util.Arrays.fill(cmd, (byte) 0x00);

        // 设置起始字节
        cmd[0] = 0x40;
        cmd[1] = 0x00;

        // 计算实际数据长度（源数据从索引3开始）
        int dataLength = Math.min(cmdData.length - 3, BUFFER_SIZE_64 - HEADER_OFFSET);

        // 复制数据到第2位开始
        for (int i = 0; i < dataLength; i++) {
            // Destination index i+2 reads source index i+3. For a 10-byte cmdData, dataLength is
            // 7, so cmd[2..8] receives cmdData[3..9]. A cmdData shorter than three bytes makes
            // dataLength negative, and the frame stays 0x40 0x00 followed by zeros.
            cmd[i + HEADER_OFFSET] = cmdData[i + HEADER_OFFSET + 1];
        }

        // 记录日志
        SenterLog.debug("EXAMPLECO.DEVICE_LOG", "结束:" + ByteUtil.bytesToHexString(cmd));

        return cmd;
    }

    /**
     * Reassembles a payload sent in 65-byte packets. The payload length is the little-endian value
     * at indexes 1 and 2. The first packet contributes 62 bytes starting at index 3, and each
     * later packet drops its first byte and contributes 64. An input shorter than three bytes
     * throws on the length read.
     */
    public static byte[] extractPayload(byte[] rspData) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(rspData[1]); // 低字节在前
        buffer.put(rspData[2]); // 高字节在后
        short total_rsp_len = buffer.getShort(0);

        int forCount = 0;
        int forCount2 = 0;
        // Packet count is the ceiling of total_rsp_len / 65. For example, 100 gives 1 remainder
        // 35, so two packets.
        int count_out = total_rsp_len / 65;
        int count_more = total_rsp_len % 65;
        if (count_more > 0) {
            count_out++;
        }
        int outLength = 0;
        // The end-marker search starts just past where the packets should end. With a total of 100
        // and two packets it starts at 103, and it needs five bytes in range, i + 4 < length.
        int temTempLength = total_rsp_len + count_out+1;
        int counttt = 0;
        int i;
        for (i = temTempLength; i + 4 < rspData.length; i++)// 寻找数据结束标志的索引
        {
            // 支持两种结束标志：5个0xAA 或 5个0xBB
            if (rspData[i] == (byte)0xAA && rspData[i+1] == (byte)0xAA && rspData[i+2] == (byte)0xAA && rspData[i+3] == (byte)0xAA && rspData[i+4] == (byte)0xAA) {
                counttt = i;
                break;
            } else if (rspData[i] == (byte)0xBB && rspData[i+1] == (byte)0xBB && rspData[i+2] == (byte)0xBB && rspData[i+3] == (byte)0xBB && rspData[i+4] == (byte)0xBB) {
                counttt = i;
                break;
            }
        }
        // When a run of five 0xAA or five 0xBB bytes is found, the packet count is recomputed as
        // the ceiling of its index / 65. A marker at 200 gives 4 packets. A counttt of 0 means no
        // marker was found.
        if (counttt != 0) {
            count_out = counttt / 65;
            count_more = counttt % 65;
            if (count_more > 0) {
                count_out++;
            }
        }

        // Output size is the declared length minus two, floored at 0, so a negative short length
        // yields an empty array.
        byte[] b = new byte[Math.max(0, total_rsp_len-2)];
        forCount = 3; // 起始
        forCount2 =0;
        // Example with a total of 100: b has 98 bytes. Packet one copies indexes 3..64, index 65
        // is skipped, and packet two copies 66..101 until b is full. Copying also stops early if
        // rspData runs out, leaving the rest of b zero.
        for (int countSum = 0; countSum < count_out; countSum++) {//分包一次循环，解出一个包数据
            if (countSum == 0) {
                for (i = 0; i < 62; i++) {
                    if (forCount2 == b.length || forCount >= rspData.length) {
                        break;
                    }
                    b[forCount2++] = rspData[forCount++];
                }
            } else {
                for (i = 0; i < 64; i++) {
                    if (forCount2 == b.length || forCount >= rspData.length) {
                        break;
                    }
                    b[forCount2++] = rspData[forCount++];
                }
            }

            // 每个分包之后跳过一个字节
            forCount++;
        }
        // When a marker was found, everything from the marker to the end of rspData, marker bytes
        // included, is appended after the reassembled payload.
        if(counttt !=0&&counttt+count_out< rspData.length){
            b =  ByteUtil.concatBytes(b, Arrays.copyOfRange(rspData, counttt, rspData.length));
        }
        return b;
    }

    /**
     * 对响应数据进行去补零处理，并记录日志
     *
     * @param retBuf 原始响应数据
     * @return 去补零后的数据
     */
    public static byte[] trimAndLogResponse(byte[] retBuf) {
        // Performs the same prefix trim as trimToFrame, then logs the result with its length. It
        // has no short-array check, so a one-byte array throws on the second index read.
        if (retBuf == null) {
            return null;
        }
        byte[] trimRes = null;
        byte[] leLength = new byte[HEADER_OFFSET];
        leLength[0] = retBuf[0];
        leLength[1] = retBuf[1];

        int length = ByteUtil.byteToLeBytesShort(leLength);
        length = Math.max(0, Math.min(length, retBuf.length));
        trimRes = new byte[length];
        System.arraycopy(retBuf, 0, trimRes, 0, length);

        SenterLog.debug("写卡返回,去0: ", ByteUtil.bytesToHexString(trimRes) +
                    String.format("total_length=%d", length));
        return trimRes;
    }

    /**
     * 从串口读取响应数据
     * @param serialPort 串口设备
     * @return 读取的响应数据
     */
    public static byte[] readFromPort(SerialPort serialPort) {
        // Serial-port counterpart of readResponse. It sums each SerialFrame's size against the
        // declared length and grows the result by concatenation instead of using a fixed buffer.
        // Exceptions from the port are printed and not rethrown, and a null data chunk returns the
        // 0xFF sentinel.
        byte[] tmpReadCache = null;
        int readCnt_total = 0;
        int readCnt = 0;
        SerialFrame byte_tmp = new SerialFrame();
        byte[] readBuf = null;

        byte[] empty = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

        // 读取数据
        try {
            // If the first read throws, tmpReadCache is still null, and the check below turns that
            // into the sentinel.
            byte_tmp = serialPort.SerialPort_ReadData(serialPort);
            tmpReadCache = byte_tmp.data;
            readCnt_total += byte_tmp.size;
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (tmpReadCache == null) {
            return empty;
        }

        // 处理首次读取的数据
        readBuf = tmpReadCache;
        // Only the first chunk supplies the prefix. A first chunk of under two bytes gives 0, so
        // the loop runs until a read yields null or the chunk cap is reached.
        int total_len = IdCardProtocol.readFrameLength(tmpReadCache);

        // 循环读取直到获取完整数据
        while (readCnt_total != total_len) {
            try {
                byte_tmp = serialPort.SerialPort_ReadData(serialPort);
                tmpReadCache = byte_tmp.data;
                readCnt_total += byte_tmp.size;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (tmpReadCache == null) {
                return empty;
            } else {
                // Chunks are appended in arrival order, so readBuf keeps the prefix at index 0 for
                // the trim below.
                readBuf = ByteUtil.concatBytes(readBuf, tmpReadCache);
                ++readCnt;
                // The same cap as readResponse: at most eleven follow-up chunks, after which a
                // possibly short frame is returned.
                if (readCnt > 10) {
                    break;
                }
            }
        }

        // Cuts off any bytes beyond the declared frame length; the trim is clamped to the data
        // actually received.
        byte[] result = IdCardProtocol.trimToFrame(readBuf);
        SenterLog.debug("EXAMPLECO.DEVICE_LOG", "请求返回:" + ByteUtil.bytesToHexString(result));

        return result;
    }

    /**
     * 解析身份证数据
     * @param retBuf 身份证数据
     * @return 解析后的身份证对象
     */
    public static IdentityCard parseIdentityCard(byte[] retBuf) {
        // Chooses the layout from byte 262, the low byte of the UTF-16LE type field at 262..263:
        // 'I' selects the foreigner layout, 'J' the pass layout, and anything else the citizen
        // layout. retBuf must hold at least 263 bytes even for the citizen layout, and 264 for the
        // other two.
        IdentityCard idCard = null;

        //判断身份证类型
        if (retBuf[262] == 'I') {
            idCard = parseForeignerCard(retBuf);
        } else {
            if (retBuf[262] == 'J') {
                idCard = parsePassCard(retBuf);
            } else {
                idCard = parseCitizenCard(retBuf);
            }
        }

        return idCard;
    }

    /**
     * 解析外国人身份证
     */
    private static IdentityCard parseForeignerCard(byte[] retBuf) {
        // Fields sit back to back from offset 14 to 263: English name (120 bytes), sex, number
        // (30), nationality (6), name (30), start and end dates (16 each), birth date (16),
        // version (4), issuing authority (8) and type (2). Each is decoded as UTF-16LE with no
        // trimming, so any padding stays in the strings.
        IdentityCard dto = new IdentityCard();

        // 英文名
        byte[] enBytes = new byte[120];
        for (int i = 0; i < 120; i++) {
            enBytes[i] = retBuf[i + 14];
        }
        SenterLog.debug("en姓名:", ByteUtil.bytesToHexString(enBytes));        String string;
        // UTF-16LE is a charset every Java platform must support, so these catch branches, which
        // store an empty string, do not run in practice.
        try {
            string = new String(enBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string = "";
            e.printStackTrace();
        }
        SenterLog.debug("enname", string);
        dto.enname = string;


        // 性别
        byte[] sexBytes = new byte[2];
        for (int i = 0; i < 2; i++) {
            sexBytes[i] =retBuf[i + 134];
        }
        SenterLog.debug("性别:", ByteUtil.bytesToHexString(sexBytes));        String string1;
        try {
            String s = new String(sexBytes, "UTF-16LE");
            // The two bytes hold one UTF-16 digit. 1 maps to 男 and any other integer to 女. A
            // non-numeric value throws NumberFormatException out of the method, because only
            // UnsupportedEncodingException is caught.
            int i = Integer.parseInt(s);
            if(i == 1) {
                s = "男";
            }
            else {
                s = "女";
            }
            string1 = s;
        } catch (UnsupportedEncodingException e) {
            string1 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string1);
        dto.sex = string1;

        // 号码
        byte[] nameBytes = new byte[30];
        for (int i = 0; i < 30; i++) {
            nameBytes[i] = retBuf[i + 136];
        }
        SenterLog.debug("号码:", ByteUtil.bytesToHexString(nameBytes));        String string2;
        try {
            string2 = new String(nameBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string2 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string2);
        dto.number = string2;
        // 国籍
        byte[] passByte = new byte[6];
        for (int i = 0; i < 6; i++) {
            passByte[i] = retBuf[i + 166];
        }
        SenterLog.debug("国籍:", ByteUtil.bytesToHexString(passByte));        String string3;
        try {
            string3 = new String(passByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string3 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string3);
        // Stores the three-character code as-is, then a slash, then the name CountryNames returns
        // for the lowercased code. The field name ehtnic is shared with the citizen layout's
        // ethnic group.
        dto.ehtnic = string3+"/"+CountryNames.getInstance().getCountryName(string3.toLowerCase());
        // 姓名
        byte[] passByte1 = new byte[30];
        for (int i = 0; i < 30; i++) {
            passByte1[i] = retBuf[i + 172];
        }
        SenterLog.debug("姓名:", ByteUtil.bytesToHexString(passByte1));        String string4;
        try {
            string4 = new String(passByte1, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string4 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string4);
        dto.name = string4;
        // 有效日期开始
        byte[] passByte2 = new byte[16];
        for (int i = 0; i < 16; i++) {
            passByte2[i] = retBuf[i + 202];
        }
        SenterLog.debug("有效日期开始:", ByteUtil.bytesToHexString(passByte2));        String string5;
        try {
            string5 = new String(passByte2, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string5 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string5);
        dto.startDate = string5;

        // 有效日期结束
        byte[] passByte3 = new byte[16];
        for (int i = 0; i < 16; i++) {
            passByte3[i] = retBuf[i + 218];
        }
        SenterLog.debug("有效日期结束:", ByteUtil.bytesToHexString(passByte3));        String string6;
        try {
            string6 = new String(passByte3, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string6 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string6);
        dto.endDate = string6;

        // 出生日期
        byte[] birthByte = new byte[16];
        for (int i = 0; i < 16; i++) {
            birthByte[i] = retBuf[i + 234];
        }
        SenterLog.debug("出生日期:", ByteUtil.bytesToHexString(birthByte));        String string7;
        try {
            string7 = new String(birthByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string7 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string7);
        dto.birthday = string7;

        // 证件版本号
        byte[] verByte = new byte[4];
        for (int i = 0; i < 4; i++) {
            verByte[i] = retBuf[i + 250];
        }
        SenterLog.debug("证件版本号:", ByteUtil.bytesToHexString(verByte));        String string8;
        try {
            string8 = new String(verByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string8 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string8);
        dto.version = string8;

        // 发证机关
        byte[] departByte = new byte[8];
        for (int i = 0; i < 8; i++) {
            departByte[i] = retBuf[i + 254];
        }
        SenterLog.debug("发证机关:", ByteUtil.bytesToHexString(departByte));        String string9;
        try {
            string9 = new String(departByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string9 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string9);
        dto.signedBy = string9;

        // type
        byte[] typeBytes = new byte[2];
        for (int i = 0; i < 2; i++) {
            typeBytes[i] = retBuf[i + 262];
        }
        SenterLog.debug("type:", ByteUtil.bytesToHexString(typeBytes));        String string10;
        try {
            string10 = new String(typeBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string10 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string10);
        // The same two bytes parseIdentityCard tested, so type starts with 'I' for any card routed
        // here.
        dto.type = string10;

        return dto;
    }

    /**
     * 解析中国公民身份证
     */
    private static IdentityCard parseCitizenCard(byte[] retBuf) {
    // Layout from offset 14: name (30 bytes, 15 characters), sex, ethnic code (4 bytes, two
    // digits), birth date (16), address (70), number (36, 18 characters), issuing authority (30)
    // and validity start and end (16 each). The record ends at 233, and bytes 234..263 are not
    // read.
    IdentityCard dto = new IdentityCard();

        byte[] nameBytes = new byte[30];
        for (int i = 0; i < 30; i++) {
            nameBytes[i] = retBuf[i + 14];
        }
        SenterLog.debug("姓名:", ByteUtil.bytesToHexString(nameBytes));        String string1;
        try {
            string1 = new String(nameBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string1 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string1);
        dto.name = string1;

        // 性别
        byte[] sexBytes = new byte[2];
        for (int i = 0; i < 2; i++) {
            sexBytes[i] =retBuf[i + 44];
        }
        SenterLog.debug("性别:",ByteUtil.bytesToHexString(sexBytes));        String string2;
        try {
            String s = new String(sexBytes, "UTF-16LE");
            int i = Integer.parseInt(s);
            if(i == 1) {
                s = "男";
            }
            else {
                s = "女";
            }
            string2 = s;
        } catch (UnsupportedEncodingException e) {
            string2 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string2);
        dto.sex = string2;

        //民族
        byte[] ethnicBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            ethnicBytes[i] =retBuf[i + 46];
        }
        SenterLog.debug("民族:", ByteUtil.bytesToHexString(ethnicBytes));        String string_ethnic;
        try {
            String string_nation = new String(ethnicBytes, "UTF-16LE");
            // The two-digit code is parsed as an integer, so "01" gives 1 and maps to 汉. Codes
            // with no case, such as 57, 58, 60 to 96 or 99, fall to default and produce an empty
            // string; default matches last even though it is written first. A non-numeric code
            // throws NumberFormatException.
            switch(Integer.parseInt(string_nation)) {//民族
                default: {
                    string_ethnic = "";
                    break;
                }
                case 1: {
                    string_ethnic = "汉";
                    break;
                }
                case 2: {
                    string_ethnic = "蒙古";
                    break;
                }
                case 3: {
                    string_ethnic = "回";
                    break;
                }
                case 4: {
                    string_ethnic = "藏";
                    break;
                }
                case 5: {
                    string_ethnic = "维吾尔";
                    break;
                }
                case 6: {
                    string_ethnic = "苗";
                    break;
                }
                case 7: {
                    string_ethnic = "彝";
                    break;
                }
                case 8: {
                    string_ethnic = "壮";
                    break;
                }
                case 9: {
                    string_ethnic = "布依";
                    break;
                }
                case 10: {
                    string_ethnic = "朝鲜";
                    break;
                }
                case 11: {
                    string_ethnic = "满";
                    break;
                }
                case 12: {
                    string_ethnic = "侗";
                    break;
                }
                case 13: {
                    string_ethnic = "瑶";
                    break;
                }
                case 14: {
                    string_ethnic = "白";
                    break;
                }
                case 15: {
                    string_ethnic = "土家";
                    break;
                }
                case 16: {
                    string_ethnic = "哈尼";
                    break;
                }
                case 17: {
                    string_ethnic = "哈萨克";
                    break;
                }
                case 18: {
                    string_ethnic = "傣";
                    break;
                }
                case 19: {
                    string_ethnic = "黎";
                    break;
                }
                case 20: {
                    string_ethnic = "傈僳";
                    break;
                }
                case 21: {
                    string_ethnic = "佤";
                    break;
                }
                case 22: {
                    string_ethnic = "畲";
                    break;
                }
                case 23: {
                    string_ethnic = "高山";
                    break;
                }
                case 24: {
                    string_ethnic = "拉祜";
                    break;
                }
                case 25: {
                    string_ethnic = "水";
                    break;
                }
                case 26: {
                    string_ethnic = "东乡";
                    break;
                }
                case 27: {
                    string_ethnic = "纳西";
                    break;
                }
                case 28: {
                    string_ethnic = "景颇";
                    break;
                }
                case 29: {
                    string_ethnic = "柯尔克孜";
                    break;
                }
                case 30: {
                    string_ethnic = "土";
                    break;
                }
                case 31: {
                    string_ethnic = "达斡尔";
                    break;
                }
                case 32: {
                    string_ethnic = "仫佬";
                    break;
                }
                case 33: {
                    string_ethnic = "羌";
                    break;
                }
                case 34: {
                    string_ethnic = "布朗";
                    break;
                }
                case 35: {
                    string_ethnic = "撒拉";
                    break;
                }
                case 36: {
                    string_ethnic = "毛南";
                    break;
                }
                case 37: {
                    string_ethnic = "仡佬";
                    break;
                }
                case 38: {
                    string_ethnic = "锡伯";
                    break;
                }
                case 39: {
                    string_ethnic = "阿昌";
                    break;
                }
                case 40: {
                    string_ethnic = "普米";
                    break;
                }
                case 41: {
                    string_ethnic = "塔吉克";
                    break;
                }
                case 42: {
                    string_ethnic = "怒";
                    break;
                }
                case 43: {
                    string_ethnic = "乌孜别克";
                    break;
                }
                case 44: {
                    string_ethnic = "俄罗斯";
                    break;
                }
                case 45: {
                    string_ethnic = "鄂温克";
                    break;
                }
                case 46: {
                    string_ethnic = "德昂";
                    break;
                }
                case 47: {
                    string_ethnic = "保安";
                    break;
                }
                case 48: {
                    string_ethnic = "裕固";
                    break;
                }
                case 49: {
                    string_ethnic = "京";
                    break;
                }
                case 50: {
                    string_ethnic = "塔塔尔";
                    break;
                }
                case 51: {
                    string_ethnic = "独龙";
                    break;
                }
                case 52: {
                    string_ethnic = "鄂伦春";
                    break;
                }
                case 53: {
                    string_ethnic = "赫哲";
                    break;
                }
                case 54: {
                    string_ethnic = "门巴";
                    break;
                }
                case 55: {
                    string_ethnic = "珞巴";
                    break;
                }
                case 56: {
                    string_ethnic = "基诺";
                    break;
                }
                case 59: {
                    string_ethnic = "穿青人";
                    break;
                }
                case 97: {
                    string_ethnic = "其他";
                    break;
                }
                case 98: {
                    string_ethnic = "外国血统中国籍人士";
                    break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            string_ethnic = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string_ethnic);
        // Set last in this block, after the lookup, so a parse that returns normally always leaves
        // it non-null.
        dto.ehtnic = string_ethnic;


        // 出生日期
        byte[] birthByte = new byte[16];
        for (int i = 0; i < 16; i++) {
            birthByte[i] = retBuf[i + 50];
        }
        SenterLog.debug("出生日期:",  ByteUtil.bytesToHexString(birthByte));        String string3;
        try {
            string3 = new String(birthByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string3 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string3);
        dto.birthday = string3;



        // 地址
        byte[] adrByte = new byte[70];
        for (int i = 0; i < 70; i++) {
            adrByte[i] = retBuf[i + 66];
        }
        SenterLog.debug("地址:", ByteUtil.bytesToHexString(adrByte));        String string4;
        try {
            string4 = new String(adrByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string4 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string4);
        dto.address = string4;


        // 号码
        byte[] numByte = new byte[36];
        for (int i = 0; i < 36; i++) {
            numByte[i] = retBuf[i + 136];
        }
        SenterLog.debug("号码:", ByteUtil.bytesToHexString(numByte));        String string5;
        try {
            string5 = new String(numByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string5 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string5);
        dto.number = string5;

        // 发证机关
        byte[] depByte = new byte[30];
        for (int i = 0; i < 30; i++) {
            depByte[i] = retBuf[i + 172];
        }
        SenterLog.debug("发证机关:",  ByteUtil.bytesToHexString(depByte));        String string6;
        try {
            string6 = new String(depByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string6 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string6);
        dto.signedBy = string6;

        // 有效日期开始
        byte[] passByte2 = new byte[16];
        for (int i = 0; i < 16; i++) {
            passByte2[i] = retBuf[i + 202];
        }
        SenterLog.debug("有效日期开始:",  ByteUtil.bytesToHexString(passByte2));        String string7;
        try {
            string7 = new String(passByte2, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string7 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string7);
        dto.startDate = string7;

        // 有效日期结束
        byte[] passByte3 = new byte[16];
        for (int i = 0; i < 16; i++) {
            passByte3[i] = retBuf[i + 218];
        }
        SenterLog.debug("有效日期结束:",  ByteUtil.bytesToHexString(passByte3));        String string8;
        try {
            string8 = new String(passByte3, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string8 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string8);
        dto.endDate = string8;

        //其他数据赋值
        dto.enname = "";
        // Citizen records carry no English name or type here, so both are set to empty strings
        // rather than left unset.
        dto.type = "";

        return dto;
    }

    /**
     * Shares the citizen offsets for name, sex, birth date, address, number, authority and
     * validity. It leaves the ethnic group empty and adds the pass number at 234..251, the issue
     * count at 252..255 and the type at 262..263. Bytes 46..49 and 256..261 are not read.
     */
    private static IdentityCard parsePassCard(byte[] retBuf) {
        IdentityCard dto = new IdentityCard();

        byte[] nameBytes = new byte[30];
        for (int i = 0; i < 30; i++) {
            nameBytes[i] = retBuf[i + 14];
        }
        SenterLog.debug("姓名:", ByteUtil.bytesToHexString(nameBytes));        String string1;
        try {
            string1 = new String(nameBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string1 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string1);
        dto.name = string1;

        // 性别
        byte[] sexBytes = new byte[2];
        for (int i = 0; i < 2; i++) {
            sexBytes[i] =retBuf[i + 44];
        }
        SenterLog.debug("性别:", ByteUtil.bytesToHexString(sexBytes));        String string2;
        try {
            String s = new String(sexBytes, "UTF-16LE");
            int i = Integer.parseInt(s);
            if(i == 1) {
                s = "男";
            }
            else {
                s = "女";
            }
            string2 = s;
        } catch (UnsupportedEncodingException e) {
            string2 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string2);
        dto.sex = string2;

        //民族
        String string_ethnic = "";
        // Bytes 46..49, which hold the ethnic code in the citizen layout, are not decoded for this
        // layout.
        dto.ehtnic = string_ethnic;


        // 出生日期
        byte[] birthByte = new byte[16];
        for (int i = 0; i < 16; i++) {
            birthByte[i] = retBuf[i + 50];
        }
        SenterLog.debug("出生日期:", ByteUtil.bytesToHexString(birthByte));        String string3;
        try {
            string3 = new String(birthByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string3 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string3);
        dto.birthday = string3;

        // 地址
        byte[] adrByte = new byte[70];
        for (int i = 0; i < 70; i++) {
            adrByte[i] = retBuf[i + 66];
        }
        SenterLog.debug("地址:", ByteUtil.bytesToHexString(adrByte));        String string4;
        try {
            string4 = new String(adrByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string4 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string4);
        dto.address = string4;

        // 号码
        byte[] numByte = new byte[36];
        for (int i = 0; i < 36; i++) {
            numByte[i] = retBuf[i + 136];
        }
        SenterLog.debug("号码:", ByteUtil.bytesToHexString(numByte));        String string5;
        try {
            string5 = new String(numByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string5 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string5);
        dto.number = string5;

        // 发证机关
        byte[] depByte = new byte[30];
        for (int i = 0; i < 30; i++) {
            depByte[i] = retBuf[i + 172];
        }
        SenterLog.debug("发证机关:", ByteUtil.bytesToHexString(depByte));        String string6;
        try {
            string6 = new String(depByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string6 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string6);
        dto.signedBy = string6;

        // 有效日期开始
        byte[] passByte2 = new byte[16];
        for (int i = 0; i < 16; i++) {
            passByte2[i] = retBuf[i + 202];
        }
        SenterLog.debug("有效日期开始:", ByteUtil.bytesToHexString(passByte2));        String string7;
        try {
            string7 = new String(passByte2, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string7 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string7);
        dto.startDate = string7;

        // 有效日期结束
        byte[] passByte3 = new byte[16];
        for (int i = 0; i < 16; i++) {
            passByte3[i] = retBuf[i + 218];
        }
        SenterLog.debug("有效日期结束:", ByteUtil.bytesToHexString(passByte3));        String string8;
        try {
            string8 = new String(passByte3, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string8 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string8);
        dto.endDate = string8;

        //其他数据赋值
        dto.enname = "";

        // 通行证号
        byte[] passByte = new byte[18];
        for (int i = 0; i < 18; i++) {
            passByte[i] = retBuf[i + 234];
        }
        SenterLog.debug("通行证号码:", ByteUtil.bytesToHexString(passByte));        String string9;
        try {
            string9 = new String(passByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string9 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string9);
        // Eighteen bytes decode to nine UTF-16 characters.
        dto.passnumber = string9;

        // 签发次数
        byte[] signTimes = new byte[4];
        for (int i = 0; i < 4; i++) {
            signTimes[i] = retBuf[i + 252];
        }
        SenterLog.debug("签发次数:", ByteUtil.bytesToHexString(signTimes));        String string10;
        try {
            string10 = new String(signTimes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string10 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string10);
        // Four bytes decode to two UTF-16 characters, kept as text and not parsed into a number.
        dto.numberofissue = string10;

        byte[] typeBytes = new byte[2];
        for (int i = 0; i < 2; i++) {
            typeBytes[i] = retBuf[i + 262];
        }
        SenterLog.debug("type:", ByteUtil.bytesToHexString(typeBytes));        String string11;
        try {
            string11 = new String(typeBytes, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            string11 = "";
            e.printStackTrace();
        }
        SenterLog.debug("Nfclogic", string11);
        dto.type = string11;

        return dto;
    }

    /**
     * Reads a four-byte length from indexes 4..7 and copies that many bytes starting at index 8.
     * It returns null when the length is zero or negative or exceeds what follows, so callers must
     * check before parsing. A response shorter than eight bytes throws on the index reads.
     */
    public static byte[] extractDataBlock(byte[] response) {
        byte[] tmpRes = null;
        byte[] leLength = new byte[4];
        leLength[0] = response[4];
        leLength[1] = response[5];
        leLength[2] = response[6];
        leLength[3] = response[7];

        // 根据data的第4到第7字节获取身份证数据长度
        int length = ByteUtil.byteToLeBytesInt(leLength);
        // Example: a 20-byte response with length 12 returns indexes 8..19, while length 13
        // returns null.
        if (length > 0 && length <= response.length - 8) {
            tmpRes = new byte[length];
            System.arraycopy(response, 8, tmpRes, 0, length);
        }
        return tmpRes;
    }

    /**
     * Returns the bitmap as JPEG bytes at quality 90 with no length prefix added; a null bitmap
     * returns null. The bitmap is recycled, so the caller must not draw or reuse it afterwards.
     */
    public static byte[] addLengthHeaderImage(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            byte[] photoBytes = output.toByteArray();
            try {
                output.close();
            } catch (Exception e) {
                SenterLog.debug("EXAMPLECO.DEVICE_LOG", "close error");
            }

            // Recycling happens after compression has copied the pixels into photoBytes, so the
            // returned array stays valid.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            return photoBytes;
        }
        return null;
    }

    /**
     * 检查响应是否为空
     */
    public static boolean isEmptyResponse(byte[] response) {
        // Matches only the exact three-byte sentinel that readResponse and readFromPort return on
        // failure. A longer array starting with the same bytes is not treated as empty, and a null
        // argument throws.
        return response.length == 3
                && response[0] == (byte) 0xFF
                && response[1] == (byte) 0xFF
                && response[2] == (byte) 0xFF;
    }

    /**
     * Returns the bytes between the two-byte prefix and a trailing two-byte status as a hex
     * string, with the two hex digits of each byte swapped. It returns an empty string when the
     * prefix is under 4 or larger than the array, or when the status is not 0x90 0x00.
     */
    public static String decodeCcid(byte[] retBuf) {
        String strCCID = "";
        byte[] leLength = new byte[HEADER_OFFSET];
        leLength[0] = retBuf[0];
        leLength[1] = retBuf[1];

        int length = ByteUtil.byteToLeBytesShort(leLength);
        if (length < 4 || length > retBuf.length) {
            return strCCID;
        }

        // The upper bound is exclusive, so the last two bytes of the frame, the status, are left
        // out. A 10-byte frame yields indexes 2..7.
        byte[] bccid = Arrays.copyOfRange(retBuf, 2, length-2);
        SenterLog.debug("EXAMPLECO.DEVICE_LOG", "bccid:"+ByteUtil.bytesToHexString(bccid));
        // The status is read at the frame's declared end, not at the array's end, so trailing
        // bytes beyond the prefix length are ignored.
        if (retBuf[length-2] == (byte) (0x90) &&
                retBuf[length-1] == 0x0) {
            for (int i = 0; i < bccid.length; i++) {
                String hex = String.format("%02X", bccid[i]);
                String left = hex.substring(0, 1);
                String right = hex.substring(1, 2);
                // Each byte's nibbles are written low digit first: 0x98 becomes "89", and bytes
                // 0x98 0x10 give "8901".
                strCCID += right + left;
            }
        }

        SenterLog.debug("EXAMPLECO.DEVICE_LOG", "strCCID:"+strCCID);
        return strCCID;
    }

    /**
     * Wraps pUserSAMID as 06 00 FF, then the id, then 00, behind an inner length. It then adds the
     * five bytes AA AA AA 96 69, which also follow the prefix in STATUS_FRAME_90 and
     * IMAGE_REQUEST_BASE, and finally an outer length in front.
     */
    public static byte[] buildRequest(byte[] pUserSAMID) {
        byte[] magicHeader = new byte[]{(byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, 0x69};
        byte[] subHeader = new byte[]{0x06, 0x00, (byte)0xFF};
        byte[] tail = new byte[] { 0x00 };

        // 组装内层数据
        byte[] inner = ByteUtil.concatBytes(subHeader, pUserSAMID);
        inner = ByteUtil.concatBytes(inner, tail);

        // innerLength 放到 byte[] 中，并交换前两个字节的顺序
        byte[] innerLengthBytes = ByteUtil.shortToByte(inner.length);
        // The inner length counts only the inner contents, not its own bytes. A 4-byte id gives 3
        // + 4 + 1 = 8.
        inner = ByteUtil.concatBytes(innerLengthBytes, inner);
        // Swaps the two length bytes from shortToByte's order before they become part of the
        // frame; the outer length below is not swapped.
        inner[0] = innerLengthBytes[1];
        inner[1] = innerLengthBytes[0];
        // 拼成最终结果
        byte[] all = ByteUtil.concatBytes(magicHeader, inner);
        // The outer count includes its own prefix bytes. With a 4-byte id, inner plus its length
        // is 10 bytes, the header makes 15, and the count is 17.
        byte[] allLengthBytes = ByteUtil.shortToByte(all.length + 2);
        inner = ByteUtil.concatBytes(allLengthBytes, all);
        SenterLog.debug("EXAMPLECO.DEVICE_LOG", "请求:" + ByteUtil.bytesToHexString(inner));
        return inner;
    }
}
