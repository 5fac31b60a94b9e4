package cn.com.ralvivan.sdkdefault.mediator.nfc;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import java.util.concurrent.Callable;

/**
 * Reads every card file in chunks over the mediator and stores each complete file in
 * the mediator's sharedCache under its index.
 */
final class IdCardReadTask implements Callable {
    private CardReader mediator;

    IdCardReadTask(CardReader mediator1) {
        this.mediator = mediator1;
    }

    private Boolean readIdCard() {
        // The mediator's monitor is held for the whole read so the final notify is legal. A thread
        // waiting on the mediator wakes once the read ends, whether or not every file is cached.
        synchronized (this.mediator) {
            int block_nums = IdentityCardProtocol.FILE_LENGTHS.length;
            // This is the shared command array itself, not a copy. Bytes 2 to 4 are overwritten
            // for every chunk.
            byte[] read_cmd = IdentityCardProtocol.READ_BINARY_CMD;
            for (int i = 0; i < block_nums; i++) {
                // The reply to the file's prefix command is only logged, never checked.
                byte[] block = this.mediator.transceive2(IdentityCardProtocol.SELECT_FILE_PREFIXES[i]);
                SenterLog.error("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + ByteUtils.bytesToHexString(IdentityCardProtocol.SELECT_FILE_PREFIXES[i]));
                SenterLog.error("SENTER.DEVICE_LOG", "返回:" + ByteUtils.bytesToHexString(block));
                int block_len = IdentityCardProtocol.FILE_LENGTHS[i];
                byte[] card_info_temp = new byte[block_len];
                SenterLog.error("SENTER.DEVICE_LOG", "文件长度:" + block_len);
                int start = 0;
                int try_count = 0;
                int j = 0;
                while (j < block_len) {
                    SenterLog.error("SENTER.NFC_CARD_LOG", ("读身份证开始") + String.format("%d", start));
                    byte[] t = ByteUtils.intToBytes(j);
                    read_cmd[2] = t[1];
                    read_cmd[3] = t[0];
                    int j_len;
                    // Chunks are at most 250 bytes. A 600-byte file is read as 250 at offset 0,
                    // 250 at 250, then 100 at 500.
                    if (j + 250 > block_len) {
                        j_len = block_len - j;
                        read_cmd[4] = (byte) (block_len - j);
                        j = block_len;
                    } else {
                        read_cmd[4] = (byte) 250;
                        j += 250;
                        j_len = 250;
                    }
                    SenterLog.error("SENTER.DEVICE_LOG", "请求:" + ByteUtils.bytesToHexString(read_cmd));
                    byte[] recv = this.mediator.transceive2(read_cmd);
                    SenterLog.error("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.bytesToHexString(recv));
                    if (recv != null && recv.length >= j_len) {
                        SenterLog.error("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", start, j_len));
                        System.arraycopy(recv, 0, card_info_temp, start, j_len);
                        if (start + 250 > block_len) {
                            start = block_len;
                        } else {
                            start += 250;
                        }
                        SenterLog.error("SENTER.NFC_CARD_LOG", String.format("j=%d", j));
                        // The file is cached only after its last chunk arrives, so a file that
                        // fails part way never appears in the cache.
                        if (j == block_len) {
                            this.mediator.sharedCache.put(i, card_info_temp);
                            SenterLog.error("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils.bytesToHexString(card_info_temp) + String.format("%d", card_info_temp.length));
                        }
                        continue;
                    }
                    // try_count is reset per file, not per chunk. The third failure anywhere in a
                    // file aborts the whole read after notifying the mediator.
                    if (try_count > 1) {
                        SenterLog.error("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
                        CardState cardState = CardState.CARD_LOST;
                        this.mediator.notify();
                        return false;
                    }
                    SenterLog.error("SENTER.NFC_CARD_LOG", ("重试读身份证") + String.format("%d", try_count));
                    // read the failed chunk again
                    j = start;
                    try_count++;
                }
            }
            CardState cardState2 = CardState.READ_OK;
            this.mediator.notify();
            return true;
        }
    }

    @Override
    public final Object call() {
        return readIdCard();
    }
}
