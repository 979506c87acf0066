/*
 * Runs real shell commands through OSProcess, so the tests need a system with echo and sleep. They
 * cover the command-line main with its printed summary and the exit value, with output and error
 * captured separately. They also cover the time-out given as the last constructor argument, and
 * abort called from another thread while run is blocked.
 */
package nl.meltavex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class OSProcessTest {

	@Test
	public void mainRunsTheCommandAndPrintsItsSummary() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			OSProcess.main("echo", "hello");
		} finally {
			System.setOut(out);
		}
		String s = printed.toString();
		assertTrue(s, s.contains("Executing [echo hello]"));
		assertTrue(s, s.contains("Status: 0"));
		assertTrue(s, s.contains("Output: hello"));
	}

	@Test
	public void failingCommandGivesItsErrorOutputAndExitValue() {
		// A single command string runs as a shell line: the redirect to standard error and "exit
		// 3" take effect, and a non-zero exit is not treated as an abort.
		OSProcess p = new OSProcess("echo out; echo oops >&2; exit 3", null, null, 10);
		p.run();
		assertFalse(p.isAborted());
		assertEquals(3, p.getExitValue());
		assertEquals("out", p.getOutput().trim());
		assertEquals("oops", p.getError().trim());
	}

	@Test
	public void commandIsAbortedAtItsTimeOut() {
		// A limit of 1 stops the 10-second sleep early; the check that under 5000 ms have passed
		// shows the process was not left to finish.
		OSProcess p = new OSProcess(new String[] { "sleep", "10" }, null, null, 1);
		long start = System.currentTimeMillis();
		p.run();
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertTrue(p.isAborted());
		// A run ended by the time-out reports -1 as its exit value and an error text containing
		// "takes too long".
		assertEquals(-1, p.getExitValue());
		assertTrue(p.getError().contains("takes too long"));
	}

	@Test
	public void abortStopsARunningCommand() throws InterruptedException {
		OSProcess p = new OSProcess(new String[] { "sleep", "10" }, null, null, 0);
		// run is given its own thread so this thread can call abort while the command sleeps. The
		// join is bounded, so an abort that does not work fails the test instead of hanging it.
		Thread t = new Thread(p);
		t.start();
		Thread.sleep(1000);
		p.abort();
		t.join(5000);
		assertFalse(t.isAlive());
		assertTrue(p.toString().contains("Process was ABORTED."));
	}
}
