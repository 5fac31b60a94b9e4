package cn.com.ralvivan.sdkdefault.mediator.cardreader;

import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import android_serialport_api.SerialPort;
import android_serialport_api.b;

import cn.com.ralvivan.hardware.DevicePower;
import cn.com.ralvivan.sdkdefault.helper.ApduHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Drives a card reader on a fixed serial device; readIccid and writeCardData each end every path
 * by calling closePort, which powers the device down.
 */
public final class SerialCardReader extends HandlerThread {
    // 串口变量
    private SerialPort serialPort;

    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Always returns true, even when opening the port throws; the streams then stay null and later
     * writes are skipped by their null checks. An existing port and streams are reused, so a
     * second call does not reopen the device.
     */
    public boolean openPort() {
        Log.d("SerialPortCardReader", "OpenPort*****");
        DevicePower.select();
        DevicePower.powerOn();
        DevicePower.select();
        DevicePower.enable();
        try {
            // Waits one second after power is enabled before the port is opened.
            SystemClock.sleep(1000L);
            if (serialPort == null) {
                serialPort = new SerialPort(new File("/dev/ttyHSL1"), 115200, 0);
                Log.d("SerialPortCardReader", "" + serialPort);
            }
            if (outputStream == null) {
                outputStream = serialPort.b();
                Log.d("SerialPortCardReader", "" + outputStream);
            }
            if (inputStream == null) {
                inputStream = serialPort.a();
                Log.d("SerialPortCardReader", "" + inputStream);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Always powers the device down, even when no port was open; repeated calls only repeat the
     * power-down. Clearing the streams makes the next openPort fetch new ones.
     */
    public boolean closePort() {
        if (null != serialPort) {
            Log.d("SerialPortCardReader", "ClosePort");
            serialPort.close();
            Log.d("SerialPortCardReader", "ClosePort ok");
            serialPort = null;
            outputStream = null;
            inputStream = null;
        }
        DevicePower.select();
        DevicePower.disable();
        DevicePower.select();
        DevicePower.powerOff();
        return true;
    }

    @Override
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
        // The handler binds to this thread's looper; no reference to it is kept here.
        new ReaderHandler(this, getLooper());
    }

    /**
     * Returns 0 when both checked replies are all-F data ending in 9000, 1 when the first check
     * fails, and -1 on a write failure or when the second check fails. arqc receives the ASCII
     * text of the last init reply and must be at least that long, or arraycopy throws.
     */
    public int readIccid(byte[] arqc) {
        // 读入数组
        byte[] aucRead = null;
        byte[] aucCmds = null;
        // 读入读出命令
        for (int i = 0; i < ApduHelper.initFrames.length; i++) {
            aucCmds = ApduHelper.buildFrame(ApduHelper.initFrames[i]);
            try {
                if (outputStream != null) {
                    DeviceLogger.log("VENDOR.DEVICE_LOG", "serial write:" + b.b(aucCmds));
                    outputStream.write(aucCmds);
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    outputStream.write(ApduHelper.ackFrame);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    closePort();
                    return -1;
                }
            }
            // 接收返回
            aucRead = ApduHelper.readResponse(serialPort);

            // An error reply only triggers the ack frame; the loop still sends the next frame.
            if (ApduHelper.isError(aucRead)) {
                if (outputStream != null) {
                    try {
                        outputStream.write(ApduHelper.ackFrame);
                    } catch (IOException e) {
                        e.printStackTrace();
                        closePort();
                        return -1;
                    }
                }
            }
        }

        String sIccid = ApduHelper.toText(aucRead);
        // An empty reply or one holding eight zeros only gets an ack; the text is still copied
        // into arqc.
        if (sIccid.indexOf("00000000") >= 0 || sIccid.length() == 0) {
            if (outputStream != null) {
                try {
                    outputStream.write(ApduHelper.ackFrame);
                } catch (IOException e) {
                    e.printStackTrace();
                    closePort();
                    return -1;
                }
            }
        }
        byte[] bIccidascii = sIccid.getBytes();
        System.arraycopy(bIccidascii, 0, arqc, 0, bIccidascii.length);
        DeviceLogger.log("VENDOR.DEVICE_LOG", "iccid ascii:" + b.b(bIccidascii));

        for (int i = 0; i < ApduHelper.iccidFrames.length; i++) {
            aucCmds = ApduHelper.buildFrame(ApduHelper.iccidFrames[i]);
            if (outputStream != null) {
                DeviceLogger.log("VENDOR.DEVICE_LOG", "serial write:" + b.b(aucCmds));
                try {
                    outputStream.write(aucCmds);
                } catch (IOException e) {
                    e.printStackTrace();
                    closePort();
                    return -1;
                }
            }

            // 接收返回
            aucRead = ApduHelper.readResponse(serialPort);

            if (ApduHelper.isError(aucRead)) {
                if (outputStream != null) {
                    try {
                        outputStream.write(ApduHelper.ackFrame);
                    } catch (IOException e) {
                        e.printStackTrace();
                        closePort();
                        return -1;
                    }
                }
            }
        }

        String iccidat =  "";
        // The first two reply bytes are skipped and the rest become lowercase hex, so an 11-byte
        // tail gives the 22 characters checked below.
        for (int i = 2; i < aucRead.length; i++) {
            String tmp =  String.format("%02x", aucRead[i]);
            iccidat += tmp;
        }

        // 校验iccid是否正常
        if(iccidat.length() == 22){
            String iccidata =  iccidat.substring(0, 18);
            String cwdm =  iccidat.substring(18, 22);
            // Passes only when the first nine bytes are all FF and the last two are 90 00; case is
            // ignored against the lowercase hex.
            if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(iccidata)) {
                resetCard();
                closePort();
                return 1;
            }else{
                if (!"9000".equalsIgnoreCase(cwdm)) {
                    resetCard();
                    closePort();
                    return 1;
                }
            }
        }else{
            resetCard();
            closePort();
            return 1;
        }

        aucCmds = null;
        aucRead = null;

        for (int i = 0; i < ApduHelper.imsiFrames.length; i++) {
            aucCmds = ApduHelper.buildFrame(ApduHelper.imsiFrames[i]);
            if (outputStream != null) {
                DeviceLogger.log("VENDOR.DEVICE_LOG", "serial write:" + b.b(aucCmds));
                try {
                    outputStream.write(aucCmds);
                } catch (IOException e) {
                    e.printStackTrace();
                    closePort();
                    return -1;
                }
            }

            // 接收返回
            aucRead = ApduHelper.readResponse(serialPort);

            if (ApduHelper.isError(aucRead)) {
                if (outputStream != null) {
                    try {
                        outputStream.write(ApduHelper.ackFrame);
                    } catch (IOException e) {
                        e.printStackTrace();
                        closePort();
                        return -1;
                    }
                }
            }

        }

        // The card is reset before the second check, so it is reset whichever way that check goes.
        resetCard();

        String imsi = "" ;
        for (int i = 2; i < aucRead.length; i++) {
            String tmp =  String.format("%02x", aucRead[i]);
            imsi += tmp;
        }

        // 校验imsi是否正常
        if(imsi.length() == 22){
            String val =  imsi.substring(0, 18);
            String cwdm =  imsi.substring(18, 22);
            if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(val)) {
                closePort();
                return -1;
            }else{
                if (!"9000".equalsIgnoreCase(cwdm)) {
                    closePort();
                    return -1;
                }
            }
        }else {
            closePort();
            return -1;
        }

        closePort();
        return 0;
    }

