package nl.meltavex.boot;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.util.List;

/**
 * The Launcher class serves a standardized boot utility for stand-alone Java applications.
 *
 */

public class Launcher {

    public static String HomeDirKey = "home.dir";  // Home directory of application

    public static String ConfDirKey = "conf.dir";  // Configuration directory

    public static String ConfLog4jKey = "conf.log4j";    // The log4j configuration file to use

    public static String ConfFileKey = "conf.file";  // The name of the configuration file to use 
                                                     // (only used if the application supports it)

    public static String MarioEnvKey    = "mario.env";          // The Mario environment to use
    public static String MarioEnvFileName = "mario-env.txt";    // Name of an optional text file which can contain the 
                                                                // name of the Mario environment to use

    public static String ShowLaunchKey = "launch.verbose";		        // To show details of the launching of the application (for debugging only!)

    public static String ShowClassLoadingKey = "show.class.loading";	// To show which classes get loaded! (for debugging only!)
    
    // Indicates that the loaded classes are shown (for debugging only!)
    private boolean showClassLoading = false;
    // Indicates that the start process status messages are shown (for debugging only!)
    // This happens typically when "launch.verbose" was specified as java property or via application start command.
	private boolean debug = false;

	/**
	 * Gets some information text about bootstrapping specific properties. Typically printed if -h is specified on the
	 * command line for the bootstrap application.
	 * 
	 * @return  The information string
	 */
	public static String getInfo() {
		StringBuilder sb = new StringBuilder(512);
		
		sb.append("\nOptional start commands/properties:\n")
		.append(ConfDirKey).append("=[dir]\n")
		.append("	the configuration directory to use.\n")
		.append("\n	Use double-quotes if the directory name contains spaces.\n")
		.append(ConfFileKey).append("=[fileName]\n")
		.append("	the name of the configuration file to use when loading properties.\n")
		.append("	This overrides the default configuration file name and is only used\n")
		.append("	if the application supports it.\n")
		.append(MarioEnvKey).append("=[env]\n")
		.append("	the (Mario) configuration environment to use when loading properties for example.\n")
		.append("	env can be any value, .e.g. tst, acc, prd")
		.append(", default is dev.\n")
		.append("	If a file " + MarioEnvFileName + " exists in the home- or configuration directory,\n")
		.append("	that file will be read to determine the Mario environment value.\n")
		.append(ConfLog4jKey).append("=[fileName]\n")
		.append("	the log4j configuration file to use, e.g. log4j-debug.properties.\n")
		.append(ShowClassLoadingKey).append("\n	will show all classes that are loaded (for debugging only).\n")
		.append(ShowLaunchKey).append("\n	will show various launch messages (for debugging only).\n")
		.append(HomeDirKey).append("=[dir]\n")
		.append("	the home directory of the application. This property is usually not specified but determined during startup.\n")
		
		.append("\nAll start commands can also be specified as Java properties via the -D option, e.g.\n")
		.append("java -D").append(ConfDirKey).append("=/data/conf ").append("-D").append(ShowLaunchKey).append(" -jar lib/myapp.jar ")
		.append(MarioEnvKey).append("=acc\n");
		
		return sb.toString();
	}

