package com.ge.dspmicro.tcpsocketserver.impl;

import com.ge.dspmicro.tcpsocketserver.api.IAsyncMessageCallback;
import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketService;
import com.ge.dspmicro.tcpsocketserver.api.SocketMessageProtocol.SocketMessage;
import com.ge.dspmicro.tcpsocketserver.api.TCPSocketMessage;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Protobuf encoded messages from a socket
 * 
 */
public class ProtobufSession extends AbstractSessionStateMachine implements IAsyncMessageCallback{

	protected static final Logger _logger = LoggerFactory.getLogger(ProtobufSession.class);
	/**
	 * Caps only the messages added through appendOutgoingQueue.
	 */
	private static final int MAX_MESSAGE_INQUEUE = 100;
	
	protected TCPSocketServerImpl socketServer;
	protected SocketChannel socketChannel;
	protected OutputStream outToClient;
	protected ByteBufferInputStream byteStream;
	protected ByteBuffer byteBuffer;
	protected int bytesInBuffer;
	protected Queue<SocketMessage> inMessageQueue;
	protected Queue<SocketMessage> outMessageQueue;
	protected HashMap<Integer,ITCPSocketService> boundServiceMap;
	protected String extProgramName = ""; 
	protected long currentIdleTime;
	
	public ProtobufSession(TCPSocketServerImpl server, String sessionId, SocketChannel socketChannel, int buff_alloc){
		super(sessionId);
		this.socketServer = server;
		this.socketChannel = socketChannel;
		// The buffer holds at most buff_alloc bytes: a partial message kept from earlier reads plus
		// the last read. byteStream wraps this same buffer, so the parser sees what it holds.
		this.byteBuffer = ByteBuffer.allocate(buff_alloc);
		this.byteStream = new ByteBufferInputStream(this.byteBuffer);
		this.inMessageQueue = new LinkedList<SocketMessage>();
		// The service's own threads add to this queue through appendOutgoingQueue while the
		// session thread adds replies and polls.
		this.outMessageQueue = new ConcurrentLinkedQueue<SocketMessage>();
		this.boundServiceMap = new HashMap<Integer,ITCPSocketService>();
	}
	
	public static SocketMessage getProtoMessage(TCPSocketMessage message){
		return SocketMessage.newBuilder()
			.setServiceID(message.getServiceID())
			.setCommandCode(message.getCommandCode())
			.setMessageID(message.getMessageID())
			.setExtProgramName(message.getExtProgramName())
			.setPayload(ByteString.copyFrom(message.getPayload()))
			.build();
	}
	
	public static TCPSocketMessage getApiMessage(SocketMessage message){
		TCPSocketMessage result = new TCPSocketMessage();
		result.setCommandCode(message.getCommandCode());
		result.setMessageID(message.getMessageID());
		result.setExtProgramName(message.getExtProgramName());
		result.setServiceID(message.getServiceID());
		result.setPayload(message.getPayload().toByteArray());		
		return result;
	}	
	
	@Override
	public boolean appendOutgoingQueue(TCPSocketMessage message){
		if (_logger.isDebugEnabled()){
			_logger.debug("[SOCKET_WORKER " + this.sessionId + "]: Adding Message to Queue.");
		}		
		// The lock keeps these additions consistent with doSend2Client, which polls under the same
		// lock.
		synchronized(this.outMessageQueue){
			// only allow a maximum number of outgoing messages
			// can be in the queue at a time.
			if ((this.outMessageQueue.size() + 1) > MAX_MESSAGE_INQUEUE){
				return false;
			}
			
			return this.outMessageQueue.offer(getProtoMessage(message));
		}				
	}
	
	@Override
	public void closeBoundSocketChannel(){
		this.requestClose();
	}
	
	@Override
	public State doInit(){
		try{
			// Non-blocking mode makes the idle read return 0 instead of tying up a pool thread
			// while the client is silent.
			this.socketChannel.configureBlocking(false);
			this.outToClient = this.socketChannel.socket().getOutputStream();
		} catch (IOException ee){
			_logger.error(TCPSocketServerResources.getInstance().getString("ProtobufSession.statechange.error",this.sessionId,this.extProgramName,this.state,State.CLOSE),ee);							
			this.setState(State.CLOSE);
			return State.CLOSE;			
		}
		
		if (_logger.isDebugEnabled()){
			_logger.debug(this + "  Client Session Initialized");
		}		

		this.currentIdleTime = System.currentTimeMillis();
		this.setState(State.IDLE_LISTEN);
		return State.IDLE_LISTEN;						
	}
	
