/*
 * Reads every card file over a USB transport into a per-reader cache and serves the files by
 * index. readAll runs UsbReadFilesTask on the caller's thread, which, depending on
 * IdentityCardProtocol.id_F, reads each file in chunks of readLength bytes or with one command.
 * Every command is wrapped with addbyte, and the two leading reply bytes are dropped before data
 * is stored. getFile polls that cache through UsbWaitForDataTask and never reads the card itself.
 * Both tasks lock the reader, so a getFile call waits for a read in progress.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.transport.UsbTransport;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class UsbCardReader extends UsbTransport {
    /**
     * Each reader keeps its own files, so constructing another reader leaves them reachable.
     */
    private volatile Map<Integer, byte[]> cache;

    public UsbCardReader(UsbManager manager, UsbDevice device) {
        super(manager, device);
        cache = new HashMap<>();
    }

    /**
     * Returns false when a chunked file collects four failed reads or a single-command file gets
     * no reply; files stored before that stay in cache.
     */
    public boolean readAll() {
        return (new UsbReadFilesTask(this)).readFiles();
    }

    /**
     * Polls cache for about 48 ms on the calling thread and throws if file index is still absent.
     */
    public byte[] getFile(int index) throws Exception {
        byte[] result = null;
        UsbWaitForDataTask task = new UsbWaitForDataTask(this, cache, index);
        result = (byte[]) task.call();
        return result;
    }

    static class UsbReadFilesTask implements Callable {
        private UsbCardReader reader;

        UsbReadFilesTask(UsbCardReader cardReader) {
            reader = cardReader;
        }

        @Override
        public Object call() {
            return readFiles();
        }

        public Boolean readFiles() {

            int count = 0;
            byte[] buffer = null;
            int fileCount = 0;/* 读二代证文件 */
            int readLength = 0;
            int j = 0;
            byte[] ret2 = null;
            // The lock is held for the whole pass, so getFile calls wait until it ends.
            synchronized (reader) {
                // id_F switches from chunked reads to a single command per file.
                if (!IdentityCardProtocol.id_F) {
                    fileCount = IdentityCardProtocol.FILE_LENGTHS.length;
                    count = 0;
                    // readLength is used as the chunk length in bytes. Byte 4 matches a full chunk
                    // only for 250 (0xFA) and 80 (0x50).
                    readLength = IdentityCardProtocol.readLength;
                    // This is the protocol's own array, not a copy; bytes 2 to 4 are rewritten in
                    // place for each chunk.
                    byte[] CMD_SELECT = IdentityCardProtocol.READ_BINARY_CMD;
                    for (int i = 0; i < fileCount; i++) {
                        SenterLog.error("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + ByteUtils.bytesToHexString(IdentityCardProtocol.SELECT_FILE_PREFIXES[i]));
                        // The select reply is only logged, not checked.
                        byte[] ret = reader.transceive(IdentityCardProtocol.addbyte(IdentityCardProtocol.SELECT_FILE_PREFIXES[i]));
                        SenterLog.error("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + ByteUtils.bytesToHexString(ret));
                        SenterLog.error("SENTER.DEVICE_LOG", "返回:" + ByteUtils.bytesToHexString(ret));
                        int fileSize = IdentityCardProtocol.FILE_LENGTHS[i];
                        buffer = new byte[fileSize];
                        SenterLog.error("SENTER.DEVICE_LOG", "文件长度:" + fileSize);
                        int start = 0;
                        // total counts failed chunk reads for the whole file and resets only for
                        // the next file.
                        int total = 0;
                        int start2 = 0;
                        int j_len2;
                        for (j = 0, j_len2 = 0; j < fileSize; ) {
                            SenterLog.error("SENTER.NFC_CARD_LOG", String.format("重试读身份证开始") + String.format("%d", start));
                            int offset = 0;
                            // Bytes 2 and 3 get the chunk offset j from shortToBytes, in reverse
                            // index order.
                            byte data[] = ByteUtils.shortToBytes(j);
                            CMD_SELECT[2] = data[1];
                            CMD_SELECT[3] = data[0];
                            // offset of the chunk requested in this round, kept for a retry
                            int chunkStart = j;

                            // E.g. with readLength 80 and a 200-byte file, chunks start at 0, 80
                            // and 160 with lengths 80, 80 and 40; byte 4 is then 0x50, 0x50 and
                            // 40, and j ends at 200.
                            if (j + readLength > fileSize) {
                                j_len2 = fileSize - j;
                                CMD_SELECT[4] = (byte) (fileSize - j);
                                j = fileSize;
                            } else {
                                if (readLength == 250) {
                                    CMD_SELECT[4] = (byte) 0xFA;
                                } else {
                                    CMD_SELECT[4] = (byte) 0x50;
                                }
                                j += readLength;
                                j_len2 = readLength;
                            }
                            SenterLog.error("SENTER.DEVICE_LOG", ("请求:" + ByteUtils.bytesToHexString(CMD_SELECT)));
                            ret2 = reader.transceive(IdentityCardProtocol.addbyte(CMD_SELECT));
                            SenterLog.error("SENTER.DEVICE_LOG", ("请求返回:" + ByteUtils.bytesToHexString(ret2)));

                            // A reply must hold 2 leading bytes plus the chunk, or the chunk is
                            // retried from chunkStart. Failures at total 0, 1 and 2 retry, and the
                            // fourth returns false without setting any status.
                            if (ret2 == null || ret2.length < j_len2 + 2) {
                                if (total > 2) {
                                    SenterLog.error("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
                                    return false;
                                }
                                SenterLog.error("SENTER.NFC_CARD_LOG", String.format("重试读身份证") + String.format("%d", total));
                                total++;
                                j = chunkStart;
                                continue;
                            }
                            SenterLog.error("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", start, j_len2));
                            // Copies ret2[2, j_len2 + 2) into buffer from start; for the last
                            // chunk in the example above that is ret2[2, 42) into buffer[160,
                            // 200).
                            System.arraycopy(ret2, 2, buffer, start, j_len2);
                            SenterLog.error("SENTER.DEVICE_LOG", ("请求返回3:" + ByteUtils.bytesToHexString(Arrays.copyOfRange(buffer, start, j_len2 + start))));
                            // start moves with j only after a successful copy, so a retried chunk
                            // is written at the same offset.
                            if (start + readLength > fileSize) {
                                start = fileSize;
                            } else {
                                start += readLength;
                            }
                            SenterLog.error("SENTER.NFC_CARD_LOG", String.format("j=%d", j));
                            // Only a completely read file goes into cache.
                            if (j == fileSize) {
                                reader.cache.put(i, buffer);
                                SenterLog.error("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils.bytesToHexString(buffer) + String.format("%d", buffer.length));
                            }
                        }
                    }

                } else {
                    fileCount = IdentityCardProtocol.FILE_LENGTHS.length;
                    // Each file takes one exchange with no retry; fileSize + 2 makes room for the
                    // two leading reply bytes that are skipped.
                    for (int i = 0; i < fileCount; i++) {

                        int fileSize = IdentityCardProtocol.FILE_LENGTHS[i];

                        SenterLog.error("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + ByteUtils.bytesToHexString(IdentityCardProtocol.SELECT_FILE_PREFIXES[i]));
                        // A missing reply ends the read with false. A reply shorter than
                        // fileSize + 2 is padded with zero bytes by copyOfRange.
                        ret2 = reader.transceive(IdentityCardProtocol.addbyte(IdentityCardProtocol.SELECT_FILE_CMDS[i]));
                        if (ret2 == null) {
                            SenterLog.error("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
                            return false;
                        }
                        // 数据从index 2开始
                        reader.cache.put(i, Arrays.copyOfRange(ret2, 2, fileSize + 2));

                        SenterLog.error("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils.bytesToHexString(Arrays.copyOfRange(ret2, 2, fileSize + 2)) + String.format("%d", ret2.length));
                    }
                }

                // 读取成功
                reader.notify();
                return true;
            }
        }

    }

    public class UsbWaitForDataTask implements Callable<Object> {
        private UsbCardReader reader;
        private int index;
        int count = 0;
        private Map<Integer, byte[]> files;

        UsbWaitForDataTask(UsbCardReader reader, Map<Integer, byte[]> files, int index) {
            this.files = files;
            this.index = index;
            this.reader = reader;
        }

        @Override
        public Object call() throws Exception {
            // Holding the reader's lock makes the wait start after any read in progress; the loop
            // then sleeps 12 ms while the file is absent or under 2 bytes and stops after the
            // fourth sleep, about 48 ms.
            synchronized (reader) {
                // 等待接收数据
                while (files.get(index) == null || (files.get(index).length) < 2) {
                    try {
                        Thread.sleep(12);
                        count++;
                        if (count >= 4) {
                            break;
                        }
                    } catch (InterruptedException consumed) {
                        // The interrupt is logged and swallowed; that pass skips count++, so it
                        // does not shorten the wait.
                        SenterLog.error("SENTER.NFC_CARD_LOG", "Interrupted!");
                    }
                }
                // Only absence throws; a shorter-than-2-byte array left after the wait is returned
                // as is.
                if (files.get(index) == null) {
                    throw new Exception("NFC卡读取失败!");
                }
            }
            return files.get(index);
        }
    }
}
