/*
 * Drives a USB identity-card reader from its own looper thread and also sends raw APDU command
 * sequences through the same USB session. The constructor starts the thread and waits for its
 * handler. connectUsb then finds the reader and opens a CardSession. startReadCard or restart
 * passes the reader's serial number to the native otgnetcomm bridge, which connects to the
 * configured server. parseCard turns a decoded card frame into an IdentityCard and posts it to the
 * looper handler. waitForCardJson, on the calling thread, polls readState and cardReadDone and
 * then serialises cardInfo to JSON. Most command methods end by closing the session, so connectUsb
 * must run again before the next exchange.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.com.ralvivan.helper.ConsantHelper;
import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import com.ralvivan.ndk.otgnetcomm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its looper runs the DeviceEventHandler created in onLooperPrepared, while startReadCard and
 * waitForCardJson block whichever thread calls them, so they belong off the UI thread.
 */
public final class OTGCardReader extends HandlerThread {

	/**
	 * When true, connectServer connects without posting READ_CARD_START; startReadCard and restart
	 * reset it to false.
	 */
	boolean		   		 				reconnecting = false;
	private Context					 	context;
	/**
	 * Written from another thread and polled by waitForCardJson: 1, 2, -1 and 5 end the wait
	 * early, and 0 after cardReadDone means success; startReadCard sets it to -2 so no earlier
	 * value looks final.
	 */
	volatile int			 			readState = 0;
	private String						cardJson;
	private String				 		deviceInfo = "";
	/**
	 * Static, so every instance posts to the handler of the most recently prepared looper.
	 */
	private static Handler				handler;
	/**
	 * The loop condition of waitForCardJson; once it is true, readState decides between an error
	 * code and JSON.
	 */
	volatile boolean						cardReadDone = false;
	private String 						iccid = "";
	private String 						meid = "";
	private String 						serverIp;
	private String 						samId				= "";
	/**
	 * Source of every value in the JSON built by waitForCardJson; the fields passed to trim there
	 * must be non-null, because only JSONException is caught.
	 */
	IdentityCardZ 						cardInfo 			= new IdentityCardZ();
	private String 						keyName = "";
	Handler								uiHandler;
	private int							serverPort;
	volatile int						retryCount = 0;
	static int							errorCode = 0;
	/**
	 * Created in the constructor and set to null by releaseJni, after which connectUsb,
	 * connectServer and parseCard cannot be used.
	 */
	otgnetcomm netComm = null;
	CardSession session = null;
	/**
	 * Counted down once in onLooperPrepared; the constructor blocks on it so the static handler
	 * exists before it is handed to native code.
	 */
	private final CountDownLatch handlerReady = new CountDownLatch(1);
	/**
	 * Starting the thread here means handler is only assigned later, on the looper thread in
	 * onLooperPrepared, so the constructor waits for it before connectUsb can hand it on. The
	 * field is static, so the most recently started instance's handler is the one all instances
	 * post to.
	 */
	public OTGCardReader(Handler uihandler, Context context) {
		// The name and background priority apply to the looper thread that the later start call
		// creates.
		super("NFCDevice Handler" , Process.THREAD_PRIORITY_BACKGROUND);
		this.uiHandler = uihandler;
		this.context = context;
		start();
		// await is retried after an interruption, and the flag is restored afterwards so the
		// caller still sees that it was interrupted.
		boolean interrupted = false;
		while (true) {
			try {
				handlerReady.await();
				break;
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		// The native bridge is built only after the handler exists, because connectUsb passes both
		// to it.
		netComm = new otgnetcomm();
		SenterLog.error("SENTER.STAGE_LOG", "register 2");
		netComm.setJNIEnv();
	}
	
	
	
	/**
	 * Returns true only when a supported device is present and permission was already granted.
	 * Without permission it requests it and returns false, so the caller must call again once the
	 * user has answered. Synchronized with connectServer so the session is not replaced halfway
	 * through a connect.
	 */
	public  synchronized boolean connectUsb() {
		int version = Build.VERSION.SDK_INT;
		// Reset on every attempt, before any device check.
		IdentityCardProtocol.id_version = 0;
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if(manager != null) {
			HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
			if (deviceList != null) {
				UsbDevice usbDevice = null;
				// look for one of the two supported reader models
				for (Iterator<UsbDevice> iter = deviceList.values().iterator(); iter.hasNext();) {
					UsbDevice tmpDevice = (UsbDevice) iter.next();

					if ((tmpDevice.getVendorId() == 0x096E)
							&& (tmpDevice.getProductId() == 0x0603)) {
						usbDevice = tmpDevice;
						break;
					}
					if ((tmpDevice.getVendorId() == 0x10C4)&& (tmpDevice.getProductId() == 0x8A1B)) {
						usbDevice = tmpDevice;
						break;
					}
				}
				if (usbDevice == null) {
					return false;
				} 
				else {
					if (manager.hasPermission(usbDevice)) {
					}
					else {

						// The system delivers the user's answer as a broadcast of this intent.
						PendingIntent mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), 0);
						manager.requestPermission(usbDevice,mPermissionIntent);
						return false;
					}
                    if(manager.hasPermission(usbDevice)){
						session = new CardSession(manager, usbDevice);
						SenterLog.error("SENTER.STAGE_LOG", "register 1");
						// Gives native code the session, this reader (for callbacks such as
						// parseCard and onState) and the looper handler.
						netComm.setotgnetcomm(session,this,handler);
						// Sends the protocol's SAM frame as soon as the session opens; the reply
						// is not examined here.
						if(session != null) session.transceive(IdentityCardProtocol.SAM_FRAME_4145);
						SenterLog.error("SENTER.STAGE_LOG", "register 3");
						return true;
                    }else{
                    	return false;
                    }
				}
			}else {
				return false;
			}	
		}else {
			return false;
		}
	}
	/**
	 * Resets the per-read state, reads the SIM serial and device id, connects, and then blocks in
	 * waitForCardJson. The two TelephonyManager calls need the phone-state permission.
	 */
	public final String startReadCard(){
		cardReadDone = false;
		readState = -2;
		retryCount = 1;
		errorCode = 0;
		reconnecting = false;
		iccid	= ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		if (iccid != null && iccid.length() > 0) {
			
		}
		else{
			// Used whenever the SIM serial is null or empty, so connectServer always receives a
			// non-empty value.
			iccid = "8986009615159A606708";
		}
		this.meid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		// Runs synchronously before the wait, so a failed connection is already posted to the
		// handler by the time polling begins.
		connectServer();
		return waitForCardJson();
	}

