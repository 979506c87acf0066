import java.util.Arrays;

import nl.meltavex.boot.Launcher;

/**
 * Example boot class of a stand-alone application: runs the main method of the named class
 * through the {@link Launcher}, e.g.
 * java -cp target/classes examples/Boot.java nl.meltavex.library.utilities.NetworkIdValidator
 */
public class Boot {

	public static void main(String... args) {
		if (args.length == 0 || "-h".equals(args[0])) {
			Launcher.showln("Usage: Boot <main class> [start commands/properties and arguments]");
			Launcher.showln(Launcher.getInfo());
			return;
		}
		try {
			new Launcher().runMain(args[0], Arrays.copyOfRange(args, 1, args.length));
		} catch (Exception e) {
			Launcher.showerr(e);
			System.exit(1);
		}
	}
}