	/**
	 * Create a bootstrap class loader for a given application. The class loader will add classes, patches (optionally) and 
	 * configuration to the class path of the loader. The runMain methods set this URL class loader as the context
	 * class loader on the thread which is starting your application.
	 * 
	 * @param args			An optional list of arguments to use for any of the properties and parameters specified
	 * 						in the {@link Launcher}
	 * @return  The bootstrap class loader
	 * @throws Exception	If the home or configuration directory cannot be determined or a URL cannot be created
	 */
	public URLClassLoader getBootStrapClassLoader(String... args) throws Exception {
		
		String s = getProp(ShowLaunchKey, args);
		// A bare flag comes back as "true"; the comparison ignores case, so any other value such
		// as "yes" leaves the option off.
		if (s != null && s.toLowerCase().equals(Boolean.TRUE.toString())) 
			debug = true;
		
		s = getProp(ShowClassLoadingKey, args);
		if (s != null && s.toLowerCase().equals(Boolean.TRUE.toString()))
			showClassLoading = true;

		// Passing debug makes every added class-path entry print as it is added.
		URLList urls = new URLList(debug);
		
		String appHome = determineHomeDir(args);
		if (appHome == null)
			throw new Exception("Could not determine application home directory, please specify using " + HomeDirKey + "=<dir>");

		// Canonical and ending in a separator, so sub-directory names can be appended directly,
		// e.g. "/opt/app/." becomes "/opt/app/".
		appHome = endWithSep(Launcher.getFullPath(new File(appHome)));
		// Overwrites any -D value, so getHomeDir() returns this resolved path from here on.
		System.setProperty(HomeDirKey, appHome);
		if (debug)
			showln("Home dir set to " + appHome);
		
		// appHome already ends with a separator, which determineConfDir relies on when appending
		// "conf".
		String confDir = determineConfDir(appHome, args);
		if (confDir == null)
			throw new Exception("Could not determine configuration directory, please specify using " + ConfDirKey + "=<dir>");
		confDir = endWithSep(Launcher.getFullPath(new File(confDir)));
		System.setProperty(ConfDirKey, confDir);
		if (debug)
			showln("Conf dir set to " + confDir);
		
		try {
			// URLs are added in order of most specific to less specific.
			// This matters when searching for resources (i.e. files) on the URL class loader.
			// The most specific resources (which can include classes) should be found first.
			
		    // The application configuration directory has priority.
			urls.add(new File(confDir).toURI().toURL());
			
			// Add the classes directory if it exists
			File f = new File(appHome + "classes");
			if (f.isDirectory()) 
				urls.add(f.toURI().toURL());
			
			// Add the test-classes directory if it exists
			f = new File(appHome + "test-classes");
			if (f.isDirectory()) 
				urls.add(f.toURI().toURL());
			
			// The patch directory itself and all URLs of all (JAR) files in it.
			f = new File(appHome + "patch");
			if (f.isDirectory()) {
				// The patch directory and its JARs are added before lib, so a class present in
				// both is taken from patch.
				urls.add(f.toURI().toURL());
				addJars(f, urls);
			}
			
			// All URLs of all (JAR) files in your lib directory.
			f = new File(appHome + "lib");
			if (f.isDirectory()) 
				addJars(f, urls);
		}
		catch (MalformedURLException mue) {
			throw new Exception("Failed to convert directories and files to class-loader URLs.", mue);
		}
		
		return new BootClassLoader(urls, showClassLoading);
	}
	
	/**
	 * Add all JAR files to a list of URLs
	 * 
	 * @param libDir		The lib directory
	 * @param urls			The list to add all JAR files to
	 * @throws MalformedURLException
	 */
	protected void addJars(File libDir, List<URL> urls) throws MalformedURLException {
		// listFiles gives no ordering guarantee, so the search order among JARs in one directory
		// is not fixed.
		File[] libs = libDir.listFiles();
		for (File f : libs) {
			if (f.isFile()) {
				String fname = f.getName().toLowerCase();
				// Lower-casing accepts ".JAR" as well as ".jar".
				if (fname.endsWith(".jar"))
					urls.add(f.toURI().toURL());
			}
		}
	}
		
