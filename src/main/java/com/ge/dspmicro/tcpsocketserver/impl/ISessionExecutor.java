/*
 * Schedules one state-machine step of a session per iterateSession call and releases the executor
 * on close.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

public interface ISessionExecutor {
	public void iterateSession(AbstractSessionStateMachine session);
	public void close();
}
