package nl.meltavex.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Wrapper for Runtime.exec() that saves STDERR and STDOUT from a 
 * Runtime Process to two String values. This OSProcess class starts
 * a job that keeps track of the process.
 * 
 * If the process takes longer than its time out (default 20 minutes)
 * or an IOException occurs, abort is set to true, the process is destroyed
 * and the exception is added to the stderr output. If a Throwable is thrown
 * while destroying the process, this is added to the stderr output as well.
 * 
 * During the Runtime Process, stderr and stdout are emptied and checked 
 * for exit value.
 * 
 * If -1 is returned, no exit value was obtained from the Runtime Process.
 */
public class OSProcess implements Runnable {

	/** The default time out value in seconds, used when no positive time out is given.
	 * The value is default set to 20 minutes. */ 
	public static int defaultTimeOutSeconds = 60 * 20;
	/** The OS newline value. **/ 
	public static String newline = System.getProperty("line.separator");
	/** Whether or not the base OS is a Windows-derivative. **/
	public static boolean windowsOS = System.getProperty("os.name").toUpperCase().contains("WINDOWS");

	private String output = "";
	private String error = "";
	private int status = -1;
	private volatile boolean started = false;
	private volatile boolean done = false;
	private volatile boolean abort = false;
	private long abortTimeOut;
	private final String[] cmds;
	private final String[] envp;
	private final File fromDir;
	
	/**
	 * Setup the OSProcess with a command and its options.
	 * @param cmds The command to execute (.exe for instance).
	 * @param envp Environment variables.
	 * @param fromDir From directory.
	 * @param timeOutInSeconds Number of seconds before the process is aborted.
	 */
	public OSProcess(String[] cmds, String[] envp, File fromDir, int timeOutInSeconds) {
		// check and set
		if (cmds == null || cmds.length == 0) {
			throw new IllegalArgumentException("A command to execute is mandatory.");
		}
		this.cmds = cmds;
		this.envp = envp;
		this.fromDir = fromDir;
		setAbortTimeOut(timeOutInSeconds);
	}

	/**
	 * Setup the OSProcess with a supported command.
	 * Every command is prepended with <code>cmd.exe /C</code> or 
	 * <code>/bin/sh -c</code>  depending on the runtime OS.
	 * @param cmd The command to execute (.exe for instance).
	 * @param envp Environment variables.
	 * @param fromDir From directory.
	 * @param timeOutInSeconds Number of seconds before the process is aborted.
	 */
	public OSProcess(String cmd, String[] envp, File fromDir, int timeOutInSeconds) {
		// check
		if (cmd == null) {
			throw new IllegalArgumentException("A command to execute is mandatory.");
		}
		// setup and convert to existing commands 
		ArrayList<String> cmdList = new ArrayList<String>();
		if (windowsOS) {
			cmdList.add("cmd.exe");
			cmdList.add("/C");
		} else {
			// Unix varieties
			cmdList.add("/bin/sh");
			cmdList.add("-c");
		}
		cmdList.add(cmd);
		// finish up
		this.cmds = cmdList.toArray(new String[cmdList.size()]);
		this.envp = envp;
		this.fromDir = fromDir;
		setAbortTimeOut(timeOutInSeconds);
	}
	
	/**
	 * Set the timeout counter for this OSProcess. Any negative or zero values use
	 * the default abort timeout unit.
	 * @param timeOutInSeconds Number of seconds to wait.
	 */
	private void setAbortTimeOut(int timeOutInSeconds) {
		if (timeOutInSeconds<1) {
			// A time-out of zero or less uses the default: 1200 s gives 1,200,000 ms.
			abortTimeOut = defaultTimeOutSeconds * 1000L;
		} else {
			// Multiplying by a long avoids int overflow; 3,000,000 s would exceed the int range as
			// milliseconds.
			abortTimeOut = timeOutInSeconds * 1000L;
		}
	}
	
