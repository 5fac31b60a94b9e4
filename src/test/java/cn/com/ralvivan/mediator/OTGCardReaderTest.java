/*
 * Checks OTGCardReader against an emulator attached as a USB device and a DecodingServer started
 * for each test. register builds, configures and registers a new reader on every call, which the
 * model and SIM tests rely on. The model test also checks static fields of IdentityCardProtocol,
 * which hold whatever the most recent read chose.
 */
package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DecodingServer;
import stubs.ReaderEmulator;
import stubs.ShadowReaderUsbConnection;

@RunWith(RobolectricTestRunner.class)
public class OTGCardReaderTest {
    private DecodingServer server;
    private ReaderEmulator emulator;
    private final List<Integer> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new DecodingServer(0);
        Context context = RuntimeEnvironment.getApplication();
        emulator = ReaderEmulator.fromFile("stubs/card.properties");
        // Attached here so each test starts with the card file's emulator; a test may replace it
        // and attach again.
        ShadowReaderUsbConnection.attach(context, emulator);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private OTGCardReader register() {
        OTGCardReader reader = new OTGCardReader(new Handler(Looper.getMainLooper(), m -> messages.add(m.what)),
                RuntimeEnvironment.getApplication());
        reader.setServerAddress("127.0.0.1");
        reader.setServerPort(server.getPort());
        reader.setKey("key");
        assertTrue(reader.registerOTGCard());
        return reader;
    }

    @Test
    public void readsTheCardOnTheReader() throws Exception {
        OTGCardReader reader = register();
        JSONObject card = new JSONObject(reader.readCard_Sync());
        assertEquals("张三", card.getString("name"));
        assertEquals("110101199001021234", card.getString("cardNo"));
        assertEquals("男", card.getString("sex"));
        reader.OnDestroy();
    }

    @Test
    public void theReaderModelChoosesHowTheFilesAreRead() throws Exception {
        // Each row gives a model name, the expected readLength and the expected id_F: SR-710_B
        // gives 80 and false, SR-710BM 250 and false, SR-800 250 and true.
        String[][] models = {{"SR-710_B", "80", "false"}, {"SR-710BM", "250", "false"}, {"SR-800", "250", "true"}};
        for (String[] model : models) {
            // Changing the model on the attached emulator before registering is enough, because
            // the same emulator serves each new reader.
            emulator.model = model[0];
            OTGCardReader reader = register();
            assertEquals("张三", new JSONObject(reader.readCard_Sync()).getString("name"));
            // readLength and id_F are static, so they are checked after each read and before the
            // next model overwrites them; the model name is the assertion message.
            assertEquals(model[0], Integer.parseInt(model[1]), IdentityCardProtocol.readLength);
            assertEquals(model[0], Boolean.parseBoolean(model[2]), IdentityCardProtocol.id_F);
            reader.OnDestroy();
        }
    }

    @Test
    public void reportsACardErrorWhenNoCardLiesOnTheReader() throws Exception {
        // With no card, readCard_Sync returns 1 and code 90000009 follows asynchronously.
        emulator.cardPresent = false;
        OTGCardReader reader = register();
        assertEquals("1", reader.readCard_Sync());
        // Polls up to 100 times at 50 ms, about 5 seconds, idling the main looper each time so the
        // message can reach the handler.
        for (int i = 0; i < 100 && !messages.contains(90000009); i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(messages.contains(90000009));
        reader.OnDestroy();
    }

    @Test
    public void writesTheSimAndReadsItBack() throws Exception {
        java.util.Properties sim = new java.util.Properties();
        sim.setProperty("iccid", "89860012345678901234");
        // A new emulator holding only an ICCID replaces the card emulator and is attached in its
        // place.
        emulator = new ReaderEmulator(sim);
        ShadowReaderUsbConnection.attach(RuntimeEnvironment.getApplication(), emulator);
        OTGCardReader reader = register();
        assertTrue(reader.SimInit());
        byte[] iccid = new byte[20];
        assertEquals(0, reader.readSimICCID(iccid));
        assertEquals("89860012345678901234", new String(iccid, "US-ASCII"));
        // Each later SIM call gets a fresh registration, because a SIM call closes the reader.
        assertEquals(1, register().writeSimCard("460001234567890", "13800138000"));
        assertEquals(1, register().readSimICCID(new byte[20]));
        // The write is checked in the emulator's file 0x7F206F07 rather than through a read-back
        // call.
        assertEquals("084906002143658709", ByteUtils.bytesToHexString(emulator.simFile(0x7F206F07)));
    }
}
