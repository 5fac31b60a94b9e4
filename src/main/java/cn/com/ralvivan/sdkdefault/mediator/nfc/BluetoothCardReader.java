/*
 * Reads identity-card files over Bluetooth into a static map keyed by file index and returns them
 * by index. readCard runs on the calling thread and must fill the map before transceive asks for
 * an entry.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.link.BluetoothTransport;

import java.util.HashMap;
import java.util.Map;

public final class BluetoothCardReader extends BluetoothTransport {
    /**
     * Each constructor replaces this static map, dropping files read through earlier instances.
     */
    static volatile Map results;

    public BluetoothCardReader(BluetoothDevice bluetoothDevice, Handler handler) {
        super(bluetoothDevice, handler);
        results = new HashMap();
    }

    public final boolean readCard() {
        FileReadTask task = new FileReadTask(this);
        boolean result = task.readFiles();
        return result;
    }

    public final byte[] transceive(int index) {
        ResponseWaiter callable = new ResponseWaiter(this, this, results, index);
        return (byte[])callable.call();
    }
}
