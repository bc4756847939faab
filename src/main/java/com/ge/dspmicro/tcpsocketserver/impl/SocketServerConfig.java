/*
 * Holds the socket server's settings, starting from defaults and replaced together by commitProps
 * from a configuration dictionary. validateProps checks a dictionary first and rejects an unknown
 * mode name. commitProps then copies the typed values, reading maxThreads directly from the
 * dictionary with a fallback of 1. Every getter shares the object's lock with commitProps, so
 * readers on other threads see committed values.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

import aQute.bnd.annotation.metatype.Configurable;

import com.ge.dspmicro.security.metatype.MetaConfigurable;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketServerConfig {
	private static final Logger _logger = LoggerFactory.getLogger(SocketServerConfig.class);
	private static TCPSocketServerResources _resources = TCPSocketServerResources.getInstance();
	
	private static final String EMPTY = "";
	
	public static final String FACTORY_PID = "com.ge.dspmicro.tcpsocketserver";
	
	public static final String PROP_MODE = "com.ge.dspmicro.tcpsocketserver.mode";
	public static final String PROP_PORT = "com.ge.dspmicro.tcpsocketserver.port";
	public static final String PROP_MAXSESSIONS = "com.ge.dspmicro.tcpsocketserver.max_sessions";
	public static final String PROP_MAXTHREADS = "com.ge.dspmicro.tcpsocketserver.max_threads";
	public static final String PROP_MAXMSGBYTES = "com.ge.dspmicro.tcpsocketserver.max_msg_bytes";
	public static final String PROP_IDLE_SLEEPMS = "com.ge.dspmicro.tcpsocketserver.idle_sleep_ms";
	public static final String PROP_IDLE_TIMEOUT = "com.ge.dspmicro.tcpsocketserver.idle_timeout";
	
	public static enum Mode {
		PROTOBUF,
		RAW
	}
	
	public static final Mode DEFAULT_MODE = Mode.PROTOBUF;
	public static final int DEFAULT_PORT = 3775;
	public static final int DEFAULT_MAXSESSIONS = 10;
	public static final int DEFAULT_MAXTHREADS = 1;
	public static final int DEFAULT_MAXMSGBYTES = 4096;
	/**
	 * Milliseconds SessionManager sleeps after a pass in which no session was busy.
	 */
	public static final long DEFAULT_IDLE_SLEEPMS = 10;
	public static final long DEFAULT_IDLE_TIMEOUT = 10 * 60 * 1000;	// 10 minutes (in ms)
	
	private Mode mode;
	private int port;
	private int maxSessions;
	private int maxThreads;
	private int maxMsgBytes;
	private long idleSleepMs;
	private long idleTimeoutMs;

	public SocketServerConfig() {
		initProps();
	}
	
	private void initProps() {
		mode = DEFAULT_MODE;
		port = DEFAULT_PORT;
		maxSessions = DEFAULT_MAXSESSIONS;
		maxThreads = DEFAULT_MAXTHREADS;
		maxMsgBytes = DEFAULT_MAXMSGBYTES;
		idleSleepMs = DEFAULT_IDLE_SLEEPMS;
		idleTimeoutMs = DEFAULT_IDLE_TIMEOUT;
	}
	
	/**
	 * Matches without regard to case, so "raw" yields RAW; null means no constant matched.
	 */
	private Mode getModeFromString(String modeString) {
		for (Mode m : Mode.values()) {
			if (m.name().equalsIgnoreCase(modeString)) {
				return m;
			}
		}
		return null;
	}
	
	private String getModeListString() {
		StringBuilder sb = new StringBuilder();
		for (Mode m : Mode.values()) {
			sb.append(m.name()).append(',');
		}
		// Drops the trailing comma, so the two modes give "PROTOBUF,RAW" in the error message.
		sb.setLength(sb.length()-1);
		return sb.toString();
	}
	
	public void validateProps(Dictionary props) throws ConfigurationException {
		// An absent or empty mode skips the name check; concatenating with "" turns any value type
		// into its string form.
		if (props.get(PROP_MODE) != null && ("" + props.get(PROP_MODE)).length() > 0) {
			String newModeString = "" + props.get(PROP_MODE);
			Mode newMode = getModeFromString(newModeString);
			if (newMode == null) {
				String emsg = _resources.getString("SocketServerConfig.mode.error",getModeListString());
				_logger.error(emsg);
				throw new ConfigurationException(PROP_MODE, emsg);
			}					
		} 		
		
		// verify mandatory properties, etc.
		MetaConfigurable.createConfigurable(TCPSocketServerImpl.Configuration.class, props, true);
	}
	
	public synchronized void commitProps(Dictionary props){
		// Every value except maxThreads comes from the typed view of the dictionary. All fields
		// are assigned under the lock, so no getter runs partway through a commit.
		TCPSocketServerImpl.Configuration config = Configurable.createConfigurable(TCPSocketServerImpl.Configuration.class, props);  	

		mode = config.mode();
		port = config.port();
		maxSessions = config.maxSessions();
		maxMsgBytes = config.maxMsgBytes();
		idleSleepMs = config.idleSleepInMilliseconds();
		idleTimeoutMs = config.idleTimeoutInMilliseconds();
	   
		// maxThreads is a non-public property, defaults to "1" if not explicitly set
	   if (props.get(PROP_MAXTHREADS) != null && ("" + props.get(PROP_MAXTHREADS)).length() > 0) {
	      // A non-numeric value makes Integer.parseInt throw NumberFormatException, after the
	      // fields above have already been updated.
	      maxThreads = Integer.parseInt("" + props.get(PROP_MAXTHREADS));
	   } else {
	      maxThreads = DEFAULT_MAXTHREADS;
	   }
	}
	
	public synchronized Mode getMode() {
		return mode;
	}
	
	public synchronized int getPort() {
		return port;
	}
	
	public synchronized int getMaxSessions() {
		return maxSessions;
	}
	
	public synchronized int getMaxThreads() {
		return maxThreads;
	}
	
	public synchronized int getMaxMsgBytes() {
		return maxMsgBytes;
	}
	
	public synchronized long getIdleSleepMs() {
		return idleSleepMs;
	}
	
	/**
	 * A negative value disables RawSession's idle timeout check.
	 */
	public synchronized long getIdleTimeoutMs() {
		return idleTimeoutMs;
	}
	
}
