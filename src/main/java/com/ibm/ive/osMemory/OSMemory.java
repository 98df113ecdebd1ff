package com.ibm.ive.osMemory;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Create and access C-like malloc'd addresses.
 * <p>
 * Please note that naked malloc addresses are untyped,
 * totally non-portable and inherently dangerous.
 * Be warned.
 * </p>
 */
public class OSMemory implements OSMemoryAccessor, com.ibm.oti.vm.OSMemoryAccessor {

	/**
	 * The pointer to the C memory.
	 * The value zero is reserved for uninitialized and freed objects.
	 */
	private long pointer;

	/**
	 * The size of the C memory.
	 */
	private int size;

	/**
	 * True if this object did the malloc.
	 */
	private boolean allocated;

	/**
	 * True means include log information in native messages.
	 */
	private static boolean logging;

	/**
	 * The name of the file where to log native messages.
	 * Used only if <code>logging</code> is true. 
	 */
	private static String logFileName;

	/*
	 * Load the native library, set the logging flag and the log file
	 * name, and do a sanity check to ensure agreement of int sizes
	 * between the library and Java code.
	 */
	static {
		// Library loading runs inside doPrivileged so that, under a security manager, it is
		// checked against this class's permissions rather than those of whichever caller triggered
		// class initialization.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// With the version property unset this loads "iveosm15"; System.loadLibrary maps
				// that name to the platform's library file naming.
				System.loadLibrary("iveosm" + System.getProperty("com.ibm.oti.vm.library.version", "15"));
				return null;
			}
		});
		// Must come after the library load, since the logging setters call native methods.
		setDefaultLogging();
		// A LinkageError thrown here propagates out of the static initializer, so the class fails
		// to initialize and cannot be used at all.
		if (4 != intSize()) {
			throw new LinkageError("Native library and Java code use different int sizes");
		}
	}

	/**
	 * Creates a new OSMemory object.
	 */
	private OSMemory() {
		super();
	}

	/**
	 * Creates a new OSMemory object containing a copy
	 * of the contents of the specified byte array.
	 * Obviously, this method should be used carefully,
	 * but for automatic storage allocation it can be useful.
	 * 
	 * @param bytes the contents of the new object
	 */
	public OSMemory(byte[] bytes) {
		super();
		if (null == bytes) {
			throw new IllegalArgumentException();
		}
		if (bytes.length == 0) {
			throw new IllegalArgumentException();
		}
		this.pointer = nativeMalloc(bytes.length);
		if (0L == this.pointer) {
			throw new OutOfMemoryError("Unable to allocate " + bytes.length + " bytes.");
		}
		// size and allocated are set before putBytes below, because putBytes checks isNull and
		// bounds against size.
		this.size = bytes.length;
		this.allocated = true;
		putBytes(bytes);
	}

	/**
	 * Allocate the specified number of bytes of memory.
	 * 
	 * @param size the number of bytes to allocate
	 */
	public OSMemory(int size) {
		super();
		if (size < 0) {
			throw new IllegalArgumentException();
		}
		// Zero passes the check above, unlike in the byte-array constructor; it only succeeds if
		// nativeMalloc returns a nonzero address.
		this.pointer = nativeMalloc(size);
		if (0L == this.pointer) {
			throw new OutOfMemoryError("Unable to allocate " + size + " bytes.");
		}
		this.size = size;
		this.allocated = true;
	}

	/**
	 * Create a new instance which describes an existing section of C memory.
	 * Do not use this method unless you know what you're doing, since
	 * it allows unsafe manipulation of C memory.
	 * 
	 * @param pointer the starting address of the memory to describe 
	 * @param size the number of bytes of the memory to describe
	 */
	public OSMemory(long pointer, int size) {
		super();
		if (size < 0) {
			throw new IllegalArgumentException();
		}
		// This object describes the memory but does not own it: allocated is false, so free and
		// finalization never release it. A pointer of 0 gives an object on which every accessor
		// throws.
		this.pointer = pointer;
		this.size = size;
		this.allocated = false;
	}

	/**
	 * Given an existing OSMemory, create a new OSMemory which describes
	 * a portion of it.  Do not use this method unless you know what
	 * you're doing, since it allows unsafe manipulation of C memory.  For
	 * example, once an OSMemory is freed, all further use is undefined.
	 * 
	 * @param original the the starting address of the memory to describe 
	 * @param offset the offset from the starting address
	 * @param size the number of bytes of the memory to describe
	 */
	public OSMemory(OSMemory original, int offset, int size) {
		super();
		if (original.isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		if (size < 0) {
			throw new IllegalArgumentException();
		}
		// Written as a subtraction so no int sum can overflow; an offset past the end makes the
		// right side negative and is rejected. Example: original size 16 and offset 12 allow size
		// 0 to 4.
		if (size > original.size - offset) {
			throw new IllegalArgumentException();
		}
		// The address is copied, so freeing the original later zeroes only the original's pointer,
		// not this one's.
		this.pointer = original.pointer + offset;
		this.size = size;
		this.allocated = false;
	}

	/**
	 * If this object did the malloc, free it.
	 * Otherwise (e.g. this was a subset of another OSMemory object),
	 * do nothing.
	 */
	protected void finalize() {
		// Does nothing for views and for objects already freed, since free returns early in both
		// cases.
		free();
	}

	/**
	 * Force the free from the C heap.
	 * The C size of the memory is set to zero.
	 * Do not use this method unless you're really sure that this object
	 * is no longer needed (and never will be).
	 * You can manufacture a new object later and it might reuse
	 * the newly freed memory.
	 */
	public synchronized void free() {
		if (!this.allocated) {
			return ;
		}
		if (isNull()) {
			return ;
		}
		// allocated is cleared before the native call, so a repeated free, including the one from
		// finalize, returns early instead of freeing twice.
		this.allocated = false;
		nativeFree(this.pointer);
		// A zero pointer makes isNull true, so every accessor throws IllegalArgumentException from
		// here on.
		this.pointer = 0L;
		this.size = 0;
	}

	/**
	 * Get the byte at the specified offset.
	 * 
	 * @param offset
	 * @return value
	 */
	public byte getByte(int offset) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		// For size 0 the bound is -1, so every offset is rejected.
		if (offset > size - 1) {
			throw new IllegalArgumentException();
		}
		return nativeGetByte(pointer, offset);
	}

	/**
	 * Return the entire contents of the memory as an array of bytes.
	 * 
	 * @return a copy of the contents
	 */
	public byte[] getBytes() {
		return getBytes(0, size);
	}

	/**
	 * Return the contents of the memory, beginning at the specified offset
	 * from the start, and continuing for the specified length,
	 * as an array of bytes.
	 * 
	 * @param offset
	 * @param length 
	 * @return a copy of the contents
	 */
	public byte[] getBytes(int offset, int length) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		if (length < 0) {
			throw new IllegalArgumentException();
		}
		// The subtraction form avoids overflow of offset + length, and an offset beyond size makes
		// the bound negative. Example: size 10 and offset 8 allow length 0 to 2.
		if (length > size - offset) {
			throw new IllegalArgumentException();
		}
		byte[] bytesCopy = new byte[length];
		// The result is a new Java array, so later writes to the C memory do not change it.
		nativeMemcpy0(bytesCopy, pointer + offset, length);
		return bytesCopy;
	}

	/**
	 * Return an InputStream to read the contents of this object.
	 * Obviously, careful use of this method can make memory
	 * management easier.
	 * 
	 * @return an InputStream
	 */
	public InputStream getInputStream() {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		// The stream shares this object's memory and sees later writes or a free.
		return new OSMemoryInputStream(this);
	}

	/**
	 * Get the integer at the specified offset.
	 * 
	 * @param offset
	 * @return value
	 */
	public int getInt(int offset) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		// The whole 4-byte value must fit: size 10 accepts offsets 0 to 6, and a size under 4
		// rejects every offset.
		if (offset > size - 4) {
			throw new IllegalArgumentException();
		}
		return nativeGetInt(pointer, offset);
	}

	/**
	 * Get the integer at the specified offset as big-endian
	 * (that is, with the most significant byte first).
	 * Note: this and the getInt method return the same value
	 * on a big-endian machine.
	 * 
	 * @param offset
	 * @return value
	 */
	public int getIntBE(int offset) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		if (offset > size - 4) {
			throw new IllegalArgumentException();
		}
		return nativeGetIntBE(pointer, offset);
	}

	/**
	 * Return whichever integer value is smaller.
	 * 
	 * @param i1
	 * @param i2
	 * @return the minimum of the two
	 */
	static int min(int i1, int i2) {
		// Package-level helpers used by OSMemoryInputStream and OSMemoryZipFile.
		if (i1 < i2) {
			return i1;
		} else {
			return i2;
		}
	}

	/**
	 * Return whichever integer value is larger.
	 * 
	 * @param i1
	 * @param i2
	 * @return the maximum of the two
	 */
	static int max(int i1, int i2) {
		if (i1 > i2) {
			return i1;
		} else {
			return i2;
		}
	}

	/**
	 * Get the file name where VM messages will be logged (assuming that
	 * logging is turned on).
	 * 
	 * @return the log file name
	 */
	public static String getLogFileName() {
		return logFileName;
	}

	/**
	 * Get the flag indicating if native messages are logged.
	 * 
	 * @return a flag which is true if log information is to be included
	 * in native messages.
	 */
	public static boolean getLogging() {
		return logging;
	}

	/**
	 * Get the long at the specified offset.
	 * 
	 * @param offset
	 * @return value
	 */
	public long getLong(int offset) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		// The whole 8-byte value must fit: size 10 accepts offsets 0 to 2.
		if (offset > size - 8) {
			throw new IllegalArgumentException();
		}
		return nativeGetLong(pointer, offset);
	}

	/**
	 * Get the long at the specified offset as big-endian
	 * (that is, with the most significant byte first).
	 * Note: this and the getLong method return the same value
	 * on a big-endian machine.
	 * 
	 * @param offset
	 * @return value
	 */
	public long getLongBE(int offset) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		if (offset > size - 8) {
			throw new IllegalArgumentException();
		}
		return nativeGetLongBE(pointer, offset);
	}

	/**
	 * Return an OutputStream to write to this object.
	 * 
	 * @return an OutputStream
	 */
	public OutputStream getOutputStream() {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		return new OSMemoryOutputStream(this);
	}

	/**
	 * Return the OSMemory part of this object.
	 * 
	 * @return the <code>OSMemory</code> part
	 */
	public OSMemory getOSMemory() {
		return this;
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
		// Returns 0 after free, and for objects built with a zero pointer.
		return this.pointer;
	}

	/**
	 * Get the short at the specified offset.
	 * 
	 * @param offset
	 * @return value
	 */
	public short getShort(int offset) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		// The whole 2-byte value must fit: size 10 accepts offsets 0 to 8.
		if (offset > size - 2) {
			throw new IllegalArgumentException();
		}
		return nativeGetShort(pointer, offset);
	}

	/**
	 * Get the short at the specified offset as big-endian
	 * (that is, with the most significant byte first).
	 * Note: this and the getShort method return the same value
	 * on a big-endian machine.
	 * 
	 * @param offset
	 * @return value
	 */
	public short getShortBE(int offset) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		if (offset > size - 2) {
			throw new IllegalArgumentException();
		}
		return nativeGetShortBE(pointer, offset);
	}

	/**
	 * Describe the size of the memory.
	 * 
	 * @return the size of the memory in bytes
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Return a boolean value indicating if this VM and machine is big-endian.
	 * 
	 * @return a flag which is true if big-endian
	 */
	public static native boolean isBigEndian();

	/**
	 * Return a boolean value indicating if this VM has logging capability
	 * (log parameters have been incorporated into the VM, for example).
	 * 
	 * @return a flag which is true if logging capability is available
	 */
	public static native boolean isLoggingAvailable();

	/**
	 * Determine if the OSMemory points to a valid address.
	 * Returns true if the address is invalid.
	 * Please note that invalid C addresses are untyped, totally
	 * non-portable and inherently dangerous.  Be warned.
	 * 
	 * @return true if the address contains <code>0</code>
	 */
	public boolean isNull() {
		if (pointer == 0L) {
			return true;
		}
		return false;
	}

	/*
	 * NATIVE METHODS.
	 */

	/**
	 * Return the size of an integer in bytes, as seen by the native library.
	 * 
	 * @return the native int size in bytes
	 */
	public static native int intSize();

	/**
	 * Malloc the specified number of bytes of memory.
	 * 
	 * @param size the number of bytes to allocate
	 */
	private static native long nativeMalloc(int size);

	/**
	 * Set the name of the file where VM messages will be logged,
	 * assuming that logging=true.
	 * 
	 * @param theLogFileName
	 */
	private static native void nativeSetLogFileName(String theLogFileName);

	/**
	 * Set the logging flag.
	 * If set to true the native library will include OSMemory()
	 * constructor and destructor pointer information in messages.
	 * 
	 * @param theLogging a value of true turns logging on
	 */
	private static native void nativeSetLogging(boolean theLogging);

	/*
	 * PRIVATE NATIVE METHODS BACKING THE PUBLIC ACCESSORS.
	 */

	private native void nativeFree(long thePointer);
	/**
	 * Every call to these from this class passes an address and offset already checked against
	 * size by the public wrappers.
	 */
	private native byte nativeGetByte(long pointer, int offset);
	private native void nativeMemcpy0(byte[] dst, long src, int length);
	private native void nativeMemcpy1(long dst, byte[] src, int length);
	private native void nativePutByte(long pointer, int offset, byte value);
	private native int nativeGetInt(long pointer, int offset);
	private native void nativePutInt(long pointer, int offset, int value);
	private native int nativeGetIntBE(long pointer, int offset);
	private native void nativePutIntBE(long pointer, int offset, int value);
	private native long nativeGetLong(long pointer, int offset);
	private native void nativePutLong(long pointer, int offset, long value);
	private native long nativeGetLongBE(long pointer, int offset);
	private native void nativePutLongBE(long pointer, int offset, long value);
	private native short nativeGetShort(long pointer, int offset);
	private native void nativePutShort(long pointer, int offset, short value);
	private native short nativeGetShortBE(long pointer, int offset);
	private native void nativePutShortBE(long pointer, int offset, short value);

	/**
	 * Put the specified byte in this memory at the specified offset.
	 * 
	 * @param offset
	 * @param value
	 */
	public void putByte(int offset, byte value) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		if (offset > size - 1) {
			throw new IllegalArgumentException();
		}
		nativePutByte(pointer, offset, value);
	}

	/**
	 * Put the contents of the specified byte array into this memory.
	 * Important: the caller is responsible for making certain that there is
	 * enough room for all of the stores.
	 * 
	 * @param src the byte array to put (does NOT have to be pinned)
	 */
	public void putBytes(byte[] src) {
		putBytes(src, 0);
	}

	/**
	 * Put the contents of the specified byte array into this memory,
	 * beginning at the specified offset.
	 * Important: the caller is responsible for making certain that there is
	 * enough room for all of the stores.
	 * 
	 * @param src the byte array to put (does NOT have to be pinned)
	 * @param offset the offset to receive the first byte
	 */
	public void putBytes(byte[] src, int offset) {
		// src must not be null: src.length is read here before any check, so null throws
		// NullPointerException.
		putBytes(src, offset, src.length);
	}

	/**
	 * Put the specified number of bytes from the specified byte array into
	 * this memory, beginning at the specified offset.
	 * Important: the caller is responsible for making certain that there is
	 * enough room for all of the stores.
	 * 
	 * @param src the byte array to put (does NOT have to be pinned)
	 * @param offset the offset to receive the first byte
	 * @param length the number of bytes to put
	 */
	public void putBytes(byte[] src, int offset, int length) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		// length is also limited by src.length, so the copy takes at most the whole array; bytes
		// beyond length are ignored.
		if (length < 0 || length > src.length) {
			throw new IllegalArgumentException();
		}
		// Same overflow-free bound as getBytes: size 10 and offset 4 accept a length up to 6.
		if (length > size - offset) {
			throw new IllegalArgumentException();
		}
		nativeMemcpy1(pointer + offset, src, length);
	}

	/**
	 * Put the specified integer into this memory at the specified offset.
	 * 
	 * @param offset
	 * @param value
	 */
	public void putInt(int offset, int value) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		if (offset > size - 4) {
			throw new IllegalArgumentException();
		}
		nativePutInt(pointer, offset, value);
	}

	/**
	 * Put the specified integer into this memory at the specified offset
	 * as big-endian (that is, with the most significant byte first).
	 * Note: this and the putInt method do the same thing
	 * on a big-endian machine.
	 * 
	 * @param offset
	 * @param value
	 */
	public void putIntBE(int offset, int value) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		if (offset > size - 4) {
			throw new IllegalArgumentException();
		}
		nativePutIntBE(pointer, offset, value);
	}

	/**
	 * Put the specified long into this memory at the specified offset.
	 * 
	 * @param offset
	 * @param value
	 */
	public void putLong(int offset, long value) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		if (offset > size - 8) {
			throw new IllegalArgumentException();
		}
		nativePutLong(pointer, offset, value);
	}

	/**
	 * Put the specified long into this memory at the specified offset
	 * as big-endian (that is, with the most significant byte first).
	 * Note: this and the putLong method do the same thing
	 * on a big-endian machine.
	 * 
	 * @param offset
	 * @param value
	 */
	public void putLongBE(int offset, long value) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		if (offset > size - 8) {
			throw new IllegalArgumentException();
		}
		nativePutLongBE(pointer, offset, value);
	}

	/**
	 * Put the specified short into this memory at the specified offset.
	 * 
	 * @param offset
	 * @param value
	 */
	public void putShort(int offset, short value) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		if (offset > size - 2) {
			throw new IllegalArgumentException();
		}
		nativePutShort(pointer, offset, value);
	}

	/**
	 * Put the specified short into this memory at the specified offset
	 * as big-endian (that is, with the most significant byte first).
	 * Note: this and the putShort method do the same thing
	 * on a big-endian machine.
	 * 
	 * @param offset
	 * @param value
	 */
	public void putShortBE(int offset, short value) {
		if (isNull()) {
			throw new IllegalArgumentException();
		}
		if (offset < 0) {
			throw new IllegalArgumentException();
		}
		if (offset > size - 2) {
			throw new IllegalArgumentException();
		}
		nativePutShortBE(pointer, offset, value);
	}

	/**
	 * Set the name of the file where VM messages will be logged,
	 * assuming that logging=true,
	 * and that the flag has been turned on.
	 * 
	 * @param theLogFileName
	 */
	public static void setLogFileName(String theLogFileName) {
		// getLogFileName returns this Java-side copy, not a value read back from the library.
		logFileName = theLogFileName;
		nativeSetLogFileName(theLogFileName);
	}

	/**
	 * Set the logging flag.
	 * If set to true the native library will include OSMemory()
	 * constructor and destructor pointer information in messages
	 * (assuming that the VM library is built with logging capability).
	 * 
	 * @param theLogging a value of true turns logging on
	 */
	public static void setLogging(boolean theLogging) {
		logging = theLogging;
		nativeSetLogging(theLogging);
	}

	/**
	 * Set the default log parameters.
	 */
	private static void setDefaultLogging() {
		// These fixed defaults are applied during class initialization.
		setLogging(false);

		setLogFileName("iveosm.log");
	}

	/**
	 * Return a string representation of this object, showing the pointer
	 * and size.
	 * 
	 * @return the string representation
	 */
	public String toString() {
		// Uses the runtime class name without its package, so a subclass shows its own name.
		String classNameAlone = getClass().getName();
		int lastDot = classNameAlone.lastIndexOf(".");
		classNameAlone = classNameAlone.substring(lastDot + 1);
		String pointerString = Long.toHexString(pointer);
		// Pads to at least 8 hex digits; longer addresses are kept whole. Example: pointer 0x1a2b
		// with size 16 gives "OSMemory(0x00001a2b,16)".
		while (pointerString.length() < 8) {
			pointerString = "0" + pointerString;
		}
		return classNameAlone + "(0x" + pointerString + "," + size + ")";
	}

}
