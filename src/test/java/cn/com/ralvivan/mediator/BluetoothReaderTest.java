/*
 * Checks BluetoothReader against an emulated reader and a DecodingServer that is started fresh for
 * each test and closed after it. setUp points the static ShadowReaderDevice.reader at the card
 * file, and tests that need a different card or SIM replace it before they build a reader. Handler
 * codes collect in messages on the main looper, so a test must idle the looper before it checks
 * them.
 */
package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DecodingServer;
import stubs.ReaderEmulator;
import stubs.ShadowReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {
    private DecodingServer server;
    private final List<Integer> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new DecodingServer(0);
        ShadowReaderDevice.reader = ReaderEmulator.fromFile("stubs/card.properties");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void readsTheCardOnTheReader() throws Exception {
        BluetoothReader reader = new BluetoothReader(new Handler(Looper.getMainLooper(), m -> messages.add(m.what)),
                RuntimeEnvironment.getApplication());
        reader.setServerAddress("127.0.0.1");
        reader.setServerPort(server.getPort());
        reader.setKey("key");
        assertTrue(reader.registerBlueCard("00:11:22:33:44:55"));
        String json = reader.readCard_Sync();
        JSONObject card = new JSONObject(json);
        // The expected values come from stubs/card.properties; birth and period are checked in
        // their formatted forms, not as raw yyyyMMdd dates.
        assertEquals("张三", card.getString("name"));
        assertEquals("110101199001021234", card.getString("cardNo"));
        assertEquals("汉", card.getString("ethnicity"));
        assertEquals("1990 年 01 月 02 日", card.getString("birth"));
        assertEquals("2020.01.01-2040.01.01", card.getString("period"));
        // Only the checkcode's length, 32 characters, is fixed.
        assertEquals(32, card.getString("checkcode").length());
        reader.OnDestroy();
    }

    @Test
    public void reportsACardErrorWhenNoCardLiesOnTheReader() throws Exception {
        // An emulator built from empty properties has no card, so readCard_Sync returns 1 instead
        // of JSON.
        ShadowReaderDevice.reader = new ReaderEmulator(new java.util.Properties());
        BluetoothReader reader = new BluetoothReader(new Handler(Looper.getMainLooper(), m -> messages.add(m.what)),
                RuntimeEnvironment.getApplication());
        reader.setServerAddress("127.0.0.1");
        reader.setServerPort(server.getPort());
        assertTrue(reader.registerBlueCard("00:11:22:33:44:55"));
        assertEquals("1", reader.readCard_Sync());
        // Idling delivers the queued message, so code 90000008 can be found.
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(messages.contains(90000008));
        reader.OnDestroy();
    }

    /**
     * Registers a new reader with no server settings; the SIM test calls it again before each
     * later SIM call, because those calls disconnect the reader.
     */
    private BluetoothReader registered() {
        BluetoothReader reader = new BluetoothReader(new Handler(Looper.getMainLooper(), m -> messages.add(m.what)),
                RuntimeEnvironment.getApplication());
        assertTrue(reader.registerBlueCard("00:11:22:33:44:55"));
        return reader;
    }

    @Test
    public void writesTheSimAndReadsItBack() throws Exception {
        java.util.Properties sim = new java.util.Properties();
        sim.setProperty("iccid", "89860012345678901234");
        ReaderEmulator emulator = new ReaderEmulator(sim);
        ShadowReaderDevice.reader = emulator;
        BluetoothReader reader = registered();
        byte[] iccid = new byte[20];
        // Returns 0 on a SIM that holds only an ICCID, and the 20-byte buffer is filled with
        // exactly its 20 ASCII digits.
        assertEquals(0, reader.readSimICCID(iccid));
        assertEquals("89860012345678901234", new String(iccid, "US-ASCII"));
        assertEquals(1, registered().writeSimCard("460001234567890", "13800138000"));
        // After the write, readSimICCID returns 1 instead of 0, and readIMSI returns the written
        // value.
        assertEquals(1, registered().readSimICCID(new byte[20]));
        assertEquals("460001234567890", registered().readIMSI());
        // The write must also have put the expected hex bytes into the emulator's file 0x7F106F42.
        assertTrue(ByteUtils.bytesToHexString(emulator.simFile(0x7F106F42)).contains("0891683108108300F0"));
    }

    @Test
    public void refusesAShortImsiAndReadsNoImsiFromABlankSim() throws Exception {
        java.util.Properties sim = new java.util.Properties();
        sim.setProperty("iccid", "89860012345678901234");
        ShadowReaderDevice.reader = new ReaderEmulator(sim);
        BluetoothReader reader = registered();
        // A 10-digit IMSI is refused with -1, and readIMSI on the blank SIM returns null.
        assertEquals(-1, reader.writeSimCard("4600012345", "13800138000"));
        assertEquals(null, reader.readIMSI());
    }
}
