package ca.pelvirex.java.run;

import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.util.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**spins up and runs a command as a native process, simply. Just call
 * getCapturedOutput() after the run finishes to get the output. You can also
 * use the listener approach or simple step approach.</br> <code>
 * SimpleRunner runner = new SimpleRunner("ls -l");
 * runner.captureOutput();
 * runner.run();
 * String output = runner.getCapturedOutput();
 * </code> </br></br> <code>
 * SimpleRunner runner = new SimpleRunner("ls -l");
 * runner.captureOutput(listener); // Set a listener
 * runner.start(); // start async
 * //
 * int exitValue = runner.waitFor();
 * </code>
 * @see SimpleRunner#captureOutput(RunListener)
 * @see SimpleRunner#captureOutput()
 * */
public class SimpleRunner {
	private static final int MAX_SAVED_ERROR_LINES = 100;
	protected transient String[] cmd;
	private transient Process p;
	private transient String output;
	private transient boolean verbose = false;
	private transient boolean captureOuts = false;
	private transient boolean sim;
	private transient boolean killed;
	private transient boolean quiet;
	private transient Exception throwOnKill;
	private BufferedReader in;
	private BufferedReader ein;
	private final Map<String, String> envMap = new HashMap<>();
	private File workingDir = null;
	private RunListener listener;
	private final List<String> errors = new ArrayList<>();
	private long maxTime;
	private ExpireCheckThread timerThread;
	private long startTime;

	/** Simple runner with simple space separated command string.
	 * @see RunListener */
	public SimpleRunner(String cmd) {
		// The command is split on single spaces with no quoting, so two spaces in a row give an
		// empty argument and an argument cannot contain a space.
		this(cmd.split(" "));
	}

	/**Runner for a command given as a list of arguments. */
	public SimpleRunner(List<String> cmdList) {
		this.cmd = listToArray(cmdList);
	}
	/**Runner for a command given as an argument array. */
	public SimpleRunner(String[] cmd) {
		this.cmd = cmd;
	}

	/**Captures stdout and stderr, available via getCapturedOutput() after the run. */
	public void captureOutput() {
		captureOuts = true;
	}

	/**does exactly nothing, except print the command that it's going to execute.  Handy. */
	public void simulate() {
		sim = true;
	}

	protected String[] listToArray(List<String> cmdList) {
		String[] cmd = new String[cmdList.size()];
		for (int i = 0; i < cmdList.size(); i++) {
			cmd[i] = cmdList.get(i);
		}
		return cmd;
	}

	/**
	 * Used by waitFor only when no output is read. It enforces maxTime by polling every 500 ms and
	 * destroying the process once the time has passed.
	 */
	public class ExpireCheckThread extends Thread {

		public ExpireCheckThread() {
			super("expire-checker");
			this.setDaemon(true);
			// The thread starts itself, so constructing it is enough to begin the timing.
			start();
		}

		public boolean finished; // poor man's concurrency
		public boolean expired = false;

		@Override
		public void run() {
			finished = false;
			while (!finished) {
				if (!hasExpired()) {
					synchronized (this) {
						try {
							sleep(500);
						} catch (InterruptedException e) {
							// expect this from finish, etc.
						}
					}
				} else {
					// Marks the run as expired only if the process was still running when the time
					// ran out, so a process that already exited is not reported as killed.
					expired = isRunning();
					if (p != null) {
						p.destroy();
					}
					break;
				}
			}
		}

		public void finish() {
			finished = true;
		}

	}

	/**Starts the command and waits for it to finish, returning the exit value. */
	public int run() throws IOException, InterruptedException {
		// When simulating, nothing is started and no listener calls are made.
		if (sim) {
			System.out.println("Would exec: " + TextUtil.arrayToString(cmd));
			return 0;
		}
		start();
		// onStart is called only after start has returned, so the process already exists when the
		// listener runs.
		if (listener != null) listener.onStart(this);
		int exit = waitFor();
		if (listener != null) listener.onFinish(this, exit);
		return exit;
	}

