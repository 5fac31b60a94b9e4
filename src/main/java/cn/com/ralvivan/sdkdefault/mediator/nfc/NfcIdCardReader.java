/*
 * Reads an identity card over NFC by pairing a tag session with a native network channel to a
 * server, and returns either a JSON string or a numeric status string. A read call resets the
 * shared state, opens the tag session, gathers SIM and device identifiers, creates the native
 * channel once, starts a ConnectThread2, then blocks in waitForCardJson polling two volatile
 * fields. Those fields change elsewhere: parseCardBytes decodes a card message into cardInfo and
 * ends in storeAvatar, which marks the read done with state 0, while the two failure handlers
 * either reconnect or record an error state. Foreground dispatch casts the context to Activity, so
 * the reader must be built from one.
 */
package cn.com.ralvivan.sdkdefault.mediator.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.mediator.NFCardReader;
import cn.com.ralvivan.model.IdentityCard;
import cn.com.ralvivan.model.IdentityCardZ;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;

import com.ralvivan.ndk.nfcnetcomm;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NfcIdCardReader {
   /**
    * Shared by all instances. Each call to onConnectFailed or handleCardError decrements it, and
    * once it is below zero the session is torn down instead of reconnected. Nothing in this class
    * increases it.
    */
   private static int retryCount = 0;
   private Context context;
   /**
    * Package-private so ConnectThread2 can read it directly. Set it through setServerIp and
    * setServerPort before a read starts.
    */
   String serverIp;
   int serverPort;
   private Tag tag;
   String iccid = "";
   String meid = "";
   private CardReader sessionController;
   private String samId = "";
   /**
    * True while a failure handler is restarting the connect thread, which makes ConnectThread2
    * skip onConnectSuccess. Each read call clears it.
    */
   boolean reconnecting = false;
   /**
    * Volatile because ConnectThread2's failure path and the thread running parseCardBytes write
    * it, while waitForCardJson polls it on another thread.
    */
   private volatile boolean cardReadDone = false;
   /**
    * 0 after storeAvatar, -2 while a blocking read is in progress, -1 after connect failures are
    * exhausted, 2 after card errors are exhausted. waitForCardJson returns at once on 2 or 5.
    */
   private volatile int readState = 0;
   /**
    * Reused across reads; only SetidentityCardInfo and storeAvatar overwrite it, so values from an
    * earlier card remain until a later parse succeeds.
    */
   private IdentityCardZ cardInfo = new IdentityCardZ();
   private String cardJson = "";
   private Intent intent;
   String keyName = "";
   /**
    * Created lazily by the read methods, then closed and set to null after a parse or once
    * failures are exhausted, so the next read builds a new one.
    */
   nfcnetcomm netComm = null;

   public NfcIdCardReader(Context context) {
      this.context = context;
      this.sessionController = new CardReader();
      // A static setting on IdentityCardProtocol, so building any reader resets it for every user
      // of that class.
      IdentityCardProtocol.id_version = 0;
   }

   /**
    * Returns false and shows a toast when the device has no NFC service or the adapter is off. The
    * pending intent targets the context's own class, so discovered tags come back to the same
    * activity.
    */
   public final boolean startForegroundDispatch() {
      boolean enabled = false;
      if (null == this.context.getSystemService("nfc")) {
         Toast.makeText(this.context, "手机不支持NFC!", 1).show();
         return false;
      } else {
         NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
         if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            Intent intent = new Intent(this.context, this.context.getClass());
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent.addFlags(536870912), 0);
            IntentFilter[] intentFilter = new IntentFilter[0];
            if (nfcAdapter != null) {
               nfcAdapter.enableForegroundDispatch((Activity)this.context, pendingIntent, intentFilter, null);
               enabled = true;
            }

            return enabled;
         } else {
            Toast.makeText(this.context, "请打开NFC!", 1).show();
            return false;
         }
      }
   }

   /**
    * Does nothing when there is no adapter or it is disabled.
    */
   public final void stopForegroundDispatch() {
      NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
      if (nfcAdapter != null && nfcAdapter.isEnabled()) {
         nfcAdapter.disableForegroundDispatch((Activity)this.context);
      }

   }

   /**
    * Blocks the calling thread in waitForCardJson, which can take about 50 seconds on timeout. The
    * return value is either card JSON or a status number as text.
    */
   public final String readCardFromIntent(Intent intent) {
      // Reset before the connect thread starts, so a done flag left by an earlier read cannot end
      // this wait early.
      this.cardReadDone = false;
      this.readState = -2;
      SenterLog.error("SENTER.STAGE_LOG", "readCardWithIntent");
      this.reconnecting = false;

      this.intent  = intent;
      // The previous tag session is cleared and closed before the new intent is parsed, so nothing
      // from the last card carries over.
      this.sessionController.clearCache();
      this.sessionController.close();
      this.sessionController.parseIntent(this.intent);
      this.iccid = ((TelephonyManager)this.context.getSystemService("phone")).getSimSerialNumber();
      // A missing or empty SIM serial is replaced with a fixed value, so the connect call always
      // gets a non-empty iccid.
      if(this.iccid == null || this.iccid.length() <= 0)
        this.iccid = "8986009615159A606708";
      
      this.meid = ((TelephonyManager)this.context.getSystemService("phone")).getDeviceId();
      // The native channel is built once and reused until it is closed. It is given both the
      // session controller and this reader.
      if(this.netComm == null) {
         SenterLog.error("SENTER.STAGE_LOG", "nfc init");
         SystemClock.sleep(10L);
        
         this.netComm = new nfcnetcomm(this.sessionController, this);
         this.netComm.setJNIEnv();
         SenterLog.error("SENTER.STAGE_LOG", "nfc init ok");
      }

      // The connection runs on its own thread so that this thread is free to poll for the result.
      this.startConnectThread();
      NFCardReader.READER_STATUS status = NFCardReader.READER_STATUS.READ_START;
      return this.waitForCardJson();
   }
   
   /**
    * Same sequence as readCardFromIntent, but it connects the session straight to the given Tag
    * instead of parsing an intent.
    */
   public final String readCardFromTag(Tag tag) {	   
	   this.cardReadDone = false;
	   this.readState = -2;
	   SenterLog.error("SENTER.STAGE_LOG", "readCardWithIntent");
	   this.reconnecting = false;

	   this.tag = tag;
	   this.sessionController.clearCache();
	   this.sessionController.close();
       this.sessionController.connect(this.tag);
       this.iccid = ((TelephonyManager)this.context.getSystemService("phone")).getSimSerialNumber();
       if(this.iccid == null || this.iccid.length() <= 0)
           this.iccid = "8986009615159A606708";
      
       this.meid = ((TelephonyManager)this.context.getSystemService("phone")).getDeviceId();
       if(this.netComm == null) {
           SenterLog.error("SENTER.STAGE_LOG", "nfc init");
           SystemClock.sleep(10L);
        
           this.netComm = new nfcnetcomm(this.sessionController, this);
           this.netComm.setJNIEnv();
           SenterLog.error("SENTER.STAGE_LOG", "nfc init ok");
        }
	   
	   this.startConnectThread();
	   NFCardReader.READER_STATUS status = NFCardReader.READER_STATUS.READ_START;
	   return this.waitForCardJson();
	}

   /**
    * Unlike the read methods, this resets neither cardReadDone nor readState.
    */
   public final void startReadFromIntent(Intent intent) {
      // Does not wait. The caller must call waitForCardJson itself to collect the result. Unlike
      // the blocking variants, it also skips the short pause before native init.
      SenterLog.error("SENTER.STAGE_LOG", "readCardWithIntent");
      this.reconnecting = false;

      this.intent  = intent;
      this.sessionController.clearCache();
      this.sessionController.close();
      this.sessionController.parseIntent(this.intent);
      this.iccid = ((TelephonyManager)this.context.getSystemService("phone")).getSimSerialNumber();
      if(this.iccid == null || this.iccid.length() <= 0)
         this.iccid = "8986009615159A606708";

      this.meid = ((TelephonyManager)this.context.getSystemService("phone")).getDeviceId();
      if(this.netComm == null) {
         this.netComm = new nfcnetcomm(this.sessionController, this);
         this.netComm.setJNIEnv();
      }
      this.startConnectThread();
   }
   
   public final String getAppFilesPath() {
	      return this.context.getApplicationContext().getFilesDir().getAbsolutePath();
   }
      
  public final int getServerPort() {
      return this.serverPort;
   }

   public final void setServerPort(int port) {
      this.serverPort = port;
   }

   public final String getServerIp() {
      return this.serverIp;
   }

   public final void setServerIp(String ip) {
      this.serverIp = ip;
   }

   /**
    * Always returns true. It only starts another ConnectThread2 and does not wait for its outcome.
    */
   private synchronized boolean reconnect() {
      this.startConnectThread();
      return true;
   }

   /**
    * True only for the three NFC discovery actions. The intent must not be null, because getAction
    * is called on it.
    */
   public static boolean isNfcIntent(Intent intent) {
      boolean isNfc = false;
      String action = intent.getAction();
      if("android.nfc.action.NDEF_DISCOVERED".equals(action) || "android.nfc.action.TECH_DISCOVERED".equals(action) || "android.nfc.action.TAG_DISCOVERED".equals(action)) {
         isNfc = true;
      }

      return isNfc;
   }

   /**
    * Every call starts a new thread. Nothing here joins or stops a thread started earlier.
    */
   private synchronized void startConnectThread() {
      ConnectThread2 connectThread2 = new ConnectThread2(this);
      connectThread2.setName("mconnectThread");
      connectThread2.start();
   }

   public final void setKeyName(String key) {
      this.keyName = key;
   }

   /**
    * Polls every 250 ms. Example: if nothing finishes, nCount passes 200 on the 201st poll, about
    * 50 seconds in, and the method then calls handleCardError and returns "3".
    */
   public final String waitForCardJson() {
      int nCount = 0;

      while(!this.cardReadDone) {
         SystemClock.sleep(250L);
         SenterLog.error("SENTER.STAGE_LOG", " iStateRet: " + this.readState);
         // States 2 and 5 end the wait even though cardReadDone is still false, and are returned
         // as plain numbers.
         if(this.readState == 2 || this.readState == 5) {
            SenterLog.error("SENTER.DEVICE_LOG", String.format("iStateRet = %d", this.readState));
            return String.format("%d", this.readState);
         }

         ++nCount;
         if(nCount > 200) {
            SenterLog.error("SENTER.DEVICE_LOG", String.format("网络超时 > 100"));
            this.handleCardError();
            return String.format("%d", 3);
         }
      }

      SenterLog.error("SENTER.STAGE_LOG", " iStateRet: " + this.readState);
      // The read is marked done but the state is not 0, so this counts as a card error and the
      // state is returned as text.
      if(this.readState != 0){
    	 SenterLog.error("SENTER.DEVICE_LOG", String.format("iStateRet!=0 = %d", this.readState));
         this.handleCardError();
         return String.format("%d", this.readState);
      } else {
         JSONObject jsonObj = new JSONObject();

         try {
            jsonObj.put("address", this.cardInfo.address);
            // Byte arrays become JSON arrays of signed byte values. A null array becomes an empty
            // array, so the key is always present.
            JSONArray avatarArray = new JSONArray();
            if(this.cardInfo.avatar != null) {
               int length = this.cardInfo.avatar.length;

               for(int i = 0; i < length; ++i) {
                  avatarArray.put(this.cardInfo.avatar[i]);
               }
            }

            jsonObj.put("avatar", avatarArray);
            // trim is applied to these text fields, so a null field here would throw before any
            // JSON is returned.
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
            // The type decides which extra keys appear. "" gives empty enname, version and type;
            // "I" gives trimmed values; "J" adds passnumber and numberofissue; any other type adds
            // none of these keys.
            switch (this.cardInfo.type){
            	case "":
            		jsonObj.put("enname", "");
            		jsonObj.put("version", "");
            		jsonObj.put("type", "");
            		break;
            	case "I":
            		jsonObj.put("enname", this.cardInfo.enname.trim());
            		jsonObj.put("version", this.cardInfo.version.trim());
            		jsonObj.put("type", this.cardInfo.type.trim());
            		break;
            	case "J":
            		jsonObj.put("enname", "");
            		jsonObj.put("version", "");
            		jsonObj.put("passnumber", this.cardInfo.passnumber);
                	jsonObj.put("numberofissue", this.cardInfo.numberofissue);
                	SenterLog.error("getcardinfo", "getcardinfo");
                	SenterLog.error("passnumber", cardInfo.passnumber);
                	SenterLog.error("numberofissue", cardInfo.numberofissue);
            		jsonObj.put("type", this.cardInfo.type.trim());
            }
            
            JSONArray originalArray = new JSONArray();
            if(this.cardInfo.originalBytes != null) {
               int length = this.cardInfo.originalBytes.length;

               for(int i = 0; i < length; ++i) {
                  originalArray.put(this.cardInfo.originalBytes[i]);
               }
            }

            jsonObj.put("originalBytes", originalArray);
            jsonObj.put("originalString", this.cardInfo.originalString);
            jsonObj.put("checkcode", this.cardInfo.checkcode);
            jsonObj.put("Uuid", this.cardInfo.Uuid);
            jsonObj.put("TimeTag", this.cardInfo.TimeTag);
            jsonObj.put("SignStr", this.cardInfo.SignStr);
            JSONArray picwltArray = new JSONArray();
            if(this.cardInfo.picwlt != null) {
               int length = this.cardInfo.picwlt.length;

               for(int i = 0; i < length; ++i) {
                  picwltArray.put(this.cardInfo.picwlt[i]);
               }
            }

            jsonObj.put("picwlt", picwltArray);
            this.cardJson = jsonObj.toString();
            return this.cardJson;
         } catch (JSONException e) {
            SenterLog.error("senter", e.toString());
            SenterLog.error("senter", "JSONException");
            SenterLog.error("SENTER.STAGE_LOG", this.cardJson);
            // Any JSON building error is reported to the caller as the status string "4".
            return "4";
         }
      }
   }

   /**
    * Public entry point to the same retry-or-give-up logic used when the wait times out.
    */
   public final void reportCardError() {
      this.handleCardError();
   }

   /**
    * The message layout read here: bytes 10–11 and 12–13 hold two 16-bit lengths, the text block
    * starts at 14, and the photo data follows it. Example: 00 80 04 00 gives 128 and 1024, so the
    * text is 14–141, the photo is 142–1165 and the trailer starts at 1166.
    */
   public final void parseCardBytes(byte[] receiveCardData, byte[] dn) {
      // The tag session is closed first, since everything from here on works on bytes already
      // received.
      this.sessionController.clearCache();
      this.sessionController.close();
      byte[] cardlen_buffer = IdentityCardProtocol.getPayload(receiveCardData);
      byte[] msgBuffer = IdentityCardProtocol.spliceBao(cardlen_buffer);
      SenterLog.error("SENTER.DEVICE_LOG", "all:" + ByteUtils.bytesToHexString(msgBuffer));
      // Fewer than 19 bytes, or a null result from splicing, is treated as a connection failure.
      if (msgBuffer != null && msgBuffer.length >= 19) {

         int cliphbdatalen = (msgBuffer[10] << 8) + (msgBuffer[11] & 0xFF);
         int wltdatalen = (msgBuffer[12] << 8) + (msgBuffer[13] & 0xFF);
         // Both blocks are bounds-checked before any copy, so a bad length leads to
         // onConnectFailed instead of an array exception.
         if (!fitsIn(msgBuffer, 14, cliphbdatalen) || !fitsIn(msgBuffer, 14 + cliphbdatalen, wltdatalen)) {
            this.onConnectFailed();
            return;
         }
         byte[] cliphbdata = new byte[cliphbdatalen];
         System.arraycopy(msgBuffer, 14, cliphbdata, 0, cliphbdatalen);
         // Parses the whole buffer, then overrides DN, SAMID and the raw text with values held
         // here.
         IdentityCard cardInfo = IdentityCardProtocol.parseIdentityCard(msgBuffer);
         cardInfo.DN = ByteUtils.bytesToSpacedHexString(dn);
         cardInfo.SAMID = this.samId;
         cardInfo.originalBytes = cliphbdata;
         cardInfo.originalString = Base64.encodeToString(cliphbdata, 2);
         byte[] wltdata = new byte[wltdatalen];
         System.arraycopy(msgBuffer, 14 + cliphbdatalen, wltdata, 0, wltdatalen);
         byte[] httpreq = new byte[]{2, 0, 0, -112};
         byte[] wlt = ByteUtils.concatBytes(ByteUtils.concatBytes(httpreq, ByteUtils.intToBytes(wltdatalen)), wltdata); 
         // End offset of the photo block. Trailer markers are read at +1 to +5 and their payload
         // at +6, so the byte at this offset itself is never read.
         int checksumlen = 14 + cliphbdatalen + wltdatalen;
         byte[] cleanCardInfo = msgBuffer;
         SenterLog.error("SENTER.DEVICE_LOG", "all:" + ByteUtils.bytesToHexString(msgBuffer));
         SenterLog.error("SENTER.DEVICE_LOG", String.format("checksumlen = %d, cleanCardInfo.length = %d", checksumlen, cleanCardInfo.length));
         // At least six trailer bytes must follow, so that the marker byte at +5 exists.
         if (cleanCardInfo.length > checksumlen + 5) {
            // five 0xAA bytes mark a 32-byte check code; five 0xBB bytes mark length-prefixed uuid, time tag and signature
            if (cleanCardInfo[checksumlen + 1] == -86 && cleanCardInfo[checksumlen + 2] == -86 && cleanCardInfo[checksumlen + 3] == -86 && cleanCardInfo[checksumlen + 4] == -86 && cleanCardInfo[checksumlen + 5] == -86) {
               if (!fitsIn(cleanCardInfo, checksumlen + 6, 32)) {
                  this.onConnectFailed();
                  return;
               }
               byte[] checksum = new byte[32];
               System.arraycopy(cleanCardInfo, checksumlen + 6, checksum, 0, 32);
               SenterLog.error("SENTER.DEVICE_LOG", "checksum:" + ByteUtils.bytesToHexString(checksum));
               // Decoded with the platform default charset. The same holds for the uuid, time tag
               // and signature below.
               cardInfo.checkcode = new String(checksum);
               SenterLog.error("SENTER.DEVICE_LOG", new String(checksum));
            } else if(cleanCardInfo[checksumlen + 1] == -69 && cleanCardInfo[checksumlen + 2] == -69 && cleanCardInfo[checksumlen + 3] == -69 && cleanCardInfo[checksumlen + 4] == -69 && cleanCardInfo[checksumlen + 5] == -69) {
            	if (!fitsIn(cleanCardInfo, checksumlen + 6, 2)) {
            		this.onConnectFailed();
            		return;
            	}
            	byte[] buuidlen = new byte[2];
            	buuidlen[0] = cleanCardInfo[checksumlen + 6];
            	buuidlen[1] = cleanCardInfo[checksumlen + 7];
            	int buuidlenint = ByteUtils.bytesToShort(buuidlen);
            	// Checks that the uuid fits and that the following 2-byte time-tag length also
            	// fits before either is read.
            	if (!fitsIn(cleanCardInfo, checksumlen + 8, buuidlenint) || !fitsIn(cleanCardInfo, checksumlen + 8 + buuidlenint, 2)) {
            		this.onConnectFailed();
            		return;
            	}
            	byte[] buuid = new byte[buuidlenint];
            	System.arraycopy(cleanCardInfo, checksumlen + 8, buuid, 0, buuidlenint);
            	SenterLog.error("SENTER.DEVICE_LOG", "buuid:" + ByteUtils.bytesToHexString(buuid));
                SenterLog.error("SENTER.DEVICE_LOG", new String(buuid));
            	cardInfo.Uuid = new String(buuid);
            	
            	// Moves past the 6-byte marker offset, the 2 length bytes and the uuid to reach
            	// the time-tag length. Example: from 1166 with a 36-byte uuid the new value is
            	// 1210.
            	checksumlen += (8 + buuidlenint); 
            	
            	byte[] btimetaglen = new byte[2];
            	btimetaglen[0] = cleanCardInfo[checksumlen];
            	btimetaglen[1] = cleanCardInfo[checksumlen + 1];
            	int btimetaglenint = ByteUtils.bytesToShort(btimetaglen);
            	if (!fitsIn(cleanCardInfo, checksumlen + 2, btimetaglenint) || !fitsIn(cleanCardInfo, checksumlen + 2 + btimetaglenint, 2)) {
            		this.onConnectFailed();
            		return;
            	}
            	byte[] btimetag = new byte[btimetaglenint];
            	System.arraycopy(cleanCardInfo, checksumlen + 2, btimetag, 0, btimetaglenint);
            	SenterLog.error("SENTER.DEVICE_LOG", "btimetag:" + ByteUtils.bytesToHexString(btimetag));
                SenterLog.error("SENTER.DEVICE_LOG", new String(btimetag));
            	cardInfo.TimeTag = new String(btimetag);
            	
            	checksumlen += (2 + btimetaglenint);
            	byte[] bsignstrlen = new byte[2];
            	bsignstrlen[0] = cleanCardInfo[checksumlen];
            	bsignstrlen[1] = cleanCardInfo[checksumlen + 1];
            	int bsignstrlenint = ByteUtils.bytesToShort(bsignstrlen);
            	// The signature is the last field, so only its own length is checked.
            	if (!fitsIn(cleanCardInfo, checksumlen + 2, bsignstrlenint)) {
            		this.onConnectFailed();
            		return;
            	}
            	byte[] bsignstr = new byte[bsignstrlenint];
            	System.arraycopy(cleanCardInfo, checksumlen + 2, bsignstr, 0, bsignstrlenint);
            	SenterLog.error("SENTER.DEVICE_LOG", "bsignstr:" + ByteUtils.bytesToHexString(bsignstr));
                SenterLog.error("SENTER.DEVICE_LOG", new String(bsignstr));
            	cardInfo.SignStr = new String(bsignstr);
            }
         }
         else{
        	 // A trailer too short for any marker leaves these fields empty. A trailer with
        	 // neither marker keeps whatever parseIdentityCard set.
        	 cardInfo.checkcode = "";
        	 
        	 cardInfo.Uuid = "";
        	 cardInfo.TimeTag = "";
        	 cardInfo.SignStr = "";
         }
         cardInfo.picwlt = wltdata;
         this.SetidentityCardInfo(cardInfo);

         // The photo is decoded through netComm here, so this must run before netComm is closed
         // just below.
         if (IdentityCardProtocol.print_version == true){
             byte[] bmp = new byte[38862];
             netComm.getXXX(wltdata, bmp);
        	 Bitmap oldbmp = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        	 byte[] jpeg = IdentityCardProtocol.bitmapToJpeg(oldbmp);
        	 this.storeAvatar(jpeg);
         }

         // The native channel is closed after each parse. The next read creates a fresh one.
         reconnecting = false;
         if(netComm != null){
      	   netComm.Close();
             netComm = null;
         }
         
         if(!IdentityCardProtocol.print_version){
           // Without print_version, 1024 zero bytes stand in as the avatar. Either branch reaches
           // storeAvatar, which ends the wait.
           byte placyholder[] = new byte[1024];
           Arrays.fill(placyholder,(byte) 0);
           this.storeAvatar(placyholder);
        }
      } else {
         this.onConnectFailed();
      }

   }

   /**
    * Comparing length against buffer.length - offset avoids the int overflow that offset + length
    * could hit. Example: for a 20-byte buffer, offset 14 with length 6 fits, but length 7 does
    * not.
    */
   private static boolean fitsIn(byte[] buffer, int offset, int length) {
      return offset >= 0 && length >= 0 && offset <= buffer.length && length <= buffer.length - offset;
   }

   /**
    * Copies the parsed card into the reused cardInfo, renaming fields along the way. The validity
    * period is the start and end dates joined by a hyphen.
    */
   private void SetidentityCardInfo(IdentityCard cardInfo) {
       SenterLog.error("test", "READ_CARD_SUCCESS");
       this.cardInfo.cardNo = cardInfo.number;
       this.cardInfo.name = cardInfo.name;
       this.cardInfo.sex = cardInfo.sex;
       this.cardInfo.ethnicity = cardInfo.ehtnic;
       this.cardInfo.address = cardInfo.address;
       this.cardInfo.authority = cardInfo.signedBy;
       this.cardInfo.originalBytes = cardInfo.originalBytes;
       this.cardInfo.originalString = cardInfo.originalString;
       this.cardInfo.checkcode = cardInfo.checkcode;
       this.cardInfo.picwlt = cardInfo.picwlt;
       this.cardInfo.Uuid = cardInfo.Uuid;
       this.cardInfo.TimeTag = cardInfo.TimeTag;
       this.cardInfo.SignStr = cardInfo.SignStr;
       this.cardInfo.enname = cardInfo.enname;
       this.cardInfo.version = cardInfo.version;
       this.cardInfo.type = cardInfo.type;
       this.cardInfo.passnumber = cardInfo.passnumber;
       this.cardInfo.numberofissue = cardInfo.numberofissue;
       String startDate = cardInfo.startDate;
       String endDate = cardInfo.endDate;
       this.cardInfo.birth = cardInfo.birthday;
       if(cardInfo.endDate.contains("长期")) {
          endDate = cardInfo.endDate;
       }

       this.cardInfo.period = startDate + "-" + endDate;
       this.cardInfo.dn = cardInfo.DN;
       this.cardInfo.SAMID = cardInfo.SAMID;
   }

   /**
    * Only has an effect while a native channel exists. Once a parse or an exhausted failure has
    * cleared netComm, nothing is released.
    */
   public final void releaseJni() {
      if(this.netComm != null) {
         this.netComm.ReleaseJNIEnv();
      }

   }

   /**
    * Once retryCount is below zero, it closes the session and the channel and records state -1.
    * Otherwise it marks a reconnect and starts another ConnectThread2.
    */
   public final void onConnectFailed() {
      --retryCount;
      SenterLog.error("SENTER.STAGE_LOG", "SERVER_CANNOT_CONNECT读卡出现错误重试！");
      if(retryCount < 0) {
         this.sessionController.clearCache();
         this.sessionController.close();
         if(this.netComm != null) {
            this.netComm.Close();
            this.netComm = null;
         }

         this.reconnecting = false;
         this.cardReadDone = false;
         this.readState = -1;
      } else {
         this.reconnecting = true;
         this.reconnect();
      }

   }

   public final void onConnectSuccess() {
      NFCardReader.READER_STATUS status = NFCardReader.READER_STATUS.READ_START;
   }

   /**
    * The only place here that sets cardReadDone to true. The flag is set before readState becomes
    * 0.
    */
   private void storeAvatar(byte[] avatar) {
      SenterLog.error("test", "READ_PHOTO_SUCESS");
      this.cardInfo.avatar = avatar;
      this.cardInfo.pictureBase64 = Base64.encodeToString(avatar, 0);
      this.cardReadDone = true;
      this.readState = 0;
   }

   /**
    * Same retry-or-give-up rule as onConnectFailed, but on giving up it records state 2, which
    * waitForCardJson returns at once.
    */
   private void handleCardError() {
      SenterLog.error("SENTER.STAGE_LOG", "CARD_ERROR读卡出现错误重试！");
      --retryCount;
      if(retryCount < 0) {
         SenterLog.error("SENTER.STAGE_LOG", "close nfc start！");
         this.sessionController.clearCache();
         this.sessionController.close();
         SenterLog.error("SENTER.STAGE_LOG", "close nfc ok！");
         if(this.netComm != null) {
            SenterLog.error("SENTER.STAGE_LOG", "close socketthread！");
            this.netComm.Close();
            SenterLog.error("SENTER.STAGE_LOG", "colse socketthread ok！");
            this.netComm = null;
         }

         this.reconnecting = false;
         this.cardReadDone = false;
         this.readState = 2;
      } else {
         this.reconnecting = true;
         this.reconnect();
      }

   }
}
