/*
 * Checks Launcher, run through SimpleSwitcher in a child JVM, against an app folder built before
 * each test: a jar holding Hello under lib and env files under bin. The tests cover variable,
 * include and resolver substitution, the generated restart script, and the choice of env file when
 * none or several are present.
 */
package ca.pelvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Canonical, so paths built from it match the ones the child prints.
	 */
	private File app;

	/** Handed in by the user on the Launcher's class path, for {resolve:...}. */
	public static class Resolver implements LaunchResolver {
		@Override
		public String resolve(Launcher launcher) {
			return "resolved";
		}
	}

	@Before
	public void makeApp() throws Exception {
		app = tmp.newFolder("app").getCanonicalFile();
		new File(app, "lib").mkdir();
		new File(app, "bin").mkdir();
		Hello.writeJar(new File(app, "lib/hello-1.jar"));
		write("bin/common.inc", "who=world\n");
		// Traced: greeting becomes hi:world:resolved, from GREET in this file, who from common.inc
		// and the Resolver. cp's glob matches lib/hello-1.jar, and -Dflag names a file in the
		// working folder that Hello creates, exiting 69, when it is still missing.
		write("bin/hello.env", "class=ca.pelvirex.Hello\ncp=lib/hello*\nargs=one two\ninclude=common.inc\nGREET=hi\n"
				+ "jvmArgs=-Dflag=flag -Dgreeting=$GREET:{who}:{resolve:" + Resolver.class.getName() + "}\ndynLoaderDir=dyn\n");
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(app, name).toPath(), text.getBytes());
	}

	@Test
	public void launchesTheClassTheEnvDescribesWithTheExtraArguments() throws Exception {
		JavaProcess p = JavaProcess.runMain(app, SimpleSwitcher.class.getName(), "Launcher", "bin/hello.env", "x", "y");
		assertEquals(p.output, 0, p.exit);
		// The env's args one two come before the extra x y, and ext is dynLoaderDir resolved
		// against the app folder, which the next line expects to exist.
		assertTrue(p.output, p.output.contains("\nHello one two x y greeting=hi:world:resolved ext=" + new File(app, "dyn") + "\n"));
		assertTrue(new File(app, "dyn").isDirectory());

		// LIB is used before the line that sets it. args mixes an included variable, a lone '{'
		// kept as it is, and $PLATFORM, which the test expects to become linux.
		write("bin/vars.env", "class=ca.pelvirex.Hello\ncp=$LIB/hello-1.jar\nLIB=" + new File(app, "lib") + "\nargs={who} a{b $PLATFORM/\ninclude=common.inc\n");
		// Run from bin with a bare name, so the env file and its include are found there.
		p = JavaProcess.runMain(new File(app, "bin"), SimpleSwitcher.class.getName(), "Launcher", "vars.env");
		assertEquals(p.output, 0, p.exit);
		assertTrue(p.output, p.output.contains("\nHello world a{b linux/ greeting=null ext=null\n"));
	}

	@Test
	public void makeScriptWritesAScriptThatRestartsOn69() throws Exception {
		JavaProcess p = JavaProcess.runMain(app, SimpleSwitcher.class.getName(), "Launcher", "--make-script", "bin/hello.env");
		assertEquals(p.output, 0, p.exit);
		File script = new File(app, "bin/hello.sh");
		assertTrue(p.output, p.output.contains("Wrote script: " + script));
		assertTrue(script.canExecute());

		Process run = new ProcessBuilder(script.getPath(), "z").directory(app).redirectErrorStream(true).start();
		assertTrue(run.waitFor(60, TimeUnit.SECONDS));
		String out = new String(run.getInputStream().readAllBytes());
		assertEquals(out, 0, run.exitValue());
		String hello = "Hello one two z greeting=hi:world:resolved ext=" + new File(app, "dyn") + "\n";
		// Hello exits 69 on the first run because it creates the flag file. The script restarts
		// it, and the second run finds the file already there and exits 0.
		assertEquals(hello + "Exited with 69\nRestarting\n" + hello + "Exited with 0\n", out);
	}

	@Test
	public void aMissingEnvFileIsAnErrorAndSeveralAreListed() throws Exception {
		JavaProcess p = JavaProcess.runMain(app, SimpleSwitcher.class.getName(), "Launcher", "bin/nosuch.env");
		assertEquals(p.output, 255, p.exit);
		assertTrue(p.output, p.output.contains("Error: env file does not exist: " + new File(app, "bin/nosuch.env")));

		p = JavaProcess.runMain(app, SimpleSwitcher.class.getName(), "Launcher");
		// With no env named and only hello.env in bin, that one runs.
		assertEquals(p.output, 0, p.exit);
		assertTrue(p.output, p.output.contains("\nHello one two greeting=hi:world:resolved ext=" + new File(app, "dyn") + "\n"));

		write("bin/other.env", "class=Other\n");
		p = JavaProcess.runMain(app, SimpleSwitcher.class.getName(), "Launcher");
		// With a second env file in bin, the launcher does not choose between them; it exits with
		// status 188 and lists both.
		assertEquals(p.output, 256 - 68, p.exit);
		assertTrue(p.output, p.output.contains("Multiple choices found, specify which to run:\n"));
		assertTrue(p.output, p.output.contains("\n\thello.env\n") && p.output.contains("\n\tother.env\n"));
	}
}
