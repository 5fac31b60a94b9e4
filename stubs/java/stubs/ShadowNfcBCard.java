/*
 * Stand-in for an ID card held to the phone's NFC antenna (Robolectric shadow of NfcB, which
 * Robolectric does not shadow): connect, transceive and close reach the reader emulator's card.
 * attach() gives the phone NFC, switches it on and returns the card's Tag; leave() takes the card
 * away, after which transceive fails as a lost tag does.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(NfcB.class)
public class ShadowNfcBCard extends ShadowBasicTagTechnology {
    /** The card in the field; null once it has left. */
    public static volatile ReaderEmulator card;
    private boolean connected;

    public static Tag attach(Context context, ReaderEmulator emulator) {
        card = emulator;
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        Bundle extras = new Bundle();
        extras.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
        extras.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
        return Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NFC_B}, new Bundle[]{extras}, 0L);
    }

    public static void leave() {
        card = null;
    }

    @Implementation
    protected void connect() throws IOException {
        if (card == null)
            throw new TagLostException();
        connected = true;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void close() {
        connected = false;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        ReaderEmulator current = card;
        // Before connect this throws TagLostException, whereas Android's NfcB throws
        // IllegalStateException when connect has not been called.
        if (current == null || !connected)
            throw new TagLostException();
        return current.cardApdu(data);
    }
}
