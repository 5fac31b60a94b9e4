/*
 * Turns two sysfs switches on or off by writing 1 or 0 into their files through a shell
 * redirection. The output that ShellExecutor collects is ignored, so no result comes back to the
 * caller.
 */
package cn.com.ralvivan.shell;

public class SysctlPowerControl implements PowerControl {
	
	private final String sysctlKey = "SYSCTL_7627";
	
	@Override
	public void enable5v() {
		String command = "echo 1 > /sys/devices/soc.0/xt_dev.68/xt_out_5v_en";
		ShellExecutor.execute(command);
	}
	
	@Override
	public void disable5v() {
		String command = "echo 0 > /sys/devices/soc.0/xt_dev.68/xt_out_5v_en";
		ShellExecutor.execute(command);
	}
	
	@Override
	public void enableCpu2Gpio() {
		String command = "echo 1 > /sys/devices/soc.0/xt_dev.68/xt_gpio_cpu2";
		ShellExecutor.execute(command);
	}
	
	@Override
	public void disableCpu2Gpio() {
		String command = "echo 0 > /sys/devices/soc.0/xt_dev.68/xt_gpio_cpu2";
		ShellExecutor.execute(command);
	}
}
