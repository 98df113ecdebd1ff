package com.ibm.ive.osMemory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;

/**
 * I/O friendly versions of java.util.zip.ZipFile.
 */
public class OSMemoryZipFile {

	/*
	 * An OSMemory buffer containing the bytes of the ZIP file.
	 */
	private OSMemory osMemory;

	/*
	 * A table of OSMemoryZipEntry objects, each one corresponding
	 * to a zip file entry.
	 */
	private Hashtable entryTable;

	/*
	 * A table of OSMemory objects, each one corresponding
	 * to a zip file entry.
	 */
	private Hashtable pointerTable;

	/**
	 * Creates a new OSMemoryZipFile object.
	 */
	public OSMemoryZipFile(OSMemory osMemory) throws IOException {
		super();
		// The buffer is shared, not copied; free() below releases it, including the memory the
		// entry views point into.
		this.osMemory = osMemory;
		readEntries();
	}

	/**
	 * Creates a new OSMemoryZipFile object using the contents
	 * of the specified file as the memory of the zip file. 
	 * 
	 * @param fileName the name of the file containing the zip file data
	 */
	public OSMemoryZipFile(String fileName) throws IOException {
		super();
		this.osMemory = null;
		File theFile = new File(fileName);
		int length = (int) theFile.length();
		// A missing or empty file returns without throwing; osMemory stays null and both tables
		// are empty. A read error below is thrown.
		if (length <= 0) {
			this.entryTable = new Hashtable(1);
			this.pointerTable = new Hashtable(1);
			return ;
		}
		byte[] theBytes = new byte[4096];
		try (FileInputStream theFileInputStream = new FileInputStream(theFile)) {
			ByteArrayOutputStream theByteArrayOutputStream = new ByteArrayOutputStream();
			// Reads in 4096-byte chunks until read returns 0 or -1, so the result holds the bytes
			// actually read, whatever length() reported.
			int howMuch = theFileInputStream.read(theBytes);
			while (howMuch > 0) {
				theByteArrayOutputStream.write(theBytes, 0, howMuch);
				howMuch = theFileInputStream.read(theBytes);
			}
			theBytes = theByteArrayOutputStream.toByteArray();
		}
		this.osMemory = new OSMemory(theBytes);
		readEntries();
	}

	/**
	 * Close the zip file.
	 */
	public void close() throws IOException {
		// Do nothing.
	}

	/**
	 * Return a ZipEntry enumeration.
	 * 
	 * @return a ZipEntry enumeration
	 */
	public Enumeration entries() {
		return this.entryTable.elements();
	}

	/**
	 * Free the OSMemory of this object.
	 */
	public void free() {
		if (null == this.osMemory) {
			return ;
		}
		this.osMemory.free();
	}

	/**
	 * Return an OSMemoryZipEntry corresponding to 
	 * the specified entry name in the zip file.
	 * If no such entry exists, null is returned.
	 * 
	 * @param entryName name of the entry in the zip file
	 * @return the corresponding entry from the zip file, or null
	 */
	public OSMemoryZipEntry getEntry(String entryName) {
		return (OSMemoryZipEntry) this.entryTable.get(entryName);
	}

	/**
	 * Return an InputStream for reading the contents of the
	 * specified entry.
	 * 
	 * @param entry
	 * @return an InputStream
	 */
	public InputStream getInputStream(OSMemoryZipEntry entry) {
		OSMemory specifiedOSMemory = getOSMemory(entry);
		// An entry name not in the table gives null.
		if (null == specifiedOSMemory) {
			return null;
		}
		if (entry.getMethod() != ZipEntry.STORED) {
			// Inflater(true) expects raw deflate data with no zlib header, which is how zip stores
			// deflated entries. Each call returns a new stream starting at the entry's first byte.
			return new InflaterInputStream(specifiedOSMemory.getInputStream(), new Inflater(true));
		} else {
			return specifiedOSMemory.getInputStream();
		}
	}

	/**
	 * Return an OSMemory for the zip file entry.
	 * 
	 * @param entry
	 * @return the OSMemory for the the zip file entry
	 */
	public OSMemory getOSMemory(OSMemoryZipEntry entry) {
		String entryName = entry.getName();
		return (OSMemory) this.pointerTable.get(entryName);
	}

	/*
	 * Locate the start of each zip file entry and create an
	 * OSMemoryZipEntry and an OSMemory from them. 
	 */
	private void readEntries() throws IOException {
		OSMemoryZipFileReader theOSMemoryZipFileReader =
			new OSMemoryZipFileReader(this.osMemory);
		Vector entries = new Vector();
		Vector pointers = new Vector();
		// Entry and view are added together, so index i in both vectors refers to the same record.
		while (theOSMemoryZipFileReader.getNext()) {
			entries.addElement(theOSMemoryZipFileReader.getNextEntry());
			pointers.addElement(theOSMemoryZipFileReader.getNextOSMemory());
		}
		// Both tables are keyed by entry name. With duplicate names the later entry replaces the
		// earlier in both, keeping them paired.
		this.entryTable = new Hashtable(OSMemory.max(1, entries.size()));
		this.pointerTable = new Hashtable(OSMemory.max(1, entries.size()));
		for (int index = 0; index < entries.size(); ++index) {
			OSMemoryZipEntry entry = (OSMemoryZipEntry) entries.elementAt(index);
			OSMemory pointer = (OSMemory) pointers.elementAt(index);
			entryTable.put(entry.getName(), entry);
			pointerTable.put(entry.getName(), pointer);
		}
	}
	
}
