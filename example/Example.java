import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

import com.ibm.ive.osMemory.OSMemory;
import com.ibm.ive.osMemory.OSMemoryResourceLoader;
import com.ibm.ive.osMemory.OSMemoryZipEntry;
import com.ibm.ive.osMemory.OSMemoryZipFile;

/**
 * An example caller: lists the entries of a zip file read into C memory,
 * and prints one of them as text through an OSMemoryResourceLoader over
 * that zip file.
 */
public class Example implements OSMemoryResourceLoader {

	/**
	 * The zip file the resources are loaded from.
	 */
	private OSMemoryZipFile zipFile;

	/**
	 * Creates a new Example loading resources from the specified zip file.
	 * 
	 * @param zipFile the zip file holding the resources
	 */
	public Example(OSMemoryZipFile zipFile) {
		this.zipFile = zipFile;
	}

	/**
	 * Return the named entry of the zip file as a new OSMemory holding
	 * its uncompressed content, or null if the zip file has no such entry.
	 * 
	 * @param context the contextual class (not used)
	 * @param resourceName the name of the entry in the zip file
	 * @return the resource, or <code>null</code> if the resource does not exist
	 */
	public OSMemory getResourceAsOSMemory(Class context, String resourceName) {
		OSMemoryZipEntry entry = this.zipFile.getEntry(resourceName);
		if (null == entry) {
			return null;
		}
		// The memory is sized exactly to the uncompressed size from the local header. Entries
		// without that size never reach here, because the zip file refuses them when it is opened.
		OSMemory memory = new OSMemory((int) entry.getSize());
		try (InputStream input = this.zipFile.getInputStream(entry);
				OutputStream output = memory.getOutputStream()) {
			// Content longer than that size makes the output stream throw "Memory full.", which
			// lands in the catch below.
			input.transferTo(output);
		} catch (IOException exception) {
			// Freed here because on failure the caller never receives this memory.
			memory.free();
			throw new UncheckedIOException(exception);
		}
		// The caller owns the returned memory and must free it, as main does.
		return memory;
	}

	/**
	 * List the entries of the zip file named first, and print the
	 * resource named second as text, or say that it is absent.
	 * 
	 * @param args the zip file name and the resource name
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.out.println("Usage: java -Djava.library.path=target -cp target/classes example/Example.java ZIP NAME");
			return;
		}
		// Checked first because a missing path opens as a zip file with no entries instead of
		// throwing, which would print no entries and report the resource absent.
		if (!new File(args[0]).isFile()) {
			System.out.println("No such file: " + args[0]);
			return;
		}
		OSMemoryZipFile zipFile = new OSMemoryZipFile(args[0]);
		Enumeration entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			OSMemoryZipEntry entry = (OSMemoryZipEntry) entries.nextElement();
			// Any method other than STORED is printed as deflated.
			String method = entry.getMethod() == ZipEntry.STORED ? "stored" : "deflated";
			System.out.println(entry.getName() + " " + method + " " + entry.getSize() + " bytes");
		}
		OSMemory resource = new Example(zipFile).getResourceAsOSMemory(Example.class, args[1]);
		if (null == resource) {
			System.out.println(args[1] + " is absent");
		} else {
			System.out.print(new String(resource.getBytes(), StandardCharsets.UTF_8));
			resource.free();
		}
		zipFile.free();
	}
}
