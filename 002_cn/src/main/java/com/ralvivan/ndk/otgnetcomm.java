/*
 * Connects a native library to a USB OTG card reader. setotgnetcomm, not a constructor, fills the
 * static fields the callbacks read, so it must be called before the native code calls back.
 * OnReceiveCallBack_otg passes bytes to transceive and returns either the reply or three 0xff
 * bytes. The file callbacks run readAll and fetch files by number, and results and errors go to
 * IdCardReaderThread.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.mediator.impl.IdCardReaderThread;
import cn.com.ralvivan.sdkdefault.mediator.impl.SenterLog;
import cn.com.ralvivan.sdkdefault.mediator.impl.UsbCardReader;

public class otgnetcomm {

    static {
        System.loadLibrary("otgnetcomm");
    }
    private static UsbCardReader otgCard;
    private static IdCardReaderThread motgCardReader;
    private static Handler deviceHandler;
	/**
	 * Writes the shared statics, so a later call redirects every callback, including those on
	 * other instances.
	 */
	public void setotgnetcomm(UsbCardReader initotgCard, IdCardReaderThread initmotgCardReader,Handler eviceHandler)
	{
	    this.motgCardReader = initmotgCardReader;
	    this.otgCard = initotgCard;
		this.deviceHandler = eviceHandler;
	}

    public native boolean Connect(String name,int nPort,String strBT_Mac,String strServerIP,String strLicenseFile,byte[] LicenseStr,boolean enableLog);
	public native void Close();
	public native void setJNIEnv();
	public native void ReleaseJNIEnv();

    public static byte[] OnReceiveCallBack_otg(byte[] datas, int len)
    {
        byte[] senddatas;
        SenterLog.error("SENTER.DEVICE_LOG","get ndk datas:" + ByteUtils.bytesToHexString(datas));
		senddatas = null;

        // With no reader set, senddatas stays null and the 0xff branch below answers.
        if (otgCard != null)
        {
            senddatas = otgCard.transceive(datas);
        }
        if (null != senddatas)
        {
            SenterLog.error("SENTER.DEVICE_LOG","return datas:" + ByteUtils.bytesToHexString(senddatas));        
            return senddatas;
        }

        else
        {
            // Three 0xff bytes are returned when there is no reply, whether from a missing reader
            // or a null transceive result.
            senddatas = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff };
            SenterLog.error("SENTER.DEVICE_LOG","ffffff");
            return senddatas;
        }
    }

    public static boolean OnReadFileCallBack_otg()
    {
        boolean recdata ;
        SenterLog.error("SENTER.DEVICE_LOG", "java "+ "OnReadFileCallBack_otg");
        try
        {
            SenterLog.error("SENTER.DEVICE_LOG", "java "+ "read");
            recdata = otgCard.readAll();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any exception from readAll reports failure as false.
            recdata = false;
        }

        return recdata;
    }

    public static byte[] OnGetFileCallBack_otg(int filenum)
    {
        byte[] senddatas = null;
        try
        {
            senddatas = otgCard.getFile(filenum);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Always true here, because getFile threw before senddatas was assigned.
            if (senddatas == null)
            {
                SenterLog.error("SENTER.DEVICE_LOG","ffffff");
                senddatas = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff};
                return senddatas;
            }
        }
        SenterLog.error("SENTER.DEVICE_LOG","OnGetFileCallBack:" + ByteUtils.bytesToHexString(senddatas) + String.format(" len=%d", senddatas.length));            
        return senddatas;
        
    }
	
    public static void OnReceiveResult_otg(byte[] datas, int len,byte[] dn) {
        SenterLog.error("SENTER.DEVICE_LOG","get so datas:" + ByteUtils.bytesToHexString(datas));
        SenterLog.error("SENTER.DEVICE_LOG","dn:" + ByteUtils.bytesToHexString(dn));		
		// The data, length and dn reach the reader thread unchanged after logging.
		motgCardReader.parseCardResponse(datas, len,dn);
    }

    public static void OnReceiveError_otg(int errcode) {

        SenterLog.error("SENTER.DEVICE_LOG",String.format("OnReceiveError = %d",errcode));
        // Passes the native error code to onReaderError as is.
        motgCardReader.onReaderError(errcode);
    }

}
