/*
 * Extends an NFC-B reader with blocking helpers: connectAndRead runs IdCardReadTask and readBlock
 * runs ReadWaiter over sharedCache, each on a new thread whose result the caller waits for.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import cn.com.ralvivan.sdkdefault.link.NfcBCardReader;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class CardReader extends NfcBCardReader {
    /**
     * Made by each constructor for this reader, and cleared together with cache by clearCache().
     */
    volatile HashMap sharedCache;
    private volatile HashMap cache = new HashMap();

    public CardReader() {
        sharedCache = new HashMap();
    }

    public final void clearCache() {
        SenterLog.error("SENTER.STAGE_LOG", "clean");
        this.cache.clear();
        sharedCache.clear();
        SenterLog.error("SENTER.STAGE_LOG", "clean ok");
    }

    public final boolean connectAndRead() throws InterruptedException, ExecutionException {
        Callable c = new IdCardReadTask(this);
        FutureTask task = new FutureTask(c);
        new Thread(task).start();
        // get() blocks until the task finishes; an exception thrown in the task arrives as
        // ExecutionException, and a null result would fail on unboxing.
        return (Boolean) task.get();
    }

    /**
     * Synchronized on this reader, the same monitor ReadWaiter holds while polling, so a card
     * exchange waits for any polling to end; a null reply is returned as the failure value.
     */
    public final synchronized byte[] transceive2(byte[] APDU) {
        byte[] sw = transceive(APDU);
        if (sw != null) {
            SenterLog.error("SENTER.DEVICE_LOG", "卡返回正常");
        } else {
            SenterLog.error("SENTER.DEVICE_LOG", "卡返回失败");
            CardState cardState = CardState.CARD_LOST;
        }
        return sw;
    }

    public final byte[] readBlock(int index) throws InterruptedException, ExecutionException {
        Callable callable = new ReadWaiter(this, this, sharedCache, index);
        FutureTask task = new FutureTask(callable);
        new Thread(task).start();
        return (byte[]) task.get();
    }
}
