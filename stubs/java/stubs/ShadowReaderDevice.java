/*
 * Stand-in for the paired Bluetooth reader (Robolectric shadow of BluetoothDevice): the insecure
 * RFCOMM socket the SDK asks for is a ShadowReaderSocket reaching the reader emulator.
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowReaderDevice extends ShadowBluetoothDevice {
    /** The reader that answers at every Bluetooth address; null when none is in range. */
    public static volatile ReaderEmulator reader;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
        // The uuid is ignored, whereas Android's method looks that UUID up when the socket
        // connects.
        return Shadow.newInstanceOf(BluetoothSocket.class);
    }
}
