/*
 * Creates and opens the RFCOMM socket for a BluetoothChannel. The constructor picks how to create
 * the socket from the Build release, manufacturer and model, and stores the socket in
 * channel.socket, or null on any failure. connectSocket() then connects it while holding a lock on
 * the channel, fills the channel's streams and posts 112 or 113 with the device name to the
 * channel's handler. Each failure path calls channel.close(). call() runs the same work as a
 * Callable, whereas BluetoothChannel.connect calls connectSocket directly.
 */
package cn.com.ralvivan.sdkdefault.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import cn.com.ralvivan.helper.ConsantHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public final class ConnectTask implements Callable {
    private BluetoothChannel channel;

    public ConnectTask(BluetoothChannel channel) {
        this.channel = channel;
        BluetoothSocket temp = null;
        boolean insecure = false;
        try {
            // Release and manufacturer checks use exact, case-sensitive string matches, so for
            // example "Samsung" would not select this path.
            if (Build.VERSION.RELEASE.startsWith("4.0.")) {
                if (Build.MANUFACTURER.equals("samsung")) {
                    insecure = true;
                } else if (Build.MANUFACTURER.equals("HTC")) {
                    insecure = true;
                } else if (Build.MANUFACTURER.equals("Sony")) {
                    insecure = true;
                }
            } else if (Build.VERSION.RELEASE.startsWith("4.1.")) {
                if (Build.MANUFACTURER.equals("samsung")) {
                    insecure = true;
                }
            } else if (Build.MANUFACTURER.equals("Xiaomi")
                    && Build.VERSION.RELEASE.equals("2.3.5")) {
                insecure = true;
            }
            if (insecure) {
                try {
                    Method method = channel.device.getClass().getMethod(
                            "createInsecureRfcommSocket", new Class[]{
                                    int.class
                            });
                    // Reflection looks up createInsecureRfcommSocket(int) on the device and opens
                    // RFCOMM channel 6 directly, skipping the UUID lookup. Any reflective failure
                    // is only printed and leaves temp null.
                    temp = (BluetoothSocket) method.invoke(channel.device, 6);
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } else {
                // On this path the flag works the other way round: true picks the secure
                // createRfcommSocketToServiceRecord and false picks the insecure one. Both look up
                // the service UUID.
                if ((Build.MANUFACTURER.equals("Xiaomi")
                        && Build.MODEL.equals("2013022") && Build.VERSION.RELEASE
                            .equals("4.2.1"))) {
                    insecure = true;
                }
                // lenovo a820 使用此种方式
                if ((Build.MODEL.equals("Lenovo A820"))) {
                    insecure = true;
                }
                if (insecure) {
                    temp = channel.device
                            .createRfcommSocketToServiceRecord(channel.serviceUuid);
                } else {
                    temp = channel.device
                            .createInsecureRfcommSocketToServiceRecord(channel.serviceUuid);
                }

            }
            Log.e(ConsantHelper.CARD_LOG, "create() ok");
        } catch (Exception e) {
            Log.e(ConsantHelper.CARD_LOG, "create() failed" + e);
        }
        // Runs even after a failure, so any earlier socket in the channel is replaced and a null
        // here makes connectSocket return false.
        channel.socket = temp;
    }

    /**
     * Synchronizing on the channel stops two attempts from connecting or closing the same socket
     * at once. Returns false when the constructor left no socket, or when connect or a stream
     * getter throws. Only the throwing path posts 113; a missing socket posts nothing.
     */
    public final Boolean connectSocket() {
        boolean succeed = true;
        synchronized (this.channel) {
            if (channel.socket != null) {
                Log.e(ConsantHelper.CARD_LOG, "open blue ok1");
                try {
                    // connect() blocks until the link is up or fails, and the streams are taken
                    // only after it succeeds.
                    channel.socket.connect();
                    channel.inputStream = channel.socket.getInputStream();
                    channel.outputStream = channel.socket.getOutputStream();
                    // 连接成功
                    channel.handler.obtainMessage(
                            112,
                            channel.device.getName()).sendToTarget();
                    Log.e(ConsantHelper.CARD_LOG, "open blue ok");
                } catch (Exception e) {
                    // 连接失败
                    channel.handler.obtainMessage(
                            113,
                            channel.device.getName()).sendToTarget();
                    succeed = false;
                    e.printStackTrace();
                    Log.e(ConsantHelper.CARD_LOG, "socket connect err: "
                            + e.getMessage());
                    // Releases the socket and any stream already taken, and sets their fields to
                    // null.
                    channel.close();
                }
            } else {
                succeed = false;
                channel.close();
            }
        }
        return succeed;
    }

    /**
     * Returns connectSocket's Boolean as an Object, because the class implements the raw Callable.
     */
    @Override
    public final Object call() {
        return connectSocket();
    }
}
