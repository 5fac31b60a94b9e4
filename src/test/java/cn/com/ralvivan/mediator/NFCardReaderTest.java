/*
 * Checks NFCardReader against a tag backed by the emulator and a DecodingServer started for each
 * test. setUp builds a real Activity and attaches the tag to it, reader() configures a reader with
 * no Handler, and discovered wraps the tag in an Intent for a given action. Failing reads return
 * the string 2.
 */
package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.DecodingServer;
import stubs.ReaderEmulator;
import stubs.ShadowNfcBCard;

@RunWith(RobolectricTestRunner.class)
public class NFCardReaderTest {
    private DecodingServer server;
    private Activity activity;
    private Tag tag;

    @Before
    public void setUp() throws Exception {
        server = new DecodingServer(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        tag = ShadowNfcBCard.attach(activity, ReaderEmulator.fromFile("stubs/card.properties"));
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private NFCardReader reader() {
        // The Handler is null, so every read here must work without posting messages to the app.
        NFCardReader reader = new NFCardReader(null, activity);
        reader.setServerAddress("127.0.0.1");
        reader.setServerPort(server.getPort());
        reader.setKey("key");
        return reader;
    }

    private Intent discovered(String action) {
        // The tag travels in EXTRA_TAG, the extra Android uses for a discovered tag.
        return new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    @Test
    public void readsTheCardFromTheDiscoveredTag() throws Exception {
        NFCardReader reader = reader();
        // Dispatch is enabled before the read and disabled after it.
        assertTrue(reader.EnableSystemNFCMessage());
        JSONObject card = new JSONObject(reader.readCardWithIntent_Sync(discovered(NfcAdapter.ACTION_TECH_DISCOVERED)));
        assertEquals("张三", card.getString("name"));
        assertEquals("110101199001021234", card.getString("cardNo"));
        reader.DisableSystemNFCMessage();
    }

    @Test
    public void tellsTheThreeNfcActionsFromOthers() {
        NFCardReader reader = reader();
        // NDEF, TECH and TAG discovered count as NFC even without a tag extra; ACTION_VIEW does
        // not.
        assertTrue(reader.isNFC(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)));
        assertTrue(reader.isNFC(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)));
        assertTrue(reader.isNFC(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)));
        assertFalse(reader.isNFC(new Intent(Intent.ACTION_VIEW)));
    }

    @Test
    public void theAsyncReadReachesTheJson() throws Exception {
        NFCardReader reader = reader();
        reader.readCardWithIntent(discovered(NfcAdapter.ACTION_TAG_DISCOVERED));
        // getCardInfo is read right after readCardWithIntent returns, with no wait, so the
        // asynchronous path must have filled the card info by then.
        assertEquals("张三", new JSONObject(reader.getCardInfo()).getString("name"));
    }

    @Test
    public void failsWhenTheTagLeavesBeforeTheRead() {
        NFCardReader reader = reader();
        // The tag leaves before the read, which then fails with 2.
        ShadowNfcBCard.leave();
        assertEquals("2", reader.readCardWithIntent_Sync(tag));
    }

    @Test
    public void failsOnATagWithoutNfcB() {
        // A mock tag that offers only NFC_A lacks NFC-B and must fail the same way.
        Tag other = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0L);
        assertEquals("2", reader().readCardWithIntent_Sync(other));
    }
}
