/*
 * Runs class-loader code in child JVMs started through JavaProcess, plus one check in this JVM.
 * One test compiles a class into a folder that only the loader named by -DextLoaderDir can reach
 * and runs Guarded. Another serves Hello from a jar named in a gzip index, with
 * DownloadingClassLoader as the system loader. The last lists a resource from a folder added to a
 * CustomClassLoader.
 */
package ca.pelvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassLoadersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theGuardedMainRunsOnceInsideTheLoaderAndReachesItsDirectory() throws Exception {
		File dyn = tmp.newFolder("dyn");
		File src = new File(tmp.getRoot(), "Plug.java");
		Files.write(src.toPath(), "package plug; public class Plug {}".getBytes());
		// The compiler returns 0 on success, and plug/Plug.class then exists only under dyn, not
		// on the test class path, so Guarded's Class.forName can succeed only inside the loader.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dyn.getPath(), src.getPath()));

		JavaProcess p = JavaProcess.run(tmp.getRoot(), "-DextLoaderDir=" + dyn, "-cp", JavaProcess.classPath(), Guarded.class.getName(), "a");
		assertEquals(p.output, 0, p.exit);
		// Counts lines that start with "body ": output with one such line splits into two pieces,
		// giving 1, so the guarded body printed exactly once.
		assertEquals(p.output, 1, p.output.split("\nbody ").length - 1);
		assertTrue(p.output, p.output.contains("\nbody a in ca.pelvirex.CustomClassLoader$CustomURLClassLoader\n"));
		assertTrue(p.output, p.output.contains("\nplug: plug.Plug\n"));
	}

	@Test
	public void theDownloadingLoaderFetchesTheJarItsIndexNames() throws Exception {
		File base = new File("/opt/workspace/lib/t");
		base.mkdirs();
		Hello.writeJar(new File(base, "pelvirex-test-hello.jar"));
		GZIPOutputStream index = new GZIPOutputStream(new FileOutputStream(new File(base, "packages.gz")));
		// Lists Hello under the ':'-prefixed name of the jar just written, after a '#' line and an
		// entry for a jar that does not exist.
		index.write("# test index\n:pelvirex-test-other.jar\nca.pelvirex.Other\n:pelvirex-test-hello.jar\nca.pelvirex.Hello\n".getBytes());
		index.close();
		// Only the location holding DownloadingClassLoader becomes the child's class path.
		String classes = new File(DownloadingClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();

		JavaProcess p = downloading(classes, "ca.pelvirex.Hello");
		assertEquals(p.output, 0, p.exit);
		assertTrue(p.output, p.output.contains("\nHello x greeting=null ext=null\n"));

		// A class path entry for a jar that does not exist must not stop the run.
		p = downloading(classes + File.pathSeparator + "missing.jar", "ca.pelvirex.Hello");
		assertEquals(p.output, 0, p.exit);

		p = downloading(classes, "ca.pelvirex.NotListed");
		// A class the index does not list ends the child with status 1 and a
		// ClassNotFoundException.
		assertEquals(p.output, 1, p.exit);
		assertTrue(p.output, p.output.contains("ClassNotFoundException: ca.pelvirex.NotListed"));
	}

	@Test
	public void resourcesOfAnAddedDirectoryAreListed() throws Exception {
		File dir = tmp.newFolder("res");
		new File(dir, "pelvirex-test.txt").createNewFile();
		CustomClassLoader loader = new CustomClassLoader(getClass().getClassLoader(), "test");
		loader.addURL(dir.toURI().toURL());
		// The resource name is unique, so the only URL expected is the file in the added folder.
		assertEquals(Arrays.asList(new File(dir, "pelvirex-test.txt").toURI().toURL()), Collections.list(loader.getResources("pelvirex-test.txt")));
	}

	private JavaProcess downloading(String classes, String className) throws Exception {
		// Each child gets a fresh java.io.tmpdir, so nothing an earlier run left there is seen.
		// java.system.class.loader makes the JVM install DownloadingClassLoader as its system
		// loader.
		return JavaProcess.run(tmp.getRoot(), "-Djava.io.tmpdir=" + tmp.newFolder(), "-Djava.system.class.loader=" + DownloadingClassLoader.class.getName(),
				"-cp", classes, className, "x");
	}
}
