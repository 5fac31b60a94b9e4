/*
 * Prints the failing thread's name and exception message to standard output, then the stack trace.
 */
package cn.com.ralvivan.sdkdefault.helper;

/**
 * socket数据发送或接收的异常方法
 *
 */
public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {
	@Override
	public final void uncaughtException(Thread thread, Throwable throwable) {
		System.out.println("This is:" + thread.getName() + ",Message:" + throwable.getMessage());
		throwable.printStackTrace();
	}
}
