/*
 * Exercises the Launcher from start to finish and its helper lookups. runMain gets a home
 * directory built in a temporary folder, and its verbose output is captured from System.out. The
 * URL list of getBootStrapClassLoader is compared entry by entry. getProp and the home and conf
 * lookups are probed with argument strings of the form key=value or a bare key. The home and conf
 * system properties are cleared after every test, so no test can depend on a directory left behind
 * by another.
 */
package nl.meltavex.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import nl.meltavex.library.utilities.NetworkIdValidator;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearDirectories() {
		// Cleared after every test so that a directory picked up in one test cannot steer the home
		// or conf lookup of the next one.
		System.clearProperty(Launcher.HomeDirKey);
		System.clearProperty(Launcher.ConfDirKey);
	}

	@Test
	public void runMainBootsAMainFromTheApplicationHome() throws Exception {
		File home = tmp.newFolder("app");
		new File(home, "conf").mkdir();
		// Finds the root that holds the compiled main classes through the code source, then copies
		// every regular file below it into home/classes.
		Path classes = Paths.get(NetworkIdValidator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		try (Stream<Path> files = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (Files.isRegularFile(p)) {
					// relativize keeps each file's package path, so the copied classes sit in the
					// same subfolders under home/classes as under the original root.
					Path to = home.toPath().resolve("classes").resolve(classes.relativize(p).toString());
					Files.createDirectories(to.getParent());
					Files.copy(p, to);
				}
			}
		}
		// Kept so the test can check that runMain sets the thread's context class loader back
		// after the main method returns.
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Verbose launching and class-loading reports are printed to System.out, so it is swapped
		// for a buffer; the finally puts it back even if runMain throws.
		System.setOut(new PrintStream(printed, true));
		try {
			// launch.verbose and show.class.loading are passed as bare keys; the getProp test
			// shows a bare key reads as "true".
			new Launcher().runMain("nl.meltavex.library.utilities.NetworkIdValidator",
					new String[] { "home.dir=" + home, "launch.verbose", "show.class.loading" });
		} finally {
			System.setOut(out);
		}
		String s = printed.toString();
		// The expected paths are built from the canonical home plus a separator, which is the form
		// these output lines are checked against.
		String h = home.getCanonicalPath() + File.separator;
		assertTrue(s, s.contains("Home dir set to " + h));
		assertTrue(s, s.contains("Added class-path directory: " + h + "conf"));
		assertTrue(s, s.contains("Added class-path directory: " + h + "classes"));
		assertTrue(s, s.contains("Loading class nl.meltavex.library.utilities.NetworkIdValidator"));
		// This line is printed by the main method of the copied class, which shows it was found
		// and run from the new home.
		assertTrue(s, s.contains("jdoe@company.example = true"));
		assertSame(before, Thread.currentThread().getContextClassLoader());
	}

	@Test
	public void runMainWrapsAFailureAndRestoresTheContextLoader() throws Exception {
		ClassLoader before = Thread.currentThread().getContextClassLoader();
		try {
			// A main class that cannot be found must come out as an exception whose cause is the
			// ClassNotFoundException. The context loader must still be restored afterwards.
			new Launcher().runMain("no.such.Main", new String[] { "home.dir=" + tmp.getRoot() });
			fail();
		} catch (Exception e) {
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		}
		assertSame(before, Thread.currentThread().getContextClassLoader());
	}

	@Test
	public void classPathRunsFromConfToPatchToLib() throws Exception {
		File home = tmp.newFolder("app");
		// Each directory is created so that every one of them can appear in the expected
		// class-path order: conf, classes, test-classes, patch, then the jars in patch, then the
		// jars in lib.
		for (String d : new String[] { "conf", "classes", "test-classes", "patch", "lib" }) {
			new File(home, d).mkdir();
		}
		new File(home, "patch/fix.JAR").createNewFile();
		// notes.txt is missing from the expected list while fix.JAR is present, so patch entries
		// are picked as jars whether the extension is upper or lower case.
		new File(home, "patch/notes.txt").createNewFile();
		new File(home, "lib/app.jar").createNewFile();
		// toURI of an existing directory ends with a slash, so cutting off its length leaves
		// relative entries such as "patch/fix.JAR".
		String h = home.getCanonicalFile().toURI().toString();
		List<String> entries = new ArrayList<String>();
		for (URL u : new Launcher().getBootStrapClassLoader("home.dir=" + home).getURLs()) {
			entries.add(u.toString().substring(h.length()));
		}
		assertEquals(Arrays.asList("conf/", "classes/", "test-classes/", "patch/", "patch/fix.JAR", "lib/app.jar"), entries);
	}

	@Test
	public void getPropPrefersArgumentsToSystemProperties() {
		String key = "launcher.test";
		System.setProperty(key, "\" from -D \"");
		try {
			// "other" does not match the key, and the first matching argument, key=arg, wins over
			// the later key=later and over the system property.
			assertEquals("arg", Launcher.getProp(key, "other", key + "=arg", key + "=later"));
			// The quotes and the spaces on both sides of them are stripped: key=" my dir " gives
			// "my dir".
			assertEquals("my dir", Launcher.getProp(key, key + "=\" my dir \""));
			// A bare key, even one padded with spaces, counts as set and yields "true".
			assertEquals("true", Launcher.getProp(key, "other", " " + key + " "));
			// An empty value in the argument falls back to the system property, whose quotes and
			// spaces are stripped in the same way, giving "from -D".
			assertEquals("from -D", Launcher.getProp(key, key + "="));
			System.setProperty(key, "");
			// An empty system property also reads as "true", like a bare key.
			assertEquals("true", Launcher.getProp(key));
		} finally {
			System.clearProperty(key);
		}
		// With no matching argument and no system property, the result is null.
		assertNull(Launcher.getProp(key, "other=1"));
	}

	@Test
	public void homeAndConfDirectoriesAreFoundInOrder() throws Exception {
		Launcher l = new Launcher();
		File home = tmp.newFolder("app");
		// An existing home.dir is returned exactly as given, without a trailing separator. A
		// home.dir that does not exist falls back instead.
		assertEquals(home.getPath(), l.determineHomeDir("home.dir=" + home));
		// a missing home falls back to the folder that holds this build's classes folder
		assertTrue(l.determineHomeDir("home.dir=" + new File(home, "missing")).endsWith("target" + File.separator));

		// determineConfDir is given the home with a trailing separator, so "test-classes" and
		// "conf" can be appended to it directly.
		String h = Launcher.endWithSep(home.getPath());
		// With neither conf nor test-classes under home, the conf lookup falls back to user.dir.
		// test-classes is used once it exists, and conf is preferred to it.
		assertEquals(System.getProperty("user.dir"), l.determineConfDir(h));
		new File(home, "test-classes").mkdir();
		assertEquals(h + "test-classes", l.determineConfDir(h));
		new File(home, "conf").mkdir();
		// A conf.dir argument that names a missing folder is ignored in favour of home/conf, while
		// an existing folder given by conf.dir wins outright.
		assertEquals(h + "conf", l.determineConfDir(h, "conf.dir=" + new File(home, "missing")));
		File other = tmp.newFolder("other");
		assertEquals(other.getPath(), l.determineConfDir(h, "conf.dir=" + other));
	}
}
