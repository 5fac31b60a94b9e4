/*
 * Sends commands to a USB card reader and reads its replies over the first interface's bulk
 * endpoints. The constructor opens and claims the device. transceive pads short commands to one
 * 64-byte packet, sends them with up to three attempts, reads a first 64-byte packet and then more
 * packets as the length header requires. readChunk serves only that follow-up reading. All
 * transfer methods are synchronized on the instance so exchanges do not interleave, and close
 * releases the connection.
 */
package cn.com.ralvivan.sdkdefault.link;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;

//wraps the bulk endpoints of a usb card reader to send commands and read responses
public class UsbCardTransport {
    private UsbManager usbManager = null;
    private UsbDevice usbDevice = null;
    private UsbDeviceConnection connection = null;
    private UsbInterface usbInterface = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;


    /**
     * Uses interface 0, with endpoint 1 as the outgoing side and endpoint 0 as the incoming side,
     * then opens the device and force-claims the interface so commands can be sent right after
     * construction.
     */
    public UsbCardTransport(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        usbInterface = this.usbDevice.getInterface(0);
        outEndpoint = usbInterface.getEndpoint(1);
        inEndpoint = usbInterface.getEndpoint(0);
        int vendorID = usbDevice.getVendorId();
        int productID = usbDevice.getProductId();
        connection = this.usbManager.openDevice(usbDevice);
        connection.claimInterface(usbInterface, true);
    }

    /**
     * Returns null when there is no connection or when reading the serial throws, since the
     * exception is swallowed.
     */
    public final String getSerialNumber() {
        String serial = null;
        try {
            if (connection != null)
                serial = connection.getSerial();
        } catch (Exception e) {

        }
        return serial;
    }

    //true when the response starts with one of the headers that are rejected
    private synchronized boolean isFailureResponse(byte[] respData) {
        byte[] header1 = {0x05, 0x00, 0x6d, 0x00};
        // The response buffer from transceive is always 64 bytes, so copying the first four bytes
        // stays in range.
        byte[] header = Arrays.copyOfRange(respData, 0, 4);
        byte[] t0_header = {0x03, 0x00, (byte) 0xf0, 0x00};
        if (!Arrays.equals(header1, header) && !Arrays.equals(t0_header, header)) {
            return false;
        }
        return true;
    }

    /**
     * Returns null if sending fails, if no reply bytes arrive, or if the reply starts with a
     * rejected header. Otherwise it returns the reply buffer, which is 64 bytes or a multiple of
     * 64 when extra packets were read.
     */
    public final synchronized byte[] transceive(byte[] cmdByte) {
        byte[] mResponse;
        mResponse = new byte[64];
        // Short commands are zero-padded to exactly one 64-byte packet. A send only counts as done
        // when the whole command goes out.
        if (cmdByte.length < 64) {
            byte[] mTmpBuffer = new byte[64];
            java.util.Arrays.fill(mTmpBuffer, (byte) 0x00);
            for (int i = 0; i < cmdByte.length; i++) {
                mTmpBuffer[i] = cmdByte[i];
            }
            cmdByte = mTmpBuffer;
        }

        long beforeTransceive = System.nanoTime();
        Arrays.fill(mResponse, (byte) 0x00);
        int transferred;

        // The send is repeated up to three times in total, and each attempt must transfer every
        // byte of the command.
        transferred = connection.bulkTransfer(outEndpoint, cmdByte,
                cmdByte.length, 3000);
        if (transferred != cmdByte.length) {
            transferred = connection.bulkTransfer(outEndpoint, cmdByte,
                    cmdByte.length, 3000);
        }
        if (transferred != cmdByte.length) {
            transferred = connection.bulkTransfer(outEndpoint, cmdByte,
                    cmdByte.length, 3000);
        }
        if (transferred != cmdByte.length) {
            return null;
        }


        // After padding the command is at least 64 bytes, so taking seven bytes is in range. When
        // they match this fixed pattern, no reply is read and null is returned.
        byte[] ttt = Arrays.copyOfRange(cmdByte, 0, 7);
        byte[] ttttt = new byte[]{0x40, 0x00, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
        if (Arrays.equals(ttt, ttttt)) {
            return null;
        }

        int received = connection.bulkTransfer(inEndpoint, mResponse, mResponse.length, 3000);
        long afterTransceive = System.nanoTime();

        if (received < 0) {
            return null;
        }
        if (received == 0) {
            return null;
        }

        if (isFailureResponse(mResponse)) {
            return null;
        }

        // The first two bytes give the total reply length as decoded by ByteUtils.bytesToShort.
        int lenOfResponse = 0;
        byte[] data = new byte[2];
        data[0] = mResponse[0];
        data[1] = mResponse[1];
        lenOfResponse = ByteUtils.bytesToShort(data);
        {
            // For example, if the header decodes to 150, then len starts at 86. One chunk brings
            // it to 22 and a second chunk to -42, which ends the loop, so 192 bytes are returned.
            // A chunk read that returns zero or less stops early and returns what was gathered.
            if (lenOfResponse - 64 > 0) {
                // the response is longer than one packet: read further 64-byte chunks
                byte[] dd;
                byte[] ddd = mResponse;
                int len = lenOfResponse - 64;
                while (true) {
                    dd = new byte[64];
                    int c = readChunk(dd);
                    if (c > 0)
                        ddd = ByteUtils.concatBytes(ddd, dd);
                    else
                        break;
                    len = len - 64;
                    if (len <= 0) break;
                }
                return ddd;
            } else {
                return mResponse;
            }
        }
    }

    /**
     * Fills the given buffer from the incoming endpoint with a 3-second timeout. It returns the
     * byte count, or a negative value when the transfer fails.
     */
    private synchronized int readChunk(byte[] respBuffer) {
        int transferred = 0;
        transferred = connection.bulkTransfer(inEndpoint, respBuffer,
                respBuffer.length, 3000);
        return transferred;
    }

    public final synchronized void close() {
        connection.close();
    }
}
