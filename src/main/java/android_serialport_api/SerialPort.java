/*
 * Opens a serial device through the native serial_port library and reads length-framed responses
 * from it. The constructor checks access, takes a FileDescriptor from the native open and wraps it
 * in an input stream and an output stream. SerialPort_ReadData hands a port to a ReadTask. The
 * task holds that port's monitor while it busy-polls the input stream, learns the frame length
 * from the first two bytes through IdentityCardProtocol.parseLength, and returns a filled
 * SerialFrame or null. Every return calls notify on the port, waking one thread waiting on its
 * monitor.
 */
package android_serialport_api;

import android.util.Log;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public class SerialPort {

	private static final String TAG = "SerialPort";

	private FileDescriptor mFd;
	/**
	 * Static, so it holds the stream of the most recently constructed port. Each ReadTask reads
	 * the stream of the port it was given.
	 */
	public  static FileInputStream mFileInputStream;
	private FileInputStream mPortInputStream;
	public  FileOutputStream mFileOutputStream;

	/**
	 * Throws SecurityException unless the device file is both readable and writable, and
	 * IOException if the native open returns null; baudrate and flags go to open unchanged.
	 */
	public SerialPort(File device, int baudrate, int flags) throws IOException {
		if (!device.canRead() || !device.canWrite()) {
			throw new SecurityException();
		}

		mFd = open(device.getAbsolutePath(), baudrate, flags);
		if (mFd == null) {
			throw new IOException();
		}
		mPortInputStream = new FileInputStream(mFd);
		mFileInputStream = mPortInputStream;
		mFileOutputStream = new FileOutputStream(mFd);
	}

	public InputStream getInputStream() {
		return mPortInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}


	// JNI
	private native static FileDescriptor open(String path, int baudrate, int flags);

	public native void close();

	/**
	 * Reads from the port passed in, not from this instance, and returns null on a timeout or a
	 * rejected frame.
	 */
	public SerialFrame SerialPort_ReadData(SerialPort port) {
		SerialFrame rsp = new SerialFrame();

		ReadTask readTask = new ReadTask(port);
		rsp = readTask.readFrame();
		return rsp;
	}

	static {
		System.loadLibrary("serial_port");
	}

	/**
	 * Holds the state of a single frame read. startTime is taken at construction, so the 5000 ms
	 * limit counts from when the task is created, not from when readFrame runs.
	 */
	class ReadTask implements Callable {
		byte[] buffer = null;
		boolean lengthKnown = false;
		byte[] received = null;
		boolean keepReading = true;
		private SerialPort port;
		private SerialFrame result = null;
		int expectedLength = 0;
		long startTime = 0;

		ReadTask(SerialPort port) {
			this.port = port;
			this.expectedLength = 0;
			this.result = new SerialFrame();
			this.received = null;
			this.buffer = null;
			this.startTime = System.currentTimeMillis();
		}

		public SerialFrame readFrame() {
			synchronized (port) {
				if (port.mPortInputStream == null){
					port.notify();
					return null;
				}
				// Polls available() without sleeping, for at most 5000 ms.
				while (true) {
					int availableLength = 0;
					try {
						availableLength = port.mPortInputStream.available();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The deadline is checked before any pending bytes are read, so bytes that
					// arrive after 5000 ms are left unread by this call.
					if (System.currentTimeMillis() - this.startTime > 5000){
						port.notify();
						return null;
					}
					if (availableLength > 0){
						this.buffer = new byte[availableLength];
						int realReadCnt = 0;
						try {
							realReadCnt = port.mPortInputStream.read(buffer, 0, availableLength);
						} catch (IOException e) {
							Log.e("SENTER.DEVICE_LOG", "IOException e");
							e.printStackTrace();
						}
						if (realReadCnt > 0){
							received = ByteUtils.concatBytes(received, buffer);

							// The frame length can be parsed once the first two bytes are in.
							if(!lengthKnown){
								if(received.length >= 2){
									// The parsed length is compared with the total bytes received,
									// so it covers the whole frame. Example: a length of 10 that
									// arrives as 4 then 6 bytes ends the loop, while 4 then 8
									// bytes gives 12 > 10, and the method returns null.
									expectedLength = IdentityCardProtocol.parseLength(received);
									lengthKnown = true;
									// The upper bound is the 256-byte SerialFrame buffer, which
									// keeps the arraycopy below within range.
									if (expectedLength <= 0 || expectedLength > result.data.length) {
										port.notify();
										return null;
									}
								}
							}
							if(received.length == expectedLength){
								lengthKnown = false;
								keepReading = false;
								break;
							}
							if(lengthKnown && received.length > expectedLength){
								port.notify();
								return null;
							}
						}
					}
				}
				port.notify();
				System.arraycopy(received, 0, result.data, 0, expectedLength);
				result.size = expectedLength;

				return result;
			}
		}

		@Override
		public Object call() {
			return readFrame();
		}
	}
}
