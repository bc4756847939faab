/*
 * Runs a session's next step at once on the calling thread and stores the result as an
 * already-completed future.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

public class SequentialSessionExecutor implements ISessionExecutor {

	@Override
	public void iterateSession(AbstractSessionStateMachine session) {
		session.setFutureState(new SequentialFuture(session.call()));
	}

	@Override
	public void close() {
	}

}
