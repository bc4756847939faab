/*
 * Keeps the list of live sessions and advances each by one state step per iterateAll pass. Steps
 * run on a concurrent executor when more than one thread is configured and inline otherwise.
 * createManagedSession admits connections up to the session limit and starts their first step at
 * once. Sessions reporting EXIT are removed after each pass, and a pass sleeps when no session was
 * busy. close asks every session to close, runs a bounded number of passes, then drops any that
 * remain.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionManager {
	private static final Logger _logger = LoggerFactory.getLogger(SessionManager.class);
	
	private SocketServerConfig config;
	private List<AbstractSessionStateMachine> sessionList;
	private List<AbstractSessionStateMachine> sessionKillList;
	private ISessionExecutor executor;
	/**
	 * Source of session ids, starting at 1 and never reused while this manager lives.
	 */
	private int sessionIndex = 1;
	
	public SessionManager(SocketServerConfig config) {
		this(
			config,
			new ArrayList<AbstractSessionStateMachine>(config.getMaxSessions())
		);
	}
	
	public SessionManager(SocketServerConfig config, ArrayList<AbstractSessionStateMachine> sessionList) {
		this.config = config;
		this.sessionList = sessionList;
		sessionKillList = new ArrayList<AbstractSessionStateMachine>();

		int maxThreads = config.getMaxThreads();
		// Example: a maxThreads of 4 builds the concurrent executor with 3; a value of 1 or less
		// runs every step on the calling thread.
		if (maxThreads > 1) {
			// Concurrent execution
			executor = new ConcurrentSessionExecutor(maxThreads - 1);
		} else {
			// Sequential execution
			executor = new SequentialSessionExecutor();
		}		
	}
	
	public void iterateAll() {
		boolean isIdle = true;
		Iterator<AbstractSessionStateMachine> sessionIterator = sessionList.iterator();
		AbstractSessionStateMachine currentSession;
		while (sessionIterator.hasNext()) {
			currentSession = sessionIterator.next();
			Future<AbstractSessionStateMachine.State> currentFuture = currentSession.getFutureState();
			
			// iterate only if the previous iteration is done
			if ( (currentFuture != null) && currentFuture.isDone() ) {
				// check for exit condition
				try {
					AbstractSessionStateMachine.State currentState = currentFuture.get();
					if (currentState == AbstractSessionStateMachine.State.EXIT) {
							// Removal waits until after the loop because removing from sessionList
							// during iteration would make the iterator throw
							// ConcurrentModificationException.
							sessionKillList.add(currentSession);
							continue;
					} else if (currentState != null && currentState != AbstractSessionStateMachine.State.IDLE_LISTEN) {
							isIdle = false;
					}
				} catch (InterruptedException ee) {
					_logger.error(TCPSocketServerResources.getInstance().getString("SessionManager.iterateAll.error"), ee);
				} catch (ExecutionException ee) {
					_logger.error(TCPSocketServerResources.getInstance().getString("SessionManager.iterateAll.error"), ee);
				}

				// Also reached after a failed get, so that exception is only logged and the
				// session is still stepped.
				executor.iterateSession(currentSession);
			}
		}
		
		// remove sessions from killed list after all iterations
		if (!sessionKillList.isEmpty()) {
			for (AbstractSessionStateMachine killMachine : sessionKillList) {
				int killIndex = sessionList.indexOf(killMachine);
				if (killIndex != -1) {
					sessionList.remove(killIndex);
				}
			}
			sessionKillList.clear();
		}	
		
		// sleep for idle period when all sessions are idle
		if (isIdle) {
			try {
				Thread.sleep(config.getIdleSleepMs());
			} catch (InterruptedException ee) {
				_logger.error(TCPSocketServerResources.getInstance().getString("SessionManager.iterateAll.error"), ee);
			}
		}
	}
	
	public void createManagedSession(TCPSocketServerImpl server, SocketChannel socketChannel) {
		int maxSessions = config.getMaxSessions();
		
		if (_logger.isDebugEnabled()) {
			_logger.debug("createManagedSession: current number of sessions:"+sessionList.size());
		}		
		
		// Example: with a limit of 10 and 10 live sessions, the new channel is closed and no
		// session is made.
		if (maxSessions <= sessionList.size()) {
			_logger.error(TCPSocketServerResources.getInstance().getString("SessionManager.maxSessionsExceeded.error", maxSessions));			
			try {
				socketChannel.close();
			} catch (IOException ee) {
				if (_logger.isDebugEnabled()) {
				  _logger.debug("Closing socket channel." ,ee);
				}
			}
			return;
		}
		
		// create the session at the appropriate server implementation
		AbstractSessionStateMachine newSession;
		// The mode picks the session type; each type gets the next id and a receive buffer of
		// maxMsgBytes.
		switch (config.getMode()) {
		case PROTOBUF:
			newSession = new ProtobufSession(server, Integer.toString(sessionIndex++), socketChannel, config.getMaxMsgBytes());
			break;
		case RAW:
			newSession = new RawSession(server, Integer.toString(sessionIndex++), socketChannel, config.getMaxMsgBytes());
			break;
		default:
			if (_logger.isDebugEnabled()) {
				_logger.debug("Unable to open new session depending on config mode.");
			}	
			return;
		}
		sessionList.add(newSession);
		// The first step starts now instead of waiting for the next iterateAll pass.
		executor.iterateSession(newSession);
	}
	
	public void closeAllSessions() {
		Iterator<AbstractSessionStateMachine> sessionIterator = sessionList.iterator();
		
		if (sessionList.size() != 0) {
			AbstractSessionStateMachine session;
			while (sessionIterator.hasNext()) {
				session = sessionIterator.next();
				// Each session gets a close request and one step. Up to five iterateAll passes
				// then let sessions reach EXIT and be removed, and the loop ends early once the
				// list is empty.
				session.requestClose();
				executor.iterateSession(session);
			}
			
			// Attempt to close out all sessions
			for (int ii = 0; (ii < 5 && sessionList.size() != 0); ii++) {
				iterateAll();
			}		
	
			// Force session cleanup if needed
			if (sessionList.size() != 0) {
				_logger.error(TCPSocketServerResources.getInstance().getString("SessionManager.closeSessions.error"));
				sessionList.clear();
			}
		}
	}
	
	public void close() {
		// Sessions close first so that the executor is still available for their final steps.
		closeAllSessions();
		executor.close();
	}

}
