/*
 * Drives a Bluetooth identity-card reader on its own HandlerThread and turns what the reader
 * returns into card objects, handler messages and a JSON string. openDevice opens a ReadableDevice
 * and binds a bluenetcomm to the static workHandler, which is assigned in onLooperPrepared on the
 * new thread, so the looper must be prepared before openDevice runs. readCard starts a
 * ReadCardThread and then blocks in getCardInfoJson, polling the shared fields state and done
 * until a result or a timeout arrives. parseCardData splits a reader payload into text, photo and
 * trailer fields and may forward the photo through a DefaultSocketConnection, whose reply comes
 * back in onResult. The remaining methods send one framed command at a time with device.write and
 * IdCardProtocol.readResponse, treat a write result of 248 or an empty reply as failure, and then
 * close the device.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;

import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.callback.CardReaderCallback;
import cn.com.ralvivan.sdkdefault.helper.IdCardProtocol;
import cn.com.ralvivan.sdkdefault.transport.DefaultSocketConnection;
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
 * Runs as a max-priority looper thread that the constructor starts; as a CardReaderCallback it
 * lets a DefaultSocketConnection deliver replies to onResult.
 */
public final class BluetoothCardHandler extends HandlerThread implements CardReaderCallback {
	
    /**
     * Passed, plus 2, together with cardKey to DefaultSocketConnection.connect in parseCardData;
     * set only through setCardSize.
     */
    int cardSize;
    String cardKey;
	ReadableDevice device = null;
	bluenetcomm netComm = null;
	Context context;
	Handler uiHandler;
    /**
     * Result code shared between threads and polled by getCardInfoJson: readCard sets -2,
     * onConnectionState sets 1, and rejectCardData, onResult, decodePhoto and a failed server
     * connection set 5; only 0 lets a JSON result be built.
     */
    volatile int state = 0;
    /**
     * Static, so every instance shares it; readCard resets it to 0 and a connected state in
     * onConnectionState sets it to -1.
     */
    static int readState = 0; 
    String simSerialNumber = "";
    String deviceId = "";
    String deviceName = "";
    String extraInfo = "";
    /**
     * getCardInfoJson keeps polling while this is false; readCard clears it before each new read.
     */
    boolean done = false;
    private String jsonResult;
    private String samId = "";
    /**
     * getCardInfoJson serializes the fields of this object; it is created once with the handler
     * and reused across reads.
     */
    IdentityCardZ identityCard = new IdentityCardZ();
    
    boolean busy = false;
    /**
     * Return value of the latest device.write. Each send first presets it to 248, the value
     * treated as a transfer error, so a null device also counts as a failed write.
     */
    int lastResultCode = 0;
    private volatile int status = 0;
    
    private BluetoothDevice bluetoothDevice;
	/**
	 * Created in parseCardData only when IdCardProtocol.attemptLimit is non-zero; onResult
	 * releases it through releaseScript once the reply arrives.
	 */
	private DefaultSocketConnection scriptRunner = null;
	/**
	 * Static and assigned in onLooperPrepared, so the most recently prepared instance's handler
	 * receives messages from every instance; it stays null until a looper thread has started.
	 */
	static Handler workHandler;
    
	
	/**
	 * Receives the socket reply to the photo bytes sent in parseCardData and posts message
	 * 40000004 to workHandler in both branches. On success the header is stripped according to
	 * where 0x01,0x90 sits: at bytes 2-3 the first 8 bytes are dropped, at bytes 0-1 the first 6,
	 * so a 1032-byte reply of the first kind leaves 1024 bytes. If neither layout matches, the
	 * message carries null.
	 */
	@Override public final void onResult(byte[] data) {
		SenterLog.d("SENTER.DEVICE_LOG","onResult:"+android_serialport_api.b.c(data));
		if(IdCardProtocol.isSuccess(data)){
			byte[] dataplus = null;
			if (1 == data[2] && (byte) 0x90 == data[3]) {
				dataplus = Arrays.copyOfRange(data, 8, data.length);
			}
			else if (1 == data[0] && (byte) 0x90 == data[1]) {
				dataplus = Arrays.copyOfRange(data, 6, data.length);
			}
            SenterLog.d("SENTER.DEVICE_LOG","照片数据:"+android_serialport_api.b.c(dataplus));
			Message msgMessage = new Message();
			msgMessage.what = 40000004;
			msgMessage.obj = dataplus;
			workHandler.sendMessage(msgMessage);
			releaseScript();
		}else{
			// A failed reply sets state 5, which getCardInfoJson reports as "5", and posts 1024
			// zero bytes in place of photo data.
			state=5;
			byte[] dataplus = new byte[1024];
			Arrays.fill(dataplus, (byte) 0);
			Message msgMessage = new Message();
			msgMessage.what = 40000004;
			msgMessage.obj = dataplus;
			if (workHandler!=null) {
				workHandler.sendMessage(msgMessage);
			}
			releaseScript();
		}

		
	}
	
	/**
	 * Starts the thread at once; workHandler is set later on that thread in onLooperPrepared, not
	 * here.
	 */
	public BluetoothCardHandler(Handler uiHandler,Context context) {
		super("BlueTooth Handler", Thread.MAX_PRIORITY);
		this.uiHandler = uiHandler;
		this.context = context;
		start();
	}
	
	@Override 
	protected final  void onLooperPrepared() {
		super.onLooperPrepared();
		workHandler=new CardMessageHandler(this, getLooper());
	
	}
	
	
	
    /**
     * Read card information
     * @return Returns the string of the data packet
     */

	public final String readCard() {
		// Returns "-1" when openDevice has not resolved a BluetoothDevice. Otherwise it resets the
		// read flags, records the SIM serial (falling back to a fixed value when the SIM reports
		// none) and the device id, starts a ReadCardThread, and blocks the caller in
		// getCardInfoJson for up to about 50 seconds.
		done = false;
		state = -2;
        if (bluetoothDevice == null) {
        	return String.valueOf(-1); // not opened
        }
	    status = 1;

	    readState = 0;
        busy = false;
		simSerialNumber = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
        if (simSerialNumber == null || simSerialNumber.length() <= 0) {
        	simSerialNumber = "8986009615159A606708";
        }
        deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        SenterLog.d("SENTER.DEVICE_LOG","MEID: " + deviceId);
	 // start thread to read the data		
	    startReadThread();
		return getCardInfoJson();
		
	}
	
