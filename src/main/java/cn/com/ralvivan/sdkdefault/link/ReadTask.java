/*
 * Reads once from the transport's input stream into the given buffer for BluetoothTransport.read
 * and returns the byte count, or -1 when there is no socket; an IOException propagates to the
 * future.
 */
package cn.com.ralvivan.sdkdefault.link;

import cn.com.ralvivan.sdkdefault.mediator.nfc.SenterLog;

import java.io.IOException;
import java.util.concurrent.Callable;

final class ReadTask implements Callable<Integer> {
    private byte[] buffer;
    private BluetoothTransport transport;

    ReadTask(BluetoothTransport transport, byte[] buffer) {
        this.transport = transport;
        this.buffer = buffer;
    }

    @Override
    public final Integer call() throws IOException {
        if (this.transport.socket != null) {
            return this.transport.inputStream.read(this.buffer, 0, this.buffer.length);
        }
        SenterLog.error("SENTER.NFC_CARD_LOG", "blue read error -1");
        return -1;
    }
}
