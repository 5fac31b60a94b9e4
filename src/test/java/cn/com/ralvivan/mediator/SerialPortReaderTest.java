package cn.com.ralvivan.mediator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.shell.DeviceManager;
import cn.com.ralvivan.shell.PowerControl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ReaderEmulator;
import stubs.SerialPortLink;

@RunWith(RobolectricTestRunner.class)
public class SerialPortReaderTest {
    private ReaderEmulator emulator;
    private SerialPortLink line;
    private final List<String> power = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Properties sim = new Properties();
        sim.setProperty("iccid", "89860012345678901234");
        emulator = new ReaderEmulator(sim);
        line = new SerialPortLink(emulator, "/dev/ttyHSL1");
        // records the switching that the machine's missing sysfs nodes would otherwise swallow
        Field control = DeviceManager.class.getDeclaredField("powerControl");
        control.setAccessible(true);
        control.set(DeviceManager.getInstance(), Proxy.newProxyInstance(PowerControl.class.getClassLoader(),
                new Class<?>[]{PowerControl.class}, (proxy, method, args) -> power.add(method.getName())));
    }

    private SerialPortReader reader() {
        return new SerialPortReader(null, RuntimeEnvironment.getApplication());
    }

    @Test
    public void writesTheSimAndReadsItBack() throws Exception {
        SerialPortReader reader = reader();
        assertTrue(reader.Open("/dev/ttyS0"));
        byte[] iccid = new byte[20];
        assertEquals(0, reader.readSimICCID(iccid));
        assertEquals("89860012345678901234", new String(iccid, "US-ASCII"));
        reader.Open("/dev/ttyS0");
        assertTrue(reader.writeSimCard("460001234567890", "13800138000"));
        reader.Open("/dev/ttyS0");
        assertEquals(1, reader.readSimICCID(new byte[20]));
        assertEquals("084906002143658709", ByteUtils.bytesToHexString(emulator.simFile(0x7F206F07)));
        reader.Close();
        reader.OnDestroy();
    }

    @Test
    public void switchesThePowerAroundEachOperation() {
        SerialPortReader reader = reader();
        reader.Open("/dev/ttyS0");
        assertEquals(List.of("enable5v", "enableCpu2Gpio"), power);
        reader.readSimICCID(new byte[20]);
        assertEquals(List.of("enable5v", "enableCpu2Gpio", "disableCpu2Gpio", "disable5v"), power);
        reader.OnDestroy();
    }

    @Test
    public void refusesToOpenWithoutTheLine() throws Exception {
        Files.delete(Paths.get("/dev/ttyHSL1"));
        SerialPortReader reader = reader();
        assertFalse(reader.Open("/dev/ttyS0"));
        assertEquals(List.of("enable5v", "enableCpu2Gpio", "disableCpu2Gpio", "disable5v"), power);
        reader.OnDestroy();
    }

    @Test
    public void givesUpWhenTheReaderStaysSilent() {
        line.streams.answering = false;
        SerialPortReader reader = reader();
        reader.Open("/dev/ttyS0");
        // every frame read gives up after 5 s, and the SIM then counts as missing
        assertEquals(1, reader.readSimICCID(new byte[20]));
        reader.OnDestroy();
    }
}
