/*
 * Reassembles length-prefixed frames from the connection's input stream and hands each complete
 * frame to the connection's listener. On each pass, bytes land in receiveBuffer, and when a new
 * frame starts, its length is read from the header. The frame is then delivered whole, held as a
 * partial frame until more bytes arrive, or delivered with the surplus bytes shifted to the buffer
 * front for the next pass. The loop runs until end of stream or an exception.
 */
package cn.com.ralvivan.sdkdefault.transport;

import android_serialport_api.ByteUtil;

import cn.com.ralvivan.sdkdefault.mediator.nfc.SenterLog;

import java.util.Arrays;

/**
 * 数据接收处理类，这里将会出现三种情况 1:数据包长度等于接收的长度； 2:数据包长度大于接收的长度，暂存并继续接收；
 * 3:数据包长度小于接收的长度
 * 
 */
final class ReceiveThread extends Thread {
	
	private SocketConnection connection;

	ReceiveThread(SocketConnection connection) {
		super();
		this.connection = connection;
	}


	@Override
	public final void run() {
		// result true means the next read starts a new frame, so its length field must be parsed.
		boolean result = true;
		byte[] sum = null, aim = null;// sum存放长度域,aim存放拼接的结果
		int len = 0, buffer_size = 0, frame_length = -1, pending = 0;// pending为上次读取中属于下一帧的字节数
		do {
			try {
				// With at least 8 leftover bytes at the buffer front, they are handled without a
				// new read; otherwise new bytes are appended after the leftover ones.
				if (pending >= 8 || -1!= (buffer_size = connection.input.read(connection.receiveBuffer, pending, connection.receiveBuffer.length - pending))) {
					buffer_size = pending >= 8 ? pending : buffer_size + pending;
					pending = 0;
					sum = new byte[4];
					SenterLog.debug("SENTER.DEVICE_LOG", "rcv原始数据***:" + ByteUtil.bytesToHexString(connection.receiveBuffer));

					if (result) {
						// 获得数据包长度，长度域位于第4到7字节
						if (connection.receiveBuffer[0] == 0x02 && connection.receiveBuffer[1] == 0x00) {
							sum[0] = connection.receiveBuffer[4];
							sum[1] = connection.receiveBuffer[5];
							sum[2] = connection.receiveBuffer[6];
							sum[3] = connection.receiveBuffer[7];

							// Example: a length field worth 10 gives 10 + 8 = 18 bytes in all.
							frame_length = ByteUtil.byteToLeBytesInt(sum) + 8;
						}
						// 获得数据包长度，长度域位于第2到5字节
						else {
							sum[0] = connection.receiveBuffer[2];
							sum[1] = connection.receiveBuffer[3];
							sum[2] = connection.receiveBuffer[4];
							sum[3] = connection.receiveBuffer[5];
							frame_length = ByteUtil.byteToLeBytesInt(sum) + 6;
						}
					}
					SenterLog.debug("SENTER.DEVICE_LOG", "rcv原始数据***:" + String.format("frame_length = %d ,buffer_length = %d", frame_length, buffer_size));

					// 包的长度正好为接收的长度
					if (frame_length == buffer_size) {
						// A len of 0 means no partial frame is held, so earlier aim contents are
						// dropped.
						aim = ByteUtil.concatBytes(len == 0 ? null : aim, Arrays.copyOfRange(connection.receiveBuffer, 0, frame_length));
						result = true;
						len = 0;
						if (connection.listener != null) {
							connection.listener.onResult(aim);
						}
					}
					// 包的长度大于接收的长度，那么先暂存已接收的数据
					else if (frame_length > buffer_size) {
						aim = ByteUtil.concatBytes(len == 0 ? null : aim, Arrays.copyOfRange(connection.receiveBuffer, 0, buffer_size));
						result = false;
						len = buffer_size;
						// frame_length now holds the bytes still missing, and result false keeps
						// the next read from being parsed as a header.
						frame_length = frame_length - buffer_size;
					}
					// 包的长度小于接收的长度
					else if (frame_length < buffer_size) {
						aim = ByteUtil.concatBytes(len == 0 ? null : aim, Arrays.copyOfRange(connection.receiveBuffer, 0, frame_length));
						pending = buffer_size - frame_length;
						// Example: frame_length 18 and buffer_size 30 leave 12 bytes, moved to
						// index 0.
						System.arraycopy(connection.receiveBuffer, frame_length, connection.receiveBuffer, 0, pending);
						result = true;
						len = 0;
						if (connection.listener != null) {
							connection.listener.onResult(aim);
						}
					}
				} else {
					// End of stream or any exception stops the thread.
					break;
				}
			} catch (Exception e) {
				SenterLog.debug("SENTER.DEVICE_LOG", "IOException读异常e" + e.toString());
				break;
			}
		} while (true);
	}
}
