package com.ibm.ive.osMemory;

/**
 * An interface for objects which describe a section of C memory
 * through an OSMemory.
 */
public interface OSMemoryAccessor {

	/**
	 * Return the OSMemory part of this object.
	 * 
	 * @return the <code>OSMemory</code> part
	 */
	OSMemory getOSMemory();

	/**
	 * Return the C address of the memory.
	 * 
	 * @return the C address
	 */
	long getPointer();

	/**
	 * Describe the size of the memory.
	 * 
	 * @return the size of the memory in bytes
	 */
	int getSize();

}
