/*
 * Creates and opens the RFCOMM socket for a BluetoothConnection, writing results into that
 * connection's package fields. The constructor picks one of three socket factories from the
 * release, manufacturer and model in Build, then stores the socket in connection.socket, or null
 * on failure. connect() then opens the socket, sets the connection's streams and reports the
 * outcome to its Handler. call() runs the same connect() as a Callable.
 */
package cn.com.ralvivan.sdkdefault.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import cn.com.ralvivan.helper.ConsantHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * 连接蓝牙设备任务类
 */
public final class ConnectTask implements Callable<Object> {

	private BluetoothConnection connection;

	/**
	 * 构造方法
	 * 
	 * @param connection
	 *            蓝牙连接对象
	 */
	public ConnectTask(BluetoothConnection connection) {
		this.connection = connection;
		BluetoothSocket socket = null;
		try {
			// useAlternative becomes true only for listed pairs: release 4.0.x with three
			// manufacturers, 4.1.x with one, and release 2.3.5 with one. Every other device takes
			// the else branch.
			boolean useAlternative = false;

			if (Build.VERSION.RELEASE.startsWith("4.0.")) {
				if (Build.MANUFACTURER.equals("samsung")) {
					useAlternative = true;
				} else if (Build.MANUFACTURER.equals("HTC")) {
					useAlternative = true;
				} else if (Build.MANUFACTURER.equals("Sony")) {
					useAlternative = true;
				}
			} else if (Build.VERSION.RELEASE.startsWith("4.1.")) {
				if (Build.MANUFACTURER.equals("samsung")) {
					useAlternative = true;
				} else {
					useAlternative = false;
				}
			} else if (Build.MANUFACTURER.equals("Xiaomi")
					&& Build.VERSION.RELEASE.equals("2.3.5")) {
				useAlternative = true;
			}

			if (useAlternative) {

				// 通过反射在信道6上创建非安全RFCOMM socket
				try {
					// A reflection failure is only printed and leaves socket null, so connect()
					// later closes the connection and returns false.
					Method insecure = connection.device.getClass().getMethod(
							"createInsecureRfcommSocket",
							new Class[] { Integer.TYPE });
					socket = (BluetoothSocket) insecure.invoke(
							connection.device, new Object[] { Integer.valueOf(6) });
					Log.e(ConsantHelper.CARD_LOG, "getMethod() createInsecureRfcommSocket ok");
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
				// Two listed model or release combinations get the secure service-record socket;
				// all others get the insecure one, both built from connection.serviceUuid.
				boolean newTest = false;
				if (Build.MANUFACTURER.equals("Xiaomi")
						&& Build.MODEL.equals("2013022")
						&& Build.VERSION.RELEASE.equals("4.2.1")) {
					newTest = true;
				} else if (Build.MODEL.equals("Lenovo A820")) {
					newTest = true;
				}

				if (newTest) {
					socket = connection.device
							.createRfcommSocketToServiceRecord(connection.serviceUuid);
				} else {
					socket = connection.device
							.createInsecureRfcommSocketToServiceRecord(connection.serviceUuid);
				}
			}
			Log.e(ConsantHelper.CARD_LOG, "create() ok");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(ConsantHelper.CARD_LOG, "create() failed" + e);
		}
		// Assigned even when creation failed, so a null here replaces any earlier socket
		// reference.
		connection.socket = socket;
	}

	public final Boolean connect() {
		// Locks on the connection object, so connect() calls on tasks sharing one connection run
		// one at a time.
		synchronized (this.connection) {
			boolean b = false;
			if (connection.socket != null) {
				Log.e(ConsantHelper.CARD_LOG, "open blue ok1");
				try {
					// Blocks until the link opens or fails. The streams are fetched only after
					// success, and on failure connection.close() clears partial state before false
					// is returned.
					connection.socket.connect();
					connection.inputStream = connection.socket.getInputStream();
					connection.outputStream = connection.socket.getOutputStream();
					connection.handler.obtainMessage(112, connection.device.getName()).sendToTarget();
					b = true;

					// 返回成功
					Log.e(ConsantHelper.CARD_LOG, "open blue ok");
				} catch (Exception e1) {
					// 发送连接错误
					connection.handler.obtainMessage(113, this.connection.device.getName())
							.sendToTarget();
					b = false;
					e1.printStackTrace();

					Log.e(ConsantHelper.CARD_LOG, "socket connect err: " + e1.getMessage());

					connection.close();

				}
			} else {
				connection.close();
			}
			return b;
		}
	}

	@Override
	public final Object call() {
		return connect();
	}
}
