package com.ge.dspmicro.tcpsocketserver.impl;

import java.util.concurrent.Future;

public class SequentialSessionExecutor implements ISessionExecutor {

	@Override
	public void iterateSession(AbstractSessionStateMachine session) {
		// Runs one state step on the calling thread, so its result is ready at once.
		Future<AbstractSessionStateMachine.State> futureState = new SequentialFuture(session.call());
		session.setFutureState(futureState);
	}

	@Override
	public void close() {
	}

}
