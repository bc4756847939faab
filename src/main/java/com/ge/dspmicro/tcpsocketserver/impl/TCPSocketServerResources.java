/*
 * Loads the message bundle once into a shared instance and formats each entry with MessageFormat,
 * filling the numbered placeholders from the arguments in order.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The server's log messages, read from the TCPSocketServerMessages properties bundle.
 */
public class TCPSocketServerResources {
	private static final TCPSocketServerResources _instance = new TCPSocketServerResources();
	
	private final ResourceBundle bundle = ResourceBundle.getBundle("com.ge.dspmicro.tcpsocketserver.impl.TCPSocketServerMessages");
	
	public static TCPSocketServerResources getInstance() {
		return _instance;
	}
	
	public String getString(String key, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
