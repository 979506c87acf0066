package nl.meltavex.boot;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * A Boot class loader specifically used to load classes when starting up applications and tools.
 * NOTE: for debugging purposes -Dshow.class.loading can be used which will
 * 		 show the name of the classes that are loaded by this class loader.
 *
 */
public class BootClassLoader extends URLClassLoader {

	private boolean showClassLoading = false;
	
	public BootClassLoader(URLList urls, boolean showClassLoading) {
		// A null parent makes the JDK bootstrap loader the only parent, so classes on the
		// launching JVM's class path are not seen here; application classes resolve only from the
		// given URLs.
		super(urls.toArray(new URL[urls.size()]), null);

		this.showClassLoading = showClassLoading;
	}
	
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		// Only lookups that pass through this method are logged.
		if (showClassLoading)
			Launcher.showln("Loading class " + name);

		return super.loadClass(name);
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " - " + super.toString();
	}
}
