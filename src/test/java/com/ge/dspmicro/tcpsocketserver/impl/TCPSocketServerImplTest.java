/*
 * Exercises the server end to end over real loopback sockets. Each test activates a fresh
 * TCPSocketServerImpl on an ephemeral port, registers a reversing protobuf service or a
 * queue-recording raw service, and drives it with delimited SocketMessage frames or plain bytes.
 * The test doubles hand their callbacks to blocking queues, so the test thread can wait with a
 * timeout for events raised on the server thread. The After hook deactivates only a server that a
 * test started and has not already stopped.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ge.dspmicro.tcpsocketserver.api.IAsyncMessageCallback;
import com.ge.dspmicro.tcpsocketserver.api.IRawTCPSocketConnection;
import com.ge.dspmicro.tcpsocketserver.api.IRawTCPSocketService;
import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketService;
import com.ge.dspmicro.tcpsocketserver.api.SocketMessageProtocol.SocketMessage;
import com.ge.dspmicro.tcpsocketserver.api.TCPSocketMessage;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.osgi.service.cm.ConfigurationException;

public class TCPSocketServerImplTest {

	/**
	 * Bounds each whole test, on top of the ten-second read and poll timeouts used inside it.
	 */
	@Rule
	public final Timeout timeout = Timeout.seconds(30);

	private final TCPSocketServerImpl server = new TCPSocketServerImpl();
	/**
	 * True once activate has succeeded and a deactivate is still owed. Tests that deactivate the
	 * server themselves reset it, so stop does not deactivate a second time.
	 */
	private boolean active;

	/** Answers each request with its payload reversed, or not at all when reply is false. */
	static class TestService implements ITCPSocketService {
		final int serviceId;
		/**
		 * Tests set this to false when they want no direct reply and expect traffic only through
		 * the pushed callback.
		 */
		boolean reply = true;
		/**
		 * Bounded to 10 entries; offer drops any extra entry instead of blocking the server
		 * thread.
		 */
		final BlockingQueue<IAsyncMessageCallback> callbacks = new ArrayBlockingQueue<>(10);
		final BlockingQueue<IAsyncMessageCallback> unset = new ArrayBlockingQueue<>(10);

		TestService(int serviceId) {
			this.serviceId = serviceId;
		}

		public int getServiceID() {
			return serviceId;
		}

		public void setServerCallback(int localPort, String ip, IAsyncMessageCallback serverCallback) {
			callbacks.offer(serverCallback);
		}

		public void unsetServerCallback(IAsyncMessageCallback handler) {
			unset.offer(handler);
		}

		public TCPSocketMessage clientCallResponse(int fromServerPort, TCPSocketMessage incoming) {
			if (!reply) {
				return null;
			}
			// Reverses the payload as default-charset text, so abc becomes cba. The command code
			// is never set, so replies carry 0.
			byte[] reversed = new StringBuilder(new String(incoming.getPayload())).reverse().toString().getBytes();
			TCPSocketMessage answer = new TCPSocketMessage();
			answer.setServiceID(incoming.getServiceID());
			answer.setMessageID(incoming.getMessageID());
			answer.setPayload(reversed);
			return answer;
		}
	}

	static class TestRawService implements IRawTCPSocketService {
		final BlockingQueue<IRawTCPSocketConnection> connections = new ArrayBlockingQueue<>(10);
		final BlockingQueue<String> bytesRead = new ArrayBlockingQueue<>(10);
		final BlockingQueue<String> closed = new ArrayBlockingQueue<>(10);

		public ByteBuffer onNewClientConnection(IRawTCPSocketConnection connection, String sessionId) {
			connections.offer(connection);
			return null;
		}

		public void onConnectionClosed(String sessionId) {
			closed.offer(sessionId);
		}

		public void onError(Throwable error, String sessionId) {
		}

		public void onBytesRead(byte[] data, String sessionId) {
			// Records the session ID and data joined by a colon, so the first session's hello is
			// recorded as 1:hello.
			bytesRead.offer(sessionId + ":" + new String(data));
		}
	}

	private void start(String... keyValues) throws Exception {
		Map<String, Object> props = new HashMap<>();
		// Port 0 lets the system pick a free port, which getServerPort then reports.
		props.put(SocketServerConfig.PROP_PORT, 0);
		// Arguments come in key and value pairs, and the values stay strings, so the server's
		// configuration has to convert them.
		for (int ii = 0; ii < keyValues.length; ii += 2) {
			props.put(keyValues[ii], keyValues[ii + 1]);
		}
		server.activate(props);
		active = true;
	}

	@After
	public void stop() throws Exception {
		if (active) {
			server.deactivate();
		}
	}

	private Socket connect() throws IOException {
		Socket socket = new Socket("localhost", server.getServerPort());
		// A ten-second read timeout makes a missing answer fail the read instead of hanging until
		// the rule fires.
		socket.setSoTimeout(10000);
		return socket;
	}

	private static SocketMessage request(int serviceId, int messageId, String payload) {
		return SocketMessage.newBuilder().setServiceID(serviceId).setMessageID(messageId)
				.setPayload(ByteString.copyFromUtf8(payload)).build();
	}

	private static void assertClosedByServer(Socket socket) throws IOException {
		try {
			// -1 means an orderly close, and a reset goes to the catch; either way the server
			// closed its end.
			assertEquals(-1, socket.getInputStream().read());
		} catch (SocketException reset) {
			// a reset also means the server closed its end
		}
	}

	@Test
	public void protobufRepliesToEachMessageOfOneWriteInOrder() throws Exception {
		start();
		assertTrue(server.registerService(new TestService(1)));
		try (Socket socket = connect()) {
			ByteArrayOutputStream both = new ByteArrayOutputStream();
			// Both frames go out in one write, so the server has to split a single read into two
			// length-prefixed messages.
			request(1, 7, "abc").writeDelimitedTo(both);
			request(1, 8, "xyz").writeDelimitedTo(both);
			socket.getOutputStream().write(both.toByteArray());

			InputStream in = socket.getInputStream();
			// parseDelimitedFrom reads the varint length and then exactly that many bytes, so the
			// second call starts at the next frame.
			SocketMessage first = SocketMessage.parseDelimitedFrom(in);
			SocketMessage second = SocketMessage.parseDelimitedFrom(in);
			assertEquals(7, first.getMessageID());
			assertEquals("cba", first.getPayload().toStringUtf8());
			assertEquals(1, second.getServiceID());
			assertEquals(8, second.getMessageID());
			assertEquals("zyx", second.getPayload().toStringUtf8());
		}
	}

	@Test
	public void protobufJoinsMessageSplitAcrossReads() throws Exception {
		start();
		server.registerService(new TestService(1));
		try (Socket socket = connect()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The 201-byte payload pushes the frame past 127 bytes, so its varint length prefix
			// needs two bytes.
			request(1, 5, "a" + "b".repeat(200)).writeDelimitedTo(out);
			byte[] bytes = out.toByteArray();
			// the first write ends inside the two-byte length, the second inside the payload
			for (int[] part : new int[][] {{0, 1}, {1, 100}, {100, bytes.length}}) {
				socket.getOutputStream().write(bytes, part[0], part[1] - part[0]);
				// The pause gives the server a chance to read each part separately.
				Thread.sleep(200);
			}
			SocketMessage reply = SocketMessage.parseDelimitedFrom(socket.getInputStream());
			assertEquals(5, reply.getMessageID());
			assertEquals("b".repeat(200) + "a", reply.getPayload().toStringUtf8());
		}
	}

	@Test
	public void protobufClosesOnUnknownServiceOrUnparsableBytes() throws Exception {
		start();
		server.registerService(new TestService(1));
		try (Socket socket = connect()) {
			// No service is registered under ID 2.
			request(2, 1, "nobody").writeDelimitedTo(socket.getOutputStream());
			assertClosedByServer(socket);
		}
		try (Socket socket = connect()) {
			// A length of 5 followed by bytes that, per the test name, cannot parse as a
			// SocketMessage.
			socket.getOutputStream().write(new byte[] {5, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
			assertClosedByServer(socket);
		}
	}

	@Test
	public void servicePushesThroughCallbackAndClosesBoundChannel() throws Exception {
		start();
		TestService service = new TestService(1);
		service.reply = false;
		server.registerService(service);
		try (Socket socket = connect()) {
			request(1, 1, "hello").writeDelimitedTo(socket.getOutputStream());
			// The request binds the session to service 1; the test waits for the callback that the
			// server then passes to setServerCallback.
			IAsyncMessageCallback callback = service.callbacks.poll(10, TimeUnit.SECONDS);

			TCPSocketMessage push = new TCPSocketMessage();
			push.setServiceID(1);
			push.setCommandCode(42);
			// The pushed message reaches the client as a delimited frame carrying command code 42.
			assertTrue(callback.appendOutgoingQueue(push));
			assertEquals(42, SocketMessage.parseDelimitedFrom(socket.getInputStream()).getCommandCode());

			// Closing through the callback drops the client and leads to unsetServerCallback with
			// that same callback, both checked below.
			callback.closeBoundSocketChannel();
			assertClosedByServer(socket);
			assertEquals(callback, service.unset.poll(10, TimeUnit.SECONDS));
		}
	}

	@Test
	public void unregisterClosesSessionsBoundToTheService() throws Exception {
		start();
		TestService service = new TestService(1);
		server.registerService(service);
		try (Socket socket = connect()) {
			request(1, 1, "ab").writeDelimitedTo(socket.getOutputStream());
			assertEquals("ba", SocketMessage.parseDelimitedFrom(socket.getInputStream()).getPayload().toStringUtf8());
			// Unregistering the service ends the session that had used it, which the client sees
			// as a close.
			server.unregister(service);
			assertClosedByServer(socket);
		}
	}

	@Test
	public void rawPassesBytesBothWaysAndReportsClose() throws Exception {
		start(SocketServerConfig.PROP_MODE, "RAW");
		TestRawService raw = new TestRawService();
		assertTrue(server.registerService(raw));
		Socket socket = connect();
		// In RAW mode the raw service receives the connection as soon as it is accepted, before
		// any bytes arrive.
		IRawTCPSocketConnection connection = raw.connections.poll(10, TimeUnit.SECONDS);
		assertTrue(connection.isOpen());

		socket.getOutputStream().write("hello".getBytes());
		// This first connection's session ID is 1.
		assertEquals("1:hello", raw.bytesRead.poll(10, TimeUnit.SECONDS));

		assertTrue(connection.sendBytes("world".getBytes()));
		byte[] received = new byte[5];
		// readFully waits for all five bytes even if they arrive in several parts.
		new java.io.DataInputStream(socket.getInputStream()).readFully(received);
		assertArrayEquals("world".getBytes(), received);

		socket.close();
		assertEquals("1", raw.closed.poll(10, TimeUnit.SECONDS));
		// Deactivated here rather than in stop so that isOpen can be checked afterwards; clearing
		// active keeps stop from deactivating again.
		server.deactivate();
		active = false;
		assertFalse(connection.isOpen());
	}

	@Test
	public void rawWithoutServiceClosesAtOnce() throws Exception {
		// RAW mode with no raw service registered.
		start(SocketServerConfig.PROP_MODE, "RAW");
		try (Socket socket = connect()) {
			assertClosedByServer(socket);
		}
	}

	@Test
	public void idleTimeoutClosesSilentClient() throws Exception {
		// A 200 ms idle timeout; the 5 s bound below shows the close came from it rather than from
		// the 10 s read timeout.
		start(SocketServerConfig.PROP_IDLE_TIMEOUT, "200");
		try (Socket socket = connect()) {
			long started = System.currentTimeMillis();
			assertClosedByServer(socket);
			assertTrue(System.currentTimeMillis() - started < 5000);
		}
	}

	@Test
	public void connectionOverMaxSessionsIsClosed() throws Exception {
		// With one session allowed, the second connection is closed while the first still gets
		// answers, so ok comes back as ko.
		start(SocketServerConfig.PROP_MAXSESSIONS, "1");
		server.registerService(new TestService(1));
		try (Socket first = connect(); Socket second = connect()) {
			assertClosedByServer(second);
			request(1, 1, "ok").writeDelimitedTo(first.getOutputStream());
			assertEquals("ko", SocketMessage.parseDelimitedFrom(first.getInputStream()).getPayload().toStringUtf8());
		}
	}

	@Test
	public void threadPoolExecutorAnswers() throws Exception {
		// With a three-thread setting configured, a request must still be answered.
		start(SocketServerConfig.PROP_MAXTHREADS, "3");
		server.registerService(new TestService(1));
		try (Socket socket = connect()) {
			request(1, 3, "pool").writeDelimitedTo(socket.getOutputStream());
			assertEquals("loop", SocketMessage.parseDelimitedFrom(socket.getInputStream()).getPayload().toStringUtf8());
		}
	}

	@Test
	public void invalidConfigurationNamesTheProperty() throws Exception {
		try {
			start(SocketServerConfig.PROP_MODE, "FOO");
			fail("mode FOO accepted");
		} catch (ConfigurationException ee) {
			// The exception names the offending key through getProperty.
			assertEquals(SocketServerConfig.PROP_MODE, ee.getProperty());
		}
		try {
			// The failed activate threw during validation, before any channel was opened, so the
			// same instance can be tried again.
			start(SocketServerConfig.PROP_PORT, "abc");
			fail("port abc accepted");
		} catch (ConfigurationException ee) {
			assertEquals(SocketServerConfig.PROP_PORT, ee.getProperty());
		}
	}

	@Test
	public void registerServiceRefusesTakenIdAndSecondRawService() throws Exception {
		// Registration needs no activation, because it touches only the service map and the raw
		// slot.
		assertTrue(server.registerService(new TestService(1)));
		assertFalse(server.registerService(new TestService(1)));
		assertTrue(server.registerService(new TestRawService()));
		assertFalse(server.registerService(new TestRawService()));
		assertFalse(server.registerService(null));
	}

	@Test
	public void deactivateClosesClientsAndFreesThePort() throws Exception {
		start();
		int port = server.getServerPort();
		try (Socket socket = connect()) {
			server.deactivate();
			active = false;
			assertClosedByServer(socket);
		}
		// Opening a listener on the old port succeeds only if deactivate released it.
		new ServerSocket(port).close();
	}
}
