/*
 * Reads every file listed in IdentityCardProtocol.FILE_LENGTHS over the BluetoothCardReader into
 * the static BluetoothCardReader.results map, keyed by file index. All work happens while holding
 * the reader's monitor, which ResponseWaiter also takes, and each exit calls notify on it. When
 * id_F is set a single command per file returns the whole file; otherwise each file is selected
 * and then read in READ_BINARY chunks of readLength bytes, with up to three retries per file. A
 * failed write or timed-out reply aborts with false, leaving files already read in the map.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import java.util.Arrays;
import java.util.concurrent.Callable;

final class FileReadTask implements Callable {
    private BluetoothCardReader reader;

    FileReadTask(BluetoothCardReader bluetoothCardReader) {
        this.reader = bluetoothCardReader;
    }

    /**
     * Lets the task run under a FutureTask or executor; readCard calls readFiles directly instead.
     */
    @Override
    public final Object call() {
        return readFiles();
    }

    public final Boolean readFiles() {
        synchronized (this.reader) {
            if (IdentityCardProtocol.id_F) {
                int length = IdentityCardProtocol.FILE_LENGTHS.length;
                for (int i = 0; i < length; i++) {
                    int fl = IdentityCardProtocol.FILE_LENGTHS[i];
                    SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("请求文件hb:").append(String.format("%d", i)).append("---").append(ByteUtils.bytesToHexString(IdentityCardProtocol.SELECT_FILE_PREFIXES[i])).toString());
                    int result = this.reader.write(IdentityCardProtocol.addLength(IdentityCardProtocol.SELECT_FILE_CMDS[i]));
                    // 248 is the write result treated as a failed send.
                    if (result == 248) {
                        this.reader.notify();
                        return false;
                    }
                    byte[] data = IdentityCardProtocol.receiveData(this.reader);
                    if (IdentityCardProtocol.check_is_timeOut(data)) {
                        this.reader.notify();
                        return false;
                    }
                    // Bytes 2 to fl+1 of the reply form the file; a reply shorter than fl+2 bytes
                    // is padded with zeros by copyOfRange.
                    BluetoothCardReader.results.put(i, Arrays.copyOfRange(data, 2, fl + 2));
                    SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("整合文件:").append(ByteUtils.bytesToHexString(Arrays.copyOfRange(data, 2, fl + 2))).append(String.format("%d", data.length)).toString());
                }
                SenterLog.error("SENTER.DEVICE_LOG", "ok");
                this.reader.notify();
                return true;
            }
            int length = IdentityCardProtocol.FILE_LENGTHS.length;
            for (int i2 = 0; i2 < length; i2++) {
                int fl = IdentityCardProtocol.FILE_LENGTHS[i2];
                // Filled chunk by chunk at offset start and stored only after the last chunk.
                byte[] payload = new byte[fl];
                SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("请求文件:").append(String.format("%d", i2)).append("---").append(ByteUtils.bytesToHexString(IdentityCardProtocol.SELECT_FILE_PREFIXES[i2])).toString());
                int result = this.reader.write(IdentityCardProtocol.addLength(IdentityCardProtocol.SELECT_FILE_PREFIXES[i2]));
                if (result == 248) {
                    this.reader.notify();
                    return false;
                }
                byte[] data = IdentityCardProtocol.receiveData(this.reader);
                if (IdentityCardProtocol.check_is_timeOut(data)) {
                    this.reader.notify();
                    return false;
                }
                SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("文件长度:").append(fl).toString());
                int start = 0;
                int readCount = 0;
                int j = 0;
                // Example with fl 256 and readLength 250: the first request reads offset 0 for 250
                // bytes, the second sees 250+250 > 256 and asks for the remaining 6, setting
                // readCount to 256 and ending the loop.
                while (readCount < fl) {
                    SenterLog.error("SENTER.NFC_CARD_LOG", String.format("重试读身份证开始") + String.format("%d", start));
                    // Bytes 2 and 3 of the shared static READ_BINARY_CMD array carry the offset
                    // and byte 4 the expected length, so the array is patched in place for each
                    // request.
                    byte[] block = ByteUtils.intToBytes(readCount);
                    IdentityCardProtocol.READ_BINARY_CMD[2] = block[1];
                    IdentityCardProtocol.READ_BINARY_CMD[3] = block[0];
                    int j_len = IdentityCardProtocol.readLength;
                    if (readCount + IdentityCardProtocol.readLength > fl) {
                        j_len = fl - readCount;
                        IdentityCardProtocol.READ_BINARY_CMD[4] = (byte) (fl - readCount);
                        readCount = fl;
                    } else {
                        if (IdentityCardProtocol.readLength == 250) {
                            // -6 is the signed byte for 250.
                            IdentityCardProtocol.READ_BINARY_CMD[4] = (byte) -6;
                        } else {
                            IdentityCardProtocol.READ_BINARY_CMD[4] = (byte) 80;
                        }
                        readCount += IdentityCardProtocol.readLength;
                    }
                    SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("请求:").append(ByteUtils.bytesToHexString(IdentityCardProtocol.READ_BINARY_CMD)).toString());
                    result = this.reader.write(IdentityCardProtocol.addLength(IdentityCardProtocol.READ_BINARY_CMD));
                    if (result == 248) {
                        this.reader.notify();
                        SenterLog.error("SENTER.DEVICE_LOG", "c");
                        return false;
                    }
                    data = IdentityCardProtocol.receiveData(this.reader);
                    if (IdentityCardProtocol.check_is_timeOut(data)) {
                        SenterLog.error("SENTER.DEVICE_LOG", "d");
                        this.reader.notify();
                        return false;
                    }
                    byte[] temp = IdentityCardProtocol.trimToLength(data);
                    SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("请求返回:").append(ByteUtils.bytesToHexString(temp)).toString());
                    // A chunk is accepted only when both the reply's parsed length and its size
                    // cover j_len data bytes after the two leading bytes.
                    int tlen = IdentityCardProtocol.parseLength(temp);
                    if (tlen < j_len || temp == null || temp.length < j_len + 2) {
                        // j counts retries for the whole file, not per chunk, so the fourth short
                        // reply in one file aborts the read; start is not advanced, so the retried
                        // chunk lands at the same offset.
                        if (j <= 2) {
                            SenterLog.error("SENTER.NFC_CARD_LOG", String.format("重试读身份证") + String.format("%d", j));
                            j++;
                            // Step back so the same block is requested again
                            readCount -= j_len;
                            continue;
                        }
                        this.reader.notify();
                        SenterLog.error("SENTER.DEVICE_LOG", "retun >2");
                        return false;
                    }
                    SenterLog.error("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", start, j_len));
                    System.arraycopy(temp, 2, payload, start, j_len);
                    // Advances start in step with readCount, clamping at fl after the short last
                    // chunk.
                    if (start + IdentityCardProtocol.readLength > fl) {
                        start = fl;
                    } else {
                        start += IdentityCardProtocol.readLength;
                    }
                    if (readCount == fl) {
                        BluetoothCardReader.results.put(i2, payload);
                        SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("整合文件:").append(ByteUtils.bytesToHexString(payload)).append(String.format("%d", payload.length)).toString());
                    }
                }
            }
            // Reached only after every file was stored.
            SenterLog.error("SENTER.DEVICE_LOG", "ok");
            this.reader.notify();
            return true;
        }
    }
}
