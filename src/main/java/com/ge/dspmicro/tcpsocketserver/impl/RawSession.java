/*
 * Runs one client TCP connection as a state machine whose handlers each return the next state.
 * doInit sets non-blocking mode and may take a receive buffer from the service. doIdleListen
 * checks queued output, incoming bytes, end of stream and the idle timeout. doPass2Service hands
 * each read chunk to the service, doSend2Client drains the outbound queue, and doClose notifies
 * the service and releases the channel. Outbound data arrives through sendBytes and waits in a
 * bounded queue until the thread running the handlers reaches doSend2Client.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

import com.ge.dspmicro.tcpsocketserver.api.IRawTCPSocketConnection;
import com.ge.dspmicro.tcpsocketserver.api.IRawTCPSocketService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RawSession extends AbstractSessionStateMachine implements
		IRawTCPSocketConnection {
	protected static final Logger _logger = LoggerFactory.getLogger(RawSession.class);
	
	/**
	 * Upper bound on pending outbound arrays: sendBytes refuses another array while 100 are still
	 * queued.
	 */
	private static final int MAX_BYTEARRAYS_INQUEUE = 100;
	
	protected TCPSocketServerImpl socketServer;	
	protected SocketChannel socketChannel;
	protected ByteBuffer byteBuffer;
	/**
	 * Result of the last read: positive for data, 0 when nothing was available in non-blocking
	 * mode, -1 at end of stream.
	 */
	protected int bytesInBuffer;	
	protected Queue<byte[]> outBytesQueue;	
	/**
	 * Millisecond timestamp the idle timeout is measured from. doInit and each doSend2Client set
	 * it, and it stays 0 until then, which skips the timeout check.
	 */
	protected long currentIdleTime;
	
	public RawSession(TCPSocketServerImpl server, String sessionId, SocketChannel socketChannel, int buff_alloc) {
		super(sessionId);
		
		this.socketServer = server;
		this.socketChannel = socketChannel;
		// Capacity caps how many bytes one read can take; doInit may replace this buffer with one
		// supplied by the service.
		byteBuffer = ByteBuffer.allocate(buff_alloc);
		// sendBytes adds from the service's threads while doSend2Client drains on the session thread.
		outBytesQueue = new ConcurrentLinkedQueue<byte[]>();		
	}

	@Override
	public boolean isOpen() {
		// doClose nulls the channel, so a closed session reports false.
		SocketChannel channel = socketChannel;
		return (channel != null && channel.isOpen());
	}

	@Override
	public void close() {
		requestClose();
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		// Local copy so that doClose nulling the field cannot fail this method between the check
		// and the call. Null is returned for a closed session or when the lookup throws.
		SocketChannel channel = socketChannel;
		if (channel == null) {
			return null;
		}
		try {
			return (InetSocketAddress) channel.getRemoteAddress();
		} catch (IOException ioe) {
			_logger.error(TCPSocketServerResources.getInstance().getString("RawSession.remoteaddress.error",sessionId), ioe);
		}
		return null;
	}

	@Override
	public boolean sendBytes(byte[] data) {
		if (_logger.isDebugEnabled()) {
			_logger.debug("[SOCKET_WORKER " + sessionId + "]: Adding Buffer to Queue.");
		}
		
		// The lock makes the size check and the offer one step among callers, so concurrent
		// senders cannot grow the queue past the limit. Example: with 100 arrays queued, 100 + 1 >
		// 100 and false is returned without queuing.
		synchronized (outBytesQueue) {
			if ((outBytesQueue.size() + 1) > MAX_BYTEARRAYS_INQUEUE){
				return false;
			}
			return outBytesQueue.offer(data);
		}
	}

	
	@Override
	public State doInit() {
		// set socket channel to non-blocking mode
		try {
			// Non-blocking mode lets doIdleListen's read return 0 instead of waiting, so the state
			// machine keeps cycling.
			socketChannel.configureBlocking(false);			
		} catch (IOException ee) {
			_logger.error(TCPSocketServerResources.getInstance().getString("RawSession.statechange.error",sessionId, state, State.CLOSE), ee);
			setState(State.CLOSE);
			return State.CLOSE;
		}
				
		if (_logger.isDebugEnabled()) {
			_logger.debug(this + "  Client Session Initialized");
		}

		// notify service if session is new
		IRawTCPSocketService service = socketServer.getRawSocketService();
		if (service != null) {
				// A non-null buffer from the service replaces the allocated one for all later
				// reads.
				ByteBuffer newBuffer = service.onNewClientConnection(this, sessionId);
				if (newBuffer != null) {
					byteBuffer = newBuffer;
					if (_logger.isDebugEnabled()) {
						_logger.debug(this + "  Using service-provided ByteBuffer");
					}
				}
						
			currentIdleTime = System.currentTimeMillis();
			setState(State.IDLE_LISTEN);
			return State.IDLE_LISTEN;
		} else {
			_logger.error(TCPSocketServerResources.getInstance().getString("RawSession.available.error",sessionId, state, State.CLOSE));
			setState(State.CLOSE);
			return State.CLOSE;
		}
	}

	@Override
	public State doIdleListen() {
		// check for outgoing queue
		if (!outBytesQueue.isEmpty()) {
			setState(State.SEND2CLIENT);
			return State.SEND2CLIENT;
		}
				
		// check for incoming bytes
		byteBuffer.clear();
		try {
			bytesInBuffer = socketChannel.read(byteBuffer);
		} catch (IOException ioe) {
			_logger.error(TCPSocketServerResources.getInstance().getString("RawSession.statechange.error",sessionId, state, State.CLOSE), ioe);
			setState(State.CLOSE);
			return State.CLOSE;
		}
		
		if (bytesInBuffer > 0) {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Got Data total bytes in packet=" + bytesInBuffer);
			}
			setState(State.PASS2SERVICE);
			return State.PASS2SERVICE;
		} else if (bytesInBuffer == -1) {
			// No more data can be read from the channel.
			if (_logger.isDebugEnabled()) {
				_logger.debug("Channel has reached end of stream, closing socket session.");
			}
			setState(State.CLOSE);
			return State.CLOSE;
		} else if (socketServer.getRawSocketService() == null ){
			_logger.error(TCPSocketServerResources.getInstance().getString("RawSession.available.error",sessionId, state, State.CLOSE));
			setState(State.CLOSE);
			return State.CLOSE;
		} else if (socketServer.getIdleTimeoutMs() >= 0
				&& currentIdleTime > 0
				&& System.currentTimeMillis() - currentIdleTime > socketServer.getIdleTimeoutMs()) {
			_logger.info(TCPSocketServerResources.getInstance().getString("RawSession.timeout.error", sessionId, state, State.CLOSE));
			setState(State.CLOSE);
			return State.CLOSE;
		}
		
		setState(State.IDLE_LISTEN);
		return State.IDLE_LISTEN;
	}

	@Override
	public State doReceiveParse() {
		// NOT USED
		return State.CLOSE;
	}

	@Override
	public State doPass2Service() {
		
		IRawTCPSocketService service = socketServer.getRawSocketService();
		if (service != null) {
			// Flip sets the limit to the bytes just read, so out has exactly that length; for
			// example, a 12-byte read yields a 12-byte array.
			byteBuffer.flip();		
			byte[] out = new byte[byteBuffer.remaining()];
			byteBuffer.get(out, 0, out.length);
			service.onBytesRead(out, sessionId);
		} else {
			_logger.error(TCPSocketServerResources.getInstance().getString("RawSession.available.error",sessionId, state, State.CLOSE));
			setState(State.CLOSE);
			return State.CLOSE;
		}
		setState(State.IDLE_LISTEN);
		return State.IDLE_LISTEN;
	}

	@Override
	public State doSend2Client() {
		// message pending in Message Queue to send out to client
		byte[] currentArray = null;
		// Blocking mode makes each write return only after the whole array is sent, so no partial
		// remainder has to be tracked. Non-blocking mode is restored afterwards for doIdleListen's
		// reads.
		try {
			// set socket channel to blocking mode
			socketChannel.configureBlocking(true);

			
			// Polls until the queue is empty, which includes arrays added by sendBytes while
			// earlier ones are being written.
			while ((currentArray = outBytesQueue.poll()) != null) {
				// send out the data to socket
				ByteBuffer outBuffer = ByteBuffer.wrap(currentArray);
				socketChannel.write(outBuffer);
				
				if (_logger.isDebugEnabled()) {
					_logger.debug(this + " Sent message to client.");
				}
			}
			
			// set socket channel to non-blocking mode
			socketChannel.configureBlocking(false);
			
		} catch (IOException ioe) {
			// An IOException leaves any unsent arrays in the queue and ends the session.
			_logger.error(TCPSocketServerResources.getInstance().getString("RawSession.statechange.error",sessionId, state, State.CLOSE), ioe);
			setState(State.CLOSE);
			return State.CLOSE;
		}
		setState(State.IDLE_LISTEN);
		// A completed send restarts the idle clock.
		currentIdleTime = System.currentTimeMillis();
		return State.IDLE_LISTEN;
	}
	
	@Override
	public State doClose() {
		if (_logger.isDebugEnabled()) {
			_logger.debug(this + " Cleaning up and stopping worker thread.");
		}		
		
		// notify service of disconnect
		IRawTCPSocketService service = socketServer.getRawSocketService();
		// The service is told of the disconnect before the channel is closed.
		if (service != null) {
			service.onConnectionClosed(sessionId);
		}
		
		// close the socket
		try {
			if (socketChannel != null) {
				socketChannel.close();
				socketChannel = null;
			}
		} catch (IOException ioe) {
			// A failed close is only logged, and the session still moves to EXIT.
			_logger.error(TCPSocketServerResources.getInstance().getString("RawSession.statechange.error",sessionId, state, State.CLOSE), ioe);
		}
		
		setState(State.EXIT);
		return State.EXIT;
	}


}
