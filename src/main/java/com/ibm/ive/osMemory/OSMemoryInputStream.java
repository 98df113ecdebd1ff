package com.ibm.ive.osMemory;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides a Java stream version of a section
 * of C memory, using (pointer,size) to describe the same memory. 
 * <p>
 * Please note that naked malloc addresses are untyped,
 * totally non-portable and inherently dangerous.
 * Be warned.
 * </p>
 */
class OSMemoryInputStream extends InputStream implements OSMemoryAccessor, com.ibm.oti.vm.OSMemoryAccessor {

	private OSMemory osMemory;

	private int offset;

	/**
	 * Zero until mark is called, so reset before any mark returns to the start.
	 */
	private int mark;

	/**
	 * Only available, read and skip check this flag; mark and reset still work after close.
	 */
	private boolean closed;

	/**
	 * Creates a new OSMemoryInputStream with the contents
	 * of the specified OSMemory object.
	 * Note: the contents of the OSMemory object are not copied
	 * by this method, but are shared with the new OSMemoryInputStream.
	 * If the original memory is mutated by writing or freeing,
	 * the new object will be changed also.  Be warned.
	 * 
	 */
	public OSMemoryInputStream(OSMemory osMemory) {
		super();
		this.osMemory = osMemory;
		this.offset = 0;
		this.closed = false;
	}

	/**
	 * Answer the number of bytes available for basic
	 * read operations without blocking.
	 * 
	 * @return number of available bytes
	 */
	public int available() throws IOException {
		if (this.closed) {
			throw new IOException("Already closed.");
		}
		// Returns 0 rather than a negative count when offset is at or past the end, as after the
		// memory is freed and its size drops to 0.
		if (this.offset >= this.osMemory.getSize()) {
			return 0;
		}
		return this.osMemory.getSize() - this.offset;
	}

	/**
	 * Close the stream.
	 */
	public void close() throws IOException {
		this.closed = true;
	}

	/**
	 * Return the OSMemory this stream reads from.
	 * 
	 * @return the <code>OSMemory</code> part
	 */
	public OSMemory getOSMemory() {
		return this.osMemory;
	}

	/**
	 * Return the C address of the memory.
	 * Do not use this method unless you know what you're doing,
	 * because it exposes memory to unsafe manipulation.
	 * One way to decrease the danger is to make use of constructs
	 * like <code>OSMemory.getOSMemory().getPointer()</code> to
	 * obtain the pointer.
	 * 
	 * @return the C address
	 */
	public long getPointer() {
		return this.osMemory.getPointer();
	}

	/**
	 * Describe the size of the memory.
	 * 
	 * @return the size of the memory in bytes
	 */
	public int getSize() {
		return this.osMemory.getSize();
	}

	/**
	 * Set the mark position in the stream.
	 * A subsequent reset() call will return the stream to this
	 * position.
	 * The limit value is ignored.
	 * 
	 * @param readlimit maximum limit of bytes that can be read
	 */
	public synchronized void mark(int readlimit) {
		this.mark = this.offset;
	}

	/**
	 * Indicate that this stream supports mark() and reset().
	 * 
	 * @return true
	 */
	public boolean markSupported() {
		return true;
	}

	/**
	 * Answer the next byte from the stream.
	 * 
	 * @return the byte, or -1 if no more bytes can be read
	 * @exception IOException
	 */
	public int read() throws IOException {
		if (this.closed) {
			throw new IOException("Already closed.");
		}
		if (this.offset >= this.osMemory.getSize()) {
			return -1;
		}
		// Masking maps bytes 0x80 to 0xFF onto 128 to 255, keeping -1 free to mean end of stream.
		return this.osMemory.getByte(this.offset++) & 0xff;
	}

	/**
	 * Read into the specified byte array, beginning at the specified
	 * offset, from the current position in the stream chunks of data
	 * with the specified length.
	 * 
	 * @param buffer the buffer to contain the data to read
	 * @param byteOffset the position in the buffer to receive the first byte
	 * @param byteCount the number of bytes to read
	 * @return the number of bytes read or -1 if no bytes can be read
	 * @exception IOException
	 * @exception ArrayIndexOutOfBoundsException if arguments are incorrect
	 */
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		if (this.closed) {
			throw new IOException("Already closed.");
		}
		// At end of data -1 is returned even for a byteCount of 0, and before the arguments are
		// checked.
		if (this.offset >= this.osMemory.getSize()) {
			return -1;
		}
		if (byteOffset < 0 || byteOffset > buffer.length || byteCount < 0
				|| byteCount > buffer.length - byteOffset) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// Reads at most what remains: size 10, offset 7 and byteCount 5 read 3 bytes.
		int lastIndex = OSMemory.min(byteCount, this.osMemory.getSize() - this.offset);
		byte[] newBuffer = this.osMemory.getBytes(this.offset, lastIndex);
		this.offset += lastIndex;
		System.arraycopy(newBuffer, 0, buffer, byteOffset, lastIndex);
		return lastIndex;
	}

	/**
	 * Reset this stream to the last mark (or to the beginning
	 * if it has never been marked).
	 */
	public synchronized void reset() {
		this.offset = this.mark;
	}

	/**
	 * Skip the specified number of bytes in the stream.
	 * 
	 * @param count the number of bytes to skip
	 * @return number of bytes actually skipped
	 * @exception IOException
	 */
	public long skip(long count) throws IOException {
		// Non-positive counts return 0 without checking closed.
		if (count <= 0L) {
			return 0L;
		}
		if (this.closed) {
			throw new IOException("Already closed.");
		}
		// The count is clamped before the int cast so large longs do not wrap negative, and to
		// available(), which is 0 after a free. Example: size 100, offset 90 and skip(50) skip 10.
		int lastIndex = OSMemory.min((int) Math.min(count, Integer.MAX_VALUE), available());
		this.offset += lastIndex;
		return lastIndex;
	}
}