	/**
	 * Try to determine the application home directory.
	 * 
	 * The method looks in the following order:
	 * 	1.  The value of the system property or property specified as argument
	 *  2.  The folder containing the class file 
	 * 	3.  The folder defined in the system classpath, via the property java.class.path for example.
	 * 
	 * @param args		An optional list of arguments used to get a property
	 * @return  The home directory if it can be determined or NULL if not.  
	 */
	protected String determineHomeDir(String... args) {
		String s = getProp(HomeDirKey, args);

		// "true" means the key was given without a value, which is ignored; a missing directory
		// only warns and detection continues.
		if (!isEmpty(s) && !"true".equals(s)) {
			File f = new File(s);
			if (f.isDirectory())
				return f.getPath();
			else
				showln("WARNING: home directory does not exist: " + s);
		}
		
		// Location of the directory or JAR this class was loaded from.
		CodeSource cs = Launcher.class.getProtectionDomain().getCodeSource();
		if (cs != null) {
			URL url = cs.getLocation();
			File f = getFile(url);
			if (f.isDirectory()) {
				s = endWithSep(f.getPath());
				// A trailing "classes" folder is dropped, e.g. "/opt/app/classes/" gives
				// "/opt/app/"; any other directory is itself the home.
				if (s.endsWith(File.separator + "classes/") 
					||	s.endsWith(File.separator + "classes\\"))
					 s = s.substring(0, s.lastIndexOf("classes"));
				if (debug) showln("Found classes folder from " + Launcher.class.getSimpleName() + ".class");
				return s;
			}
			// Loaded from a JAR: home is the JAR's folder, or its parent when that folder is
			// "lib", e.g. "/opt/app/lib/boot.jar" gives "/opt/app/".
			if (f.isFile() && !isEmpty(f.getParent())) {
				s = endWithSep(f.getParent());
				if (s.endsWith(File.separator + "lib/") 
			    ||	s.endsWith(File.separator + "lib\\"))
					s = s.substring(0, s.lastIndexOf("lib"));
				if (debug) showln("Found lib folder from " + Launcher.class.getSimpleName() + ".class");
				return s;
			}
		}
		
		// Only the first class-path entry is considered.
		String cp = System.getProperty("java.class.path");
		String cpSep = System.getProperty("path.separator");
		s = cp;
		if (cp.indexOf(cpSep) > -1)
			s = s.substring(0, cp.indexOf(cpSep));
		// Plain substring match cut at the last occurrence, e.g. "/opt/app/classes" gives
		// "/opt/app/"; the result must be an existing directory or null is returned.
		if (s.indexOf("classes") > -1) {
			s = s.substring(0, s.lastIndexOf("classes"));
			File f = new File(s);
			if (!f.isDirectory())
				s = null;
			else {
				if (debug) showln("Found classes folder in classpath");
			}
		}
		else if (s.indexOf("lib") > -1) {
			// An entry such as "lib/boot.jar" leaves an empty prefix, which becomes "." (the
			// working directory).
			s = s.substring(0, s.lastIndexOf("lib"));
			if (isEmpty(s)) s = ".";
			File f = new File(s);
			if (!f.isDirectory())
				s = null;
			else {
				if (debug) showln("Found lib folder in classpath");
			}
		}
		else
    		s = null; // Not good enough to use entry from classpath per definition!
		
		// May be null or relative; the caller canonicalizes it.
		return s;
	}
	
	public static String getHomeDir() {
		return System.getProperty(HomeDirKey);
	}
	
	/**
	 * Try to determine the application configuration directory.
	 * The configuration directory is the directory containing all configuration files such as for example text properties files.
	 * 
	 * The method looks in the following order for a configuration directory:
	 * 	1.  The value of the system property or property specified as argument.
	 * 	2.  A sub-directory named conf in the home directory.
	 * 	3.  A sub-directory named test-classes in the home directory.
	 * 	4.  A sub-directory named conf in the current working directory.
	 * 	5.  The current working directory
	 * 
	 * @param appHome	The application home directory
	 * @param args		An optional list of arguments used to get a property
	 * @return  The configuration directory.
	 */
	protected String determineConfDir(String appHome, String... args) {
		String s = getProp(ConfDirKey, args);

		// As for the home directory, a valueless key is ignored and a missing directory only
		// warns.
		if (!isEmpty(s) && !"true".equals(s)) {
			File f = new File(s);
			if (f.isDirectory())
				return s;
			else
				showln("WARNING: configuration directory does not exist: " + s);
		}
		
    	s = appHome + "conf";
		if (new File(s).isDirectory())
			return s;

		s = appHome + "test-classes";    // for units tests sometimes this directory exists!
		if (new File(s).isDirectory())
			return s;
			
		s = endWithSep(System.getProperty("user.dir")) + "conf";
		if (new File(s).isDirectory())
			return s;
		
		// Final fallback, so this method normally yields a directory even when none of the
		// candidates exist.
		return System.getProperty("user.dir");
	}

	public static String getConfDir() {
		return System.getProperty(ConfDirKey);
	}

