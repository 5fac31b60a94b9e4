/*
 * Reads a byte stream from frameSource.input on its own thread and cuts it into frames, each
 * opening with a header that carries the frame length; every complete frame goes to
 * frameSource.listener.onFrame. frameSource.buffer is reused for every read, so a frame spread
 * over several reads is gathered in baCache, and bytes past the end of a frame are moved to the
 * buffer start to open the next one. The loop runs until the stream reports end of input or
 * throws.
 */
package cn.com.ralvivan.sdkdefault.serial.frame;

import cn.com.ralvivan.sdkdefault.mediator.impl.DebugLog;

import java.util.Arrays;

final class FrameReader extends Thread {

    private FrameSource frameSource;
    FrameReader(FrameSource frameSource) {
        this.frameSource = frameSource;
    }

    @Override
    public final void run() {
        try {
            // i counts valid bytes from buffer start, j the bytes still needed for the current
            // frame, and k the offset where kept bytes end and the next read writes.
            int i = -1, j = -1, k = 0;
            byte[] baCache = null, baTemp = new byte[4], baCurrent = null;
            boolean isNewFrame = true, hasRest = false;
            // hasRest skips the read so that moved bytes are parsed first; a read of -1 ends the
            // loop, and any partial frame in baCache is then dropped.
            while (hasRest || -1 != (i = frameSource.input.read(frameSource.buffer, k, frameSource.buffer.length - k))) {
                // After a move, i is just the k moved bytes; otherwise it is the new bytes plus
                // the k kept before them.
                i = (hasRest ? 0 : i) + k;
                hasRest = false;
                k = 0;
                // The frame length sits in the header; its position and the header size depend on the frame type
                if (isNewFrame) {
                    if (i < (frameSource.buffer[0] == 1 && frameSource.buffer[1] == 0x20 ? 6 : 8)) {
                        // Header not complete yet: keep its bytes and read the rest behind them
                        k = i;
                        continue;
                    }
                    // j is what b.b returns for the four header bytes plus the header size, and
                    // the three branches below compare it with i.
                    if (frameSource.buffer[0] == 1 && frameSource.buffer[1] == 0x20) {
                        baTemp[0] = frameSource.buffer[2];
                        baTemp[1] = frameSource.buffer[3];
                        baTemp[2] = frameSource.buffer[4];
                        baTemp[3] = frameSource.buffer[5];
                        j = android_serialport_api.b.b(baTemp) + 6;
                    } else {
                        baTemp[0] = frameSource.buffer[4];
                        baTemp[1] = frameSource.buffer[5];
                        baTemp[2] = frameSource.buffer[6];
                        baTemp[3] = frameSource.buffer[7];
                        j = android_serialport_api.b.b(baTemp) + 8;
                    }
                }
                DebugLog.log("SENTER.DEVICE_LOG", "rcv socket data***:" + String.format("frame_length = %d ,buffer_length = %d", j, i));
                if (j == i) {
                    baCurrent = android_serialport_api.b.a((baCache), Arrays.copyOfRange(frameSource.buffer, 0, j));
                    isNewFrame = true;
                    if (frameSource.listener != null) {
                        frameSource.listener.onFrame(baCurrent);
                    }
                    baCurrent = baCache = null;
                } else if (j > i) {
                    // Partial frame: keep it and wait for the remaining bytes
                    baCache = android_serialport_api.b.a((baCache), Arrays.copyOfRange(frameSource.buffer, 0, i));
                    isNewFrame = false;
                    // For example a 100-byte frame with 60 bytes received leaves j at 40, and the
                    // next read continues the frame without parsing a header.
                    j -= i;
                } else if (j < i) {
                    baCurrent = android_serialport_api.b.a((baCache), Arrays.copyOfRange(frameSource.buffer, 0, j));
                    isNewFrame = true;
                    if (frameSource.listener != null) {
                        frameSource.listener.onFrame(baCurrent);
                    }
                    baCurrent = baCache = null;
                    // Bytes after this frame start the next one
                    k = i - j;
                    // For example i = 130 and j = 100 move 30 bytes to offset 0, and the next pass
                    // takes i = 30 with no read.
                    System.arraycopy(frameSource.buffer, j, frameSource.buffer, 0, k);
                    hasRest = true;
                }

            }
        } catch (Exception e) {
            // Only these two messages yield the three-byte frame; any other exception is just
            // logged and the thread ends without notifying the listener.
            byte[] temp = new byte[3];
            e.printStackTrace();
            String stackTrace = e.toString();

            // A lost connection is reported to the listener as a 0xFF 0xFF 0xFF frame
            if (stackTrace.indexOf("Connection reset by peer") >= 0) {

                temp[0] = (byte) 0xff;
                temp[1] = (byte) 0xff;
                temp[2] = (byte) 0xff;
                if (frameSource.listener != null) {
                    frameSource.listener.onFrame(temp);
                }
            } else if (stackTrace.indexOf("Connection timed out") >= 0) {
                temp[0] = (byte) 0xff;
                temp[1] = (byte) 0xff;
                temp[2] = (byte) 0xff;
                if (frameSource.listener != null) {
                    frameSource.listener.onFrame(temp);
                }
            }


            DebugLog.log("SENTER.DEVICE_LOG", "IOException read error" + e.toString());
        }
    }
}