    /**
     * Returns true only if every scripted reply matches and the final command answers 9000.
     */
    public boolean writeCardData(String pukkey, String iccd) {
        //字符转换，字符“+86”去掉
        String iccidData = iccd.replace("+86", "");
        // "+86" is removed wherever it appears. Example: data "138" gives "801986138F", and
        // swapping each pair gives "08916831F8". When the total length is odd, the unpaired last
        // character is dropped.
        String iccid = "801986" + iccidData + "F";
        String iccidReplace = "";
        int iLen = iccid.length()/2;
        for (int i = 0; i<iLen ; i++ ) {
            iccidReplace = iccidReplace + iccid.substring(1, 2) + iccid.substring(0,1);
            iccid = iccid.substring(2);
        }

        // 创造置数据组
        String script = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"+
                iccidReplace+
                "FFFFFFFFFFFF,S,,9000";
        // 分解字符串放置数组
        String data[]=script.split("!");
        // 与卡通信
        for (int i=1; i<data.length; i++) {
            // The script begins with "!", so split yields an empty first entry and the loop starts
            // at 1. Each entry is "command,S,,reply": the text after ",," is the expected reply,
            // and the text before the first comma is the command.
            String startBuffer = data[i];

            // 生成返回的字符串
            int index = startBuffer.indexOf(",,");
            if (-1 == index) {
                Log.d("", "写卡脚本格式解析返回字符错误！");
                closePort();
                return false;
            }
            // 返回字符串
            String rCmd = startBuffer.substring(index + 2).trim();
            // 生成发送的字符串
            startBuffer = startBuffer.substring(0, index);
            // 分隔trim
            index = startBuffer.indexOf(",");
            if (-1 == index) {
                Log.d("", "写卡脚本格式解析脚本命令错误！");
                closePort();
                return false;
            }
            // 发送字符串
            String sCmd = startBuffer.substring(0, index);

            //与卡通信组装指令
            // 发送命令转换
            byte[] BuffSendCmd = new byte[sCmd.length()/2];
            // 索引
            int idx = 0;
            // sCmd must have even length and contain only hex digits, or substring or parseInt
            // throws.
            for (int j = 0; j < sCmd.length(); j = j + 2) {
                String m = sCmd.substring(j, j + 2);
                BuffSendCmd[idx++] = (byte) Integer.parseInt(m, 16);
            }

            DeviceLogger.log("VENDOR.DEVICE_LOG", "bsendzhiling:" + b.b(BuffSendCmd));
            byte[] aucCmds = ApduHelper.buildFrame(BuffSendCmd);

            if (outputStream != null) {
                DeviceLogger.log("VENDOR.DEVICE_LOG", "serial write:" + b.b(aucCmds));
                try {
                    outputStream.write(aucCmds);
                } catch (IOException e) {
                    e.printStackTrace();
                    closePort();
                    return false;
                }
            }
            // 接收返回
            byte[] aucRead = ApduHelper.readResponse(serialPort);

            if (ApduHelper.isError(aucRead)) {
                if (outputStream != null) {
                    try {
                        outputStream.write(ApduHelper.ackFrame);
                    } catch (IOException e) {
                        e.printStackTrace();
                        closePort();
                        return false;
                    }
                }
            }

            //获取读回数据
            String Responpn =  "";
            for (int k = 2; k < aucRead.length; k++) {
                String tmp =  String.format("%02x", aucRead[k]);
                Responpn += tmp;
            }


            //比较读回数据
            if ("9FXX".equals(rCmd)) {
                // For "9FXX" only the first byte after the two skipped ones is checked; a reply
                // with nothing after those two bytes fails the script.
                if( !Responpn.toUpperCase().startsWith("9F") ) {
                    closePort();
                    return false;
                }
            } else {
                //比较接收到的读回数据,字符串分割，拼接比较
                String[] splitString = Responpn.split(" ");
                // The hex text has no spaces, so this compares the whole string. equals is
                // case-sensitive, so expected replies must use lowercase hex or digits only.
                String responpnse = "";
                for(int k = 0; k < splitString.length;k++){
                    responpnse += splitString[k];
                    responpnse = responpnse.trim();
                }
                if (!responpnse.equals(rCmd)) {
                    closePort();
                    return false;
                }
            }
        }

        //发送imsi写卡指令
        String actf_sfilePath = "A0F4000012";
        // "809" plus pukkey must have even length, so pukkey needs an odd length, or substring
        // throws on the last pair. Example: "1234567" gives "8091234567", which swaps to
        // "0819325476".
        String actfSdataBuf = "809"+pukkey;
        String actfSdataBuf_replace = "";
        int iActfSdataLen = actfSdataBuf.length();
        for (int i = 0; i < iActfSdataLen; i+=2 ) {
            String s1 = actfSdataBuf.substring(i, i+2);//取2位
            String s11 = s1.substring(0,1); //取第一位
            String s12 = s1.substring(1,2); //取第二位
            actfSdataBuf_replace = actfSdataBuf_replace + s12 + s11; //交叉调换再拼接
        }

        // The header is followed by two copies of the swapped data.
        String ssendzhiling = actf_sfilePath + actfSdataBuf_replace + actfSdataBuf_replace;
        DeviceLogger.log("VENDOR.DEVICE_LOG", "IMSI String:" + ssendzhiling);
        // 发送命令转换
        byte[] BuffSendCmd = new byte[ssendzhiling.length()/2];
        // 索引
        int idx = 0;
        for (int j = 0; j < ssendzhiling.length(); j = j + 2) {
            String m = ssendzhiling.substring(j, j + 2);
            BuffSendCmd[idx++] = (byte) Integer.parseInt(m, 16);
        }
        DeviceLogger.log("VENDOR.DEVICE_LOG", "IMSI bsendzhiling:" + b.b(BuffSendCmd));

        byte[] aucCmds = ApduHelper.buildFrame(BuffSendCmd);

        if (outputStream != null) {
            DeviceLogger.log("VENDOR.DEVICE_LOG", "serial write:" + b.b(aucCmds));
            try {
                outputStream.write(aucCmds);
            } catch (IOException e) {
                e.printStackTrace();
                closePort();
                return false;
            }
        }
        // 接收返回
        byte[] aucRead = ApduHelper.readResponse(serialPort);

        if (ApduHelper.isError(aucRead)) {
            if (outputStream != null) {
                try {
                    outputStream.write(ApduHelper.ackFrame);
                } catch (IOException e) {
                    e.printStackTrace();
                    closePort();
                    return false;
                }
            }
        }

        String Responpn_IMSI =  "";
        for (int i = 2; i < aucRead.length; i++) {
            String tmp =  String.format("%02x", aucRead[i]);
            Responpn_IMSI += tmp;
        }

        // Requires exactly two bytes after the skipped pair, and they must be 90 00.
        if (!Responpn_IMSI.equals("9000")) {
            closePort();
            return false;
        }
        // 当前通信正常
        closePort();
        return true;
    }

    /**
     * Returns 0 on success. On a write failure or an error reply it closes the port itself and
     * returns -1, so callers that also call closePort only repeat the power-down.
     */
    private int resetCard() {
        //复位卡命令
        byte[] reset = ApduHelper.buildFrame(ApduHelper.resetFrame);
        // 命令发送
        try {
            if (outputStream != null) {
                DeviceLogger.log("VENDOR.DEVICE_LOG", "serial write:" + b.b(reset));
                outputStream.write(reset);
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                outputStream.write(ApduHelper.ackFrame);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            closePort();
            return -1;
        }
        // 处理返回
        byte[] rest = ApduHelper.readResponse(serialPort);

        if (ApduHelper.isError(rest)) {
            if (outputStream != null) {
                try {
                    outputStream.write(ApduHelper.ackFrame);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            closePort();
            return -1;
        }
        // 成功返回
        return 0;
    }

}
