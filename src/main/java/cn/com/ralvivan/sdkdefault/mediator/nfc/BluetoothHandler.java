/*
 * Drives a Bluetooth card reader from a dedicated HandlerThread. connectDevice looks up a remote
 * device by address, opens a BluetoothCardReader and creates the native bluenetcomm helper. Later
 * calls write frames built by IdentityCardProtocol and read the replies. startSession blocks its
 * caller and polls the volatile finished and resultState flags, which other threads set; when the
 * read succeeds it turns cardInfo into JSON. handleCardData splits a reader payload into text,
 * photo and optional trailer fields, then posts the card and its JPEG photo to messageHandler. The
 * remaining methods exchange hex command strings with the card to read identifiers, check status
 * words, or run a write script built from a phone number and an IMSI.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import com.ralvivan.ndk.bluenetcomm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙NFC读卡器操作流程线程类。
 */
public final class BluetoothHandler extends HandlerThread
{
	
	/**
	 * Application handler that receives status codes: 112/113 after connecting, 128/129 after
	 * disconnecting, and READ_CARD_SUCCESS/FAILED after the JSON is built. It may be null, and
	 * every send checks for that.
	 */
	Handler uiHandler;
	/**
	 * Static, so all instances share it; it stays null until onLooperPrepared has run on the new
	 * thread.
	 */
	static Handler messageHandler;
	/**
	 * Set by connectDevice and cleared by disconnectDevice; command methods write only when it is
	 * non-null.
	 */
	BluetoothCardReader connection = null;
	private BluetoothDevice remoteDevice;
	private Context context;
	
	public BluetoothHandler(Handler appHandler, Context c)
	{
		// Gives the thread its name and passes 10 as the HandlerThread priority.
		super("BlueTooth Handler", 10);

		this.uiHandler = appHandler;
		this.context = c;
		
		// 通过start启动线程
		start();
	}
	
	@Override
	protected final void onLooperPrepared()
	{ // 准备就绪
		super.onLooperPrepared();
		// Runs on this thread once its looper exists, so CardHandler processes every message
		// posted to messageHandler here rather than on the caller's thread.
		messageHandler = new CardHandler(this, getLooper());
	}

	/**
	 * 采用同步执行方式开始一次完整的读卡操作 <br>
	 * <ul>
	 * <li>程序首先同步等待读卡结果</li>
	 * <li>操作完成(成功/失败)，读卡结果会由finished标志置为true，同时返回读卡结果(成功/失败)</li>
	 * <li>未完成时一直循环等待，直至超时</li>
	 * </ul>
	 * 
	 * @return 读卡结果
	 */
	String simSerial = "", deviceId = "";
	String cardStage = "";
	/**
	 * Resets the session flags and then blocks in waitForCardJson. It returns "-1" at once if
	 * connectDevice has not set remoteDevice. Otherwise it reads the SIM serial and device id
	 * through TelephonyManager and starts a ConnectThread, which runs alongside the polling loop.
	 */
	public final String startSession()
	{
		finished = false;
		// -2 is not one of the values waitForCardJson treats as final (1, 2, -1, 5), so polling
		// continues until another thread changes it or sets finished.
		resultState = -2;
		if (remoteDevice == null) 
		{
			return "-1";
		}
		started = 1;
		readStatus = 0;
		cancelled = false;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		simSerial = tm.getSimSerialNumber();
		// A null or empty serial is replaced by a fixed fallback value, so simSerial is never
		// empty after this point.
		if (null == simSerial || simSerial.length() <= 0) {
			simSerial = "8986009615159A606708";
		}
		TelephonyManager tm2 = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tm2.getDeviceId();
		SenterLog.error("SENTER.DEVICE_LOG","MEID: "+deviceId);
		startCheckThread();
		return waitForCardJson();
	}
	
	/**
	 * Created in connectDevice only when null; closeReader and handleCardData close it and set it
	 * back to null, so each new read needs connectDevice again.
	 */
	bluenetcomm nfcReader = null;
	
	/**
	 * Nothing in this class changes it from ""; handleCardData copies it into SAMID.
	 */
	private String samId = "";
	
