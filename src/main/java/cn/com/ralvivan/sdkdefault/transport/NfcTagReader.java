/*
 * Holds one NFC-B tag taken from a discovery intent and exchanges raw commands with it.
 * handleIntent must run first: it stores the tag and connects it. transceive then sends bytes and
 * resends when a reply is short. close ends the connection but keeps the reference, so hasTag
 * still reports true afterwards.
 */
package cn.com.ralvivan.sdkdefault.transport;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Parcelable;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.mediator.impl.SenterLog;

import java.io.IOException;

public class NfcTagReader {
	private NfcB tag = null;

	public NfcTagReader() {
	}

	public boolean hasTag() {
		if (tag != null)
			return true;
		return false;
	}

	/**
	 * Returns null when no tag is held, when the tag is not connected, when the exchange
	 * throws, or when the reply stays shorter than two bytes after the resends.
	 */
	public byte[] transceive(byte[] sndbuf) {
		byte[] rcvbuf = null;

		if (tag != null) {
			try {
				if (tag.isConnected()) {
					rcvbuf = tag.transceive(sndbuf);
					// Replies shorter than two bytes are resent up to three times, then null is
					// given. An exception also ends the loop, giving null.
					int retries = 0;
					while (rcvbuf.length < 2) {
						if (++retries > 3) {
							rcvbuf = null;
							break;
						}
						SenterLog.error("SENTER.NFC_CARD_LOG", "nfc try write");
						SenterLog.error("SENTER.NFC_CARD_LOG", "NFC\u5361\u8bfb\u53d6\u9519\u8bef\uff01\u91cd\u8bfb\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01"
								+ ByteUtils.bytesToHexString(sndbuf));
						rcvbuf = tag.transceive(sndbuf);
					}

				}
			} catch (Exception ex) {
				ex.printStackTrace();
				SenterLog.error("SENTER.NFC_CARD_LOG", "写卡失败" + ex.getMessage());
				rcvbuf = null;
			}

		} else {
			SenterLog.error("SENTER.NFC_CARD_LOG", "NFCb标签为空");
		}
		return rcvbuf;
	}

	/**
	 * True for the NDEF, tech or tag discovery actions; any other action, including a null one,
	 * gives false.
	 */
	public static boolean isNfcIntent(Intent intent) {
		String action = intent.getAction();
		return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action);
	}

	public void handleIntent(Intent intent) {
		// NfcB.get gives null for a tag without NFC-B support. The earlier reference is replaced
		// even then, so hasTag turns false and nothing more is done.
		tag = NfcB.get((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
		if (tag == null)
			return;
		NdefMessage msgs[] = null;
		Parcelable[] rawMsgs = intent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		// The NDEF messages are logged; when there are none, a single empty record of unknown type
		// is built locally.
		if (rawMsgs != null) {
			msgs = new NdefMessage[rawMsgs.length];
			for (int i = 0; i < rawMsgs.length; i++) {
				msgs[i] = (NdefMessage) rawMsgs[i];
				SenterLog.error("SENTER.NFC_CARD_LOG", "card msgs:"+msgs[i]+" ");
			}
		} else {
			NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, new byte[0],
					new byte[0], new byte[0]);
			NdefMessage msg = new NdefMessage(new NdefRecord[] { record });
			msgs = new NdefMessage[] { msg };
		}
		try {
			if (tag == null)
				return;
			// A failed connect is only logged; the tag stays held but unconnected, so transceive
			// then returns null.
			tag.connect();
		} catch (IOException ex) {
			ex.printStackTrace();
			SenterLog.error("SENTER.NFC_CARD_LOG", "connect error");
		}
	}

	public synchronized void close() {
		try {
			if (tag != null) {
				tag.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
