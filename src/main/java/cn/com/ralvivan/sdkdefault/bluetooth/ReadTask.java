/*
 * Performs one blocking read from a BluetoothConnection's input stream into a caller-owned buffer,
 * for BluetoothConnection.read to run under its two-second limit. It returns the byte count, or -1
 * when the socket is not connected or the stream has ended.
 */
package cn.com.ralvivan.sdkdefault.bluetooth;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.sdkdefault.mediator.impl.SenterLog;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * 读蓝牙设备任务
 */
final class ReadTask implements Callable<Integer> {

	private BluetoothConnection connection;
	private final byte[] buffer;

	ReadTask(BluetoothConnection connection, byte[] buf) {
		this.connection = connection;
		this.buffer = buf;
	}

	@Override
	public final Integer call() throws IOException {
		int b = -1;
		if (this.connection.isConnected()) {
			b = connection.inputStream.read(this.buffer, 0, this.buffer.length);

		} else {
			SenterLog.error(ConsantHelper.CARD_LOG, "blue read error -1");
			b = -1;
		}
		return Integer.valueOf(b);
	}
}
