/*
 * Runs one non-blocking TCP listener per factory configuration. Activate validates and commits the
 * properties, binds the port and starts a dedicated thread. While running, that thread drains
 * every pending accept into the SessionManager and then has it step all sessions. Services
 * register by ID in a map, and at most one raw service sits in an atomic slot. Deactivate must
 * stop and join the thread before it closes the sessions and the listener.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.tcpsocketserver.api.IRawTCPSocketService;
import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketHandler;
import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketServer;
import com.ge.dspmicro.tcpsocketserver.api.ITCPSocketService;
import com.ge.dspmicro.tcpsocketserver.impl.SocketServerConfig.Mode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One TCP socket server per factory configuration. A server thread accepts connections into the
 * SessionManager and steps its sessions until the component is deactivated.
 */
@Component(configurationPid = SocketServerConfig.FACTORY_PID, configurationPolicy = ConfigurationPolicy.REQUIRE, immediate = true, service = ITCPSocketServer.class)
public class TCPSocketServerImpl implements ITCPSocketServer {
	private static final Logger _logger = LoggerFactory.getLogger(TCPSocketServerImpl.class);
	private static TCPSocketServerResources _resources = TCPSocketServerResources.getInstance();
	
	/**
	 * Metatype description of the factory configuration. Each attribute id is a SocketServerConfig
	 * property key, and its default applies when the property is absent.
	 */
	@Meta.OCD(id = SocketServerConfig.FACTORY_PID, name = "TCP Socket Server", factory = true)
	public interface Configuration {
		@Meta.AD(id = SocketServerConfig.PROP_MODE, deflt = "PROTOBUF", required = false)
		Mode mode();
		
		@Meta.AD(id = SocketServerConfig.PROP_PORT, deflt = "" + SocketServerConfig.DEFAULT_PORT, required = false)
		int port();
		
		@Meta.AD(id = SocketServerConfig.PROP_MAXSESSIONS, deflt = "" + SocketServerConfig.DEFAULT_MAXSESSIONS, required = false)
		int maxSessions();
		
		@Meta.AD(id = SocketServerConfig.PROP_MAXMSGBYTES, deflt = "" + SocketServerConfig.DEFAULT_MAXMSGBYTES, required = false)
		int maxMsgBytes();
		
		@Meta.AD(id = SocketServerConfig.PROP_IDLE_SLEEPMS, deflt = "" + SocketServerConfig.DEFAULT_IDLE_SLEEPMS, required = false)
		long idleSleepInMilliseconds();
		
		@Meta.AD(id = SocketServerConfig.PROP_IDLE_TIMEOUT, deflt = "" + SocketServerConfig.DEFAULT_IDLE_TIMEOUT, required = false)
		long idleTimeoutInMilliseconds();
	}
	
	private final SocketServerConfig config = new SocketServerConfig();
	/**
	 * Keyed by service ID; putIfAbsent keeps each ID held by one service at a time.
	 */
	private final Map<Integer, ITCPSocketService> services = new ConcurrentHashMap<Integer, ITCPSocketService>();
	/**
	 * Holds at most one raw service; compareAndSet stops a second registration from replacing the
	 * first.
	 */
	private final AtomicReference<IRawTCPSocketService> rawService = new AtomicReference<IRawTCPSocketService>();
	private SessionManager sessionManager;
	private ServerSocketChannel serverChannel;
	private int serverPort;
	private Thread serverThread;
	/**
	 * Volatile so the server thread sees the false written by deactivate and leaves its loop.
	 */
	private volatile boolean running;
	
	@Activate
	public void activate(Map<String, ?> properties) throws ConfigurationException, IOException {
		Hashtable<String, Object> props = new Hashtable<String, Object>(properties);
		config.validateProps(props);
		config.commitProps(props);
		
		serverChannel = ServerSocketChannel.open();
		serverChannel.bind(new InetSocketAddress(config.getPort()));
		// In non-blocking mode accept returns null when no client waits, so serve moves on to
		// stepping sessions instead of stalling.
		serverChannel.configureBlocking(false);
		// Read back from the socket because a configured port of 0 binds an ephemeral port;
		// getServerPort reports the real one.
		serverPort = serverChannel.socket().getLocalPort();
		sessionManager = new SessionManager(config);
		
		running = true;
		serverThread = new Thread(this::serve, "TCPSocketServer-" + serverPort);
		serverThread.start();
		_logger.info(_resources.getString("TCPSocketServerImpl.start.info", serverPort, config.getMode()));
	}
	
	private void serve() {
		while (running) {
			try {
				SocketChannel socketChannel;
				// Drains every waiting connection in one pass, stopping when accept yields null.
				while ((socketChannel = serverChannel.accept()) != null) {
					sessionManager.createManagedSession(this, socketChannel);
				}
			} catch (IOException ee) {
				// An accept failure is only logged, and the loop goes on, so existing sessions are
				// still stepped on this pass.
				_logger.error(_resources.getString("TCPSocketServerImpl.accept.error", serverPort), ee);
			}
			// Runs after the accept drain on each pass, so sessions accepted just now are stepped
			// in the same pass.
			sessionManager.iterateAll();
		}
	}
	
	@Deactivate
	public void deactivate() throws IOException, InterruptedException {
		// Clearing the flag and joining first means serve has finished its last pass before the
		// sessions and channel close under it.
		running = false;
		serverThread.join();
		sessionManager.close();
		serverChannel.close();
	}
	
	@Override
	public boolean registerService(ITCPSocketHandler handler) {
		if (handler instanceof ITCPSocketService) {
			ITCPSocketService service = (ITCPSocketService) handler;
			// putIfAbsent checks and inserts in one step. Re-registering the same instance returns
			// true, while a different service with a taken ID returns false; for example, a second
			// TestService(1) is refused.
			ITCPSocketService held = services.putIfAbsent(service.getServiceID(), service);
			return held == null || held == service;
		}
		if (handler instanceof IRawTCPSocketService) {
			IRawTCPSocketService service = (IRawTCPSocketService) handler;
			// Fills an empty slot, or else succeeds only if this same instance already holds it.
			return rawService.compareAndSet(null, service) || rawService.get() == service;
		}
		// A null handler ends here, since instanceof is false for null.
		return false;
	}
	
	@Override
	public void unregister(ITCPSocketHandler handler) {
		if (handler instanceof ITCPSocketService) {
			// The two-argument remove drops the entry only while it still maps to this handler, so
			// a service that lost the ID to another cannot evict the holder.
			services.remove(((ITCPSocketService) handler).getServiceID(), handler);
		}
		if (handler instanceof IRawTCPSocketService) {
			rawService.compareAndSet((IRawTCPSocketService) handler, null);
		}
	}
	
	public ITCPSocketService getServiceByID(int serviceId) {
		return services.get(serviceId);
	}
	
	public IRawTCPSocketService getRawSocketService() {
		return rawService.get();
	}
	
	public long getIdleTimeoutMs() {
		return config.getIdleTimeoutMs();
	}
	
	@Override
	public int getServerPort() {
		return serverPort;
	}
}
