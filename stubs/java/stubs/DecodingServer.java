/*
 * Stand-in for the decoding server that the native netcomm libraries talk to. It listens on
 * 127.0.0.1 at the port the app sets, takes any key, drives the card through the reader (one
 * GET CHALLENGE relayed as an APDU, then the four card files) and answers with the result frame
 * the SDK parses, built from the bytes the card returned. The frames it exchanges with the
 * stand-in libraries are described in stubs/native/netcomm.c.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public class DecodingServer implements AutoCloseable {
    private final ServerSocket server;

    public DecodingServer(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread session = new Thread(() -> serve(client), "decoding session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "decoding server");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] hello = read(in, 'H');
            String library = new String(hello, 2, hello[1], StandardCharsets.US_ASCII);
            boolean raw = library.startsWith("nfc");
            send(out, 'h', new byte[0]);

            byte[] challenge = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
            send(out, 'A', raw ? challenge : ReaderEmulator.frame(challenge));
            byte[] reply = read(in, 'a');
            if (!raw && reply.length >= 2)
                reply = Arrays.copyOf(reply, Math.min(reply.length, (reply[0] & 0xFF) | (reply[1] & 0xFF) << 8));
            if (!endsWithOk(reply) || reply.length < 10) {
                error(out, 2);
                return;
            }
            send(out, 'F', new byte[0]);
            if (read(in, 'f')[0] != 1) {
                error(out, 2);
                return;
            }
            byte[][] files = new byte[4][];
            for (int i = 0; i < 4; i++) {
                send(out, 'G', new byte[]{0, 0, 0, (byte) i});
                files[i] = read(in, 'g');
                if (files[i].length < ReaderEmulator.FILE_SIZES[i]) {
                    error(out, 2);
                    return;
                }
            }
            byte[] result = resultFrame(files[1], Arrays.copyOf(files[2], 1024), checkTrailer(files[1]));
            byte[] dn = Arrays.copyOf(files[0], 8);
            byte[] uid = Arrays.copyOfRange(files[0], 8, 16);
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            DataOutputStream body = new DataOutputStream(bytes);
            body.writeInt(result.length);
            body.write(result);
            body.writeInt(dn.length);
            body.write(dn);
            body.writeInt(uid.length);
            body.write(uid);
            send(out, 'R', bytes.toByteArray());
        } catch (Exception e) {
            // the session ends with the connection
        }
    }

    /**
     * The result as the SDK parses it: 4 bytes, a 4-byte little-endian payload length, then the
     * payload in 65-byte chunks (the first has a 3-byte head holding the little-endian length,
     * the others one byte) carrying a 14-byte head (the reader frame mark AA AA AA 96 69 and the
     * big-endian text and photo lengths), the text, the photo and one spare byte; last the
     * trailer.
     */
    public static byte[] resultFrame(byte[] text, byte[] wlt, byte[] trailer) throws IOException {
        byte[] record = new byte[14 + text.length + wlt.length + 1];
        System.arraycopy(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69}, 0, record, 0, 5);
        record[10] = (byte) (text.length >> 8);
        record[11] = (byte) text.length;
        record[12] = (byte) (wlt.length >> 8);
        record[13] = (byte) wlt.length;
        System.arraycopy(text, 0, record, 14, text.length);
        System.arraycopy(wlt, 0, record, 14 + text.length, wlt.length);
        int total = record.length + 2;
        java.io.ByteArrayOutputStream chunks = new java.io.ByteArrayOutputStream();
        chunks.write(0);
        chunks.write(total & 0xFF);
        chunks.write(total >> 8);
        chunks.write(record, 0, 62);
        for (int at = 62; at < record.length; at += 64) {
            chunks.write(0);
            chunks.write(record, at, Math.min(64, record.length - at));
        }
        chunks.write(trailer);
        byte[] payload = chunks.toByteArray();
        byte[] frame = new byte[8 + payload.length];
        frame[4] = (byte) payload.length;
        frame[5] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 8, payload.length);
        return frame;
    }

    /** Five AA bytes and a 32-character check code of the card text. */
    static byte[] checkTrailer(byte[] text) throws Exception {
        StringBuilder check = new StringBuilder("\u00AA\u00AA\u00AA\u00AA\u00AA");
        for (byte b : MessageDigest.getInstance("MD5").digest(text))
            check.append(String.format("%02X", b));
        return check.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static boolean endsWithOk(byte[] reply) {
        return reply.length >= 2 && (reply[reply.length - 2] & 0xFF) == 0x90 && reply[reply.length - 1] == 0;
    }

    private static void error(DataOutputStream out, int code) throws IOException {
        send(out, 'E', new byte[]{0, 0, 0, (byte) code});
    }

    private static void send(DataOutputStream out, char type, byte[] data) throws IOException {
        out.writeByte(type);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    private static byte[] read(DataInputStream in, char type) throws IOException {
        int got = in.readUnsignedByte();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        if (got != type)
            throw new IOException("unexpected frame " + (char) got);
        return data;
    }
}
