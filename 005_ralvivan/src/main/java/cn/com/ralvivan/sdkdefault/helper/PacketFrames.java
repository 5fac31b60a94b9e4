/*
 * Builds, splits, encrypts and decodes the byte frames exchanged over a BluetoothConnection, and
 * parses one decoded record into an IdentityCard. Outgoing data is either length-prefixed and
 * padded, or passed to an encrypt helper. Each encrypt helper reverses a hex key, AES-encrypts the
 * body, and prepends headerPrefix, the reversed key bytes and a four-byte little-endian ciphertext
 * length. Incoming data is gathered by readFullResponse until the length in its first two bytes is
 * reached, then trimmed, decrypted by decryptFrame or decryptRsaPayload, and sliced by the extract
 * helpers. The public constant arrays are shared mutable state, so any write to their contents is
 * seen by every caller.
 */
package cn.com.ralvivan.sdkdefault.helper;

import android.graphics.Bitmap;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.common.util.MiscHelpers;
import cn.com.ralvivan.sdkdefault.mediator.callback.BluetoothConnection;
import cn.com.ralvivan.sdkdefault.mediator.callback.Logger;

import com.ralvivan.encryptjni.AESUtils;
import com.ralvivan.encryptjni.RSAUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public final class PacketFrames {
    /**
     * Two bytes placed first in every frame built by encryptFrame, buildEncryptedFrame,
     * packEncryptedFrame and encryptChunkedFrame; the field is not final, so reassigning it
     * changes all four outputs.
     */
    private static byte[] headerPrefix = new byte[]{0x02, 0x00};

    public static final byte[] ackFrame = new byte[]{0x30, 0x10};

    public static final byte[] resetFrame = new byte[]{-128, -80, 0, 0, 0x50};

    public static final byte[] statusQueryFrame = new byte[]{0, (byte) 0xa4, 0, 0, 0x02, 0x60, 0x02};

    /**
     * Four frames that differ only in their last byte; blockSizes below also has four entries.
     */
    public static final byte[][] commandFrames = new byte[][]{
            new byte[]{0, (byte) 0xa4, 0, 0, 0x02, 0x60, 0x11},
            new byte[]{0, (byte) 0xa4, 0, 0, 0x02, 0x60, 0x12},
            new byte[]{0, (byte) 0xa4, 0, 0, 0x02, 0x60, 0x13},
            new byte[]{0, (byte) 0xa4, 0, 0, 0x02, 0x60, 0x21}
    };

    /**
     * Differs from initFrameAlt only at indexes 9 and 11.
     */
    public static final byte[] initFrame = new byte[]{0x0E, 0x00, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x05, 0, 0, 0, (byte) 0x90, 0, 0};
    public static final byte[] initFrameAlt = new byte[]{0x0E, 0x00, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x05, 0, 0x03, 0, (byte) 0xFF, 0, 0};

    public static final byte[] verifyFrame = new byte[]{0, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0x00, 0x03, 0x30, 0x01, 0x32};

    // 64-byte buffer, zero padded after the header
    public static final byte[] writeFrame = Arrays.copyOf(new byte[]{0x0d, 0, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0, 0x04, 0, 0, 0x41, 0x45}, 64);
    /**
     * The same 13 leading bytes as writeFrame, but without the zero padding to 64.
     */
    public static final byte[] writeFrameAlt = new byte[]{0x0d, 0, (byte) 0xaa, (byte) 0xaa, (byte) 0xaa, (byte) 0x96, 0x69, 0, 0x04, 0, 0, 0x41, 0x45};

    public static final byte[] readFrame = new byte[]{0x1D, 0, 0, 0, 0, 0, 0x08, 0x01, 0x08};
    public static final byte[] pollFrame = new byte[]{0x04, 0, 0x08, 0};

    public static final int[] blockSizes = new int[]{320, 256, 1024, 1024};

    public static final byte[] lightFrame = new byte[]{-128, -80, 0, 0, 0x20};
    public static final byte[] powerFrame = new byte[]{0x07, 0, 0, -124, 0, 0, 0x08, 0};

    public static final byte[] cardInfoFrame = new byte[]{0x0f, 0, 0x50, 0, 0, 0, 0, (byte) 0xd1, 0x03, 0, (byte) 0x81, 0, 0x70, (byte) 0xc0, 0};

    public static final byte[] beepFrame = new byte[]{0x05, 0, 0};

    /**
     * Needs more than 19 bytes, else null. The 16-bit value at indexes 9–10 counts two bytes that
     * are not returned, so the result starts at index 11 and has length minus 2 bytes. Example: a
     * value of 10 yields the 8 bytes at indexes 11..18. A value under 2 yields null. If the value
     * runs past the array end, Arrays.copyOfRange pads the result with zeros.
     */
    public static byte[] extractPayload(byte[] mLength) {
        byte[] mTmp = null;
        if (mLength == null || mLength.length <= 19) {
            return mTmp;
        }
        byte[] mLengthB = new byte[2];
        mLengthB[0] = mLength[9];
        mLengthB[1] = mLength[10];
        int mPayloadLen = MiscHelpers.bytesToShort(mLengthB);
        if (mPayloadLen < 2) {
            return mTmp;
        }
        return Arrays.copyOfRange(mLength, 11, 11 + mPayloadLen - 2);
    }

    /**
     * Always returns 64 bytes starting at index 9, zero-padded when the input is shorter than 73
     * bytes. Throws if the input is shorter than 9 bytes.
     */
    public static byte[] extractFixedBlock(byte[] mTmp2) {
        return Arrays.copyOfRange(mTmp2, 9, 73);
    }

    /**
     * The length read from indexes 9–10 is measured from index 9 itself, so those two length bytes
     * are part of the result. A negative value is clamped to 0 and gives an empty array.
     */
    public static byte[] extractSizedBlock(byte[] mTmp2) {
        byte[] mLengthB = new byte[2];
        mLengthB[0] = mTmp2[9];
        mLengthB[1] = mTmp2[10];
        int mLength = Math.max(0, MiscHelpers.bytesToShort(mLengthB));
        return Arrays.copyOfRange(mTmp2, 9, 9 + mLength);
    }

    /**
     * The prefix counts itself. Example: a 5-byte content gets the prefix 07 00, making a 7-byte
     * result. Content longer than 32765 bytes wraps the short value.
     */
    public static byte[] prependLength(byte[] content) {
        byte[] mTmp = new byte[content.length + 2];
        ByteBuffer mLengthBB = ByteBuffer.allocate(2);
        mLengthBB.order(ByteOrder.LITTLE_ENDIAN);
        mLengthBB.putShort((short) (content.length + 2));
        byte[] mLengthArr = mLengthBB.array();
        mTmp[0] = mLengthArr[0];
        mTmp[1] = mLengthArr[1];
        System.arraycopy(content, 0, mTmp, 2, content.length);
        return mTmp;
    }

    /**
     * The first read fills a 1600-byte buffer, and frameLength of that buffer gives the expected
     * total. Further reads are appended until the total read equals the expected total exactly.
     * Example: declared 300, first read 128, second read 172 gives 300 and the loop stops. End of
     * stream, an empty read, or a read that would overflow the 1600 bytes returns the three-byte
     * 0xFF marker that isErrorMarker recognises. The returned buffer is always 1600 bytes with
     * zeros after the data, so callers trim it.
     */
    public static byte[] readFullResponse(BluetoothConnection mInputStream) {
        int mLen = 0;
        byte[] mTmp = new byte[1600];
        byte[] mTmp2 = new byte[1600];
        byte[] mFailed = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        mLen = mInputStream.read(mTmp2);
        if (mLen == -1) {
            return mFailed;
        }
        int mCap = 0;
        byte[] mFields = PacketFrames.trimToFrameLength(mTmp2);
        int mDataLen = PacketFrames.frameLength(mFields);
        int mTotalLen = mLen;
        System.arraycopy(mFields, 0, mTmp2, 0, Math.min(mLen, mFields.length));
        // The loop exits only on an exact match. A read that overshoots the declared length keeps
        // it running until the buffer check or the read cap stops it.
        while (mDataLen != mTotalLen) {
            int m2 = mInputStream.read(mTmp);
            if (m2 <= 0 || m2 > mTmp2.length - mTotalLen) {
                return mFailed;
            }
            System.arraycopy(mTmp, 0, mTmp2, mTotalLen, m2);
            mTotalLen += m2;
            // After 11 extra reads the loop gives up and returns whatever has been gathered, with
            // no failure marker.
            mCap++;
            if (mCap > 10) {
                break;
            }
        }
        return mTmp2;
    }

    public static int frameLength(byte[] frame) {
        // Returns 0 for null or empty input; otherwise decodes bytes 0–1 with
        // MiscHelpers.bytesToShort.
        if (frame == null || frame.length == 0) return 0;
        byte[] mTmp1 = new byte[2];
        mTmp1[0] = frame[0];
        mTmp1[1] = frame[1];
        return MiscHelpers.bytesToShort(mTmp1);
    }

    /**
     * Copies only as many leading bytes as bytes 0–1 declare, limited by boundedLength. Example: a
     * 1600-byte read buffer declaring 32 becomes a 32-byte array.
     */
    public static byte[] trimToFrameLength(byte[] payload) {
        if (payload == null) return null;
        byte[] mTmp1 = new byte[2];
        mTmp1[0] = payload[0];
        mTmp1[1] = payload[1];
        int mTmp2 = boundedLength(MiscHelpers.bytesToShort(mTmp1), payload.length);
        byte[] mTmp3 = new byte[mTmp2];
        System.arraycopy(payload, 0, mTmp3, 0, mTmp2);
        return mTmp3;
    }

    /**
     * Clamps a declared length into the range 0..available. Example: (500, 320) gives 320, and
     * (-4, 320) gives 0.
     */
    private static int boundedLength(int length, int available) {
        if (length < 0) {
            return 0;
        }
        return Math.min(length, available);
    }

    /**
     * Same little-endian self-counting prefix as prependLength, but the output is always 64 bytes
     * with zeros after the content. Content longer than 62 bytes does not fit and makes
     * System.arraycopy throw.
     */
    public static byte[] padTo64WithLength(byte[] content) {
        Logger.log("SENTER.DEVICE_LOG", "填充前:" + MiscHelpers.bytesToHex(content));
        byte[] mTmp = new byte[64];
        ByteBuffer mLengthBB = ByteBuffer.allocate(2);
        mLengthBB.order(ByteOrder.LITTLE_ENDIAN);
        mLengthBB.putShort((short) (content.length + 2));
        byte[] mLengthArr = mLengthBB.array();
        mTmp[0] = mLengthArr[0];
        mTmp[1] = mLengthArr[1];
        System.arraycopy(content, 0, mTmp, 2, content.length);

        Logger.log("SENTER.DEVICE_LOG", "填充后:" + MiscHelpers.bytesToHex(mTmp));
        return mTmp;
    }

    /**
     * For frames of at most 19 bytes, every path returns false; the byte pairs at indexes 2–3 only
     * choose which message is logged. Longer frames return false unless indexes 11–15 hold the
     * five-byte sequence also found at indexes 2–6 of initFrame. With that sequence present, the
     * result is false only when byte 20 is 0x9F or 0x90, and true otherwise, including when the
     * frame is exactly 20 bytes.
     */
    public static boolean isSamError(byte[] frame) {
        if (frame != null || frame.length > 19) {
            if (frame.length <= 19) {
                if (frame[2] == 0x01 && frame[3] == 0x20) {
                    Logger.log("SENTER.DEVICE_LOG", "0120-");
                    return false;
                }
                if (frame[2] == 0x03 && frame[3] == 0x20) {
                    Logger.log("SENTER.DEVICE_LOG", "0320-");
                    return false;
                }
                if (frame[2] == 0x03 && frame[3] == 0x30) {
                    Logger.log("SENTER.DEVICE_LOG", "0330-");
                    return false;
                }
                if (frame[2] == 0x05 && frame[3] == 0x30) {
                    Logger.log("SENTER.DEVICE_LOG", "0530-");
                    return false;
                }
                if (frame[2] == 0x07 && frame[3] == 0x30) {
                    Logger.log("SENTER.DEVICE_LOG", "0730-");
                    return false;
                }
                if (frame[2] == 0x09 && frame[3] == 0x30) {
                    Logger.log("SENTER.DEVICE_LOG", "0930-");
                    return false;
                }
                return false;
            }
            if (frame[11] != (byte) 0xAA || frame[12] != (byte) 0xAA || frame[13] != (byte) 0xAA
                    || frame[14] != (byte) 0x96 || frame[15] != (byte) 0x69) {
                // As in the short-frame branch, each status pair here only selects a log message,
                // and the branch still ends in false.
                if (frame[2] == 0x01 && frame[3] == 0x20) {
                    Logger.log("SENTER.DEVICE_LOG", "0120");
                    return false;
                }
                if (frame[2] == 0x05 && frame[3] == 0x10) {
                    Logger.log("SENTER.DEVICE_LOG", "0510");
                    return false;
                }
                if (frame[2] == 0x03 && frame[3] == 0x20) {
                    Logger.log("SENTER.DEVICE_LOG", "0320");
                    return false;
                }
                if (frame[2] == 0x03 && frame[3] == 0x30) {
                    Logger.log("SENTER.DEVICE_LOG", "0330");
                    return false;
                }
                if (frame[2] == 0x05 && frame[3] == 0x30) {
                    Logger.log("SENTER.DEVICE_LOG", "0530");
                    return false;
                }
                if (frame[2] == 0x07 && frame[3] == 0x30) {
                    Logger.log("SENTER.DEVICE_LOG", "0730");
                    return false;
                }
                if (frame[2] == 0x09 && frame[3] == 0x30) {
                    Logger.log("SENTER.DEVICE_LOG", "0930");
                    return false;
                }
                return false;
            }
            if (frame.length <= 20)
                return true;
            if (frame[20] == (byte) 0x9F || frame[20] == (byte) 0x90)
                return false;
        }
        return true;
    }

    /**
     * Checks positions 0 and 1, whereas decryptRsaPayload tests the same 01 20 pair at positions 2
     * and 3. Throws on arrays shorter than 2 bytes.
     */
    public static boolean isOkStatus(byte[] mTmp5) {
        if (mTmp5[0] == 0x01 && mTmp5[1] == 0x20)
            return true;
        return false;
    }

    /**
     * Makes one 64-byte chunk: the bytes 40 00, then up to 62 content bytes starting at offset,
     * then zeros. Example: 150 bytes of content at offset 124 copies 26 bytes. An offset at or
     * beyond the end gives a chunk with only the two header bytes.
     */
    public static byte[] buildChunk(byte[] content, int offset) {
        byte[] mTmp6 = new byte[64];
        Arrays.fill(mTmp6, (byte) 0);
        mTmp6[0] = 0x40;
        mTmp6[1] = 0x00;
        int mCount = content.length - offset;
        if (mCount >= 62)
            mCount = 62;
        for (int j = 0; j < mCount; j++) {
            mTmp6[j + 2] = content[j + offset];
        }
        return mTmp6;
    }

    /**
     * Input is a run of 65-byte packets. The first packet's index 0 is skipped, indexes 1–2 hold a
     * little-endian total that counts itself, and 62 data bytes follow. Each later packet
     * contributes 64 bytes after its one leading byte. Example: a total of 100 yields 98 bytes,
     * taken from indexes 3..64 and then 66..101. A trailing partial packet is ignored by the
     * integer division, so short input leaves zeros at the end of the result. A total under 2
     * gives a negative array size and throws.
     */
    public static byte[] reassembleChunks(byte[] mReadBuff) {
        ByteBuffer mPayloadBB = ByteBuffer.allocate(2);
        mPayloadBB.order(ByteOrder.LITTLE_ENDIAN);
        mPayloadBB.put(mReadBuff[1]);
        mPayloadBB.put(mReadBuff[2]);
        short mCap = mPayloadBB.getShort(0);
        byte[] mTmp8 = new byte[mCap - 2];
        int mLoopSize = mReadBuff.length / 65;

        byte ii = 0;
        int j = 0;
        int k = 0;
        for (int i = 0; i < mLoopSize; i++) {
            if (i == 0) {
                for (ii = 0, j = 3, k = 0; ii < 62; ) {
                    if (k == mTmp8.length) {
                        return mTmp8;
                    }
                    mTmp8[k++] = mReadBuff[j++];
                    ii++;
                }
            } else {
                for (ii = 0; ii < 64; ) {
                    if (k == mTmp8.length)
                        return mTmp8;
                    mTmp8[k++] = mReadBuff[j++];
                    ii++;
                }
            }
            // 跳过包长字节
            j++;
        }
        return mTmp8;
    }

    /**
     * The packet is first cut to the length in its own bytes 0–1. The bytes are then spread into
     * 64-byte runs, each preceded by one zero gap byte. The laid-out buffer is encrypted with
     * aes.encrypt using iv. The result is headerPrefix, the reversed key bytes, the ciphertext
     * length as four little-endian bytes, and the ciphertext.
     */
    public static byte[] encryptFrame(String key, byte[] packet, byte[] iv, AESUtils aes) {
        if (packet == null) return null;
        byte[] mTmp1 = new byte[2];
        mTmp1[0] = packet[0];
        mTmp1[1] = packet[1];
        int mTmp2 = boundedLength(MiscHelpers.bytesToShort(mTmp1), packet.length);
        byte[] mTmp3 = new byte[mTmp2];
        System.arraycopy(packet, 0, mTmp3, 0, mTmp2);
        byte[] keyByte = MiscHelpers.hexToBytes(key);
        // Reverses the decoded key's byte order. Example: hex 0102 gives bytes 01 02, which are
        // sent as 02 01.
        ArrayUtils.reverse(keyByte);
        int mTmpSize = (int) Math.ceil((double) mTmp3.length / 64);
        // One gap byte per 64-byte run. Example: 100 bytes need 2 runs, so the buffer is 102
        // bytes: a gap at 0, data at 1..64, a gap at 65, and data at 66..101.
        int mTmpLen = mTmp3.length + mTmpSize;
        byte[] mTmp = new byte[mTmpLen];
        Long mStarttime = null;
        Long mEndTime = null;
        byte[] encrypted = null;
        byte[] packet1 = mTmp;
        byte[] rawData = mTmp3;
        int loopCount = (int) Math.ceil((double) rawData.length / 64);
        int mRawDataIdx = 0;
        // Starting at 1 leaves index 0 as the first gap byte.
        int mTmpIdx = 1;
        int j = 0;
        out:
        for (int i = 0; i < loopCount; i++) {
            for (j = 0; j < 64; j++) {
                if (mRawDataIdx == rawData.length) {
                    break out;
                }
                packet1[mTmpIdx++] = rawData[mRawDataIdx++];
            }
            // Leaves the next index zero as the gap before the following run; the labelled break
            // stops before this step once the data runs out.
            mTmpIdx++;
        }
        mStarttime = System.nanoTime();
        encrypted = aes.encrypt(iv, mTmp, mTmp.length);
        mEndTime = System.nanoTime();
        // Logs the encryption time in whole milliseconds, followed by the leftover nanoseconds.
        Logger.log("加密时间", (mEndTime - mStarttime) / 1000000 + "ms :" + (mEndTime - mStarttime) % 1000000);
        ByteBuffer mLenBB = ByteBuffer.allocate(4);
        mLenBB.order(ByteOrder.LITTLE_ENDIAN);
        mLenBB.putInt(encrypted.length);
        byte[] newKey = MiscHelpers.concat(keyByte, mLenBB.array());
        byte[] encryptedKey = MiscHelpers.concat(headerPrefix, newKey);
        return MiscHelpers.concat(encryptedKey, encrypted);
    }


    public static byte[] extractHeaderBytes(byte[] frame) {
        if (frame == null && frame.length > 8)
            return null;
        byte[] mTmp1 = new byte[2];
        mTmp1[0] = frame[0];
        mTmp1[1] = frame[1];
        // Returns the bytes from index 2 up to the value in bytes 0–1, so the two length bytes are
        // dropped. Example: 10 gives the 8 bytes at 2..9. A value below 2 makes Arrays.copyOfRange
        // throw IllegalArgumentException.
        return Arrays.copyOfRange(frame, 2, MiscHelpers.bytesToShort(mTmp1));
    }

    public static byte[] sliceFields2to18(byte[] fieldsBytes) {
        if (fieldsBytes == null && fieldsBytes.length > 8)
            return null;
        // Always 16 bytes, taken from indexes 2..17 and zero-padded if the input is shorter.
        return Arrays.copyOfRange(fieldsBytes, 2, 18);
    }

    public static byte[] firstSixteen(byte[] perentData) {
        if (perentData == null && perentData.length > 8)
            return null;
        // Always 16 bytes taken from the start, zero-padded if the input is shorter.
        return Arrays.copyOfRange(perentData, 0, 16);
    }

    public static byte[] trimWriteResponse(byte[] writecard_response) {
        // Same trimming as trimToFrameLength, but it also logs the trimmed bytes and their count.
        if (writecard_response == null) return null;
        byte[] mTmp1 = new byte[2];
        mTmp1[0] = writecard_response[0];
        mTmp1[1] = writecard_response[1];
        int mTmp2 = boundedLength(MiscHelpers.bytesToShort(mTmp1), writecard_response.length);
        byte[] mTmp3 = new byte[mTmp2];
        System.arraycopy(writecard_response, 0, mTmp3, 0, mTmp2);
        Logger.log("写卡返回,去0: ", MiscHelpers.bytesToHex(mTmp3) + String.format("total_length=%d", mTmp2));
        return mTmp3;
    }

    /**
     * Unlike encryptFrame, the payload is encrypted as given, with no trimming and no gap bytes.
     * The header layout is the same: headerPrefix, the reversed key, and the four-byte
     * little-endian ciphertext length.
     */
    public static byte[] buildEncryptedFrame(String key, byte[] payload, byte[] iv, AESUtils aes) {
        if (payload == null) return null;
        byte[] mTmp5 = MiscHelpers.hexToBytes(key);
        ArrayUtils.reverse(mTmp5);
        byte[] mTmp3 = payload;
        byte[] mTmp4 = aes.encrypt(iv, mTmp3, mTmp3.length);
        //包长
        ByteBuffer mLenBB = ByteBuffer.allocate(4);
        mLenBB.order(ByteOrder.LITTLE_ENDIAN);
        mLenBB.putInt(mTmp4.length);
        byte[] newKey = MiscHelpers.concat(mTmp5, mLenBB.array());
        byte[] encryptedKey = MiscHelpers.concat(headerPrefix, newKey);
        return MiscHelpers.concat(encryptedKey, mTmp4);
    }

    /**
     * Produces the same layout as buildEncryptedFrame, and also logs the raw bytes, the ciphertext
     * and the header.
     */
    public static byte[] packEncryptedFrame(String key, byte[] payload, byte[] iv, AESUtils aes) {
        if (payload == null) return null;
        byte[] mRaw = payload;
        Logger.log("SENTER.DEVICE_LOG", "分包之前的原始数据:" + MiscHelpers.bytesToHex(mRaw) + String.format("%d", mRaw.length));
        byte[] mKeyBytes = MiscHelpers.hexToBytes(key);
        ArrayUtils.reverse(mKeyBytes);
        byte[] mEncrypted = aes.encrypt(iv, mRaw, mRaw.length);
        Logger.log("SENTER.DEVICE_LOG", "加密之后:" + MiscHelpers.bytesToHex(mEncrypted));
        ByteBuffer mLenBB = ByteBuffer.allocate(4);
        mLenBB.order(ByteOrder.LITTLE_ENDIAN);
        mLenBB.putInt(mEncrypted.length);
        byte[] mNewKey = MiscHelpers.concat(mKeyBytes, mLenBB.array());
        byte[] mFrameHeader = MiscHelpers.concat(headerPrefix, mNewKey);

        Logger.log("SENTER.DEVICE_LOG", "分包之后frameheader:" + MiscHelpers.bytesToHex(mFrameHeader));
        return MiscHelpers.concat(mFrameHeader, mEncrypted);
    }

    /**
     * Reads fixed UTF-16LE fields that sit back to back: name at 14 (30 bytes), sex at 44 (2),
     * ethnic code at 46 (4), birth at 50 (16), address at 66 (70), number at 136 (36), issuer at
     * 172 (30), start at 202 (16), and end at 218 (16). The input therefore needs at least 234
     * bytes. The strings are not trimmed, so any filler characters in a field stay in the result.
     * UTF-16LE is a charset every Java runtime must support, so the catch blocks do not fire.
     */
    public static IdentityCard parseIdentityCard(byte[] fpDataByteAry) {
        IdentityCard fpData = new IdentityCard();
        String strLine = "";

        // 姓名
        byte[] tmpNameByte = new byte[30];
        for (int i = 0; i < tmpNameByte.length; i++)
            tmpNameByte[i] = fpDataByteAry[i + 14];
        try {
            strLine = new String(tmpNameByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        fpData.name = strLine;

        // 性别
        byte[] tmpSexByte = new byte[2];
        for (int i = 0; i < tmpSexByte.length; i++)
            tmpSexByte[i] = fpDataByteAry[i + 44];
        try {
            strLine = new String(tmpSexByte, "UTF-16LE");
            // The code 1 maps to 男 and any other number to 女. A value that is not a number throws
            // NumberFormatException out of this method, because only UnsupportedEncodingException
            // is caught.
            if (Integer.parseInt(strLine) == 1) {
                strLine = "男";
            } else {
                strLine = "女";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        fpData.sex = strLine;

        // 民族编码EhtnicCode
        byte[] tmpNationByte = new byte[4];
        for (int i = 0; i < tmpNationByte.length; i++)
            tmpNationByte[i] = fpDataByteAry[i + 46];
        try {
            strLine = new String(tmpNationByte, "UTF-16LE");
            // The two UTF-16 digits are parsed as a number, so 01 becomes 1. Codes not listed fall
            // to the default and give an empty string.
            switch (Integer.parseInt(strLine)) {
                case 1:
                    strLine = "汉";
                    break;
                case 2:
                    strLine = "蒙古";
                    break;
                case 3:
                    strLine = "回";
                    break;
                case 4:
                    strLine = "藏";
                    break;
                case 5:
                    strLine = "维吾尔";
                    break;
                case 6:
                    strLine = "苗";
                    break;
                case 7:
                    strLine = "彝";
                    break;
                case 8:
                    strLine = "壮";
                    break;
                case 9:
                    strLine = "布依";
                    break;
                case 10:
                    strLine = "朝鲜";
                    break;
                case 11:
                    strLine = "满";
                    break;
                case 12:
                    strLine = "侗";
                    break;
                case 13:
                    strLine = "瑶";
                    break;
                case 14:
                    strLine = "白";
                    break;
                case 15:
                    strLine = "土家";
                    break;
                case 16:
                    strLine = "哈尼";
                    break;
                case 17:
                    strLine = "哈萨克";
                    break;
                case 18:
                    strLine = "傣";
                    break;
                case 19:
                    strLine = "黎";
                    break;
                case 20:
                    strLine = "傈僳";
                    break;
                case 21:
                    strLine = "佤";
                    break;
                case 22:
                    strLine = "畲";
                    break;
                case 23:
                    strLine = "高山";
                    break;
                case 24:
                    strLine = "拉祜";
                    break;
                case 25:
                    strLine = "水";
                    break;
                case 26:
                    strLine = "东乡";
                    break;
                case 27:
                    strLine = "纳西";
                    break;
                case 28:
                    strLine = "景颇";
                    break;
                case 29:
                    strLine = "柯尔克孜";
                    break;
                case 30:
                    strLine = "土";
                    break;
                case 31:
                    strLine = "达斡尔";
                    break;
                case 32:
                    strLine = "仫佬";
                    break;
                case 33:
                    strLine = "羌";
                    break;
                case 34:
                    strLine = "布朗";
                    break;
                case 35:
                    strLine = "撒拉";
                    break;
                case 36:
                    strLine = "毛南";
                    break;
                case 37:
                    strLine = "仡佬";
                    break;
                case 38:
                    strLine = "锡伯";
                    break;
                case 39:
                    strLine = "阿昌";
                    break;
                case 40:
                    strLine = "普米";
                    break;
                case 41:
                    strLine = "塔吉克";
                    break;
                case 42:
                    strLine = "怒";
                    break;
                case 43:
                    strLine = "乌孜别克";
                    break;
                case 44:
                    strLine = "俄罗斯";
                    break;
                case 45:
                    strLine = "鄂温克";
                    break;
                case 46:
                    strLine = "德昂";
                    break;
                case 47:
                    strLine = "保安";
                    break;
                case 48:
                    strLine = "裕固";
                    break;
                case 49:
                    strLine = "京";
                    break;
                case 50:
                    strLine = "塔塔尔";
                    break;
                case 51:
                    strLine = "独龙";
                    break;
                case 52:
                    strLine = "鄂伦春";
                    break;
                case 53:
                    strLine = "赫哲";
                    break;
                case 54:
                    strLine = "门巴";
                    break;
                case 55:
                    strLine = "珞巴";
                    break;
                case 56:
                    strLine = "基诺";
                    break;
                case 97:
                    strLine = "其他";
                    break;
                case 98:
                    strLine = "外国血统中国籍人士";
                    break;
                default:
                    strLine = "";
                    break;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        fpData.ehtnic = strLine;

        // 出生日期
        byte[] tmpBirthByte = new byte[16];
        for (int i = 0; i < tmpBirthByte.length; i++)
            tmpBirthByte[i] = fpDataByteAry[i + 50];
        try {
            strLine = new String(tmpBirthByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        fpData.birthday = strLine;

        // 地址
        byte[] tmpAddressByte = new byte[70];
        for (int i = 0; i < tmpAddressByte.length; i++)
            tmpAddressByte[i] = fpDataByteAry[i + 66];
        try {
            strLine = new String(tmpAddressByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        fpData.address = strLine;

        // 身份证号
        byte[] tmpNumberByte = new byte[36];
        for (int i = 0; i < tmpNumberByte.length; i++)
            tmpNumberByte[i] = fpDataByteAry[i + 136];
        try {
            strLine = new String(tmpNumberByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        fpData.number = strLine;

        // 签发机关
        byte[] tmpSignedByteAry = new byte[30];
        for (int i = 0; i < tmpSignedByteAry.length; i++)
            tmpSignedByteAry[i] = fpDataByteAry[i + 172];
        try {
            strLine = new String(tmpSignedByteAry, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        fpData.signedBy = strLine;

        // 有效期开始日期
        byte[] tmpStartByte = new byte[16];
        for (int i = 0; i < tmpStartByte.length; i++)
            tmpStartByte[i] = fpDataByteAry[i + 202];
        try {
            strLine = new String(tmpStartByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        fpData.startDate = strLine;

        // 有效期截止日期
        byte[] tmpEndByte = new byte[16];
        for (int i = 0; i < tmpEndByte.length; i++)
            tmpEndByte[i] = fpDataByteAry[i + 218];
        try {
            strLine = new String(tmpEndByte, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        fpData.endDate = strLine;
        return fpData;
    }


    /**
     * The length at indexes 4–7 is decoded by MiscHelpers.bytesToInt, and that many bytes are
     * copied from index 8. A zero or negative length, or one that runs past the end, returns null.
     * Example: a 40-byte frame declaring 32 returns indexes 8..39.
     */
    public static byte[] extractLengthPayload(byte[] frame) {
        byte[] mResult = null;
        byte[] mLenB = new byte[4];
        mLenB[0] = frame[4];
        mLenB[1] = frame[5];
        mLenB[2] = frame[6];
        mLenB[3] = frame[7];
        int mLen = MiscHelpers.bytesToInt(mLenB);
        if (mLen > 0 && mLen <= frame.length - 8) {
            mResult = new byte[mLen];
            System.arraycopy(frame, 8, mResult, 0, mLen);
        }
        return mResult;
    }

    public static boolean isWriteCardResponse(byte[] resp) {
        if (resp[2] == 0x05 && resp[3] == 0x10)
            return true;
        return false;
    }

    /**
     * Only frames passing the same 05 10 test as isWriteCardResponse are decoded. They are read
     * from index 8 to the end with the platform default charset; any other frame gives an empty
     * string.
     */
    public static String extractCardString(byte[] resp) {
        String len = "";
        if (resp[2] == 0x05 && resp[3] == 0x10) {
            byte[] mTmp = Arrays.copyOfRange(resp, 8, resp.length);
            len = new String(mTmp);
        }
        return len;
    }

    /**
     * Returns null under 100 bytes and otherwise always a 41-byte array. The array is all zeros
     * when the status pair at indexes 2–3 is not 01 20, when the length at 4–7 is out of range, or
     * when the RSA output is not exactly 41 bytes. Callers cannot tell a failure from an all-zero
     * result by length alone.
     */
    public static byte[] decryptRsaPayload(byte[] mTmp2, RSAUtils rsa) {
        byte[] mResult = new byte[41];
        if (mTmp2.length < 100)
            return null;
        if (mTmp2[2] == 0x01 && mTmp2[3] == 0x20) {
            byte[] mLenB = new byte[4];
            mLenB[0] = mTmp2[4];
            mLenB[1] = mTmp2[5];
            mLenB[2] = mTmp2[6];
            mLenB[3] = mTmp2[7];
            int mLen = MiscHelpers.bytesToInt(mLenB);
            if (mLen > 0 && mLen <= mTmp2.length - 8) {
                byte[] nn;
                nn = new byte[mLen];
                System.arraycopy(mTmp2, 8, nn, 0, mLen);
                byte[] mTmp6 = rsa.decryptByPrivateKey(nn, nn.length);
                int mL = mTmp6.length;
                if (mL == 41) {
                    System.arraycopy(mTmp6, 0, mResult, 0, mL);
                } else {
                    Arrays.fill(mResult, (byte) 0);
                }
            } else
                Arrays.fill(mResult, (byte) 0);
        }
        return mResult;
    }


    /**
     * Together with bodyAfterHeader, splits a frame at index 9. This part is zero-padded to 9
     * bytes if the input is shorter.
     */
    public static byte[] headerPart(byte[] mTmp6) {
        return Arrays.copyOfRange(mTmp6, 0, 9);
    }

    public static byte[] bodyAfterHeader(byte[] mTmp4) {
        return Arrays.copyOfRange(mTmp4, 9, mTmp4.length);
    }

    /**
     * The first byte 0x16 equals this frame's 22-byte size. The 9 bytes of mTmp go to indexes
     * 12..20, which is exactly the size headerPart returns. Indexes 1, 7, 10 and 21 stay zero.
     * mTmp must hold at least 9 bytes.
     */
    public static byte[] buildCommand22(byte[] mTmp) {
        byte[] mTmp2;
        mTmp2 = new byte[22];

        mTmp2[0] = 0x16;
        mTmp2[2] = (byte) 0xaa;
        mTmp2[3] = (byte) 0xaa;
        mTmp2[4] = (byte) 0xaa;
        mTmp2[5] = (byte) 0x96;
        mTmp2[6] = (byte) 0x69;
        mTmp2[8] = (byte) 0x0d;
        mTmp2[9] = 0x02;
        mTmp2[11] = (byte) 0xff;
        System.arraycopy(mTmp, 0, mTmp2, 12, 9);
        return mTmp2;
    }

    /**
     * Writes the same first 21 bytes as buildCommand22, including the leading 0x16; the remaining
     * 43 bytes are zero.
     */
    public static byte[] buildCommand64(byte[] mTmp) {
        byte[] mTmp2;
        mTmp2 = new byte[64];
        mTmp2[0] = 0x16;
        mTmp2[2] = (byte) 0xaa;
        mTmp2[3] = (byte) 0xaa;
        mTmp2[4] = (byte) 0xaa;
        mTmp2[5] = (byte) 0x96;
        mTmp2[6] = (byte) 0x69;
        mTmp2[8] = (byte) 0x0d;
        mTmp2[9] = 0x02;
        mTmp2[11] = (byte) 0xFF;
        System.arraycopy(mTmp, 0, mTmp2, 12, 9);
        return mTmp2;
    }


    /**
     * Keeps the first 8 bytes and decrypts the number of bytes given at indexes 4–7, starting at
     * index 8. It then overwrites indexes 4–7 with the plaintext length, so the returned header
     * describes the returned body. When the length is out of range, decryption is skipped and null
     * is passed as the second part to MiscHelpers.concat.
     */
    public static byte[] decryptFrame(byte[] mTmp7, AESUtils aes, byte[] strKey) {
        byte[] mLenBuff = new byte[4];
        mLenBuff[0] = mTmp7[4];
        mLenBuff[1] = mTmp7[5];
        mLenBuff[2] = mTmp7[6];
        mLenBuff[3] = mTmp7[7];
        int mLenAry = MiscHelpers.bytesToInt(mLenBuff);
        byte[] mTmp8 = new byte[8];
        System.arraycopy(mTmp7, 0, mTmp8, 0, 8);
        byte[] mTmp9 = null;
        if (mLenAry > 0 && mLenAry <= mTmp7.length - 8) {
            byte[] nn = new byte[mLenAry];
            System.arraycopy(mTmp7, 8, nn, 0, mLenAry);
            mTmp9 = aes.decrypt(strKey, nn, nn.length);
            byte[] lenBytes = MiscHelpers.intToBytes(mTmp9.length);

            System.arraycopy(lenBytes, 0, mTmp8, 4, lenBytes.length);
        }
        byte[] mTmp3 = MiscHelpers.concat(mTmp8, mTmp9);
        return mTmp3;
    }

    /**
     * Mirrors decryptFrame. The 8-byte header is 02 00, then mTmp6's first two bytes in swapped
     * order, then the ciphertext length from MiscHelpers.intToBytes. The ciphertext follows from
     * index 8.
     */
    public static byte[] encryptWithHeader(AESUtils aes, byte[] strKey, byte[] mTmp6, byte[] mTmp2) {
        byte[] mTmp9 = aes.encrypt(strKey, mTmp2, mTmp2.length);
        int dwDataSize = mTmp9.length;
        byte[] mTmpSize = new byte[8 + dwDataSize];
        mTmpSize[0] = (byte) 0x02;
        mTmpSize[1] = (byte) 0x00;
        mTmpSize[2] = mTmp6[1];
        mTmpSize[3] = mTmp6[0];

        byte[] lenBytes = MiscHelpers.intToBytes(dwDataSize);
        System.arraycopy(lenBytes, 0, mTmpSize, 4, lenBytes.length);
        System.arraycopy(mTmp9, 0, mTmpSize, 8, mTmp9.length);
        return mTmpSize;
    }

    /**
     * Scans exactly the first 160 bytes and returns true at the first non-zero one. Input shorter
     * than 160 bytes throws; an array of 160 zero bytes returns false.
     */
    public static boolean hasNonZeroByte(byte[] mTmp6) {
        boolean mResult = false;
        for (int i = 0; i < 160; i++) {
            if ((mTmp6[i] & 255) != 0x0) {
                mResult = true;
                break;
            } else {
                mResult = false;
            }
        }
        return mResult;
    }

    public static byte[] bitmapToPng(Bitmap bgBm) {
        byte[] mPngContents = null;
        if (bgBm != null) {
            ByteArrayOutputStream mPngStream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument of 90 for this format.
            bgBm.compress(Bitmap.CompressFormat.PNG, 90, mPngStream);
            mPngContents = mPngStream.toByteArray();
            // The bytes are already copied out, so a failed close is only logged and the PNG is
            // still returned.
            try {
                mPngStream.close();
            } catch (Exception e) {
                Logger.log("SENTER.DEVICE_LOG", "close error");
            }
        }
        return mPngContents;
    }

    /**
     * Lays out the same packet format that reassembleChunks reads. Index 0 is empty, indexes 1–2
     * hold payload length plus 2 in little-endian order, 62 data bytes follow, and each later run
     * of 64 comes after one gap byte. Example: a 100-byte payload gives 2 packets and a 104-byte
     * frame with length 102. The data sits at 3..64 and 66..103. The whole frame is then encrypted
     * and wrapped in the usual key and length header.
     */
    public static byte[] encryptChunkedFrame(String key, byte[] payload, byte[] iv, AESUtils aes) {
        if (payload == null) return null;
        byte[] mKeyBytes = MiscHelpers.hexToBytes(key);
        ArrayUtils.reverse(mKeyBytes);
        // The extra 2 + 1 account for the length field and the first packet's leading byte before
        // dividing into 65-byte packets.
        int mPktCount = (int) Math.ceil((double) (payload.length + 2 + 1) / 65);
        int mTotalLen = payload.length + 2 + mPktCount;
        ByteBuffer mLenBB = ByteBuffer.allocate(2);
        mLenBB.order(ByteOrder.LITTLE_ENDIAN);
        mLenBB.putShort((short) (mTotalLen - mPktCount));
        byte[] mLenArr = mLenBB.array();
        byte[] mFrame = new byte[mTotalLen];
        mFrame[1] = mLenArr[0];
        mFrame[2] = mLenArr[1];
        byte[] rawData = payload;
        byte[] mTmp = mFrame;
        int mRawIdx = 0, mFrameIdx = 3, j = 0;
        out:
        for (int i = 0; i < (int) Math.ceil((double) (payload.length + 2 + 1) / 65); i++) {
            if (i == 0) {
                for (j = 0; j < 62; ) {
                    if (mRawIdx == rawData.length)
                        break out;
                    mTmp[mFrameIdx++] = rawData[mRawIdx++];
                    j++;
                }
            } else {
                for (j = 0; j < 64; ) {
                    if (mRawIdx == rawData.length)
                        break out;
                    mTmp[mFrameIdx++] = rawData[mRawIdx++];
                    j++;
                }
            }
            // Skips the leading byte of the next 65-byte packet, leaving it zero.
            mFrameIdx++;
        }
        byte[] encryptedData = aes.encrypt(iv, mFrame, mFrame.length);
        ByteBuffer mLenBB2 = ByteBuffer.allocate(4);
        mLenBB2.order(ByteOrder.LITTLE_ENDIAN);
        mLenBB2.putInt(encryptedData.length);
        byte[] newKey = MiscHelpers.concat(mKeyBytes, mLenBB2.array());

        byte[] encryptedKey = MiscHelpers.concat(headerPrefix, newKey);
        Logger.log("SENTER.DEVICE_LOG", "分包之后frameheader:" + MiscHelpers.bytesToHex(encryptedKey));

        Logger.log("SENTER.DEVICE_LOG", "分包之后:" + MiscHelpers.bytesToHex(mFrame));
        return MiscHelpers.concat(encryptedKey, encryptedData);
    }

    /**
     * Matches exactly the three-byte failure marker that readFullResponse returns.
     */
    public static boolean isErrorMarker(byte[] mChunk) {
        return mChunk.length == 3 && mChunk[0] == (byte) 0xFF && mChunk[1] == (byte) 0xFF && mChunk[2] == (byte) 0xFF;
    }

}
