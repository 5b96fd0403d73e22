/*
 * Starts LaunchLoader in a child JVM with a jar holding META-INF/Service on its class path and
 * reads its output on a separate thread. The test then checks that touching the jar, and adding a
 * file to its folder, each produce exactly one event line.
 */
package ca.pelvirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.JavaProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LaunchLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Filled by the reader thread and drained by the test thread; the blocking queue lets them
	 * share it.
	 */
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	@Test
	public void reportsEachChangeToAServiceJarAndItsFolderOnce() throws Exception {
		File dir = tmp.newFolder("svc").getCanonicalFile();
		File jar = new File(dir, "svc.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		out.putNextEntry(new ZipEntry("META-INF/Service"));
		out.write("svc\n".getBytes());
		out.close();

		final Process p = JavaProcess.start(dir, "-cp", JavaProcess.classPath(jar.getPath()), LaunchLoader.class.getName());
		try {
			new Thread() {
				public void run() {
					try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
						for (String line = in.readLine(); line != null; line = in.readLine()) {
							lines.add(line);
						}
					} catch (Exception e) {
						// the process was stopped
					}
				}
			}.start();
			String line;
			do {
				// Skips earlier lines. A null after 30 quiet seconds ends the wait, and the
				// assertion below then fails.
				line = lines.poll(30, TimeUnit.SECONDS);
			} while (line != null && !line.startsWith("Added jar: "));
			assertEquals("Added jar: " + jar, line);
			// Lets the file monitors, which poll once a second, settle before anything changes.
			Thread.sleep(1500);

			// Moves the jar's time ten seconds ahead, a change its monitor's lastModified
			// comparison picks up.
			jar.setLastModified(jar.lastModified() + 10000);
			assertEquals("[event: ca.pelvirex.java.file.FileMonitor$FileChangedEvent " + jar + "]", events().toString());

			// A new file changes the folder's own time; exactly one event, for the folder, is
			// expected.
			new File(dir, "other.jar").createNewFile();
			assertEquals("[event: ca.pelvirex.java.file.FileMonitor$FileChangedEvent " + dir + "]", events().toString());
		} finally {
			p.destroy();
		}
	}

	@Test
	public void loadsClassesWithNoServiceJar() throws Exception {
		assertEquals(String.class, new LaunchLoader().loadClass("java.lang.String"));
	}

	/** The event lines printed in the next few seconds. */
	private List<String> events() throws InterruptedException {
		// 3.5 seconds covers more than three one-second polls, so a repeated report would show up
		// as a second line.
		Thread.sleep(3500);
		List<String> events = new ArrayList<String>();
		for (String line = lines.poll(); line != null; line = lines.poll()) {
			assertTrue(line, line.startsWith("event: "));
			events.add(line);
		}
		return events;
	}
}