	/**
	 * Splits one reader frame into the card record: payload bytes 10-11 and 12-13 are big-endian
	 * lengths of the text block and the photo, the text starts at index 14 and the photo follows
	 * it. For example 0x01,0x00 and 0x04,0x00 give 256 text bytes at 14..269 and 1024 photo bytes
	 * at 270..1293. Every bad length ends in rejectCardData, which sets state 5 and closes the
	 * device without posting a card.
	 */
	public final void parseCardData(byte[] temp,byte[] CardIdCardProtocol, byte[] Uid){
	
    	SenterLog.d("SENTER.DEVICE_LOG",">1024");
        if(device!=null){
        	device.write(IdCardProtocol.readNameCommand);
		}
        
        byte[] data = IdCardProtocol.extractDataBlock(temp);
        byte[] alldata = IdCardProtocol.extractPayload(data);
        
        // At least 14 bytes are needed before the two length fields can be read.
        if (alldata == null || alldata.length < 14) {
        	rejectCardData();
        	return;
        }
        // Bytes are signed, so a high byte of 0x80 or more makes the length negative; hasRange
        // then rejects it instead of letting the array allocation throw.
        int contentLength = (alldata[10]<<8)+(alldata[11] & 0xFF);
        int photoLength = (alldata[12]<<8)+(alldata[13] & 0xFF);
        if (!hasRange(alldata, 14, contentLength) || !hasRange(alldata, 14 + contentLength, photoLength)) {
        	rejectCardData();
        	return;
        }
        byte[] datacontent = new byte[contentLength];
		System.arraycopy(alldata, 14, datacontent, 0, datacontent.length);
        
		// parseIdentityCard receives the whole payload, not just the text block; the fields
		// assigned below are set on the card it returns.
		IdentityCard card = IdCardProtocol.parseIdentityCard(alldata);

		SenterLog.d("SENTER.DEVICE_LOG","all:"+android_serialport_api.b.c(alldata));
	    
		card.DN=android_serialport_api.b.d(CardIdCardProtocol);
		card.SAMID=samId;
		card.originalBytes = datacontent;
		card.originalString = Base64.encodeToString(datacontent, Base64.NO_WRAP );
		card.UID = android_serialport_api.b.c(Uid);

        // Same value as photoLength. performBytes is the 4-byte prefix, then the bytes b.b returns
        // for the photo length, then the photo itself, and is sent only if the server connection
        // below opens.
        byte[] getphoto = new byte[(alldata[12]<<8)+(alldata[13] & 0xFF)];
		System.arraycopy(alldata, 14+ datacontent.length, getphoto, 0, getphoto.length);
		byte[] responseBytes = new byte[] { 0x02, 0x00,0x00,(byte) 0x90};		
		byte[] sizelen = android_serialport_api.b.b(getphoto.length);
        byte[] addlen = android_serialport_api.b.a(responseBytes, sizelen);
        byte[] performBytes = android_serialport_api.b.a(addlen, getphoto);
	    
        // holop is the index just past the photo. A trailer is read only when the payload has at
        // least holop+6 bytes; the byte at holop is skipped, and bytes holop+1..holop+5 must be
        // five 0xAA or five 0xBB. In the 256/1024 example holop is 1294, and an 0xAA trailer needs
        // 32 more bytes at 1300..1331.
        int holop=14+ datacontent.length+getphoto.length;
        if(alldata.length>holop+5){
        	if( (byte)0xAA==alldata[holop+1] &&(byte)0xAA==alldata[holop+2] && (byte)0xAA==alldata[holop+3] && (byte)0xAA==alldata[holop+4] && (byte)0xAA==alldata[holop+5]){
        	    if (!hasRange(alldata, holop+6, 32)) {
        	    	rejectCardData();
        	    	return;
        	    }
        	    byte[] checksum = new byte[32];
    		    // This is the same start index, holop+6, that was range-checked above.
    		    System.arraycopy(alldata, 14+ datacontent.length+getphoto.length+6, checksum, 0, checksum.length);
        	    SenterLog.d("SENTER.DEVICE_LOG","checksum:"+android_serialport_api.b.c(checksum));
        	    card.checkcode=new String(checksum);
        	    SenterLog.d("SENTER.DEVICE_LOG",new String(checksum));
        	    
        	}else if( (byte)0xBB==alldata[holop+1] &&(byte)0xBB==alldata[holop+2] && (byte)0xBB==alldata[holop+3] && (byte)0xBB==alldata[holop+4] && (byte)0xBB==alldata[holop+5]){
        	   // 0xBB layout: three fields in order, Uuid, TimeTag and SignStr, each preceded by
        	   // two length bytes passed to b.a. Each length is range-checked before its copy, so
        	   // one truncated field rejects the whole card.
        	   int offset = holop+6;
        	   
        	   if (!hasRange(alldata, offset, 2)) {
        		   rejectCardData();
        		   return;
        	   }
        	   // btemp is reused for all three length prefixes.
        	   byte[] btemp = new byte[2];
           	   btemp[0] = alldata[offset];
           	   btemp[1] = alldata[offset+1];
           	   
           	   int buuidlen =  android_serialport_api.b.a(btemp);
           	   offset = offset+2;
   	    	   if (!hasRange(alldata, offset, buuidlen)) {
   	    		   rejectCardData();
   	    		   return;
   	    	   }
   	    	   byte[] buuid = new byte[buuidlen] ;
   	    	   System.arraycopy(alldata, offset, buuid, 0, buuid.length);
   	    	   SenterLog.d("SENTER.DEVICE_LOG","buuid:"+android_serialport_api.b.c(buuid));
   	    	   SenterLog.d("SENTER.DEVICE_LOG", new String(buuid));
   	    	   card.Uuid=new String(buuid);
   	    	  
   	    	   offset = offset+buuid.length;
   	    	   if (!hasRange(alldata, offset, 2)) {
   	    		   rejectCardData();
   	    		   return;
   	    	   }
   	    	   btemp[0] = alldata[offset];
           	   btemp[1] = alldata[offset+1];
           	   int btimetaglen =  android_serialport_api.b.a(btemp);
           	   offset = offset+2;
   	    	   if (!hasRange(alldata, offset, btimetaglen)) {
   	    		   rejectCardData();
   	    		   return;
   	    	   }
   	    	   byte[] btimetag = new byte[btimetaglen] ;
   	    	   System.arraycopy(alldata, offset, btimetag, 0, btimetag.length);
   	    	   SenterLog.d("SENTER.DEVICE_LOG","btimetag:"+android_serialport_api.b.c(btimetag));
	    	   SenterLog.d("SENTER.DEVICE_LOG", new String(btimetag));
   	    	   card.TimeTag=new String(btimetag);
   	    	   
   	    	  offset = offset+btimetag.length;
   	    	  if (!hasRange(alldata, offset, 2)) {
   	    		  rejectCardData();
   	    		  return;
   	    	  }
   	    	  btemp[0] = alldata[offset];
          	  btemp[1] = alldata[offset+1];
          	  int bsignstrlen =  android_serialport_api.b.a(btemp);
          	  offset = offset+2;
   	    	  if (!hasRange(alldata, offset, bsignstrlen)) {
   	    		  rejectCardData();
   	    		  return;
   	    	  }
   	    	  byte[] bsignstr = new byte[bsignstrlen] ;
   	    	  System.arraycopy(alldata, offset, bsignstr, 0, bsignstr.length);
   	    	  SenterLog.d("SENTER.DEVICE_LOG","bsignstr:"+android_serialport_api.b.c(bsignstr));
	    	  SenterLog.d("SENTER.DEVICE_LOG", new String(bsignstr));
   	    	  card.SignStr=new String(bsignstr);
        	}
        }else{
        	 // Runs only when the payload ends before holop+6; a trailer with neither marker
        	 // leaves these four fields untouched here.
        	 card.checkcode="";
       	     card.Uuid="";
    	     card.TimeTag="";
    	     card.SignStr="";
        }

		card.picwlt=getphoto;

		SenterLog.d(("wlt "), android_serialport_api.b.d(getphoto));

		// openDevice resets attemptLimit to 0, so this step runs only when it has been set
		// non-zero since then. If the connection fails, state becomes 5 but the card is still
		// posted with 30000003 before the device is closed; otherwise the photo is sent and the
		// reply arrives asynchronously in onResult.
		if (IdCardProtocol.attemptLimit != 0) {
			scriptRunner = new DefaultSocketConnection();
			boolean connectedServer = false;
			try {
				connectedServer = scriptRunner.connect(cardKey, cardSize+2);
			} catch ( Exception e) {
				e.printStackTrace();
			}
			if (!connectedServer) {
				
				state = 5;

				Message msgMessage = new Message();
				msgMessage.what = 30000003;
				msgMessage.obj = card;
				workHandler.sendMessage(msgMessage);
				closeDevice();
				
				return;
			}
		    scriptRunner.setListener(this);
		    scriptRunner.send(performBytes);
		}
		
		// Both paths post the card with message 30000003; this one also closes and clears netComm
		// before closing the device.
		if (netComm != null) {
			netComm.Close();
		}
		netComm =null;
		Message msgMessage = new Message();
		msgMessage.what = 30000003;
		msgMessage.obj = card;
		
		SenterLog.d("SENTER.DEVICE_LOG","send READ_CARD_SUCCESS:");
		workHandler.sendMessage(msgMessage);
		closeDevice();
	
	}

