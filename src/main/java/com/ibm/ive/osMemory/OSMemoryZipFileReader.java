/*
 * Walks the local file headers of a zip image held in an OSMemory, reading them in order through
 * an OSMemoryInputStream over the same memory. Each successful getNext call parses one header and
 * leaves its entry and a data slice for getNextEntry and getNextOSMemory to return. The offset
 * field follows the stream position so that each slice starts at its entry's data.
 */
package com.ibm.ive.osMemory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Read the next zip file entry along with its OSMemory 
 */
class OSMemoryZipFileReader {

	private OSMemory osMemory;
	private InputStream iStream;
	private OSMemoryZipEntry zipEntry;
	private OSMemory osmEntry;
	/**
	 * Bytes consumed from iStream so far; every read adds its length here, so it matches the
	 * stream position used to place each entry's slice.
	 */
	private int offset;

	// Zip record signatures, as read little-endian from the stream.
	private static final int SIG_LOCAL	 = 0x04034b50;
	private static final int SIG_CEN	 = 0x02014b50;
	private static final int SIG_ENDCEN	 = 0x06054b50;

	OSMemoryZipFileReader(OSMemory osMemory) {
		super();
		this.osMemory = osMemory;
		this.offset = 0;
		iStream = new OSMemoryInputStream(osMemory);
	}

	/**
	 * Both results are cleared first, so the getters return null after a false return or a thrown
	 * IOException.
	 */
	boolean getNext() throws IOException {
		this.zipEntry = null;
		this.osmEntry = null;
		long sig = getNextInt();
		if (SIG_CEN == sig) {
			// No more local entries.
			return false;
		}
		if (SIG_ENDCEN == sig) {
			// No more local entries.
			return false;
		}
		if (SIG_LOCAL != sig) {
			throw new IOException("Invalid Zip signature");
		}
		int version = getNextShort();
		int gpBits = getNextShort();
		int method = getNextShort();
		// Modification time and date are skipped.
		getNextShort();
		getNextShort();
		long crc = getNextInt();
		long compressedSize = getNextInt();
		long size = getNextInt();
		int fileNameLength = getNextShort();
		int extraLength = getNextShort();
		// The compressed size from this header is needed to slice and skip the data, so entries
		// with sizes deferred past the data (bit 3) are rejected.
		if ((1 & gpBits) != 0) {
			throw new IOException("Encrypted Zip entry");
		}
		if ((0x08 & gpBits) != 0) {
			throw new IOException("No inline entry size");
		}
		byte[] fileNameBytes = new byte[fileNameLength];
		int rc = iStream.read(fileNameBytes);
		if (rc != fileNameLength) {
			throw new IOException("End of stream condition");
		}
		this.offset += fileNameLength;
		String fileName = new String(fileNameBytes, 0, fileNameBytes.length);
		byte[] extra = new byte[extraLength];
		rc = iStream.read(extra);
		if (rc != extraLength) {
			throw new IOException("End of stream condition");
		}
		this.offset += extraLength;
		long time = 0L;
		// Turns an overlong size into an IOException before the slice constructor would reject it
		// with IllegalArgumentException.
		if (compressedSize > this.osMemory.getSize() - this.offset) {
			throw new IOException("End of stream condition");
		}
		// The slice points into osMemory and does not own it, so freeing osMemory leaves the slice
		// unusable.
		this.osmEntry = new OSMemory(this.osMemory, this.offset, (int) compressedSize);
		this.zipEntry = new OSMemoryZipEntry(version, gpBits, method, time, crc, compressedSize,
			size, fileName, extra);
		long lrc = iStream.skip(compressedSize);
		this.offset += compressedSize;
		if (lrc != compressedSize) {
			throw new IOException("End of stream condition");
		}
		return true;
	}
	
	OSMemoryZipEntry getNextEntry() {
		return this.zipEntry;
	}

	private long getNextInt() throws IOException {
		byte[] bytes = new byte[4];
		int rc = iStream.read(bytes);
		if (4 != rc) {
			throw new IOException("End of stream condition");
		}
		this.offset += 4;
		long value = 0L;
		// Assembles little-endian: bytes {0x01,0x02,0x00,0x00} give 0x0201. The result is a long
		// so values above Integer.MAX_VALUE stay non-negative.
		for (int k = 3; k >= 0; k--) {
			value <<= 8;
			value |= (bytes[k] & 0xff);
		}
		return value;
	}
	
	OSMemory getNextOSMemory() {
		return this.osmEntry;
	}

	private int getNextShort() throws IOException {
		byte[] bytes = new byte[2];
		int rc = iStream.read(bytes);
		if (2 != rc) {
			throw new IOException("End of stream condition");
		}
		this.offset += 2;
		int value = 0;
		for (int k = 1; k >= 0; k--) {
			value <<= 8;
			value |= (bytes[k] & 0xff);
		}
		return value;
	}
	
}
