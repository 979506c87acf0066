/*
 * Checks how GosEnv finds the environment name. The sources are a resource on the context class
 * loader, a file, or the host name's suffix, with "dev" as the fallback for a missing resource or
 * file. fromAny tries the resource, then the file, then the host name. getAllEnv reads a comma
 * list from properties and prefix prepends a string to each name.
 */
package nl.meltavex.mario.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeSet;

import nl.meltavex.boot.Launcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GosEnvTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void resolvesTheEnvironmentFromEachSource() throws Exception {
		File home = tmp.newFolder("app");
		File conf = new File(home, "conf");
		conf.mkdir();
		Files.write(new File(conf, GosEnv.MARIO_ENV_FILE).toPath(), "tst\n".getBytes());
		File f = tmp.newFile("env.txt");
		Files.write(f.toPath(), "acc".getBytes());
		File none = new File(home, "none");

		ClassLoader org = Thread.currentThread().getContextClassLoader();
		// A bootstrap loader for this home puts conf on the class path, so the environment file
		// written there becomes a resource. The original loader is restored and both directory
		// properties cleared so nothing reaches other tests.
		Thread.currentThread().setContextClassLoader(new Launcher().getBootStrapClassLoader("home.dir=" + home));
		try {
			assertEquals("tst", GosEnv.fromResource());
			// The resource wins over the file: "tst" comes back although the file holds "acc".
			assertEquals("tst", GosEnv.fromAny(GosEnv.MARIO_ENV_FILE, f));
			assertEquals("dev", GosEnv.fromResource("absent.txt"));
			// With the resource missing, fromAny falls back to the file and gives "acc".
			assertEquals("acc", GosEnv.fromAny("absent.txt", f));
		} finally {
			Thread.currentThread().setContextClassLoader(org);
			System.clearProperty(Launcher.HomeDirKey);
			System.clearProperty(Launcher.ConfDirKey);
		}
		assertEquals("acc", GosEnv.fromFile(f));
		assertEquals("dev", GosEnv.fromFile(none));
		// With neither resource nor file present, fromAny gives the host-name result.
		assertEquals(GosEnv.fromHostName(GosEnv.getHostName()), GosEnv.fromAny("absent.txt", none));

		Properties p = new Properties();
		p.setProperty(GosEnv.GOS_ENV_DEPLOYS_KEY, " tst, prd");
		// " tst, prd" yields two trimmed names that prefix turns into "db.tst" and "db.prd"; the
		// TreeSet sorts them for a stable comparison.
		assertEquals("[db.prd, db.tst]", new TreeSet<String>(GosEnv.prefix(GosEnv.getAllEnv(p), "db.")).toString());
		// Without a deploys setting, getAllEnv returns one name per EnvName constant.
		assertEquals(GosEnv.EnvName.values().length, GosEnv.getAllEnv().size());
	}

	@Test
	public void hostNameSuffixGivesTheEnvironment() {
		// "app.acc" gives "dev" while "shadow.x.acc" gives "acc". ".LOCAL" in capitals still gives
		// "tst", a shadow host ending in ".nl" gives "sdw", ".com" gives "prd", and an unknown
		// suffix falls back to "dev".
		assertEquals("dev", GosEnv.fromHostName("app.acc"));
		assertEquals("tst", GosEnv.fromHostName("app.x.LOCAL"));
		assertEquals("acc", GosEnv.fromHostName("shadow.x.acc"));
		assertEquals("bis", GosEnv.fromHostName("app.x.bis"));
		assertEquals("nso", GosEnv.fromHostName("app.x.nso"));
		assertEquals("sdw", GosEnv.fromHostName("shadow.x.nl"));
		assertEquals("prd", GosEnv.fromHostName("app.x.com"));
		assertEquals("dev", GosEnv.fromHostName("app.x.org"));
	}
}
