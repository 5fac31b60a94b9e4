/*
 * Connects a native library to a Bluetooth card reader: the constructor stores the readers in
 * static fields, and the static On* methods are the native side's entry points. OnReceiveCallBack
 * writes bytes through transceive and returns the reply from readResponse. The file callbacks
 * start reads and fetch files by number, and results and error codes go to BlueCardReader. An
 * instance must be built before any callback runs, and error paths return three 0xff bytes instead
 * of data.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;
import cn.com.ralvivan.sdkdefault.mediator.impl.BlueCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.BluetoothCardReader;
import cn.com.ralvivan.sdkdefault.mediator.impl.SenterLog;

public class bluenetcomm {

    static {
        System.loadLibrary("bluenetcomm");
    }

    private static BluetoothCardReader blueCard;
    private static BlueCardReader mBlueCardReader;
    private static Handler deviceHandler;
    /**
     * Result of the last transceive, preset to 248 before each write so that a missing reader
     * counts as a failed write.
     */
    private static int writeflag=0;
    

    /**
     * Assigning the statics through this means each new instance replaces the readers seen by
     * every callback.
     */
    public bluenetcomm(BluetoothCardReader blueCard, BlueCardReader mBlueCardReader,Handler deviceHandler)
    {
        this.blueCard = blueCard;
        this.mBlueCardReader = mBlueCardReader;
        this.deviceHandler = deviceHandler;
    }

    public native boolean Connect(String name,int nPort,String strBT_Mac,String strServerIP,String strLicenseFile,byte[] LicenseStr,boolean enableLog);
    public native void Close();
    public native void setJNIEnv();
    public native void getICCID();
    
    public static byte[] OnReceiveCallBack(byte[] datas, int len) 
    {
        byte[] senddatas;
        SenterLog.error("SENTER.DEVICE_LOG","get ndk datas:" + ByteUtils.bytesToHexString(datas));

        senddatas = null;
        	
        Long before = System.nanoTime(); 
        
        try
        {
        	// 248 marks a failed bluetooth write
        	writeflag = 248;
            if(blueCard != null)
            {
	            writeflag = blueCard.transceive(datas);
	        }
	        
            if (writeflag == 248){
                SenterLog.error("SENTER.DEVICE_LOG","writeflag == Error.ERR_BTWRITE");
                senddatas = new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff};
                return senddatas;
            }
        }
        catch (Exception e)
        {
            // An exception is only logged, and control still reaches readResponse below.
            SenterLog.error("SENTER.DEVICE_LOG","OnReceiveCallBack err");
        }
        senddatas = IdentityCardProtocol.readResponse(blueCard);
        Long after = System.nanoTime(); 
        // Logs whole milliseconds, then the leftover nanoseconds: 12,345,678 ns prints as 12ms
        // :345678.
        SenterLog.error("操作时间",(after-before)/1000000 + "ms :"+(after-before)%1000000);
        return senddatas;
    }
		


    public static boolean OnReadFileCallBack()
    {
    	// Stays false if readFiles throws.
    	boolean result = false;
    	try
        {
        	result = blueCard.readFiles();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

  
        return result;
    }

    public static byte[] OnGetFileCallBack(int filenum)
    {
    	byte[] senddatas = null;
    	try
        {
            senddatas = blueCard.waitForFile(filenum);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Always true here, since a throwing waitForFile never assigned senddatas, so any
            // exception yields the 0xff bytes.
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

    public static void OnReceiveResult(byte[] datas, int len, byte[] dn) {
        SenterLog.error("SENTER.DEVICE_LOG","get so datas:" + ByteUtils.bytesToHexString(datas));
        // Needs a non-null BlueCardReader from the constructor.
        mBlueCardReader.parseCardData(datas, len,dn);
    }

	public static void OnReceiveError(int errcode)
	{
        SenterLog.error("SENTER.DEVICE_LOG",String.format("OnReceiveError = %d",errcode));
		// Forwards the native error code unchanged.
		mBlueCardReader.onConnectionEvent(errcode);

	}

	public static void OnReceiveSIMError(int errcode){
	}

}
