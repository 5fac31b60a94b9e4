/*
 * Stand-in for the wire to the card reader: an OutputStream that hands each complete host frame
 * (2-byte little-endian length first) to the reader emulator, and an InputStream that yields the
 * reader's replies. Used where the SDK meets the Bluetooth socket and the serial port.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class ReaderStreams {
    private final ReaderEmulator reader;
    private final LinkedBlockingQueue<Byte> replies = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    /** When false the reader stays silent, as one switched off or unplugged. */
    public volatile boolean answering = true;

    public final InputStream input = new InputStream() {
        @Override
        public int read() throws IOException {
            try {
                // Never returns -1: with no reply queued this blocks until one arrives, even after
                // the link is dropped, whereas a closed Bluetooth or serial stream reports end of
                // stream.
                return replies.take() & 0xFF;
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0)
                return 0;
            b[off] = (byte) read();
            int n = 1;
            Byte next;
            while (n < len && (next = replies.poll()) != null)
                b[off + n++] = next;
            return n;
        }

        @Override
        public int available() {
            return replies.size();
        }
    };

    public final OutputStream output = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            pending.write(b, off, len);
            byte[] all = pending.toByteArray();
            while (all.length >= 2) {
                int frameLength = (all[0] & 0xFF) | (all[1] & 0xFF) << 8;
                if (frameLength < 2 || all.length < frameLength)
                    break;
                byte[] frame = java.util.Arrays.copyOf(all, frameLength);
                byte[] reply = answering ? reader.handleFrame(frame) : null;
                if (reply != null)
                    for (byte r : reply)
                        replies.add(r);
                all = java.util.Arrays.copyOfRange(all, frameLength, all.length);
            }
            pending.reset();
            pending.write(all, 0, all.length);
        }
    };

    public ReaderStreams(ReaderEmulator reader) {
        this.reader = reader;
    }
}