	/**
	 * Layout of the spliced buffer: bytes 10-11 and 12-13 are big-endian lengths of the text and
	 * photo, the text starts at 14, and the photo follows it. For example 0x01,0x00 gives txtlen
	 * 256 and 0x04,0x00 gives wltlen 1024, so the text is 14..269 and the photo is 270..1293. An
	 * optional trailer may follow.
	 */
	public final void handleCardData (byte[] mess, byte[] sam, byte[] ucid)
	{
		SenterLog.error("SENTER.DEVICE_LOG",">1024");
		// SAM_FRAME_90 is written to the reader before any parsing, whenever a connection exists.
		if (connection != null)connection.write (IdentityCardProtocol.SAM_FRAME_90);
		byte[] all = IdentityCardProtocol.spliceBao(IdentityCardProtocol.getPayload(mess));
		// At least 14 bytes are needed before the four length bytes at 10..13 can be read.
		if (all == null || all.length < 14)
		{
			rejectCardData();
			return;
		}
		int txtlen = (all[10] & 0xFF)*256+(all[11] & 0xFF);
		int wltlen = (all[12] & 0xFF)*256+(all[13] & 0xFF);
		// Both regions are checked before any copy, so a bad length ends the session through
		// rejectCardData instead of throwing ArrayIndexOutOfBoundsException.
		if (!fits(all, 14, txtlen) || !fits(all, 14+txtlen, wltlen))
		{
			rejectCardData();
			return;
		}
		
		byte[] txt = new byte[txtlen];
		System.arraycopy(all, 14, txt, 0, txt.length);

		// 用开卡函数解析应用层数据
		IdentityCard readedIdentityCard = IdentityCardProtocol.parseIdentityCard(all);
		SenterLog.error("SENTER.DEVICE_LOG","all:"+ByteUtils.bytesToHexString(all));

		readedIdentityCard.DN = ByteUtils.bytesToSpacedHexString(sam);

		readedIdentityCard.SAMID = samId;

		readedIdentityCard.originalBytes = txt;
		
		readedIdentityCard.originalString = Base64.encodeToString(readedIdentityCard.originalBytes, Base64.NO_WRAP);

		readedIdentityCard.UID = ByteUtils.bytesToHexString(ucid);
		
		byte[] wlt = new byte[wltlen];
		System.arraycopy(all, 14+txtlen, wlt, 0, wlt.length);
		
		byte[] wltauth = new byte[]{02,00,00,(byte) 0x90};
		byte[] wltl = ByteUtils.intToBytes(wlt.length);
		wltauth = ByteUtils.concatBytes(wltauth, wltl);
		ByteUtils.concatBytes(wltauth, wlt);
		// The trailer is examined only when index base+5 exists, where base = 14+txtlen+wltlen.
		// The byte at base is not checked; five 0xAA bytes at base+1..base+5 select a 32-byte
		// checkcode, and five 0xBB bytes select three length-prefixed strings. With any other
		// marker, the fields keep whatever parseIdentityCard set.
		if(all.length >14+txtlen+wltlen+5){
			if (all[14+txtlen+wltlen+1]==(byte)0xAA&&all[14+txtlen+wltlen+2]==(byte)0xAA&&all[14+txtlen+wltlen+3]==(byte)0xAA&&all[14+txtlen+wltlen+4]==(byte)0xAA&&all[14+txtlen+wltlen+5]==(byte)0xAA) {
				if (!fits(all, 14+txtlen+wltlen+6, 32))
				{
					rejectCardData();
					return;
				}
				byte[] check = new byte[32];
				System.arraycopy(all, 14+txtlen+wltlen+6, check, 0, 32);
				SenterLog.error("SENTER.DEVICE_LOG","checksum:"+ByteUtils.bytesToHexString(check));
				readedIdentityCard.checkcode = new String(check);
				SenterLog.error("SENTER.DEVICE_LOG",new String(check));
			} else if(all[14+txtlen+wltlen+1]==(byte)0xBB&&all[14+txtlen+wltlen+2]==(byte)0xBB&&all[14+txtlen+wltlen+3]==(byte)0xBB&&all[14+txtlen+wltlen+4]==(byte)0xBB&&all[14+txtlen+wltlen+5]==(byte)0xBB){
				// ofs walks three fields in turn, each a 2-byte length decoded by
				// ByteUtils.bytesToShort followed by that many bytes: Uuid, then TimeTag, then
				// SignStr. Every step is bounds-checked before copying.
				int ofs = 14+txtlen+wltlen+6;
				if (!fits(all, ofs, 2))
				{
					rejectCardData();
					return;
				}
				byte[] ulen = new byte[2];
				ulen[0] = all[ofs++];
				ulen[1] = all[ofs++];
				// A negative decoded length fails fits, because fits requires len >= 0, so the
				// data is rejected.
				int uuidLen = ByteUtils.bytesToShort(ulen);
				if (!fits(all, ofs, uuidLen))
				{
					rejectCardData();
					return;
				}
				byte[] bUuid = new byte[uuidLen];
				System.arraycopy(all, ofs, bUuid, 0, bUuid.length);
				ofs += bUuid.length;
				SenterLog.error("SENTER.DEVICE_LOG","buuid:"+ByteUtils.bytesToHexString(bUuid));
				SenterLog.error("SENTER.DEVICE_LOG",new String(bUuid));
				readedIdentityCard.Uuid = new String(bUuid);
				
				if (!fits(all, ofs, 2))
				{
					rejectCardData();
					return;
				}
				byte[] tlen = new byte[2];
				tlen[0] = all[ofs++];
				tlen[1] = all[ofs++];
				int timeTagLen = ByteUtils.bytesToShort(tlen);
				if (!fits(all, ofs, timeTagLen))
				{
					rejectCardData();
					return;
				}
				byte[] btimeTag = new byte[timeTagLen];
				System.arraycopy(all, ofs, btimeTag, 0, btimeTag.length);
				ofs += btimeTag.length;
				SenterLog.error("SENTER.DEVICE_LOG","btimetag:"+ByteUtils.bytesToHexString(btimeTag));
				SenterLog.error("SENTER.DEVICE_LOG",new String(btimeTag));
				readedIdentityCard.TimeTag = new String(btimeTag);
				
				if (!fits(all, ofs, 2))
				{
					rejectCardData();
					return;
				}
				byte[] slen = new byte[2];
				slen[0] = all[ofs++];
				slen[1] = all[ofs++];
				int signLen = ByteUtils.bytesToShort(slen);
				if (!fits(all, ofs, signLen))
				{
					rejectCardData();
					return;
				}
				byte[] bsignstr = new byte[signLen];
				System.arraycopy(all, ofs, bsignstr, 0, bsignstr.length);
				SenterLog.error("SENTER.DEVICE_LOG","bsignstr:"+ByteUtils.bytesToHexString(bsignstr));
				SenterLog.error("SENTER.DEVICE_LOG",new String(bsignstr));
				readedIdentityCard.SignStr = new String(bsignstr);
			}
		} else {
			// A trailer too short to hold any marker leaves all four trailer fields as empty
			// strings, never null.
			readedIdentityCard.checkcode = "";
			readedIdentityCard.Uuid = "";
			readedIdentityCard.TimeTag = "";
			readedIdentityCard.SignStr = "";
		}
		readedIdentityCard.picwlt = wlt;
		
		SenterLog.error("wlt ", ByteUtils.bytesToSpacedHexString(wlt));
		// A fixed 38862-byte output buffer is handed to the native reader with the photo bytes,
		// and the full buffer length is then given to BitmapFactory.
		byte[] jpgbs = new byte[38862];
		nfcReader.getXXX(wlt, jpgbs);
		Bitmap bm = BitmapFactory.decodeByteArray(jpgbs, 0, jpgbs.length);
		if (nfcReader != null) {
			nfcReader.Close();
		}
		// With nfcReader cleared, no other native call can use this helper until connectDevice
		// creates a new one.
		nfcReader = null;

		// 将读卡结果及照片以消息方式发给处理线程
		Message m = new Message();
		m.what = ConsantHelper.READ_CARD_SUCCESS;
		m.obj = readedIdentityCard;
		SenterLog.error("SENTER.DEVICE_LOG","send READ_CARD_SUCCESS:");
		messageHandler.sendMessage(m);
		m = new Message();
		m.what = ConsantHelper.READ_PHOTO_SUCESS;
		m.obj = IdentityCardProtocol.bitmapToJpeg(bm);
		messageHandler.sendMessage(m);
		this.disconnectDevice();

	}

