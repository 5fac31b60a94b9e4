/*
 * Wraps one Bluetooth RFCOMM link to a device and provides byte and hex helpers for framing.
 * connect() builds a ConnectTask, whose constructor stores a new socket in this channel and whose
 * connectSocket() opens it, fills inputStream and outputStream and posts message 112 or 113 to the
 * handler. write() sends straight through outputStream, while writeWithTimeout() hands the data to
 * a WriteTask on a short-lived executor and waits at most 2000 ms. close() releases the streams
 * and then the socket, so connect must succeed before either write works. ReaderThread uses the
 * static little-endian helpers to decode frame lengths.
 */
package cn.com.ralvivan.sdkdefault.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.sdkdefault.mediator.util.SenterLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BluetoothChannel {
    BluetoothDevice device;
    /**
     * The well-known Serial Port Profile UUID, which ConnectTask uses when it creates a socket
     * from the service record.
     */
    UUID serviceUuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");// 获取UUID
    /**
     * Socket and streams are package-private: ConnectTask assigns them directly, and close() sets
     * each one back to null.
     */
    BluetoothSocket socket = null;/* Socket对象 */
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * Receives ConnectTask's connection result messages (what 112 or 113), with the device name as
     * obj.
     */
    final Handler handler;

    public BluetoothChannel(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    /**
     * Returns connectSocket's result, which is false when no socket could be created or the
     * connect failed; any exception thrown here also gives false.
     */
    public final boolean connect() {
        boolean succeed = true;
        try {
            ConnectTask task = new ConnectTask(this);
            succeed = task.connectSocket();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(ConsantHelper.CARD_LOG, "open err");
            succeed = false;
        }
        return succeed;
    }

    /**
     * Closes input, then output, then socket. Returns true only when a socket was present and
     * every close before it succeeded, so an already closed channel returns false. If a close
     * throws, the resources after it are skipped and their fields stay set.
     */
    public final boolean close() {
        boolean succeed = false;
        SenterLog.log(ConsantHelper.DEVICE_LOG, "d11");
        try {
            if (null != inputStream) {
                inputStream.close();
                inputStream = null;
            }

            if (null != outputStream) {
                outputStream.close();
                outputStream = null;
            }

            if (null != socket) {
                socket.close();
                socket = null;
                succeed = true;
            }
        } catch (Exception e) {
            SenterLog.log(ConsantHelper.DEVICE_LOG, "d12");
            e.printStackTrace();
            succeed = false;
            SenterLog.log(ConsantHelper.CARD_LOG, ("socket close: error" + e.toString()));
        }
        SenterLog.log(ConsantHelper.DEVICE_LOG, "d13");
        return succeed;
    }

    /**
     * Returns 144 when write and flush succeed, and 248 on any exception, including a null
     * outputStream before connect or after close; the initial -1 is never returned.
     */
    public final int write(byte[] data) {
        int r = -1;
        try {
            outputStream.write(data);
            outputStream.flush();
            r = 144;
        } catch (Exception e) {
            r = 248;
        }
        return r;
    }

    public final int writeWithTimeout(byte[] data) {
        int r = 0;
        // A new pool is made for every call and shut down at the end, so no thread outlives the
        // call.
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        Future<Integer> future = executorService.submit(new WriteTask(this, data));
        try {
            // The result of this bounded wait is dropped; it only decides whether r becomes -1 on
            // a timeout, an interruption or a task failure.
            future.get(2000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            r = -1;
            e.printStackTrace();
            SenterLog.log(ConsantHelper.CARD_LOG, ("blue read error InterruptedException"));
        } catch (ExecutionException e) {
            r = -1;
            e.printStackTrace();
            SenterLog.log(ConsantHelper.CARD_LOG, ("blue read error ExecutionException"));
        } catch (TimeoutException e) {
            e.printStackTrace();
            r = -1;
            SenterLog.log(ConsantHelper.CARD_LOG, "blue read error TimeoutException");
        } catch (Exception e) {
            e.printStackTrace();
            r = -1;
            SenterLog.log(ConsantHelper.CARD_LOG, "blue read error Exception");
        }
        try {
            // The future has already completed here, so get() returns at once with WriteTask's own
            // result; if this get throws, r stays 0.
            if (r != -1) {
                r = future.get();
            } else {
                r = -1;
            }
        } catch (InterruptedException e) {
            SenterLog.log(ConsantHelper.CARD_LOG, ("blue future error InterruptedException"));
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
            SenterLog.log(ConsantHelper.CARD_LOG, ("blue future error ExecutionException"));
        } catch (Exception e) {
            e.printStackTrace();
            SenterLog.log(ConsantHelper.CARD_LOG, ("blue future error Exception"));
        }
        // cancel(true) interrupts a write still running after a timeout; on a completed future it
        // has no effect.
        future.cancel(true);
        executorService.shutdown();
        return r;
    }

    public final boolean isConnected() {
        if (socket == null) {
            return false;
        }
        return socket.isConnected();
    }

    /**
     * bytes[0] is the low byte and bytes[1] the high byte, e.g. {0x34, 0x12} gives 0x1234 = 4660.
     * getShort is signed, so values above 0x7FFF come back negative; at least two bytes are
     * required.
     */
    public static int bytesToShort(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes[0]);
        buffer.put(bytes[1]);
        return buffer.getShort(0);
    }

    /**
     * Keeps only the low 16 bits of s, low byte first, e.g. 4660 gives {0x34, 0x12}.
     */
    public static byte[] shortToBytes(int s) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) s);
        return buffer.array();
    }

    public static int bytesToInt(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bytes[0]);
        buffer.put(bytes[1]);
        buffer.put(bytes[2]);
        buffer.put(bytes[3]);
        return buffer.getShort(0);
    }

    /**
     * Four bytes, least significant first, e.g. 1 gives {1, 0, 0, 0}.
     */
    public static byte[] intToBytes(int d) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(d);
        return buffer.array();
    }

    /**
     * Two uppercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0AFF"; null or empty input gives
     * an empty string.
     */
    public static String bytesToHex(byte[] data) {
        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data.length; ++i) {
                int v = data[i] & 0xFF;
                if (v < 0x10) {
                    sb.append("0");
                }
                // Masking with 0xFF stops sign extension, so (byte) 0xFF prints as "ff" rather
                // than "ffffffff"; the v < 0x10 check pads single digits.
                sb.append(Integer.toHexString(0xFF & data[i]));
            }
            return sb.toString().toUpperCase();
        }
        return "";
    }

    /**
     * Same as bytesToHex, but with a space after every byte including the last, e.g. {0x0A, 0xFF}
     * gives "0A FF ".
     */
    public static String bytesToSpacedHex(byte[] data) {
        if (data != null && data.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data.length; ++i) {
                int v = data[i] & 0xFF;
                if (v < 0x10) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(0xFF & data[i]));
                sb.append(" ");
            }
            return sb.toString().toUpperCase();
        }
        return "";
    }

    /**
     * Turns each pair of characters into one byte, high nibble first, e.g. "0AFF" gives {0x0A,
     * (byte) 0xFF}. The length must be even, because on an odd length the last charAt(i + 1)
     * throws.
     */
    public static byte[] hexToBytes(String data) {
        int len = data.length();
        byte[] buffer = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            buffer[i / 2] = (byte) ((Character.digit(data.charAt(i), 16) << 4)
                    + Character.digit(data.charAt(i + 1), 16));
        }
        return buffer;
    }

    /**
     * If one side is null or empty, the other array itself is returned rather than a copy, so two
     * nulls return null. ReaderThread relies on this to start a frame from a null cache. Otherwise
     * a new array holds b1 followed by b2.
     */
    public static byte[] concatBytes(byte[] b1, byte[] b2) {
        if (b1 == null || b1.length <= 0) {
            return b2;
        } else if (b2 == null || b2.length <= 0) {
            return b1;
        }
        byte[] buffer = new byte[b1.length + b2.length];
        for (int i = 0; i < b1.length + b2.length; i++) {
            if (i < b1.length) {
                buffer[i] = b1[i];
            } else {
                buffer[i] = b2[i - b1.length];
            }
        }
        return buffer;
    }
}
