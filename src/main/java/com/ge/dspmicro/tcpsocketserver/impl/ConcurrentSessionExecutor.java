/*
 * Runs session steps on a fixed-size thread pool. Each iterateSession submits one call of the
 * session and stores the returned Future on it, so that step's resulting state can be read from
 * the session. close waits up to five seconds for queued steps, then interrupts any still running.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentSessionExecutor implements ISessionExecutor{
	private static final Logger _logger = LoggerFactory.getLogger(TCPSocketServerImpl.class);
	
	private ExecutorService pool;
	
	public ConcurrentSessionExecutor(int numThreads){
		pool = Executors.newFixedThreadPool(numThreads);
	}
	
	@Override
	public void iterateSession(AbstractSessionStateMachine session){
		session.setFutureState(pool.submit(session));
	}
	
	@Override
	public void close(){
		if (pool!=null) {
			boolean isShutdown = false;
			pool.shutdown ();
			    
			try {
				isShutdown = pool.awaitTermination (5, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {
				_logger.error(TCPSocketServerResources.getInstance().getString("ConcurrentSessionExecutor.close.error"),ie);
			}
			
			// isShutdown also stays false when the wait was interrupted, so shutdownNow runs then
			// too.
			if (!isShutdown) {
				pool.shutdownNow ();
			}	   
		}		
	}	
}
