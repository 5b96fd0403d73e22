package ca.pelvirex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/** The class that the Launcher tests start: prints its arguments, and exits with 69 (restart) once when -Dflag names a file still to be made. */
public class Hello {
	public static void main(String[] args) throws IOException {
		System.out.println("Hello " + String.join(" ", args) + " greeting=" + System.getProperty("greeting") + " ext=" + System.getProperty("extLoaderDir"));
		String flag = System.getProperty("flag");
		// createNewFile is true only when it made the file. The first run exits 69, and later
		// runs, finding the file, exit 0.
		if (flag != null && new File(flag).createNewFile()) {
			System.exit(69);
		}
	}

	/** Writes a jar that holds only this class. */
	static void writeJar(File jar) throws IOException {
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("ca/pelvirex/Hello.class"));
			// The jar holds the class's own compiled bytes, read from the class path.
			out.write(Hello.class.getResourceAsStream("Hello.class").readAllBytes());
		}
	}
}
