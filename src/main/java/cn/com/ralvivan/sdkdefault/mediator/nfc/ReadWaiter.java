/*
 * Polls a shared map for the entry at one index while holding the CardReader's monitor and returns
 * it. Entries shorter than two bytes count as not ready; after two 12 ms sleeps the loop stops,
 * and the call throws only if the entry is still absent, so a short entry can still be returned.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import java.util.Map;
import java.util.concurrent.Callable;

final class ReadWaiter implements Callable {
    private int retryCount = 0;
    private CardReader reader;
    private Map results;
    private int index;

    ReadWaiter(CardReader cardReader, CardReader cardReader2, Map results, int index) {
        this.results = results;
        this.index = index;
        this.reader = cardReader2;
    }

    @Override
    public final Object call() throws Exception {
        synchronized (this.reader) {
            while (this.results.get(this.index) == null || ((byte[])this.results.get(this.index)).length < 2) {
                try {
                    SenterLog.error("SENTER.NFC_CARD_LOG", new StringBuilder("没拿到数据 等待12ms 次数").append(String.valueOf(this.index)).toString());
                    Thread.sleep(12);
                    this.retryCount = this.retryCount + 1;
                    if (this.retryCount >= 2) {
                        SenterLog.error("SENTER.NFC_CARD_LOG", new StringBuilder("没拿到数据  超2次退出").append(String.valueOf(this.index)).toString());
                        break;
                    }
                }
                catch (InterruptedException e) {
                    // An interrupt aborts the wait with a generic exception, which the FutureTask
                    // in readBlock reports as ExecutionException.
                    SenterLog.error("SENTER.NFC_CARD_LOG", "Interrupted!");
                    throw new Exception("NFC卡读取失败!");
                }
            }
            if (this.results.get(this.index) == null) {
                throw new Exception("NFC卡读取失败!");
            }
        }
        return results.get(index);
    }
}
