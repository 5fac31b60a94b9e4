/*
 * Converts between little-endian byte arrays and 16- or 32-bit values with ByteBuffer, renders
 * bytes as upper-case hex text, and joins two byte arrays.
 */
package cn.com.ralvivan.sdkdefault.helper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {
    /**
     * 将字节集（小端模式，低位在前，高位在后）转换为short值
     */
    public static int bytesToShort(byte[] b) {
        // Needs at least two bytes, or indexing b throws ArrayIndexOutOfBoundsException. {0x34,
        // 0x12} gives 0x1234, and {0xFF, 0xFF} gives -1 because getShort is signed before the
        // value widens to int.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(b[0]);
        buffer.put(b[1]);
        return buffer.getShort(0);
    }

    public static byte[] shortToBytes(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // The cast keeps only the low 16 bits, so 0x12345 becomes {0x45, 0x23}.
        buffer.putShort((short) value);
        return buffer.array();

    }

    /**
     * 将字节集（小端模式，低位在前，高位在后）转换为short值
     */
    public static int bytes4ToShort(byte[] b) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(b[0]);
        buffer.put(b[1]);
        buffer.put(b[2]);
        buffer.put(b[3]);
        // All four bytes must exist, but the returned value comes from b[0] and b[1] only.
        return buffer.getShort(0);
    }

    /**
     * 将int整型转换为字节集（小端模式，低位在前，高位在后）
     */
    public static byte[] intToBytes(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(value);
        return buffer.array();
    }

    public static String bytesToHexString(byte[] b) {
        if (b == null || b.length < 1) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Pads single-digit bytes with a leading zero, so {0x0A, 0xFF} gives "0AFF".
            if ((0xff & b[i]) < 0x10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(Integer.toHexString(0xff & b[i]));
        }
        return stringBuilder.toString().toUpperCase();
    }

    public static String bytesToSpacedHexString(byte[] b) {
        if (b == null || b.length < 1) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if ((0xff & b[i]) < 0x10) {
                stringBuilder.append("0");
            }
            stringBuilder.append(Integer.toHexString(0xff & b[i]));
            // Each byte, the last one included, is followed by a space, so {0x0A, 0xFF} gives "0A
            // FF ".
            stringBuilder.append(" ");
        }
        return stringBuilder.toString().toUpperCase();
    }

    /**
     * 合并两个字节序列
     */
    public static byte[] concatBytes(byte[] bytesHead, byte[] bytesTail) {
        // When one side is null or empty, the other array is returned itself, not a copy. If the
        // head is empty, bytesTail is returned as is, even when it is null or empty. {1, 2} and
        // {3} give {1, 2, 3}.
        if (bytesHead == null || bytesHead.length < 1) {
            return bytesTail;
        }
        if (bytesTail == null || bytesTail.length < 1) {
            return bytesHead;
        }
        byte[] bytes = new byte[bytesHead.length + bytesTail.length];
        for (int i = 0; i < bytesHead.length + bytesTail.length; i++) {
            if (i < bytesHead.length) {
                bytes[i] = bytesHead[i];
            } else {
                bytes[i] = bytesTail[i - bytesHead.length];
            }
        }
        return bytes;
    }
}
