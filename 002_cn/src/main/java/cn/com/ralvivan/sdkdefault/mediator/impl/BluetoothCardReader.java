/*
 * Reads a fixed series of card files over the Bluetooth link and keeps each one in fileCache under
 * its index, so that callers can then fetch the bytes one index at a time. readFiles runs a
 * FileReadTask directly on the calling thread, and waitForFile runs a CacheWaiter the same way, so
 * both calls block their caller. The task sends framed requests through write and prependLength
 * and reads each reply with readResponse. It stops with false at the first write that returns 0xf8
 * or the first no-card reply. IdentityCardProtocol.dumpEnabled chooses between one request per
 * file and a chunked, offset-addressed read with retries.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import static cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol.*;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;
import cn.com.ralvivan.sdkdefault.transport.BluetoothChannel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Reads card files over Bluetooth into this reader's cache. readFiles and waitForFile both lock on the
 * reader instance.
 */
public class BluetoothCardReader extends BluetoothChannel {

    /**
     * Each reader keeps its own files, so creating another reader leaves them cached.
     */
    private volatile Map<Integer, byte[]> fileCache;

    public BluetoothCardReader(BluetoothDevice bluetoothDevice, Handler handler) {
        super(bluetoothDevice, handler);
        // The shown code never clears the map, so entries from an earlier readFiles stay until the
        // same index is stored again.
        fileCache = new HashMap<>();
    }

    /**
     * 读取身份证文件到缓存
     * @return 是否读取成功
     */
    public boolean readFiles() {
        // execute is called in place rather than through an executor. It gives true only after
        // every index in BUFFER_SIZES has been stored.
        return new FileReadTask(this).execute();
    }

    /**
     * 从缓存中取出已读取的文件
     * @param i 文件序号
     * @return 文件数据
     * @throws Exception 文件未读到
     */
    public byte[] waitForFile(int i) throws Exception {
        // The cast is needed because call returns Object. An Exception from call reaches the
        // caller unchanged.
        return (byte[]) new CacheWaiter(this, fileCache, i).call();
    }

    /**
     * The class is static, so it reaches the reader and its private fileCache only through cb.
     * Every return path in execute first calls cb.notify() while it holds cb's monitor.
     */
    static class FileReadTask implements Callable {
        private BluetoothCardReader cb;

        FileReadTask(BluetoothCardReader bt) {
            this.cb = bt;
        }

