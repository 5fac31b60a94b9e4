/*
 * Stand-in for the built-in serial reader's line: a pseudo-terminal linked at the path the SDK
 * opens (/dev/ttyHSL1), with the reader emulator answering on its master side. Needs the right to
 * create that link (root, as on the CI machine).
 */
package stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SerialPortLink {
    static {
        System.loadLibrary("readerpty");
    }

    private static native String openPty(FileDescriptor fd);

    /** The reader's line; set answering to false for a reader that stays silent. */
    public final ReaderStreams streams;

    public SerialPortLink(ReaderEmulator reader, String path) throws IOException {
        FileDescriptor master = new FileDescriptor();
        String slave = openPty(master);
        if (slave == null)
            throw new IOException("no pseudo-terminal");
        Path link = Paths.get(path);
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Paths.get(slave));
        streams = new ReaderStreams(reader);
        FileInputStream fromHost = new FileInputStream(master);
        FileOutputStream toHost = new FileOutputStream(master);
        pump(() -> {
            byte[] buffer = new byte[512];
            int n = fromHost.read(buffer);
            if (n > 0)
                streams.output.write(buffer, 0, n);
            else
                Thread.sleep(20); // no host has the line open
        });
        pump(() -> {
            byte[] buffer = new byte[512];
            int n = streams.input.read(buffer, 0, buffer.length);
            toHost.write(buffer, 0, n);
        });
    }

    private interface Step {
        void run() throws Exception;
    }

    private static void pump(Step step) {
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    step.run();
                } catch (Exception e) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        }, "serial reader");
        thread.setDaemon(true);
        thread.start();
    }
}
