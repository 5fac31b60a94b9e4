/*
 * Wraps an NfcB connection to a card, taken either from a Tag or from an NFC intent's extras.
 * connect or parseIntent must run first; transceive then exchanges raw command bytes and logs both
 * directions in hex, and close ends the connection.
 */
package cn.com.ralvivan.sdkdefault.link;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Parcelable;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.mediator.nfc.SenterLog;

import java.io.IOException;

public class NfcBCardReader {
    private NfcB tag = null;

    /**
     * Stays true after close, since close keeps the reference.
     */
    public final boolean hasTag() {
        if (this.tag != null) {
            return true;
        }
        return false;
    }

    public final byte[] transceive(byte[] bytes) {
        byte[] retBuffer = null;
        SenterLog.error("SENTER.NFC_CARD_LOG", "写卡：" + ByteUtils.bytesToSpacedHexString(bytes));
        if (this.tag != null) {
            try {
                // If the tag is not connected, for example after a failed connect or after close,
                // nothing is sent and null is returned.
                if (this.tag.isConnected()) {
                    SenterLog.error("SENTER.NFC_CARD_LOG", "myTag.transceive start");
                    retBuffer = this.tag.transceive(bytes);
                    SenterLog.error("SENTER.NFC_CARD_LOG", "myTag.transceive success");
                    // 返回数据不足2字节时重发
                    int retries = 0;
                    // Example: replies of 1, 1 and 2 bytes end the loop after two resends with the
                    // 2-byte reply; four short replies in a row give null.
                    while (retBuffer.length < 2) {
                        if (++retries > 3) {
                            retBuffer = null;
                            break;
                        }
                        SenterLog.error("SENTER.NFC_CARD_LOG", "nfc try write");
                        SenterLog.error("SENTER.NFC_CARD_LOG", "NFC\u5361\u8bfb\u53d6\u9519\u8bef\uff01\u91cd\u8bfb\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01" + ByteUtils.bytesToSpacedHexString(bytes));
                        // Resends the same command unchanged, up to three times. A reply still
                        // shorter than 2 bytes, or an exception, yields null.
                        retBuffer = this.tag.transceive(bytes);
                    }
                }
            } catch (Exception e) {
                // Covers IOException, including tag loss, from any transceive in the loop.
                e.printStackTrace();
                retBuffer = null;
                SenterLog.error("SENTER.NFC_CARD_LOG", "写卡失败" + e.getMessage());
            }
        } else {
            retBuffer = null;
            SenterLog.error("SENTER.NFC_CARD_LOG", "NFCb标签为空");
        }
        SenterLog.error("SENTER.NFC_CARD_LOG", "写卡返回:" + ByteUtils.bytesToSpacedHexString(retBuffer));
        return retBuffer;
    }

    public final void connect(Tag tag) {
        // NfcB.get returns null for a tag without NfcB support; then no connect is tried and
        // transceive returns null.
        this.tag = NfcB.get(tag);
        if (this.tag == null) {
            return;
        }
        try {
            // A failed connect is only printed; the tag is kept, and transceive later finds it
            // unconnected.
            this.tag.connect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void parseIntent(Intent intent) {
        SenterLog.error("SENTER.STAGE_LOG", "parsenfc");
        // The key strings are NfcAdapter.EXTRA_TAG and EXTRA_NDEF_MESSAGES.
        Parcelable tagExtra = intent.getParcelableExtra("android.nfc.extra.TAG");
        this.tag = NfcB.get((Tag) tagExtra);
        if (this.tag == null) {
            return;
        }
        // NDEF messages, when present, are only cast and logged; the connect below runs whatever
        // they hold.
        Parcelable[] rawMessages = intent.getParcelableArrayExtra("android.nfc.extra.NDEF_MESSAGES");
        if (rawMessages != null) {
            NdefMessage[] messages = new NdefMessage[rawMessages.length];
            int i = 0;
            while (i < rawMessages.length) {
                messages[i] = ((NdefMessage) rawMessages[i]);
                SenterLog.error("SENTER.NFC_CARD_LOG", "card msgs:" + messages[i] + " ");
                i++;
            }
        } else {
            NdefMessage[] messages = new NdefMessage[1];
            messages[0] = new NdefMessage(new NdefRecord[]{
                    new NdefRecord((short) 5, new byte[0], new byte[0], new byte[0])
            });
        }
        try {
            if (this.tag == null) {
                return;
            }
            // On IOException the tag stays assigned but unconnected.
            this.tag.connect();
        } catch (IOException e) {
            e.printStackTrace();
            SenterLog.error("SENTER.NFC_CARD_LOG", "connect error");
        }
        SenterLog.error("SENTER.STAGE_LOG", "parsenfc ok");
    }

    public final synchronized void close() {
        SenterLog.error("SENTER.STAGE_LOG", "close");
        try {
            if (this.tag != null) {
                // The field is not cleared, so a later connect or parseIntent replaces it.
                this.tag.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        SenterLog.error("SENTER.STAGE_LOG", "close ok");
    }
}