	/**Same as run(). */
	public int execAndWait() throws IOException, InterruptedException {
		return run();
	}

	public void execAndWaitAssert() throws IOException, InterruptedException {
		runAssert();
	}

	/** Add an environment variable to the process pre-start*/
	public void addEnvironment(String name, String value) {
		this.envMap.put(name, value);
	}

	/**
	 * Returns null when simulating.
	 */
	public Process start() throws IOException {
		if (sim) {
			System.out.println("Would exec: " + TextUtil.arrayToString(cmd));
			return null;
		}

		if (!quiet) {
			System.out.println("Running: " + TextUtil.arrayToString(cmd));
		}
		// A null envp makes the child inherit this process's environment unchanged. A non-null
		// envp replaces it entirely, so the added variables are laid over a copy of the current
		// one.
		String[] envp = null;
		if (!envMap.isEmpty()) {
			Map<String, String> inherited = new HashMap<>(System.getenv());
			inherited.putAll(envMap);
			envp = new String[inherited.size()];
			int i = 0;
			for (String key : inherited.keySet()) {
				envp[i] = key + "=" + inherited.get(key);
				i++;
			}
		}
		if (workingDir != null) {
			p = Runtime.getRuntime().exec(cmd, envp, workingDir);
		} else {
			p = Runtime.getRuntime().exec(cmd, envp);
		}

		// Readers exist only under this condition. waitFor tests the same condition to pick
		// between reading the output and plainly waiting.
		if (listener != null || captureOuts || verbose) {
			output = "";
			this.in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			this.ein = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			killed = false;
		}
		// Set after exec. hasExpired treats 0 as not started, so maxTime counts from here.
		startTime = System.currentTimeMillis();
		return p;
	}

	public void setWorkingDir(File dir) {
		this.workingDir = dir;
	}

	/** Wait on this return value, can be used to start the process, then
	 * wait later...
	 *
	 * @throws KilledException can be thrown if the process was killed to satisfy
	 *             our maximum run time specified via
	 *             {@link #setMaxTime(long)} */
	public int waitFor() throws IOException, InterruptedException {
		int exit = 0;
		try {

			if (listener != null || captureOuts || verbose) {
				try {
					// Each pass checks for expiry, drains what is available, then tries the exit
					// value. It waits up to 500 ms on p between passes, and stop() and kill()
					// notifyAll on p to cut that wait short.
					while (!killed) { // killed can be set in another thread.
						if (this.hasExpired() && isRunning()) {
							killed = true;
							p.destroy();
						}
						this.shuffle(this.in, this.ein);
						synchronized (p) {
							try {
								exit = p.exitValue();
								break;
							} catch (IllegalThreadStateException e) {
								// keep trying
								p.wait(500);
							}
						}
					}
					// A last drain after exit picks up lines written between the final pass and
					// the exit.
					this.shuffle(this.in, this.ein);
				} finally {
					// The readers are closed even if a drain throws.
					this.in.close();
					this.ein.close();
					this.in = this.ein = null;
				}
			} else {
				timerThread = null;
				// Without readers nobody polls, so the timer thread does the timing.
				if (maxTime > 0) timerThread = new ExpireCheckThread();
				exit = p.waitFor();
				// An expired timer is left as it is so that its expired flag survives for the
				// check below.
				if (this.timerThread != null && !this.timerThread.expired) {
					this.timerThread.finish();
					this.timerThread.interrupt();
				}
			}
		} finally {
			closeStreams(p);
		}

		// A kill only raises this when the time has really run out. p is not cleared on this path,
		// so getProcess() still returns the killed process.
		if ((killed || (timerThread != null && timerThread.expired)) && this.hasExpired()) {
			throw new KilledException(
					"Maximum time of: " + this.maxTime + " has expired.  Process did not finish.");
		}

		this.p = null;
		if (throwOnKill != null) {
			throw new KilledException("thrown on kill", throwOnKill);
		}
		if (captureOuts) {
			// parseCaptured is skipped when nothing was printed.
			if (output.length() > 0) {
				this.parseCaptured(output);
			}
		}
		return exit;
	}

