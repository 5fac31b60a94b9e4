/*
 * Wraps one RFCOMM socket to a Bluetooth device and offers blocking connect, disconnect, write and
 * timed read, plus static helpers for little-endian numbers, hex strings and joining arrays.
 * connect hands the object to a ConnectTask, which creates the socket and fills the stream fields.
 * read and write use those streams, and disconnect closes them and sets them to null. The fields
 * are package-visible so ConnectTask and ReadTask can set and read them directly, so connect has
 * to succeed before read or write are used.
 */
package cn.com.ralvivan.sdkdefault.bluetooth;

import static cn.com.ralvivan.helper.ConsantHelper.CARD_LOG;
import static cn.com.ralvivan.helper.ConsantHelper.DEVICE_LOG;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.mediator.callback.DeviceLog;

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
	
	// 串口小模块的UUID
	UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	BluetoothSocket socket = null;
	InputStream inputStream = null;
	OutputStream outputStream = null;
	final Handler handler ;
	BluetoothDevice device = null;
	

	public BluetoothConnection(BluetoothDevice device, Handler handler) {
		this.device = device;
		this.handler = handler;
	}

	/**
	 * Runs the ConnectTask on the calling thread, so the call blocks until the socket connects or
	 * fails. Any exception thrown while building or running the task is logged, and the method
	 * returns false.
	 */
	public final boolean connect() {
		boolean result = false;
		try {
			ConnectTask connecttask = new ConnectTask(this);
			result = connecttask.connect();
		} catch (Exception e) {
			e.printStackTrace();
			DeviceLog.log(CARD_LOG, "open err");
		}

		return result;
	}

	/**
	 * Closes the input stream, then the output stream, then the socket, setting each to null so
	 * that a second call only returns false. It returns true only when a socket was present and
	 * every close succeeded. If one close throws, the ones after it are not reached.
	 */
	public final boolean disconnect() {
		boolean result = false;
		DeviceLog.log(DEVICE_LOG, "d11");
		try {
			if (null != inputStream) {
				inputStream.close();
				inputStream = null;
				DeviceLog.log(DEVICE_LOG, "mInputStream.close");
			}
			if (null != outputStream) {
				outputStream.close();
				outputStream = null;
				DeviceLog.log(DEVICE_LOG, "mOutputStream.close");
			}
			if (null != socket) {
				socket.close();
				socket = null;
				DeviceLog.log(DEVICE_LOG, "mSocket.close");
				result = true;
			}
		} catch (Exception e) {
			DeviceLog.log(DEVICE_LOG, "d12");
			result = false;
			e.printStackTrace();
			DeviceLog.log(CARD_LOG, "socket close: error" + e.toString());
		}
		DeviceLog.log(DEVICE_LOG, "d13");
		return result;
	}

	/**
	 * Writes and flushes the whole buffer. It returns 0x90 on success and 0xF8 when any exception
	 * occurs, including when no output stream exists yet.
	 */
	public final int write(byte[] buf) {
		try {
			outputStream.write(buf);
			outputStream.flush();
			DeviceLog.log(CARD_LOG, "blue btwrite ok");
		} catch (Exception e) {
			DeviceLog.log(CARD_LOG, "blue btwrite error IOException");
			return 0xF8;
		}
		return 0x90;
	}

	/**
	 * Runs a ReadTask on a new two-thread pool and waits up to 2000 ms for it. A timeout also
	 * calls disconnect, so the next read finds no socket. Any failure in the timed wait gives -1;
	 * otherwise the task's own count is returned. The future is cancelled and the pool shut down
	 * on every path.
	 */
	public final int read(byte[] buf) {
		int result = 0;
		ExecutorService executor = Executors.newFixedThreadPool(2);
		Future<Integer> future_read = executor.submit(new ReadTask(this, buf));
		try {
			future_read.get(2000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			result = -1;
			e.printStackTrace();
			DeviceLog.log(CARD_LOG, "blue read error InterruptedException");
		} catch (ExecutionException e) {
			result = -1;
			e.printStackTrace();
			DeviceLog.log(CARD_LOG, "blue read error ExecutionException");
		} catch (TimeoutException e) {
			e.printStackTrace();
			result = -1;
			DeviceLog.log(CARD_LOG, "blue read error TimeoutException");
			disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
			DeviceLog.log(CARD_LOG, "blue read error Exception");
		}

		if (result != -1) {
			try {
				result = future_read.get();
			} catch (InterruptedException e) {
				DeviceLog.log(CARD_LOG, "blue future error InterruptedException");
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				DeviceLog.log(CARD_LOG, "blue future error ExecutionException");
			} catch (Exception e) {
				e.printStackTrace();
				DeviceLog.log(CARD_LOG, "blue future error Exception");
			}
		} else {
			result = -1;
		}
		future_read.cancel(true);
		executor.shutdown();

		return result;
	}

	
	/**
	 * Reads the first two bytes as a signed little-endian short. For example, {0x34, 0x12} gives
	 * 4660 and {0xFF, 0xFF} gives -1.
	 */
	public static int bytesToShort(byte[] input) {
		int version = 2;
		ByteBuffer buffer = ByteBuffer.allocate(version);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) input[0]);
		buffer.put((byte) input[1]);
			
		return   (short) buffer.getShort(0);

	}
	/**
	 * Keeps only the low 16 bits, low byte first. For example, 4660 gives {0x34, 0x12}.
	 */
	public static byte[] shortToBytes(int input) {
		int version = 2;
		ByteBuffer buffer = ByteBuffer.allocate(version);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort((short)input);
			
		return  buffer.array();
	}
	
	public static int bytesToInt(byte[] input) {
		int version = 4;
		ByteBuffer buffer = ByteBuffer.allocate(version);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put((byte) input[0]);
		buffer.put((byte) input[1]);
		buffer.put((byte) input[2]);
		buffer.put((byte) input[3]);	
		return   (short) buffer.getShort(0);

	}
	
	/**
	 * Produces the little-endian four-byte form. For example, 1 gives {0x01, 0x00, 0x00, 0x00}.
	 */
	public static byte[] intToBytes(int input) {
		int version = 4;
		ByteBuffer buffer = ByteBuffer.allocate(version);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(input);
			
		return  buffer.array();
	}
	

 	/**
 	 * Writes two uppercase hex digits per byte with no separator. For example, {0x0A, 0xFF} gives
 	 * "0AFF". Null or empty input gives an empty string.
 	 */
 	public static String bytesToHex(byte[] b) { 
        if(b==null || b.length<=0) return "";
        StringBuilder buf = new StringBuilder(); 
        for (int i = 0; i < b.length; i++) { 
            if((b[i] & 0xFF)<16) buf.append(0); 
            buf.append(Integer.toHexString(b[i] & 0xFF)); 
        } 
        return buf.toString().toUpperCase();
    }
	/**
	 * Works like bytesToHex, but each pair is followed by a space, so {0x0A, 0xFF} gives "0A FF "
	 * with a trailing space.
	 */
	public static String bytesToHexSpaced(byte[] b) { 
        if(b==null || b.length<=0) return "";
        StringBuilder buf = new StringBuilder(); 
        for (int i = 0; i < b.length; i++) { 
            if((b[i] & 0xFF)<16) buf.append(0); 
            buf.append(Integer.toHexString(b[i] & 0xFF)).append(" "); 
        } 
        return buf.toString().toUpperCase();
    }
	/**
	 * Expects an even number of hex digits in either case, and each pair becomes one byte. For
	 * example, "12ab" gives {0x12, 0xAB}. With an odd length, the final charAt throws.
	 */
	public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
	/**
	 * When one side is null or empty, returns the other array itself rather than a copy, so two
	 * nulls give null. Otherwise, for example, {1, 2} and {3} give {1, 2, 3}.
	 */
	public static byte[] concat(byte[] a, byte[] b) {
        if(a==null || a.length<=0) return b; 
        if(b==null || b.length<=0) return a; 
        byte[] buf = new byte[a.length + b.length]; 
        for(int i=0; i<a.length+b.length; i++) {
        	if(i<a.length) {
        		buf[i] = a[i];
        	}else {
        		buf[i] = b[i-a.length];
        	}
        }
        return buf; 
    }
}
