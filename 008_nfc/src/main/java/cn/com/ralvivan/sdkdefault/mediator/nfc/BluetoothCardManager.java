/*
 * Runs a background thread that drives a Bluetooth card reader and a native network bridge for one
 * session at a time, and runs SIM-card command scripts over the same link. openBluetoothDevice
 * opens a BlueLink and builds the bluenetcomm bridge. startSession reads the SIM serial and device
 * ID, and connectServer sends the reader its init command, tunes the static CardCommands block
 * settings from the reader's reply and connects to the server. waitForResult then polls the
 * volatile state and finished fields until success, failure or timeout. parseCardData, decodePhoto
 * and the timeout path post their results to the static workHandler, which exists only once this
 * thread's looper is ready. readCardSerial, initSimCard and readRootKey send command sequences,
 * and on a transmit or receive error each sends the exit command and closes Bluetooth.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.common.util.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.CardCommands;
import cn.com.selnorio.idcr.DecodeWlt;

import com.ralvivan.ndk.bluenetcomm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs its own looper at background priority, so work posted to workHandler runs off the caller's
 * thread.
 */
public final class BluetoothCardManager extends HandlerThread {
	
	// ****************变量定义区*******************
	BlueLink blueLink = null;
	private BluetoothDevice device;//蓝牙设备
	/**
	 * Filled by startSession from TelephonyManager; a fixed serial replaces a null or empty value,
	 * and connectServer passes it to Connect.
	 */
	private String simSerial = "";	//SIM卡号
	
	private int port;				//服务器端口
	private String serverAddress;	//服务器地址

	/**
	 * Device ID from TelephonyManager.getDeviceId, logged and passed to the server in
	 * connectServer.
	 */
	private String meid = "";
	/**
	 * Set through setKeyName and passed unchanged to the native Connect call.
	 */
	private String keyName = "";

	Handler uiHandler;
	/**
	 * waitForResult serializes this into JSON and reads avatar.length without a null check, so
	 * avatar must be set before a successful result.
	 */
	IdentityCardZ cardInfo = new IdentityCardZ();
	Context context;
	
	static int version = 2;
	/**
	 * Static, so the most recently started instance replaces it for every caller; it stays null
	 * until onLooperPrepared has run on the new thread.
	 */
	static Handler workHandler;
	private String samId = "";
	/**
	 * When true, connectServer does not send the 10000001 notice to the UI; startSession clears
	 * it.
	 */
	boolean stopped = false;
	boolean finished = false;
	/**
	 * startSession sets it to -2; waitForResult treats 0 and 5 as success once finished is set,
	 * and treats 1, 2 and -1 as immediate failure. It is volatile because waitForResult polls it
	 * in a loop.
	 */
	volatile int state = 0;

	private volatile int phase = 0;
	private String jsonResult;

	/**
	 * Return code of the last transmit; 248 means the transmit or receive failed, and it is preset
	 * to 248 so a null blueLink counts as a failure.
	 */
	int lastResult = 0;
	/**
	 * Created in openBluetoothDevice and closed and dropped in parseCardData, so it exists once
	 * per open link.
	 */
	bluenetcomm netComm = null;

	// ****************函数实现区*******************
	public BluetoothCardManager(Handler h, Context context) {
		// Names the thread and gives it background priority.
		super("BlueTooth Handler",
				android.os.Process.THREAD_PRIORITY_BACKGROUND);
		this.uiHandler = h;
		this.context = context;
		// The thread starts inside the constructor, so workHandler is set asynchronously and may
		// still be null when the constructor returns.
		this.start();
	}

	@Override
	protected final void onLooperPrepared() {
		super.onLooperPrepared();
		// The handler is bound to this thread's looper and gets this manager, so the 30000003,
		// 40000004, 10002 and 90000001 messages are handled here.
		workHandler = new MessageHandler(this, this.getLooper());
	}

	
	/**
	 * Blocks the caller until waitForResult returns. It returns "-1" when no device was obtained
	 * by openBluetoothDevice.
	 */
	public final String startSession() {
		
		this.finished = false;

		// Set before the device check, so even the early "-1" return leaves state at a value
		// waitForResult counts as neither success nor failure.
		this.state = -2;
		if (null == device) {//若未重新获取远程蓝牙对象，
			return "-1";
		}
		this.phase = 1;
		version = 2;
		this.stopped = false;
		this.simSerial = ((TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE))
				.getSimSerialNumber();// 获取SIM卡序列号ICCID
		if (this.simSerial == null || this.simSerial.length() <= 0) {// 当未能获取到SIM卡序列号时默认为8986009615159A606708
			this.simSerial = "8986009615159A606708";
		}
		// "phone" is the value of Context.TELEPHONY_SERVICE, so this is the same service as above.
		this.meid = ((TelephonyManager) this.context.getSystemService("phone"))
				.getDeviceId();
		
		DeviceLogger.Log("SENTER.DEVICE_LOG","MEID: "+meid);
		
		// Runs on the caller's thread and finishes before polling starts; a failed connection
		// reports through workHandler, not through a return value.
		connectServer();
		return waitForResult();// 阻塞调用函数，等待返回结果
	}

