/*
 * Bridges a native library named otgnetcomm to a card session. setotgnetcomm stores the
 * CardSession, OTGCardReader and Handler in static fields, and the native side then calls the
 * static *_otg callbacks. OnReceiveCallBack_otg passes an APDU through the session,
 * OnReadFileCallBack_otg initialises the card, and OnGetFileCallBack_otg reads data by id.
 * OnReceiveResult_otg and OnReceiveError_otg deliver the final record or error code to
 * OTGCardReader. No constructor stores these objects, so setotgnetcomm must be called before
 * Connect or the callbacks find null fields.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.mediator.nfc.CardSession;
import cn.com.ralvivan.sdkdefault.mediator.nfc.OTGCardReader;
import cn.com.ralvivan.sdkdefault.mediator.nfc.SenterLog;

public class otgnetcomm {

    private static OTGCardReader motgCardReader;
    private static CardSession otgCard;

    private static Handler deviceHandler; // 设备句柄


    /**
     * These are static fields, so each call replaces the session, reader and handler for every
     * instance and callback.
     */
    public void setotgnetcomm(CardSession otgCard,
                              OTGCardReader otgReadCard, Handler deviceHandtler) {
        this.motgCardReader = otgReadCard;
        this.otgCard = otgCard;
        this.deviceHandler = deviceHandtler;
    }

    public native boolean Connect(String IP, int Port, String Key_Path, String Key_Pwd, String Host, byte[] servers, boolean issurpport); //连接服务器

    public native void Close(); //关闭连接

    public native void setJNIEnv();

    public native void ReleaseJNIEnv();

    public native int getXXX(byte[] ICCID, byte[] state);

    static {
        System.loadLibrary("otgnetcomm");
    }

    public static byte[] OnReceiveCallBack_otg(byte[] apdu, int len) {
        //发送apdu，并获取结果
        SenterLog.error("SENTER.DEVICE_LOG", "get ndk datas:" + ByteUtils.bytesToHexString(apdu));
        byte[] apdus = null;
        // A null session skips transceive and, like a null reply, ends in the three 0xFF error
        // bytes.
        if (otgCard != null) {
            apdus = otgCard.transceive(apdu);
        }
        if (apdus == null) {
            SenterLog.error("SENTER.DEVICE_LOG", "ffffff");
            byte[] errorback = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
            return errorback;
        }
        SenterLog.error("SENTER.DEVICE_LOG", "return datas:" + ByteUtils.bytesToHexString(apdus));
        return apdus;
    }

    /*
     *由SO库回调，收到读证cmd后，引用java层API函数
     */
    public static boolean OnReadFileCallBack_otg() {
        SenterLog.error("SENTER.DEVICE_LOG", "java OnReadFileCallBack_otg");
        boolean serverCmd = true;
        try {
            SenterLog.error("SENTER.DEVICE_LOG", "java read");
            // otgCard is not checked for null, so a NullPointerException is caught and returned as
            // false.
            serverCmd = otgCard.initCard();
        } catch (Exception e) {
            e.printStackTrace();
            serverCmd = false;
        }
        return serverCmd;
    }

    /*
     *由SO库回调， 根据id获取相应信息
     */
    public static byte[] OnGetFileCallBack_otg(int id) {
        byte[] fileBytes = null;
        try {
            // Any exception from readFile, including one from a null session, yields the
            // three-byte error reply.
            fileBytes = otgCard.readFile(id);
        } catch (Exception e) {
            e.printStackTrace();
            SenterLog.error("SENTER.DEVICE_LOG", "ffffff");
            byte[] errorback = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
            return errorback;
        }
        SenterLog.error("SENTER.DEVICE_LOG", "OnGetFileCallBack:" + ByteUtils.bytesToHexString(fileBytes) + String.format(" len=%d", fileBytes.length));
        return fileBytes;
    }

    //接收so库返回的身份证结构体
    public static void OnReceiveResult_otg(byte[] result, int len, byte[] dn, byte[] fpData) {
        SenterLog.error("SENTER.DEVICE_LOG", "get so datas:" + ByteUtils.bytesToHexString(result));
        SenterLog.error("SENTER.DEVICE_LOG", "dn:" + ByteUtils.bytesToHexString(dn));
        // result goes to parseCard without being cut to len, together with dn and fpData.
        motgCardReader.parseCard(result, dn, fpData);
    }

    //接收so库返回的错误信息
    public static void OnReceiveError_otg(int error) {
        SenterLog.error("SENTER.DEVICE_LOG", String.format("OnReceiveError = %d", error));
        // The native error code goes to onState unchanged.
        motgCardReader.onState(error);
    }
}
