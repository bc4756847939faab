/*
 * Adapts a ByteBuffer as an InputStream, moving the buffer's position forward as bytes are
 * consumed.
 */
package com.ge.dspmicro.tcpsocketserver.impl;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the wrapped buffer from its position to its limit; -1 once nothing remains.
 */
public class ByteBufferInputStream extends InputStream {
	private final ByteBuffer buffer;
	
	public ByteBufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}
	
	@Override
	public int read() {
		if (!buffer.hasRemaining()) {
			return -1;
		}
		// The mask yields 0..255, so a 0xFF byte returns 255 rather than -1, which would read as
		// end of stream.
		return buffer.get() & 0xFF;
	}
	
	@Override
	public int read(byte[] bytes, int offset, int length) {
		if (length == 0) {
			return 0;
		}
		if (!buffer.hasRemaining()) {
			return -1;
		}
		int count = Math.min(length, buffer.remaining());
		buffer.get(bytes, offset, count);
		return count;
	}
}
