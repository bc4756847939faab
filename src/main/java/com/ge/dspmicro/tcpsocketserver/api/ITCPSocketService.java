package com.ge.dspmicro.tcpsocketserver.api;

/**
 * This interface provides the abstraction to a specific service that can be
 * discovered along with a port number and registered with the
 * {@link TCPSocketServer}. TCP Socket Services are assigned the service IDs
 * during registration.
 * 
 * 
 */
@Deprecated
public interface ITCPSocketService extends ITCPSocketHandler
{

	/**
	 * Returns the number of the service registered during registration of the
	 * object.
	 * 
	 * @return the integer TCP Socket Service ID
	 */
	public int getServiceID();

	/**
	 * Sets the server callback through which the each TCP Service client object
	 * channel can be written.
	 * 
	 * @param localPort
	 *            the port that called this method
	 * @param ip
	 *            the ip of the local or remote client setting the callback
	 * @param serverCallback
	 *            the server callback itself that matches the same port issuing
	 *            this request
	 */
	public void setServerCallback(int localPort, String ip,
			IAsyncMessageCallback serverCallback);

	/**
	 * Unregisters the specified handler, forcing any open service client
	 * connections to close.
	 */
	public void unsetServerCallback(IAsyncMessageCallback handler);

	/**
	 * Whenever a TCP Socket Client calls any service, what will the packet look
	 * like returned to that client from this service.
	 * 
	 * @param fromServerPort
	 *            the port from which the server receiver the request
	 * @param incomingFromClient
	 *            the incoming packet from a client
	 * @return the TCPSocketMessage to be returned to the client.
	 */
	public TCPSocketMessage clientCallResponse(int fromServerPort,
			TCPSocketMessage incomingFromClient);

}
