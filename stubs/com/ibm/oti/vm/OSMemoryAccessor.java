/*
 * Stand-in for the virtual machine's own OSMemoryAccessor interface, which no
 * registry serves: it declares only the members that this library implements.
 */
package com.ibm.oti.vm;

/**
 * The virtual machine's view of a section of C memory.
 */
public interface OSMemoryAccessor {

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
