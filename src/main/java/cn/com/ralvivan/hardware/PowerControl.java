/*
 * Switches a 5 V output and a GPIO line by writing 1 or 0 into sysfs files through the shell,
 * ignoring the command's output.
 */
package cn.com.ralvivan.hardware;

import android_serialport_api.ByteUtil;

public class PowerControl {

	public void enable5V() {
		String cmd = "echo 1 > /sys/devices/soc.0/xt_dev.68/xt_out_5v_en";
		ByteUtil.runShell(cmd, null);
	}

	public void disable5V() {
		String cmd = "echo 0 > /sys/devices/soc.0/xt_dev.68/xt_out_5v_en";
		ByteUtil.runShell(cmd, null);
	}

	public void enableGpioCpu2() {
		String cmd = "echo 1 > /sys/devices/soc.0/xt_dev.68/xt_gpio_cpu2";
		ByteUtil.runShell(cmd, null);
	}

	public void disableGpioCpu2() {
		String cmd = "echo 0 > /sys/devices/soc.0/xt_dev.68/xt_gpio_cpu2";
		ByteUtil.runShell(cmd, null);
	}

}
