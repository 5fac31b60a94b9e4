/*
 * Stand-in for the USB link to the reader (Robolectric shadow of UsbDeviceConnection): bulk
 * transfers of 64-byte packets reach the reader emulator, and getSerial gives the reader's model.
 * attach() plugs a reader in as USB device 096E:0603 with one interface (IN endpoint 0, OUT
 * endpoint 1) and grants the app permission for it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.ArrayDeque;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderUsbConnection extends ShadowUsbDeviceConnection {
    /** The reader on the other end of every USB connection. */
    public static volatile ReaderEmulator reader;
    private final ArrayDeque<byte[]> packets = new ArrayDeque<>();

    public static UsbDevice attach(Context context, ReaderEmulator emulator) {
        reader = emulator;
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        Class<?> serialReader = ReflectionHelpers.loadClass(UsbDevice.class.getClassLoader(), "android.hardware.usb.IUsbSerialReader");
        UsbDevice device = ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x096E), ClassParameter.from(int.class, 0x0603),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "reader"), ClassParameter.from(String.class, emulator.model),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
                ClassParameter.from(serialReader, java.lang.reflect.Proxy.newProxyInstance(serialReader.getClassLoader(),
                        new Class<?>[]{serialReader}, (proxy, method, args) -> method.getName().equals("getSerial") ? emulator.model : null)),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Implementation
    protected String getSerial() {
        return reader == null ? null : reader.model;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Every interface is granted, whatever force is set to, whereas Android returns false when
        // the claim fails.
        return true;
    }

    @Implementation
    protected void close() {
        // Only queued reply packets are dropped, and transfers keep working afterwards, unlike
        // Android, where a closed connection can no longer transfer.
        packets.clear();
    }

    @Implementation
    @Override
    protected synchronized int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (reader == null)
            return -1;
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            packets.clear();
            byte[] reply = reader.handleFrame(Arrays.copyOf(buffer, length));
            for (int at = 0; reply != null && at < reply.length; at += 64)
                packets.add(Arrays.copyOf(Arrays.copyOfRange(reply, at, Math.min(reply.length, at + 64)), 64));
            return length;
        }
        byte[] packet = packets.poll();
        // The timeout is ignored: an IN transfer with no packet queued returns -1 at once, where
        // Android waits up to timeout milliseconds for data.
        if (packet == null)
            return -1;
        System.arraycopy(packet, 0, buffer, 0, Math.min(length, 64));
        return Math.min(length, 64);
    }
}
