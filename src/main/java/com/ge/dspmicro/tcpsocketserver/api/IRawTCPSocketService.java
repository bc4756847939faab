package com.ge.dspmicro.tcpsocketserver.api;

import java.nio.ByteBuffer;

/**
 * Raw TCP Socket Service Interface.  This interface provides small
 * support for applications that desire to operate directly on raw
 * bytes over remote TCP Socket connections.  For implementers
 * of this interface, the anonymous OSGIProperty "handler" needs
 * to be supplied.  The value of this property must be a String
 * of the values {"raw"} xor {"echo"}, and the TCPSocketServer
 * only passes the named value to Legacy Raw Implementations.
 * Legacy Raw Handler Implementations must distinguish this fact
 * when registering as services.
 *
 */
@Deprecated
public interface IRawTCPSocketService extends ITCPSocketHandler
{

	/**
	 * Connection establish call for a new client connection.  For implementers
	 * of this interface, the anonymous OSGIProperty "handler" is needed
	 * to be supplied.  The value of this property must be a String
	 * of the values {"raw"} xor {"echo"}, and the TCPSocketServer
	 * only passes the named value to Legacy Raw Implementations.
	 * Legacy Raw Handler Implementations must distinguish this fact
	 * when registering as services.
	 *
	 * @param connection
	 *            connection for reading and writing containing remote client
	 *            IP address used to register service
	 * @param securityTokenString entity from the remote client containing security request data
	 * @return byte buffer returned to client when connection established
	 *         (Hint:  Consider "echo" at client)
	 */
	public ByteBuffer onNewClientConnection(IRawTCPSocketConnection connection, String securityTokenString);

	/**
	 * Connection closed for remote client
	 * 
	 * @param remoteClientAddress
	 *            remote address of disconnected client
	 */
	public void onConnectionClosed(String remoteClientAddress);

	/**
	 * Asynchronous error handler for in-channel errors
	 * 
	 * @param error
	 * @param remoteClientAddress
	 */
	public void onError(Throwable error, String remoteClientAddress);

	/**
	 * Asynchronous buffered received byte data
	 * 
	 * @param dataArray
	 *            Array of bytes read on the channel
	 * @param remoteClientAddress
	 */
	public void onBytesRead(byte[] dataArray, String remoteClientAddress);

}
