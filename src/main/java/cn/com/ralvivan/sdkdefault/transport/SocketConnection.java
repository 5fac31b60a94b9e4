/*
 * Owns one TCP socket, its streams and a ReceiveThread, and sends through a short-lived SendThread
 * per call. connect must succeed before send can write data, and disconnect tears down the read
 * thread, streams and socket. The package-visible fields are shared with the helper threads;
 * SendThread uses output and sendFailed.
 */
package cn.com.ralvivan.sdkdefault.transport;

import cn.com.ralvivan.sdkdefault.callback.ResultCallback;
import cn.com.ralvivan.sdkdefault.helper.UncaughtExceptionLogger;
import cn.com.ralvivan.sdkdefault.mediator.nfc.SenterLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketConnection {
	private Socket socket = null;
	InputStream input = null;
	OutputStream output = null;
	private ReceiveThread readThread = null;
	byte[] receiveBuffer;
	volatile ResultCallback listener;
	volatile boolean sendFailed = false;
	private final Object sendLock = new Object();
	
	/**
	 * Blocks until the SendThread finishes. Returns true on failure, not success: either
	 * SendThread set sendFailed or the wait was interrupted. sendLock serializes sends without
	 * taking the monitor used by connect and disconnect.
	 */
	public final boolean send(byte[] sendByte) {
		synchronized (sendLock) {
		sendFailed = false;
		
		UncaughtExceptionLogger mHandler = new UncaughtExceptionLogger();
		SendThread thread = new SendThread(this, sendByte);
		thread.setName("sendthread");
		thread.setUncaughtExceptionHandler(mHandler);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return true;
		}
	
		return sendFailed;
		}
	}
		
		public final void setListener(ResultCallback resultlistener) {
			listener = resultlistener;
		}

		/**
		 * Any existing socket is disconnected and replaced. Connect errors, including the 4000 ms
		 * timeout, are logged and swallowed, so they yield false rather than an exception. On
		 * success the streams and a 1024-byte receive buffer are set up and the read thread is
		 * started.
		 */
		public final synchronized boolean connect(String host, int port) throws IOException {
			boolean isConnected = false;
			if (socket != null) {
				disconnect();
			}
			if (socket == null)
				socket = new Socket();
			InetSocketAddress endpoint = new InetSocketAddress(host, port);
			socket.setTcpNoDelay(true);
			try {
				if (socket != null)
					socket.connect(endpoint, 4000);
			} catch (Exception e) {
				SenterLog.debug("SENTER.DEVICE_LOG","连接出现异常："+e.toString());
				e.printStackTrace();
			}
			if (socket != null && socket.isConnected() && !socket.isClosed()) {
				isConnected = true;
				input = socket.getInputStream();
				output = socket.getOutputStream();
				receiveBuffer = new byte[1024];
				
				UncaughtExceptionLogger mHandler = new UncaughtExceptionLogger();
				if (readThread == null) {
					readThread = new ReceiveThread(this);
				}
				readThread.setName("socketreadThread");
				readThread.setUncaughtExceptionHandler(mHandler);
				readThread.start();
			}
			
			return isConnected;
		}

		/**
		 * @return 判断socket的连接状态
		 */
		public final boolean isConnected() {
			return socket != null && socket.isConnected() && !socket.isClosed();
		}

		/**
		 * 关闭连接
		 * @throws IOException IO异常
		 */
		
		public final synchronized void disconnect() throws IOException {
			// Clearing readThread makes the next connect create a fresh thread, since a started
			// Thread cannot be started again.
			if (readThread != null) {
				readThread.interrupt(); 
				readThread = null;
			}
			if (socket != null) {
				if (input != null) {
					input.close();
					input = null;
				}
				if (output != null) {
					output.flush();
					output.close();
					output = null;
				}
				socket.close();
				socket = null;
			}
		}
}
