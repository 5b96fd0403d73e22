package ca.pelvirex;

import java.io.File;
import java.io.IOException;

/** The class that the Launcher tests start: prints its arguments, and exits with 69 (restart) once when -Dflag names a file still to be made. */
public class Hello {
	public static void main(String[] args) throws IOException {
		System.out.println("Hello " + String.join(" ", args) + " greeting=" + System.getProperty("greeting") + " ext=" + System.getProperty("extLoaderDir"));
		String flag = System.getProperty("flag");
		if (flag != null && new File(flag).createNewFile()) {
			System.exit(69);
		}
	}
}
