/*
 * Exercises OSMemory's native allocation with JUnit: each test allocates C memory, writes and
 * reads it through byte, typed and big-endian accessors, then frees it. Views built from an
 * original or from its raw pointer are checked to see the original's writes, while freeing a view
 * releases nothing. Range checks are probed with offsets just past the end and with use after
 * free. The logging test changes static settings shared by every OSMemory, so it restores them in
 * a finally block.
 */
package com.ibm.ive.osMemory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * Tests of C memory, its typed values and the native logging.
 */
public class OSMemoryTest {

	/**
	 * Memory allocated from a size or from bytes holds what is put in it, until it is freed.
	 */
	@Test
	public void allocateWriteReadAndFree() {
		OSMemory fromBytes = new OSMemory(new byte[] {1, 2, 3});
		assertArrayEquals(new byte[] {1, 2, 3}, fromBytes.getBytes());
		OSMemory fromSize = new OSMemory(4);
		fromSize.putBytes(new byte[] {9, 8}, 2);
		assertArrayEquals(new byte[] {9, 8}, fromSize.getBytes(2, 2));
		// The pointer must print as at least eight lowercase hex digits, followed by the size 4.
		assertTrue(fromSize.toString().matches("OSMemory\\(0x[0-9a-f]{8,},4\\)"));
		fromBytes.free();
		fromSize.free();
		// After free, the object reports a null pointer and a size of zero.
		assertTrue(fromSize.isNull());
		assertEquals(0, fromSize.getSize());
	}

	/**
	 * The BE forms put the most significant byte first; the plain forms use the machine's order.
	 */
	@Test
	public void typedValuesInBothOrders() {
		// On a little-endian machine, putShortBE writes the bytes 1 and 2, and getShort reads them
		// back as 0x0201.
		boolean bigEndian = OSMemory.isBigEndian();
		assertEquals(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN, bigEndian);
		OSMemory memory = new OSMemory(9);
		// Values go at offset 1, so the 8-byte long occupies bytes 1 to 8, which are the last
		// bytes of the 9-byte memory.
		memory.putShortBE(1, (short) 0x0102);
		assertArrayEquals(new byte[] {1, 2}, memory.getBytes(1, 2));
		assertEquals(bigEndian ? 0x0102 : 0x0201, memory.getShort(1));
		memory.putIntBE(1, 0x01020304);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, memory.getBytes(1, 4));
		assertEquals(bigEndian ? 0x01020304 : 0x04030201, memory.getInt(1));
		memory.putLongBE(1, 0x0102030405060708L);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, memory.getBytes(1, 8));
		assertEquals(bigEndian ? 0x0102030405060708L : 0x0807060504030201L, memory.getLong(1));
		// Negative values confirm that each put and get pair in the same byte order returns the
		// same signed value.
		memory.putByte(0, (byte) -2);
		assertEquals(-2, memory.getByte(0));
		memory.putShort(1, (short) -3);
		assertEquals(-3, memory.getShort(1));
		memory.putShortBE(1, (short) -4);
		assertEquals(-4, memory.getShortBE(1));
		memory.putInt(1, -5);
		assertEquals(-5, memory.getInt(1));
		memory.putIntBE(1, -6);
		assertEquals(-6, memory.getIntBE(1));
		memory.putLong(1, -7L);
		assertEquals(-7L, memory.getLong(1));
		memory.putLongBE(1, -8L);
		assertEquals(-8L, memory.getLongBE(1));
		memory.free();
	}

	/**
	 * Views share the original's memory, and freeing a view frees nothing.
	 */
	@Test
	public void viewsSeeTheOriginalsWrites() {
		OSMemory original = new OSMemory(8);
		OSMemory view = new OSMemory(original, 4, 4);
		// Adding 4 to the raw pointer addresses the same four bytes as the view at offset 4.
		OSMemory pointerView = new OSMemory(original.getPointer() + 4, 4);
		original.putIntBE(4, 0x0a0b0c0d);
		assertEquals(0x0a0b0c0d, view.getIntBE(0));
		assertEquals(0x0a0b0c0d, pointerView.getIntBE(0));
		// Freeing a view leaves its pointer set, so the original must still be freed itself.
		view.free();
		assertFalse(view.isNull());
		original.free();
	}

	/**
	 * Offsets and lengths outside the memory, and any use after free, are refused.
	 */
	@Test
	public void outOfRangeAndUseAfterFreeThrow() {
		OSMemory memory = new OSMemory(8);
		assertThrows(IllegalArgumentException.class, () -> memory.getByte(-1));
		assertThrows(IllegalArgumentException.class, () -> memory.putByte(8, (byte) 0));
		// With size 8, getShort(7) needs bytes 7 and 8, putIntBE(5) needs bytes 5 to 8, and
		// getLong(1) needs bytes 1 to 8, and each of these passes the end.
		assertThrows(IllegalArgumentException.class, () -> memory.getShort(7));
		assertThrows(IllegalArgumentException.class, () -> memory.putIntBE(5, 0));
		assertThrows(IllegalArgumentException.class, () -> memory.getLong(1));
		assertThrows(IllegalArgumentException.class, () -> memory.getBytes(6, 3));
		assertThrows(IllegalArgumentException.class, () -> memory.putBytes(new byte[3], 6));
		assertThrows(IllegalArgumentException.class, () -> memory.putBytes(new byte[3], 0, 4));
		assertThrows(IllegalArgumentException.class, () -> new OSMemory(memory, 6, 3));
		assertThrows(IllegalArgumentException.class, () -> new OSMemory(-1));
		// An empty byte array is refused, just as a negative size is.
		assertThrows(IllegalArgumentException.class, () -> new OSMemory(new byte[0]));
		memory.free();
		assertThrows(IllegalArgumentException.class, () -> memory.getByte(0));
		// After free, even opening a stream is refused.
		assertThrows(IllegalArgumentException.class, () -> memory.getInputStream());
	}

	/**
	 * With logging on, an allocation and its free each write the pointer to the log file;
	 * with it off, nothing is written.
	 */
	@Test
	public void loggingWritesAllocationAndFree() throws Exception {
		// This test needs the native library to support logging.
		assertTrue(OSMemory.isLoggingAvailable());
		File log = File.createTempFile("iveosm", ".log");
		try {
			OSMemory.setLogFileName(log.getPath());
			OSMemory.setLogging(true);
			OSMemory memory = new OSMemory(16);
			String pointer = Long.toHexString(memory.getPointer());
			memory.free();
			OSMemory.setLogging(false);
			List<String> lines = Files.readAllLines(log.toPath());
			assertTrue(lines.contains("OSMemory malloc 0x" + pointer + " size 16"));
			assertTrue(lines.contains("OSMemory free 0x" + pointer));
			// With logging off, a further allocation and free must leave the file length
			// unchanged.
			long logged = log.length();
			new OSMemory(16).free();
			assertEquals(logged, log.length());
		} finally {
			// Reset here so that a failed assertion cannot leave logging on, or leave the log
			// pointed at the deleted file, for later tests.
			OSMemory.setLogging(false);
			OSMemory.setLogFileName("iveosm.log");
			log.delete();
		}
	}
}
