/*
 * Bridges a native library named bluenetcomm to a Bluetooth card reader. The static block loads
 * the library, and the constructor stores the card reader, BluetoothHandler and Handler in static
 * fields. The native side then calls the static On* methods. OnReceiveCallBack writes an APDU and
 * returns the card's reply, and OnReadFileCallBack and OnGetFileCallBack start a read and fetch
 * data by id. OnReceiveResult and OnReceiveError hand the final record or error code to the
 * BluetoothHandler. The callbacks rely on the static fields, so an instance must be built before
 * Connect.
 */
package com.ralvivan.ndk;

import android.os.Handler;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.helper.IdentityCardProtocol;
import cn.com.ralvivan.sdkdefault.mediator.nfc.BluetoothCardReader;
import cn.com.ralvivan.sdkdefault.mediator.nfc.BluetoothHandler;
import cn.com.ralvivan.sdkdefault.mediator.nfc.SenterLog;

public class bluenetcomm {

   private static BluetoothCardReader blueCard;
    private static BluetoothHandler mBlueCardReader;
    private static Handler deviceHandler; // 设备句柄
    /**
     * This status is shared by every OnReceiveCallBack, and a value of 248 sends that call down
     * its failure path.
     */
    private static int writeflag=0;
    /**
     * Although this is a constructor, it assigns static fields, so the newest instance's objects
     * serve every callback from the native library.
     */
    public bluenetcomm(BluetoothCardReader blueCard, BluetoothHandler mBlueCardReader, Handler deviceHandler) {
        this.blueCard = blueCard;
        this.mBlueCardReader = mBlueCardReader;
        this.deviceHandler = deviceHandler;
    }

    //蓝牙证
    public native boolean Connect(String IP, int Port, String Key_Path, String Key_Pwd, String Host, byte[] servers,boolean newMode); //连接服务器

    public native void Close(); //关闭连接
    public native void setJNIEnv();
    public native void getICCID();

    public native int getXXX(byte[] ICCID, byte[] state);
    static {
        // This runs once when the class loads, and a missing library throws UnsatisfiedLinkError,
        // which leaves every method unusable.
        System.loadLibrary("bluenetcomm");
    }

    public static byte[] OnReceiveCallBack(byte[] apdu, int len) {

            //发送apdu，并获取结果
            SenterLog.error("SENTER.DEVICE_LOG", "get ndk datas:" + ByteUtils.bytesToHexString(apdu));
        Long stime=System.nanoTime();
        try{
            // The preset to 248 means a null blueCard counts as a failed write, so the call
            // returns the error reply without trying to read.
            writeflag=248;
            if(blueCard != null) {
                writeflag = blueCard.write(apdu);
            }
            if (writeflag==248){
                SenterLog.error("SENTER.DEVICE_LOG","writeflag == Error.ERR_BTWRITE" );
                // The native side receives three 0xFF bytes as the failure reply, and
                // OnGetFileCallBack uses the same pattern.
                byte[] errorback = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                return errorback;
            }
        } catch (Exception e) {
            SenterLog.error("SENTER.DEVICE_LOG","OnReceiveCallBack err");
        }
        byte[] apdus=IdentityCardProtocol.receiveData(blueCard);
        Long etime=System.nanoTime();
        // This prints whole milliseconds and then the remaining nanoseconds, so 12,345,678 ns
        // prints as "12ms :345678".
        SenterLog.error("操作时间",""+(etime-stime)/1000000+"ms :"+(etime-stime)%1000000);

            return apdus;


    }

    /*
     *由SO库回调，收到读证cmd后，引用java层API函数
     */
    public static boolean OnReadFileCallBack() {
        boolean serverCmd=true;
        try {
            // blueCard is not checked for null here, so a NullPointerException is caught and
            // reported to the native side as false.
            serverCmd = blueCard.readCard();
        } catch (Exception e) {
            e.printStackTrace();
            serverCmd = false;
        }
        return serverCmd;
    }
    /*
     *由SO库回调， 根据id获取相应信息
     */
    public static byte[] OnGetFileCallBack(int id) {
        byte[] fileBytes = null;
        try {
            // Any exception, including a null blueCard, turns into the three-byte error reply.
            fileBytes=blueCard.transceive(id);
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
    public static void OnReceiveResult(byte[] result, int len, byte[] photo,byte[] fpData) {
        SenterLog.error("SENTER.DEVICE_LOG", "get so datas:" + ByteUtils.bytesToHexString(result));
        mBlueCardReader.handleCardData(result,photo,fpData);
    }
    //接收so库返回的错误信息
    public static void OnReceiveError(int error) {
        SenterLog.error("SENTER.DEVICE_LOG", String.format("OnReceiveError = %d", error));
        // The native error code goes to handleSessionState unchanged.
        mBlueCardReader.handleSessionState(error);
    }

    public static void OnReceiveSIMError(int error) {

    }

}
