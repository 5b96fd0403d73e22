/*
 * Runs SimpleSwitcher, which picks an app by the name in its first argument, in a child JVM, and
 * once in this JVM to write the app list.
 */
package ca.pelvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleSwitcherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runsAListedAppByNameInAnyCaseWithTheRemainingArguments() throws Exception {
		// The name matches in any case, and the remaining --help goes to Launcher, whose usage is
		// expected.
		JavaProcess p = JavaProcess.runMain(tmp.getRoot(), SimpleSwitcher.class.getName(), "lAUNCHer", "--help");
		assertEquals(p.output, 0, p.exit);
		assertTrue(p.output, p.output.contains("Usage:\nca.pelvirex.Launcher descriptor.env"));
	}

	@Test
	public void anUnknownNameListsTheApps() throws Exception {
		JavaProcess p = JavaProcess.runMain(tmp.getRoot(), SimpleSwitcher.class.getName(), "nosuch");
		assertEquals(p.output, 255, p.exit);
		assertTrue(p.output, p.output.contains("No app named: nosuch"));
		// Each listed app shows its short name with its class.
		assertTrue(p.output, p.output.contains("ProjectMaker (ca.pelvirex.project.ProjectMaker)"));
	}

	@Test
	public void packageWritesTheAppList() throws Exception {
		File dir = tmp.newFolder("build");
		// Called in the test's own JVM, so --package must return rather than exit.
		SimpleSwitcher.main(new String[] { "--package", dir.getPath(), Launcher.class.getName(), SimpleSwitcher.class.getName() });
		String lst = new String(Files.readAllBytes(new File(dir, "META-INF/apps.lst").toPath()));
		assertTrue(lst, lst.startsWith("# Application classes.  Used by: ca.pelvirex.SimpleSwitcher\n"));
		assertTrue(lst, lst.endsWith("\nca.pelvirex.Launcher\n"));
	}
}