	/**
	 * 解码读卡器返回数据，对解码获取的身份证信息赋值
	 * @param data 数据
	 * @param key  密钥
	 */

	public final void parseCardData(byte[] data, byte[] key) {
		
		DeviceLogger.Log("SENTER.DEVICE_LOG",">1024");
		
		// Resets the reader, then closes the native bridge. netComm must be non-null here, so this
		// can run only once per openBluetoothDevice.
		if (blueLink != null) {
			blueLink.transmit(CardCommands.resetCommand);//复位读卡器
		}

		netComm.Close();
		netComm = null;
		
		byte[] newData, retData, decData, fpData = null;
		// The header is stripped and the frame decoded. A null result or a buffer too short for
		// the two length fields closes the link without posting anything.
		newData = CardCommands.stripHeader(data);
		decData = CardCommands.decodeFrame(newData);// 获取解码后的身份证信息
		int pos = 0, len = 0, len2 = 0, morelen = 0;
		// Layout from offset 10: a 2-byte text length, a 2-byte photo length, the text bytes, then
		// the photo bytes. Example: bytes 00 01 04 00 give len=256 and len2=1024, text at 14..269,
		// photo at 270..1293, and pos=1294 after both.
		pos = 10;		// 指向身份证数据结构总字节长度
		if (decData == null || !inRange(decData, pos, 4)) {
			closeBluetooth();
			return;
		}
		len = (decData[pos] << 8)
				+ decData[pos + 1];		// 身份证数据结构总字节长度
		len2 = (decData[pos + 2] << 8)
				+ decData[pos + 3];		// 照片压缩字节长度

		// Each inRange check guards the copy that follows it; on failure the link is closed and no
		// card is posted.
		if (!inRange(decData, pos + 4, len)) {
			closeBluetooth();
			return;
		}
		retData = new byte[len];					// 身份证数据结构
		System.arraycopy(decData, pos + 4, retData, 0, len);

		pos += 4 + len;
		if (!inRange(decData, pos, len2)) {
			closeBluetooth();
			return;
		}
		// parseCard gets the whole decoded buffer, while retData keeps only the text block for
		// originalBytes and originalString.
		IdentityCard card = CardCommands.parseCard(decData);// 解析得到身份证信息

		card.DN = ByteUtils.decodeName(key);

		card.SAMID = this.samId;

		card.originalBytes = retData; // 身份证原始数据
		card.originalString = Base64.encodeToString(retData, Base64.NO_WRAP);// 对原始数据进行Base64编码

		fpData = new byte[len2]; 				// 照片压缩数据
		System.arraycopy(decData, pos, fpData, 0, len2);

		byte[] wlt = new byte[2];
		wlt[0] = 0x00;
		wlt[1] = 0x20;
		byte[] lenWlt = ByteUtils.intBytes(len2);

		byte[] forway = ByteUtils.combine(wlt, lenWlt);
		ByteUtils.combine(forway, fpData);

		// Optional trailer after the photo: five equal marker bytes at pos+1..pos+5, with the byte
		// at pos not examined. Both branches test the same five bytes, so at most one of them
		// matches.
		pos += len2;
		// The length must exceed pos+5 so that pos+5 is a valid index. If a trailer exists but
		// neither marker matches, the four fields keep whatever parseCard set.
		if (decData.length > pos + 5){
			if (decData[pos + 1] == (byte) 0xaa && decData[pos + 2] == (byte) 0xaa
					&& decData[pos + 3] == (byte) 0xaa
					&& decData[pos + 4] == (byte) 0xaa
					&& decData[pos + 5] == (byte) 0xaa) {
				if (!inRange(decData, pos + 6, 32)) {
					closeBluetooth();
					return;
				}
				// The 0xaa marker carries a fixed 32-byte check code right after the markers.
				byte[] checkcode = new byte[32];
				System.arraycopy(decData, pos + 6, checkcode, 0, 32);// 共32个
				
				DeviceLogger.Log("SENTER.DEVICE_LOG","checksum:"+ ByteUtils.toHex(checkcode));
				card.checkcode = new String(checkcode);
				
				DeviceLogger.Log("SENTER.DEVICE_LOG",new String(checkcode));
			}
			
			if (decData[pos + 1] == (byte) 0xbb && decData[pos + 2] == (byte) 0xbb
					&& decData[pos + 3] == (byte) 0xbb
					&& decData[pos + 4] == (byte) 0xbb
					&& decData[pos + 5] == (byte) 0xbb) {
				
				if (!inRange(decData, pos + 6, 2)) {
					closeBluetooth();
					return;
				}
				byte[] bs = new byte[2];
				bs[0] = decData[pos + 6];
				bs[1] = decData[pos + 7];
				// The 0xbb marker carries three fields, each a 2-byte length read by
				// ByteUtils.bytesToInt followed by that many bytes.
				int bLen = ByteUtils.bytesToInt(bs);

				if (!inRange(decData, pos + 8, bLen)) {
					closeBluetooth();
					return;
				}
				byte[] buuid = new byte[bLen];
				System.arraycopy(decData, pos + 8, buuid, 0, bLen);
				
				DeviceLogger.Log("SENTER.DEVICE_LOG","buuid:"+ ByteUtils.toHex(buuid));
				DeviceLogger.Log("SENTER.DEVICE_LOG",new String(buuid));
				card.Uuid = new String(buuid);				
				// morelen is an offset from pos: 1 unread byte, 5 markers and 2 length bytes make
				// 8. Example: bLen=16 gives morelen 24; the time-tag length is at pos+24..25 and
				// morelen becomes 26; with bLen2=8 it becomes 34, and the sign data starts at
				// pos+36.
				morelen = 8 + bLen;

				if (!inRange(decData, pos + morelen, 2)) {
					closeBluetooth();
					return;
				}
				byte[] bs2 = new byte[2];
				bs2[0] = decData[pos + morelen];
				bs2[1] = decData[pos + 1 + morelen];
				int bLen2 = ByteUtils.bytesToInt(bs2);
				morelen += 2;
				if (!inRange(decData, pos + morelen, bLen2)) {
					closeBluetooth();
					return;
				}
				byte[] btimetag = new byte[bLen2];
				System.arraycopy(decData, pos + morelen, btimetag, 0, bLen2);
				
				DeviceLogger.Log("SENTER.DEVICE_LOG","btimetag:"+ ByteUtils.toHex(btimetag));
				DeviceLogger.Log("SENTER.DEVICE_LOG",new String(btimetag));
				card.TimeTag = new String(btimetag);				
				morelen += bLen2;

				if (!inRange(decData, pos + morelen, 2)) {
					closeBluetooth();
					return;
				}
				byte[] bs3 = new byte[2];
				bs3[0] = decData[pos + morelen];
				bs3[1] = decData[pos + 1 + morelen];
				int bLen3 = ByteUtils.bytesToInt(bs3);
				morelen += 2;
				if (!inRange(decData, pos + morelen, bLen3)) {
					closeBluetooth();
					return;
				}
				byte[] bsignstr = new byte[bLen3];
				System.arraycopy(decData, pos + morelen, bsignstr, 0, bLen3);
				
				DeviceLogger.Log("SENTER.DEVICE_LOG","bsignstr:"+ ByteUtils.toHex(bsignstr));
				DeviceLogger.Log("SENTER.DEVICE_LOG",new String(bsignstr));
				card.SignStr = new String(bsignstr);
			}
		} else {
			card.checkcode = "";
			card.Uuid = "";
			card.TimeTag = "";
			card.SignStr = "";
		}

		// The photo stays in its compressed form here; decodePhoto turns such data into a bitmap.
		card.picwlt = fpData;

		// The card is posted to this thread's handler before the link is closed, so the handler
		// runs after closeBluetooth has dropped blueLink.
		Message msg = new Message();
		msg.what = 30000003;
		msg.obj = card;
		workHandler.sendMessage(msg);
		closeBluetooth();
	}

	
	/**
	 * Written as count <= length - off so that off + count cannot overflow. Example: with length
	 * 100, off 90 and count 20, 20 > 10 fails; off equal to length with count 0 passes.
	 */
	private static boolean inRange(byte[] buf, int off, int count) {
		return off >= 0 && count >= 0 && off <= buf.length && count <= buf.length - off;
	}

