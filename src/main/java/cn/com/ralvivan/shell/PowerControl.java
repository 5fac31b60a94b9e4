/*
 * Four independent switches: on and off for each of two lines.
 */
package cn.com.ralvivan.shell;

/**
 * Switches the reader's 5V supply and its CPU2 GPIO line.
 */
public interface PowerControl {

	void enable5v();

	void disable5v();

	void enableCpu2Gpio();

	void disableCpu2Gpio();
}
