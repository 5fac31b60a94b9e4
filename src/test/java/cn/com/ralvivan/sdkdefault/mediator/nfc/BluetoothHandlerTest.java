package cn.com.ralvivan.sdkdefault.mediator.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.ralvivan.model.IdentityCard;

import com.ralvivan.ndk.bluenetcomm;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DecodingServer;
import stubs.ReaderEmulator;

/** The result frame the decoding server hands to BluetoothHandler.handleCardData. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHandlerTest {
    private final List<Message> messages = new ArrayList<>();

    private BluetoothHandler handler() throws InterruptedException {
        BluetoothHandler handler = new BluetoothHandler(new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m))),
                RuntimeEnvironment.getApplication());
        while (BluetoothHandler.messageHandler == null || BluetoothHandler.messageHandler.getLooper() != handler.getLooper())
            Thread.sleep(10);
        handler.nfcReader = new bluenetcomm(null, handler, BluetoothHandler.messageHandler);
        return handler;
    }

    private Message awaitMessage(int what) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages)
                if (m.what == what)
                    return m;
            Thread.sleep(20);
        }
        throw new AssertionError("no message " + what + " in " + messages.size());
    }

    private static byte[] field(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        return new byte[]{(byte) bytes.length, 0};
    }

    @Test
    public void readsTextPhotoAndTheBbTrailer() throws Exception {
        ReaderEmulator card = ReaderEmulator.fromFile("stubs/card.properties");
        ByteArrayOutputStream trailer = new ByteArrayOutputStream();
        trailer.write(new byte[]{(byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB, (byte) 0xBB});
        for (String value : new String[]{"uuid-1", "20240101", "signature"}) {
            trailer.write(field(value));
            trailer.write(value.getBytes(StandardCharsets.US_ASCII));
        }
        byte[] frame = DecodingServer.resultFrame(card.file(1), card.file(2), trailer.toByteArray());
        handler().handleCardData(frame, new byte[]{1, 2}, new byte[]{(byte) 0xAB});
        IdentityCard read = (IdentityCard) awaitMessage(30000003).obj;
        assertEquals("张三", read.name.trim());
        assertEquals(256, read.originalBytes.length);
        assertEquals(1024, read.picwlt.length);
        assertEquals("uuid-1", read.Uuid);
        assertEquals("20240101", read.TimeTag);
        assertEquals("signature", read.SignStr);
        assertEquals("01 02 ", read.DN);
        assertEquals("AB", read.UID);
    }

    @Test
    public void aPhotoLongerThanTheFrameIsRejected() throws Exception {
        ReaderEmulator card = ReaderEmulator.fromFile("stubs/card.properties");
        byte[] frame = DecodingServer.resultFrame(card.file(1), card.file(2), new byte[0]);
        int record = 8 + 3; // the 14-byte head starts after the frame head and the first chunk's head
        frame[record + 12] = (byte) 0x7F; // photo length far past the end of the frame
        BluetoothHandler handler = handler();
        handler.handleCardData(frame, new byte[0], new byte[0]);
        awaitMessage(90000009);
        assertTrue(messages.stream().noneMatch(m -> m.what == 30000003));
    }
}
