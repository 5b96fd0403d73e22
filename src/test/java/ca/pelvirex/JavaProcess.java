package ca.pelvirex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a class of the build in a new JVM, as a user would start it, and keeps what it printed. */
public class JavaProcess {
	public final int exit;
	public final String output;

	private JavaProcess(int exit, String output) {
		this.exit = exit;
		this.output = output;
	}

	/** The test class path, with the given entries added. */
	public static String classPath(String... extra) {
		String cp = System.getProperty("java.class.path");
		for (String curr : extra) {
			cp += File.pathSeparator + curr;
		}
		return cp;
	}

	/** Starts java with the given arguments (after "java") in dir, without waiting. */
	public static Process start(File dir, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>();
		// The child runs on the same Java installation as the tests.
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so output holds both in the order written.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
	}

	/** Runs java with the given arguments (after "java") in dir, and waits for it. */
	public static JavaProcess run(File dir, String... args) throws Exception {
		Process p = start(dir, args);
		// Closing stdin makes a child that reads input see end of stream instead of waiting.
		p.getOutputStream().close();
		// This read blocks until the child closes its output, so the 120 s limit applies only
		// after that.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("still running: " + out);
		}
		return new JavaProcess(p.exitValue(), out);
	}

	/** Runs a main class with the test class path in dir: the class name, then its arguments. */
	public static JavaProcess runMain(File dir, String... classAndArgs) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("-cp", classPath()));
		args.addAll(Arrays.asList(classAndArgs));
		return run(dir, args.toArray(new String[0]));
	}
}