	/**
	 * Repeats the connection setup of startReadCard, but leaves readState and cardReadDone
	 * untouched and returns without waiting for a result.
	 */
	public final void restart() {
		retryCount = 1;
		errorCode = 0;
		this.reconnecting = false;
		iccid	= ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		if (iccid != null && iccid.length() > 0) {
			
		}
		else{
			iccid = "8986009615159A606708";
		}
		this.meid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		
		connectServer();
	}

	public final void onStatus(cn.com.ralvivan.mediator.OTGCardReader.READER_STATUS arg0) {
	}
	
	public final int getServerPort() {
		return serverPort;
	}

	public final void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public final String getServerIp() {
		return serverIp;
	}

	public final void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}
	
	/**
	 * Runs on the new thread before its loop starts; the handler must be bound to this looper
	 * before the latch releases the constructor.
	 */
	@Override
	protected final void onLooperPrepared() {
		super.onLooperPrepared();
		handler = new DeviceEventHandler(this,getLooper());
		handlerReady.countDown();
	}
	
	/**
	 * A failure to close is only logged. session is set to null either way, so methods that call
	 * session.transceive need a new connectUsb first.
	 */
	final void closeNetResource() {
		try {
			if(session != null)session.close();
		} 
		catch(Exception e) {
			SenterLog.error("SENTER.STAGE_LOG", "关闭网络资源失效");
		}
		session = null;
	} 	
	
	/**
	 * Returns the text after the first underscore or, if there is none, after the first space. For
	 * "AB_710B" the underscore is at index 2, giving "710B". With neither character, indexOf gives
	 * -1 and the index becomes 0, so the whole string is returned.
	 */
	public final String getSerialSuffix() {
		
		String result = "";
		
		if (this.deviceInfo.length() > 0) {
			int indexOf = this.deviceInfo.indexOf("_") + 1;
			// no underscore: fall back to the part after a space
			if (indexOf <= 0) {
				indexOf = this.deviceInfo.indexOf(" ") + 1;
				
			}
			if (indexOf >= 0) {
				result = this.deviceInfo.substring(indexOf, this.deviceInfo.length());
			}
			
		}
		
		return result;
	}
	
	
	/**
	 * Requires an open session from connectUsb. Outcomes reach the handler as READ_CARD_WARNING
	 * (no serial number), SERVER_CANNOT_CONNECT (refused or thrown) or READ_CARD_START (connected
	 * and not reconnecting).
	 */
	final synchronized void connectServer() {
		
		this.deviceInfo = session.getSerialNumber();
		if (this.deviceInfo == null) {
			
			handler.sendEmptyMessage(ConsantHelper.READ_CARD_WARNING);
		} else {

			// The bytes are taken before the upper-casing below, so the server receives the serial
			// number as read, while the model check uses the upper-cased form.
			byte deviceData[] = deviceInfo.getBytes();
			int namelen = deviceData.length;
			byte nd[] = ByteUtils.intToBytes(namelen);
			SenterLog.error("SENTER.STAGE_LOG", deviceInfo);
			deviceInfo = deviceInfo.toUpperCase();
			// the reader model decides the packet size and mode
			if(deviceInfo.contains("710__")||deviceInfo.contains("710_B")||deviceInfo.contains("710B_")
					||deviceInfo.contains("710A_")||deviceInfo.contains("710_A")||deviceInfo.contains("710 B")
					||deviceInfo.contains("710B ")){
				IdentityCardProtocol.readLength = 80;
				IdentityCardProtocol.id_F = false;
			}else if(deviceInfo.contains("710BM")){
				IdentityCardProtocol.readLength = 250;
				IdentityCardProtocol.id_F = false;
			}else{
				IdentityCardProtocol.readLength = 250;
				IdentityCardProtocol.id_F = true;
			}
			// The payload is the length from intToBytes followed by the serial-number bytes.
			nd = ByteUtils.concatBytes(nd, deviceData);

			try {
				
				// id_F is passed here as well, so the model branch above also changes what Connect
				// is told.
				boolean b = netComm.Connect(serverIp, serverPort, meid, iccid,keyName, nd,IdentityCardProtocol.id_F);
				if(!b) {
					handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);
					return;
				}
				SenterLog.error("SENTER.DEVICE_LOG", "服务器连接成功！" + serverIp + ":" + serverPort);
				
				if (!reconnecting) {
					handler.sendEmptyMessage(ConsantHelper.READ_CARD_START);
					
				}

			} catch (Exception exception) {
				SenterLog.error("SENTER.DEVICE_LOG", "服务器连接失败: " + serverIp + ":" + serverPort);
				handler.sendEmptyMessage(ConsantHelper.SERVER_CANNOT_CONNECT);			}

		}
	}
	
	public final void setKeyName(String KeyName) {
		this.keyName = KeyName;
	}
	

	/**
	 * Checks every 250 ms and gives up after more than 200 checks, about 50 seconds: it posts
	 * 10002 and returns "3". The result is either a status number as a decimal string or a JSON
	 * object, which callers can tell apart by a leading brace.
	 */
	public final String waitForCardJson() {	
		int numOfLoops = 0;
	
		while (!this.cardReadDone) {
		   SystemClock.sleep(250);
		   SenterLog.error("SENTER.STAGE_LOG", " iStateRet: " + this.readState);
		   
		   
		 	// These states return at once, even if cardReadDone is never set.
		 	if(this.readState == 1 || this.readState == 2 || this.readState == -1 || this.readState == 5)
			{
				      
		 		return String.format("%d", readState);
			}
			
			numOfLoops++;
			
			if (numOfLoops > 200) {
				handler.sendEmptyMessage(10002);
				return String.format("%d", 3);
			}
			
			
		}
		
		
		SenterLog.error("SENTER.STAGE_LOG", " iStateRet: " + this.readState);
		  
		// The local copy makes the check and the returned string use the same value, even if the
		// other thread changes the field meanwhile.
		int readState = this.readState;
		if (readState != 0) {			
			
			
			handler.sendEmptyMessage(10002);
			return String.format("%d", readState);
		}
		  
		JSONObject jsonObj = new JSONObject();
		try {			
			jsonObj.put("address", this.cardInfo.address);
			JSONArray jsonarray = new JSONArray();
			// A null avatar or null byte arrays below produce empty JSON arrays rather than a
			// missing key.
			if(this.cardInfo.avatar!=null){
				for(int i=0;i<this.cardInfo.avatar.length;++i){
					jsonarray.put(this.cardInfo.avatar[i]);
				}
			}
			jsonObj.put("avatar",jsonarray);
			jsonObj.put("birth", this.cardInfo.birth.trim());
			jsonObj.put("cardNo", this.cardInfo.cardNo.trim());
			jsonObj.put("dn", this.cardInfo.dn.trim());
			jsonObj.put("ethnicity", this.cardInfo.ethnicity.trim());
			jsonObj.put("name", this.cardInfo.name.trim());
			jsonObj.put("period", this.cardInfo.period.trim());
			jsonObj.put("SAMID", this.cardInfo.SAMID);
			jsonObj.put("sex", this.cardInfo.sex.trim());
			jsonObj.put("authority", this.cardInfo.authority.trim());
			jsonObj.put("pictureBase64", this.cardInfo.pictureBase64);
			// Switching on a null type would throw. A type other than "", "I" or "J" leaves
			// enname, version and type out of the JSON, and only "J" adds passnumber and
			// numberofissue.
			switch(cardInfo.type){
			case "":
				jsonObj.put("enname","");
				jsonObj.put("version", "");
				jsonObj.put("type", "");
				break;
			case "I":
				jsonObj.put("enname", this.cardInfo.enname.trim());
				jsonObj.put("version", this.cardInfo.version.trim());
				jsonObj.put("type", this.cardInfo.type.trim());
				break;
			case "J":
				jsonObj.put("enname","");
				jsonObj.put("version", "");
				jsonObj.put("passnumber", this.cardInfo.passnumber);
				jsonObj.put("numberofissue", this.cardInfo.numberofissue);
				SenterLog.error("getcardinfo", "getcardinfo");
				SenterLog.error("passnumber",this.cardInfo.passnumber );
				SenterLog.error("numberofissue",this.cardInfo.numberofissue );
				jsonObj.put("type", this.cardInfo.type.trim());
				break;
			}
			JSONArray jsonarray1 = new JSONArray();
			if(this.cardInfo.originalBytes!=null){
				for(int i=0;i<this.cardInfo.originalBytes.length;++i){
					jsonarray1.put(this.cardInfo.originalBytes[i]);
				}
			}
			jsonObj.put("originalBytes",jsonarray1);
			jsonObj.put("originalString", this.cardInfo.originalString);
			jsonObj.put("checkcode", this.cardInfo.checkcode);
			jsonObj.put("Uuid", this.cardInfo.Uuid);
			jsonObj.put("TimeTag", this.cardInfo.TimeTag);
			jsonObj.put("SignStr", this.cardInfo.SignStr);
			jsonObj.put("UID",this.cardInfo.UID);
			JSONArray jsonarray2 = new JSONArray();
			if(this.cardInfo.picwlt != null){
				for(int i=0;i<this.cardInfo.picwlt.length;++i){
					jsonarray2.put(this.cardInfo.picwlt[i]);
				}
			}
			jsonObj.put("picwlt",jsonarray2);
			
			this.cardJson = jsonObj.toString();
	
		
			if (this.cardJson == null || this.cardJson.length() < 2) {
		    	  
		    	if (this.uiHandler != null) {
		    		  
		    		this.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_FAILED);
		    	  
		    	}
	

			}
			else {

				// Success is reported only to uiHandler here; the looper handler is not told.
				if (this.uiHandler != null) {
				
					this.uiHandler.sendEmptyMessage(ConsantHelper.READ_CARD_SUCCESS);
				}
			}

		}
		catch (JSONException e) {

			SenterLog.error("test", e.toString());
			
			SenterLog.error("SENTER.STAGE_LOG", this.cardJson);
			// "4" tells the caller that serialisation failed, as opposed to the reader states
			// returned above.
			return "4";
		}

		
		return this.cardJson;
	}
	/**
	 * Status 2 sets readState to 1, so a waiting waitForCardJson returns "1" within one 250 ms
	 * check; any other status only posts 10002 and leaves readState as it was.
	 */
	public final void onState(int status) {
		if (status == 2){
			this.readState = 1;
			errorCode = -1;
			handler.sendEmptyMessage(ConsantHelper.READ_CARD_WARNING);		
		}
		else{		
			handler.sendEmptyMessage(10002);
		}
	}
	
	/**
	 * The frame is unwrapped and reassembled, then split into text and photo, followed by an
	 * optional trailer. Any frame shorter than the 14-byte header, or with lengths past its end,
	 * posts 10002 and closes both the server link and the session.
	 */
	public final void parseCard(byte[] cardData,byte[] ndeviceData,byte[] uidInfo){
		byte[] retData = IdentityCardProtocol.getPayload(cardData);
		byte[] cardData2 = IdentityCardProtocol.spliceBao(retData);
		if (cardData2 == null || cardData2.length < 14) {
			handler.sendEmptyMessage(10002);
			netComm.Close();
			closeNetResource();
			return;
		}
		// text length at offset 10, photo length at offset 12, data from offset 14
		int lenghts1 = ((cardData2[10] & 0xFF) << 8) + (cardData2[11] & 0xFF);
		int lenght = ((cardData2[12] & 0xFF) << 8) + (cardData2[13] & 0xFF);
		if (!fits(cardData2, 14, lenghts1) || !fits(cardData2, 14 + lenghts1, lenght)) {
			handler.sendEmptyMessage(10002);
			netComm.Close();
			closeNetResource();
			return;
		}
		byte[] bywz = new byte[lenghts1];
		System.arraycopy(cardData2, 14, bywz, 0, lenghts1);
		// The parser receives the whole reassembled frame, not only the text slice copied into
		// bywz.
		IdentityCard card = IdentityCardProtocol.parseIdentityCard(cardData2);
		card.DN = ByteUtils.bytesToSpacedHexString(ndeviceData);
		card.SAMID = this.samId;
		card.originalBytes = bywz;
		// Flag 2 is Base64.NO_WRAP, so the string has no line breaks.
		card.originalString = Base64.encodeToString(bywz, 2);
		card.UID = ByteUtils.bytesToHexString(uidInfo);
		byte[] cardPicWlt = new byte[lenght];
		System.arraycopy(cardData2, 14 + lenghts1, cardPicWlt, 0, lenght);

		byte requestHead[] = {(byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x90};
		byte requestLengbts[] = ByteUtils.intToBytes(lenght);
		byte requestCardPicBytes[] = ByteUtils.concatBytes(requestHead, requestLengbts);
		requestCardPicBytes = ByteUtils.concatBytes(requestCardPicBytes, cardPicWlt);
		// Index of the first byte after the photo. The marker run starts one byte later, at
		// flagresidue+1. With lengths 256 and 1024, flagresidue is 1294, the markers occupy 1295
		// to 1299 and the payload starts at 1300. The length test keeps index flagresidue+5 inside
		// the array.
		int flagresidue = 14 + lenghts1 + lenght;
		if(cardData2.length > flagresidue +5){
			// 0xAA marker: 32-byte check code; 0xBB marker: length-prefixed uuid, time tag and signature
			if((cardData2[flagresidue+1] == (byte)0xAA) && (cardData2[flagresidue+2] == (byte)0xAA) &&(cardData2[flagresidue+3] == (byte)0xAA)&&(cardData2[flagresidue+4] == (byte)0xAA)&&(cardData2[flagresidue+5] == (byte)0xAA)){
				if (!fits(cardData2, flagresidue+6, 32)) {
					card.checkcode = "";
				} else {
				byte checklen[] = new byte[32];
				System.arraycopy(cardData2, flagresidue+6,checklen,0,32);
				SenterLog.error("SENTER.DEVICE_LOG", "checksum:"+ByteUtils.bytesToHexString(checklen));
				card.checkcode = new String(checklen);
				SenterLog.error("SENTER.DEVICE_LOG",new String(checklen));
				}
			}
			else if((cardData2[flagresidue+1] == (byte)0xBB) && (cardData2[flagresidue+2] == (byte)0xBB) &&(cardData2[flagresidue+3] == (byte)0xBB)&&(cardData2[flagresidue+4] == (byte)0xBB)&&(cardData2[flagresidue+5] == (byte)0xBB) ){
				byte[] buuidData = readLengthPrefixed(cardData2, flagresidue+6);
				if (buuidData != null) {
					SenterLog.error("SENTER.DEVICE_LOG", "buuid:"+ByteUtils.bytesToHexString(buuidData));
					SenterLog.error("SENTER.DEVICE_LOG",new String(buuidData));
					card.Uuid = new String(buuidData);
					// The uuid's two-byte length sits at flagresidue+6, so the time tag's length
					// prefix follows at flagresidue+6+2+uuid length. The signature is found the
					// same way after the time tag.
					int flagTimeTagIndex = flagresidue+8+buuidData.length;
					byte[] btimestampData = readLengthPrefixed(cardData2, flagTimeTagIndex);
					if (btimestampData != null) {
						SenterLog.error("SENTER.DEVICE_LOG", "btimetag:"+ByteUtils.bytesToHexString(btimestampData));
						SenterLog.error("SENTER.DEVICE_LOG",new String(btimestampData));
						card.TimeTag = new String(btimestampData);
						int flagSignIndex = flagTimeTagIndex + 2 + btimestampData.length;
						byte[] bsignstrData = readLengthPrefixed(cardData2, flagSignIndex);
						if (bsignstrData != null) {
							SenterLog.error("SENTER.DEVICE_LOG", "bsignstr:"+ByteUtils.bytesToHexString(bsignstrData));
							SenterLog.error("SENTER.DEVICE_LOG",new String(bsignstrData));
							card.SignStr = new String(bsignstrData);
						}
					}
				}
			}
		}else{
			// These fields are cleared only when no trailer exists. A trailer with neither marker
			// leaves them as parseIdentityCard set them.
			card.checkcode = "";
			card.Uuid = "";
			card.TimeTag = "";
			card.SignStr = "";
		}
		card.picwlt = cardPicWlt;
		
		// The text data is posted before the photo is decoded, so the handler gets
		// READ_CARD_SUCCESS ahead of READ_PHOTO_SUCESS.
		Message msgmsg = new Message();
		msgmsg.what = ConsantHelper.READ_CARD_SUCCESS;
		msgmsg.obj = card;
		handler.sendMessage(msgmsg);
		
		// lenghts1 is reused as the size of the buffer that getXXX fills with the decoded photo
		// image.
		lenghts1 = 38862;
		byte xxxPicdata[]= new byte[lenghts1];
		netComm.getXXX(cardPicWlt, xxxPicdata);
		Bitmap bitmap = BitmapFactory.decodeByteArray(xxxPicdata,0,xxxPicdata.length);
		msgmsg = new Message();
		msgmsg.what = ConsantHelper.READ_PHOTO_SUCESS;
		msgmsg.obj = IdentityCardProtocol.bitmapToJpeg(bitmap);
		handler.sendMessage(msgmsg);
		
		// The server link closes first. The tail packet must go out before closeNetResource,
		// because that call sets session to null.
		netComm.Close();

		byte[] cmdcard = IdentityCardProtocol.tailpacket(retData, 3);
    	session.transceive(cmdcard);
		closeNetResource();
	}

	/**
	 * Written as offset <= data.length - length so that a large offset plus length cannot overflow
	 * int. With 20 bytes, offset 14 and length 6 fits; length 7 does not.
	 */
	private static boolean fits(byte[] data, int offset, int length) {
		return offset >= 0 && length >= 0 && offset <= data.length - length;
	}

	/**
	 * Reads a two-byte length at offset and returns that many following bytes. It returns null if
	 * the prefix or the body would pass the end, or if bytesToShort yields a negative length.
	 */
	private static byte[] readLengthPrefixed(byte[] data, int offset) {
		if (!fits(data, offset, 2)) {
			return null;
		}
		byte[] lengthBytes = {data[offset], data[offset + 1]};
		int length = ByteUtils.bytesToShort(lengthBytes);
		if (!fits(data, offset + 2, length)) {
			return null;
		}
		byte[] field = new byte[length];
		System.arraycopy(data, offset + 2, field, 0, length);
		return field;
	}
	
	/**
	 * Fills bytess with the card's ICCID and returns 0 when the USIM read matches the expected
	 * pattern, 1 when the first IMSI read does not, and -1 for any failed exchange, rejected ICCID
	 * or thrown exception, including a bytess too short for the copy. Every return path closes the
	 * session.
	 */
	public final int verifyCard(byte[] bytess){
		try{
			byte selectcmd[] = new byte[11];
			byte[] getdata = null;
			String ICCID = "";
			// Each command's reply overwrites getdata, so only the reply to the last command in
			// the list is used.
			for(int i=0;i<IdentityCardProtocol.ICCID_READ_CMDS.length;++i){

				selectcmd = IdentityCardProtocol.getCMD(IdentityCardProtocol.ICCID_READ_CMDS[i]);
				if((getdata=session.transceive(selectcmd))==null){
				     closeNetResource();
				     return -1;
				}
				getdata = IdentityCardProtocol.getCard_CMD_4(getdata);
				
			}
			ICCID = IdentityCardProtocol.getCIDStr_cmd_4(getdata);
			// An empty ICCID, or one containing a run of eight zeros, counts as unreadable.
			int flagiccid = ICCID.indexOf("00000000");
			if(flagiccid>=0||ICCID.length()==0){
				closeNetResource();
				return -1;
			}
			System.arraycopy(ICCID.getBytes(), 0, bytess, 0, ICCID.getBytes().length);
			for(int i=0;i<IdentityCardProtocol.IMSI_READ_CMDS.length;++i){

				selectcmd = IdentityCardProtocol.getCMD(IdentityCardProtocol.IMSI_READ_CMDS[i]);
				if((getdata=session.transceive(selectcmd))==null){
				     closeNetResource();
				     return -1;
				}
				getdata = IdentityCardProtocol.getCard_CMD_4(getdata);
				
			}
			// Hex of the reply from index 2 on, in lower case; 22 characters means 11 bytes, 9 of
			// data and a 2-byte status.
			String str8 = "";
			for(int i=2; i<getdata.length; ++i) { 

				String sTmp = String.format("%02x", getdata[i]); 

				str8 += sTmp; 

			}
			if(str8.length()!=22){
				selectMf();
				closeNetResource();
				return 1;
			}
			// The first 18 hex digits must all be F and the last four must be 9000;
			// equalsIgnoreCase is needed because the format produced lower case.
			String jk = str8.substring(0, 18);
			String result = str8.substring(18, 22);
			if(!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(jk)){
				selectMf();
				closeNetResource();
				return 1;
			}
			if(!"9000".equalsIgnoreCase(result)){
				selectMf();
				closeNetResource();
				return 1;
			}
			for(int i=0;i<IdentityCardProtocol.USIM_IMSI_READ_CMDS.length;++i){

				selectcmd = IdentityCardProtocol.getCMD(IdentityCardProtocol.USIM_IMSI_READ_CMDS[i]);
				if((getdata=session.transceive(selectcmd))==null){
				     closeNetResource();
				     return -1;
				}
				getdata = IdentityCardProtocol.getCard_CMD_4(getdata);
			}
			// MF is selected before the USIM reply is checked, so any outcome below leaves the
			// card back at MF.
			selectMf();
			str8 = "";
			for(int i=2; i<getdata.length; ++i) { 

				String sTmp = String.format("%02x", getdata[i]); 

				str8 += sTmp; 

			}
			if(str8.length()!=22){
				closeNetResource();
				return -1;
			}
			jk = str8.substring(0, 18);
			result = str8.substring(18, 22);
			if(!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(jk)){
				closeNetResource();
				return -1;
			}
			if(!"9000".equalsIgnoreCase(result)){
				closeNetResource();
				return -1;
			}
			closeNetResource();
			return 0;
		}catch(Exception e){
			closeNetResource();
			return -1;
		}
	}
	/**
	 * Returns -1 for an imsi shorter than 11 characters, 1 when every script step and the final
	 * write answer as expected, and 0 otherwise. Every path past the first check closes the
	 * session.
	 */
	public final int writeCardScript(String imsi,String mobileStr){
		if(imsi.length()<11) return -1;
		String str2 = mobileStr.replace("+86", "");
		String str3 = "801986"+str2+"F";
		// Pairs are counted with integer division, so an odd-length string loses its last digit.
		// Example: "+8612345" becomes "80198612345F", 12 characters, and the swap gives
		// "0891682143F5".
		int flagmobile = str3.length()/2;
		String result = "";
		// swap the digits of each pair (BCD nibble order)
		for (int k = 0; k < flagmobile; k++) {
			String str4 = str3.substring(1, 2);
			String str5 = str3.substring(0, 1);
			result = result + str4 + str5;
			str3 = str3.substring(2);
		}
		
		// script entries: "!<apdu>,S,,<expected response>"
		String b = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"+result+"FFFFFFFFFFFF,S,,9000";
		// The script starts with "!", so element 0 is empty and the loop starts at 1.
		String ss[] = b.split("!");
		String sstemp = "";
		for (int i = 1; i < ss.length; i++) {	
			String sstemp2 = ss[i];
			// Text after ",," is the expected response. The command is the hex before the first
			// comma of what remains.
			int flagIndex = sstemp2.indexOf(",,");
			if (-1 == flagIndex) {
				SenterLog.debug("", "写卡脚本格式解析返回字符错误！");
				closeNetResource();
				return 0;
			}
			sstemp = sstemp2.substring(flagIndex + 2).trim();
			sstemp2 = sstemp2.substring(0, flagIndex);
			flagIndex = sstemp2.indexOf(",");
			if (-1 == flagIndex) {
				SenterLog.debug("", "写卡脚本格式解析脚本命令错误！");
				closeNetResource();
				return 0;
			}

			byte[] bytes = new byte[sstemp2.substring(0, flagIndex).length() / 2];		
			int indexs = 0, value;
			String strs = sstemp2.substring(0, flagIndex);
			for (int j = 0; j < strs.length(); j += 2) {
				value = Integer.parseInt(strs.substring(j, j + 2), 16);
				bytes[indexs++] = (byte) value;
			}
			SenterLog.error("SENTER.DEVICE_LOG","bsendzhiling:"+ByteUtils.bytesToHexString(bytes));
			bytes = IdentityCardProtocol.getCMD(bytes);
			if ((bytes = session.transceive(bytes)) == null) {
				closeNetResource();
			    return 0;
			}
			bytes = IdentityCardProtocol.getCard_CMD_4(bytes);
			SenterLog.error("SENTER.DEVICE_LOG", "get:" + ByteUtils.bytesToHexString(bytes));
			
			String str8 = "";
			for(int k=2; k<bytes.length; ++k) { 

				String sTmp = String.format("%02x", bytes[k]); 

				str8 += sTmp; 

			}
			
			SystemClock.sleep(20);
			SenterLog.error("SENTER.DEVICE_LOG","str8:"+str8);
			// "9FXX" accepts any reply beginning with 9F; any other expectation must equal the
			// reply's hex exactly, and the reply is lower case.
			if ("9FXX".equals(sstemp)) {
				if (!str8.toUpperCase().startsWith("9F"))
				{
					closeNetResource();
					return 0;
				}
			}
			else
			{
				String[] temp = str8.split(" ");
				String sstemp3 = "";
				for (int i1 = 0; i1 < temp.length; i1++) {
					sstemp3 += temp[i1];
					sstemp3 = sstemp3.trim();
				}
				if (!sstemp3.equals(sstemp)) {
			
					closeNetResource();
					return 0;
				}
			}

		} 
		
		String str = "A0F4000012" ;
		String strTemp = "";
		String str9;
		// The swap loop reads two characters at a time, so "809" plus imsi must have even length,
		// meaning imsi needs an odd digit count. A 15-digit imsi gives 18 characters, which the
		// doubling makes 36 hex digits, or 18 bytes after the 5-byte header.
		str9 = "809"+imsi;
		for (int i = 0; i < str9.length(); i += 2) {
			String str10 = str9.substring(i, i+2);
			String str11 = str10.substring(0, 1);
			String str12 = str10.substring(1, 2);
			strTemp +=str12 + str11;
		}
		str9 = strTemp + strTemp;	
		str = str + str9;
		SenterLog.error("SENTER.DEVICE_LOG","IMSI String:"+str);

		byte[] bytes = new byte[str.length() / 2];		
		int index = 0, value;
		for (int i = 0; i < str.length(); i += 2) {
			value = Integer.parseInt(str.substring(i, i + 2), 16);
			bytes[index++] = (byte) value;
		}
		SenterLog.error("SENTER.DEVICE_LOG","IMSI bsendzhiling:"+ByteUtils.bytesToHexString(bytes));
		bytes = IdentityCardProtocol.getCMD(bytes);
		if ((bytes = session.transceive(bytes)) == null) {
			closeNetResource();
		    return 0;
		}
		bytes = IdentityCardProtocol.getCard_CMD_4(bytes);
		SenterLog.error("SENTER.DEVICE_LOG", "get:" + ByteUtils.bytesToHexString(bytes));
		
		String str8 = "";
		for(int i=2; i<bytes.length; ++i) { 

			String sTmp = String.format("%02x", bytes[i]); 

			str8 += sTmp; 

		}
		
		SystemClock.sleep(20);
		SenterLog.error("SENTER.DEVICE_LOG","str8:"+str8);

		// Only an exact 9000 status counts as written.
		if (!str8.equals("9000")) {
			closeNetResource();
			return 0;
		}
		closeNetResource();
		return 1;
	}

	/**
	 * Returns true for any reply, whatever it contains, and keeps the session open; no reply
	 * closes the session and returns false.
	 */
	public final boolean checkCard(){
		
		byte[] cmd = {(byte)0x12,(byte)0x00,(byte)0xAA,(byte)0xAA,(byte)0xAA,(byte)0x96,(byte)0x69,(byte)0x00,(byte)0x0B,(byte)0x06,(byte)0x00,(byte)0xFF,(byte)0xF2,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00};
		byte[] data = session.transceive(cmd);
		if(data==null) {
			closeNetResource();
			return false;
		}else {
			data = IdentityCardProtocol.getCard_CMD_4(data);
			SenterLog.error("SENTER.DEVICE_LOG", "get:" + ByteUtils.bytesToHexString(data));
			return true;
		}
		
	}
	/**
	 * Converts an even-length hex string to bytes, wraps it with getCMD, and returns the reply's
	 * hex from index 2 on in lower case. It returns null, with the session closed, when there is
	 * no reply; on success the session stays open.
	 */
	public final String sendApdu(String str){
		
		byte[] bytes = new byte[str.length() / 2];		
		int index = 0, value;
		for (int i = 0; i < str.length(); i += 2) {
			value = Integer.parseInt(str.substring(i, i + 2), 16);
			bytes[index++] = (byte) value;
		}
		bytes = IdentityCardProtocol.getCMD(bytes);
		if ((bytes = session.transceive(bytes)) == null) {
			closeNetResource();
		    return null;
		}
		bytes = IdentityCardProtocol.getCard_CMD_4(bytes);
		SenterLog.error("SENTER.DEVICE_LOG", "get:" + ByteUtils.bytesToHexString(bytes));
		
		String str8 = "";
		for(int i=2; i<bytes.length; ++i) { 

			String sTmp = String.format("%02x", bytes[i]); 

			str8 += sTmp; 

		}
		
		return str8;
	}
	
	/**
	 * Always returns 0; callers only need the side effect of selecting MF, and the session closes
	 * if nothing answers.
	 */
	private int selectMf() {
		int versionCount = 0;
		byte[] selectMfCommand = IdentityCardProtocol.getCMD(IdentityCardProtocol.SELECT_MF_CMD);
		byte[] data = session.transceive(selectMfCommand);
		if(data==null) {
			closeNetResource();
			return versionCount;
		}else {
			data = IdentityCardProtocol.getCard_CMD_4(data);
		}
		return versionCount;
	}
	public final String getAppFilesPath(){
		return context.getApplicationContext().getFilesDir().getAbsolutePath();
	}
	/**
	 * Must be the last call on this reader, since netComm is null afterwards.
	 */
	public final void releaseJni() {
		netComm.ReleaseJNIEnv();
		netComm = null;
	}

	public final String readCardNumber()
	{	
		byte[] cmd = {(byte)0x0E,(byte)0x00,(byte)0xAA,(byte)0xAA,(byte)0xAA,(byte)0x96,(byte)0x69,(byte)0x00,(byte)0x05,
	            		  (byte)0x08,(byte)0x00,(byte)0xFF,(byte)0x00,(byte)0x00};
		byte[] data = session.transceive(cmd);
		if(data==null) {
			closeNetResource();
			return null;
		}else {
			data = IdentityCardProtocol.getCard_CMD_4(data);
			
		}
		
		// The card number is the reply's declared length minus 2, taken from index 2. A declared
		// length of 10 gives 8 bytes, or 16 hex characters. The session is closed on every path.
		int cardNumberLength = IdentityCardProtocol.parseLength(data) - 2;
		if (!fits(data, 2, cardNumberLength)) {
			closeNetResource();
			return null;
		}
		byte[] bytesTemp = new byte[cardNumberLength];
		System.arraycopy(data, 2, bytesTemp, 0, bytesTemp.length);
		
		closeNetResource();
		
		return ByteUtils.bytesToHexString(bytesTemp);
	}
}