	/**
	 * A newState of 2 sets state 1, which makes a waiting getCardInfoJson return "1", and posts
	 * 90000008; any other value posts 10002 and leaves state unchanged.
	 */
	public final void onConnectionState(int newState) {
		if (newState == 2) {
			state = 1;
			readState = -1;
			workHandler.sendEmptyMessage(90000008);
		}
		else {
			workHandler.sendEmptyMessage(10002);
		}
	}

	/**
	 * Polls every 250 ms. State 1, 2, -1 or 5 returns that code at once, and after 200 polls
	 * (about 50 s) it posts 10002 and returns "3". Once done is true, any non-zero state,
	 * including the -2 set by readCard, posts 10002 and is returned as text; only state 0 leads to
	 * JSON built from identityCard.
	 */
	public final String getCardInfoJson() {
		int i = 0;
	    while (!done) {
			SystemClock.sleep(250);

	    	if(state == 1 || state == 2 ||  state == -1|| state == 5) {
				SenterLog.d("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", state));
				return String.format("%d", state);
	    	}

	    	if(++i > 200) {
				SenterLog.d("SENTER.DEVICE_LOG", String.format("网络超时 > 200"));
	    		workHandler.sendEmptyMessage(10002);
	    		return String.format("%d", 3);
	    	}
	    }

		SenterLog.d("SENTER.STAGE_LOG", " iStateRet: " + state);

		if ( state != 0) {
			SenterLog.d("SENTER.DEVICE_LOG", String.format("网络超时iStateRet = %d", state));
	    	workHandler.sendEmptyMessage(10002);
			return String.format("%d", state);
	    } 