	/**
	 * Run the main() method on a class which is part of an application module.
	 * By default the main method to run is "main", which is the normal "main" application method.
	 * The properties home directory and configuration directory are set in the default manner: see the example
	 * or javadoc on {@link Launcher} or {@link Launcher#getBootStrapClassLoader(String...)}. 
	 * 
	 * NOTE: to use a specific class loader {@link Launcher#runMain(URLClassLoader, String, String, String...)} can be used.
	 *       
	 * @param className		 The full name of the main class to run.
	 * @param args			 The main method arguments to be passed on to the main method of the application module. 
	 * @throws Exception	This is a general exception which wraps all exceptions thrown during running
	 */
	public void runMain(String className, String... args) throws Exception {
		runMain(getBootStrapClassLoader(args), className, "main", args);
	}
	
	/**
	 * Run any method on a class which is part of an application module.
	 * 
	 * @param className  The full name of the class to run.
	 * @param mainMethod The name of the method to run.
	 * @param args		 The main method arguments to be passed on to the main method of the application module. 
	 * @throws Exception This is a general exception which wraps all exceptions thrown during running
	 */
	public void runMain(String className, String mainMethod, String... args) throws Exception {
		runMain(getBootStrapClassLoader(args), className, mainMethod, args);
	}
	
	/**
	 * Run the main method of a class using a bootstrap class loader (returned by the
	 * {@link #getBootStrapClassLoader(String...)} method.
	 * 
	 * @param bootStrapClassLoader	The boot strap URL class loader that was used to load the application class.
	 * @param className				The full name of the class.
	 * @param mainMethod			The name of the method to run.
	 * @param args					The arguments to be passed on to the main method of the application.
	 * @throws Exception			This is a general exception which wraps all exceptions thrown during running.
	 * 
	 * @see {@link #getBootStrapClassLoader(String...)} for more information on the bootstrap class loader
	 * @see Launcher#runMain(String, String...)
	 * @see Launcher#runMain(String, String, String...)
	 */
	public void runMain(URLClassLoader bootStrapClassLoader, String className, String mainMethod, String... args) throws Exception {
		// Saved so the caller's context loader is restored even when the invoked method fails.
		ClassLoader orgCL = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(bootStrapClassLoader);
		
		try {
			// Not initialized here; static initializers run on invoke, inside the try, so their
			// errors are wrapped too.
			Class<?> c = Class.forName(className, false, bootStrapClassLoader);
			// Only a method declared on this class itself with exactly one String[] parameter; it
			// is called without an instance, so it must be static.
			Method method = c.getDeclaredMethod(mainMethod, new Class[] {String[].class});
			// The array is wrapped so it arrives as the single String[] argument instead of being
			// spread as varargs; launcher properties in args are passed on unchanged.
			method.invoke(null, new Object[] { args });
		}
		catch (Throwable t) {
			// Catches Throwable, so application exceptions (as the cause of an
			// InvocationTargetException) and errors all surface as this one Exception.
			throw new Exception("Failed to invoke main method on " + className, t);
		}
		finally {
			Thread.currentThread().setContextClassLoader(orgCL);
		}
	}
	
	/**
	 * Get a property from one of the arguments in an args array or else get it
	 * from the system properties (which include all -D java settings).
	 * The arguments passed in always have a higher priority then properties set via the -D option.
	 * 
	 * @param prop		The name of the property to get
	 * @param args		The arguments that were passed to the main method. 
	 * @return	The value of the property. Note: if the property is encountered
	 * 		    but has no value then Boolean.TRUE.toString() is returned.
	 */
	public static String getProp(String prop, String... args) {
		// A single blank argument counts as no arguments.
		if (!isEmpty(args)) {
			
			// First try to find the property in the arguments
			String ckey = prop + "=";
			for (String s : args) {
				if (!isEmpty(s)) {
					s = s.trim();
					// Bare key, e.g. "launch.verbose", means "true".
					if (s.equals(prop))
						return Boolean.TRUE.toString();
					// The first matching argument wins; "key=" with nothing after it does not
					// match, so the search falls through to later arguments and system properties.
					if (s.length() > ckey.length() && s.startsWith(ckey)) {
						s = s.substring(ckey.length());
						// Strips one pair of surrounding quotes, e.g. conf.dir="/my dir" gives
						// "/my dir"; a lone quote is kept.
						if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
							s = s.substring(1, s.length() -1);
							s = s.trim();
						}
						return s;
					}
				}
			}
		}
		
