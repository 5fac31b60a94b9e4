/*
 * One shared instance forwards powerOn and powerOff to the 5V supply and enablePort and
 * disablePort to the CPU2 GPIO line of a SysctlPowerControl.
 */
package cn.com.ralvivan.shell;

/**
 * Powers the serial reader and its port through a PowerControl.
 */
public class DeviceManager {

	private static final DeviceManager instance = new DeviceManager();

	private final PowerControl powerControl = new SysctlPowerControl();

	public static DeviceManager getInstance() {
		return instance;
	}

	public void powerOn() {
		powerControl.enable5v();
	}

	public void enablePort() {
		powerControl.enableCpu2Gpio();
	}

	public void disablePort() {
		powerControl.disableCpu2Gpio();
	}

	public void powerOff() {
		powerControl.disable5v();
	}
}
