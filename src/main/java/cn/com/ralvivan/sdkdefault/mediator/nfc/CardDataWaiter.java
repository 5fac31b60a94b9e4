/*
 * Polls the session's file cache for one card file while holding the session's monitor, then
 * returns the bytes or throws a checked exception. It sleeps in 12 ms steps and gives up after
 * four of them, so a file still missing after about 48 ms raises the exception.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import java.util.Map;
import java.util.concurrent.Callable;

public final class CardDataWaiter implements Callable {
    private Map cache;
    private int index;
    private CardSession session;
    private int retries;

    CardDataWaiter(CardSession owner, CardSession session, Map cache, int index) {
        this.retries = 0;
        this.cache = cache;
        this.index = index;
        this.session = session;
    }

    @Override
    public final Object call() {
        synchronized (this.session) {
            // An entry shorter than 2 bytes counts as not ready, but once the retries run out it
            // is still returned, because only null throws.
            while (this.cache.get(this.index) == null || ((byte[]) this.cache.get(this.index)).length < 2) {
                try {
                    Thread.sleep(12);
                    this.retries++;
                    if (this.retries >= 4) {
                        break;
                    }
                } catch (InterruptedException e) {
                    SenterLog.error("SENTER.NFC_CARD_LOG", "Interrupted!");
                }
            }
            if (this.cache.get(this.index) == null) {
                throw sneakyThrow(new Exception("NFC卡读取失败!"));
            }
        }
        return this.cache.get(this.index);
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
