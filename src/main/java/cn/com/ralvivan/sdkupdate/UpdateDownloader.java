/*
 * Fetches a URL's whole body over HttpURLConnection into memory and flips every bit of every byte
 * before returning it or writing it to a file. Both fetchBytes and downloadTo call readUrl with
 * inversion on, so callers always receive the inverted body. Interrupting the calling thread
 * during the transfer ends it with InterruptedException.
 */
package cn.com.ralvivan.sdkupdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class UpdateDownloader {

    static final void downloadTo(URL url, File file) throws IOException,
            InterruptedException {
        // Opening the stream truncates the file, so a failed fetch leaves it empty; the body is
        // written in one call only after it has been fully read.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            fileOutputStream.write(readUrl(url, true));
            fileOutputStream.flush();
        } finally {
            fileOutputStream.close();
        }
    }

    /**
     * Bitwise NOT in place, for example 0x35 becomes 0xCA, so applying it twice restores the
     * input.
     */
    private static final void invertBytes(byte[] bArrays) {
        for (int i = 0; i < bArrays.length; i++)
            bArrays[i] = (byte)(int)(~bArrays[i]);
    }

    static byte[] fetchBytes(URL url) throws IOException, InterruptedException {
        return readUrl(url, true);
    }

    private static byte[] readUrl(URL url, boolean invert)
            throws IOException, InterruptedException {
        if (url == null)
            throw new IllegalArgumentException();
        byte[] readBytes = null;
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            {
                // Reads use a 1 MiB buffer, but the whole body still accumulates in baos, so
                // memory use grows with the response size.
                byte[] SOMETHING = new byte[1048576];
                {
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    {
                        conn.setUseCaches(false);
                        // 有可能会发生IO错误
                        try {
                            final InputStream is = conn.getInputStream();
                            {
                                int readBytes_tmplen;
                                while ((readBytes_tmplen = is.read(SOMETHING)) != -1) {
                                    if (readBytes_tmplen != 0)
                                        baos.write(SOMETHING, 0, readBytes_tmplen);
                                    // Thread.interrupted clears the flag as it tests it; the
                                    // stream is closed before the exception is thrown, so an
                                    // interrupt stops the transfer between reads.
                                    if (Thread.interrupted()) {
                                        try {
                                            is.close();
                                        } catch (final Exception e) {
                                        }
                                        throw new InterruptedException();
                                    }
                                }
                            }
                        } catch (final IOException e) {
                            try {
                                conn.disconnect();
                            } catch (final Exception e1) {
                            }
                            // An IOException raised while the thread was interrupted is reported
                            // as InterruptedException instead.
                            if (Thread.interrupted())
                                throw new InterruptedException();
                            throw e;
                        }
                    }
                }
                readBytes = baos.toByteArray();
            }
        }
        if (invert)
            UpdateDownloader.invertBytes(readBytes);
        return readBytes;
    }
}