	/**
	 * True when the range [off, off+len) lies inside buf. It is written as off <= length - len so
	 * that a large len cannot overflow off+len. For example, with length 20 and off 14, len 6
	 * passes (14 <= 14) and len 7 fails.
	 */
	private static boolean fits(byte[] buf, int off, int len)
	{
		return buf != null && off >= 0 && len >= 0 && off <= buf.length - len;
	}

	/**
	 * Shared failure path: it logs, closes the native reader, posts 10002 to messageHandler and
	 * disconnects.
	 */
	private void rejectCardData()
	{
		SenterLog.error("SENTER.DEVICE_LOG", "card data length error");
		closeReader();
		messageHandler.sendEmptyMessage(10002);
		this.disconnectDevice();
	}

	/**
	 * 申请超时，停止该次读卡功能。
	 */
	public final void handleSessionState (int S)
	{
		// S == 2 sets resultState to 1, which waitForCardJson treats as final and returns as "1".
		// Any other value only posts 10002 and leaves resultState unchanged.
		if (S == 2)
		{ // 超时
			resultState = 1;
			readStatus = -1;
			messageHandler.sendEmptyMessage(ConsantHelper.READ_CARD_WARNING);
		}
		else
		{
			messageHandler.sendEmptyMessage(10002);
		}
	}

	int state;
	String cardNumber;

	/**
	 * waitForCardJson reads its fields once finished is true and resultState is 0.
	 */
	IdentityCardZ cardInfo = new IdentityCardZ();
	/**
	 * Static, so it is shared by all instances.
	 */
	static int readStatus = 0;
	String jsonResult;

