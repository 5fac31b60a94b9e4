/*
 * Opens a card-reading session on its own thread. It sends SAM_FRAME_FF over the owner's
 * connection, reads the reply's text to set the chunk size and read mode in static
 * IdentityCardProtocol fields, extracts a length-bounded key from the reply, and passes it with
 * device details to nfcReader.Connect. Success posts READ_CARD_START to the UI unless cancelled; a
 * refused connection or any exception sends SAM_FRAME_4145_HEAD when a connection exists and posts
 * SERVER_CANNOT_CONNECT to the static message handler, which counts retries.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.os.Environment;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import java.io.File;
import java.util.Arrays;

final class ConnectThread extends Thread {
    private BluetoothHandler owner;

    ConnectThread(BluetoothHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.rawText = "";
        try {
            SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("MEID: ").append(this.owner.deviceId).toString());
            SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("ICCID: ").append(this.owner.simSerial).toString());
            SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("strKeyNM: ").append(this.owner.cardStage).toString());
            // 248 is the write result this code treats as failure; when the write returns it,
            // nothing more is done and no message is posted.
            this.owner.lastCode = 248;
            this.owner.lastCode = this.owner.connection.write(IdentityCardProtocol.SAM_FRAME_FF);
            if (this.owner.lastCode != 248) {
                byte[] bkey = IdentityCardProtocol.receiveData(this.owner.connection);
                // On a timed-out reply the thread ends without posting any message.
                if (IdentityCardProtocol.check_is_timeOut(bkey)) {
                    return;
                }
                SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("getblueserial:").append(ByteUtils.bytesToHexString(bkey)).toString());
                // Decoded with the default charset and upper-cased so the model markers below
                // match in either case.
                this.owner.rawText = new String(bkey).toUpperCase();
                SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("getblueserial:").append(this.owner.rawText).toString());
                // Markers pick the READ_BINARY chunk size used by FileReadTask: 80 bytes for these
                // variants, 250 for 710BM, and 250 with id_F true, which selects whole-file
                // commands, for any other reply.
                if (this.owner.rawText.contains("710__") || this.owner.rawText.contains("710_B") || this.owner.rawText.contains("710B_") || this.owner.rawText.contains("710A_") || this.owner.rawText.contains("710_A") || this.owner.rawText.contains("710 B") || this.owner.rawText.contains("710B ")) {
                    IdentityCardProtocol.readLength = 80;
                    IdentityCardProtocol.id_F = false;
                } else if (this.owner.rawText.contains("710BM")) {
                    IdentityCardProtocol.readLength = 250;
                    IdentityCardProtocol.id_F = false;
                } else {
                    IdentityCardProtocol.readLength = 250;
                    IdentityCardProtocol.id_F = true;
                }
                byte[] b2 = new byte[2];
                b2[0] =  bkey[0];
                b2[1] =  bkey[1];
                // The first two bytes give the offset where the key ends; e.g. 130 in a 200-byte
                // reply yields key bytes 2 to 129, 128 bytes, which are then prefixed with their
                // encoded length. A reply shorter than two bytes throws here and ends in the catch
                // below.
                int pkeyEnd = ByteUtils.bytesToShort(b2);
                if (pkeyEnd < 2 || pkeyEnd > bkey.length) {
                    throw new IllegalStateException("key length out of range: " + pkeyEnd);
                }
                byte[] pkey = Arrays.copyOfRange(bkey, 2, pkeyEnd);
                byte[] pkl = ByteUtils.intToBytes(pkey.length);
                byte[] pkey2 = ByteUtils.concatBytes(pkl, pkey);
                String bmpPath = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath())).append(File.separator).append("sfz.bmp").toString();
                boolean b = this.owner.nfcReader.Connect(this.owner.cardNumber, this.owner.state, this.owner.deviceId, this.owner.simSerial, this.owner.cardStage, pkey2, IdentityCardProtocol.id_F);
                if (b) {
                    SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("服务器连接成功！").append(this.owner.cardNumber).append(":").append(this.owner.state).toString());
                    if (!this.owner.cancelled && this.owner.uiHandler != null) {
                        this.owner.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
                    }
                } else if (this.owner.connection != null) {
                    this.owner.lastCode = this.owner.connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
                    BluetoothHandler.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                } else {
                    BluetoothHandler.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
                }
            }
        }
        catch (Exception e) {
            // Any failure above, including the key-range check, ends like a refused connection.
            SenterLog.error("SENTER.DEVICE_LOG", new StringBuilder("服务器连接失败: ").append(this.owner.cardNumber).append(":").append(this.owner.state).toString());
            if (this.owner.connection != null) {
                this.owner.lastCode = this.owner.connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
                BluetoothHandler.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
            } else {
                BluetoothHandler.messageHandler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
            }
        }
    }
}
