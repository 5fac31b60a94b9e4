/*
 * Waits for the file at one index in the static map that FileReadTask fills, holding the
 * BluetoothCardReader's monitor so it cannot overlap a read in progress. Entries shorter than two
 * bytes count as not ready; after four 12 ms sleeps it stops, throwing only if the entry is
 * absent.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import java.util.Map;
import java.util.concurrent.Callable;

public final class ResponseWaiter implements Callable {
    private int retryCount = 0;
    private BluetoothCardReader reader;
    private Map results;
    private int index;

    ResponseWaiter(BluetoothCardReader reader, BluetoothCardReader bluetoothCardReader, Map results, int index) {
        this.results = results;
        this.index = index;
        this.reader = bluetoothCardReader;
    }

    @Override
    public final Object call() {
        try {
            synchronized (this.reader) {
                while (this.results.get(this.index) == null || ((byte[])this.results.get(this.index)).length < 2) {
                    try {
                        Thread.sleep(12);
                        this.retryCount = this.retryCount + 1;
                        if (this.retryCount >= 4) {
                            break;
                        }
                    }
                    catch (InterruptedException e) {
                        // An interrupted sleep skips the counter increment, so interrupts do not
                        // count toward the four tries and the wait continues.
                        SenterLog.error("SENTER.NFC_CARD_LOG", "Interrupted!");
                    }
                }
                if (this.results.get(this.index) == null) {
                    throw new Exception("NFC卡读取失败!");
                }
            }
            return this.results.get(this.index);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged, since callers invoke call() directly without a throws clause.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
