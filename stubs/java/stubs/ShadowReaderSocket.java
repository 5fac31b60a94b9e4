/*
 * Stand-in for the Bluetooth RFCOMM link to the reader (Robolectric shadow of BluetoothSocket):
 * its streams reach the reader emulator that ShadowReaderDevice.reader names.
 */
package stubs;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BluetoothSocket.class)
public class ShadowReaderSocket {
    private ReaderStreams streams;

    @Implementation
    protected void connect() throws IOException {
        if (ShadowReaderDevice.reader == null)
            throw new IOException("no reader in range");
        streams = new ReaderStreams(ShadowReaderDevice.reader);
    }

    @Implementation
    protected boolean isConnected() {
        return streams != null;
    }

    @Implementation
    protected InputStream getInputStream() {
        return streams.input;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return streams.output;
    }

    @Implementation
    protected void close() {
        // A read already blocked on these streams stays blocked, unlike Android, where close makes
        // it throw IOException.
        streams = null;
    }
}
