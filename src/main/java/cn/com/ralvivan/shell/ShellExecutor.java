/*
 * Runs a command string through sh -c and gathers its output lines into one list: all of standard
 * output first, then all of standard error. When a Handler is given, each line is also sent to it
 * as a Message with what = 1 and the line under the Bundle key "Result". An IOException is
 * printed, and whatever lines were read so far are returned.
 */
package cn.com.ralvivan.shell;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ShellExecutor {

	public static final List<String> execute(String command) {
		return executeWithHandler(command, null);
	}

	public static final List<String> executeWithHandler(String command, Handler handler) {
		List<String> lines = new ArrayList<String>();

		Process process = null;
		BufferedReader inBr = null,errBr = null;
		// Passing the string to sh -c lets callers use shell redirection and pipes, as the echo >
		// file commands in SysctlPowerControl do.
		String[] cmd = { "sh", "-c", command };
		try {
			process = Runtime.getRuntime().exec(cmd);

			inBr = new BufferedReader(new InputStreamReader(
					process.getInputStream()),2048);
			errBr = new BufferedReader(new InputStreamReader(
					process.getErrorStream()),2048);
			String line;
			StringBuilder stringBuilder;
			stringBuilder = new StringBuilder();

			try {
				while ((line = inBr.readLine()) != null) {
					if (line != null) {
						if (handler != null) {
							Message msg = new Message();
							msg.what = 1;
							Bundle b = new Bundle();
							b.putString("Result",line);
							msg.setData(b);
							handler.sendMessage(msg);
						}
						lines.add(line);
					}
				}

				while ((line = errBr.readLine()) != null) {
					if (line != null) {
						if (handler != null) {
							Message msg = new Message();
							msg.what = 1;
							Bundle b = new Bundle();
							b.putString("Result",line);
							msg.setData(b); 
							handler.sendMessage(msg);
						}
						lines.add(line);
					}
				}				
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return lines;
	}




}