	    JSONObject json = new JSONObject();
	    try {
			json.put("address", identityCard.address);
		
			JSONArray jsonBytes = new JSONArray();
			// Bytes go in as signed ints, so 0xFF appears in the JSON as -1; readers must mask
			// with 0xFF to recover unsigned values.
			for (byte bt : identityCard.avatar) {
				jsonBytes.put(bt);
			}
			json.put("avatar", jsonBytes);
			json.put("birth", identityCard.birth.trim());
			json.put("cardNo", identityCard.cardNo.trim());
			json.put("dn", identityCard.dn.trim());
			json.put("ethnicity", identityCard.ethnicity.trim());
			json.put("name", identityCard.name.trim());
			json.put("period", identityCard.period.trim());
			json.put("SAMID", identityCard.SAMID);
			json.put("sex", identityCard.sex.trim());
			json.put("authority", identityCard.authority.trim());
			json.put("pictureBase64", identityCard.pictureBase64);

            // Only types "I", "J" and "" add the enname, version and type keys; "J" also adds
            // passnumber and numberofissue, and any other type adds none of them.
            switch (identityCard.type) {
                case "I":
                    json.put("enname", identityCard.enname.trim());
                    json.put("version", identityCard.version.trim());
                    json.put("type", identityCard.type.trim());
                    break;
				case "J":
					json.put("enname", "");
					json.put("version", "");
					json.put("passnumber", identityCard.passnumber);
					json.put("numberofissue", identityCard.numberofissue);
					SenterLog.d("getcardinfo", "getcardinfo");
					SenterLog.d("passnumber",identityCard.passnumber);
					SenterLog.d("numberofissue",identityCard.numberofissue);
					json.put("type", identityCard.type.trim());
					break;
                case "":
                    json.put("enname", "");
                    json.put("version", "");
                    json.put("type", "");
                    break;
				default:
					break;
            }
			JSONArray jsonBytesOriginalBytes = new JSONArray();
			// originalBytes and picwlt may be null and are then serialized as empty arrays.
			if (identityCard.originalBytes != null) {
				for (byte bt : identityCard.originalBytes) {
					jsonBytesOriginalBytes.put(bt);
				}
			}
			json.put("originalBytes", jsonBytesOriginalBytes);
			json.put("originalString", identityCard.originalString);
			json.put("checkcode",identityCard.checkcode);
			json.put("Uuid",identityCard.Uuid);
			json.put("TimeTag",identityCard.TimeTag);
			json.put("SignStr",identityCard.SignStr);
			json.put("UID",identityCard.UID);
			//picwlt
			JSONArray jsonBytespicwlt = new JSONArray();
			if (identityCard.picwlt != null) {
				for (byte bt : identityCard.picwlt) {
					jsonBytespicwlt.put(bt);
				}
			}
			
			json.put("picwlt", jsonBytespicwlt);

			jsonResult = json.toString();
			
		} catch (JSONException e) {
			// A JSON error returns "4" instead of a card string.
			SenterLog.d("SENTER.STAGE_LOG", jsonResult);
			return "4";
		}

		// uiHandler gets 30000003 when the result has at least two characters, the length of an
		// empty object "{}", and 90000009 otherwise.
		if (jsonResult!=null && jsonResult.length() >= 2) {
			if (uiHandler != null) {
        		uiHandler.sendEmptyMessage(30000003);
        	}
		}
		else {
			if (uiHandler != null) {
        		uiHandler.sendEmptyMessage(90000009);
        	}
		}
		
