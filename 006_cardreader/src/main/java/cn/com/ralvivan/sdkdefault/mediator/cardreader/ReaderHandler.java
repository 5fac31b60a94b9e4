/*
 * Android Handler whose messages are delivered on the thread of the Looper given at construction.
 */
package cn.com.ralvivan.sdkdefault.mediator.cardreader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ReaderHandler extends Handler {

    ReaderHandler(SerialCardReader loop, Looper looper) {
        // Binding to this looper makes handleMessage run on its thread rather than the sender's.
        super(looper);
    }

    public void handleMessage(Message msg) {
        int what = msg.what;
    }

}
