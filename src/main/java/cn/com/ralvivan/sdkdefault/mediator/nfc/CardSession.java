/*
 * A USB card transport that owns the file cache, which CardLoadTask fills and CardDataWaiter
 * reads; readFile throws for any file that initCard has not cached.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.link.UsbCardTransport;

import java.util.HashMap;
import java.util.Map;

public final class CardSession extends UsbCardTransport {
    /**
     * Each session keeps its own files, so a new session leaves an earlier one's files cached.
     */
    volatile Map fileCache = null;

    public CardSession(UsbManager manager, UsbDevice device) {
        super(manager, device);
        fileCache = new HashMap();
    }

    public final boolean initCard() {
        boolean booleanValue;
        // Runs the load on the calling thread and blocks until it finishes or fails.
        booleanValue = ((Boolean) new CardLoadTask(this).loadFiles()).booleanValue();
        return booleanValue;
    }

    public final byte[] readFile(int fileIndex) {
        byte[] bKiDReadIdcardReadData;
        // Each call builds a new waiter, so its retry count starts at zero.
        bKiDReadIdcardReadData = (byte[]) new CardDataWaiter(this, this, fileCache, fileIndex).call();
        return bKiDReadIdcardReadData;
    }
}