		return jsonResult;
	}


	/**
	 * Returns the part of deviceName after the first '_' or, if there is none, after the first
	 * space; with neither, pos becomes 0 and the whole name is returned. For example "Reader_A1"
	 * and "Reader A1" give "A1", "Reader" gives "Reader", and an empty name gives "".
	 */
	public final String parseName() {
		String name = "";
		if (deviceName.length() > 0) {
            int pos = deviceName.indexOf("_");
            if (pos < 0) {
                pos = deviceName.indexOf(" ");
            }
            pos = pos + 1;
            if (pos >= 0) {
                name = deviceName.substring(pos, deviceName.length());
            }
    	}
		return name;
	}

	/**
	 * Each call starts a new ReadCardThread bound to this handler; synchronized covers only the
	 * start call, not the read itself.
	 */
	final synchronized void startReadThread() {
		new ReadCardThread(this).start();
	}

	/**
	 * Turn on bluetooth
	 *
	 * @param address bluetooth MAC address
	 */

	public final boolean openDevice(String address) {
		
		// Resets IdCardProtocol.attemptLimit to 0, resolves the reader by its MAC address and
		// opens a ReadableDevice. netComm is replaced whether or not the open succeeded, and it
		// takes workHandler as it is at this moment. Success writes readShortCommand and posts 112
		// with the device name; failure posts 113.
		int sdk = Build.VERSION.SDK_INT;
	    int loop_count = 0;
	    IdCardProtocol.attemptLimit = loop_count;
    	
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothDevice = adapter.getRemoteDevice(address);
		
		if (bluetoothDevice == null) {
			return false;
		}
		
		device = new ReadableDevice(bluetoothDevice, uiHandler);
		boolean ret = device.open();
		
		// Any earlier netComm is closed and a new one is created for the newly opened device.
		// workHandler should already be set when it is created.
		closeNetComm();
		netComm=new bluenetcomm(device,this,workHandler);
		netComm.setJNIEnv();
		
	    if (ret) {
	    	  lastResultCode =device.write(IdCardProtocol.readShortCommand);
	    	  SenterLog.d("SENTER.NFC_CARD_LOG","open blue ok2");
		    if (uiHandler != null) {
		    	uiHandler.obtainMessage(112, bluetoothDevice.getName()).sendToTarget();
		    }
		}
		else {
			SenterLog.d("SENTER.NFC_CARD_LOG","open blue failed");
		    if (uiHandler != null) {
		    	uiHandler.obtainMessage(113, bluetoothDevice.getName()).sendToTarget();  // 打开蓝牙串口失败
		    }
		}

		return ret;
	}

	/**
	 * Turn off bluetooth
	 */

	public final boolean closeDevice() {
		// Returns false without posting anything when openDevice never resolved a BluetoothDevice.
		// Otherwise it posts 128 or 129 depending on the close result and clears device, so later
		// sends see a null device and fail with 248. bluetoothDevice stays set, so a second call
		// finds no device and posts 129.
		boolean ret;
		if (bluetoothDevice == null) {
			return false;
		}

		ret = false;
		if (device != null) {
			ret = device.close();
		}

		if (ret) {
			SenterLog.d("SENTER.DEVICE_LOG", "blue close成功");
		    if (uiHandler != null) {
		    	uiHandler.obtainMessage(128, bluetoothDevice.getName()).sendToTarget();
		    }
		}
		else {
			SenterLog.d("SENTER.DEVICE_LOG", "blue close失败");
		    if (uiHandler != null) {
		    	uiHandler.obtainMessage(129, bluetoothDevice.getName()).sendToTarget();
		    }
		}
		device = null;
		return ret;
	}

	public final int getCardSize() {
		return cardSize;
	}

	public final void setCardSize(int cardSize) {
		this.cardSize = cardSize;
	}

	public final String getCardKey() {
		return cardKey;
	}

	public final void setCardKey(String cardKey) {
		this.cardKey = cardKey;
	}

	public final void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	
	/**
	 * Runs three command sequences and returns 0 only if all pass. The resident sequence must
	 * yield a CCID that is non-empty and free of "00000000"; its ASCII bytes go into iccid, which
	 * must be non-null and long enough, and any later bytes are left untouched. The citizen and
	 * foreign sequences must each end with 11 reply bytes after the first two: nine 0xFF, then 90
	 * 00. A failed citizen check returns 1; transfer errors, empty replies and a failed CCID or
	 * foreign check return -1. Every return closes the device.
	 */
	public final int verifyCard(byte[] iccid) {
		byte[] cardResultBytes = null;
	 	for (int i = 0; i < IdCardProtocol.residentCardCommands.length; i++) {
	 		byte[] selectBytes = IdCardProtocol.buildRequest(IdCardProtocol.residentCardCommands[i]);

	 		lastResultCode = 248;
		    if (device != null) {
		    	lastResultCode = device.write(selectBytes);
		    }		
		 	// A write still at 248 is a transfer error: readShortCommand is written, then netComm
		 	// and the device are closed.
		 	if(lastResultCode == 248) {
		 		if (device != null) {
		 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
				}
		 		closeNetComm();
		 		closeDevice();
		 		return -1; // transfer error
		 	}
		    cardResultBytes = IdCardProtocol.readResponse(device);
		    if (IdCardProtocol.isEmptyResponse(cardResultBytes)) {
		    	if (device != null) {
		 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
				}
		 		closeNetComm();
		    	closeDevice();
		 		return -1;
		    }
	 	}
	 	
	 	// Only the reply to the last resident command is decoded.
	 	String xCcid = IdCardProtocol.decodeCcid(cardResultBytes);
	    if ( xCcid.indexOf("00000000") >= 0 || xCcid.length() == 0 ) {
	 		if (device != null) {
	 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
			}
	 		closeNetComm();
	 		closeDevice();
	 		return -1;
	 	} else {
	 		byte[] bccid = xCcid.getBytes();
	 		if (iccid == null || bccid.length > iccid.length) {
	 			closeNetComm();
	 			closeDevice();
	 			return -1;
	 		}
	 		System.arraycopy(bccid, 0, iccid, 0, bccid.length);
	 		SenterLog.d("SENTER.DEVICE_LOG","iccid ascii:"+android_serialport_api.b.c(bccid) );
	 	}
	 	
	 	byte[] responseBytes = null;
	 	for (int i = 0; i < IdCardProtocol.citizenCardCommands.length; i++) {
	 		byte[] selectBytes = IdCardProtocol.buildRequest(IdCardProtocol.citizenCardCommands[i]);
	 		
	 		lastResultCode = 248;
		    if (device != null) {
		    	lastResultCode = device.write(selectBytes);
		    }		
		 	if(lastResultCode == 248 ) {
		 		if (device != null) {
		 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
				}
		 		closeNetComm();
		    	closeDevice();

		 		return -1; // transfer error
		 	}
		 	responseBytes = IdCardProtocol.readResponse(device);
		    if (IdCardProtocol.isEmptyResponse(responseBytes)) {
		    	if (device != null) {
		 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
				}
		 		closeNetComm();
		    	closeDevice();
		 		return -1;
		    }
	 	}
	 	
 		String cardValidation = "";
 		// Hex text starts at index 2, so the first two reply bytes are skipped; %02x gives
 		// lowercase, hence equalsIgnoreCase. A 13-byte reply gives 22 characters: 18 for the
 		// number part and 4 for the status.
 		for (int i = 2; i < responseBytes.length; i++) {
    		String hex = String.format("%02x", responseBytes[i]);
    		cardValidation += hex; 
    	}
 		if (cardValidation.length() == 22) {
 			String numCheck = cardValidation.substring(0, 18);
 			String statusCheck = cardValidation.substring(18, 22);
		    if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(numCheck)) {
		    	checkRoot();
		    	closeNetComm();
		    	closeDevice();
		 		return 1;
		 	}
		    if (!"9000".equalsIgnoreCase(statusCheck)) {
		    	checkRoot();
		    	closeNetComm();
		    	closeDevice();
		 		return 1;
		 	}
 			
 		}
 		else {
 			checkRoot();
 			closeNetComm();
 			closeDevice();
 			return 1;
 		}

		cardResultBytes = null;
	 	for (int i = 0; i < IdCardProtocol.foreignCardCommands.length; i++) {

	 		byte[] selectBytes = IdCardProtocol.buildRequest(IdCardProtocol.foreignCardCommands[i]);
	 		lastResultCode = 248;
		    if (device != null) {
		    	lastResultCode = device.write(selectBytes);
		    }		
		 	if(lastResultCode == 248 ) {
		 		if (device != null) {
		 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
				}
		 		closeNetComm();
		    	closeDevice();
		 		return -1; // transfer error
		 	}
		    cardResultBytes = IdCardProtocol.readResponse(device);
		    if (IdCardProtocol.isEmptyResponse(cardResultBytes)) {
		    	if (device != null) {
		 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
				}
		 		closeNetComm();
		    	closeDevice();
		 		return -1;
		    }
	 	}
	 	// Sent after the foreign sequence whatever its reply was, before that reply is checked.
	 	checkRoot();
	 	
 		String foreignValidation = "";
 		for (int i = 2; i < cardResultBytes.length; i++) {
    		String hex = String.format("%02x", cardResultBytes[i]);
    		foreignValidation += hex; 
    	}
 		if (foreignValidation.length() == 22) {
 			String numCheck = foreignValidation.substring(0, 18);
 			String statusCheck = foreignValidation.substring(18, 22);
		    if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(numCheck)) {
		    	closeNetComm();
		    	closeDevice();
		 		return -1;
		 	}
		    if (!"9000".equalsIgnoreCase(statusCheck)) {
		    	closeNetComm();
		    	closeDevice();
		 		return -1;
		 	}
 		}
 		else {
    		closeNetComm();
    		closeDevice();
 			return -1;
 		}

    	closeNetComm();
    	closeDevice();
 		return 0;
	}

    
	/**
	 * Sends a fixed script that embeds a digit string built from simSerialNumber, then one command
	 * built from imsi, and returns true only if every reply matches. "+86" is removed, a fixed
	 * prefix and "F" are added, and the two characters of each pair are swapped: "12345678901"
	 * becomes "80198612345678901F" and then "0891682143658709F1". An even-length number makes the
	 * string odd, and its last character is dropped by the integer division.
	 */
	public final boolean runScript(String imsi, String simSerialNumber) {
        boolean ret = false;
        
        simSerialNumber = simSerialNumber.replace("+86", "");
        
    	String tmpStr = "", tstr = "";
		tstr = "801986" + simSerialNumber + "F";
		int pairCount = tstr.length() / 2;
		// swap the two digits of every byte
		for (int i = 0; i < pairCount; i++) {
			tmpStr += tstr.substring(1, 2) + tstr.substring(0, 1);
			tstr = tstr.substring(2);
		}
		
		String MSISDNStr = tmpStr;
        /////////////发送脚本
		String tstrArr = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX"
				+ "!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
				+ MSISDNStr + "FFFFFFFFFFFF,S,,9000";
		// Script entries are separated by "!"; the string starts with "!", so element 0 is empty
		// and the loop starts at 1. Each entry reads command,S,,reply: the text after ",," is the
		// expected reply and the text before the first comma is the hex command.
		String[] strArr = tstrArr.split("!");
		for (int i = 1; i < strArr.length; i++) {
			int position = strArr[i].indexOf(",,");
			if (-1 == position) {
				SenterLog.e("", "写卡脚本格式解析返回字符错误！");
				closeNetComm();
				closeDevice();
				return false;
			}

			String replys = strArr[i].substring(position + 2).trim();
			String cmds = strArr[i].substring(0, position);
			position = cmds.indexOf(",");
			if (-1 == position) {
				SenterLog.e("", "写卡脚本格式解析脚本命令错误！");
				closeNetComm();
				closeDevice();
				return false;
			}
			String commandStr = cmds.substring(0, position);
			int j = 0;
			byte[] result = new byte[commandStr.length() / 2];
			// Pairs are parsed as hex, so any non-hex character, for example from an unexpected
			// simSerialNumber, throws NumberFormatException out of runScript.
			for (int l = 0; l < commandStr.length(); l += 2) {
				byte bt = (byte) Integer.parseInt(
						commandStr.substring(l, l + 2), 16);
				result[j] = bt;
				j++;
			}
			byte[] selectBytes = IdCardProtocol.buildRequest(result);
			
	 		lastResultCode = 248;
		    if (device != null) {
		    	lastResultCode = device.write(selectBytes);
		    }		
		 	if(lastResultCode == 248 ) {
		 		if (device != null) {
		 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
				}
		 		closeNetComm();
		    	closeDevice();
		 		return false; // transfer error
		 	}
		    byte[] cardResultBytes = IdCardProtocol.readResponse(device);
		    SenterLog.d("SENTER.DEVICE_LOG","getsendzhiling1:"+android_serialport_api.b.c(cardResultBytes));
		    if (IdCardProtocol.isEmptyResponse(cardResultBytes)) {
		    	if (device != null) {
		 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
				}
		 		closeNetComm();
		    	closeDevice();
		 		return false;
		    }


	 		String cardValidation = "";
	 		for (int k = 2; k < cardResultBytes.length; k++) {
	    		String hex = String.format("%02x", cardResultBytes[k]);
	    		cardValidation += hex; 
	    	}
	 		
	 		
	 		// The reply "9FXX" accepts any response starting with 9F; any other expected reply
	 		// must equal the lowercase hex exactly, which works for the all-digit "9000".
	 		if("9FXX".equals(replys)) {
	 			if(!cardValidation.toUpperCase().startsWith("9F")) {
	 				closeNetComm();
	 				closeDevice();
	 				return false;
	 			}
	 			
	 		} else {
	 			String cardFinalValidation = "";
	 			
	 			String[] checkAll = cardValidation.split(" ");
	 			for (int checkFlag = 0; checkFlag < checkAll.length; checkFlag++) {
	 				cardFinalValidation += checkAll[checkFlag];
	 				cardFinalValidation = cardFinalValidation.trim();
	 			}
	 			
	 			if(!cardFinalValidation.equals(replys)) {
	 				closeNetComm();
	 				closeDevice();
	 				return false;
	 			}
	 		}
		}
		    // Second stage: "809" plus imsi is swapped pair by pair and appended twice after a
		    // 5-byte prefix. imsi must have odd length so the total is even; otherwise substring
		    // throws at the last pair. A 15-digit imsi gives 18 characters, or 9 bytes, so 18
		    // bytes follow the prefix.
		    String MSISDNPrefix = "A0F4000012";
			String SubMSINSTR = ("809" + imsi);
			String SubMSINSTRFinal = "";
			String sPart = "";
			for (int i = 0; i < SubMSINSTR.length(); i += 2) {
				sPart = SubMSINSTR.substring(i, i + 2);
				String head = sPart.substring(0, 1);
				String tail = sPart.substring(1, 2);
				SubMSINSTRFinal = SubMSINSTRFinal + tail;
				SubMSINSTRFinal = SubMSINSTRFinal + head;
			}
			String MSISDNSTR = MSISDNPrefix + SubMSINSTRFinal
					+ SubMSINSTRFinal;

			SenterLog.d("SENTER.DEVICE_LOG","IMSI String:" + MSISDNSTR);
			
			byte[] result = new byte[MSISDNSTR.length() / 2];
			int j = 0;
			
			for (int l = 0; l < MSISDNSTR.length(); l += 2) {
				byte bt = (byte) Integer.parseInt(
						MSISDNSTR.substring(l, l + 2), 16);
				result[j] = bt;
				j++;
			}

			byte[] selectBytes = IdCardProtocol.buildRequest(result);
			
			lastResultCode = 248;
			if (device != null) {
		    	lastResultCode = device.write(selectBytes);
		    }		
		 	if(lastResultCode == 248 ) {
		 		if (device != null) {
		 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
				}
		    	closeDevice();
		 		return false; // transfer error
		 	}
		    byte[] cardResultBytes = IdCardProtocol.readResponse(device);
		    if (IdCardProtocol.isEmptyResponse(cardResultBytes)) {
		    	if (device != null) {
		 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
				}
		    	closeDevice();
		 		return false;
		    }
		    String finalValidation = "";
 			for (int m = 2; m < cardResultBytes.length; m++) {
 	    		String hex = String.format("%02x", cardResultBytes[m]);
 	    		finalValidation += hex; 
 	    	}
 			
 			// Success requires exactly 90 00 after the first two reply bytes; the device is closed
 			// on every path of this stage.
 			if(!finalValidation.equals("9000")) {
 				closeDevice();
 				return false;
 			}
 			
 			
		    closeDevice();		
			
			ret = true;
				
		return ret;
	}

	
	/**
	 * Writes a fixed 18-byte frame directly, without buildRequest. It returns false only on a
	 * transfer error; the reply is read and logged but not checked, so an empty reply still yields
	 * true.
	 */
	public final boolean sendHandshake() {
		byte[] selectBytes = new byte[] { 0x12, 0x00, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, 
				(byte)0x69, 0x00, (byte)0x0B, 0x06, 0x00, (byte)0xFF, (byte)0xF2, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
		
		lastResultCode = 248;
	    if (device != null) {
	    	lastResultCode = device.write(selectBytes);
	    }		
	 	if(lastResultCode == 248 ) {
	 		if (device != null) {
	 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
			}
	    	closeDevice();
	 		return false; // transfer error
	 	}
	    byte[] cardResultBytes = IdCardProtocol.readResponse(device);
	    SenterLog.d("SENTER.DEVICE_LOG","get:"+android_serialport_api.b.c(cardResultBytes));
		
        return true;
	}
	
	/**
	 * Converts an even-length hex string to bytes, sends it through buildRequest and returns the
	 * reply from its third byte on as lowercase hex; a four-byte reply ending 90 00 gives "9000".
	 * An odd length throws at the last pair. Transfer errors and empty replies close netComm and
	 * the device and return null; success closes only netComm.
	 */
	public final String sendCommand(String command) {
		  String ee = command;
			byte[] result = new byte[ee.length() / 2];
			int w = 0;
			for (int l = 0; l < ee.length(); l += 2) {
				byte bt = (byte) Integer.parseInt(
						ee.substring(l, l + 2), 16);
				result[w] = bt;
				w++;
			}

			byte[] selectBytes = IdCardProtocol.buildRequest(result);
			SenterLog.d("SENTER.DEVICE_LOG","send:"+android_serialport_api.b.c(selectBytes));


			lastResultCode = 248;
		    if (device != null) {
		    	lastResultCode = device.write(selectBytes);
		    }		
		 	if(lastResultCode == 248 ) {
		 		if (device != null) {
		 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
				}
		 		closeNetComm();
		    	closeDevice();
		 		return null; // transfer error
		 	}  
		    byte[] cardResultBytes = IdCardProtocol.readResponse(device);
		    SenterLog.d("SENTER.DEVICE_LOG","get:"+android_serialport_api.b.c(cardResultBytes));
		    if (IdCardProtocol.isEmptyResponse(cardResultBytes)) {
		    	if (device != null) {
		 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
				}
		 		closeNetComm();
		    	closeDevice();
		 		return null;
		    }


 			String finalValidation = "";
 			for (int m = 2; m < cardResultBytes.length; m++) {
 	    		String hex = String.format("%02x", cardResultBytes[m]);
 	    		finalValidation += hex; 
 	    	}
 	 	    closeNetComm();

        return finalValidation;
	}
	
	
	
    /**
     * Reads the first file path and moves on to the second only if its reply is the
     * all-F-with-9000 pattern that isValidResponse accepts. Any other reply is decoded, so a reply
     * of the wrong length yields null from decodeIccid; a null read returns null, and so does a
     * second all-F reply.
     */
    public final String readIccid() {
		String rawResponse = readFile(1);
		if (rawResponse == null) {
			return null;
		}

		if (!isValidResponse(rawResponse)) {
			String iccid = decodeIccid(rawResponse);
			return iccid;
		}

		rawResponse = readFile(2);
		if (rawResponse == null) {
			return null;
		}

		if (!isValidResponse(rawResponse)) {
			String iccid = decodeIccid(rawResponse);
			return iccid;
		}

		return null;
	}
    
    /**
     * Needs 22 hex characters: the first 18 are uppercased, each pair is swapped and the first 3
     * characters are dropped, leaving 15. For example "0123456789ABCDEF01" plus "9000" becomes
     * "1032547698BADCFE10" and then "2547698BADCFE10".
     */
    private static String decodeIccid(String rawData) {
    	if (rawData.length() != 22) {
    		return null;
    	}
    	
    	String numberPart = rawData.substring(0, 18);
    	String upperData = numberPart.toUpperCase();
    	SenterLog.d("",upperData);
    	String swapped = "";
    	
    	for(int x=0; x < upperData.length()-1; x += 2) {
    		String byteText = upperData.substring(x, x + 2) ;
    		swapped += byteText.substring(1) ;
    		swapped += byteText.substring(0,1) ;
    	}
    	
    	return swapped.substring(3);
	}
    
    /**
     * Sends a fixed command sequence for what 1 or 2 and returns only the last reply, with spaces
     * removed; any other value of what returns null. Replies to the earlier commands are ignored,
     * but a failure there closes the device, so every later sendCommand returns null and so does
     * this method.
     */
    private String readFile(int what) {
    	String retVal = null;
    	if(1 == what) {
    		sendCommand("A0A40000023F00");
    		sendCommand("A0A40000027F20");
    		sendCommand("A0A40000026F07");
    		retVal = sendCommand("A0B0000009");
    	}
    	else if(2 == what) {
    		sendCommand("A0A40000023F00");
    		sendCommand("A0A40000027FF0");
    		sendCommand("A0C0000016");
    		sendCommand("A0A40000026F07");
    		retVal = sendCommand("A0B0000009");
    	}
    	
    	if (retVal != null) {
    		retVal = retVal.replace(" ", "");
    	}
    	
    	return retVal;
    }
    
    /**
     * True only for exactly 22 characters whose first 18 are all F in either case and whose last 4
     * are exactly "9000".
     */
    private static boolean isValidResponse(String raw) {
    	if (raw.length() != 22) {
    		return false;
    	}
    	
    	String tmp = "FFFFFFFFFFFFFFFFFF";
    	String numberPart = raw.substring(0, 18);
    	
    	if( !tmp.equals(numberPart.toUpperCase()) ) {
    		return false;
    	}
    	
    	tmp = "9000";
    	String statusPart = raw.substring(18, 22);
    	if( !tmp.equals(statusPart) ) {
    		return false;
    	}
    	
    	return true;
    }
    
    /**
     * Sends selectAppCommand and returns 0 on a non-empty reply; a transfer error or an empty
     * reply closes the device, though not netComm, and returns -1.
     */
    private int checkRoot() {
    	byte[] selectBytes = IdCardProtocol.buildRequest(IdCardProtocol.selectAppCommand);
 		lastResultCode = 248;
	    if (device != null) {
	    	lastResultCode = device.write(selectBytes);
	    }		
	 	if(lastResultCode == 248 ) {
	 		if (device != null) {
	 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
			}
	    	closeDevice();
	 		return -1; // transfer error
	 	}
 		byte[] cardResultBytes = IdCardProtocol.readResponse(device);
 		SenterLog.d("SENTER.DEVICE_LOG","getsendroot:"+android_serialport_api.b.c(cardResultBytes));
		if (IdCardProtocol.isEmptyResponse(cardResultBytes)) {
			if (device != null) {
	 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
			}
	    	closeDevice();
	 		return -1;
	 	}
 		return 0;
    }
	/**
	 * Compares offset with buf.length - length instead of adding offset + length, so large values
	 * cannot overflow. With a 20-byte buffer, offset 14 and length 6 pass (14 <= 14) while length
	 * 7 fails; a negative offset or length always fails.
	 */
	private static boolean hasRange(byte[] buf, int offset, int length) {
		return offset >= 0 && length >= 0 && offset <= buf.length - length;
	}

	/**
	 * State 5 makes a waiting getCardInfoJson return "5"; no card message is posted.
	 */
	private void rejectCardData() {
		state = 5;
		closeNetComm();
		closeDevice();
	}

	/**
	 * Does nothing once netComm has been cleared, so repeated calls on a failure path are
	 * harmless.
	 */
	private void closeNetComm(){
		 if (netComm != null) {
    			netComm.Close();
    		}
	    netComm =null;		
	}
    /**
     * Expects scriptRunner to have been set by parseCardData; disconnect errors are only printed,
     * and the field is cleared either way.
     */
    private void releaseScript() {
    	try {
			scriptRunner.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	scriptRunner = null;
	}
    
	/**
	 * Writes a fixed 14-byte frame directly and returns the reply data passed through b.c, or
	 * null. The data starts at index 2 and is readFrameLength minus 2 bytes long, with hasRange
	 * guarding the copy; a frame length of 10 copies 8 bytes from indices 2..9. The device is
	 * closed on every path.
	 */
	public final String readSerialNumber() {
		byte[] cmds = new byte[] { 14, 0, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0x96, 
			(byte)0x69, 0x00, (byte)0x05, 0x08, 0x00, (byte)0xFF, 0x00, 0x00 };
		
		
		lastResultCode = 248;
	    if (device != null) {
	    	lastResultCode = device.write(cmds);
	    }		
	 	if(lastResultCode == 248 ) {
	 		if (device != null) {
	 			lastResultCode = device.write(IdCardProtocol.readShortCommand);
			}
	    	closeDevice();
	 		return null; // transfer error
	 	}
 		byte[] cardResultBytes = IdCardProtocol.readResponse(device);

		int dataLength = IdCardProtocol.readFrameLength(cardResultBytes) - 2;
		if (cardResultBytes == null || !hasRange(cardResultBytes, 2, dataLength)) {
			closeDevice();
			return null;
		}
		byte[] data = new byte[dataLength];
		System.arraycopy(cardResultBytes, 2, data, 0, dataLength);
    	closeDevice();

		return android_serialport_api.b.c(data);
	}

	// writes the wlt photo data to a file, converts it to a bitmap and posts the result
	private void decodePhoto(byte[] data) {
		// Both files sit in the app's private files directory via getFileStreamPath. A positive
		// Wlt2Bmp result decodes the bitmap at sample size 1, converts it with bitmapToBytes and
		// posts 40000004, and both temporary files are deleted afterwards.
		SenterLog.d("SENTER.DEVICE_LOG","send getImageInfo: data len="+data.length+android_serialport_api.b.c(data));
		if (data != null || data.length >= 1024) {
			File wltFile = context.getFileStreamPath("image.wlt");
			File bmpFile = context.getFileStreamPath("image.bmp");
			String wltPath = wltFile.getAbsolutePath();
			String bmpPath = bmpFile.getAbsolutePath();
			FileOutputStream stream = null;
			DecodeWlt wlt = new DecodeWlt();
			try {
				stream = new FileOutputStream(wltPath);
				stream.write(data);
				// Closed before Wlt2Bmp runs, so the whole photo is written to disk when the
				// converter reads the file.
				stream.close();
				int decodeResult = wlt.Wlt2Bmp(wltPath, bmpPath);
				try {
					// Blocks the calling thread for one second after the conversion.
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (decodeResult > 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					options.inSampleSize = 1;
					options.inJustDecodeBounds = false;
					Message msgMessage = new Message();
					msgMessage.what = 40000004;
					msgMessage.obj = IdCardProtocol.bitmapToBytes(BitmapFactory.decodeFile(bmpPath, options));
					workHandler.sendMessage(msgMessage);
				}
				File wltTemp = new File(wltPath);
				if (wltTemp.isFile() && wltTemp.exists()) {
					if (wltTemp.delete()) {
						SenterLog.d("SENTER.DEVICE_LOG", "删除成功");
					} else {
						SenterLog.d("SENTER.DEVICE_LOG", "删除失败");
					}
				}
				File bmpTemp = new File(bmpPath);
				if (bmpTemp.isFile() && bmpTemp.exists()) {
					if (bmpTemp.delete()) {
						SenterLog.d("SENTER.DEVICE_LOG", "删除成功photo");
					} else {
						SenterLog.d("SENTER.DEVICE_LOG", "删除失败");
					}
				}
			} catch (Exception e) {
				// Any exception sets state 5 and posts 1024 zero bytes, the same fallback that
				// onResult uses for a failed reply.
				state = 5;
				byte[] emptyPhoto = new byte[1024];
				Arrays.fill(emptyPhoto, (byte) 0);
				Message msgMessage = new Message();
				msgMessage.what = 40000004;
				msgMessage.obj = emptyPhoto;
				if (workHandler != null) {
					workHandler.sendMessage(msgMessage);
				}
			} finally {
				// Covers a write that threw before the explicit close; closing a FileOutputStream
				// a second time has no effect.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ignored) {
					}
				}
			}
		}
	}

} // end bluetooth
