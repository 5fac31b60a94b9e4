/*
 * Runs one job, picked by the example.job property, against an emulated reader loaded from the
 * example.card file and a local DecodingServer, then calls one SDK reader class and prints what it
 * returns. Every Handler message goes through the shared handler, which prints it and records its
 * code in seen. print and awaitMessage idle the main looper so those messages get delivered, and
 * awaitMessage polls seen to wait for an asynchronous read. The bluetooth, otg and nfc jobs read
 * the card, the -sim and serial jobs read and write the SIM, and update checks that an SDK jar was
 * installed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Handler;
import android.os.Looper;

import cn.com.ralvivan.mediator.BluetoothReader;
import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.mediator.OTGCardReader;
import cn.com.ralvivan.mediator.SerialPortReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DecodingServer;
import stubs.ReaderEmulator;
import stubs.ShadowNfcBCard;
import stubs.ShadowReaderDevice;
import stubs.SerialPortLink;
import stubs.ShadowReaderUsbConnection;
import stubs.UpdateServer;

/**
 * The app's part of each job, run on Robolectric: mvn -q test -Dtest=ReaderExample
 * -Dexample.job=JOB -Dexample.card=FILE. It starts the stand-ins, calls the SDK and prints every
 * Handler message and every returned value.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    /**
     * Message codes delivered so far; the otg job clears it before its asynchronous read so that
     * awaitMessage only matches a code from that read.
     */
    private final java.util.Set<Integer> seen = new java.util.HashSet<>();
    /**
     * Bound to the main looper, so its callback only runs when the looper is idled; returning true
     * tells the Handler the message was consumed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        System.out.println("message " + msg.what + " " + describe(msg.obj));
        seen.add(msg.what);
        return true;
    });

    @Test
    public void run() throws Exception {
        String job = System.getProperty("example.job", "bluetooth");
        // Without example.card the emulator is loaded from stubs/card.properties, the same file
        // the unit tests use.
        ReaderEmulator reader = ReaderEmulator.fromFile(System.getProperty("example.card", "stubs/card.properties"));
        Context context = RuntimeEnvironment.getApplication();
        // The server is given 0 and each job reads its actual port back with getPort;
        // try-with-resources closes it after whichever job ran, even if a call throws.
        try (DecodingServer server = new DecodingServer(0)) {
            if (job.equals("bluetooth")) {
                // The static reader field is set before the BluetoothReader is built, so the
                // device it finds answers from this emulator.
                ShadowReaderDevice.reader = reader;
                BluetoothReader bluetooth = new BluetoothReader(handler, context);
                bluetooth.setServerAddress("127.0.0.1");
                bluetooth.setServerPort(server.getPort());
                bluetooth.setKey("example-key");
                print("registerBlueCard", bluetooth.registerBlueCard("00:11:22:33:44:55"));
                print("readCard_Sync", bluetooth.readCard_Sync());
                // Registered again before the asynchronous read, as the OTG job does after
                // readCard_Sync.
                bluetooth.registerBlueCard("00:11:22:33:44:55");
                bluetooth.readCard();
                print("readCard", "done");
                // getCardInfo is printed straight after readCard, without waiting for any Handler
                // message.
                print("getCardInfo", bluetooth.getCardInfo());
                print("unRegisterBlueCard", bluetooth.unRegisterBlueCard());
                bluetooth.OnDestroy();
            }
            if (job.equals("otg")) {
                // Attaches the emulated reader as a USB device for this context; this must happen
                // before OTGCardReader is built.
                ShadowReaderUsbConnection.attach(context, reader);
                OTGCardReader otg = new OTGCardReader(handler, context);
                otg.setServerAddress("127.0.0.1");
                otg.setServerPort(server.getPort());
                otg.setKey("example-key");
                print("registerOTGCard", otg.registerOTGCard());
                print("readCard_Sync", otg.readCard_Sync());
                otg.registerOTGCard(); // the reader is reconnected after each read
                seen.clear();
                otg.readCard();
                print("readCard", "started");
                // Blocks until code 40000004 is seen or about 60 seconds pass (600 polls of 100
                // ms); on timeout it carries on and getCardInfo prints whatever is there.
                awaitMessage(40000004);
                print("getCardInfo", otg.getCardInfo());
                otg.OnDestroy();
            }
            if (job.equals("bluetooth-sim")) {
                ShadowReaderDevice.reader = reader;
                // The SIM jobs set no server address, port or key.
                BluetoothReader bluetooth = new BluetoothReader(handler, context);
                String mac = "00:11:22:33:44:55";
                // Most SIM calls end by disconnecting the reader, so it is registered before each.
                print("registerBlueCard", bluetooth.registerBlueCard(mac));
                // SimInit, getCardAID and getSerialNumber share the first registration; from
                // TransmitCard onward each call gets a fresh one.
                print("SimInit", bluetooth.SimInit());
                print("getCardAID", bluetooth.getCardAID());
                print("getSerialNumber", bluetooth.getSerialNumber());
                bluetooth.registerBlueCard(mac);
                print("TransmitCard(A0A40000023F00)", bluetooth.TransmitCard("A0A40000023F00"));
                // Twenty bytes for the ICCID; new String(...).trim() drops the unfilled zero
                // bytes, because trim strips every char up to U+0020, NUL included.
                byte[] iccid = new byte[20];
                bluetooth.registerBlueCard(mac);
                print("readSimICCID", bluetooth.readSimICCID(iccid) + " ICCID " + new String(iccid).trim());
                bluetooth.registerBlueCard(mac);
                print("readIMSI", bluetooth.readIMSI());
                bluetooth.registerBlueCard(mac);
                // The ICCID and IMSI are read again after the write, so the output shows what
                // changed.
                print("writeSimCard(460009876543210, 13800138000)", bluetooth.writeSimCard("460009876543210", "13800138000"));
                bluetooth.registerBlueCard(mac);
                print("readSimICCID", bluetooth.readSimICCID(iccid) + " ICCID " + new String(iccid).trim());
                bluetooth.registerBlueCard(mac);
                print("readIMSI", bluetooth.readIMSI());
                bluetooth.OnDestroy();
            }
            if (job.equals("otg-sim")) {
                ShadowReaderUsbConnection.attach(context, reader);
                OTGCardReader otg = new OTGCardReader(handler, context);
                // Most SIM calls end by closing the reader, so it is registered before each.
                print("registerOTGCard", otg.registerOTGCard());
                print("SimInit", otg.SimInit());
                print("getCardAID", otg.getCardAID());
                print("getSerialNumber", otg.getSerialNumber());
                otg.registerOTGCard();
                print("TransmitCard(A0A40000023F00)", otg.TransmitCard("A0A40000023F00"));
                byte[] iccid = new byte[20];
                otg.registerOTGCard();
                print("readSimICCID", otg.readSimICCID(iccid) + " ICCID " + new String(iccid).trim());
                otg.registerOTGCard();
                print("writeSimCard(460009876543210, 13800138000)", otg.writeSimCard("460009876543210", "13800138000"));
                otg.registerOTGCard();
                print("readSimICCID", otg.readSimICCID(iccid) + " ICCID " + new String(iccid).trim());
                // Instead of calling readIMSI, this dumps the emulator's file 0x7F206F07 as hex,
                // so the bytes the write stored can be checked directly.
                print("SIM IMSI file", ByteUtils.bytesToHexString(reader.simFile(0x7F206F07)));
                otg.OnDestroy();
            }
            if (job.equals("serial")) {
                // The link is built for the same path that Open uses below and is not kept in a
                // variable.
                new SerialPortLink(reader, "/dev/ttyHSL1");
                SerialPortReader serial = new SerialPortReader(handler, context);
                // Each SIM call ends by closing the port, so it is opened before each.
                print("Open", serial.Open("/dev/ttyHSL1"));
                byte[] iccid = new byte[20];
                print("readSimICCID", serial.readSimICCID(iccid) + " ICCID " + new String(iccid).trim());
                serial.Open("/dev/ttyHSL1");
                print("writeSimCard(460009876543210, 13800138000)", serial.writeSimCard("460009876543210", "13800138000"));
                serial.Open("/dev/ttyHSL1");
                print("readSimICCID", serial.readSimICCID(iccid) + " ICCID " + new String(iccid).trim());
                print("SIM IMSI file", ByteUtils.bytesToHexString(reader.simFile(0x7F206F07)));
                // Close is called once more at the end, then OnDestroy releases the reader.
                serial.Close();
                print("Close", "done");
                serial.OnDestroy();
            }
            if (job.equals("update")) {
                // The version names the install slot checked below; it is 2 by default.
                String version = System.getProperty("example.version", "2");
                java.util.Map<String, byte[]> sdk = new java.util.LinkedHashMap<>();
                String className = "cn.com.ralvivan.sdkdefault.mediator.BCardRead";
                // Entry a holds the class name plus a newline in US-ASCII; a.jar, built next,
                // holds that class's compiled bytes.
                sdk.put("a", (className + "\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                java.io.ByteArrayOutputStream jar = new java.io.ByteArrayOutputStream();
                try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(jar)) {
                    String entry = className.replace('.', '/') + ".class";
                    out.putNextEntry(new java.util.zip.ZipEntry(entry));
                    // Reads the class file from target/classes, so the main classes must already
                    // be compiled; a missing file makes readAllBytes throw and the job fail.
                    out.write(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("target/classes", entry)));
                }
                sdk.put("a.jar", jar.toByteArray());
                try (UpdateServer update = new UpdateServer(server.getPort(), version, sdk)) {
                    // The BluetoothReader only gets an address and port; the install is observed
                    // through the files and preference printed below.
                    BluetoothReader bluetooth = new BluetoothReader(handler, context);
                    bluetooth.setServerAddress("127.0.0.1");
                    bluetooth.setServerPort(server.getPort());
                    // Expected slot: the StIDCard app directory, then 1/ and the version, so the
                    // default is .../1/2; getDir creates the app_StIDCard folder if needed.
                    java.io.File slot = new java.io.File(context.getDir("StIDCard", 0), "1/" + version);
                    // Polls up to 100 times at 50 ms, about 5 seconds, for a.jar to appear.
                    for (int i = 0; i < 100 && !new java.io.File(slot, "a.jar").exists(); i++)
                        Thread.sleep(50);
                    print("installed folder", slot + (slot.isDirectory() ? "" : " (missing)"));
                    // slot.list() is null when the folder is missing, and Arrays.toString prints
                    // that as null.
                    print("files", java.util.Arrays.toString(slot.list()));
                    print("SOFTJARVER", android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("SOFTJARVER", null));
                    bluetooth.OnDestroy();
                }
            }
            if (job.equals("nfc")) {
                Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
                // Attaches a tag backed by the emulator to the activity; the same Tag is put into
                // the discovered Intent and is also passed to the reader directly.
                Tag tag = ShadowNfcBCard.attach(activity, reader);
                NFCardReader nfc = new NFCardReader(handler, activity);
                nfc.setServerAddress("127.0.0.1");
                nfc.setServerPort(server.getPort());
                nfc.setKey("example-key");
                print("EnableSystemNFCMessage", nfc.EnableSystemNFCMessage());
                Intent discovered = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
                print("isNFC(TECH_DISCOVERED)", nfc.isNFC(discovered));
                // ACTION_VIEW is not an NFC action and carries no tag, which shows the negative
                // case.
                print("isNFC(VIEW)", nfc.isNFC(new Intent(Intent.ACTION_VIEW)));
                print("readCardWithIntent_Sync(intent)", nfc.readCardWithIntent_Sync(discovered));
                print("readCardWithIntent_Sync(tag)", nfc.readCardWithIntent_Sync(tag));
                // A second reader, without a key, does the asynchronous read, so its card info is
                // separate from the first reader's.
                NFCardReader second = new NFCardReader(handler, activity);
                second.setServerAddress("127.0.0.1");
                second.setServerPort(server.getPort());
                second.readCardWithIntent(discovered);
                print("readCardWithIntent", "started");
                print("getCardInfo", second.getCardInfo());
                nfc.DisableSystemNFCMessage();
                print("DisableSystemNFCMessage", "done");
                nfc.OnDestroy();
            }
        }
        // Drains messages still queued, so every Handler line is printed before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, as an app does, for the Handler message that says the read has finished. */
    private void awaitMessage(int what) throws InterruptedException {
        // Each pass sleeps, then idles the main looper so queued messages reach the handler and
        // update seen; after 600 passes, about 60 s, it returns without failing if the code never
        // arrived.
        for (int i = 0; i < 600 && !seen.contains(what); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void print(String call, Object value) {
        // Idling first makes the messages the call posted print before its result line.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(call + " -> " + describe(value));
    }

    /**
     * Shortens values for printing: a byte array becomes its length, an IdentityCard its name and
     * number, and any text starting with { is parsed as JSON; null falls through as the text null.
     */
    private static String describe(Object value) {
        if (value instanceof byte[])
            return "byte[" + ((byte[]) value).length + "]";
        if (value instanceof IdentityCard) {
            IdentityCard card = (IdentityCard) value;
            return "IdentityCard " + card.name + " " + card.number;
        }
        String text = String.valueOf(value);
        if (!text.startsWith("{"))
            return text;
        try {
            JSONObject json = new JSONObject(text);
            // Replaces each JSON array with its element count and any value longer than 60
            // characters with its length, so a 1000-char Base64 photo prints as (1000 chars);
            // other fields stay as they are.
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object field = json.get(key);
                if (field instanceof JSONArray)
                    json.put(key, "[" + ((JSONArray) field).length() + " bytes]");
                else if (String.valueOf(field).length() > 60)
                    json.put(key, "(" + String.valueOf(field).length() + " chars)");
            }
            return json.toString();
        } catch (JSONException e) {
            // Text that starts with { but is not valid JSON is printed unchanged.
            return text;
        }
    }
}
