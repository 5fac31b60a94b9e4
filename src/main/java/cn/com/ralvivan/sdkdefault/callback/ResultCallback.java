/*
 * Single-method callback, so a lambda can serve; it takes one reply's byte array.
 */
package cn.com.ralvivan.sdkdefault.callback;

/**
 * Receives each reply that SocketClient reads from the server.
 */
public interface ResultCallback {

	void onResult(byte[] data);
}
