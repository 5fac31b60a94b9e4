/*
 * Reads each card file over an NFC tag link and serves the files by index. readAll runs
 * ReadFilesTask on the caller's thread, which selects each file, reads it in chunks of at most 250
 * bytes and stores the whole file in cache under its index. getFile only polls cache through
 * WaitForDataTask and never reads the card, so it finds a file only after a read has stored it.
 * Both tasks and transceive2 lock the reader, so a getFile call waits for a read in progress, and
 * the latest outcome is kept in listener as a CardStatus.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import cn.com.ralvivan.sdkdefault.transport.NfcTagReader;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Reads every card file over NFC in chunks into this reader's cache; getFile then fetches a
 * file from that map by its index.
 */
public class NfcCardReader extends NfcTagReader {
    /**
     * Each reader keeps its files in its own cache, so constructing another reader leaves them
     * reachable through getFile.
     */
    private volatile Map<Integer, byte[]> cache = new HashMap<>();
    /**
     * Overwritten by each setListener call; here CARD_LOST marks a failed exchange and READ_OK a
     * full successful pass.
     */
    private CardStatus listener;

    public void setListener(CardStatus l) {
        listener = l;
    }

    /**
     * Returns false once one file collects three failed chunk reads; files stored before that stay
     * in cache.
     */
    public boolean readAll() {
        return (new ReadFilesTask(this)).readFiles();
    }

    /**
     * Repeats the command once if the first reply is null; if both are null the status becomes
     * CARD_LOST and null is returned. The lock is reentrant, so calls from readFiles, which
     * already holds it, proceed.
     */
    public synchronized byte[] transceive2(byte[] data) {
        byte[] rsb = transceive(data);
        if (rsb == null) {
            rsb = transceive(data);
        }
        if (rsb != null) {
            SenterLog.error("SENTER.DEVICE_LOG", "卡返回正常");
        } else {
            SenterLog.error("SENTER.DEVICE_LOG", "卡返回失败");
            setListener(CardStatus.CARD_LOST);
        }
        return rsb;

    }

    /**
     * Polls cache for about 24 ms on the calling thread and throws if file index is still absent.
     */
    public byte[] getFile(int index) throws Exception {
        byte[] result = null;
        WaitForDataTask task = new WaitForDataTask(this, cache, index);
        result = (byte[]) task.call();
        return result;
    }

    static class ReadFilesTask implements Callable {
        private NfcCardReader reader;

        ReadFilesTask(NfcCardReader cardReader) {
            reader = cardReader;
        }

        @Override
        public Object call() {
            return readFiles();
        }