	@Override
	public State doIdleListen(){
		
		// Pending outgoing messages are sent before the session reads anything more from the
		// client.
		if (!this.outMessageQueue.isEmpty()) {
			this.setState(State.SEND2CLIENT);
			return State.SEND2CLIENT;
		}
		
		// The buffer is left ready to fill, after any partial message kept by doReceiveParse.
		try{
			this.bytesInBuffer = this.socketChannel.read(this.byteBuffer);
		} catch (IOException ee){
			_logger.error(TCPSocketServerResources.getInstance().getString("ProtobufSession.statechange.error",this.sessionId,this.extProgramName,this.state,State.CLOSE),ee);							
			this.setState(State.CLOSE);
			return State.CLOSE;
		}
		
		// A positive count means data arrived, -1 means the client closed its end, and 0 means
		// nothing was available yet.
		if (this.bytesInBuffer > 0){
			if (_logger.isDebugEnabled()){
				_logger.debug("Got Data total bytes in packet="  + this.bytesInBuffer );
			}			
			
			this.setState(State.RECEIVE_PARSE);
			return State.RECEIVE_PARSE;
			
		} else if (this.bytesInBuffer == -1){
        	if (_logger.isDebugEnabled()){
        		_logger.debug("Channel has reached end of stream, closing socket session.");
        	}
			this.setState(State.CLOSE);
			return State.CLOSE;
		} else {
			// checks to see if any services the client requested to be bound
			// to have been closed.
			if (!boundServiceMap.isEmpty()){
				Iterator<Integer> serviceIdIterator = this.boundServiceMap.keySet().iterator();
				while (serviceIdIterator.hasNext()){
					int serviceId = serviceIdIterator.next();
					if (socketServer.getServiceByID(serviceId)== null){
						_logger.warn(TCPSocketServerResources.getInstance().getString("ProtobufSession.available.error",this.sessionId,this.extProgramName,serviceId,this.state,State.CLOSE));
						this.setState(State.CLOSE);
						return State.CLOSE;						
					}
				}
			}
			
			// check if idle timeout has been reached
			if (socketServer.getIdleTimeoutMs() >= 0 && this.currentIdleTime > 0){
				if (System.currentTimeMillis() - this.currentIdleTime > socketServer.getIdleTimeoutMs()){
					_logger.info(TCPSocketServerResources.getInstance().getString("ProtobufSession.timeout.error",this.sessionId,this.extProgramName,this.state,State.CLOSE));
					this.setState(State.CLOSE);
					return State.CLOSE;
				}
			}
			// otherwise stay in idle state
			this.setState(State.IDLE_LISTEN);
			return State.IDLE_LISTEN;						
		}			
	}
	
	@Override
	public State doReceiveParse(){
		
		try{
			boolean hasMessages = false;
			SocketMessage currentMessage = null;
			
			// flip switches the buffer from filling to reading, so the parser sees the kept partial
			// message and the bytes just read, starting at offset 0.
			this.byteBuffer.flip();
					
			// The loop parses length-delimited messages until no whole message is left.
			do {
				try {
					// A message is parsed only once all its bytes have arrived. Until then its bytes
					// stay in the buffer, and the next read adds to them.
					this.byteBuffer.mark();
					int firstByte = this.byteStream.read();
					int messageBytes;
					try {
						messageBytes = CodedInputStream.readRawVarint32(firstByte, this.byteStream);
					} catch (InvalidProtocolBufferException cutLength) {
						if (this.byteBuffer.hasRemaining()){
							throw cutLength;
						}
						// the length itself is not complete yet
						messageBytes = Integer.MAX_VALUE;
					}
					boolean whole = firstByte != -1 && messageBytes <= this.byteBuffer.remaining();
					this.byteBuffer.reset();
					currentMessage = whole ? SocketMessage.parseDelimitedFrom(byteStream) : null;
					if (currentMessage != null){
						this.inMessageQueue.offer(currentMessage);
						hasMessages = true;
					}						
				} catch (InvalidProtocolBufferException ipbe) {
					currentMessage = null;
					
					// error parsing protobuf message close socket
					_logger.error(TCPSocketServerResources.getInstance().getString("ProtobufSession.protobuf.error",this.sessionId,this.extProgramName,this.state,State.CLOSE),ipbe);
					this.setState(State.CLOSE);
					return State.CLOSE;
				}				
			}while (currentMessage != null);
			
			// The partial message moves to the front and the buffer is ready to fill again. If it
			// fills the whole buffer, it is longer than buff_alloc and can never be parsed.
			this.byteBuffer.compact();
			if (!this.byteBuffer.hasRemaining()){
				_logger.error(TCPSocketServerResources.getInstance().getString("ProtobufSession.protobuf.error",this.sessionId,this.extProgramName,this.state,State.CLOSE));
				this.setState(State.CLOSE);
				return State.CLOSE;
			}
			
			if (hasMessages){
				this.setState(State.PASS2SERVICE);
				return State.PASS2SERVICE;						
			} else {
				// no complete messages were received
				this.setState(State.IDLE_LISTEN);
				this.currentIdleTime = System.currentTimeMillis();
				return State.IDLE_LISTEN;				
			}
		} catch (Exception ee){
			_logger.error(TCPSocketServerResources.getInstance().getString("ProtobufSession.statechange.error",this.sessionId,this.extProgramName,this.state,State.CLOSE),ee);			
			this.setState(State.CLOSE);
			return State.CLOSE;
		}
		
			
	}
	
