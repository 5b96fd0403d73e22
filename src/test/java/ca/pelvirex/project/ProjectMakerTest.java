/*
 * Runs ProjectMaker through SimpleSwitcher in a child JVM to lay out a project under a fresh root,
 * once bare and once with bases added from jars.
 */
package ca.pelvirex.project;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.pelvirex.JavaProcess;
import ca.pelvirex.SimpleSwitcher;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectMakerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void makesAProjectInAFreshRoot() throws Exception {
		byte[] launchJar = "the launch jar".getBytes();
		// The launch jar is taken from the working folder; the test later expects these exact
		// bytes in lib/java.
		Files.write(new File(tmp.getRoot(), "pelvirex-launch.jar").toPath(), launchJar);

		JavaProcess p = JavaProcess.runMain(tmp.getRoot(), SimpleSwitcher.class.getName(), "ProjectMaker", "--root", "newproj");
		assertEquals(p.output, 0, p.exit);
		File root = new File(tmp.getRoot(), "newproj");
		List<String> buildXml = Files.readAllLines(new File(root, "build.xml").toPath());
		assertTrue(buildXml.get(0), buildXml.get(0).startsWith("<project name=\"newproj\" "));
		assertTrue(Files.readAllLines(new File(root, "etc/build.properties").toPath()).contains("project.name=newproj"));
		assertTrue(new File(root, "src").isDirectory());
		assertArrayEquals(launchJar, Files.readAllBytes(new File(root, "lib/java/pelvirex-launch.jar").toPath()));
		assertFalse(new File(root, "GREETING").exists());
		assertTrue(p.output, p.output.contains("\nProject laid out: "));
	}

	@Test
	public void withAddsTheBasesFilesAndSkipsAnUnknownName() throws Exception {
		// The base named pelvirextest goes in a folder of that name, with the name also inside the
		// jar's file name.
		File base = new File("/opt/workspace/pelvirextest/pelvirex-pelvirextest-base.jar");
		base.getParentFile().mkdirs();
		// Passing a Manifest adds a META-INF entry, as does NOTICE below; no META-INF folder is
		// expected in the project.
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(base), new Manifest());
		jar.putNextEntry(new ZipEntry("etc/pelvirextest.properties"));
		jar.write("test.base=1\n".getBytes());
		jar.putNextEntry(new ZipEntry("META-INF/NOTICE"));
		jar.close();

		JavaProcess p = JavaProcess.runMain(tmp.getRoot(), SimpleSwitcher.class.getName(), "ProjectMaker", "--root", "withproj", "--with", "pelvirextest,nosuchbase");
		assertEquals(p.output, 0, p.exit);
		File root = new File(tmp.getRoot(), "withproj");
		assertTrue(new File(root, "etc/pelvirextest.properties").exists());
		assertFalse(new File(root, "META-INF").exists());
		// An unknown base is reported, but it neither fails the run nor stops the layout.
		assertTrue(p.output, p.output.contains("Error including: nosuchbase  Not installed."));
		assertTrue(new File(root, "src").isDirectory());
	}
}
