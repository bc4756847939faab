/*
 * Runs a socket session as a state machine that moves exactly one step per call. call first turns
 * any pending close request into the CLOSE state, then iterate dispatches on the current state to
 * the matching do-method and stores its return as the new state. Subclasses supply every step
 * except EXIT, which by default returns EXIT, so a finished machine stays there. requestClose may
 * run on another thread and only sets a flag under closeLock. futureState holds the Future of the
 * most recently scheduled step.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public abstract class AbstractSessionStateMachine implements Callable<AbstractSessionStateMachine.State>{
	
	public enum State {INIT,IDLE_LISTEN,RECEIVE_PARSE,PASS2SERVICE,SEND2CLIENT,CLOSE,EXIT};
	
	protected State state;
	private Future<State> futureState;
	private boolean doCloseRequest = false;
	private final Object closeLock = new Object();
	protected String sessionId;
	
	public AbstractSessionStateMachine(String sessionId){
		this.sessionId = sessionId;
		this.state = State.INIT;
		this.futureState = new SequentialFuture(State.INIT);
	}
	
	public abstract State doInit();
	public abstract State doIdleListen();
	public abstract State doReceiveParse();
	public abstract State doPass2Service();
	public abstract State doSend2Client();
	public abstract State doClose();
	public State doExit(){
		return State.EXIT;
	}
	
	@Override
	public synchronized State call() {
		// if close has been requested that supersedes any pending
		// state changes
		synchronized(closeLock){
			// The flag is never cleared, so every later call starts again from CLOSE.
			if (doCloseRequest){
				setState(State.CLOSE);
			}
		}
		
		// advance the state machine to the next state
		return iterate();
	}	
	
	public void requestClose(){
		synchronized(closeLock){
			doCloseRequest = true;
		}
	}
	
	public Future<State> getFutureState() {
		return futureState;
	}	

	public void setFutureState(Future<State> futureState) {
		this.futureState = futureState;
	}
	
	public State getState() {
		return state;
	}
	
	public void setState(State state) {
		this.state = state;
	}
	
	@Override
	public String toString(){
		return "[SOCKET_WORKER " + sessionId + "]: " + state;
	}
	
	/**
	 * The do-method's result replaces state before it is returned, so the next call continues from
	 * there.
	 */
	public State iterate(){
		switch (state){
			case INIT:
				state = doInit();
				break;
			case IDLE_LISTEN:
				state = doIdleListen();
				break;
			case RECEIVE_PARSE:
				state = doReceiveParse();
				break;
			case PASS2SERVICE:
				state = doPass2Service();
				break;
			case SEND2CLIENT:
				state = doSend2Client();
				break;
			case CLOSE:
				state = doClose();
				break;
			case EXIT:
				state = doExit();
				break;				
			default:
				break;
		}
		return state;
	}
	
}
