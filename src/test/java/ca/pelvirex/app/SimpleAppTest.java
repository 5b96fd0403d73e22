/*
 * Runs a small SimpleApp subclass in a child JVM to check argument parsing: a value, a default, a
 * flag and a missing required argument.
 */
package ca.pelvirex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.JavaProcess;

import java.io.File;

import org.junit.Test;

public class SimpleAppTest {

	public static class TryApp extends SimpleApp {
		static {
			// Records TryApp in the inherited appClass when the class is initialized.
			appClass = TryApp.class;
		}
		private Argument name;
		private Argument level;
		private Argument verbose;

		public TryApp() {
			super("Tries the arguments");
		}

		@Override
		protected void specArgs() {
			name = createArgument("--name", "The name.");
			level = createArgument("--level", "3", "The level.");
			verbose = createArgument("--verbose", "Says more.");
			// A singleton takes no value, so --verbose on its own counts as provided.
			verbose.singleton = true;
		}

		@Override
		protected void doRun() {
			System.out.println("level=" + level.getValue() + " verbose=" + verbose.isProvided());
			System.out.println("name=" + name.getValue());
		}
	}

	@Test
	public void parsesValuesDefaultsAndFlags() throws Exception {
		JavaProcess p = JavaProcess.runMain(new File("."), TryApp.class.getName(), "--name", "x", "--verbose");
		assertEquals(p.output, 0, p.exit);
		assertTrue(p.output, p.output.contains("level=3 verbose=true\nname=x\n"));
	}

	@Test
	public void aMissingRequiredArgumentStopsWithHelp() throws Exception {
		JavaProcess p = JavaProcess.runMain(new File("."), TryApp.class.getName(), "--level", "5");
		assertEquals(p.output, 255, p.exit);
		// The test expects the body's output as well as the error, with status 255 and help that
		// shows the default.
		assertTrue(p.output, p.output.contains("level=5 verbose=false\n"));
		assertTrue(p.output, p.output.contains("Required parameter not provided: --name"));
		assertTrue(p.output, p.output.contains("--level [val]: The level. (default: 3)"));
	}
}
