/*
 * Reads the holder's input stream in a loop, splits the bytes into frames and passes each complete
 * frame to the holder's listener. At the start of a frame the length comes from its header: frames
 * beginning 0x01 0x20 keep it in bytes 2 to 5 with 6 header bytes added, and others keep it in
 * bytes 4 to 7 with 8 added. Bytes gather in cache across reads until that count is reached, and
 * any surplus is moved to the start of holder.buffer for the next pass. The thread ends when read
 * returns -1 or throws.
 */
package cn.com.ralvivan.sdkdefault.bluetooth;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.sdkdefault.mediator.util.SenterLog;

import java.util.Arrays;

final class ReaderThread extends Thread {
    private StreamHolder holder;

    ReaderThread(StreamHolder holder) {
        super();
        this.holder = holder;
    }

    @Override
    public void run() {
        byte[] cache = null;
        boolean noRealData = true;
        int dataLength = -1;
        int readBytes = 0;// 单次输入大小
        int pending = 0;// bytes of the next frame kept at the start of the buffer
        try {
            // The read is skipped while at least 8 leftover bytes are pending, so a frame already
            // in the buffer is parsed without waiting for input. Fewer pending bytes stay in place
            // and the new data is appended after them.
            while (pending >= 8 || -1 != (readBytes = holder.inputStream.read(holder.buffer, pending,
                    holder.buffer.length - pending))) {
                // readBytes now counts every valid byte at the start of the buffer, e.g. 3 pending
                // plus 10 read gives 13.
                readBytes = pending >= 8 ? pending : readBytes + pending;
                pending = 0;
                byte[] longBuffer = new byte[4];
                // The header is parsed only at a frame start; inside a frame, dataLength holds the
                // number of bytes still missing.
                if (noRealData) {
                    if (holder.buffer[0] == 1
                            && holder.buffer[1] == 32) {
                        // model(0x01) answercode(0x20)
                        longBuffer[0] = holder.buffer[2];
                        longBuffer[1] = holder.buffer[3];
                        longBuffer[2] = holder.buffer[4];
                        longBuffer[3] = holder.buffer[5];
                        // Adding the 6 header bytes makes dataLength cover the whole frame, e.g. a
                        // length field of 10 gives 16.
                        dataLength = BluetoothChannel.bytesToInt(longBuffer) + 6;
                    } else {
                        // 长度字段位于第4~7字节
                        longBuffer[0] = holder.buffer[4];
                        longBuffer[1] = holder.buffer[5];
                        longBuffer[2] = holder.buffer[6];
                        longBuffer[3] = holder.buffer[7];
                        dataLength = BluetoothChannel.bytesToInt(longBuffer) + 8;
                    }
                }
                // For example, dataLength 16 and readBytes 16: the frame is delivered whole and
                // cache is cleared for the next one.
                if (dataLength == readBytes) {// 1、一次将数据读取完
                    cache = BluetoothChannel.concatBytes(cache, Arrays.copyOfRange(holder.buffer, 0, dataLength));
                    noRealData = true;
                    if (holder.listener != null) {
                        holder.listener.onDataReceived(cache);
                    }
                    cache = null;
                } else if (dataLength > readBytes) {// 2、数据分几次读取到缓冲区：
                    cache = BluetoothChannel.concatBytes(cache,
                            Arrays.copyOfRange(holder.buffer, 0, readBytes));
                    noRealData = false;
                    dataLength = dataLength - readBytes;
                } else if (dataLength < readBytes) {// 3、读取到的数据多于预期长度
                    cache = BluetoothChannel.concatBytes(cache,
                            Arrays.copyOfRange(holder.buffer, 0, dataLength));
                    noRealData = true;
                    if (holder.listener != null) {
                        holder.listener.onDataReceived(cache);
                    }
                    cache = null;
                    pending = readBytes - dataLength;
                    System.arraycopy(holder.buffer, dataLength, holder.buffer, 0, pending);
                }
            }
        } catch (Exception e) {
            // Only a reset connection is reported to the listener, as the three bytes FF FF FF.
            // Other exceptions are only logged, and in every case the thread ends.
            String exception = e.toString();
            if (exception.indexOf("Connection reset by peer") >= 0) {
                // 标识蓝牙设备拔出
                byte[] outbyte = new byte[3];
                outbyte[0] = (byte) 0xFF;
                outbyte[1] = (byte) 0xFF;
                outbyte[2] = (byte) 0xFF;
                if (null != holder.listener) {
                    holder.listener.onDataReceived(outbyte);
                }
            }
            SenterLog.log(ConsantHelper.DEVICE_LOG, "IOException读异常e" + e.toString());
        }
    }
}