	/**
	 * 等待读卡完成，返回JSON格式的读卡结果或错误码。
	 */
	public final String waitForCardJson()
	{
		// Polls every 250 ms. A final resultState (1, 2, -1 or 5) returns its code even before
		// finished is set. Once waitTime exceeds 200, after about 201 × 250 ms ≈ 50 s, it posts
		// 10002 and returns "3".
		int waitTime = 0;
		while (finished == false)
		{
			SystemClock.sleep(250);
			if (resultState == 1 || resultState == 2 || resultState == -1
					|| resultState == 5)
			{
				SenterLog.error("SENTER.DEVICE_LOG",
						String.format("网络超时iStateRet = %d", resultState));
				return String.format("%d", resultState);
			}
			waitTime++;
			if (waitTime > 200)
			{// 网络超时
				SenterLog.error("SENTER.DEVICE_LOG",
						String.format("网络超时 > 200"));
				messageHandler.sendEmptyMessage(10002);
				return String.format("%d", 3);
			}
		}
		SenterLog.error("SENTER.STAGE_LOG", " iStateRet: " + resultState);

		// Finished with a non-zero state: the state itself becomes the returned code, and 10002 is
		// posted.
		if (resultState != 0)
		{
			SenterLog.error("SENTER.DEVICE_LOG", String.format(
					"网络超时iStateRet = %d", resultState));
			
			messageHandler.sendEmptyMessage(10002);
			return String.format("%d", resultState);
		}
		
		// Byte arrays go into JSON arrays of signed values (-128..127). avatar and the trimmed
		// strings are dereferenced without checks, so they must be non-null. originalBytes and
		// picwlt may be null, in which case they give empty arrays.
		JSONObject result = new JSONObject();
		try
		{
			result.put("address", cardInfo.address);

			JSONArray byteImage = new JSONArray();
			int j = cardInfo.avatar.length;
			for (int i = 0; i < j; i++)
			{
				byteImage.put(cardInfo.avatar[i]);
			}
			result.put("avatar", byteImage);

			result.put("birth", cardInfo.birth.trim());
			result.put("cardNo", cardInfo.cardNo.trim());
			result.put("dn", cardInfo.dn.trim());
			result.put("ethnicity", cardInfo.ethnicity.trim());
			result.put("name", cardInfo.name.trim());
			result.put("period", cardInfo.period.trim());
			result.put("SAMID", cardInfo.SAMID);
			result.put("sex", cardInfo.sex.trim());
			result.put("authority", cardInfo.authority.trim());
			result.put("pictureBase64", cardInfo.pictureBase64);
			// "I" copies enname, version and type. "J" blanks enname and version and adds
			// passnumber and numberofissue. "" blanks all three. Any other type adds none of these
			// keys, and a null type throws NullPointerException in the String switch.
			switch (cardInfo.type)
			{
				case "I":
					result.put("enname", cardInfo.enname.trim());
					result.put("version", cardInfo.version.trim());
					result.put("type", cardInfo.type.trim());
					break;

				case "J":
					result.put("enname", "");
					result.put("version", "");
					result.put("passnumber", cardInfo.passnumber);
					result.put("numberofissue", cardInfo.numberofissue);
					SenterLog.error("getcardinfo", "getcardinfo");
					SenterLog.error("passnumber", cardInfo.passnumber);
					SenterLog.error("numberofissue", cardInfo.numberofissue);
					result.put("type", cardInfo.type.trim());
					break;

				case "":
					result.put("enname",  "");
					result.put("version",  "");
					result.put("type",  "");

			}

			JSONArray byteOriginalBytesImage = new JSONArray();
			if (cardInfo.originalBytes != null)
			{
				j = cardInfo.originalBytes.length;
				for (int i = 0; i < j; i++)
				{
					byteOriginalBytesImage.put(cardInfo.originalBytes[i]);
				}
			}

			result.put("originalBytes", byteOriginalBytesImage);
			result.put("originalString", cardInfo.originalString);

			result.put("checkcode", cardInfo.checkcode);
			result.put("Uuid", cardInfo.Uuid);
			result.put("TimeTag", cardInfo.TimeTag);
			result.put("SignStr", cardInfo.SignStr);
			result.put("UID", cardInfo.UID);

			JSONArray wltbs = new JSONArray();
			if (cardInfo.picwlt != null)
			{

				j = cardInfo.picwlt.length;
				for (int i = 0; i < j; i++)
				{
					wltbs.put(cardInfo.picwlt[i]);
				}
			}

			result.put("picwlt", wltbs);

			jsonResult = result.toString();

			// On top of the returned string, uiHandler is told whether the JSON was produced.
			if (jsonResult == null || jsonResult.length() < 2)
			{
				if (uiHandler != null)
				{
					uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
				}
			}
			else
			{
				if (uiHandler != null)
				{
					uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_SUCCESS);
				}
			}

		}

		catch (JSONException e)
		{
			SenterLog.error("SENTER.STAGE_LOG", jsonResult);
			// A JSONException turns into the code "4" instead of the JSON string.
			return "4";
		}

