package com.ge.dspmicro.tcpsocketserver.api;

/**
 * The callback interface implemented by the {@link TCPSocketServer} for providing
 * service implementations with access to outgoing local SocketChannel.  Added as
 * an {@link OSGiProperty} anonymously to callback parameters in the {@link ITCPSocketService}
 * interface.
 *
 */
@Deprecated
public interface IAsyncMessageCallback
{

	/**
	 * Appends a message to the outgoing message queue; view this socket connection as
	 * connected and open if request returns true.
	 * 
	 * @param msg
	 *            the message to queue for sending
	 * @return true if connection is open and message was accepted; false if not
	 */

	boolean appendOutgoingQueue(TCPSocketMessage msg);

	/**
	 * Provides TCP Socket Server Services with an interface for shutting down
	 * a tcp socket.
	 */
	void closeBoundSocketChannel();
}
