package cn.com.ralvivan.sdkupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import cn.com.ralvivan.mediator.BluetoothReader;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class SdkUpdateTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] jar = {0x50, 0x4B, 0x03, 0x04};

    private Map<String, byte[]> sdk() {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("a", "cn.com.ralvivan.sdkdefault.mediator.BCardRead\n".getBytes(StandardCharsets.US_ASCII));
        entries.put("a.jar", jar);
        return entries;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort() - 1;
        }
    }

    @Before
    public void removeInstalledVersions() throws Exception {
        SdkLoader.ensureRootDir(context);
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(SdkLoader.ensureSlot1Dir().toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    private File slot(String name) throws Exception {
        return new File(SdkLoader.ensureSlot1Dir(), name);
    }

    private boolean download(int port) throws Exception {
        return SdkLoader.getInstance().downloadUpdate(context, IdCardUrlBuilder.buildIdCardVersionUrl("127.0.0.1", port),
                IdCardUrlBuilder.buildIdCardUrl("127.0.0.1", port));
    }

    @Test
    public void settingTheServerInstallsTheNewVersion() throws Exception {
        int port = freePort();
        try (UpdateServer server = new UpdateServer(port, "7", sdk())) {
            BluetoothReader reader = new BluetoothReader(null, context);
            reader.setServerAddress("127.0.0.1");
            reader.setServerPort(port);
            for (int i = 0; i < 100 && !new File(slot("7"), "a.jar").exists(); i++)
                Thread.sleep(50);
            assertArrayEquals(jar, Files.readAllBytes(new File(slot("7"), "a.jar").toPath()));
            assertEquals("7", PreferenceManager.getDefaultSharedPreferences(context).getString("SOFTJARVER", null));
            reader.OnDestroy();
        }
    }

    @Test
    public void installsOnlyANewerNumericVersionFromInsideTheFolder() throws Exception {
        int port = freePort();
        try (UpdateServer server = new UpdateServer(port, "5", sdk())) {
            assertTrue(download(port));
            assertFalse(download(port));
        }
        try (UpdateServer server = new UpdateServer(port, "4", sdk())) {
            assertFalse(download(port));
            assertFalse(slot("4").exists());
        }
        try (UpdateServer server = new UpdateServer(port, "beta", sdk())) {
            assertFalse(download(port));
            assertFalse(slot("beta").exists());
        }
        Map<String, byte[]> escaping = sdk();
        escaping.put("../../escaped", jar);
        try (UpdateServer server = new UpdateServer(port, "6", escaping)) {
            assertFalse(download(port));
            assertFalse(slot("6").exists());
            assertFalse(new File(SdkLoader.ensureRootDir(context), "escaped").exists());
        }
    }
}
