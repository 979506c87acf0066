package nl.meltavex.mario.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import nl.meltavex.boot.Launcher;
import nl.meltavex.io.FileUtil;

/**
 * Resolves the deployment environment name from a resource, a file, the host name, or the default
 * dev.
 */
public class GosEnv {

	public enum EnvName {
		dev, tst, acc, bis, nso, sdw, prd
	}

	public static final String DEFAULT_ENV = EnvName.dev.name();
	public static final String MARIO_ENV_FILE = "mario-env.txt";
	public static final String GOS_ENV_DEPLOYS_KEY = "gos.env.deploys";

	private GosEnv() {
	}

	/**
	 * Select all environments listed under the deploys key, for example
	 * 'gos.env.deploys = tst,prd'. Without properties all known environments
	 * are returned.
	 */
	public static Set<String> getAllEnv() {
		return getAllEnv(null);
	}

	public static Set<String> getAllEnv(Properties properties) {
		return getAllEnv(properties, GOS_ENV_DEPLOYS_KEY);
	}

	/**
	 * Tokens are trimmed but not checked against EnvName. For example, "tst, prd" gives {tst,
	 * prd}, while a missing key or "," gives all seven names.
	 */
	public static Set<String> getAllEnv(Properties properties, String gosEnvDeploysKey) {
		Set<String> envs = new HashSet<String>();
		if (properties != null && !isEmpty(gosEnvDeploysKey)) {
			String s = properties.getProperty(gosEnvDeploysKey);
			if (s != null) {
				StringTokenizer st = new StringTokenizer(s, ",");
				while (st.hasMoreTokens()) {
					envs.add(st.nextToken().trim());
				}
			}
		}
		if (envs.isEmpty()) {
			for (EnvName en : EnvName.values()) {
				envs.add(en.name());
			}
		}
		return envs;
	}

	public static Set<String> prefix(Set<String> vset, String prefix) {
		Set<String> psets = new HashSet<String>();
		for (String s : vset) {
			psets.add(prefix + s);
		}
		return psets;
	}

	/**
	 * Tries the resource, then the file, then the host name, and falls back to dev. As fromResource
	 * and fromFile give dev for an absent source, a resource that is not on the context class path
	 * and a file that is not a file are skipped here.
	 */
	public static String fromAny(String rname, File f) {
		String env = null;
		if (rname != null && Launcher.getResource(rname) != null) {
			try {
				env = fromResource(rname);
			} catch (IOException ignored) {
			}
		}
		if (env == null && f != null && f.isFile()) {
			try {
				env = fromFile(f);
			} catch (IOException ignored) {
			}
		}
		if (env == null) {
			try {
				env = fromHostName(getHostName());
			} catch (IOException ignored) {
			}
		}
		return env == null ? DEFAULT_ENV : env;
	}

	/**
	 * Like <code>fromFile()</code> but through classpath access. For example if
	 * file <code>mario-env.txt</code> is present in the .jar or .war.
	 */
	public static String fromResource() throws IOException {
		return fromResource(MARIO_ENV_FILE);
	}

	public static String fromResource(String rname) throws IOException {
		String env = DEFAULT_ENV;
		InputStream in = null;
		try {
			in = FileUtil.getResourceAsStream(rname);
			env = fromInput(in);
		} finally {
			FileUtil.close(in);
		}
		return env;
	}

	/**
	 * Will try to read the first line of file <code>mario-env.txt</code> to
	 * determine the server environment.
	 */
	public static String fromFile() throws IOException {
		return fromFile(MARIO_ENV_FILE);
	}

	public static String fromFile(String fname) throws IOException {
		return isEmpty(fname) ? DEFAULT_ENV : fromFile(new File(fname));
	}

	public static String fromFile(File f) throws IOException {
		if (f == null || !f.isFile()) {
			return DEFAULT_ENV;
		}
		String env = DEFAULT_ENV;
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			env = fromInput(in);
		} finally {
			FileUtil.close(in);
		}
		return env;
	}

	private static String fromInput(InputStream in) throws IOException {
		if (in == null) {
			return DEFAULT_ENV;
		}
		String env = DEFAULT_ENV;
		BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		// Only the first line is read, and it is returned untrimmed. A blank line yields dev.
		String l = br.readLine();
		if (!isEmpty(l)) {
			env = l;
		}
		return env;
	}

	public static String getHostName() throws IOException {
		// A canonical name may need a reverse DNS lookup, and failures arrive as IOException.
		return InetAddress.getLocalHost().getCanonicalHostName();
	}

	public static String fromHostName(String hostName) {
		if (isEmpty(hostName)) {
			return DEFAULT_ENV;
		}
		// Host names with fewer than two dots get the default environment.
		int dotCount = 0;
		int index = 0;
		while (index > -1) {
			index = hostName.indexOf('.', index);
			if (index > -1) {
				dotCount++;
				index++;
			}
		}
		if (dotCount < 2) {
			return DEFAULT_ENV;
		}
		hostName = hostName.toLowerCase();
		String env = DEFAULT_ENV;
		// Order matters: the suffix checks come before "shadow.", which may appear anywhere. So
		// "shadow.x.acc" gives acc, and "shadow.x.nl" gives sdw.
		if (hostName.endsWith(".test") || hostName.endsWith(".tst") || hostName.endsWith(".local")) {
			env = EnvName.tst.name();
		} else if (hostName.endsWith(".acc")) {
			env = EnvName.acc.name();
		} else if (hostName.endsWith(".bis")) {
			env = EnvName.bis.name();
		} else if (hostName.endsWith(".nso")) {
			env = EnvName.nso.name();
		} else if (hostName.contains("shadow.")) {
			env = EnvName.sdw.name();
		} else if (hostName.endsWith(".nl") || hostName.endsWith(".com")) {
			env = EnvName.prd.name();
		}

		return env;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static void main(String... args) {
		try {
			String h = getHostName();
			System.out.println("Hostname: " + h);
			System.out.println("Environment: " + fromHostName(h));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
