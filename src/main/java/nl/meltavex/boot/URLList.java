package nl.meltavex.boot;

import java.io.File;
import java.net.URL;
import java.util.LinkedList;

/**
 * A list of URL used to specify the class path for the property of the {@link BootClassLoader}.
 * 
 * NOTE: URL location that are already in the list will NOT be added again.
 */
public class URLList extends LinkedList<URL> {

	private static final long serialVersionUID = -8187454582291335290L;

	private boolean showPaths = false;
	
	public URLList(boolean showPaths) {
		super();
		this.showPaths = showPaths;
	}

	@Override
	public boolean add(URL e) {
		// Duplicates (by URL equality) are refused, so an entry keeps the position of its first
		// add and the priority order is preserved.
		if (this.contains(e))
			return false;
		
		if (showPaths) {
			// Used only to choose the message; the URL itself is added unchanged.
			File f = Launcher.getFile(e);
			if(f.isDirectory())
				Launcher.showln("Added class-path directory: " + f.getPath());
			else if (f.isFile())
				Launcher.showln("Added class-path file: " + f.getPath());
			else
				Launcher.showln("Added class-path URL: " + e);
		}
		
		return super.add(e);
	}
	
}
