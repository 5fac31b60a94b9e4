/*
 * Bridges a native library named nfcnetcomm to an NFC card. After the library loads, the
 * constructor stores a CardReader and an NfcIdCardReader in static fields that the native side's
 * static *_nfc callbacks use. OnReceiveCallBack_nfc exchanges an APDU with the tag, and
 * OnReadFileCallBack_nfc and OnGetFileCallBack_nfc start a read and fetch data by id.
 * OnReceiveResult_nfc and OnReceiveError_nfc pass the final record or the failure to
 * NfcIdCardReader. Failures on the exchange paths reach native code as three 0xFF bytes, and the
 * constructor must run before any callback fires.
 */
package com.ralvivan.ndk;

import cn.com.ralvivan.sdkdefault.helper.ByteUtils;
import cn.com.ralvivan.sdkdefault.mediator.nfc.CardReader;
import cn.com.ralvivan.sdkdefault.mediator.nfc.NfcIdCardReader;
import cn.com.ralvivan.sdkdefault.mediator.nfc.SenterLog;

public class nfcnetcomm {
    private static CardReader cachedNFCCard;

    private static NfcIdCardReader mnfcReadCard;

    /**
     * This assigns static fields, so each new instance replaces the card and reader for every
     * callback.
     */
    public nfcnetcomm(CardReader mCachedCard,
                      NfcIdCardReader nfcReadCard) {
        this.cachedNFCCard = mCachedCard;
        this.mnfcReadCard = nfcReadCard;
    }

    //nfc证
    public native boolean Connect(String IP, int Port, String Key_Path, String Key_Pwd, String Host); //连接服务器

    public native void Close(); //关闭连接

    public native void setJNIEnv();

    public native void ReleaseJNIEnv();


    public native int getXXX(byte[] ICCID, byte[] state);

    static {
        System.loadLibrary("nfcnetcomm");
    }

    public static byte[] OnReceiveCallBack_nfc(byte[] apdu, int len) {
        //发送apdu，并获取结果
        SenterLog.error("SENTER.DEVICE_LOG", "get ndk datas:" + ByteUtils.bytesToHexString(apdu));
        // With no tag present the APDU is not sent and the error reply comes back. cachedNFCCard
        // itself is not checked for null, so a callback that arrives before construction throws.
        if (!cachedNFCCard.hasTag()) {
            SenterLog.error("SENTER.DEVICE_LOG", "cachedNFCCard.isConnect");
            byte[] errorback = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
            return errorback;
        }

        // Only the first len bytes are sent, so a 256-byte apdu with len 5 sends 5 bytes. A
        // negative len throws NegativeArraySizeException, and a len larger than apdu.length makes
        // the copy throw.
        byte[] apdu_nfc = new byte[len];
        System.arraycopy(apdu, 0, apdu_nfc, 0, len);

        byte[] apdus = cachedNFCCard.transceive(apdu_nfc);
        // A null reply from transceive becomes the three-byte error reply.
        if (apdus == null) {
            byte[] errorback = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
            return errorback;
        }
        SenterLog.error("SENTER.DEVICE_LOG", "getdatas:" + ByteUtils.bytesToHexString(apdus));
        return apdus;
    }

    /*
     *由SO库回调，收到读证cmd后，引用java层API函数
     */
    public static boolean OnReadFileCallBack_nfc() {
        boolean serverCmd = true;
        try {
            // Any exception, including a null cachedNFCCard, is reported to the native side as
            // false.
            serverCmd = cachedNFCCard.connectAndRead();
        } catch (Exception e) {
            e.printStackTrace();
            serverCmd = false;
        }
        return serverCmd;
    }

    /*
     *由SO库回调， 根据id获取相应信息
     */
    public static byte[] OnGetFileCallBack_nfc(int id) {
        byte[] fileBytes = null;
        byte[] fileBytes_nfc;
        try {
            fileBytes = cachedNFCCard.readBlock(id);
        } catch (Exception e) {
            e.printStackTrace();
            SenterLog.error("SENTER.DEVICE_LOG", "ffffff");
            byte[] errorback = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
            return errorback;
        }

        // The native side gets its own array rather than the one readBlock returned.
        fileBytes_nfc = new byte[fileBytes.length];
        System.arraycopy(fileBytes, 0, fileBytes_nfc, 0, fileBytes.length);
        SenterLog.error("SENTER.DEVICE_LOG", "OnGetFileCallBack:" + ByteUtils.bytesToHexString(fileBytes) + String.format(" len=%d", fileBytes.length));
        return fileBytes_nfc;
    }

    //接收so库返回的身份证结构体
    public static void OnReceiveResult_nfc(byte[] result, int len, byte[] dn) {
        SenterLog.error("SENTER.DEVICE_LOG", "get so datas:" + ByteUtils.bytesToHexString(result));
        SenterLog.error("SENTER.DEVICE_LOG", "dn:" + ByteUtils.bytesToHexString(dn));

        // result is cut to its first len bytes before parsing, while dn is copied whole.
        byte[] result_nfc = new byte[len];
        System.arraycopy(result, 0, result_nfc, 0, len);

        byte[] zlen_nfc = new byte[dn.length];
        System.arraycopy(dn, 0, zlen_nfc, 0, dn.length);

        mnfcReadCard.parseCardBytes(result_nfc, zlen_nfc);
    }

    //接收so库返回的错误信息
    public static void OnReceiveError_nfc(int error) {
        SenterLog.error("SENTER.DEVICE_LOG", String.format("OnReceiveError = %d", error));
        // The error code is only logged, because reportCardError takes no argument.
        mnfcReadCard.reportCardError();
    }


}
