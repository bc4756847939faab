/*
 * Wraps an already computed session state as a Future that is always done and never cancellable,
 * so SessionManager can treat inline steps like executor-run ones. Both get methods return the
 * stored state at once and ignore any timeout.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SequentialFuture implements Future<AbstractSessionStateMachine.State> {
	private AbstractSessionStateMachine.State currentState;
	
	public SequentialFuture(AbstractSessionStateMachine.State nextState) {
		currentState = nextState;
	}
	
	/**
	 * Replaces the state that later get calls return.
	 */
	public void setState(AbstractSessionStateMachine.State nextState) {
		currentState = nextState;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return true;
	}

	@Override
	public AbstractSessionStateMachine.State get() throws InterruptedException, ExecutionException {
		return currentState;
	}

	@Override
	public AbstractSessionStateMachine.State get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return currentState;
	}

}
