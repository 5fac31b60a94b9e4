/*
 * Exchanges 64-byte bulk packets with a USB card reader. The constructor claims interface 0 and
 * writes to endpoint 1 and reads from endpoint 0. transceive pads each command, writes it, reads
 * the first response packet, then reads as many more packets as the response's length field
 * requires. All exchanges go through the instance monitor, so only one runs at a time.
 */
package cn.com.ralvivan.sdkdefault.transport;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import android_serialport_api.ByteUtil;

import java.util.Arrays;

public class UsbCardReader {
	//相关usb设备
	private UsbManager usbManager = null;
	private UsbDevice usbDevice = null;
	private UsbDeviceConnection connection = null;
	private UsbInterface usbInterface = null;
	private UsbEndpoint readEndpoint = null;
	private UsbEndpoint writeEndpoint = null;
	
	public UsbCardReader(UsbManager usb, UsbDevice device){
		usbManager = usb;
		usbDevice = device;
		//相关usb设备接口
		usbInterface = usbDevice.getInterface(0);
		writeEndpoint = usbInterface.getEndpoint(1);
		readEndpoint = usbInterface.getEndpoint(0);
		usbDevice.getVendorId();
		usbDevice.getProductId();
		connection = usbManager.openDevice(usbDevice);
		boolean forceClaim = true;
		connection.claimInterface(usbInterface, forceClaim);
	}
	
	/**
	 *  获得usb设备序列号
	 * @return 序列号
	 */
	
	public final String getSerialNumber() {
		// Null when there is no connection or getSerial throws.
		String ret = null;
		try {
			if (connection != null) {
				ret = connection.getSerial();
			}
		} catch (Exception e) {

		}
		return ret;
	}
	/**
	 * 判断响应帧头是否为下列任一帧头，是则调用方丢弃该响应
	 * @param byteAray 响应报文
	 * @return 帧头匹配时返回true
	 */
	private synchronized boolean isValidFrame(byte[] byteAray) {
		// True when the first four bytes match either header; transceive then drops the response
		// and returns null.
		boolean flag = true;
		final byte[] VALID_FRAME_982C = { 0x05, 0x00, 0x6D, 0x00 };
		final byte[] VALID_FRAME_983A = { 0x03, 0x00, (byte) 0xF0, 0x00 };
		byte[] tempResult1 = Arrays.copyOfRange(byteAray, 0, 4);

		if (!Arrays.equals(VALID_FRAME_982C, tempResult1)) {
			byte[] tempResult2 = Arrays.copyOfRange(byteAray, 0, 4);
			if (!Arrays.equals(VALID_FRAME_983A, tempResult2)) {
				flag = false;
			}
		}
		return flag;
	}
	/**
	 *  发送命令并读取响应报文
	 * @param cmd 要发送的命令
	 * @return 返回值
	 */
	public final synchronized byte[] transceive(byte[] cmd) {
		// 读取数据Buffer
		byte[] result = new byte[64];
		// Commands under 64 bytes are copied into a zeroed 64-byte array; longer ones are sent as
		// they are.
		if (cmd.length < 64) {
			byte[] orig = cmd;
			cmd = new byte[64];
			Arrays.fill(cmd, (byte) 0);
			for (int i = 0; i < orig.length; i++) {
				cmd[i] = orig[i];
			}
		}
		int iRet = -1;
		System.nanoTime();
		Arrays.fill(result, (byte) 0); 
		
		// Up to three write attempts are made. Only writing the whole command counts as success.
		iRet = connection.bulkTransfer(writeEndpoint, cmd, cmd.length, 3000);  //写命令帧

		if (iRet != cmd.length) {
			iRet = connection.bulkTransfer(writeEndpoint, cmd, cmd.length, 3000);
		}
		if(iRet != cmd.length){
			iRet = connection.bulkTransfer(writeEndpoint, cmd, cmd.length, 3000);
		}
		if (iRet != cmd.length) {
			return null;
		}
		// A command starting with this seven-byte prefix gets no read and returns null once the
		// write succeeds.
		if(Arrays.equals(Arrays.copyOfRange(cmd, 0, 7), new byte[]{0x40,0x00,(byte)0xAA,(byte)0xAA,(byte)0xAA,(byte)0x96,0x69})){
			return null;
		}

		iRet = connection.bulkTransfer(readEndpoint, result, result.length, 3000); //读取相应报文
		System.nanoTime();

		if (iRet < 0) {
			return null;
		}
		if (iRet == 0) {
			return null;
		}
		if (isValidFrame(result)) {
			return null;
		}
		byte[] data_length_field = new byte[2];  // 长度域
		data_length_field[0] = result[0];
		data_length_field[1] = result[1];
		// The first two response bytes give the whole frame length; 64 or less means the first
		// packet holds it all.
		int iFrameLen = ByteUtil.byteToLeBytesShort(data_length_field);  //数据长度
		if (iFrameLen - 64 <= 0)  // 一包读完
			return result;
		int iRet1; // 本次读取的字节数
		byte[] nextPacket; // 后续的64字节包
		iFrameLen -= 64;
		// Example: frame length 150 leaves 86 after the first packet, and two more reads drop it
		// to 22 and then -42, giving a 192-byte result. Each packet is appended whole even on a
		// short read, and a failed read returns what has been gathered so far.
		do {
			nextPacket = new byte[64];
			iRet1 = readBulk(nextPacket);  							
			if (iRet1 <= 0)
				return result;
			result = ByteUtil.concatBytes(result, nextPacket);
			iFrameLen -= 64;
		} while (iFrameLen > 0);
		return result;			
	}
	private synchronized int readBulk(byte[] readBuf){
		return connection.bulkTransfer(readEndpoint, readBuf, readBuf.length, 3000);
	}
	
	public final synchronized void closeConnection(){ 
		connection.close();
	}
}