	/**
	 * Starts the process and runs until: <br/>
	 * - it is abort()'ed<br/>
	 * - the sub-process has ended<br/>
	 * - its internal abort time is reached<br/>
	 * - the internal abort variable is set<br/>
	 * State is also shown with <code>toString()</code><p/>
	 * Subsequent runs are not possible, instead make a new OSProcess. 
	 */
	public void run() {
		// A second run() throws, because output, status and flags are kept from the first run.
		if (started) {
			throw new RuntimeException("Cannot start an OSProcess twice, create a new OSProcess instead.");
		}
		started = true;
		Process p = null;
		StringBuilder stdout = new StringBuilder("");
		StringBuilder stderr = new StringBuilder("");
		Reader stdout_reader = null;
		Reader stderr_reader = null;
		boolean stdoutclosed = false;
		boolean stderrclosed = false;
		char[] cbuf = new char[1024];
		// The deadline counts from before exec, so process start-up time is included in the
		// time-out.
		long abortTime = System.currentTimeMillis() + abortTimeOut;
		try {
			p = Runtime.getRuntime().exec(cmds, envp, fromDir);
			stdout_reader = new InputStreamReader(p.getInputStream());
			stderr_reader = new InputStreamReader(p.getErrorStream());
			// Both pipes are drained while waiting. A child that fills an unread pipe buffer can
			// block and never exit.
			while (!done && !abort) {
				boolean readSomething=false;
				// Taken before the reads, so a pass that ends the loop has read all output that
				// the process wrote before its exit.
				boolean exited=!p.isAlive();
				// ready() guards each read so the loop never blocks on one stream. It can still
				// serve the other stream and check the deadline.
				if (!stdoutclosed && stdout_reader.ready()) {
					readSomething=true;
					int read = stdout_reader.read(cbuf, 0, cbuf.length);
					if (read < 0) {
						readSomething=true;
						stdoutclosed=true;
					} else if (read > 0) {
						readSomething=true;
						stdout.append(cbuf,0,read);
					}
				} 			
				if (!stderrclosed && stderr_reader.ready()) {
					int read = stderr_reader.read(cbuf, 0, cbuf.length);
					if (read < 0) {
						readSomething=true;
						stderrclosed=true;
					} else if (read > 0) {
						readSomething=true;
						stderr.append(cbuf,0,read);
					}
				}
				// The exit value is polled only when neither stream gave data in this pass, so
				// pending output is read first. exitValue() throws IllegalThreadStateException
				// while the process still runs; a process that exited during the reads gets
				// one more pass.
				if (!readSomething) {
					try {
						status = p.exitValue();
						done = exited;
					} catch (IllegalThreadStateException itx) {
						// Sleep 10th of a sec, let system do its thing
						try {
							// Sleeping 100 ms keeps the idle loop from spinning.
							Thread.sleep(100L);
						} catch (InterruptedException e) {
							// An interrupt becomes an IOException, so it takes the same abort path
							// and its message ends up in stderr.
							throw new IOException("Runtime process interrupted.");
						}
					}
				}
				// Check abort and timeout, because while otherwise
				// infinite and stdout/stderr are active, the system
				// would not break out until it is done...
				if (!done && System.currentTimeMillis() > abortTime) {
					// This is checked on every pass, so a process that keeps producing output is
					// still stopped at the deadline.
					throw new IOException("Runtime process takes too long to complete.");
				}
			}
		} catch (IOException e) {
			// A time-out, an interrupt or a stream error all end here. The exception class and
			// message are appended to the collected stderr.
			abort = true;
			stderr.append(newline);
			stderr.append(e.getClass().getName()+(e.getMessage()==null?"":": "+e.getMessage()));
			stderr.append(newline);			
		} finally {
			if (p != null) {
				// Only an unfinished process is destroyed; a finished one already has its exit
				// status.
				if (!done) {
					try {
						p.destroy();
					} catch (Throwable t) {
						stderr.append("Destroying runtime process caused error: ");
						stderr.append(t.getClass().getName()+(t.getMessage()==null?"":": "+t.getMessage()));
						stderr.append(newline);
					}
				}
				FileUtil.close(p.getErrorStream());
				FileUtil.close(p.getOutputStream());
				FileUtil.close(p.getInputStream());
			}
		    FileUtil.close(stdout_reader);
		    FileUtil.close(stderr_reader);
			this.output = stdout.toString();
			this.error = stderr.toString();		    
			// done is set whatever happened, and that is what ends the wait loop in abort().
			done = true;
		}
	}
	
