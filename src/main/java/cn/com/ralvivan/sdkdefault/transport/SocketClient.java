/*
 * Talks to a device over a TCP socket. connect opens the socket with a 4 s timeout and starts a
 * ReadThread; that thread splits incoming bytes into length-prefixed frames and passes each whole
 * frame to the ResultCallback set by setListener. send writes on a short-lived thread and waits
 * for it, returning true when the write failed. connect and disconnect lock the client and replace
 * the socket, streams and read thread together.
 */
package cn.com.ralvivan.sdkdefault.transport;

import cn.com.ralvivan.sdkdefault.callback.ResultCallback;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.UncaughtExceptionLogger;
import cn.com.ralvivan.sdkdefault.mediator.impl.SenterLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class SocketClient {
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private byte[] buffer;
	private ReadThread readThread = null;
	/**
	 * Volatile because the caller sets it while the read thread reads it for each frame; frames
	 * are dropped while it is null.
	 */
	private volatile ResultCallback listener;

	public static int instanceCount = 0;
	private long lastTime = 0;
	private boolean writeFailed = false;
	/**
	 * Runs the write on its own thread and joins it, so the result is known on return. An
	 * interrupt while waiting restores the interrupt flag and returns writeFailed as it stands.
	 */
	public boolean send(byte data[]) {
		writeFailed = false;
		UncaughtExceptionLogger mcoCrashHandler = new UncaughtExceptionLogger();
		class SendThread extends Thread {
			public void run() {
				try {
					SenterLog.error("SENTER.DEVICE_LOG", "发送:"+ByteUtils.bytesToHexString(data));
					// With no data or no live connection, but an output stream still set, two 0xFF
					// bytes are written and the call reports failure.
					if (data == null || outputStream == null
							|| !isConnected()) {
						if (outputStream != null) {
							SenterLog.error("SENTER.DEVICE_LOG", "强制发送出错数据!");
							byte[] data = new byte[] {(byte) 0xFF, (byte) 0xFF};
							outputStream.write(data);
							outputStream.flush();
							writeFailed = true;
						} 
					} else {
						outputStream.write(data);
						outputStream.flush();
					}
					
				} catch (IOException e) {
					SenterLog.error("SENTER.DEVICE_LOG", "写异常e"+e);
					writeFailed = true;
				}
				
			}

		}
		SendThread sendThread = new SendThread();
		sendThread.setName("sendthread");
		sendThread.setUncaughtExceptionHandler(mcoCrashHandler);
		sendThread.start();
		try {
			sendThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return writeFailed;
	}

	public void setListener(ResultCallback listener) {
		this.listener = listener;
	}

	/**
	 * Any earlier socket is fully disconnected first, so each successful call starts with a fresh
	 * socket, fresh streams and a new read thread. A connect error is logged rather than thrown
	 * and shows up as a false result.
	 */
	public synchronized boolean connect(String ip, int port) throws IOException {
		boolean result = false;
		if (null != socket) {
			disconnect();
		}

		if (null == socket) {
			socket = new Socket();
		}
		InetSocketAddress addr = new InetSocketAddress(ip, port);
		int timeout = 4 * 1000;// 设置超时时间
		socket.setTcpNoDelay(true); // Nagle算法关闭

		if (null != socket) {
			try {
				socket.connect(addr, timeout);
			} catch (Exception ee) {
				SenterLog.error("SENTER.DEVICE_LOG", "连接出现异常："+ee.toString()  );
				ee.printStackTrace();
			}
			if (socket.isConnected() && !socket.isClosed()) {
				inputStream = socket.getInputStream();
				outputStream = socket.getOutputStream();
				buffer = new byte[1024];

				UncaughtExceptionLogger mcoCrashHandler = new UncaughtExceptionLogger();
				
				if (null == readThread) {
					readThread = new ReadThread();
				}
				readThread.setName("socketreadThread");
				readThread.setUncaughtExceptionHandler(mcoCrashHandler);
				readThread.start();
				result = true;

				
			} else {
				result = false;
			}
		}

		return result;
	}

	public boolean isConnected() {
		return (null != socket && socket.isConnected() && !socket.isClosed());
	}

	/**
	 * Closing the socket's input stream also closes the socket, which makes a blocked read in the
	 * read thread throw and end; interrupt alone does not unblock a socket read.
	 */
	public synchronized void disconnect() throws IOException {
		if (null != readThread) {
			readThread.interrupt();
			readThread = null;
		}
		if (null != socket) {
			if (null != inputStream) {
				inputStream.close();
				inputStream = null;
			}
			if (null != outputStream) {
				outputStream.flush();
				outputStream.close();
				outputStream = null;
			}
			socket.close();
			socket = null;
		}
	}

	/**
	 * flag 1 means the next byte starts a new frame. flag 0 means frame_length holds the bytes
	 * still missing from a frame kept in rcvbuf.
	 */
	private class ReadThread extends Thread {
		public void run() {
			int flag = 1;
			int listenerCount = 0;
			int buffer_length = 0;
			byte[] rcvbuf = null;
			int frame_length = -1;
			try {
				int pending = 0;
				int read_length;
				// Bytes carried over from the last pass sit at the start of buffer, so this read
				// appends after them and buffer_length counts both.
				while (-1 != (read_length = inputStream.read(buffer, pending, buffer.length - pending))) {
					buffer_length = pending + read_length;
					pending = 0;
					SenterLog.error("SENTER.DEVICE_LOG", "rcv原始数据***:" + ByteUtils.bytesToHexString(buffer));
					int offset = 0;
					while (offset < buffer_length) {
						int available = buffer_length - offset;
						// At a frame start, after at least one frame in this read, a tail too
						// short for its header is moved to the front for the next read. Too short
						// means under 6 bytes, or under 8 when it starts 02 00. For example, 5
						// leftover bytes carry over.
						if (1 == flag && offset > 0 && available < 8
								&& (available < 6 || (2 == buffer[offset] && 0 == buffer[offset + 1]))) {
							// 剩余字节不足一个帧头，移到缓冲区开头，与下次读取的数据拼接
							System.arraycopy(buffer, offset, buffer, 0, available);
							pending = available;
							break;
						}
						byte[] data = new byte[4];
						// 仅在新帧开始时从帧头解析帧长
						if (1 == flag) {
							// A header starting 02 00 keeps its length in bytes 4 to 7, followed
							// by 8 header bytes in total; other frames keep it in bytes 2 to 5
							// with 6. For example, a length field of 10 under 02 00 gives an
							// 18-byte frame.
							if (2 == buffer[offset] && 0 == buffer[offset + 1]) {
								data[0] = buffer[offset + 4];
								data[1] = buffer[offset + 5];
								data[2] = buffer[offset + 6];
								data[3] = buffer[offset + 7];
								frame_length = ByteUtils.bytes4ToShort(data) + 8;
							} else {
								data[0] = buffer[offset + 2];
								data[1] = buffer[offset + 3];
								data[2] = buffer[offset + 4];
								data[3] = buffer[offset + 5];
								frame_length = ByteUtils.bytes4ToShort(data) + 6;
							}
						}

						SenterLog.error("SENTER.DEVICE_LOG", "rcv原始数据***:" + String
								.format("frame_length = %d ,buffer_length = %d",
										frame_length, buffer_length));

						// Exact fit: the rest of the read completes the frame, which is delivered.
						if (frame_length == available) {
							rcvbuf = ByteUtils.concatBytes(rcvbuf, Arrays
									.copyOfRange(buffer, offset, buffer_length));
							flag = 1;
							if (listener != null) {
								listener.onResult(rcvbuf);
							}
							rcvbuf = null;
							offset = buffer_length;
						} else if (frame_length > available) {
							rcvbuf = ByteUtils.concatBytes(rcvbuf, Arrays
									.copyOfRange(buffer, offset, buffer_length));
							flag = 0;
							frame_length = frame_length - available;
							offset = buffer_length;
						} else if (frame_length < available) {
							int frame_end = frame_length > 0 ? offset + frame_length : buffer_length;
							rcvbuf = ByteUtils.concatBytes(rcvbuf, Arrays
									.copyOfRange(buffer, offset, frame_end));
							flag = 1;
							if (listener != null) {
								listener.onResult(rcvbuf);
							}
							rcvbuf = null;
							offset = frame_end;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				SenterLog.error("SENTER.DEVICE_LOG", "IOException读异常e" + e.toString());
			}
		}
	}
}
