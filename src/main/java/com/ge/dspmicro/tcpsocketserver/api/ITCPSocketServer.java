package com.ge.dspmicro.tcpsocketserver.api;

/**
 * The public interface for the TCP Socket Server Factory. There must be only
 * one implementation of this interface must be available in an OSGI container
 * for applications that desire to expose a TCP Socket Server.
 *
 */
@Deprecated
public interface ITCPSocketServer
{

	/**
	 * Registers a handler that listens for local tcp server callbacks.
	 * 
	 * @param handler
	 *            the handler that will receive appropriate callbacks
	 * @return false if the handler could not be registered
	 */

	public boolean registerService(ITCPSocketHandler handler);

	/**
	 * Unregisters the provided handler
	 */
	public void unregister(ITCPSocketHandler handler);

	/**
	 * Reports the port on which the service runs
	 * 
	 * @return the server port
	 */
	public int getServerPort();

}
