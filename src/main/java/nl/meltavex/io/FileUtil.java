package nl.meltavex.io;

import java.io.Closeable;
import java.io.InputStream;

import nl.meltavex.boot.Launcher;

/**
 * File and stream helpers.
 */
public class FileUtil {

	/**
	 * Close a stream, reader or other closeable quietly: null is allowed and an
	 * exception on closing is ignored.
	 * @param c The closeable to close.
	 */
	public static void close(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Get an input stream to a resource of the current context class loader, which is the
	 * bootstrap class loader when the application was started by the {@link Launcher}.
	 * @param rname The name of the resource to get.
	 * @return An input stream, or null if the resource is not found.
	 */
	public static InputStream getResourceAsStream(String rname) {
		return Launcher.getResourceAsStream(rname);
	}
}
