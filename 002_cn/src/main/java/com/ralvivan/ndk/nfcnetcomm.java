/*
 * Connects a native library to an NFC card reader through static fields set by the constructor,
 * with _nfc callback names. OnReceiveCallBack_nfc checks the connection before calling transceive,
 * and it maps a disconnected card or a null reply to three 0xff bytes. The file callbacks run
 * readAll and fetch files by number, and results and errors go to NfcDeviceThread. The callbacks
 * read the fields directly, so the constructor must run first.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.mediator.impl.NfcCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.NfcDeviceThread;
import cn.com.ralvivan.sdkdefault.mediator.impl.SenterLog;

public class nfcnetcomm {

    static {
        System.loadLibrary("nfcnetcomm");
    }


    private static NfcCardReader cachedNFCCard;
    private static NfcDeviceThread mnfcReadCard;
    private static Handler deviceHandler;
    

    public native boolean Connect(String name,int nPort,String strBT_Mac,String strServerIP,String strLicenseFile);
	public native void Close();
	public native void setJNIEnv();
	public native void ReleaseJNIEnv();
	

    public nfcnetcomm(NfcCardReader initcachedNFCCard, NfcDeviceThread initnfcReadCard,Handler deviceHandler)
    {
        // These are static targets, so the last constructed instance decides which card and thread
        // every callback uses.
        this.cachedNFCCard = initcachedNFCCard;
        this.mnfcReadCard = initnfcReadCard;
        this.deviceHandler = deviceHandler;
    }

	
    public static byte[] OnReceiveCallBack_nfc(byte[] datas, int len) 
    {
        byte[] senddatas;
        SenterLog.error("SENTER.DEVICE_LOG","get ndk datas:" + ByteUtils.bytesToHexString(datas));
        // Skips transceive entirely when the card is not connected.
        if(!cachedNFCCard.isConnected())
        {
            SenterLog.error("SENTER.DEVICE_LOG","cachedNFCCard.isConnect");            
            senddatas = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff};
            return senddatas;
        }

        senddatas = cachedNFCCard.transceive(datas);
        // A null reply from transceive gets the same three-byte 0xff answer as a lost connection.
        if (null == senddatas)
        {
            senddatas = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff };
            return senddatas;
        }
        SenterLog.error("SENTER.DEVICE_LOG","getdatas:" + ByteUtils.bytesToHexString(senddatas));
        return senddatas;        
    }



    public static boolean OnReadFileCallBack_nfc()
    {
        // Remains false if readAll throws.
        boolean recdata = false;

        try
        {
            recdata = cachedNFCCard.readAll();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return (recdata);
    }

    public static byte[] OnGetFileCallBack_nfc(int filenum)
    {
        byte[] senddatas = null;
        // Holds the file, while senddatas only carries the 0xff error bytes.
        byte[] senddatas1 = null;
        try
        {
            senddatas1 = cachedNFCCard.getFile(filenum);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Always true, so any exception from getFile returns the 0xff bytes.
            if (senddatas == null)
            {
                SenterLog.error("SENTER.DEVICE_LOG","ffffff");
                senddatas = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff};
                return senddatas;
            }
        }

        SenterLog.error("SENTER.DEVICE_LOG","OnGetFileCallBack:" + ByteUtils.bytesToHexString(senddatas1) + String.format(" len=%d", senddatas1.length));
        return senddatas1;
        
    }

    public static void OnReceiveResult_nfc(byte[] datas, int len,byte[] dn) {
        SenterLog.error("SENTER.DEVICE_LOG","get so datas:" + ByteUtils.bytesToHexString(datas));
        // Logs dn separately, then passes the data, length and dn unchanged to onCardData.
        SenterLog.error("SENTER.DEVICE_LOG","dn:" + ByteUtils.bytesToHexString(dn));

        mnfcReadCard.onCardData(datas, len,dn);
    }

    public static void OnReceiveError_nfc(int errcode) {

        SenterLog.error("SENTER.DEVICE_LOG",String.format("OnReceiveError = %d",errcode));
        // Hands the native error code to the device thread.
        mnfcReadCard.onReadError(errcode);
    }
}