        /**
         * 按文件序号逐个读取文件并存入缓存
         * @return 是否读取成功
         */
        public Boolean execute() {
            // The whole read runs inside the reader's monitor, so a second readFiles or a
            // waitForFile on another thread waits until this one returns.
            synchronized (cb) {
                if (IdentityCardProtocol.dumpEnabled) {
                    // fileCount comes from BUFFER_SIZES, and the same i indexes READ_CARD_COMMANDS
                    // and READ_CARD_PREFIXES, so both need at least that many entries.
                    int fileCount = IdentityCardProtocol.BUFFER_SIZES.length;
                    for (int i = 0; i < fileCount; i++) {
                        SenterLog.error("SENTER.DEVICE_LOG", "请求文件hb:" + String.format("%d", i) + "---"
                                + ByteUtils.bytesToHexString(IdentityCardProtocol.READ_CARD_PREFIXES[i]));
                        // Files already stored for lower indices stay in the cache when a later
                        // one fails.
                        if (cb.write(prependLength(READ_CARD_COMMANDS[i])) == 0xf8) {
                            cb.notify();
                            return Boolean.valueOf(false);
                        }
                        final byte[] response = readResponse(cb);
                        if (isNoCardResponse(response)) {
                            cb.notify();
                            return Boolean.valueOf(false);
                        }

                        int l2 = BUFFER_SIZES[i];

                        // copyOfRange takes BUFFER_SIZES[i] bytes after the 2-byte header and pads
                        // a short response with zeros. For example, a 10-byte response for a
                        // 20-byte file yields its bytes 2 to 9 followed by 12 zeros. A response
                        // under 2 bytes throws.
                        cb.fileCache.put(Integer.valueOf(i), Arrays.copyOfRange(response, 2, l2 + 2));
                        SenterLog.error("SENTER.DEVICE_LOG",
                                "整合文件:" + ByteUtils.bytesToHexString(Arrays
                                        .copyOfRange(response, 2, l2 + 2)) + String.format("%d", Integer.valueOf(response.length)));
                    }
                    SenterLog.error("SENTER.DEVICE_LOG", "ok");
                    cb.notify();
                    return Boolean.valueOf(true);
                } else {
                    int fileCount = IdentityCardProtocol.BUFFER_SIZES.length;
                    byte[] card_info_temp = null;
                    // read_cmd is the CMD_SELECT_CARD array itself, not a copy, so the offset and
                    // length bytes written below change that shared array and stay in it after
                    // this call.
                    byte[] read_cmd = CMD_SELECT_CARD;
                    for (int i = 0; i < fileCount; i++) {
                        SenterLog.error("SENTER.DEVICE_LOG",
                                "请求文件:" + String.format("%d", i) + "---"
                                        + ByteUtils.bytesToHexString(IdentityCardProtocol.READ_CARD_PREFIXES[i]));
                        // In this mode the prefix request's reply is checked only for no card and
                        // is otherwise discarded.
                        if (cb.write(prependLength(READ_CARD_PREFIXES[i])) == 0xf8) {
                            cb.notify();
                            return Boolean.valueOf(false);
                        }
                        if (isNoCardResponse(readResponse(cb))) {
                            cb.notify();
                            return Boolean.valueOf(false);
                        }
                        int k1 = IdentityCardProtocol.BUFFER_SIZES[i];
                        // Each file gets a new buffer, which is filled chunk by chunk and stored
                        // only once the whole file has arrived.
                        card_info_temp = new byte[k1];
                        SenterLog.error("SENTER.DEVICE_LOG", "文件长度:" + k1);
                        int times = 0;//重试次数
                        int j_len = 0;//本次读取长度
                        byte[] nfred = null;
                        int k = 0;
                        // start is where the next accepted chunk lands. k runs one chunk ahead of
                        // it while a request is in flight.
                        int start = 0;
                        while (k < k1) {
                            SenterLog.error("SENTER.NFC_CARD_LOG",
                                    String.format("重试读身份证开始") + String.format("%d", start));
                            final byte[] offset = ByteUtils.shortToBytes(k);
                            // Bytes 2 and 3 carry the offset k, taking the two bytes from
                            // shortToBytes in swapped order.
                            read_cmd[2] = offset[1];
                            read_cmd[3] = offset[0];
                            // readLength is the chunk step. With 250 the length byte is (byte)-6,
                            // which is 0xFA = 250. Any other value sends 80 while j_len still
                            // equals readLength. A 1024-byte file at 250 is read at offsets 0, 250,
                            // 500, 750 and 1000, with a 24-byte last chunk.
                            if (k + IdentityCardProtocol.readLength > k1) {
                                j_len = k1 - k;
                                read_cmd[4] = (byte) (k1 - k);
                                k = k1;
                            } else {
                                if (IdentityCardProtocol.readLength == 250) {
                                    read_cmd[4] = (byte) -6;
                                } else {
                                    read_cmd[4] = (byte) 80;
                                }
                                k += IdentityCardProtocol.readLength;
                                j_len = IdentityCardProtocol.readLength;
                            }
                            SenterLog.error("SENTER.DEVICE_LOG", "请求:" + ByteUtils.bytesToHexString(read_cmd));
                            if (cb.write(prependLength(read_cmd)) == 0xf8) {
                                cb.notify();
                                SenterLog.error("SENTER.DEVICE_LOG", "c");
                                return Boolean.valueOf(false);
                            }
                            nfred = readResponse(cb);
                            if (isNoCardResponse(nfred)) {
                                SenterLog.error("SENTER.DEVICE_LOG", "d");
                                cb.notify();
                                return Boolean.valueOf(false);
                            }
                            nfred = trimToLength(nfred);
                            SenterLog.error("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.bytesToHexString(nfred));
                            // A reply shorter than j_len is not copied and the same chunk is
                            // requested again. times counts across all chunks of one file, and the
                            // fourth short reply fails the read.
                            if (IdentityCardProtocol.parseLength(nfred) < j_len) {
                                if (times <= 2) {
                                    SenterLog.error("SENTER.NFC_CARD_LOG",
                                            String.format("重试读身份证") + String.format("%d", times));
                                    times++;
                                    // Winding k back to start undoes the advance made above, so
                                    // the next pass rebuilds the same offset and length.
                                    k = start;
                                    continue;
                                } else {
                                    cb.notify();
                                    SenterLog.error("SENTER.DEVICE_LOG", "retun >2");
                                    return Boolean.valueOf(false);
                                }
                            }
                            SenterLog.error("SENTER.NFC_CARD_LOG",
                                    String.format("start = %d,j_len = %d", start, j_len));
                            // Copies j_len bytes after the 2-byte header. start is the write
                            // position in card_info_temp and is capped at k1.
                            System.arraycopy(nfred, 2, card_info_temp, start, j_len);
                            if ((start + IdentityCardProtocol.readLength) > k1) {
                                start = k1;
                            } else {
                                start += IdentityCardProtocol.readLength;
                            }
                            // k equals k1 only once the last chunk has been accepted, because a
                            // short reply resets k to start first.
                            if (k == k1) {
                                cb.fileCache.put(Integer.valueOf(i), card_info_temp);
                                SenterLog.error("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils.bytesToHexString(card_info_temp) + String
                                        .format("%d", card_info_temp.length));
                            }
                        }
                    }
                    SenterLog.error("SENTER.DEVICE_LOG", "ok");
                    cb.notify();
                    return Boolean.valueOf(true);
                }
            }
        }

        /**
         * The task can also run as a Callable, returning the same Boolean as execute.
         */
        @Override
        public Object call() {
            return this.execute();
        }
    }

    /**
     * count lives in the instance, so each waitForFile builds a fresh waiter that starts from
     * zero.
     */
    public class CacheWaiter implements Callable<Object> {
        private Map<Integer, byte[]> cache;
        private int fileId;
        private BluetoothCardReader cb;
        int count = 0;

        CacheWaiter(BluetoothCardReader bt, Map<Integer, byte[]> cache, int fileId) {
            this.cache = cache;
            this.fileId = fileId;
            this.cb = bt;
        }

        /**
         * The method returns as soon as the entry exists with at least 2 bytes. After four 12 ms
         * sleeps it stops polling: a null entry throws, while a present entry shorter than 2 bytes
         * is still returned. An interrupted sleep is logged and costs no attempt, because count
         * grows only after a full sleep.
         */
        @Override
        public Object call() throws Exception {
            synchronized (cb) {
                // 循环等待读取文件，如果时间超过12*4=48ms还没有读到，则抛出异常
                while (cache.get(this.fileId) == null || cache.get(this.fileId).length < 2) {
                    try {
                        Thread.sleep(12L);
                        this.count++;
                        if (count < 4) {
                            continue;
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        SenterLog.error("SENTER.NFC_CARD_LOG", "Interrupted!");
                    }

                }
                if (cache.get(this.fileId) == null) {
                    throw new Exception("NFC卡读取失败!");
                }
            }
            // This final get runs after the monitor has been released.
            return this.cache.get(this.fileId);
        }
    }
}
