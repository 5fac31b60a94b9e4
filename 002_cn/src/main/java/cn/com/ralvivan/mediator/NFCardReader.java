/*
 * Wraps the NFC card-reader implementation chosen by SdkLoader. The constructor builds it by
 * reflection from the caller's Handler and Context, and the interface methods forward to it. The
 * server setters also copy their value into a private SdkUpdateLauncher. isNFC works differently:
 * it looks the class up again and calls its isNFC(Intent) by reflection, then falls back to
 * checking the intent's action against three NfcAdapter discovery actions. isNFC and
 * readCardWithIntent_Sync lock the same monitor, this object, so the two never overlap.
 */
package cn.com.ralvivan.mediator;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;

import cn.com.ralvivan.sdkupdate.SdkLoader;
import cn.com.ralvivan.sdkupdate.SdkUpdateLauncher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NFCardReader implements INFCardReader {
	/**
	 * Null when reflective construction fails, and forwarding methods then throw
	 * NullPointerException; isNFC never reads it.
	 */
	private INFCardReader impl;
	private final SdkUpdateLauncher sdkLauncher = new SdkUpdateLauncher();

	/**
	 * Three states of one read: started, succeeded, failed.
	 */
	public enum READER_STATUS {
		READ_START, READ_SUCCESS, READ_FAILED
	}

	@SuppressWarnings("unchecked")
	public NFCardReader(Handler handler, Context context) {
		Class<INFCardReader> clazz = (Class<INFCardReader>) SdkLoader
				.getInstance().findImplementation(context, INFCardReader.class);
		try {
			// Needs a public (Handler, Context) constructor on the found class; each caught
			// exception only prints its trace.
			impl = clazz.getConstructor(Handler.class, Context.class)
					.newInstance(handler, context);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		sdkLauncher.setContext(context);
	}

	/**
	 * 添加NFC监听
	 */
	@Override
	public boolean EnableSystemNFCMessage() {
		return impl.EnableSystemNFCMessage();
	}

	/**
	 * 禁止NFC服务
	 */
	@Override
	public void DisableSystemNFCMessage() {
		impl.DisableSystemNFCMessage();
	}

	/**
	 * 使用Intent 到来时，传入此函数
	 * 
	 * @param intent
	 */
	@Override
	public void readCardWithIntent(Intent intent) {
		impl.readCardWithIntent(intent);
	}

	/**
	 * 获取安装路径
	 */
	@Override
	public String getApplicationPath() {
		return impl.getApplicationPath();
	}

	/**
	 * 设置服务端地址
	 * 
	 * @param serverAddress
	 */
	@Override
	public void setServerAddress(String serverAddress) {
		impl.setServerAddress(serverAddress);
		// Delegate first, then launcher, so both keep the same address.
		sdkLauncher.setServerAddress(serverAddress);
	}

	/**
	 * 设置服务端端口
	 * 
	 * @param serverPort
	 */
	@Override
	public void setServerPort(int serverPort) {
		impl.setServerPort(serverPort);
		sdkLauncher.setServerPort(serverPort);
	}

	/**
	 * 获取服务端端口
	 */
	@Override
	public int getServerPort() {
		return impl.getServerPort();
	}

	/**
	 * 获取服务端地址
	 */
	@Override
	public String getServerAddress() {
		return impl.getServerAddress();
	}

	/**
	 * 判断是NFC；优先调用实现类的静态isNFC，失败时按Intent的action判断
	 * 
	 * @param intent
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean isNFC(Intent intent) {
		// Locks this instance, the same monitor the synchronized readCardWithIntent_Sync holds.
		synchronized (NFCardReader.this) {
			// Passes a null Context, unlike the constructor's lookup.
			Class<INFCardReader> clazz = (Class<INFCardReader>) SdkLoader
					.getInstance().findImplementation(null, INFCardReader.class);
			try {
				// A null class skips straight to the action check below.
				if (clazz != null) {
					Method m = clazz.getMethod("isNFC", Intent.class);
					// The class object is passed as the receiver, which Method.invoke ignores for
					// a static method. An instance method rejects it with
					// IllegalArgumentException, which is caught, so the action check runs instead.
					return (Boolean) m.invoke(clazz, intent);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			// Fallback path; intent must be non-null here. A null action matches none of the
			// constants and gives false, since equals is called on each constant.
			String action = intent.getAction();
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
					|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * 获取卡信息
	 */
	@Override
	public String getCardInfo() {
		return impl.getCardInfo();
	}

	/**
	 * 同步方法
	 * 
	 * @param intent
	 */
	@Override
	public synchronized String readCardWithIntent_Sync(Intent intent) {
		// Holds this object's lock for the whole delegated read.
		return impl.readCardWithIntent_Sync(intent);
	}

	/**
	 * 设置读取内容的密码
	 * 
	 * @param pwd
	 */
	@Override
	public void setKey(String pwd) {
		impl.setKey(pwd);
	}

	/**
	 * 切换程序时调用，关闭部分占用对象
	 */
	@Override
	public void OnDestroy() {
		// Only the delegate is told; the launcher gets no call.
		impl.OnDestroy();
	}
}