	/**
	 * Notify the thread that the Runtime Process should be preliminary stopped.
	 * This method blocks until the thread is finished.
	 */
	public void abort() {
		// Before run() starts there is nothing to stop, so this returns at once.
		if (!started) {
			return;
		}
		if (!done) {
			abort=true;
		}
		// The loop polls every 100 ms until run() has finished its cleanup. Output and error are
		// set by then.
		while (!done) {
			try {
				// Failures while sleeping do not end the wait.
				Thread.sleep(100L);
			} catch (Throwable t) {
				// record the problem and keep waiting until run() has finished
				error += newline+"Abort interrupted: "+t.getClass().getName()+
						(t.getMessage()==null?"":": "+t.getMessage())+
						newline;
			}
		}
	}
	
	/**
	 * Returns whether or not this Runtime Process was/should be aborted.
	 * @return <code>true</code> if this was/should be aborted.
	 */
	public boolean isAborted() {
		return abort;
	}

	/**
	 * Get the <code>stdout</code> text.
	 * @return empty if stdout is/was not set (yet), otherwise output
	 */
	public String getOutput() {
		return this.output;
	}

	/**
	 * Get the <code>stderr</code> text.
	 * @return empty if stderr is/was not set (yet), otherwise output
	 */
	public String getError() {
		return this.error;
	}
	
	/**
	 * Get current exit value. -1 is no exit value set (yet); Otherwise 
	 * 0 usually means no errors; other values are interpreted by the command.
	 */
	public int getExitValue() {
		return this.status;
	}	
	
	@Override
	public String toString() {
		StringBuilder pinfo = new StringBuilder("OSProcess summary");pinfo.append(newline);
		if (fromDir != null) {
			pinfo.append("Start dir: ");pinfo.append(fromDir.getAbsolutePath());pinfo.append(newline);
		}
		if (envp != null) {
			pinfo.append("Env props: ");pinfo.append(newline);pinfo.append(Arrays.toString(envp));pinfo.append(newline);
		}
		pinfo.append("Command: ");pinfo.append(newline);pinfo.append(Arrays.toString(cmds));pinfo.append(newline);
		if (abort) {
			pinfo.append("Process was ABORTED.");pinfo.append(newline);
		}
		if (abort  || done) {
			pinfo.append("Status: ");pinfo.append(getExitValue());pinfo.append(newline);
			if (getError().isEmpty() && getOutput().isEmpty()) {
				pinfo.append("No output available.");
			} else {
				if (!getError().isEmpty()) {
					pinfo.append("Error output: ");pinfo.append(getError());pinfo.append(newline);
				}
				if (!getOutput().isEmpty()) {
					pinfo.append("Output: ");pinfo.append(getOutput());pinfo.append(newline);
				}
			}
		} else {
			pinfo.append("Process has not been executed yet.");
		}
		return pinfo.toString();
	}
	
	/**
	 * Small test print/debug disp method.
	 * @param args The command to execute; when empty an echo command is used.
	 */
	public static void main(String ... args) {
		File startDir = new File(System.getProperty("user.dir"));
		// With arguments the command starts empty, and the arguments are joined with single
		// spaces.
		String cmd = args.length>0 ? "" : "echo Hello World!";
		for (int i=0;i<args.length;i++) {
			cmd+=((i>0?" ":"")+args[i]);
		}
		// A time-out of 0 selects the default time-out.
		OSProcess p = new OSProcess(cmd, null, startDir, 0);
		System.out.println("Executing [" + cmd + "] in "+startDir);
		p.run();
		System.out.println(p.toString());		
	}

	
}
