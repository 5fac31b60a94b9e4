/*
 * Creates the RFCOMM socket for a BluetoothConnection and connects it, writing the socket and its
 * streams back into the owner's fields. The constructor picks how the socket is made from the
 * Android release, manufacturer and model. connect, called directly or through call, then uses
 * whatever socket the constructor left, which may be null.
 */
package cn.com.ralvivan.sdkdefault.bluetooth;

import static cn.com.ralvivan.helper.ConsantHelper.CARD_LOG;

import android.bluetooth.BluetoothSocket;
import android.os.Build;

import cn.com.ralvivan.sdkdefault.mediator.callback.DeviceLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public final class ConnectTask implements Callable{

	private BluetoothConnection owner = null;
	
	
	
	
	/**
	 * A reflective insecure socket with a fixed argument is forced for the listed release and
	 * manufacturer pairs. Otherwise two listed device checks get a secure service-record socket,
	 * and every other device gets an insecure one. Each failure is only logged and leaves
	 * owner.socket null, which connect then reports as false.
	 */
	public ConnectTask(BluetoothConnection owner) {
		super();
		this.owner = owner;
		BluetoothSocket tmp = null;
		try {
			Boolean bForce = false;

			if (Build.VERSION.RELEASE.startsWith("4.0.")) {
				if (Build.MANUFACTURER.equals("samsung"))
					bForce = true;
				else if (Build.MANUFACTURER.equals("HTC"))
					bForce = true;
				else if (Build.MANUFACTURER.equals("Sony"))
					bForce = true;
			}
			if (Build.VERSION.RELEASE.startsWith("4.1.")) { 
				if (Build.MANUFACTURER.equals("samsung"))
					bForce = true;
			}
			if(Build.MANUFACTURER.equals("Xiaomi")) {
				if(Build.VERSION.RELEASE.equals("2.3.5"))
					bForce  = true;
			}
			if (bForce) {
				try {
					Method m = owner.device.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
					tmp = (BluetoothSocket)m.invoke(owner.device, 6);
					DeviceLog.log(CARD_LOG, "getMethod() createInsecureRfcommSocket ok");
				} catch(SecurityException e) {
					e.printStackTrace();
				} catch(NoSuchMethodException e) {
					e.printStackTrace();
				} catch(IllegalArgumentException e) {
					e.printStackTrace();
				} catch(IllegalAccessException e) {
					e.printStackTrace();
				} catch(InvocationTargetException e) {
					e.printStackTrace();
				}				
			}else {
				if((Build.MANUFACTURER.equals("Xiaomi")&&Build.MODEL.equals("2013022")&&Build.VERSION.RELEASE.equals("4.2.1"))|Build.MODEL.equals("Lenovo A820")) {
					tmp = owner.device.createRfcommSocketToServiceRecord(owner.uuid);
				}else {
					tmp = owner.device.createInsecureRfcommSocketToServiceRecord(owner.uuid);
				}
			}
			DeviceLog.log(CARD_LOG, "create() ok");
		} catch (Exception e) {
			e.printStackTrace();
			DeviceLog.log(CARD_LOG, "create() failed" + e);
		}
		owner.socket = tmp;
	}


	/**
	 * Locks on the owner, so two tasks for one connection cannot connect at the same time. A
	 * failed connect posts a message carrying the device name to the owner's handler, closes
	 * everything through disconnect and returns false. An IOException while fetching a stream is
	 * ignored and leaves that field unchanged, and connect still returns true.
	 */
	public Boolean connect() {
		synchronized (owner) {
			if (owner.socket != null) {
				DeviceLog.log(CARD_LOG, "open blue ok1");
				// Make a connection to the BluetoothSocket
				try {
					// This is a blocking call and will only return on a
					// successful connection or an exception
					owner.socket.connect();
				} catch (Exception e) {
					// 通知连接失败
	      owner.handler.obtainMessage(113, owner.device.getName()).sendToTarget();
					
					e.printStackTrace();
					DeviceLog.log(CARD_LOG, "socket connect err: " + e.getMessage());
					owner.disconnect();
					return false;

				}
				try {
					owner.inputStream = owner.socket.getInputStream();
				} catch (IOException e) {
				}
				
				try {
				  owner.outputStream = owner.socket.getOutputStream();
				} catch(IOException e) {
				}

				// 通知连接成功
				owner.handler.obtainMessage(112, owner.device.getName()).sendToTarget();

				DeviceLog.log(CARD_LOG, "open blue ok");

				return true;
			} else
				return false;
		}
	}

   /**
    * Lets the task run on an executor; the result is the Boolean returned by connect.
    */
   @Override
   public Object call() {
	   return connect();
}
	
}
