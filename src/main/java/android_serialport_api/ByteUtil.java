/*
 * Provides little-endian conversion between byte arrays and 16- or 32-bit integers, uppercase hex
 * rendering, array concatenation, and a helper that runs a command through sh -c and collects its
 * output lines. An instance also serves as a reusable frame holder: the frame reader fills data
 * and sets length to the number of valid leading bytes.
 */
package android_serialport_api;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ByteUtil {
	/**
	 * Count of valid bytes at the start of data; the array itself may be longer.
	 */
	public int length = 0;

	/**
	 * Starts at 256 bytes; the frame reader swaps in a larger array when a frame exceeds it.
	 */
	public byte[] data = new byte[256];

	// 执行shell命令，返回标准输出与错误输出的所有行
	public static List runShell(String shellCmd, Handler handler) {
		Process process = null;
		BufferedReader successResult = null;
		BufferedReader errorResult = null;
		
		List list = new ArrayList();
		
		String[] cmd = { "sh", "-c", shellCmd };
		try {
			process = Runtime.getRuntime().exec(cmd);

			successResult = new BufferedReader(new InputStreamReader(
					process.getInputStream()), 2 * 1024);
			errorResult = new BufferedReader(new InputStreamReader(
					process.getErrorStream()), 2 * 1024);

			String s = null;
			try {
				// Standard output is drained completely before standard error is read, so every
				// stdout line comes before every stderr line in the list.
				while ((s = successResult.readLine()) != null) {
					if (s != null) {
						list.add(s);
					}
				}
				while ((s = errorResult.readLine()) != null) {
					if (s != null) {
						list.add(s);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If exec or a read throws, the lines gathered so far are returned, possibly none.
		return list;
	}

	/**
	 * Needs at least two bytes, and only the first two are read.
	 */
	public static int byteToLeBytesShort(byte[] data) {
		final ByteBuffer byteBuffer = ByteBuffer.allocate(2);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.put(data[0]);
		byteBuffer.put(data[1]);
		// getShort(0) reads from index 0 regardless of the position put advanced; {0x00,0x80}
		// gives 0x8000, sign-extended to -32768.
		short s = byteBuffer.getShort(0);
		return s;
	}

	public static byte[] shortToByte(int i) {
		final ByteBuffer byteBuffer = ByteBuffer.allocate(2);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Only the low 16 bits survive the cast, so 0x12345 yields {0x45,0x23}.
		byteBuffer.putShort((short) i);
		byte[] d = byteBuffer.array();
		return d;
	}
	
	public static int byteToLeBytesInt(byte[] data) {
		final ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.put(data[0]);
		byteBuffer.put(data[1]);
		byteBuffer.put(data[2]);
		byteBuffer.put(data[3]);
		// {0x01,0,0,0} gives 1, and intToByte(1) returns those same bytes.
		int i = byteBuffer.getInt(0);
		return i;
	}

	public static byte[] intToByte(int i) {
		final ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(i);
		byte[] d = byteBuffer.array();
		return d;
	}

	public static String bytesToHexString(byte[] bArray) {
		StringBuilder sb = new StringBuilder();
		if (bArray != null && bArray.length > 0) {
			for (int i = 0; i < bArray.length; i++) {
				// A byte below 16 gets a leading zero so each byte is two digits: 0x0A becomes
				// "0a", then "0A" after uppercasing.
				if ((bArray[i] & 0xFF) < 16) {
					sb.append("0");
				}
				// Masking with 0xFF keeps a negative byte from printing as eight digits: -1 gives
				// "ff".
				sb.append(Integer.toHexString(0xFF & bArray[i]));
			}
			return sb.toString().toUpperCase();
		}
		return "";
	}

	public static String bytesToSpacedHexString(byte[] bArray) {
		StringBuilder sb = new StringBuilder();
		if (bArray != null && bArray.length > 0) {
			for (int i = 0; i < bArray.length; i++) {
				if ((bArray[i] & 0xFF) < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(0xFF & bArray[i]));
				// Each byte, the last included, is followed by a space, so {0x0A,0xFF} gives "0A
				// FF ".
				sb.append(" ");
			}
			return sb.toString().toUpperCase();
		}
		return "";
	}

	public static byte[] concatBytes(byte[] byteArray1, byte[] byteArray2) {
		// An empty or null side returns the other array itself, not a copy; two nulls yield null.
		if (byteArray1 == null || byteArray1.length <= 0) {
			return byteArray2;
		}
		if (byteArray2 == null || byteArray2.length <= 0) {
			return byteArray1;
		}
		byte[] result = new byte[byteArray1.length + byteArray2.length];
		for (int i = 0; i < byteArray1.length + byteArray2.length; i++) {
			if (i < byteArray1.length) {
				result[i] = byteArray1[i];
			} else {
				result[i] = byteArray2[i - byteArray1.length];
			}
		}
		return result;
	}
}
