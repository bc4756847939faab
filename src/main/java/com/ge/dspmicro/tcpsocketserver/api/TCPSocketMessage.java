package com.ge.dspmicro.tcpsocketserver.api;

/**
 * A message exchanged between a TCP socket client and an {@link ITCPSocketService}.
 * It carries the same fields as the protobuf SocketMessage sent on the wire.
 *
 */
@Deprecated
public class TCPSocketMessage
{
	private int serviceID;
	private int commandCode;
	private int messageID;
	private String extProgramName = "";
	private byte[] payload = new byte[0];

	public int getServiceID() {
		return serviceID;
	}

	public void setServiceID(int serviceID) {
		this.serviceID = serviceID;
	}

	public int getCommandCode() {
		return commandCode;
	}

	public void setCommandCode(int commandCode) {
		this.commandCode = commandCode;
	}

	public int getMessageID() {
		return messageID;
	}

	public void setMessageID(int messageID) {
		this.messageID = messageID;
	}

	public String getExtProgramName() {
		return extProgramName;
	}

	public void setExtProgramName(String extProgramName) {
		this.extProgramName = extProgramName;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}
}