	public static void closeStreams(Process p) {
		if (p == null) return;
		closeQuietly(p.getErrorStream());
		closeQuietly(p.getInputStream());
		closeQuietly(p.getOutputStream());
	}

	private static void closeQuietly(InputStream aStream) {
		if (aStream == null) return;
		try {
			aStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void closeQuietly(OutputStream aStream) {
		if (aStream == null) return;
		try {
			// Flush failure is ignored so that the close is still tried.
			aStream.flush();
		} catch (IOException e1) {
			// ignored, closing anyway
		}
		try {
			aStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean hasExpired() {
		if (maxTime == 0) return false;
		if (startTime == 0) return false; // not started yet
		// Example: startTime 1000 and maxTime 500 give expired at any time after 1500.
		return System.currentTimeMillis() > startTime + maxTime;
	}

	/** Process capture output. */
	protected void parseCaptured(String output) {
		// does nothing, for subclasses.
	}

	/** Whether the process has been started and has not yet exited. */
	public boolean isRunning() {
		if (p == null) return false;
		try {
			p.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}

	private void shuffle(BufferedReader in, BufferedReader ein) throws IOException {
		String line = "";

		// ready() reads only what is available without blocking. Lines still in transit are read
		// on a later pass.
		while (in.ready()) {
			line = in.readLine();
			// Only the text after the first carriage return is kept. Example: "a\rb" becomes "b".
			if (line.contains("\r")) {
				line = line.substring(line.indexOf("\r") + 1);
			}
			onReadLine(line);
			if (verbose) {
				System.out.println(line);
			}
			if (listener != null) {
				listener.onReadLine(this, RunListener.Source.STD_OUT, line);
			}

			if (captureOuts) {
				output += line + "\n";
			}
		}

		// then drain stderr, keeping the most recent lines for error reports
		while (ein.ready()) {
			line = ein.readLine();
			if (line.contains("\r")) {
				line = line.substring(line.indexOf("\r") + 1);
			}
			// Removing before adding keeps at most 101 lines: at 101, one is dropped and the new
			// one makes 101 again.
			if (errors.size() > MAX_SAVED_ERROR_LINES) {
				errors.remove(0);
			}
			errors.add(line);
			onReadErrorLine(line);
			if (verbose) {
				System.err.println(line);
			}
			if (listener != null) {
				listener.onReadLine(this, RunListener.Source.STD_ERR, line);
			}
			if (captureOuts) {
				output += line + "\n";
			}
		}

	}

	/** Called for each line read from stderr; can be overridden by subclasses */
	protected void onReadErrorLine(String line) {}

	/** Called for each line read from stdout; can be overridden by subclasses */
	protected void onReadLine(String line) {}

	/**
	 * errors is filled only while output is read (listener, capture or verbose). Otherwise the
	 * message lists no lines.
	 */
	public void waitForAssert() throws IOException, InterruptedException {
		int exit = waitFor();
		if (exit != 0) {
			String msg = "";
			for (String error : errors) {
				msg += "\t" + error + "\n";
			}
			throw new IOException("Process: " + TextUtil.arrayToString(cmd) + " exited with: " + exit
					+ "\n" + "Last errors were:\n" + msg);
		}
	}

	/** Runs and asserts that the process exits with "0" */
	public void runAssert() throws IOException, InterruptedException {
		int exit = run();
		if (exit != 0) {
			String msg = "";
			for (String error : errors) {
				msg += "\t" + error + "\n";
			}
			throw new IOException("Process: " + TextUtil.arrayToString(cmd) + " exited with: " + exit
					+ "\n" + "Last errors were:\n" + msg);
		}
	}

	public String getCapturedOutput() {
		if (!captureOuts) {
			throw new IllegalStateException(
					"Tried to get ouput without first calling setCaptureOutput()");
		}
		return output;
	}

	public void setVerbose() {
		verbose = true;
	}

	/**Attempts to stop the current process, tries to be gentle and patient,
	 * but if it doesn't finish within about 5 seconds it will be marked as
	 * 'killed' and detached */
	public void stop() {
		// After destroy it waits 1 s, then checks up to five more times 1 s apart, about 6 s in
		// all. If p was cleared meanwhile, that counts as stopped.
		if (isRunning()) {
			p.destroy();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e2) {
			}
			int count = 0;
			while (count < 5) {
				// try for 5s to close.
				try {
					if (this.p != null) {
						p.exitValue();
					}
					System.out.println("Stopped");
					break;
				} catch (IllegalThreadStateException e) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
					}
				}
				count++;
			}

			// Wakes a waitFor that is waiting on p before p may be cleared below.
			synchronized (p) {
				p.notifyAll();
			}
			if (count >= 5) {
				System.out.println(
						"Process did not finish within 5s.  Marking as killed and detaching.");
				this.p = null;
				// With p cleared and killed set, a waitFor loop ends on its next check.
				killed = true;
			}
		}
	}

	/**Kills the process immediately.  Again, can be used to detach.*/
	public void kill() {
		// Requires a started process, since p is used directly.
		p.destroy();
		synchronized (p) {
			p.notifyAll();
		}
		System.out.println("Forcefully killed.");
		this.p = null;
		killed = true;
	}

	/** Throw this exception on the next wait for.
	 *
	 * @see KilledException */
	public void killAndThrow(Exception e) {
		// Set before killing, so the next waitFor throws a KilledException with this as its cause.
		this.throwOnKill = e;
		this.kill();
	}

	public static interface RunListener {
		public static enum Source {
			STD_ERR, STD_OUT;
		}

		/** Called after the process is started. */
		public void onStart(SimpleRunner simpleRunner);

		/** Called for both stderr and stdout */
		public void onReadLine(SimpleRunner simpleRunner, Source source, String line);

		/** Called when the process has finished */
		public void onFinish(SimpleRunner simpleRunner, int exit);

	}

	public static class RunListenerAdaptor implements RunListener {
		@Override
		public void onStart(SimpleRunner simpleRunner) {}

		@Override
		public void onReadLine(SimpleRunner simpleRunner, Source source, String line) {}

		@Override
		public void onFinish(SimpleRunner simpleRunner, int exit) {}
	}

	public String getCommandString() {
		return TextUtil.arrayToString(cmd);
	}

	/** Don't output the command to execute pre-run */
	public void setQuiet(boolean quiet) {
		this.quiet = quiet;

	}

	/**
	 * @return the internal process reference without removing it from the
	 *         internal reference. This is rather unsafe so use it with care.
	 * @throws IllegalStateException if the thing being executed is not
	 *             started. */
	public Process getProcess() throws IllegalStateException {
		if (p == null) throw new IllegalStateException("Not started");
		return p;
	}

	/** Same as captureOutput(), but will invoke the given listener per line */
	public void captureOutput(RunListener listener) {
		this.listener = listener;
	}

	/**the time after which we should kill the process (in milliseconds).  0 means never. */
	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	/**Gets thrown from waitFor if the process was killed before it was done. */
	public class KilledException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public KilledException(String msg, Exception throwOnKill) {
			super(msg, throwOnKill);
		}

		public KilledException(String msg) {
			super(msg);
		}
	}

	public static class ReadLineEvent extends Event {
		public final RunListener.Source source;
		public final String line;

		public ReadLineEvent(RunListener.Source source, String line) {
			this.source = source;
			this.line = line;
		}
	}

}
