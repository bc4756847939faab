package com.ge.dspmicro.tcpsocketserver.api;

import java.io.Closeable;
import java.net.InetSocketAddress;

/**
 * A raw TCP socket connection to a remote client, used by
 * {@link IRawTCPSocketService} implementations to send raw bytes.
 *
 */
@Deprecated
public interface IRawTCPSocketConnection extends Closeable
{

	/**
	 * Connection status for the channel
	 * 
	 * @return true if still open
	 */
	public boolean isOpen();

	/**
	 * Returns the remote address of this connection for registration
	 * in service name
	 * 
	 * @return the remote address of the connection
	 */
	public InetSocketAddress getRemoteAddress();

	/**
	 * Send bytes to channel
	 * 
	 * @param bytes
	 *            bytes to send over channel
	 * @return true if successful and false if broken connection
	 */
	public boolean sendBytes(byte[] bytes);
}
