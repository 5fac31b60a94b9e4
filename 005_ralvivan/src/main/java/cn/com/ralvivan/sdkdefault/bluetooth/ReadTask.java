/*
 * Does one blocking read from the owner's input stream into the caller's buffer for
 * BluetoothConnection.read, which waits on it with a timeout. It returns the byte count, or -1 at
 * end of stream or when there is no socket. An IOException reaches the caller through its Future.
 */
package cn.com.ralvivan.sdkdefault.bluetooth;

import static cn.com.ralvivan.helper.ConsantHelper.CARD_LOG;

import cn.com.ralvivan.sdkdefault.mediator.callback.DeviceLog;

import java.io.IOException;
import java.util.concurrent.Callable;

final class ReadTask implements Callable{
	
	private BluetoothConnection owner = null;
	private final byte[] buffer;
	
	ReadTask(BluetoothConnection owner, byte[] buf){
		this.owner = owner;
		this.buffer = buf;	
		
	}
	
	@Override
	public Object call() throws IOException {
		int count = -1;
		if (this.owner.socket != null) {
			count = this.owner.inputStream.read(this.buffer, 0, this.buffer.length);
		}else {
			DeviceLog.log(CARD_LOG, "blue read error -1");
			count = -1;
		}
		return count;
	}

}