		return jsonResult;
	}

	String rawText = "";
	/**
	 * Returns the text after the first "_", or after the first space when there is no "_". With
	 * neither, indexOf gives -1, so index is 0 and the whole string is returned. Examples: "AB_CD"
	 * gives "CD", "AB CD" gives "CD", "ABCD" gives "ABCD", and an empty rawText gives "".
	 */
	public final String getSuffix()
	{
		String suffix = "";
		if (rawText.length() > 0)
		{
			int index = 0;

			// 优先取"_"之后的内容，没有"_"时取空格之后的内容
			if ((index = rawText.indexOf("_") + 1) <= 0)
			{
				index = rawText.indexOf(" ") + 1;
			}
			if (index >= 0)
				suffix = rawText.substring(index, rawText.length());
		}
		return suffix;
	}

	/*------------------------------------Bluetooth Helper Methods--------------------------------------*/
	/** 标记是否需要中断 */
	boolean cancelled = false;
	/** 标记是否完成 */
	volatile boolean finished = false;
	/**
	 * 是否开启了ConnectThread(连接线程)
	 * <ul>
	 * <li>0：未开启；</li>
	 * <li>1：已开启；</li>
	 */
	volatile int started = 0;
	/**
	 * Volatile because other threads write it while waitForCardJson polls it; 0 means success, and
	 * startSession sets -2 while a read is pending.
	 */
	volatile int resultState = 0;

	/**
	 * 启动连接线程
	 */
	synchronized void startCheckThread()
	{
		// Every call starts a fresh ConnectThread bound to this instance; synchronized means only
		// one caller runs the method at a time.
		ConnectThread deviceConnectionThread = new ConnectThread(this);
		deviceConnectionThread.start();
	}
	
	/**
	 * Resets IdentityCardProtocol.id_version to 0 and looks the device up by its Bluetooth
	 * address. The bluenetcomm helper is created only when none exists, and it captures
	 * messageHandler as it is at that moment. The result of connection.connect() is returned.
	 */
	public final boolean connectDevice(String address) {
		//发送连接命令
		int currentapiVersion=Build.VERSION.SDK_INT;
		IdentityCardProtocol.id_version = 0;
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		remoteDevice=btAdapter.getRemoteDevice(address);
		
		if (remoteDevice == null)
        {
            return false;
        }

        // Attempt to establish a connection to the device
        connection = new BluetoothCardReader(remoteDevice, uiHandler);
        boolean ret = connection.connect();
        // The native helper is created even when connect() fails.
        if (nfcReader == null)
		{
			nfcReader = new bluenetcomm(connection, this, messageHandler);
			nfcReader.setJNIEnv();
		}
        
        // On success, the write result of SAM_FRAME_4145_HEAD goes into lastCode and the device
        // name is sent with code 112; on failure the name goes out with 113.
        if (ret)
        {
        	// Connection established - update UI 
			lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
        	SenterLog.error("SENTER.NFC_CARD_LOG","open blue ok2");
    		if (uiHandler != null) 
    		{
    			uiHandler.obtainMessage(112,  
    					remoteDevice.getName()).sendToTarget();
    		}
        }
        else
        {
        	SenterLog.error("SENTER.NFC_CARD_LOG","open blue failed");
    		if (uiHandler != null) 
    		{
    			uiHandler.obtainMessage(113,  
    					remoteDevice.getName()).sendToTarget();
    		}
        }   
        
        return ret;
	}

	
	/**
	 * Returns false without touching anything when no device was looked up. Otherwise the close
	 * result picks message 128 or 129.
	 */
	public final boolean disconnectDevice()
	{
		if (remoteDevice == null)
		{
			return false;
		}
		boolean ret = false;

        if(connection != null) ret = connection.close() ;

		if (ret)
        {
			// Disconnection - update UI 
			SenterLog.error("SENTER.DEVICE_LOG","blue close成功");    		
			
			if(uiHandler != null) 
			{
				uiHandler.obtainMessage(128,  
										remoteDevice.getName()).sendToTarget();
			}
		
        }
		else
		{
			SenterLog.error("SENTER.DEVICE_LOG","blue close失败");    		
			if (uiHandler != null) 
			{
				uiHandler.obtainMessage(129,  
						remoteDevice.getName()).sendToTarget();
			}
		}
		// Cleared whatever close() returned, so later command methods skip their writes and see
		// lastCode 0xF8 as a failed write.
		connection =  null;
		
		return ret;
	}

	public final int getReaderState() {
		return state;
	}
	public final void setReaderState(int state) {
		this.state = state;
	}
	public final String getCardNumber() {
		return cardNumber;
	}
	public final void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public final void setCardStage(String value) {
		this.cardStage = value;
	}
	
	/**
	 * Each command sets this to 0xF8 before writing, so a null connection looks the same as a
	 * failed write; every caller treats 0xF8 as failure.
	 */
	int lastCode = 0;
	
	/**
	 * Runs three command lists from IdentityCardProtocol, and only the last reply of each list is
	 * examined. A write failure or timeout in any list sends the header frame, closes and
	 * disconnects, and returns -1. A bad reply after the second list returns 1. A bad reply after
	 * the third returns -1. Only 0 means every check passed, and every path disconnects before
	 * returning.
	 */
	public final int verifyCardAuth(byte[] api)
	{		
		byte[] resp = null;
		for (int i = 0; i < IdentityCardProtocol.ICCID_READ_CMDS.length; i++)
		{
			byte[] cmd = IdentityCardProtocol.ICCID_READ_CMDS[i];
			cmd = IdentityCardProtocol.getCMD(cmd);
			lastCode = 0xF8;
			if (connection != null) lastCode = connection.write(cmd);
			if (lastCode == 0xF8)
			{
				if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
				closeReader();
				disconnectDevice();
				return -1;
			}
			resp = IdentityCardProtocol.receiveData(connection); 
			// 检测是否有卡
			if (IdentityCardProtocol.check_is_timeOut(resp))
			{
				if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
				closeReader();
				disconnectDevice();
				return -1;
			}
		}

		// 读取iccid
		String str = IdentityCardProtocol.getCIDStr_cmd_4(resp);
		// An empty identifier, or one containing "00000000", counts as a failed read.
		if(str.indexOf("00000000")>=0 || str.length() == 0)
		{
			if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
			closeReader();
			disconnectDevice();
			return -1;
		}
		byte[] strByte = str.getBytes();
		// api must be at least as long as the identifier's bytes, or arraycopy throws.
		System.arraycopy(strByte, 0, api, 0, strByte.length);

		SenterLog.error("SENTER.DEVICE_LOG","iccid ascii:"+ByteUtils.bytesToHexString(strByte));
		
		byte[] infoResp = null;
		for (int i = 0; i < IdentityCardProtocol.IMSI_READ_CMDS.length; i++)
		{
			byte[] cmd = IdentityCardProtocol.IMSI_READ_CMDS[i];
			cmd = IdentityCardProtocol.getCMD(cmd);
			lastCode = 0xF8;
			if (connection != null) lastCode = connection.write(cmd);			
			if (lastCode == 0xF8)
			{
				if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
				closeReader();
				disconnectDevice();
				return -1;
			}
			infoResp = IdentityCardProtocol.receiveData(connection); 
			// 检测是否有卡
			if (IdentityCardProtocol.check_is_timeOut(infoResp))
			{
				if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
				closeReader();
				disconnectDevice();
				return -1;
			}
		}

		String strCcid = "";
		// The first two reply bytes are skipped, and the rest become lowercase hex. An 11-byte
		// body gives the 22 digits the check below needs, which is why the comparisons ignore
		// case.
		for (int i = 2; i < infoResp.length; i++)
		{
			String tempStr = String.format("%02x", infoResp[i]);
			strCcid = strCcid + tempStr;
		}
		// This stage returns 1 rather than -1, after first sending SELECT_MF_CMD through
		// verifyGoFuncThree.
		if (strCcid.length() != 22)
		{
			this.verifyGoFuncThree();
			closeReader();
			disconnectDevice();
			return 1;
		}

		String dataCcid = strCcid.substring(0, 18);
		String statusCcid = strCcid.substring(18, 22);
		if (!("FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(dataCcid)))
		{
			this.verifyGoFuncThree();
			closeReader();
			disconnectDevice();
			return 1;
		}
		if (!("9000".equalsIgnoreCase(statusCcid)))
		{
			this.verifyGoFuncThree();
			closeReader();
			disconnectDevice();
			return 1;
		}

		byte[] resp2 = null;
		for (int i = 0; i < IdentityCardProtocol.USIM_IMSI_READ_CMDS.length; i++)
		{
			byte[] cmd = IdentityCardProtocol.USIM_IMSI_READ_CMDS[i];
			cmd = IdentityCardProtocol.getCMD(cmd);
			lastCode = 0xF8;
			if (connection != null) lastCode = connection.write(cmd);	
			if (lastCode == 0xF8)
			{
				if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
				closeReader();
				disconnectDevice();
				return -1;
			}
			resp2 = IdentityCardProtocol.receiveData(connection); 
			// 检测是否有卡
			if (IdentityCardProtocol.check_is_timeOut(resp2))
			{
				if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
				closeReader();
				disconnectDevice();
				return -1;
			}
		}
		// SELECT_MF_CMD is sent here on every path that reaches this point, before the third reply
		// is checked.
		this.verifyGoFuncThree();

		String str2 = "";
		for (int i = 2; i < resp2.length; i++)
		{
			String tempStr = String.format("%02x", resp2[i]);
			str2 = str2 + tempStr;
		}
		String data = "";
		String status = "";
		// The same 22-digit rule as above (18 F digits, then "9000"), but failure here returns -1.
		if (str2.length() != 22)
		{
			closeReader();
			disconnectDevice();
			return -1;
		}
		data = str2.substring(0, 18);
		status = str2.substring(18, 22);
		if (!("FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(data)))
		{
			closeReader();
			disconnectDevice();
			return -1;
		}
		if (!("9000".equalsIgnoreCase(status)))
		{
			closeReader();
			disconnectDevice();
			return -1;
		}

		closeReader();
		disconnectDevice();
		return 0;	
	}
	

		/**
		 * Returns -1 when IMSI is shorter than 11 characters, 0 when any step fails, and 1 after
		 * the final "9000". phoneNumber loses "+86", gets a prefix and a trailing "F", and each
		 * character pair is swapped. For example "12345678901" gives "80198612345678901F", which
		 * becomes "0891682143658709F1". With an odd length, the last character is dropped because
		 * pairCount rounds down.
		 */
		public final int runCardScript(String IMSI, String phoneNumber)
	{
		if (IMSI.length() < 11)
		{
			return -1;
		}
		
		phoneNumber = phoneNumber.replace("+86", "");
		
		// 号码加前缀并补F后，按两位一组交换高低位
		String numberStr = "801986" + phoneNumber + "F";
		int pairCount = numberStr.length() / 2;
		String remaining = numberStr;
		String swappedNumber = "";
		for (int i = 0; i < pairCount; i++)
		{
			swappedNumber = swappedNumber + remaining.substring(1, 2) + remaining.substring(0, 1);
			remaining = remaining.substring(2);
		}
		
		String runScriptStr = "";
		runScriptStr = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF";
		
		// 拼接写入的号码
		StringBuilder builder = new StringBuilder(runScriptStr);
		builder.append(swappedNumber);
		builder.append("FFFFFFFFFFFF,S,,9000");
		runScriptStr = builder.toString();
		
		// 获取卡脚本
		String[] cmds = runScriptStr.split("!");
		// The script starts with "!", so element 0 is empty and the loop starts at 1. Each step
		// reads "HEX,S,,SW": the text before the first comma is sent, and the text after ",," is
		// the expected reply.
		for (int i = 1; i < cmds.length; i++)
		{	
			int iMark = cmds[i].indexOf(",,");
			String getSW = "";
			if (-1 == iMark)
			{
				SenterLog.debug("", "写卡脚本格式解析返回字符错误！");
				closeReader();
				disconnectDevice();
				return 0; // 写卡失败
			}
			
			getSW = cmds[i].substring(iMark + 2).trim();
			cmds[i] = cmds[i].substring(0, iMark);
			
			iMark = cmds[i].indexOf(",");
			if (-1 == iMark)
			{
				SenterLog.debug("", "写卡脚本格式解析脚本命令错误！");
				closeReader();
				disconnectDevice();
				return 0; // 写卡失败
			}
			
			String strTemp = cmds[i].substring(0, iMark);
			byte[] request = new byte[strTemp.length() / 2];
			int index=0;
            // The hex must have even length and contain only hex digits; otherwise substring or
            // parseInt throws.
            for(int j=0;j<strTemp.length();j=j+2){
            String temp=	strTemp.substring(j, j+2);
              byte b=(byte)Integer.parseInt(temp, 16);
            	request[index]=b;
            	index++;
            }
			
			byte[] command = IdentityCardProtocol.getCMD(request);
			lastCode = 0xF8;       
			if (connection != null) lastCode = connection.write(command);
			if (lastCode == 0xF8)
			{
				if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
				closeReader();
				disconnectDevice();
				return 0;
			}
			
			byte[] resp = IdentityCardProtocol.receiveData(connection);
			SenterLog.error("SENTER.DEVICE_LOG","getsendzhiling1:"+ByteUtils.bytesToHexString(resp));
			if (IdentityCardProtocol.check_is_timeOut(resp))
			{
				if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
				closeReader();
				disconnectDevice();
				return 0;
			}
			
			String strCcid = "";
			for (int k = 2; k < resp.length; k++)
			{
				String tempStr = String.format("%02x", resp[k]);
				strCcid = strCcid + tempStr;
			}

			// "9FXX" accepts any reply that starts with 9F. Any other expected value must equal
			// the lowercase reply hex exactly, which works for "9000" because it contains no
			// letters.
			if ("9FXX".equals(getSW))
			{
				if (!strCcid.toUpperCase().startsWith("9F"))
				{
					closeReader();
					disconnectDevice();
					return 0; // 写卡失败
				}
			}
			else
			{
				String[] strTemp1 = strCcid.split(" ");
				String strCcid1 = "";
				for (int iIndex = 0; iIndex < strTemp1.length; iIndex++)
				{
					strCcid1 = strCcid1 + strTemp1[iIndex];
					strCcid1 = strCcid1.trim();
				}
				if (!strCcid1.equals(getSW))
				{
					closeReader();
					disconnectDevice();
					return 0; // 写卡失败
				}
			}
		}
	
		// "809" + IMSI is pair-swapped, written twice and appended to the fixed header. For
		// example, IMSI "123456789012345" gives "809123456789012345", then "081932547698103254",
		// doubled to 36 digits. "809" + IMSI must have even length, meaning the IMSI length must
		// be odd, or substring throws.
		String apdu = "A0F4000012";
		StringBuilder builder2 = new StringBuilder();
		builder2.append("809");
		builder2.append(IMSI);
		String imsiStr = builder2.toString();
		String imsiStrTemp = "";
		String strTemp = "";
		for (int i = 0; i < imsiStr.length(); i = i + 2)
		{
			strTemp = imsiStr.substring(i, i + 2);
			imsiStrTemp = imsiStrTemp + strTemp.substring(1, 2);
			imsiStrTemp = imsiStrTemp + strTemp.substring(0, 1);
		}
		String imsiStrRun = imsiStrTemp + imsiStrTemp;
	
		apdu = apdu + imsiStrRun;

		SenterLog.error("SENTER.DEVICE_LOG","IMSI String:" + apdu);

		byte[] request = new byte[apdu.length() / 2];
		int index=0;
        for(int i=0;i<apdu.length();i=i+2){
        String temp=	apdu.substring(i, i+2);
          byte b=(byte)Integer.parseInt(temp, 16);
        	request[index]=b;
        	index++;
        }

		byte[] command = IdentityCardProtocol.getCMD(request);
		lastCode = 0xF8;
		if (connection != null) lastCode = connection.write(command);
		if (lastCode == 0xF8)
		{
			if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
			disconnectDevice();
			return 0;
		}
		
		byte[] resp = IdentityCardProtocol.receiveData(connection);
		if (IdentityCardProtocol.check_is_timeOut(resp))
		{
			if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
			disconnectDevice();
			return 0;
		}
		
		String str2 = "";
		for (int i = 2; i < resp.length; i++)
		{
			String tempStr = String.format("%02x", resp[i]);
			str2 = str2 + tempStr;
		}
		
		// Success requires exactly a 2-byte body equal to "9000".
		if (!str2.equals("9000"))
		{
			disconnectDevice();
			return 0;
		}
	
		disconnectDevice();
	
		return 1; 
	}
	
	/**
	 * Returns false only when the write fails. The reply is logged but not checked, so a timeout
	 * still returns true, and the connection stays open.
	 */
	public final boolean probeCard()
	{
		///////////////////////检测卡片////////////////////////
		
		byte []cmd = new byte[]{0x12, 0x00, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, 0x69, 0x00, 0x0B, 0x06, 0x00, (byte)0xFF, (byte)0xF2,
				                0x00, 0x00, 0x00, 0x00, 0x00};
		
		lastCode = 0xF8;
		if (connection != null) lastCode = connection.write(cmd);
		if (lastCode == 0xF8)
		{
			if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
			disconnectDevice();
			return false;
		}
		byte[] resp = IdentityCardProtocol.receiveData(connection);
		SenterLog.error("SENTER.DEVICE_LOG","get:"+ByteUtils.bytesToHexString(resp));
		return true;
	}
		
	
	/**
	 * Turns a hex string into bytes, for example "A0B0000009" into 5 bytes, then wraps it with
	 * getCMD, writes it and reads the reply. It returns the reply from byte 2 onward as lowercase
	 * hex. It returns null, after closing and disconnecting, on a write failure or timeout.
	 * Success closes only the native reader and keeps the connection, so readFileByType can send
	 * several commands in a row.
	 */
	public final String sendHexCommand(String com)
	{
		byte[] command = new byte[com.length() / 2];
		int index=0;
		for (int i=0; i<com.length(); i=i+2)
		{
			String temp = com.substring(i, i + 2);
			byte b = (byte) Integer.parseInt(temp, 16);
			command[index] = b;
			index++;
        }

		byte[] cmd = IdentityCardProtocol.getCMD(command);
		SenterLog.error("SENTER.DEVICE_LOG","send:"+ByteUtils.bytesToHexString(cmd));
		
		lastCode = 0xF8;
		if (connection != null) lastCode = connection.write(cmd);
		if (lastCode == 0xF8)
		{
			if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
			closeReader();
			disconnectDevice();
			return null;
		}
		
		byte[] resp = IdentityCardProtocol.receiveData(connection);        
		SenterLog.error("SENTER.DEVICE_LOG","get:"+ByteUtils.bytesToHexString(resp));
		if (IdentityCardProtocol.check_is_timeOut(resp))
		{
			if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
			closeReader();
			disconnectDevice();
			return null;
		}
		
		String str = "";
		for (int i = 2; i < resp.length; i++)
		{
			String tempStr = String.format("%02x", resp[i]);
			str = str + tempStr;
		}
		closeReader();
		return str;
	}
	
	
	/**
	 * 读卡实现代码
	 * @return
	 */
	public final String readSerial()
	{
		// Tries file type 1, then type 2. The first read for which isValidIccid returns false is
		// passed to decodeIccid and returned; if both reads pass isValidIccid, the result is null.
		String strIccid;
		
		strIccid = readFileByType(1);
		if (!this.isValidIccid(strIccid))
		{
			return this.decodeIccid(strIccid);
		}
		
		strIccid = readFileByType(2);
		if (!this.isValidIccid(strIccid))
		{
			return decodeIccid(strIccid);
		}
		return null;
	}
	
	/**
	 * Needs exactly 22 characters, otherwise null. It uppercases the first 18, swaps each pair and
	 * drops the first three characters. For example, "1032547698103254769000" gives
	 * "012345678901234567", then "345678901234567".
	 */
	private static String decodeIccid(String strIccid)
	{
		if (strIccid.length() != 22)
		{
			return null;
		}
		
		String dataCcid = strIccid.substring(0, 18);
		dataCcid = dataCcid.toUpperCase();
		SenterLog.error("", dataCcid);
		
	    String temp = "";
	    for (int i=0; i<dataCcid.length()-1; i=i+2)
	    {
	    	String strTemp = dataCcid.substring(i,i+2);  //依次取两个字符
	    	temp = temp + strTemp.substring(1) + strTemp.substring(0,1);
	    }
        temp = temp.substring(3);
		
		return temp;
	}
	
	/**
	 * Only the reply to the last command is kept. A type other than 1 or 2, or a null reply, gives
	 * "".
	 */
	private String readFileByType(int ParamType)
	{
		String strIccid = null;
		
		if (1 == ParamType)
		{
			//发送指令
			this.sendHexCommand("A0A40000023F00");
			this.sendHexCommand("A0A40000027F20");
			this.sendHexCommand("A0A40000026F07");
			strIccid = this.sendHexCommand("A0B0000009");
		}
		else if (2 == ParamType)
		{
			this.sendHexCommand("A0A40000023F00");
			this.sendHexCommand("A0A40000027FF0");
			this.sendHexCommand("A0C0000016");
			this.sendHexCommand("A0A40000026F07");
			strIccid = this.sendHexCommand("A0B0000009");
		}
		
		//删除空格
		strIccid = strIccid == null ? "" : strIccid.replace(" ", "");
		return strIccid;
	}

	/**
	 * True only for 22 characters made of 18 F digits (any case) followed by exactly "9000".
	 */
	private static boolean isValidIccid(String strIccid)
	{
		 if (strIccid.length() != 22)
	     {
	         return false;
	     }
	        
	     String dataCcid = strIccid.substring(0, 18);
	     if(!"FFFFFFFFFFFFFFFFFF".equals(dataCcid.toUpperCase()))
	        {
	        	return false;
	        }
	     if (!"9000".equals(strIccid.substring(18, 22)))
	     {
	    	return false;
	     }
	    return true;
	}
	
	
	/**
	 * Returns -1 after disconnecting on a write failure or timeout, and 0 otherwise; the reply is
	 * logged but its content is not checked.
	 */
	private int verifyGoFuncThree()
	{
		byte []cmd = IdentityCardProtocol.SELECT_MF_CMD;
		cmd = IdentityCardProtocol.getCMD(cmd);
		lastCode = 0xF8;
		if (connection != null) lastCode = connection.write(cmd);
		if (lastCode == 0xF8)
		{
			if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
			disconnectDevice();
			return -1;
		}
		byte[] resp2 = IdentityCardProtocol.receiveData(connection); 
		SenterLog.error("SENTER.DEVICE_LOG","getsendroot:"+ByteUtils.bytesToHexString(resp2));
		if (IdentityCardProtocol.check_is_timeOut(resp2))
		{
			if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
			disconnectDevice();
			return -1;
		}
		return 0;
	}
	
	/**
	 * Setting the field to null makes a second call do nothing.
	 */
	private void closeReader()
	{
			if(nfcReader!=null)nfcReader.Close();
			nfcReader = null;
	}

	
	/**
	 * Sends a fixed frame and reads the reply. The UID length is the value from
	 * IdentityCardProtocol.parseLength minus 2, and the bytes are copied from index 2. For
	 * example, a parsed length of 6 copies bytes 2..5 as a 4-byte UID. A null reply gives -1,
	 * which fails fits. Every path after a successful write disconnects.
	 */
	public final String readCardUid()
	{	
		byte []cmd = new byte[]{(byte)0x0E, 0x00, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, 0x69, 0x00, 0x05, 0x08, 0x00, (byte)0xFF, (byte)0x00, 0x00};
		lastCode = 0xF8;
		if (connection != null) lastCode = connection.write(cmd);
		if (lastCode == 0xF8)
		{
			if (connection != null) lastCode = connection.write(IdentityCardProtocol.SAM_FRAME_4145_HEAD);
			disconnectDevice();
			return null;
		}

		byte[] resp = IdentityCardProtocol.receiveData(connection);                
		int uidLen = resp == null ? -1 : IdentityCardProtocol.parseLength(resp) - 2;
		if (!fits(resp, 2, uidLen))
		{
			disconnectDevice();
			return null;
		}
		byte[] strByte = new byte[uidLen];
		System.arraycopy(resp, 2, strByte, 0, strByte.length);
		this.disconnectDevice();
		return ByteUtils.bytesToHexString(strByte);
	}
	
}
