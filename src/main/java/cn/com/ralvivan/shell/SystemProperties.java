/*
 * Runs getprop with the key through ShellExecutor and returns the first output line; a null key
 * returns null.
 */
package cn.com.ralvivan.shell;

import java.util.List;

public class SystemProperties {
	public static String command = "getprop";

	public static String getProperty(String key) {
		String res = null;
		
		if (null != key) {
			List<String> lines = ShellExecutor.execute(command + " " + key);
			res = lines.get(0);
		}
		return res;
	}
}
