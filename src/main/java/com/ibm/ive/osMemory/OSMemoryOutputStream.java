package com.ibm.ive.osMemory;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class provides a Java stream for writing a section
 * of C memory, from its start forward.
 * <p>
 * Please note that naked malloc addresses are untyped,
 * totally non-portable and inherently dangerous.
 * Be warned.
 * </p>
 */
class OSMemoryOutputStream extends OutputStream {

	/**
	 * The memory written, shared and not copied.
	 */
	private OSMemory osMemory;

	/**
	 * The offset of the next byte to write.
	 */
	private int offset;

	/**
	 * True once the stream is closed; every write then throws.
	 */
	private boolean closed;

	/**
	 * Creates a new OSMemoryOutputStream which writes into
	 * the specified OSMemory object.
	 * Note: the contents of the OSMemory object are not copied
	 * by this method, but are shared with the new OSMemoryOutputStream.
	 * 
	 * @param osMemory the memory to write
	 */
	public OSMemoryOutputStream(OSMemory osMemory) {
		super();
		this.osMemory = osMemory;
		// Every stream starts writing at the beginning of the memory.
		this.offset = 0;
		this.closed = false;
	}

	/**
	 * Close the stream.
	 */
	public void close() throws IOException {
		// Only marks the stream closed; the memory is not freed and stays with its owner.
		this.closed = true;
	}

	/**
	 * Write the low byte of the specified value at the current
	 * position in the stream.
	 * 
	 * @param oneByte the value whose low byte is written
	 * @exception IOException if the stream is closed or the memory is full
	 */
	public void write(int oneByte) throws IOException {
		// Checked before fullness, so a closed stream reports "Already closed." even when the
		// memory is also full.
		if (this.closed) {
			throw new IOException("Already closed.");
		}
		if (this.offset >= this.osMemory.getSize()) {
			throw new IOException("Memory full.");
		}
		// Only the low byte is kept, so 0x1f0 writes 0xf0. OutputStream's array writes arrive here
		// one byte at a time, so an array that overflows leaves the bytes before the end already
		// written.
		this.osMemory.putByte(this.offset++, (byte) oneByte);
	}
}
