/*
 * Opens the Bluetooth socket for a BluetoothTransport in two steps. The constructor picks how to
 * create the RFCOMM socket from the Android release, maker and model, and stores the socket, or
 * null, in the transport. call runs on a separate thread started by BluetoothTransport.connect; it
 * connects the socket, fills the transport's streams and reports the result to the transport's
 * handler.
 */
package cn.com.ralvivan.sdkdefault.link;

import android.bluetooth.BluetoothSocket;
import android.os.Build;

import cn.com.ralvivan.sdkdefault.mediator.nfc.SenterLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public final class ConnectTask implements Callable<Boolean> {
    private BluetoothTransport transport;

    public ConnectTask(BluetoothTransport transport) {
        this.transport = transport;

        boolean isUsingReflection = false;
        BluetoothSocket socket = null;

        // Any exception during creation is logged and leaves the transport's socket null, which
        // makes call return false.
        try {
            // 部分机型需通过反射创建指定通道的非安全RFCOMM连接
            if (Build.VERSION.RELEASE.startsWith("4.0.")) {
                // Reflection is chosen only for samsung, HTC and Sony on 4.0.x releases, for
                // samsung on 4.1.x, and for Xiaomi on 2.3.5.
                if (Build.MANUFACTURER.equals("samsung")) {
                    isUsingReflection = true;
                } else if (Build.MANUFACTURER.equals("HTC")) {
                    isUsingReflection = true;
                } else if (Build.MANUFACTURER.equals("Sony")) {
                    isUsingReflection = true;
                }
            } else if (Build.VERSION.RELEASE.startsWith("4.1.") && Build.MANUFACTURER.equals("samsung")) {
                isUsingReflection = true;
            } else if (Build.MANUFACTURER.equals("Xiaomi") && Build.VERSION.RELEASE.equals("2.3.5")) {
                isUsingReflection = true;
            }

            if (isUsingReflection) {
                try {
                    Method l_createMethod = transport.device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{
                            Integer.TYPE
                    });
                    // Opens channel 6 directly rather than looking up a service record; if the
                    // method is missing or throws, socket stays null.
                    socket = (BluetoothSocket) l_createMethod.invoke(transport.device, new Object[]{
                            Integer.valueOf(6)
                    });
                    SenterLog.error("SENTER.NFC_CARD_LOG", "getMethod() createInsecureRfcommSocket ok");
                } catch (SecurityException l_e) {
                    l_e.printStackTrace();
                } catch (NoSuchMethodException l_e) {
                    l_e.printStackTrace();
                } catch (IllegalArgumentException l_e) {
                    l_e.printStackTrace();
                } catch (IllegalAccessException l_e) {
                    l_e.printStackTrace();
                } catch (InvocationTargetException l_e) {
                    l_e.printStackTrace();
                }
            } else {
                boolean isXiaomi2013022 = (Build.MANUFACTURER.equals("Xiaomi")) && (Build.MODEL.equals("2013022"))
                        && Build.VERSION.RELEASE.equals("4.2.1");

                boolean isLenovoA820 = Build.MODEL.equals("Lenovo A820");

                // Only these two models get the secure service-record socket; every other device
                // on this path gets the insecure one with the same UUID.
                if ((isXiaomi2013022) || (isLenovoA820)) {
                    socket = transport.device.createRfcommSocketToServiceRecord(transport.serviceUuid);
                    SenterLog.error("SENTER.NFC_CARD_LOG", "createRfcommSocketToServiceRecord");
                } else {
                    socket = transport.device.createInsecureRfcommSocketToServiceRecord(transport.serviceUuid);
                    SenterLog.error("SENTER.NFC_CARD_LOG", "createInsecureRfcommSocketToServiceRecord");
                }
            }

            SenterLog.error("SENTER.NFC_CARD_LOG", "create() ok");
        } catch (Exception e) {
            e.printStackTrace();
            SenterLog.error("SENTER.NFC_CARD_LOG", "create() failed" + e);
        }
        transport.socket = socket;
    }

    private Boolean doConnect() throws IOException {
        // Locks the transport, the same monitor that BluetoothTransport.read holds, so a read
        // cannot run during the connect.
        synchronized (this.transport) {
            if (this.transport.socket != null) {
                SenterLog.error("SENTER.NFC_CARD_LOG", "open blue ok1");
                try {
                    this.transport.socket.connect();
                } catch (Exception e) {
                    // Message 113 carries the device name; close then also clears any streams and
                    // nulls the socket.
                    this.transport.handler.obtainMessage(113, this.transport.device.getName()).sendToTarget();
                    e.printStackTrace();
                    SenterLog.error("SENTER.NFC_CARD_LOG", "socket connect err: " + e.getMessage());
                    this.transport.close();
                    return Boolean.valueOf(false);
                }
                // These calls can throw IOException, which passes out of call and becomes false in
                // BluetoothTransport.connect; no handler message is sent in that case.
                this.transport.inputStream = this.transport.socket.getInputStream();
                this.transport.outputStream = this.transport.socket.getOutputStream();
                // Message 112 with the device name goes out only after both streams are set.
                this.transport.handler.obtainMessage(112, this.transport.device.getName()).sendToTarget();
                SenterLog.error("SENTER.NFC_CARD_LOG", "open blue ok");
                return Boolean.valueOf(true);
            }
            // A null socket from the constructor returns false without any handler message.
            return Boolean.valueOf(false);
        }

    }

    @Override
    public final Boolean call() throws IOException {
        return doConnect();
    }
}
