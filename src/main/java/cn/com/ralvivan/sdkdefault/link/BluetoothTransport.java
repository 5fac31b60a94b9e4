/*
 * Carries bytes over a Bluetooth RFCOMM socket. connect lets a ConnectTask create and connect the
 * socket and fill both streams. write sends a buffer, and read fetches one chunk through a
 * ReadTask, waiting at most 2000 ms. A read still running after a timeout is handed on to the next
 * read, and close releases the streams and the socket.
 */
package cn.com.ralvivan.sdkdefault.link;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.mediator.nfc.SenterLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothTransport {
    final Handler handler;
    BluetoothDevice device;
    /**
     * The standard Serial Port Profile UUID, which ConnectTask uses for the service-record socket
     * calls.
     */
    UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    BluetoothSocket socket = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * These two go together: pendingBuffer is the array the pending task writes into, and read
     * reuses it in place of a new one.
     */
    private Future<Integer> pendingRead = null;
    private byte[] pendingBuffer = null;

    public BluetoothTransport(BluetoothDevice device, Handler mHandler) {
        this.device = device;
        this.handler = mHandler;
    }

    public final boolean connect() {
        try {
            // Building the ConnectTask creates the socket here, on the calling thread; only the
            // blocking connect runs on the new thread.
            FutureTask<Boolean> l_connecttFutureTask = new FutureTask<Boolean>(new ConnectTask(this));
            new Thread(l_connecttFutureTask).start();
            // Blocks with no time limit until the connect attempt ends; an IOException from it
            // arrives as an ExecutionException and yields false.
            return l_connecttFutureTask.get().booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
            SenterLog.error("SENTER.NFC_CARD_LOG", "open err");
        }
        return false;
    }

    public final boolean close() {
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
                SenterLog.error("SENTER.DEVICE_LOG", "mInputStream.close");
            }
            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
                SenterLog.error("SENTER.DEVICE_LOG", "mOutputStream.close");
            }
            if (this.socket != null) {
                this.socket.close();
                this.socket = null;
                // Dropping the pending read makes the next read start a new ReadTask on whatever
                // socket exists then.
                this.pendingRead = null;
                SenterLog.error("SENTER.DEVICE_LOG", "mSocket.close");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SenterLog.error("SENTER.NFC_CARD_LOG", "socket close: error" + e.toString());
        }
        return false;
    }

    public final int write(byte[] sendBuffer) {
        // 248 is returned for any failure, including a null stream before connect, since the
        // NullPointerException is caught; 144 is returned once the bytes are written and flushed.
        int i = 248;
        try {
            this.outputStream.write(sendBuffer);
            this.outputStream.flush();
            i = 144;
            SenterLog.warn("SENTER.NFC_CARD_LOG", "blue btwrite ok");
        } catch (Exception e) {
            i = 248;
            SenterLog.warn("SENTER.NFC_CARD_LOG", "blue btwrite error IOException");
        }
        return i;
    }

    /**
     * 在后台线程中读取数据，等待最多2000毫秒
     *
     * @return 读取的字节数，失败或超时返回 -1
     */
    public final synchronized int read(byte[] readBuffer) {
        int i = 0;
        ExecutorService mExecutorService = Executors.newFixedThreadPool(2);
        // Example: a call with a 64-byte readBuffer times out, so its buffer and future are kept;
        // the next call reuses both and, if the task then yields 40 bytes, copies those 40.
        byte[] buffer = this.pendingRead != null ? this.pendingBuffer : new byte[readBuffer.length];
        Future<Integer> mFuture = this.pendingRead != null ? this.pendingRead : mExecutorService.submit(new ReadTask(this, buffer));
        try {
            mFuture.get(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            i = -1;
            e.printStackTrace();
            SenterLog.error("SENTER.NFC_CARD_LOG", "blue read error InterruptedException");
        } catch (ExecutionException e) {
            i = -1;
            e.printStackTrace();
            SenterLog.error("SENTER.NFC_CARD_LOG", "blue read error ExecutionException");
        } catch (TimeoutException e) {
            e.printStackTrace();
            i = -1;
            SenterLog.error("SENTER.NFC_CARD_LOG", "blue read error TimeoutException");
        } catch (Exception e) {
            e.printStackTrace();
            i = -1;
            SenterLog.error("SENTER.NFC_CARD_LOG", "blue read error Exception");
        }

        if (i != -1) {
            try {
                // The future is already done here, so this returns at once with the
                // InputStream.read count, which can be -1 at end of stream.
                i = mFuture.get().intValue();
            } catch (InterruptedException e) {
                SenterLog.error("SENTER.NFC_CARD_LOG", "blue future error InterruptedException");
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
                SenterLog.error("SENTER.NFC_CARD_LOG", "blue future error ExecutionException");
            } catch (Exception e) {
                e.printStackTrace();
                SenterLog.error("SENTER.NFC_CARD_LOG", "blue future error Exception");
            }
        } else {
            i = -1;
        }
        if (i > 0) {
            // Clamped so that a kept buffer larger than this call's readBuffer cannot overrun it;
            // a result of zero or -1 copies nothing.
            i = Math.min(i, readBuffer.length);
            System.arraycopy(buffer, 0, readBuffer, 0, i);
        }
        // A read still running after a timeout is kept and awaited by the next call, so the
        // bytes it takes are not lost.
        this.pendingRead = mFuture.isDone() ? null : mFuture;
        this.pendingBuffer = buffer;
        // shutdown refuses new tasks but lets a running ReadTask finish writing into
        // pendingBuffer.
        mExecutorService.shutdown();
        return i;
    }
}
