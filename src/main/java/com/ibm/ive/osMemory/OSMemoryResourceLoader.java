package com.ibm.ive.osMemory;

/**
 * An interface defining the method whereby a resource may be
 * retrieved as an OSMemory.
 */
public interface OSMemoryResourceLoader {

	/**
	 * Return the named resource in the specified context as an OSMemory.
	 * If the resource does not exist, <code>null</code> is returned.
	 * 
	 * @param context the contextual class
	 * @param resourceName fully qualified name of resource in package name syntax
	 * @return the resource, or <code>null</code> if the resource does not exist
	 */
	OSMemory getResourceAsOSMemory(Class context, String resourceName);

}
