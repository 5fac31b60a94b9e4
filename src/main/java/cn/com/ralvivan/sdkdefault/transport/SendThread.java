/*
 * Writes one byte array to a SocketConnection's output stream on its own thread. It reports
 * failure through the connection's sendFailed flag, which SocketConnection.send reads after
 * joining this thread.
 */
package cn.com.ralvivan.sdkdefault.transport;

import android_serialport_api.ByteUtil;

import cn.com.ralvivan.sdkdefault.mediator.nfc.SenterLog;

import java.io.IOException;

/**
 * 数据发送类
 *
 */
final class SendThread extends Thread {
	private byte[] data;//要发送的数据
	private SocketConnection connection;// 连接实例
	SendThread(SocketConnection connection, byte[] data) {
		super();
		this.connection = connection;
		this.data = data;
	}
	
	@Override
	public final void run() {
		try {
			SenterLog.debug("SENTER.DEVICE_LOG", "发送:" + ByteUtil.bytesToHexString(data));
			// Sends only when there is data and the socket is connected. Otherwise, if an output
			// stream still exists, two 0xFF bytes go out instead and the send counts as failed.
			if (data != null && (connection.output != null && connection.isConnected())) {
				connection.output.write(data);
				connection.output.flush();
			} else {
				if (connection.output != null) {
					SenterLog.debug("SENTER.DEVICE_LOG", "强制发送出错数据!");
					byte[] err = { (byte) 0xFF, (byte) 0xFF };
					connection.output.write(err);
					connection.output.flush();
					connection.sendFailed = true;
				}
			}
		} catch (IOException e) {
			SenterLog.debug("SENTER.DEVICE_LOG", "写异常e" + e);
			connection.sendFailed = true;
		}
	}
}
