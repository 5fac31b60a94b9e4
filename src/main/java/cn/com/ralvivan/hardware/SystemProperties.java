/*
 * Returns a system property's first getprop output line; a null key returns null.
 */
package cn.com.ralvivan.hardware;

import android_serialport_api.ByteUtil;

public final class SystemProperties {

	private static String command = "getprop";

	public static String getProperty(String key) {
		String result = null;
		if (key != null) {
			// 用单引号包裹属性名，防止shell注入
			String cmd = command + " '" + key.replace("'", "'\\''") + "'";
			result = (String) ByteUtil.runShell(cmd, null).get(0);
		}
		return result;
	}
}