	/**
	 * 通知超时
	 */
	static public void notifyTimeout(){
		// Static and uses the shared workHandler, so it reaches whichever instance set it last.
		workHandler.sendEmptyMessage(10002);
	}

/**
 *
 * @return
 * 		当网络异常或超时时做返回处理
 */
	public final String waitForResult() {
		// Sleeps 250 ms per pass. After 201 passes (about 50 s) it posts 10002 and returns "3".
		int i = 0;
		for (;;) {
			// finished is checked before sleeping. Once it is set, only state 0 or 5 goes on to
			// build the JSON; any other state is returned as its decimal string.
			if (this.finished) {
				DeviceLogger.Log("SENTER.STAGE_LOG", " iStateRet: " + this.state);

				if (this.state == 0 || this.state == 5) {
					break;
				}
				
				DeviceLogger.Log("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", this.state));

				return String.format("%d", this.state);
			}

			SystemClock.sleep(250L);
		
			// These states end the wait at once, even when finished was never set.
			if (this.state == 1 || this.state == 2
					|| this.state == -1) {
			
				DeviceLogger.Log("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", this.state));
				return String.format("%d", this.state);
			}
			
			if (++i > 200) {				
				DeviceLogger.Log("SENTER.DEVICE_LOG", String.format("网络超时 > 200"));
				workHandler.sendEmptyMessage(10002);
				return String.format("%d", 3);
			}
		}
		
		// Byte arrays become JSON arrays of signed byte values. originalBytes and picwlt become
		// empty arrays when null, but avatar is read without a check.
		JSONObject json = new JSONObject();
		try {
			json.put("address", cardInfo.address);
			JSONArray jsonArr  =  new JSONArray();
			for (int i1 = 0, len = cardInfo.avatar.length; i1 < len; ++i1)
				jsonArr.put(cardInfo.avatar[i1]);
			json.put("avatar", jsonArr);
			json.put("birth", cardInfo.birth);
			json.put("cardNo", cardInfo.cardNo);
			json.put("dn", cardInfo.dn);
			json.put("ethnicity", cardInfo.ethnicity);
			json.put("name", cardInfo.name);
			json.put("period", cardInfo.period);
			json.put("SAMID", cardInfo.SAMID);
			json.put("sex", cardInfo.sex);
			json.put("authority", cardInfo.authority);	
			JSONArray jsonArr2 = new JSONArray();
			if (null != cardInfo.originalBytes)
			for (int i2 = 0, len2 = cardInfo.originalBytes.length; i2 < len2; ++i2)
				jsonArr2.put(cardInfo.originalBytes[i2]); 
			json.put("originalBytes", jsonArr2);	
			json.put("originalString", cardInfo.originalString);	
			json.put("checkcode", cardInfo.checkcode);
			json.put("Uuid", cardInfo.Uuid);	
			json.put("TimeTag", cardInfo.TimeTag);	
			json.put("SignStr", cardInfo.SignStr);
					
			JSONArray jsonArr3 = new JSONArray();
			if (null != cardInfo.picwlt)
			for (int i3 = 0, len3 = cardInfo.picwlt.length; i3 < len3; ++i3)
				jsonArr3.put(cardInfo.picwlt[i3]);	
			json.put("picwlt", jsonArr3);	
		} catch (JSONException e) {
			// jsonResult still holds the previous session's JSON, or null, at this point; the
			// caller gets "4".
			DeviceLogger.Log("SENTER.STAGE_LOG", jsonResult);
			return "4";
		}
		jsonResult = json.toString();
		
		// The JSON is sent back to the caller as the return value; the UI gets only a message
		// code.
		if(jsonResult != null && jsonResult.length() >= 2)
		{
			if(null != this.uiHandler) 
				this.uiHandler.sendEmptyMessage(30000003);
		}
		else
		{
			if(null != this.uiHandler) 
			this.uiHandler.sendEmptyMessage(90000009);
		}
		
		return jsonResult;
	}

	/**
	 * Synchronized, so two sessions cannot interleave their init exchange and Connect call on the
	 * same reader.
	 */
	final synchronized void connectServer(){
		try{
			
			DeviceLogger.Log("SENTER.DEVICE_LOG","MEID: "+meid);
			DeviceLogger.Log("SENTER.DEVICE_LOG","ICCID: "+simSerial);
			DeviceLogger.Log("SENTER.DEVICE_LOG","strKeyNM: "+keyName);
			
			// Preset to 248 so that a transmit that throws leaves the failure code in place.
			this.lastResult = 248;
			
			//开始发送初始化命令
			this.lastResult = blueLink.transmit(CardCommands.initCommand);
			
			// Error message:,transmit or receive failed 
			if (this.lastResult == 248)
			{
				// This return and the one below leave without sending the exit command or posting
				// a message, so waitForResult keeps polling.
				return;
			}
			
			//接收初始化返回应答，包含读卡器序列号信息
			byte[] bret = CardCommands.receive(blueLink);
			
			//返回数据出错时退出
			if (CardCommands.isError(bret))
			{
				return;
			}
			
			DeviceLogger.Log("SENTER.DEVICE_LOG","getblueserial:"+ByteUtils.toHex(bret));
			
			//将初始化返回数据转换为ASCII码
			String strbret = new String(bret).toUpperCase();
			
			
			DeviceLogger.Log("SENTER.DEVICE_LOG","getblueserial:"+strbret);
			
			//判断是否为B机型710读卡器
			if(strbret.contains("710__") || strbret.contains("710_B")|| strbret.contains("710B_")|| strbret.contains("710A_")|| strbret.contains("710_A")|| strbret.contains("710 B")|| strbret.contains("710B "))
			{
				CardCommands.blockSize = 80;
				CardCommands.useBlockMode = false;
			}
			//710BM读卡器
			else if (strbret.contains("710BM"))
			{
				CardCommands.blockSize = 250;
				CardCommands.useBlockMode = false;
			}
			else
			{
				CardCommands.blockSize = 250;
				CardCommands.useBlockMode = true;
			}
			
			// The first two bytes give a value that copyOfRange uses as the end index, not as a
			// count. Example: 18 copies bytes 2..17, so 16 serial bytes, which lengthBytes(16)
			// then prefixes.
			byte[] bin = new byte[2];
			bin[0] = bret[0];
			bin[1] = bret[1]; 
			int len = ByteUtils.bytesToInt(bin); // 读卡器序列号长度				
			
			byte[] bduan = Arrays.copyOfRange(bret, 2, len);// 读卡器序列号
			byte[] bduanLen = ByteUtils.lengthBytes(bduan.length);// 读卡器序列号长度
				
			byte[] blueserial = ByteUtils.combine(bduanLen, bduan);// 组织连接服务器时发送的相关信息	
	
			//连接服务器：当C函数返回值为true则连接成功，否则连接失败
			boolean ret = this.netComm.Connect(this.serverAddress,this.port,this.meid,this.simSerial,keyName,blueserial,CardCommands.useBlockMode);
			
			if(!ret)				// 连接失败
			{
				// On failure the reader gets the exit command, and 90000001 goes to this thread's
				// handler, not to the UI.
				if (blueLink != null)
				{
					this.lastResult = blueLink.transmit(CardCommands.exitCommand);
				}
				workHandler.sendEmptyMessage(90000001);
				return;
									
			}
			else
			{
					DeviceLogger.Log("SENTER.DEVICE_LOG","服务器连接成功！" + this.serverAddress + ":" + this.port);
			}
			
			// The UI hears of a successful connection only when the session has not been stopped.
			if (!this.stopped) {				
				if(null != this.uiHandler) {
					this.uiHandler.sendEmptyMessage(10000001);
				}
			}
		
		}catch (Exception ex) {
			
			// Any exception in the exchange is handled the same way as a failed Connect.
			DeviceLogger.Log("SENTER.DEVICE_LOG","服务器连接失败: " + this.serverAddress + ":" + this.port);
			if (blueLink != null)
				{
					this.lastResult = blueLink.transmit(CardCommands.exitCommand);
				}
				workHandler.sendEmptyMessage(90000001);
		}
	}


	/**
	 * 打开蓝牙设备(通过传递的设备地址打开远程蓝牙套接字)
	 * 
	 * @param strAddr 蓝牙设备地址
	 * @return 是否打开成功
	 */
	public final boolean  openBluetoothDevice(String strAddr) {
		
		boolean bRet = false;
		// getRemoteDevice throws IllegalArgumentException for a malformed address rather than
		// returning null.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		device = bluetoothAdapter.getRemoteDevice(strAddr);// 获取客户端蓝牙信息
		
		if (device == null) 
		{
			return false;
		} 
		else
		{
			// 连接蓝牙设备
			this.blueLink = new BlueLink(device, this.uiHandler);
			bRet = this.blueLink.open();// 建立成功与否=true或false
		}

		if (bRet == true) 
		{
			// The bridge takes workHandler, so this must run after onLooperPrepared.
			this.netComm = new bluenetcomm(this.blueLink, this, workHandler);
			this.netComm.setJNIEnv();

			// Sends the exit command right after opening; the result is stored but not checked.
			this.lastResult = blueLink.transmit(CardCommands.exitCommand);

			DeviceLogger.Log("SENTER.NFC_CARD_LOG","open blue ok2");
			
			// 112 carries the device name on success, and 113 carries it on failure.
			if (uiHandler != null)
			{
				// 蓝牙连接
				uiHandler.obtainMessage(112,
				device.getName()).sendToTarget();
			}
			
		} 
		else 
		{			
			DeviceLogger.Log("SENTER.NFC_CARD_LOG","open blue failed");
			
			if (uiHandler != null) 
			{
				//蓝牙断开
				uiHandler.obtainMessage(113,
								device.getName()).sendToTarget();
			}
		}
		// 返回是否打开远程蓝牙设备成功
		return bRet;
	}

	/**
	 * 关闭蓝牙
	 */
	public final boolean closeBluetooth() {
		
		// Returns false when no device was ever obtained. Otherwise blueLink is dropped whatever
		// close returns, so later guarded transmits see null and treat it as code 248.
		if (device == null) 
		{
			return false;
		}
		else
		{
			boolean bRet = false;
			if (blueLink != null) {
				bRet = blueLink.close();
			}
			
			if (bRet == true) {

				DeviceLogger.Log("SENTER.DEVICE_LOG","blue close成功");
				
				if (uiHandler != null)
				{
					//关闭蓝牙
					uiHandler.obtainMessage(128,
									device.getName()).sendToTarget();
				}
			} 
			else
			{			
				DeviceLogger.Log("SENTER.DEVICE_LOG","blue close失败");
				
				if (uiHandler != null) 
					{
						//关闭蓝牙失败
						uiHandler.obtainMessage(
									129,
									device.getName()).sendToTarget();
					}
			}
			blueLink = null;
			return bRet;
		}
	}
	// ****************************类成员操作函数实现区*******************************

	/**
	 * 读取服务器端口
	 * @return 读取服务器端口
	 */
	public final int getPort() {
		return port;
	}
	
	/**
	 * 设置服务器端口
	 * @param port 服务器端口
	 */
	public final void setPort(int port) {
		// Read only by connectServer, so it must be set before startSession.
		this.port = port;
	}

	/**
	 * 读取服务器地址
	 * @return 读取服务器地址
	 */
	public final String getServerAddress() {
		return serverAddress;
	}

	/**
	 * 设置服务器地址
	 * @param serverAddress 服务器地址
	 */
	public final void setServerAddress(String serverAddress) {
		// Read only by connectServer, so it must be set before startSession.
		this.serverAddress = serverAddress;
	}

	/**
	 * 设置密钥
	 * @param strKeyNM 密钥
	 */
	public final void setKeyName(String strKeyNM) {
		// Passed to Connect as given and logged before connecting.
		this.keyName = strKeyNM;
	}
	
	/*************************************
	 ******* SIM插卡测试部分函数实现***********
	 **************************************/

	/**
	 * 读取卡序列号，对卡片进行复位，状态检测，读取卡片序列号
	 * @param data 数据
	 * @return 1：黑卡
	 */
	public final int readCardSerial(byte[] data) {
		// Returns -1 on a link error, an invalid ICCID or a failed final check; 1 when the first
		// status check fails; 0 when both checks pass. Every path closes Bluetooth. Only the reply
		// to the last command in each command list is examined.
		byte[] bsend = null;
		byte[] bret = null;
		for(int j = 0; j < CardCommands.iccidCommands.length; ++j) {
			bsend = CardCommands.buildCommand(CardCommands.iccidCommands[j]);
			this.lastResult = 248;
			if (blueLink != null) {
				this.lastResult = blueLink.transmit(bsend);
			}
			if (this.lastResult == 248) {
				if (blueLink != null) {
					this.lastResult = blueLink.transmit(CardCommands.exitCommand);
				}

				closeBluetooth();
				return -1;
			}

			bret = CardCommands.receive(blueLink);
			if(CardCommands.isError(bret)) {
				if (blueLink != null) {
					this.lastResult = blueLink.transmit(CardCommands.exitCommand);
				}

				closeBluetooth();

				return -1;
			}
		}

		// An empty ICCID or one containing eight zeros fails at once. Otherwise its ASCII bytes
		// are copied into data, which must be at least that long.
		String strRet = CardCommands.toIccid(bret);
		if(strRet.indexOf("00000000")<0&&strRet.length()!=0) {
			byte[] btemp = strRet.getBytes();
			System.arraycopy(btemp, 0, data, 0, btemp.length);	

			DeviceLogger.Log("SENTER.DEVICE_LOG","iccid ascii:" + ByteUtils.toHex(btemp));

			for(int j = 0; j < CardCommands.checkCommands.length; ++j) {
				bsend = CardCommands.buildCommand(CardCommands.checkCommands[j]);
				this.lastResult = 248;
				if (blueLink != null) {
					this.lastResult = blueLink.transmit(bsend);
				}
				if (this.lastResult == 248) {
					if (blueLink != null) {
						this.lastResult = blueLink.transmit(CardCommands.exitCommand);
					}					

					closeBluetooth();
					return -1;
				}

				bret = CardCommands.receive(blueLink);
				if(CardCommands.isError(bret)) {
					if (blueLink != null) {
						this.lastResult = blueLink.transmit(CardCommands.exitCommand);
					}					

					closeBluetooth();
					return -1;
				}
			}

			strRet = "";
			// Formats the reply as lowercase hex, skipping the first two bytes. A passing reply is
			// 11 bytes: nine 0xFF then 0x90 0x00, giving "ffffffffffffffffff9000", which is split
			// at 18 characters.
			for (int i = 2; i < bret.length; i++) {
				String hex = String.format("%02x", bret[i]);
				strRet += hex;
			}

			// A failure in this first check still reads the root key before returning 1.
			if(strRet.length()!=22) {
				readRootKey();

				closeBluetooth();
				return 1;
			} else {
				String cmd = strRet.substring(0,18);
				String retcode = strRet.substring(18, 22);

				if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(cmd)){
					readRootKey();

					closeBluetooth();
					return 1;
				}
				if (!"9000".equalsIgnoreCase(retcode)){
					readRootKey();

					closeBluetooth();
					return 1;
				}

			}

			for(int n = 0; n < CardCommands.rootCheckCommands.length; ++n) {
				bsend = CardCommands.buildCommand(CardCommands.rootCheckCommands[n]);
				this.lastResult = 248;
				if (blueLink != null) {
					this.lastResult = blueLink.transmit(bsend);
				}
				if (this.lastResult == 248) {
					if (blueLink != null) {
						this.lastResult = blueLink.transmit(CardCommands.exitCommand);
					}					

					closeBluetooth();
					return -1;
				}	

				bret = CardCommands.receive(blueLink);
				if(CardCommands.isError(bret)) {
					if (blueLink != null) {
						this.lastResult = blueLink.transmit(CardCommands.exitCommand);
					}
					
					closeBluetooth();
					return -1;
				}
			}

			// readRootKey runs whether or not it succeeds, and its result is not checked before
			// the last reply is examined.
			readRootKey();

			strRet = "";
			for (int i = 2; i < bret.length; i++) {
				String hex = String.format("%02x", bret[i]);
				strRet += hex;
			}

			// The same 22-character test as above, but failure here returns -1 instead of 1.
			if(strRet.length()!=22) {
				closeBluetooth();
				return -1;//插卡状态不合法
			} else {
				String cmd = strRet.substring(0,18);
				String retcode = strRet.substring(18, 22);

				if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(cmd)){
					closeBluetooth();
					return -1;
				}
				if (!"9000".equalsIgnoreCase(retcode)){
					closeBluetooth();
					return -1;
				}
			} 

			closeBluetooth();
			// 插卡测试合法(即没有检测到黑卡)
			return 0;
		} else {
			if (blueLink != null) {
				this.lastResult = blueLink.transmit(CardCommands.exitCommand);
			}			

			closeBluetooth();
			
			return -1;//插卡状态不合法
		}
	}


	/**
	 * Returns true only if every script step and the final password command succeed; any failure
	 * closes Bluetooth and returns false.
	 */
	public final boolean initSimCard(String strPassword, String strImsi) {
		String rs = null;
		strImsi = strImsi.replace("+86", "");

		// The prefix, the IMSI without "+86" and an F pad are nibble-swapped pair by pair; with an
		// odd length the last character is dropped. Example: "8019861234567F" becomes
		// "089168214365F7".
		rs = "801986"+strImsi+"F";

		int size = rs.length();
		int times = size/2;

		String sdn = "";
		int n = 0;

		// 每两个字符交换前后位置
		for (int j = 0; j < times; ++j) {
			sdn = sdn + rs.substring(1,2) + rs.substring(0,1);
			rs = rs.substring(2);
		}

		sdn += "FFFFFFFFFFFF";

		// Each script entry is "hex command,S,,expected" and begins with "!", so split leaves an
		// empty first element and the loop starts at 1.
		String back = "!A0A40000023F00,S,,9FXX";
		back += "!A0A40000027F10,S,,9FXX";
		back += "!A0A40000026F42,S,,9FXX";
		back += "!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF";
		back += sdn + ",S,,9000";
		byte[] sendzhiling = null;
		byte[] receivezhiling = null;
		String[] strArray = back.split("!");
		String DefectOrCard = "";
		String finalsendzhiling = "";
		String regex = "";
		String valueJR = "";
		String strings = "";
		String strRet = "";	
		byte[] Data;

		for (int i = 1; i < strArray.length; i++) {
			strings = strArray[i];

			// The text after ",," is the expected reply, and the text before the first comma is
			// the command hex.
			int index = strings.indexOf(",,");
			if (-1 != index) {
				valueJR = strings.substring(index + 2).trim();
			} else {

				Log.d(regex, "写卡脚本格式解析返回字符错误！");
				closeBluetooth();
				return false;
			}

			String command = strings.substring(0, index);
			index = command.indexOf(",");
			if (-1 != index) {
				DefectOrCard = command.substring(0, index);
			} else {
				Log.d(regex, "写卡脚本格式解析脚本命令错误！");
				closeBluetooth();
				return false;
			}
			finalsendzhiling = DefectOrCard;

			int byteLen = finalsendzhiling.length() / 2;
			sendzhiling = new byte[byteLen];

			n = 0;
			// Parses the command two hex digits at a time; a hex string of odd length makes
			// substring throw.
			for (int j = 0; j < finalsendzhiling.length(); j += 2) {
				sendzhiling[n] = (byte) Integer.parseInt(finalsendzhiling.substring(j, j + 2), 16);
				n++;
			}

			DeviceLogger.Log("SENTER.DEVICE_LOG", "bsendzhiling:"+ ByteUtils.toHex(sendzhiling));	
			Data = sendzhiling;
			byte[] bret = CardCommands.buildCommand(Data);
			
			this.lastResult = 248;
			
			if (blueLink != null) {
				this.lastResult = blueLink.transmit(bret);
			}
			if (this.lastResult == 248) {
				if (blueLink != null) {
					this.lastResult = blueLink.transmit(CardCommands.exitCommand);
				}	
				
				closeBluetooth();
				return false;		
			}

			receivezhiling = CardCommands.receive(blueLink);
			if(CardCommands.isError(receivezhiling)) {
				if (blueLink != null) {
					this.lastResult = blueLink.transmit(CardCommands.exitCommand);
				}
				
				closeBluetooth();
				return false;
			}

			strRet = "";
			regex = "";
			// Reply hex skips the first two bytes and is lowercase.
			for (int j = 2; j < receivezhiling.length; j++) {
				String hex = String.format("%02x", receivezhiling[j]);
				strRet += hex;
			}

			// "9FXX" accepts any reply starting with 9F; any other expected value must equal the
			// reply hex exactly.
			if (!valueJR.equals("9FXX")) {
				String[] strResultArray = strRet.split(" ");
				strRet = ""; 					
				for (int j = 0; j < strResultArray.length; ++j) {
					strRet += strResultArray[j];
					strRet = strRet.trim();
				}

				if (strRet.equals(valueJR)) {
					regex = ""; 				
					continue; 
				} else {

					closeBluetooth();
					return false;	
				}
			}

			if (strRet.toUpperCase().startsWith("9F")) {
				regex = ""; 			
				continue; 
			} else {
				closeBluetooth();
				return false;
			}
		}
		//for循环结束
		String imsisendzhiling = "809"+strPassword;
		String startstring = "";

		for (int j = 0; j < imsisendzhiling.length(); j += 2)
		{
			String subStrImsi = imsisendzhiling.substring(j, j + 2);
			String subStrImsi1 = subStrImsi.substring(0, 1);
			String subStrImsi2 = subStrImsi.substring(1, 2);
			startstring = startstring + subStrImsi2;
			startstring = startstring + subStrImsi1;
		}

		imsisendzhiling = startstring;

		// The swapped password is sent twice after the fixed command header.
		String IMSIImsi =  "A0F4000012"+imsisendzhiling+imsisendzhiling;
		DeviceLogger.Log("SENTER.DEVICE_LOG","IMSI String:"+IMSIImsi);

		int byteLen = IMSIImsi.length() / 2;
		sendzhiling = new byte[byteLen];

		n = 0;
		for (int j = 0; j < IMSIImsi.length(); j += 2) {
			sendzhiling[n] = (byte) Integer.parseInt(IMSIImsi.substring(j, j + 2), 16);
			n++;
		}

		DeviceLogger.Log("SENTER.DEVICE_LOG", "IMSI bsendzhiling:"+ ByteUtils.toHex(sendzhiling));
		//发送命令到蓝牙设备
		Data = sendzhiling;
		byte[] bret = CardCommands.buildCommand(Data);
		
		this.lastResult = 248;
		
		if (blueLink != null) {
			this.lastResult = blueLink.transmit(bret);
		}
		if (this.lastResult == 248) {
			if (blueLink != null) {
				this.lastResult = blueLink.transmit(CardCommands.exitCommand);
			}	
			
			closeBluetooth();
			return false;		
		}			
		//接收且判断数据是否有错误
		receivezhiling = CardCommands.receive(blueLink);
		if(CardCommands.isError(receivezhiling)) {
			if (blueLink != null) {
				this.lastResult = blueLink.transmit(CardCommands.exitCommand);
			}
			
			closeBluetooth();
			return false;
		}

		strRet = "";
		for (int t = 2; t < receivezhiling.length; t++) {
			String hex = String.format("%02x", receivezhiling[t]);
			strRet += hex;
		}

		// Only an exact "9000" after the two skipped bytes counts as success.
		if(strRet.equals("9000")) {
			closeBluetooth();
			return true;			
		}
		else{
			closeBluetooth();
			return false;
		}
	}

	/**
	 * Sends the root command and only logs the reply. Returns 0 on success; on failure it sends
	 * exit, closes Bluetooth and returns -1.
	 */
	private int readRootKey() {
		byte[] bsend = null;
		byte[] bret = null;

		bsend = CardCommands.buildCommand(CardCommands.rootCommand);
		this.lastResult = 248;
		if (blueLink != null) {
			this.lastResult = blueLink.transmit(bsend);
		}
		if (this.lastResult == 248) {
			if (blueLink != null) {
				this.lastResult = blueLink.transmit(CardCommands.exitCommand);
			}					

			closeBluetooth();  
			return -1;
		}

		bret = CardCommands.receive(blueLink);

		DeviceLogger.Log("SENTER.DEVICE_LOG","getsendroot:" + ByteUtils.toHex(bret));	

		if(CardCommands.isError(bret)) {
			if (blueLink != null) {
				this.lastResult = blueLink.transmit(CardCommands.exitCommand);
			}		

			closeBluetooth();  
			return -1;
		}
		return 0;
	}

	/**
	 * 将照片WLT数据解码为BMP，并把结果发送给工作线程
	 * @param data 照片WLT数据
	 */
	final void decodePhoto(byte[] data) {
		// Data under 1024 bytes is ignored, and nothing is posted.
		if (data != null && data.length >= 1024) {
			// Both files go in the app's private file directory under fixed names, so concurrent
			// decodes would share them.
			File wltFile = this.context.getFileStreamPath("image.wlt");
			File bmpFile = this.context.getFileStreamPath("image.bmp");
			String wltPath = wltFile.getAbsolutePath();
			String bmpPath = bmpFile.getAbsolutePath();
			FileOutputStream stream = null;
			DecodeWlt wlt = new DecodeWlt();
			try {
				stream = new FileOutputStream(wltPath);
				stream.write(data);
				stream.close();
				// A positive result is taken as success; only then is the bitmap posted as
				// 40000004.
				int result = wlt.Wlt2Bmp(wltPath, bmpPath);
				System.out.println("result=" + result);
				try {
					// Waits one second after conversion and before the BMP is read and both files
					// are deleted.
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Log.i("result", "" + result);
				if (result > 0) {
					Message msg = new Message();
					msg.what = 40000004;
					msg.obj = CardCommands.bitmapToBytes(BitmapFactory.decodeFile(bmpPath));
					workHandler.sendMessage(msg);
				}
				File file = new File(wltPath);
				if (file.isFile() && file.exists()) {
					if (file.delete()) {
						DeviceLogger.Log("SENTER.DEVICE_LOG", "删除成功");
					} else {
						DeviceLogger.Log("SENTER.DEVICE_LOG", "删除失败");
					}
				}
				File photo = new File(bmpPath);
				if (photo.isFile() && photo.exists()) {
					if (photo.delete()) {
						DeviceLogger.Log("SENTER.DEVICE_LOG", "删除成功photo");
					} else {
						DeviceLogger.Log("SENTER.DEVICE_LOG", "删除失败");
					}
				}
			} catch (Exception e) {
				// State 5 counts as success in waitForResult, so a failed decode still lets the
				// session finish, with a 1024-byte zero photo sent instead.
				this.state = 5;
				// 解码失败时发送空白照片数据
				byte[] empty = new byte[1024];
				Arrays.fill(empty, (byte) 0);
				Message msg = new Message();
				msg.what = 40000004;
				msg.obj = empty;
				if (workHandler != null) {
					workHandler.sendMessage(msg);
				}
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						// 忽略关闭异常
					}
				}
			}
		}
	}
} // End
