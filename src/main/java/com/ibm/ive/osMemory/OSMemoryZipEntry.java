package com.ibm.ive.osMemory;

import java.util.zip.ZipEntry;

/**
 * A ZipEntry read from the local header of a zip file held in an OSMemory.
 */
public class OSMemoryZipEntry extends ZipEntry {

	/**
	 * The version needed to extract, from the local header.
	 */
	private int version;

	/**
	 * The general purpose bit flags, from the local header.
	 */
	private int gpBits;

	/**
	 * Creates a new OSMemoryZipEntry from the fields of a local header.
	 * 
	 * @param version the version needed to extract
	 * @param gpBits the general purpose bit flags
	 * @param method the compression method
	 * @param time the modification time
	 * @param crc the CRC-32 of the uncompressed data
	 * @param compressedSize the size of the compressed data
	 * @param size the size of the uncompressed data
	 * @param fileName the name of the entry
	 * @param extra the extra field data
	 */
	OSMemoryZipEntry(int version, int gpBits, int method, long time, long crc,
			long compressedSize, long size, String fileName, byte[] extra) {
		// ZipEntry refuses a null name and a name longer than 0xFFFF bytes.
		super(fileName);
		this.version = version;
		this.gpBits = gpBits;
		// ZipEntry accepts only STORED and DEFLATED, so a header with any other method fails here.
		setMethod(method);
		setTime(time);
		setCrc(crc);
		setCompressedSize(compressedSize);
		// ZipEntry refuses a negative size.
		setSize(size);
		setExtra(extra);
	}
}
