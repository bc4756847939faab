/*
 * Acts as the protobuf-mode handler for service ID 1 on every socket server the component runtime
 * binds. It answers each client request with a new message that copies the service ID, command
 * code, message ID and payload from the request. The server callbacks it is given are ignored, so
 * it never pushes messages of its own; everything it sends is a direct reply.
 */
package com.ge.dspmicro.tcpsocketserver.example;

import com.ge.dspmicro.tcpsocketserver.api.IAsyncMessageCallback;
import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketServer;
import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketService;
import com.ge.dspmicro.tcpsocketserver.api.TCPSocketMessage;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

/**
 * Example service 1: answers each request with a message carrying the same service ID, command
 * code, message ID and payload.
 */
@Component(immediate = true)
public class EchoSocketService implements ITCPSocketService {
	
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	void bindServer(ITCPSocketServer server) {
		server.registerService(this);
	}
	
	void unbindServer(ITCPSocketServer server) {
		server.unregister(this);
	}
	
	@Override
	public int getServiceID() {
		// This value is the key registerService files the service under, so a different service
		// also returning 1 is refused by a server that already holds this one.
		return 1;
	}
	
	@Override
	public void setServerCallback(int localPort, String ip, IAsyncMessageCallback serverCallback) {
	}
	
	@Override
	public void unsetServerCallback(IAsyncMessageCallback handler) {
	}
	
	@Override
	public TCPSocketMessage clientCallResponse(int fromServerPort, TCPSocketMessage incomingFromClient) {
		TCPSocketMessage reply = new TCPSocketMessage();
		reply.setServiceID(incomingFromClient.getServiceID());
		reply.setCommandCode(incomingFromClient.getCommandCode());
		reply.setMessageID(incomingFromClient.getMessageID());
		reply.setPayload(incomingFromClient.getPayload());
		return reply;
	}
}
