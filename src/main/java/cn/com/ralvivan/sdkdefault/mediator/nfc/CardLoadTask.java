/*
 * Fills the session's fileCache for CardSession.initCard and reports the outcome as a Boolean. The
 * whole load runs under the session's monitor. Each file is stored under its index only after its
 * last byte arrives, so a partial file is never cached. In chunked mode the offset and length of
 * each chunk are written into one read command, and a failed chunk is asked for again from the
 * last good position.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Loads every card file through the session into the session's fileCache. It reads chunk by chunk,
 * or with one command per file when IdentityCardProtocol.id_F is set.
 */
final class CardLoadTask implements Callable {
    private CardSession session;

    CardLoadTask(CardSession session1) {
        this.session = session1;
    }

    public final Boolean loadFiles() {
        synchronized (this.session) {
            if (!IdentityCardProtocol.id_F) {
                int block_nums = IdentityCardProtocol.FILE_LENGTHS.length;
                // read_cmd is the protocol's shared array itself, not a copy, so bytes 2 to 4 are
                // overwritten for every chunk and keep their last values afterwards.
                byte[] read_cmd = IdentityCardProtocol.READ_BINARY_CMD;
                for (int i = 0; i < block_nums; i++) {
                    SenterLog.error("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + ByteUtils.bytesToHexString(IdentityCardProtocol.SELECT_FILE_PREFIXES[i]));
                    // The reply to the select command is only logged, never checked.
                    byte[] block = this.session.transceive(IdentityCardProtocol.addbyte(IdentityCardProtocol.SELECT_FILE_PREFIXES[i]));
                    SenterLog.error("SENTER.DEVICE_LOG", "请求文件:" + String.format("%d", i) + "---" + ByteUtils.bytesToHexString(block));
                    SenterLog.error("SENTER.DEVICE_LOG", "返回:" + ByteUtils.bytesToHexString(block));
                    int block_len = IdentityCardProtocol.FILE_LENGTHS[i];
                    byte[] card_info_temp = new byte[block_len];
                    SenterLog.error("SENTER.DEVICE_LOG", "文件长度:" + block_len);
                    int start = 0;
                    int try_count = 0;
                    int j = 0;
                    while (j < block_len) {
                        SenterLog.error("SENTER.NFC_CARD_LOG", ("重试读身份证开始") + String.format("%d", start));
                        // Bytes 2 and 3 carry offset j, taken from t[1] and t[0] of
                        // ByteUtils.intToBytes, and byte 4 carries the number of bytes asked for.
                        byte[] t = ByteUtils.intToBytes(j);
                        read_cmd[2] = t[1];
                        read_cmd[3] = t[0];
                        int j_len;
                        // Last chunk. With block_len 1024 and readLength 250, offsets 0, 250, 500
                        // and 750 each read 250 bytes and offset 1000 reads the remaining 24; then
                        // j jumps to block_len, which ends the loop.
                        if (j + IdentityCardProtocol.readLength > block_len) {
                            j_len = block_len - j;
                            read_cmd[4] = (byte) (block_len - j);
                            j = block_len;
                        } else {
                            // As a signed byte, -6 is 250 (0xFA); for any other readLength the
                            // length byte is 80.
                            if (IdentityCardProtocol.readLength == 250) {
                                read_cmd[4] = (byte) -6;
                            } else {
                                read_cmd[4] = (byte) 80;
                            }
                            j += IdentityCardProtocol.readLength;
                            j_len = IdentityCardProtocol.readLength;
                        }
                        SenterLog.error("SENTER.DEVICE_LOG", "请求:" + ByteUtils.bytesToHexString(read_cmd));
                        byte[] recv = this.session.transceive(IdentityCardProtocol.addbyte(read_cmd));
                        SenterLog.error("SENTER.DEVICE_LOG", "请求返回:" + ByteUtils.bytesToHexString(recv));
                        // A reply counts only if it holds j_len data bytes after 2 leading bytes,
                        // which the copy skips.
                        if (recv != null && recv.length >= j_len + 2) {
                            SenterLog.error("SENTER.NFC_CARD_LOG", String.format("start = %d,j_len = %d", start, j_len));
                            System.arraycopy(recv, 2, card_info_temp, start, j_len);
                            SenterLog.error("SENTER.DEVICE_LOG", "请求返回3:" + ByteUtils.bytesToHexString(Arrays.copyOfRange(card_info_temp, start, start + j_len)));
                            // After a success start equals j, so it stays the offset of the next
                            // unread chunk and can rewind j after a failure.
                            if (start + IdentityCardProtocol.readLength > block_len) {
                                start = block_len;
                            } else {
                                start += IdentityCardProtocol.readLength;
                            }
                            SenterLog.error("SENTER.NFC_CARD_LOG", String.format("j=%d", j));
                            // Only a completed file is cached, and files cached before a later
                            // failure stay in the map.
                            if (j == block_len) {
                                this.session.fileCache.put(i, card_info_temp);
                                SenterLog.error("SENTER.DEVICE_LOG", ("整合文件:") + ByteUtils.bytesToHexString(card_info_temp) + String.format("%d", card_info_temp.length));
                            }
                            continue;
                        }
                        // try_count runs across the whole file: the first three failed chunks are
                        // retried, and the fourth failure returns false without calling notify.
                        if (try_count > 2) {
                            SenterLog.error("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
                            return false;
                        }
                        SenterLog.error("SENTER.NFC_CARD_LOG", ("重试读身份证") + String.format("%d", try_count));
                        // read the failed chunk again
                        j = start;
                        try_count++;
                    }
                }
                // notify wakes one thread waiting on the session, and it may only be called here
                // because the monitor is held.
                this.session.notify();
                return true;
            }
            // In id_F mode each file is fetched with one command from SELECT_FILE_CMDS, with no
            // retry.
            int block_nums2 = IdentityCardProtocol.FILE_LENGTHS.length;
            for (int i = 0; i < block_nums2; i++) {
                int i2 = IdentityCardProtocol.FILE_LENGTHS[i];
                SenterLog.error("SENTER.DEVICE_LOG", ("请求文件:") + String.format("%d", i) + "---" + ByteUtils.bytesToHexString(IdentityCardProtocol.SELECT_FILE_PREFIXES[i]));
                byte[] recv = this.session.transceive(IdentityCardProtocol.addbyte(IdentityCardProtocol.SELECT_FILE_CMDS[i]));
                // Bytes 2 to size+2 of the reply form the file. copyOfRange zero-pads a shorter
                // reply, and a null reply fails the load.
                if (recv == null) {
                    SenterLog.error("SENTER.NFC_CARD_LOG", String.format("写卡返回失败"));
                    return false;
                }
                // A reply shorter than 2 bytes makes copyOfRange throw, because its start index
                // then lies past the end of the reply.
                this.session.fileCache.put(i, Arrays.copyOfRange(recv, 2, i2 + 2));
                SenterLog.error("SENTER.DEVICE_LOG", "整合文件:" + ByteUtils.bytesToHexString(Arrays.copyOfRange(recv, 2, i2 + 2)) + String.format("%d", recv.length));
            }
            this.session.notify();
            return true;
        }
    }

    @Override
    public final Object call() {
        return loadFiles();
    }
}
