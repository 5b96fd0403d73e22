/*
 * Runs shell commands through SimpleRunner to check output capture, failure reports, the max-time
 * kill and added environment variables.
 */
package ca.pelvirex.java.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SimpleRunnerTest {

	@Test
	public void capturesTheOutput() throws Exception {
		// The 0.3 second sleep fixes the order, so stdout's line lands before stderr's in the
		// shared capture.
		SimpleRunner sr = new SimpleRunner(new String[] { "sh", "-c", "echo out; sleep 0.3; echo err >&2" });
		sr.captureOutput();
		assertEquals(0, sr.run());
		assertEquals("out\nerr\n", sr.getCapturedOutput());
	}

	@Test
	public void runAssertReportsTheExitAndTheLastErrors() throws Exception {
		SimpleRunner sr = new SimpleRunner(new String[] { "sh", "-c", "echo oops >&2; exit 3" });
		sr.captureOutput();
		try {
			sr.runAssert();
			fail("expected the failure");
		} catch (IOException e) {
			// The message holds the exit status and stderr's last lines, each indented by a tab.
			assertTrue(e.getMessage(), e.getMessage().contains("exited with: 3\nLast errors were:\n\toops\n"));
		}
	}

	@Test
	public void killsAProcessPastItsMaxTime() throws Exception {
		SimpleRunner sr = new SimpleRunner("sleep 30");
		sr.setMaxTime(500);
		long start = System.currentTimeMillis();
		try {
			sr.run();
			fail("expected the kill");
		} catch (SimpleRunner.KilledException e) {
			// Killed at 500 ms, far short of the command's 30 seconds.
			assertTrue(System.currentTimeMillis() - start < 10000);
		}

		sr = new SimpleRunner("sleep 30");
		sr.captureOutput();
		sr.setMaxTime(500);
		try {
			sr.run();
			fail("expected the kill");
		} catch (SimpleRunner.KilledException e) {
			// With capture on, the killed process is expected to have ended within five seconds.
			assertTrue(sr.getProcess().waitFor(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void aRunThatEndsWithinItsMaxTimeIsNotKilled() throws Exception {
		SimpleRunner sr = new SimpleRunner(new String[] { "sh", "-c", "sleep 0.1" });
		sr.captureOutput();
		sr.setMaxTime(400);
		assertEquals(0, sr.run());

		sr = new SimpleRunner("true");
		sr.setMaxTime(400);
		sr.start();
		// Waits past the 400 ms limit after the process has ended; waitFor still returns its 0
		// rather than a kill.
		Thread.sleep(600);
		assertEquals(0, sr.waitFor());
	}

	@Test
	public void addedVariablesJoinTheInheritedEnvironment() throws Exception {
		SimpleRunner sr = new SimpleRunner("env");
		sr.addEnvironment("PELVIREX_TEST", "1");
		sr.captureOutput();
		assertEquals(0, sr.run());
		assertTrue(sr.getCapturedOutput(), sr.getCapturedOutput().contains("PELVIREX_TEST=1\n"));
		// PATH comes through unchanged, so the added variable joins the inherited ones rather than
		// replacing them.
		assertTrue(sr.getCapturedOutput(), sr.getCapturedOutput().contains("PATH=" + System.getenv("PATH") + "\n"));
	}
}
