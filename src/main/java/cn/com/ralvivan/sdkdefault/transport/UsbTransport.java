/*
 * Exchanges 64-byte packets with a USB device over bulk endpoints. The constructor opens the
 * device and claims interface 0, taking endpoint 1 for output and endpoint 0 for input. transceive
 * then writes one command and reads the reply packets, and close closes the connection.
 * transceive, readchue and close lock the instance, so exchanges do not interleave.
 */
package cn.com.ralvivan.sdkdefault.transport;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;

import java.util.Arrays;

public class UsbTransport {
	private UsbManager usbManager = null;
	private UsbDevice device = null;
	private UsbDeviceConnection connection = null;
	private UsbInterface usbInterface = null;
	private UsbEndpoint inEndpoint = null;
	private UsbEndpoint outEndpoint = null;

	private int vendorId;// 设备供应商ID
	private int productId;// 设备产品ID

	// //////////////////////////////////////////////////////////////////////
	// 公有方法
	// //////////////////////////////////////////////////////////////////////
	public UsbTransport(UsbManager usbManager, UsbDevice device) {
		this.usbManager = usbManager;
		this.device = device;
		usbInterface = this.device.getInterface(0);

		outEndpoint = usbInterface.getEndpoint(1);
		inEndpoint = usbInterface.getEndpoint(0);
		vendorId = device.getVendorId();
		productId = device.getProductId();

		connection = this.usbManager.openDevice(device);
		// Claims with force set to true, which detaches any kernel driver bound to the interface.
		connection.claimInterface(usbInterface, true);
	}

	/**
	 * Returns null when there is no connection or the call throws.
	 */
	public String getSerialNumber() {
		String result = null;
		try {
			if (connection != null) {
				result = connection.getSerial();
			}
		} catch (Exception ee) {
		}
		return result;
	}

	/**
	 * True when the first four bytes match either of two fixed status frames; transceive then
	 * returns null.
	 */
	private synchronized boolean isErrorFrame(byte[] readbuff) {
		byte[] regebuff_error = new byte[] { 0x05, 0x00, 0x6D, 0x00 };
		byte[] regebuff_noconnect = new byte[] { 0x03, 0x00, (byte) 0xF0, 0x00 };

		if (Arrays.equals(regebuff_error, Arrays.copyOfRange(readbuff, 0, 4))
				|| Arrays.equals(regebuff_noconnect,
				Arrays.copyOfRange(readbuff, 0, 4))) {
			return true;
		} else {
			return false;
		}
	}

	public synchronized byte[] transceive(byte[] buff) {
		byte[] tmpbuff = new byte[64];
		// Commands are zero-padded to one 64-byte packet. A write counts as done only when the whole
		// command goes out.
		if (buff.length < 64) {
			byte[] sndbuff = new byte[64];
			Arrays.fill(sndbuff, (byte) 0x00);
			for (int i = 0; i < buff.length; ++i) {
				sndbuff[i] = buff[i];
			}
			buff = sndbuff;
		}

		Long timelong = System.nanoTime();
		Arrays.fill(tmpbuff, (byte) 0x00);
		int writelen = 0;

		// Up to three write attempts, each with a 3000 ms timeout. Returns null if none writes the
		// whole command.
		writelen = connection.bulkTransfer(outEndpoint, buff, buff.length, 3000);
		if (writelen != buff.length) {
			writelen = connection.bulkTransfer(outEndpoint, buff, buff.length, 3000);
		}
		if (writelen != buff.length) {
			writelen = connection.bulkTransfer(outEndpoint, buff, buff.length, 3000);
		}
		if (writelen != buff.length) {
			return null;
		}

		// 此命令头不读取应答
		byte[] verifyHead = new byte[] { 0x40, 0x00, (byte) 0xAA, (byte) 0xAA,
				(byte) 0xAA, (byte) 0x96, 0x69 };
		byte[] sendHeader = Arrays.copyOfRange(buff, 0, verifyHead.length);
		// Commands starting with this header get no read, so null here does not mean failure.
		if (Arrays.equals(verifyHead, sendHeader)) {
			return null;
		}

		// First reply packet. Null is returned on a timeout, a zero-length read or a matched
		// status frame.
		int panduan = connection.bulkTransfer(inEndpoint, tmpbuff,
				tmpbuff.length, 3000);
		timelong = System.nanoTime();
		if (panduan < 0) {
			return null;
		} else if (panduan == 0) {
			return null;
		} else if (isErrorFrame(tmpbuff)) {
			return null;
		} else {
			byte[] rcvbuff = tmpbuff;
			byte[] datalen = new byte[2];
			datalen[0] = tmpbuff[0];
			datalen[1] = tmpbuff[1];
			// The first two reply bytes give the total length, and further packets are read until
			// it is covered. For example, 150 reads two more packets (86 left, then 22) and
			// returns 192 bytes, padding included.
			int len = ByteUtils.bytesToShort(datalen);
			int ffff = len - 64;
			if (ffff <= 0) {
				return rcvbuff;
			}
			do {
				tmpbuff = new byte[64];
				panduan = readchue(tmpbuff);
				// A failed or empty packet ends the loop early and returns the packets gathered so
				// far.
				if (panduan <= 0) {
					return rcvbuff;
				}
				rcvbuff = ByteUtils.concatBytes(rcvbuff, tmpbuff);
				ffff = ffff - 64;
			} while (ffff > 0);
			return rcvbuff;
		}
	}

	private synchronized int readchue(byte[] tmpbuff) {
		return connection.bulkTransfer(inEndpoint, tmpbuff, tmpbuff.length,
				3000);
	}

	public synchronized void close() {
		connection.close();
	}
}
