/*
 * Carries bytes over an RFCOMM Bluetooth socket to one device. open builds a ConnectTask, which
 * creates the socket; its connect method then opens the streams and posts CONNECT_SUCCEED or
 * CONNECT_FAILED with the device name to the handler. write and read use those streams, and close
 * releases them along with the socket. read waits at most 2000 ms on a worker thread and keeps an
 * unfinished read in pendingRead and pendingBuf for the next call. connect and read both lock the
 * channel instance.
 */
package cn.com.ralvivan.sdkdefault.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.PlatformCheck;
import cn.com.ralvivan.sdkdefault.mediator.impl.SenterLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothChannel {
	private BluetoothDevice device;
	private BluetoothSocket socket;
	/**
	 * Service record UUID used by the secure and insecure record-based socket factories; the
	 * reflection path uses a fixed channel instead.
	 */
	private UUID serviceUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private final Handler handler;
	private int[] errorCode = new int[1];
	/**
	 * A read left running after a timeout, plus the buffer it fills. The next read waits on it
	 * instead of starting a new one, and close drops it.
	 */
	private Future<Integer> pendingRead = null;
	private byte[] pendingBuf = null;

	public final static int CONNECT_SUCCEED = 0X70;
	public final static int CONNECT_FAILED = 0X71;

	public BluetoothChannel(BluetoothDevice device, Handler handler) {
		this.device = device;
		this.handler = handler;
	}

	private int status = 0;

	/**
	 * Each call builds a new ConnectTask, which replaces socket before connecting. Returns false
	 * when creation or connection fails; any exception is logged and also gives false.
	 */
	public boolean open() {
		boolean result = false;
		try {
			result = new ConnectTask().connect();
		} catch (Exception e) {
			e.printStackTrace();
			SenterLog.error("SENTER.NFC_CARD_LOG", "open err");
		}
		return result;

	}

	/**
	 * Returns true only when a socket was present and closed without error. With no socket it
	 * returns false, even after closing the streams.
	 */
	public boolean close() {
		boolean result = false;
		try {
			if (null != inputStream) {
				inputStream.close();
				inputStream = null;
				SenterLog.error("SENTER.DEVICE_LOG", "mInputStream.close");
			}
			if (null != outputStream) {
				outputStream.close();
				outputStream = null;
				SenterLog.error("SENTER.DEVICE_LOG", "mOutputStream.close");
			}
			if (socket != null) {
				socket.close();
				socket = null;
				pendingRead = null;
				result = true;
				SenterLog.error("SENTER.DEVICE_LOG", "mSocket.close");
			}
		} catch (Exception ee) {
			result = false;
			ee.printStackTrace();
			SenterLog.error("SENTER.NFC_CARD_LOG", "socket close: error"
					+ ee.toString());
		}
		return result;
	}

	/**
	 * Writes and flushes the whole array. Returns 144 on success and 248 on any exception,
	 * including when open has not set up the stream.
	 */
	public int write(byte[] out) {
		int result;
		try {
			outputStream.write(out);
			outputStream.flush();

			SenterLog.warn("SENTER.NFC_CARD_LOG", "blue btwrite ok");
			result = 144;
		} catch (Exception e) {
			result = 248;
			SenterLog.warn("SENTER.NFC_CARD_LOG", "blue btwrite error IOException");
		}
		
		return result;
	}

	// 阻塞式读操作，超时返回-1
	public synchronized int read(byte[] readbuf, int offset, int withhin) {
		int count = 1;
		int buflen = 0;
		ExecutorService service = Executors.newFixedThreadPool(2);// 建立一个固定大小的线程池
		// A pending read fills the buffer sized by the earlier call, so the copy below is capped
		// at this caller's array length. For example, a pending 64-byte read that returns 50 bytes
		// into a 32-byte caller array copies 32.
		final byte[] readbuff = pendingRead != null ? pendingBuf : new byte[readbuf.length];
		// The task fills at most the whole buffer in one InputStream.read, so one call may return
		// only part of a reply; with no socket it gives -1.
		Future<Integer> future = pendingRead != null ? pendingRead : service.submit(new Callable() {
			@Override
			public Integer call() throws IOException {
				return doRead();
			}

			public Integer doRead() throws IOException {
				if (socket != null) {
					return inputStream.read(readbuff, 0, readbuff.length);
				} else {
					SenterLog.error("SENTER.NFC_CARD_LOG", "blue read error -1");
					return -1;
				}
			}
		});
		// Any failure, or a wait longer than 2000 ms, yields -1; a timed-out task keeps running
		// and is not cancelled.
		try {
			// 开启线程，设置过期时间
			buflen = future.get(2000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			buflen = -1;
			e.printStackTrace();
			SenterLog.error("SENTER.NFC_CARD_LOG", "blue read error InterruptedException");
		} catch (ExecutionException e) {
			buflen = -1;
			e.printStackTrace();
			SenterLog.error("SENTER.NFC_CARD_LOG", "blue read error ExecutionException");
		} catch (TimeoutException e) {
			e.printStackTrace();
			buflen = -1;
			SenterLog.error("SENTER.NFC_CARD_LOG", "blue read error TimeoutException");
		}catch (Exception e) {
			e.printStackTrace();
			buflen = -1;
			SenterLog.error("SENTER.NFC_CARD_LOG", "blue read error Exception");
		}
		if(buflen != -1){
			try {
				// The task has already finished here, so this get returns the same count at once.
				buflen = future.get();
			} catch (InterruptedException e) {
				SenterLog.error("SENTER.NFC_CARD_LOG", "blue future error InterruptedException");
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
				SenterLog.error("SENTER.NFC_CARD_LOG", "blue future error ExecutionException");
			}catch (Exception e) {
				e.printStackTrace();
				SenterLog.error("SENTER.NFC_CARD_LOG", "blue future error Exception");
			}
		}else {
			buflen = -1;
		}
		
		// Only positive counts are copied; -1 from a timeout, end of stream or missing socket is
		// returned unchanged.
		if (buflen > 0) {
			buflen = Math.min(buflen, readbuf.length);
			System.arraycopy(readbuff, 0, readbuf, 0, buflen);
		}
		// A read still pending after a timeout is kept and awaited by the next call. Shutdown
		// lets the pool thread end once the task finishes.
		pendingRead = future.isDone() ? null : future;
		pendingBuf = readbuff;
		service.shutdown();
		return buflen;
	}

	public class ConnectTask implements Callable {
		public ConnectTask() {
			BluetoothSocket tmp = null;
			try {
				// The reflection path opens an insecure RFCOMM socket on fixed channel 6 through
				// createInsecureRfcommSocket; any reflection failure leaves tmp null.
				if (PlatformCheck.useReflectionSocket()) {
					try {

						Method m;
						m = device.getClass().getMethod(
								"createInsecureRfcommSocket", int.class);
						tmp = (BluetoothSocket) m.invoke(device, 6);
						SenterLog.error("SENTER.NFC_CARD_LOG",
								"getMethod() createInsecureRfcommSocket ok");
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				} else if (PlatformCheck.useSecureSocket()) {
					tmp = device
							.createRfcommSocketToServiceRecord(serviceUuid);
				} else {
					tmp = device
							.createInsecureRfcommSocketToServiceRecord(serviceUuid);

				}
				SenterLog.error("SENTER.NFC_CARD_LOG", "create() ok");
			} catch (Exception e) {
				e.printStackTrace();
				SenterLog.error("SENTER.NFC_CARD_LOG", "create() failed"
						+ e);
			}
			// Assigned even when creation failed, so a failed create sets socket to null and
			// connect then returns false.
			socket = tmp;

		}

		@Override
		public Object call() throws IOException {
			return connect();
		}

		public Boolean connect() throws IOException {
			synchronized (BluetoothChannel.this) {
				if (socket != null) {
					SenterLog.error("SENTER.NFC_CARD_LOG", "open blue ok1");
					try {
						socket.connect();
					} catch (Exception e) {
						// On failure the handler gets CONNECT_FAILED before close releases the
						// half-made socket, so later reads see a null socket and give -1.
						handler.obtainMessage(CONNECT_FAILED,
								device.getName()).sendToTarget();
						e.printStackTrace();
						SenterLog.error("SENTER.NFC_CARD_LOG", "socket connect err: "
								+ e.getMessage());
						// Close the socket
						BluetoothChannel.this.close();
						return Boolean.valueOf(false);
					}
					// Streams are taken only after a successful connect and before CONNECT_SUCCEED
					// is posted, so a handler reacting to the message finds them set.
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
					handler.obtainMessage(CONNECT_SUCCEED,
							device.getName()).sendToTarget();
					SenterLog.error("SENTER.NFC_CARD_LOG", "open blue ok");
					return Boolean.valueOf(true);
				} else {
					return Boolean.valueOf(false);
				}
			}
		}
	}
}
