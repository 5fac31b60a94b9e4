/*
 * Drives a card over a serial line. OpenPort powers the device, enables the port and opens
 * /dev/ttyHSL1 at 115200 baud. initCard then reads the CCID and checks two further reads for nine
 * FF bytes and status 9000, and writeSimData runs a write script for phonenum and imsi. Each
 * command is wrapped by getCMD, written to mOutputStream and answered by receiveData_cmd_4, and
 * check_is_timeOut decides whether SAM_FRAME_4145_HEAD follows. ClosePort, which also powers the
 * device off, precedes every return in initCard and writeSimData, so OpenPort is needed again
 * before each of them.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import static cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol.*;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import android_serialport_api.SerialPort;

import cn.com.ralvivan.shell.DeviceManager;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortCardReader extends HandlerThread {
	public final String TAG = "SerialPortCardReader";
	protected SerialPort serialPort = null;
	private OutputStream mOutputStream = null;
	private InputStream mInputStream = null;

	/**
	 * This field is static, so every instance shares it, and it is replaced each time another
	 * reader's looper becomes ready.
	 */
	private static Handler commandHandler;
	private Context context;
	private Handler handler;

	public SerialPortCardReader(Handler handler, Context context) {
		super("SerialPortCardReader Handler", Process.THREAD_PRIORITY_BACKGROUND);
		this.handler = handler;
		this.context = context;
		// Starting in the constructor means the thread and its looper exist as soon as the object
		// does, and onLooperPrepared then runs on that new thread.
		start();
	}

	/**
	 * 开启串口设备
	 * @param port  未使用
	 * @return  打开失败时返回false
	 */
	public boolean OpenPort(String port) {
		Log.d(TAG, "OpenPort*****");

		// Power-on and port enabling run even when the port is already open, and one second passes
		// before the device file is opened.
		DeviceManager.getInstance().powerOn();
		DeviceManager.getInstance().enablePort();

		try {
			String ttynum = "ttyHSL1";
			String device = "/dev/" + ttynum;

			SystemClock.sleep(1000);
			// Only missing objects are created, so repeated calls reuse an open port. An open error
			// closes the port and gives false.
			if (serialPort == null) {
				serialPort = new SerialPort(new File(device),
						115200, 0);
				Log.d(TAG,serialPort+"");
			}
			if (mOutputStream == null) {
				mOutputStream = serialPort.getOutputStream();
				Log.d(TAG,mOutputStream+"");
			}
			if (mInputStream == null) {
				mInputStream = serialPort.getInputStream();
				Log.d(TAG,mInputStream+"");
			}
		} catch (SecurityException e) {
			e.printStackTrace();
			// ClosePort also disables the port and powers off, undoing the two DeviceManager calls
			// above.
			ClosePort();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			ClosePort();
			return false;
		}
		return true;
	}

	/**
	 * 关闭串口设备
	 * @return  始终返回true
	 */
	public boolean ClosePort() {
		// The null check makes a repeated call skip the close, but disablePort and powerOff run on
		// every call, even if OpenPort never succeeded.
		if (serialPort != null) {
			Log.d(TAG, "ClosePort");
			serialPort.close();
			Log.d(TAG, "ClosePort ok");
			serialPort = null;
			mOutputStream = null;
			mInputStream =null;
		}
		DeviceManager.getInstance().disablePort();
		DeviceManager.getInstance().powerOff();
		return true;
	}

	// HandlerThread calls this once the new thread has initialized the
	// Looper:
	@Override
	protected void onLooperPrepared() {
		super.onLooperPrepared();
		// handleMessage matches only the default case and does nothing. The card methods run on
		// the caller's thread, not on this looper.
		commandHandler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				default:
					break;
				}
			}
		};
	}

	/**
	 * 读卡初始化：读取卡的ccid，并检查卡是否为空白卡
	 * @param byImsi 接收卡的ccid
	 * @return 状态码0 正常 -1: IO异常或状态返回不正常 1： 无卡
	 */
	public int initCard(byte[] byImsi) {
		byte[] bsendzhiling=null;
		byte[] szFileName=null;
		// Each frame is sent in order, and only the last response is kept to be decoded as the
		// CCID. A no-card reply sends SAM_FRAME_4145_HEAD but does not stop the loop.
		for (int i = 0; i < ICCID_READ_CMDS.length; i++) {
			bsendzhiling=getCMD(ICCID_READ_CMDS[i]);
			try {
				if(null != mOutputStream) {
					SenterLog.error("SENTER.DEVICE_LOG","serial write:" + ByteUtils.bytesToHexString(bsendzhiling));
					mOutputStream.write(bsendzhiling);
				}
			} catch (IOException e) {
				e.printStackTrace();
				try {
					// When the command write throws, SAM_FRAME_4145_HEAD is tried on the same
					// stream, and only a second failure ends initCard.
					mOutputStream.write(SAM_FRAME_4145_HEAD);
				} catch (IOException e2) {
					e2.printStackTrace();
					ClosePort();
					return -1;
				}
			}
			szFileName= receiveData_cmd_4(serialPort);
			if(check_is_timeOut(szFileName)){
				if(null != mOutputStream) {
					try {
						mOutputStream.write(SAM_FRAME_4145_HEAD);
					} catch (IOException e) {
						e.printStackTrace();
						ClosePort();
						return -1;
					}
				}
			}
		}
		// A CCID that is empty or contains eight zero digits also gets SAM_FRAME_4145_HEAD, and
		// execution still continues with the copy below.
		String hexccid =IdentityCardProtocol.getCIDStr_cmd_4(szFileName);
		// 判定ccid是否为空白卡
		if(hexccid.indexOf("00000000")>=0 || hexccid.length()==0 ){
			if(null != mOutputStream) {
				try {
					mOutputStream.write(SAM_FRAME_4145_HEAD);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return -1;
				}
			}
		}
		// byImsi must hold at least as many bytes as hexccid has in the platform default charset,
		// or arraycopy throws. Bytes past that length are left as they were.
		byte[] bccid=new byte[hexccid.getBytes().length];
		bccid=hexccid.getBytes();

		System.arraycopy(bccid, 0, byImsi, 0, bccid.length);// 拷贝CCID数据到返回数组byImsi里面
		SenterLog.error("SENTER.DEVICE_LOG","iccid ascii:" + ByteUtils.bytesToHexString(bccid));

		bsendzhiling=null;
		szFileName=null;
		for (int i = 0; i < IMSI_READ_CMDS.length; i++) {
			bsendzhiling=getCMD(IMSI_READ_CMDS[i]);
			if(null != mOutputStream) {
				SenterLog.error("SENTER.DEVICE_LOG","serial write:" + ByteUtils.bytesToHexString(bsendzhiling));
				try {
					mOutputStream.write(bsendzhiling);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return -1;
				}
			}
			szFileName= receiveData_cmd_4(serialPort);
			if(check_is_timeOut(szFileName)){
				if(null != mOutputStream) {
					try {
						mOutputStream.write(SAM_FRAME_4145_HEAD);
					} catch (IOException e) {
						e.printStackTrace();
						ClosePort();
						return -1;
					}
				}
			}
		}
		String hext="";
		// The hex string starts at index 2, skipping the 2-byte header. A 13-byte response gives
		// 22 characters: 18 for nine data bytes and 4 for the status word.
		for(int i=2; i<szFileName.length ; i++) {
			final String t = String.format("%02x", szFileName[i]);
			hext+=t;
		}
		if(hext.length()!=22) {
			// Any other length counts as no card, after resetCard has sent SELECT_MF_CMD.
			resetCard();
			ClosePort();
			return 1;//没有卡
		}
		String hexccid2=hext.substring(0, 18);
		String hexccid3=hext.substring(18, 22);
		// equalsIgnoreCase is needed because %02x emits lowercase, so a passing reply reads
		// ffffffffffffffffff9000.
		if(!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(hexccid2)) {
			resetCard();
			ClosePort();
			return 1;//只要不是空卡数据则是没有卡
		}
		if(!"9000".equalsIgnoreCase(hexccid3)) {
			resetCard();
			ClosePort();
			return 1;//卡数据状态返回不正常 也是没有卡
		}
		hext="";
		byte[] geshi1 = null;
		// Only the frame from the last command ends up in geshi1 and is checked.
		for (int i = 0; i < USIM_IMSI_READ_CMDS.length; i++) {
			byte[] bsendzhiling2=getCMD(USIM_IMSI_READ_CMDS[i]);
			if(null != mOutputStream) {
				SenterLog.error("SENTER.DEVICE_LOG","serial write:" + ByteUtils.bytesToHexString(bsendzhiling2));
				try {
					mOutputStream.write(bsendzhiling2);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return -1;
				}
			}
			geshi1= receiveData_cmd_4(serialPort);
			if(check_is_timeOut(geshi1)){
				if(null != mOutputStream) {
					try {
						mOutputStream.write(SAM_FRAME_4145_HEAD);
					} catch (IOException e) {
						e.printStackTrace();
						ClosePort();
						return -1;
					}
				}
			}
		}
		// The card is reset before this reply is checked. From here on a failed check returns -1
		// rather than 1.
		resetCard();
		for(int i=2; i<geshi1.length ; i++) {
			final String t = String.format("%02x", geshi1[i]);
			hext+=t;
		}
		if(hext.length()!=22) {
			ClosePort();
			return -1;//状态返回不正常
		}
		String hexccid4=hext.substring(0, 18);
		String hexccid5=hext.substring(18, 22);
		if(!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(hexccid4)) {
			ClosePort();
			return -1;//只要不是空卡数据则是没有卡
		}
		if(!"9000".equalsIgnoreCase(hexccid5)) {
			ClosePort();
			return -1;//卡数据状态返回不正常 也是没有卡
		}
		ClosePort();
		return 0;
	}

	/**
	 * 写sim卡资料
	 * @param imsi 要写入的IMSI
	 * @param phonenum 要写入的号码
	 * @return 是否写入成功
	 */
	public boolean writeSimData(String imsi, String phonenum) {
		// Only the "+86" text is removed, and any other characters pass into the hex string as
		// they are.
		phonenum = phonenum.replace("+86", "");

		String phonenum2013 = "801986" + phonenum + "F";

		// Each pair of characters is swapped. For example, phonenum 12345678901 gives
		// 80198612345678901F, which becomes 0891682143658709F1. The pair count is length / 2, so
		// an odd total length drops the trailing F.
		int afilenameLen = phonenum2013.length() / 2;
		String ahexfilename = "";
		for (int i = 0; i < afilenameLen; i++) {// 号码两位颠倒
			String acmd = phonenum2013.substring(1, 2);
			String bchar = phonenum2013.substring(0, 1);
			ahexfilename = ahexfilename + acmd;
			ahexfilename = ahexfilename + bchar;
			phonenum2013 = phonenum2013.substring(2);
		}

		// Each step after a ! has the form COMMAND,S,,STATUS: the hex before the first comma is
		// sent, and the text after ,, is the expected reply, where 9FXX accepts any reply starting
		// with 9F.
		String szFile1 = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
				+ ahexfilename + "FFFFFFFFFFFF,S,,9000";

		String[] arrbianma = szFile1.split("!");
		// j starts at 1 because the leading ! makes the first element of the split empty.
		for (int j=1; j<arrbianma.length; j++) {
			String strrow = arrbianma[j].toString();
			byte[] bsendzhiling = null;
			int nfati = strrow.indexOf(",,");
			String fstatus = "";
			if(-1 == nfati) {
				Log.d("", "写卡脚本格式解析返回字符错误！");
				ClosePort();
				return false;
			}
			fstatus = strrow.substring(nfati + 2).trim();
			strrow = strrow.substring(0, nfati);
			int nfati2 = strrow.indexOf(",");
			if(-1 == nfati2) {
				Log.d("", "写卡脚本格式解析脚本命令错误！");
				ClosePort();
				return false;
			}
			String sendhexzhiling = strrow.substring(0, nfati2);
			String sdata = sendhexzhiling;
			bsendzhiling = new byte[sdata.length() / 2];
			int index = 0;
			// Two hex characters make one byte. An odd length makes substring throw, and non-hex
			// text makes parseInt throw NumberFormatException; neither is caught here.
			for (int i = 0; i < sdata.length(); i += 2) {
				String t = sdata.substring(i, i + 2);
				int byt = Integer.parseInt(t, 16);
				bsendzhiling[index] = (byte) byt;
				index++;
			}
			SenterLog.error("SENTER.DEVICE_LOG","bsendzhiling:" + ByteUtils.bytesToHexString(bsendzhiling));
			bsendzhiling=getCMD(bsendzhiling);
			if(null != mOutputStream) {
				SenterLog.error("SENTER.DEVICE_LOG","serial write:" + ByteUtils.bytesToHexString(bsendzhiling));
				try {
					mOutputStream.write(bsendzhiling);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return false;
				}
			}
			byte[] frame=receiveData_cmd_4(serialPort);
			// After a timeout the frame is still decoded and compared below.
			if(check_is_timeOut(frame)){
				if(null != mOutputStream) {
					try {
						mOutputStream.write(SAM_FRAME_4145_HEAD);
					} catch (IOException e) {
						e.printStackTrace();
						ClosePort();
						return false;
					}
				}
			}
			String geshi1 = "";
			for(int i = 2; i < frame.length ; i++) {
				final String t = String.format("%02x", frame[i]);
				geshi1 += t;
			}
			if ("9FXX".equals(fstatus)) {
				if (!geshi1.toUpperCase().startsWith("9F")) {//返回数据，只有返回9F开头才是正常
					ClosePort();
					return false;
				}
			} else {
				// geshi1 holds no spaces, so splitting and rejoining leave it unchanged and the
				// test is an exact match against fstatus.
				String[] arrstatusdata = geshi1.split(" ");
				String hexstatusdata = "";
				for (int k = 0; k < arrstatusdata.length; k++) {
					hexstatusdata = hexstatusdata + arrstatusdata[k];
					hexstatusdata = hexstatusdata.trim();
				}
				if (!hexstatusdata.equals(fstatus)) {
					ClosePort();
					return false;
				}
			}
		}

		String img = "809" + imsi;
		String IMSIstring = "";

		String tmp = "";
		// "809" + imsi must have even length, so imsi needs an odd digit count, or the last
		// substring throws. For example, 123456789012345 gives 809123456789012345, which becomes
		// 081932547698103254.
		for (int i = 0; i < img.length(); i += 2) {// 每两位颠倒
			tmp = img.substring(i, i + 2);
			IMSIstring = IMSIstring + tmp.substring(1, 2) + tmp.substring(0, 1);
		}

		// The swapped IMSI string appears twice after the fixed command header.
		String IMSIStringdata = "A0F4000012" + IMSIstring + IMSIstring;
		SenterLog.error("SENTER.DEVICE_LOG","IMSI String:" + IMSIStringdata);

		byte[] dataChunk = new byte[IMSIStringdata.length() / 2];
		int jj = 0;
		for (int i = 0; i < IMSIStringdata.length(); i += 2) {
			String t = IMSIStringdata.substring(i, i + 2);
			int byt = Integer.parseInt(t, 16);
			dataChunk[jj] = (byte) byt;
			jj++;
		}
		SenterLog.error("SENTER.DEVICE_LOG","IMSI bsendzhiling:" + ByteUtils.bytesToHexString(dataChunk));
		dataChunk=getCMD(dataChunk);
		if(null != mOutputStream) {
			SenterLog.error("SENTER.DEVICE_LOG","serial write:" + ByteUtils.bytesToHexString(dataChunk));
			try {
				mOutputStream.write(dataChunk);
			} catch (IOException e) {
				e.printStackTrace();
				ClosePort();
				return false;
			}
		}
		byte[] bsendShuju2=receiveData_cmd_4(serialPort);
		if(check_is_timeOut(bsendShuju2)){
			if(null != mOutputStream) {
				try {
					mOutputStream.write(SAM_FRAME_4145_HEAD);
				} catch (IOException e) {
					e.printStackTrace();
					ClosePort();
					return false;
				}
			}
		}
		String geshi1 = "";
		for(int i=2; i<bsendShuju2.length ; i++) {
			final String t = String.format("%02x", bsendShuju2[i]);
			geshi1+=t;
		}
		// Only a bare 9000 after the 2-byte header counts as success.
		if (!geshi1.equals("9000")) {
			ClosePort();
			return false;
		}
		ClosePort();
		return true;

	}

	/**
	 * 重置卡
	 *
	 * @return 状态码 0 正常 -1: IO异常, 默认为出现读写异常
	 */
	private int resetCard() {
		// The reply is checked only for a timeout, and its content is not examined. On success the
		// port stays open, while both failure paths close it and return -1.
		byte[] bsendShuju = getCMD(SELECT_MF_CMD);
		byte[] card;
		try {
			if(null != mOutputStream) {
				SenterLog.error("SENTER.DEVICE_LOG","serial write:" + ByteUtils.bytesToHexString(bsendShuju));
				mOutputStream.write(bsendShuju);
			}
		}  catch (IOException e) {
			e.printStackTrace();
			try {
				mOutputStream.write(SAM_FRAME_4145_HEAD);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			ClosePort();
			return -1;
		}
		card= receiveData_cmd_4(serialPort);
		if(check_is_timeOut(card)){
			if(null != mOutputStream) {
				try {
					mOutputStream.write(SAM_FRAME_4145_HEAD);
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
