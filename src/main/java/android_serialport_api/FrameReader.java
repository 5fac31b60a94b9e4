/*
 * Reads one length-prefixed frame from a serial port and is run through call. Holding the port's
 * monitor, it polls the input stream and appends each chunk to a buffer. Once two bytes are
 * present, the protocol helper supplies the frame length. Reading stops at that length or five
 * seconds after construction. The frame is copied into a reused ByteUtil, and notify is called on
 * the port before returning.
 */
package android_serialport_api;

import android.util.Log;

import cn.com.ralvivan.sdkdefault.helper.IdCardProtocol;

import java.io.IOException;
import java.util.concurrent.Callable;

final class FrameReader implements Callable {
	private byte[] readBuffer = null;
	private boolean headerParsed = false; // 帧头是否已解析
	private byte[] received = null;
	private SerialPort port;
	private ByteUtil result = null;
	private int expectedLength = 0;
	/**
	 * Set in the constructor, so the five-second limit counts from creation, not from the call.
	 */
	private long startTime = 0;

	FrameReader(SerialPort port_, SerialPort p2) {
		this.port = p2;
		this.expectedLength = 0;
		this.result = new ByteUtil();
		this.received = null;
		this.readBuffer = null;
		this.startTime = System.currentTimeMillis();
	}

	public final ByteUtil readResponse() {
		synchronized (this.port) {
			if (this.port.getInputStream() == null) {
				this.port.notify();
				return null;
			}

			while (true) {
				int availableLen = 0;
				try {
					availableLen = this.port.getInputStream().available();
				} catch (IOException readNoDataFinally) {
					readNoDataFinally.printStackTrace();
				}

				if (availableLen <= 0) { // 无数据时继续轮询
					// 读取异常持续超过5秒后退出
					if ((System.currentTimeMillis() - this.startTime) > 5000l) {
						break;
					}
					continue;
				}

				this.readBuffer = new byte[availableLen];
				int readLen = 0;
				try {
					readLen = this.port.getInputStream().read(this.readBuffer, 0, availableLen);
				} catch (IOException e) {
					Log.e("SENTER.DEVICE_LOG", "IOException e");
					e.printStackTrace();
				}
				if (readLen > 0) {
					this.received = ByteUtil.concatBytes(this.received,
							this.readBuffer);
					if (!this.headerParsed) { // 帧头未被分析
						// The length is read only once per frame; later chunks just extend
						// received.
						if (this.received.length >= 2) { // 帧头待分析，且>=2
							this.expectedLength = IdCardProtocol.readFrameLength(this.received);
							this.headerParsed = true;
						}
					}
					if (this.headerParsed && this.received.length >= this.expectedLength) {
						this.headerParsed = false;
						break;
					}
				}
			}

			this.port.notify();
			// A timeout with too few bytes, or a negative length, yields null; bytes beyond
			// expectedLength are dropped by the copy below.
			if (this.received == null || this.expectedLength < 0
					|| this.expectedLength > this.received.length) {
				return null;
			}
			if (this.expectedLength > this.result.data.length) {
				this.result.data = new byte[this.expectedLength];
			}
			System.arraycopy(this.received, 0, this.result.data, 0,
					this.expectedLength);
			this.result.length = this.expectedLength;
			return this.result;
		}
	}

	@Override
	public final Object call() {
		return this.readResponse();
	}
}
