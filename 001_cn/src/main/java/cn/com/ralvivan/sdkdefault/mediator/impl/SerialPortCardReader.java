/*
 * Runs a background HandlerThread that drives a serial-attached card through HardwareControl and
 * IdCardProtocol. OpenPort switches on and selects the slot, then opens the port and its streams.
 * ClosePort closes them and powers the slot down. readIccid and writeCardScript each send framed
 * commands from buildRequest and read every reply with readFromPort. Each of their return
 * statements follows a ClosePort call, so OpenPort must run again before the next operation. After
 * its looper is ready, the thread creates a ReaderLooperHandler bound to it.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import android_serialport_api.SerialPort;
import cn.com.ralvivan.hardware.HardwareControl;
import cn.com.ralvivan.sdkdefault.helper.IdCardProtocol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortCardReader extends HandlerThread {

	private SerialPort serialPort = null;
	private OutputStream mOutputStream = null;
	private InputStream mInputStream = null;

	/**
	 * start() runs here, so onLooperPrepared follows on the new thread soon after construction.
	 */
	public SerialPortCardReader(Handler handler, Context context) {
		super("SerialPortCardReader Handler", Process.THREAD_PRIORITY_BACKGROUND);
		start();
	}

	public boolean OpenPort(String portPath) {
		Log.d(SerialPortCardReader.class.getSimpleName(), "OpenPort*****");
		HardwareControl.selectSlot();
		HardwareControl.powerOn();
		HardwareControl.selectSlot();
		HardwareControl.enableSerial();
		try {
			// The port opened is always /dev/ttyHSL1 at 115200 baud, whatever path the caller
			// passes.
			portPath = "/dev/ttyHSL1";
			// Waits one second after power-up and serial enable before opening the device.
			SystemClock.sleep(1000);
			// Each of the port and its two streams is only created when null, so a second OpenPort
			// reuses what is already open.
			if (serialPort == null) {
				serialPort = new SerialPort(new File(portPath), 115200, 0);
				Log.d(SerialPortCardReader.class.getSimpleName(), "" + serialPort);
			}
			if (mOutputStream == null) {
				mOutputStream = serialPort.getOutputStream();
				Log.d(SerialPortCardReader.class.getSimpleName(), "" + mOutputStream);
			}
			if (mInputStream == null) {
				mInputStream = serialPort.getInputStream();
				Log.d(SerialPortCardReader.class.getSimpleName(), "" + mInputStream);
			}

		} catch (SecurityException e) {
			e.printStackTrace();
			ClosePort();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			ClosePort();
			return false;
		}
		// Returns true once the port and its streams are open.
		return true;
	}

	public boolean ClosePort() {
		if (serialPort != null) {
			Log.d(SerialPortCardReader.class.getSimpleName(), "ClosePort");
			serialPort.close();
			Log.d(SerialPortCardReader.class.getSimpleName(), "ClosePort ok");
			serialPort = null;
			mOutputStream = null;
			mInputStream = null;
		}
		// The power-down sequence runs even when no port was open, so repeated calls are harmless,
		// and the result is always true.
		HardwareControl.selectSlot();
		HardwareControl.powerOff();
		HardwareControl.selectSlot();
		HardwareControl.disableSerial();
		return true;
	}

	/**
	 * Runs three command groups: resident, citizen and foreign. Returns -1 when a write fails or
	 * the foreign check fails, 1 when the citizen check fails, and 0 only when both checks pass.
	 * iccid must be at least as long as the decoded ccid text, or the arraycopy throws.
	 */
	public final int readIccid(byte[] iccid) {
		String ccid;
		byte[] responseData = null;
		byte[] command = null;

		// Only the reply to the last command in the group is kept. An empty reply only triggers an
		// extra readShortCommand, and the loop carries on.
		for (int i = 0; i < IdCardProtocol.residentCardCommands.length; i++) {
			command = IdCardProtocol.buildRequest(IdCardProtocol.residentCardCommands[i]);
			try {
				if (mOutputStream != null) {
					SenterLog.d("SENTER.DEVICE_LOG", "serial write:" + android_serialport_api.b.c(command));
					mOutputStream.write(command);
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					mOutputStream.write(IdCardProtocol.readShortCommand);
				} catch (IOException e1) {
					e1.printStackTrace();
					ClosePort();
					return -1;
				}
			}
			responseData = IdCardProtocol.readFromPort(serialPort);
			// 返回为空时，再发送一次读取指令
			if (IdCardProtocol.isEmptyResponse(responseData)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(IdCardProtocol.readShortCommand);
					} catch (IOException e) {
						e.printStackTrace();
						ClosePort();
						return -1;
					}
				}
			}
		}

		// An empty ccid, or one containing 00000000, only adds a readShortCommand; the ASCII bytes
		// are still copied into iccid.
		ccid = IdCardProtocol.decodeCcid(responseData);
		if (ccid.indexOf("00000000") >= 0 || ccid.length() == 0) {
			if (mOutputStream != null) {
				try {
					mOutputStream.write(IdCardProtocol.readShortCommand);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return -1;
				}
			}
		}

		final byte[] iccidAscii = ccid.getBytes();
		System.arraycopy(iccidAscii, 0, iccid, 0, iccidAscii.length);

		SenterLog.d("SENTER.DEVICE_LOG", "iccid ascii:" + android_serialport_api.b.c(iccidAscii));
		for (int i = 0; i < IdCardProtocol.citizenCardCommands.length; i++) {
			command = IdCardProtocol.buildRequest(IdCardProtocol.citizenCardCommands[i]);
			if (mOutputStream != null) {
				SenterLog.d("SENTER.DEVICE_LOG", "serial write:" + android_serialport_api.b.c(command));
				try {
					mOutputStream.write(command);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return -1;
				}
			}
			responseData = IdCardProtocol.readFromPort(serialPort);
			// 返回为空时，再发送一次读取指令
			if (IdCardProtocol.isEmptyResponse(responseData)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(IdCardProtocol.readShortCommand);
					} catch (IOException e) {
						e.printStackTrace();
						ClosePort();
						return -1;
					}
				}
			}
		}
		String ResIsoLogic = "";
		// Bytes from index 2 onward are turned into lowercase hex, two characters per byte. %02x
		// on a negative byte gives its unsigned value, for example 0xFF gives ff.
		for (int i = 2; i < responseData.length; i++) {
			String str = String.format("%02x", responseData[i]);// 0X%
			// 表示十六进制,02
			// 表示不足两位，前面补0，输出
			ResIsoLogic += str;
		}
		// Passing needs exactly 11 bytes after the first two: nine 0xFF bytes (18 f characters)
		// and then 90 00. equalsIgnoreCase lets the lowercase hex match these literals.
		if (ResIsoLogic.length() != 22) { // 返回数据须为22个十六进制字符
			sendCommandAndCheck();
			ClosePort();
			return 1;
		} else {
			String ResLogicChip = ResIsoLogic.substring(0, 18);
			String isoStatusWord = ResIsoLogic.substring(18, 22);
			if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(ResLogicChip)) {
				sendCommandAndCheck();
				ClosePort();
				return 1;
			} else {
				if (!"9000".equalsIgnoreCase(isoStatusWord)) {
					sendCommandAndCheck();
					ClosePort();
					return 1;
				}
			}
		}
		responseData = null;
		// The foreign group gets the same 22-character check, but a failure here returns -1
		// instead of 1.
		for (int i = 0; i < IdCardProtocol.foreignCardCommands.length; i++) {
			command = IdCardProtocol.buildRequest(IdCardProtocol.foreignCardCommands[i]);
			if (mOutputStream != null) {
				SenterLog.d("SENTER.DEVICE_LOG", "serial write:" + android_serialport_api.b.c(command));
				try {
					mOutputStream.write(command);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return -1;
				}
			}
			responseData = IdCardProtocol.readFromPort(serialPort);
			// 返回为空时，再发送一次读取指令
			if (IdCardProtocol.isEmptyResponse(responseData)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(IdCardProtocol.readShortCommand);
					} catch (IOException e) {
						e.printStackTrace();
						ClosePort();
						return -1;
					}
				}
			}
		}
		// Runs whatever the foreign reply holds. If it fails it closes the port itself, and the
		// later ClosePort calls still work because ClosePort skips the null port.
		sendCommandAndCheck();
		ResIsoLogic = "";
		for (int i = 2; i < responseData.length; i++) {
			String str = String.format("%02x", responseData[i]);// 0X%
			// 表示十六进制,02
			// 表示不足两位，前面补0，输出
			ResIsoLogic += str;
		}

		if (ResIsoLogic.length() != 22) { // 返回数据须为22个十六进制字符
			ClosePort();
			return -1;
		} else {
			String ResLogicChip = ResIsoLogic.substring(0, 18);
			String isoStatusWord = ResIsoLogic.substring(18, 22);
			if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(ResLogicChip)) {
				ClosePort();
				return -1;
			} else {
				if (!"9000".equalsIgnoreCase(isoStatusWord)) {
					ClosePort();
					return -1;
				}
			}
		}

		ClosePort();
		return 0;
	}

	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		new ReaderLooperHandler(this, getLooper());
	}

	/**
	 * Sends a fixed list of script steps, then one step carrying the phone number and one carrying
	 * the IMSI. Returns false when a step is malformed, a write fails or a reply does not match.
	 * Non-hex characters in phoneNum or imsi make parseInt throw.
	 */
	public final boolean writeCardScript(String imsi, String phoneNum) {
		String ftestfile_string = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF";
		phoneNum = phoneNum.replace("+86", "");
		String text = "801986" + phoneNum + "F";
		String tempstr = "";
		// Integer division: an odd-length text loses its last character.
		int cnt = text.length() / 2;
		// Swaps each pair of characters, so the leading 8019 becomes 0891. With an 11-digit
		// number, text has 18 characters and all 9 pairs are swapped.
		for (int i = 0; i < cnt; i++) { // 把手机号码的顺序两两调换
			String s = text.substring(1, 2);
			tempstr = tempstr + s;
			s = text.substring(0, 1);
			tempstr = tempstr + s;
			text = text.substring(2, text.length());
		}
		ftestfile_string += tempstr + "FFFFFFFFFFFF,S,,9000";
		// The script starts with '!', so element 0 is empty and the loop begins at 1.
		String[] filepath_array = ftestfile_string.split("!");
		for (int k = 1; k < filepath_array.length; k++) {
			int flag = filepath_array[k].indexOf(",,");
			if (-1 == flag) {
				Log.d("", "写卡脚本格式解析返回字符错误！");
				ClosePort();
				return false;
			}
			// Each step has the form command,S,,reply. The text after ",," is the expected reply,
			// and the text before the first comma is the hex command.
			String firstRevStr = filepath_array[k].substring(flag + 2).trim();
			flag = filepath_array[k].substring(0, flag).indexOf(",");
			if (-1 == flag) {
				Log.d("", "写卡脚本格式解析脚本命令错误！");
				ClosePort();
				return false;
			}
			String sendzhiling = filepath_array[k].substring(0, flag);
			byte[] bsendzhiling = new byte[sendzhiling.length() / 2];
			int m = 0;
			// Each two hex characters become one byte, so a 14-character command yields 7 bytes.
			for (int i = 0; i < sendzhiling.length(); i = i + 2) {
				bsendzhiling[m] = (byte) Integer.parseInt(sendzhiling.substring(i, i + 2), 16);// 16进制转为10进制
				m++;
			}
			SenterLog.d("SENTER.DEVICE_LOG", "bsendzhiling:" + android_serialport_api.b.c(bsendzhiling));
			byte[] bSenderData = IdCardProtocol.buildRequest(bsendzhiling);
			if (null != mOutputStream) {
				SenterLog.d("SENTER.DEVICE_LOG", "serial write:" + android_serialport_api.b.c(bSenderData));
				try {
					mOutputStream.write(bSenderData);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return false;
				}
			}
			byte[] bResponse = IdCardProtocol.readFromPort(serialPort);
			// 返回为空时，再发送一次读取指令
			if (IdCardProtocol.isEmptyResponse(bResponse)) {
				if (mOutputStream != null) {
					try {
						mOutputStream.write(IdCardProtocol.readShortCommand);
					} catch (IOException e) {
						e.printStackTrace();
						ClosePort();
						return false;
					}
				}
			}
			String ResIsoLogic = "";
			for (int i = 2; i < bResponse.length; i++) {
				String str = String.format("%02x", bResponse[i]);// 0X%
				// 表示十六进制,02
				// 表示不足两位，前面补0，输出
				ResIsoLogic += str;
			}
			// The expected reply 9FXX accepts any reply whose first byte is 0x9F. Every other
			// expected value needs an exact match, and splitting the hex on spaces leaves it
			// unchanged because %02x produces no spaces.
			if ("9FXX".equals(firstRevStr)) {
				if (!ResIsoLogic.toUpperCase().startsWith("9F")) {
					ClosePort();
					return false;
				}
			} else {
				String isoTrimFront = "";
				String[] strArray = ResIsoLogic.split(" ");
				for (int i = 0; i < strArray.length; i++) {
					isoTrimFront += strArray[i];
					isoTrimFront = isoTrimFront.trim();
				}
				if (!isoTrimFront.equals(firstRevStr)) {
					ClosePort();
					return false;
				}
			}
		}
		// IMSI写入卡脚本
		String txt = "A0F4000012";
		String tempstr1 = "809" + imsi;
		String tempstr2 = "";
		// Needs "809" + imsi to have an even length; an odd length makes the last substring run
		// past the end and throw.
		for (int i = 0; i < tempstr1.length(); i += 2) { // 两两调换
			String tmpStr = tempstr1.substring(i, i + 2);
			String s1 = tmpStr.substring(0, 1);
			String s2 = tmpStr.substring(1, 2);
			tempstr2 = tempstr2 + s2;
			tempstr2 = tempstr2 + s1;
		}
		// The swapped IMSI text is appended twice after the fixed command prefix.
		txt = txt + tempstr2 + tempstr2;
		SenterLog.d("SENTER.DEVICE_LOG", "IMSI String:" + txt);
		// 发送写IMSI脚本
		byte[] bsendzhiling = new byte[txt.length() / 2];
		int k = 0;
		for (int i = 0; i < txt.length(); i = i + 2) {
			bsendzhiling[k] = (byte) Integer.parseInt(txt.substring(i, i + 2), 16);// 16进制转为10进制
			k++;
		}
		SenterLog.d("SENTER.DEVICE_LOG", "IMSI bsendzhiling:" + android_serialport_api.b.c(bsendzhiling));
		byte[] bSenderData = IdCardProtocol.buildRequest(bsendzhiling);
		if (null != mOutputStream) {
			SenterLog.d("SENTER.DEVICE_LOG", "serial write:" + android_serialport_api.b.c(bSenderData));
			try {
				mOutputStream.write(bSenderData);
			} catch (IOException e) {
				e.printStackTrace();
				ClosePort();
				return false;
			}
		}
		byte[] bResponse = IdCardProtocol.readFromPort(serialPort);
		// 返回为空时，再发送一次读取指令
		if (IdCardProtocol.isEmptyResponse(bResponse)) {
			if (mOutputStream != null) {
				try {
					mOutputStream.write(IdCardProtocol.readShortCommand);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return false;
				}
			}
		}
		String ResIsoLogic = "";
		for (int i = 2; i < bResponse.length; i++) {
			String str = String.format("%02x", bResponse[i]);// 0X%
			// 表示十六进制,02
			// 表示不足两位，前面补0，输出
			ResIsoLogic += str;
		}
		// Only an exact 9000 after the first two bytes counts as success.
		if (!ResIsoLogic.equals("9000")) {
			ClosePort();
			return false;
		}
		ClosePort();
		return true;
	}

	/**
	 * Sends selectAppCommand. Returns 0 and leaves the port open on a non-empty reply. Returns -1
	 * after closing the port when the write throws or the reply is empty.
	 */
	private int sendCommandAndCheck() {
		byte[] command = IdCardProtocol.buildRequest(IdCardProtocol.selectAppCommand);
		try {
			if (mOutputStream != null) {
				SenterLog.d("SENTER.DEVICE_LOG", "serial write:" + android_serialport_api.b.c(command));
				mOutputStream.write(command);
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				mOutputStream.write(IdCardProtocol.readShortCommand);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ClosePort();
			return -1;
		}
		byte[] responseData = IdCardProtocol.readFromPort(serialPort);
		// 返回为空时，再发送一次读取指令并关闭串口
		if (IdCardProtocol.isEmptyResponse(responseData)) {
			if (mOutputStream != null) {
				try {
					mOutputStream.write(IdCardProtocol.readShortCommand);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			ClosePort();
			return -1;
		}
		return 0;
	}

}