		// Try to find the property when setting via the -D option.
		if (System.getProperties().containsKey(prop)) {
			String s = System.getProperty(prop);
			
			if (!isEmpty(s)) {
				s = s.trim();
				if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
					s = s.substring(1, s.length() -1);
					s = s.trim();
				}
				return s;
			}
			
			return Boolean.TRUE.toString();
		}
		
		return null;
	}
	
	/**
	 * Get an input stream to a resource which is returned by the current context class loader. 
	 * It is assumed that the context class loader is the bootstrap class loader returned by your 
	 * call to {@link #getBootStrapClassLoader(String...)}.
	 * 
	 * @param rname		The name of the resource to get
	 * @return   An input stream
	 */
	public static InputStream getResourceAsStream(String rname) {
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(rname);
	}
	
	/**
	 * Get an URL for a resource that was found on the context class loader.
	 * It is assumed that the context class loader is the bootstrap class loader returned by your 
	 * call to {@link #getBootStrapClassLoader(String...)}.
	 * 
	 * @param rname		The name of the resource to get
	 * @return   An URL, or null if not found
	 */
	public static URL getResource(String rname) {
		return Thread.currentThread().getContextClassLoader().getResource(rname);
	}
	
	/**
	 * Get the full path of a file.
	 * 
	 * @param f		The file instance to use
	 * @return  The full path or if that cannot be determined the result
	 *          of {@link File#getAbsolutePath()}.
	 */
	public static String getFullPath(File f) {
		String fullPath = null;
		
		try {
			// Resolves "." and ".." segments and symbolic links; on IOException or
			// SecurityException the absolute path is used.
			fullPath = f.getCanonicalPath();
		} 
		catch (Exception e) {
			fullPath = f.getAbsolutePath();
		}
		
		return fullPath;
	}

	/**
	 * Get a file instance for a URL.
	 * 
	 * @param url	The URL to convert to a file.
	 * 
	 * @return  The file for the URL, or null if the URL is null. If the URL cannot be
	 *          converted to a URI, a file for the path of the URL is returned.
	 */
	public static File getFile(URL url) {
		if (url == null)
			return null;
		
		File f = null;
		
		try {
			// Decodes escapes such as %20; a URL that is not a valid URI falls back to its raw,
			// undecoded path.
			f = new File(url.toURI());
		}
		catch (Exception e) {
			f = new File(url.getPath());
		}
		
		return f;
	}

	/**
	 * Fix a path by making sure it ends with the proper directory separator
	 * 
	 * @param s    The path to check
	 * @return  The fixed path
	 */
	public static String endWithSep(String s) {
		// Either separator counts as an ending; a null path throws NullPointerException.
		if (!s.endsWith("\\") && !s.endsWith("/"))
			s += File.separator;
		return s;
	}
	
	/**
	 * Check it the given array of strings indicates a null or empty input
	 * 
	 * @param s	The array to check
	 * @return  True if the array if NULL, has no entries or if the first (only) entry is empty
	 */
	public static boolean isEmpty(String... s) {
		// With two or more entries this is false even if all are blank.
		return s==null || s.length==0 || (s.length==1 && isEmpty(s[0]));
	}
	
	/**
	 * Check it the given string is null or empty.
	 * 
	 * @param s  The string to check
	 * @return   True if the string is NULL or blank
	 */
	public static boolean isEmpty(String s) {
		return s==null || s.trim().isEmpty();
	}

	/**
	 * Show some message to standard output.
	 * 
	 * @param s	The message to show
	 */
	public static void show(String s) {
		System.out.print(s);
	}

	/**
	 * Just print a line separator
	 */
	public static void showln() {
		System.out.println("");
	}

	/**
	 * Show some message to standard output followed by a
	 * line separator.
	 * 
	 * @param s	 The message to show
	 */
	public static void showln(String s) {
		System.out.println(s);
	}

	/**
	 * Show an important error message for standard error
	 * 
	 * @param s  The error message
	 */
	public static void showerrln(String s) {
		System.err.println("ERROR: " + s);
	}

	/**
	 * Show an important error message for standard error
	 * 
	 * @param t  The error to print
	 */
	public static void showerr(Throwable t) {
		System.err.println("ERROR: " + t);
		// The stack trace goes to standard error as well.
		t.printStackTrace();
	}

}
