package com.ibm.ive.osMemory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Tests of zip files read from memory, and of the example's resource loader over one.
 * test.zip was made by the zip tool from stored.txt and deflated.txt.
 */
public class OSMemoryZipFileTest {

	/**
	 * The content of stored.txt in test.zip.
	 */
	private static final String STORED = "Stored text.\n";

	/**
	 * The content of deflated.txt in test.zip.
	 */
	private static final String DEFLATED = "Deflated text repeats.\n".repeat(8);

	/**
	 * Read the whole stream as ASCII text.
	 */
	private static String text(InputStream input) throws IOException {
		return new String(input.readAllBytes(), StandardCharsets.US_ASCII);
	}

	/**
	 * The file path of test.zip among the test resources.
	 */
	private static String testZipPath() throws Exception {
		// File(URI) needs a file URI, so test.zip must be a plain file on the class path and not
		// inside a jar.
		return new File(OSMemoryZipFileTest.class.getResource("/test.zip").toURI()).getPath();
	}

	/**
	 * A zip file opened from memory or from a file gives its stored and deflated entries.
	 */
	@Test
	public void readsStoredAndDeflatedEntries() throws Exception {
		String path = testZipPath();
		// The same bytes are opened both from memory and from the path, and both must give the
		// same entries.
		OSMemoryZipFile[] zipFiles = {
			new OSMemoryZipFile(new OSMemory(Files.readAllBytes(new File(path).toPath()))),
			new OSMemoryZipFile(path)};
		for (OSMemoryZipFile zipFile : zipFiles) {
			List<String> names = new ArrayList<>();
			for (Object entry : Collections.list(zipFile.entries())) {
				names.add(((ZipEntry) entry).getName());
			}
			// Sorted so the test does not depend on the order of the entries.
			Collections.sort(names);
			assertEquals(List.of("deflated.txt", "stored.txt"), names);
			OSMemoryZipEntry stored = zipFile.getEntry("stored.txt");
			OSMemoryZipEntry deflated = zipFile.getEntry("deflated.txt");
			assertNull(zipFile.getEntry("absent.txt"));
			assertEquals(ZipEntry.STORED, stored.getMethod());
			assertEquals(ZipEntry.DEFLATED, deflated.getMethod());
			assertEquals(STORED, text(zipFile.getInputStream(stored)));
			assertEquals(DEFLATED, text(zipFile.getInputStream(deflated)));
			assertEquals(STORED, text(zipFile.getOSMemory(stored).getInputStream()));
			zipFile.close();
			// Closing does not release the zip file's C memory; free does.
			zipFile.free();
		}
	}

	/**
	 * Entries whose sizes follow their data, and bytes that are no zip, are refused; a missing
	 * file gives no entries.
	 */
	@Test
	public void refusesWhatItCannotRead() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// ZipOutputStream puts a deflated entry's sizes in a data descriptor after the data. The
		// local header therefore lacks them, and the zip file refuses the whole archive.
		try (ZipOutputStream output = new ZipOutputStream(bytes)) {
			output.putNextEntry(new ZipEntry("deflated.txt"));
			output.write(DEFLATED.getBytes(StandardCharsets.US_ASCII));
		}
		OSMemory descriptorZip = new OSMemory(bytes.toByteArray());
		IOException refused = assertThrows(IOException.class, () -> new OSMemoryZipFile(descriptorZip));
		assertEquals("No inline entry size", refused.getMessage());
		OSMemory notZip = new OSMemory("not a zip file".getBytes(StandardCharsets.US_ASCII));
		refused = assertThrows(IOException.class, () -> new OSMemoryZipFile(notZip));
		assertEquals("Invalid Zip signature", refused.getMessage());
		descriptorZip.free();
		notZip.free();
		// A missing file opens with no entries instead of throwing.
		OSMemoryZipFile missing = new OSMemoryZipFile(testZipPath() + ".missing");
		assertFalse(missing.entries().hasMoreElements());
		assertNull(missing.getEntry("stored.txt"));
		missing.free();
	}

	/**
	 * The example lists the zip file's entries and prints a deflated resource that its loader
	 * finds, or says that a resource is absent.
	 */
	@Test
	public void exampleLoadsResourcesFromTheZipFile() throws Exception {
		// Example is in the unnamed package, which a named package cannot import, so it is reached
		// by reflection.
		Method main = Class.forName("Example").getMethod("main", String[].class);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream standardOutput = System.out;
		System.setOut(new PrintStream(printed, true, "US-ASCII"));
		try {
			main.invoke(null, (Object) new String[] {testZipPath(), "deflated.txt"});
			main.invoke(null, (Object) new String[] {testZipPath(), "absent.txt"});
		} finally {
			// Restored in finally so a failing main cannot leave the capture in place.
			System.setOut(standardOutput);
		}
		String output = printed.toString("US-ASCII");
		// "Stored text.\n" is 12 + 1 = 13 bytes.
		assertTrue(output.contains("stored.txt stored 13 bytes"));
		// Each line is 23 bytes, and 23 × 8 = 184.
		assertTrue(output.contains("deflated.txt deflated 184 bytes"));
		assertTrue(output.contains(DEFLATED));
		assertTrue(output.contains("absent.txt is absent"));
	}
}
