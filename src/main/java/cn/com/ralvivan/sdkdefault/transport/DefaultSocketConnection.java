package cn.com.ralvivan.sdkdefault.transport;

/**
 * 默认的tcpip连接
 * 
 */

public final class DefaultSocketConnection extends SocketConnection{
}