	@Override
	public State doPass2Service(){
		
		boolean hasMessageToSend = false;
		SocketMessage currentMessage = null;
		ITCPSocketService requestedService = null;
		// All parsed messages are handled in one step. If one fails, the session closes and any
		// messages still queued are dropped.
		while ((currentMessage = this.inMessageQueue.poll()) != null){
			try{
			
				if (currentMessage == null){
					continue;
				}
				
				int requestedServiceId = currentMessage.getServiceID();
				// This holds the name from the most recent message and is used in log output.
				this.extProgramName = currentMessage.getExtProgramName();
				
				// Check if service is available
				requestedService = this.socketServer.getServiceByID(requestedServiceId);
				
				if (requestedService == null){
					_logger.warn(TCPSocketServerResources.getInstance().getString("ProtobufSession.available.error",this.sessionId,this.extProgramName,requestedServiceId,this.state,State.CLOSE));
					this.setState(State.CLOSE);
					return State.CLOSE;						
				}
				
				if (_logger.isDebugEnabled()){
					_logger.debug(this + " Service Found");
				}
				
				// Services are recorded here so that doIdleListen can detect when they are removed
				// and doClose can unset their callbacks.
				if (!this.boundServiceMap.containsKey(requestedServiceId)){
					this.boundServiceMap.put(requestedServiceId, requestedService);
				}					
				
				// The callback is set again on every message so the service can later push
				// messages back through appendOutgoingQueue.
				requestedService.setServerCallback(socketServer.getServerPort(), currentMessage.getExtProgramName(), this);
				TCPSocketMessage msg2service = getApiMessage(currentMessage);
				// A null result means this request has no immediate reply.
				TCPSocketMessage msgFromService = requestedService.clientCallResponse(this.socketServer.getServerPort(), msg2service);
				if (msgFromService != null){
					currentMessage = getProtoMessage(msgFromService);
					if (currentMessage != null){
						// Direct replies go into the queue without the MAX_MESSAGE_INQUEUE check.
						this.outMessageQueue.offer(currentMessage);
						hasMessageToSend = true;
					}
				} 				
				
			} catch (Exception ee){
				_logger.error(TCPSocketServerResources.getInstance().getString("ProtobufSession.statechange.error",this.sessionId,this.extProgramName,this.state,State.CLOSE),ee);
				this.setState(State.CLOSE);
				return State.CLOSE;
			}
		}
	
		if (hasMessageToSend){
			this.setState(State.SEND2CLIENT);
			return State.SEND2CLIENT;			
		} else {
			this.setState(State.IDLE_LISTEN);
			this.currentIdleTime = System.currentTimeMillis();
			return State.IDLE_LISTEN;						
		}
		
	}
	
	@Override
	public State doSend2Client(){
		
		// take the next message waiting to be sent to the client
		SocketMessage currentMessage;
		synchronized(this.outMessageQueue){
			// Only one message is sent per step. IDLE_LISTEN returns here as long as more messages
			// are queued.
			currentMessage = this.outMessageQueue.poll();			
		}

		if (currentMessage != null){
			try{
				// The channel is switched back to non-blocking mode right after the write, so the
				// next idle read does not block.
				this.socketChannel.configureBlocking(true); // the socket stream requires blocking mode
				currentMessage.writeDelimitedTo(this.outToClient);
				this.socketChannel.configureBlocking(false);
			} catch (IOException ee){
				_logger.error(TCPSocketServerResources.getInstance().getString("ProtobufSession.statechange.error",this.sessionId,this.extProgramName,this.state,State.CLOSE),ee);							
				this.setState(State.CLOSE);
				return State.CLOSE;			
			}
			if (_logger.isDebugEnabled()){
				_logger.debug(this + " Sent message to client.");
			}
		}
		
		this.setState(State.IDLE_LISTEN);
		this.currentIdleTime = System.currentTimeMillis();
		return State.IDLE_LISTEN;						
	}	
	
	@Override
	public State doClose(){
		if (_logger.isDebugEnabled()){
			_logger.debug(this + " Cleaning up and stopping worker thread.");
		}
		
		// make sure to unset any services that requested this worker
		if (!this.boundServiceMap.isEmpty()){
			Iterator<ITCPSocketService> serviceIterator = this.boundServiceMap.values().iterator();
			while(serviceIterator.hasNext()){
				ITCPSocketService service = serviceIterator.next();
				service.unsetServerCallback(this);
			}
		}
		
		try{
			if (this.socketChannel != null){
				this.socketChannel.close();
				// Fields are nulled so that a repeated doClose skips closing them again.
				this.socketChannel = null;
			}
			if (this.outToClient != null){
				this.outToClient.close();
				this.outToClient = null;
			}			
		} catch (IOException ee){
			// Even if closing fails, the session still moves to EXIT.
			_logger.error(TCPSocketServerResources.getInstance().getString("ProtobufSession.statechange.error",this.sessionId,this.extProgramName,this.state,State.EXIT),ee);			
		}
		
		this.setState(State.EXIT);			
		return State.EXIT;
	}	
	
}
