/*
 * Wraps one Bluetooth RFCOMM link to a device and adds static helpers for little-endian byte
 * conversion and hex text. connect() builds a ConnectTask, whose constructor creates the socket
 * and whose connect() opens it and sets the shared inputStream and outputStream fields. write()
 * and read() use those streams afterwards, and close() releases them. read() hands the blocking
 * read to a ReadTask on a short-lived thread, so it can give up after two seconds.
 */
package cn.com.ralvivan.sdkdefault.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.sdkdefault.mediator.impl.SenterLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothConnection {

	/**
	 * This is the service record UUID given to the service-record socket factories in ConnectTask;
	 * the reflective channel path does not use it.
	 */
	UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	BluetoothSocket socket = null;
	// 输入流
	InputStream inputStream = null;
	// 输出流
	OutputStream outputStream = null;
	/**
	 * ConnectTask sends message 112 here after a successful connect and 113 after a failed one,
	 * each with the device name as obj.
	 */
	final Handler handler;
	BluetoothDevice device = null;

	public BluetoothConnection(BluetoothDevice device, Handler handler) {
		this.device = device;
		this.handler = handler;
	}

	/**
	 * 连接设备
	 * 
	 * @return
	 */
	public boolean connect() {
		// Runs on the calling thread, which blocks inside socket.connect() in ConnectTask. Any
		// exception from creating or opening the socket becomes false.
		boolean b = false;

		try {
			b = new ConnectTask(this).connect();
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e(ConsantHelper.CARD_LOG, "open err");
			b = false;
		}
		return b;
	}

	/**
	 * 断开
	 * 
	 * @return boolean true:关闭 false:执行关闭失败
	 */
	public boolean close() {
		SenterLog.error(ConsantHelper.DEVICE_LOG, "d11");
		// Returns true only when a socket was present and every close succeeded. Each field is
		// nulled right after its close, so a second call finds nothing to close and returns false.
		boolean b = false;
		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;

				SenterLog.error(ConsantHelper.DEVICE_LOG, "mInputStream.close");
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;

				SenterLog.error(ConsantHelper.DEVICE_LOG, "mOutputStream.close");
			}
			if (socket != null) {
				socket.close();
				socket = null;
				b = true;
				SenterLog.error(ConsantHelper.DEVICE_LOG, "mSocket.close");
			}
		} catch (Exception e) {
			SenterLog.error(ConsantHelper.DEVICE_LOG, "d12");
			b = false;

			e.printStackTrace();
			SenterLog.error(ConsantHelper.CARD_LOG, "socket close: error" + e.toString());
		}
		SenterLog.error(ConsantHelper.DEVICE_LOG, "d13");

		return b;
	}

	/**
	 * 发送命令
	 * 
	 * @param cmd byte[]
	 * @return 144:send success;248:send fail
	 */
	public int write(byte[] cmd) {

		// Returns 0x90 (144) after write and flush succeed. Any exception gives 0xf8 (248),
		// including the NullPointerException when no successful connect() has set outputStream.
		int b = 0;
		try {
			outputStream.write(cmd);
			outputStream.flush();

			SenterLog.error(ConsantHelper.CARD_LOG, "blue btwrite ok");
			b = 0x90;
		} catch (Exception e) {
			b = 0xf8;
			SenterLog.error(ConsantHelper.CARD_LOG, "blue btwrite error IOException");
		}
		return b;
	}

	/**
	 * 在2秒超时内读取数据到buf
	 * 
	 * @return 读取的长度, 失败返回-1
	 */
	public int read(final byte[] buf) {
		int b = 0;
		// A new pool is created on every call. It is shut down at the end, after cancel(true)
		// requests interruption of a reader still running after a timeout.
		ExecutorService threadPool = Executors.newFixedThreadPool(2);
		Future<Integer> future = threadPool.submit(new ReadTask(this, buf));
		try {
			// Waits at most 2000 ms. A timeout, an interrupt, or an IOException from ReadTask
			// wrapped in ExecutionException sets b to -1 and skips the second get.
			future.get(2000L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException ie) {
			b = -1;
			ie.printStackTrace();
			SenterLog.error(ConsantHelper.CARD_LOG, "blue read error InterruptedException");
		} catch (ExecutionException e1) {
			b = -1;
			e1.printStackTrace();
			SenterLog.error(ConsantHelper.CARD_LOG, "blue read error ExecutionException");
		} catch (TimeoutException te) {
			te.printStackTrace();
			b = -1;
			SenterLog.error(ConsantHelper.CARD_LOG, "blue read error TimeoutException");
		} catch (Exception e) {
			e.printStackTrace();
			b = -1;
			SenterLog.error(ConsantHelper.CARD_LOG, "blue read error Exception");
		}
		if (b != -1) {
			try {
				// The task has already finished, so this returns at once with ReadTask's count.
				// That count is itself -1 at end of stream or when the socket is not connected.
				b = future.get();
			} catch (InterruptedException ie) {
				SenterLog.error(ConsantHelper.CARD_LOG, "blue future error InterruptedException");
				ie.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				SenterLog.error(ConsantHelper.CARD_LOG, "blue future error ExecutionException");

			} catch (Exception e) {
				e.printStackTrace();
				SenterLog.error(ConsantHelper.CARD_LOG, "blue future error Exception");
			}
		} else {
			b = -1;
		}

		future.cancel(true);
		threadPool.shutdown();
		return b;
	}

	/**
	 * 检查是否链接
	 * 
	 * @return true/false
	 */
	public boolean isConnected() {
		if (socket == null) {
			return false;
		}
		return socket.isConnected();
	}

	/**
	 * 2字节小端byte数组转short
	 * 
	 * @param bytes
	 * @return
	 */
	public static int bytesToShort(byte[] bytes) {

		// bytes[0] is the low byte and bytes[1] the high byte, read as a signed short: {0x34,
		// 0x12} gives 4660 and {0xFF, 0xFF} gives -1. Needs at least two bytes.
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put(bytes[0]);
		buffer.put(bytes[1]);

		int v = buffer.getShort(0);
		return v;
	}

	/**
	 * short or int转byte
	 * 
	 * @param value
	 * @return
	 */
	public static byte[] shortToBytes(int value) {
		byte[] buffer = null;
		// Keeps only the low 16 bits, low byte first: 4660 gives {0x34, 0x12}, and 0x12345 is cut
		// to 0x2345, giving {0x45, 0x23}.
		ByteBuffer byteBuffer = ByteBuffer.allocate(2);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putShort((short) value);
		buffer = byteBuffer.array();
		return buffer;
	}

	/**
	 * 4字节小端byte数组, 按short读取前两字节
	 * 
	 * @param bytes
	 * @return
	 */
	public static int bytesToInt(byte[] bytes) {

		// All four bytes are copied, but only the first two are decoded as a signed short. {0x34,
		// 0x12, 0x56, 0x78} gives 4660, so results stay within -32768..32767.
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		buffer.put(bytes[0]);
		buffer.put(bytes[1]);
		buffer.put(bytes[2]);
		buffer.put(bytes[3]);

		int v = buffer.getShort(0);
		return v;
	}

	/**
	 * int转byte
	 * 
	 * @param value
	 * @return
	 */
	public static byte[] intToBytes(int value) {
		byte[] buffer = null;
		// Low byte first: 1 gives {0x01, 0x00, 0x00, 0x00}.
		ByteBuffer byteBuffer = ByteBuffer.allocate(4);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(value);
		buffer = byteBuffer.array();
		return buffer;
	}

	//
	// byte数组转Hex字符串
	//
	public static String bytesToHex(byte[] bytes) {
		// Null or empty input yields an empty string; otherwise each byte becomes two upper-case
		// digits, so {0x0A, 0xFF} gives "0AFF".
		if (bytes != null && bytes.length > 0) {
			StringBuilder stringBuilder = new StringBuilder();

			for (int i = 0; i < bytes.length; i++) {
				if ((0xFF & bytes[i]) < 0x10) { // 0~F前面补零

					stringBuilder.append("0");
				}
				stringBuilder.append(Integer.toHexString(0xFF & bytes[i]));
			}

			return stringBuilder.toString().toUpperCase();
		}
		return "";
	}

	//
	// byte数组转以空格分隔的Hex字符串
	//
	public static String bytesToHexWithSpaces(byte[] bytes) {
		if (bytes != null && bytes.length > 0) {
			StringBuilder stringBuilder = new StringBuilder();

			for (int i = 0; i < bytes.length; i++) {
				if ((0xFF & bytes[i]) < 0x10) { // 0~F前面补零

					stringBuilder.append("0");
				}
				stringBuilder.append(Integer.toHexString(0xFF & bytes[i]));
				// Every byte is followed by a space, the last one too, so {0x0A, 0xFF} gives "0A
				// FF ".
				stringBuilder.append(" ");
			}

			return stringBuilder.toString().toUpperCase();
		}
		return "";
	}

	/**
	 * Hex字符串转byte数组
	 * 
	 * @param s
	 * @return
	 */
	public static byte[] hexToBytes(String s) {
		int len = s.length();
		// Each pair of hex digits becomes one byte, so "0AFF" gives {0x0A, (byte) 0xFF}. An odd
		// length makes charAt(i + 1) run past the end and throw.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	public static byte[] concat(byte[] first, byte[] second) {
		// When one side is null or empty, the other array itself is returned rather than a copy,
		// and two nulls give null. Otherwise a new array holds first followed by second.
		if ((first == null) || (first.length <= 0)) {
			return second;
		}
		if ((second == null) || (second.length <= 0)) {
			return first;
		}
		byte[] result = new byte[first.length + second.length];

		for (int i = 0; i < first.length + second.length; i++) {
			if (i < first.length) {
				result[i] = first[i];
			} else {
				result[i] = second[(i - first.length)];
			}
		}
		return result;
	}

}