        public Boolean readFiles() {
            byte[] buffer = null;
            synchronized (reader) {
                int fileCount = IdentityCardProtocol.FILE_LENGTHS.length;
                int count = 0;
                int j;

                // This is the protocol's own array, not a copy, so bytes 2 to 4 are rewritten in
                // place for each chunk.
                byte[] CMD_SELECT = IdentityCardProtocol.READ_BINARY_CMD;
                //读二代证文件
                for (int i = 0; i < fileCount; i++) {
                    // The select reply is only logged, not checked.
                    byte[] ret = reader.transceive2(IdentityCardProtocol.SELECT_FILE_PREFIXES[i]);
                    SenterLog.error("SENTER.DEVICE_LOG", ("请求文件:") + String.format("%d", i) + "---" + ByteUtils.bytesToHexString(IdentityCardProtocol.SELECT_FILE_PREFIXES[i]));
                    SenterLog.error("SENTER.DEVICE_LOG", "返回:" + ByteUtils.bytesToHexString(ret));
                    int fileSize = IdentityCardProtocol.FILE_LENGTHS[i];
                    buffer = new byte[fileSize];
                    SenterLog.error("SENTER.DEVICE_LOG", "文件长度:" + fileSize);
                    int start = 0;
                    // total counts failed chunk reads across the whole file and resets only for
                    // the next file.
                    int total = 0;
                    int start2 = 0;
                    int j_len;
                    for (j = 0, j_len = 0; j < fileSize; ) {
                        SenterLog.error("SENTER.NFC_CARD_LOG", String.format("读身份证开始") + String.format("%d", start));
                        int offset = 0;
                        // Bytes 2 and 3 get the chunk offset j from shortToBytes, in reverse index
                        // order.
                        byte data[] = ByteUtils.shortToBytes(j);
                        CMD_SELECT[2] = data[1];
                        CMD_SELECT[3] = data[0];
                        // offset of the chunk requested in this round, kept for a retry
                        int chunkStart = j;


                        // Every chunk is 250 bytes (0xFA) but the last: a 600-byte file is read at
                        // offsets 0, 250 and 500 with lengths 250, 250 and 100, and j ends at 600.
                        if (j + 250 > fileSize) {
                            j_len = fileSize - j;
                            CMD_SELECT[4] = (byte) (fileSize - j);
                            j = fileSize;
                        } else {
                            CMD_SELECT[4] = (byte) 0xFA;
                            j += 250;
                            j_len = 250;
                        }
                        SenterLog.error("SENTER.DEVICE_LOG", ("请求:" + ByteUtils.bytesToHexString(CMD_SELECT)));
                        byte[] ret2 = reader.transceive2(CMD_SELECT);
                        SenterLog.error("SENTER.DEVICE_LOG", ("请求返回:" + ByteUtils.bytesToHexString(ret2)));

                        // A null or short reply retries the same chunk from chunkStart; the first
                        // two failures retry, and the third sets CARD_LOST and returns false.
                        if (ret2 == null || ret2.length < j_len) {
                            if (total > 1) {
                                SenterLog.error("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
                                reader.setListener(CardStatus.CARD_LOST);
                                return false;
                            }
                            SenterLog.error("SENTER.NFC_CARD_LOG", String.format("重试读身份证") + String.format("%d", total));
                            total++;
                            j = chunkStart;
                            continue;
                        }
                        SenterLog.error("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", start, j_len));
                        System.arraycopy(ret2, 0, buffer, start, j_len);
                        // Reply bytes from index 0 were copied at start, which moves with j only
                        // after a successful copy, so a retried chunk lands at the same offset.
                        if (start + 250 > fileSize) {
                            start = fileSize;
                        } else {
                            start += 250;
                        }
                        SenterLog.error("SENTER.NFC_CARD_LOG", String.format("j=%d", j));
                        // Only a completely read file goes into cache.
                        if (j == fileSize) {
                            reader.cache.put(i, buffer);
                            SenterLog.error("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils.bytesToHexString(buffer) + String.format("%d", buffer.length));
                        }
                    }
                }

                // 读取成功
                reader.setListener(CardStatus.READ_OK);
                // Legal because the synchronized block holds the reader's monitor.
                reader.notify();
                return true;
            }
        }
    }

    class WaitForDataTask implements Callable<Object> {
        private int index;
        private Map<Integer, byte[]> files;
        private NfcCardReader reader;
        int count = 0;

        WaitForDataTask(NfcCardReader reader, Map<Integer, byte[]> files, int index) {
            this.files = files;
            this.index = index;
            this.reader = reader;
        }

        @Override
        public Object call() throws Exception {
            // Holding the reader's lock makes the wait start after any read in progress; the loop
            // then sleeps 12 ms while the file is absent or under 2 bytes and stops after the
            // second sleep, about 24 ms.
            synchronized (reader) {
                // 等待接收数据
                while (files.get(index) == null || (files.get(index).length) < 2) {
                    try {
                        SenterLog.error("SENTER.NFC_CARD_LOG", "没拿到数据 等待12ms 次数" + String.valueOf(index));
                        Thread.sleep(12);
                        count++;
                        if (count >= 2) {
                            SenterLog.error("SENTER.NFC_CARD_LOG", "没拿到数据  " + "超2次退出" + String.valueOf(index));
                            break;
                        }
                    } catch (InterruptedException consumed) {
                        SenterLog.error("SENTER.NFC_CARD_LOG", "Interrupted!");
                        // An interrupt ends in the same read-failure exception as a missing file.
                        throw new Exception("NFC卡读取失败!");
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

    /**
     * Within this class only CARD_LOST and READ_OK are assigned.
     */
    public static enum CardStatus {
        ID_OK,
        CARD_LOST, /* 读二代证返回失败 */
        VALID_OK,
        READ_OK, 		/* 读二代证文件成功 */
    }
}
