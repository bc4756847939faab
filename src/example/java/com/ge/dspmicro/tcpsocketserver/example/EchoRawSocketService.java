/*
 * Registers itself as the raw handler with every socket server the component runtime binds,
 * records each new connection under its session ID, and writes each received byte array back
 * through the connection recorded for that session. Entries are added on connect and removed on
 * close, so onBytesRead finds a connection only between those two callbacks for a session.
 */
package com.ge.dspmicro.tcpsocketserver.example;

import com.ge.dspmicro.tcpsocketserver.api.IRawTCPSocketConnection;
import com.ge.dspmicro.tcpsocketserver.api.IRawTCPSocketService;
import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketServer;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Example raw service: sends every byte array it reads back over the same connection.
 */
@Component(immediate = true)
public class EchoRawSocketService implements IRawTCPSocketService {
	private final Map<String, IRawTCPSocketConnection> connections = new ConcurrentHashMap<String, IRawTCPSocketConnection>();
	
	/**
	 * With multiple, dynamic cardinality, the component registers with each server as it appears
	 * and unregisters as it goes, without being restarted itself.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	void bindServer(ITCPSocketServer server) {
		server.registerService(this);
	}
	
	void unbindServer(ITCPSocketServer server) {
		server.unregister(this);
	}
	
	@Override
	public ByteBuffer onNewClientConnection(IRawTCPSocketConnection connection, String sessionId) {
		connections.put(sessionId, connection);
		return null;
	}
	
	@Override
	public void onConnectionClosed(String sessionId) {
		connections.remove(sessionId);
	}
	
	@Override
	public void onError(Throwable error, String sessionId) {
	}
	
	@Override
	public void onBytesRead(byte[] dataArray, String sessionId) {
		connections.get(sessionId).sendBytes(dataArray);
	}
}
