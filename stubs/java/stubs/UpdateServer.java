/*
 * Stand-in for the SDK update server: HTTP on 127.0.0.1 at the decoding server's port + 1,
 * serving /wltbmp/IdCardVersion (the version number) and /wltbmp/IdCard (the package, a zip
 * holding "a" and "a.jar"), each with every bit inverted as the SDK expects.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer implements AutoCloseable {
    private final HttpServer server;

    /** Serves version and the zip made of entries (name to content) at port + 1. */
    public UpdateServer(int port, String version, Map<String, byte[]> entries) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port + 1), 0);
        serve("/wltbmp/IdCardVersion", version.getBytes(StandardCharsets.US_ASCII));
        serve("/wltbmp/IdCard", zip(entries));
        server.start();
    }

    private void serve(String path, byte[] body) {
        byte[] inverted = body.clone();
        for (int i = 0; i < inverted.length; i++)
            inverted[i] = (byte) ~inverted[i];
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, inverted.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(inverted);
            }
        });
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
