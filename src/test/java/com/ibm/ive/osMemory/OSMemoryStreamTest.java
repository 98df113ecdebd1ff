package com.ibm.ive.osMemory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Tests of memory read and written as streams, and of the accessor types.
 */
public class OSMemoryStreamTest {

	/**
	 * Bytes written through the output stream read back through the input stream and getBytes.
	 */
	@Test
	public void writtenBytesReadBack() throws IOException {
		byte[] text = "osMemory stream".getBytes(StandardCharsets.US_ASCII);
		OSMemory memory = new OSMemory(text.length);
		try (OutputStream output = memory.getOutputStream()) {
			output.write(text);
		}
		assertArrayEquals(text, memory.getBytes());
		assertArrayEquals(text, memory.getInputStream().readAllBytes());
		memory.free();
	}

	/**
	 * The output stream writes the low byte, and refuses to write past the end or after close.
	 */
	@Test
	public void outputStreamRefusesWhenFullOrClosed() throws IOException {
		OSMemory memory = new OSMemory(1);
		OutputStream output = memory.getOutputStream();
		// Only the low byte 0xf0 is stored, and it fills the one-byte memory.
		output.write(0x1f0);
		assertEquals((byte) 0xf0, memory.getByte(0));
		assertThrows(IOException.class, () -> output.write(0));
		output.close();
		// Closed is checked before full, so this message wins even though the memory is still
		// full.
		IOException closed = assertThrows(IOException.class, () -> output.write(0));
		assertEquals("Already closed.", closed.getMessage());
		memory.free();
	}

	/**
	 * The input stream reads at most what remains, skips to the end at most, returns to its mark,
	 * and refuses reads after close.
	 */
	@Test
	public void inputStreamRules() throws IOException {
		OSMemory memory = new OSMemory(new byte[] {(byte) 0xf1, 2, 3, 4, 5});
		InputStream input = memory.getInputStream();
		assertEquals(5, input.available());
		// A single read gives the byte unsigned, 241 rather than -15.
		assertEquals(0xf1, input.read());
		// The mark is at offset 1, and reset works below even after 4 bytes with a read limit of
		// 0.
		input.mark(0);
		byte[] buffer = new byte[8];
		// Asks for 7 bytes but only 4 remain. They land at indexes 1 to 4, so indexes 0 and 5 to 7
		// stay 0.
		assertEquals(4, input.read(buffer, 1, 7));
		assertArrayEquals(new byte[] {0, 2, 3, 4, 5, 0, 0, 0}, buffer);
		assertEquals(0, input.available());
		assertEquals(-1, input.read());
		// At the end, even a positive-length read gives -1 rather than 0.
		assertEquals(-1, input.read(buffer, 0, 1));
		input.reset();
		assertEquals(4, input.available());
		// The skip is clamped to the 4 bytes left after the mark.
		assertEquals(4, input.skip(10));
		input.close();
		assertThrows(IOException.class, () -> input.read());
		memory.free();
	}

	/**
	 * OSMemory and its input stream both describe the same memory through both accessor types.
	 */
	@Test
	public void memoryAndItsInputStreamAreAccessors() {
		OSMemory memory = new OSMemory(4);
		OSMemoryAccessor[] accessors = {memory, (OSMemoryAccessor) memory.getInputStream()};
		for (OSMemoryAccessor accessor : accessors) {
			assertSame(memory, accessor.getOSMemory());
			// Both accessors also serve the virtual machine's interface, with the same pointer and
			// size as the memory.
			com.ibm.oti.vm.OSMemoryAccessor vmAccessor = (com.ibm.oti.vm.OSMemoryAccessor) accessor;
			assertEquals(memory.getPointer(), vmAccessor.getPointer());
			assertEquals(4, vmAccessor.getSize());
		}
		memory.free();
	}
}
