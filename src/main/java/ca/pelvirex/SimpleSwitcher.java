/*
 * Runs one of several main classes packaged together, picked by the first command-line argument,
 * the way a single script dispatches on its name. Runnable classes come from every
 * META-INF/apps.lst on the classpath, and a fallback name can come from the Switcher-Default
 * manifest attribute. main resolves the name through the cached registry built by getAppsByUpName,
 * then invokes the class's main reflectively through AppInfo.exec. With --package it instead
 * writes a new apps.lst listing the given classes, after checking that each has a main.
 */
package ca.pelvirex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**php style switcher for main args
 * **/
public class SimpleSwitcher {

	/**An application class runnable by the switcher, with an optional description. **/
	public static class AppInfo {
		Class<?> appClass;
		String desc;

		public AppInfo(Class<?> appClass) {
			this.appClass = appClass;
		}

		/**
		 * The Object cast makes the array a single argument instead of being spread as varargs.
		 * The InvocationTargetException wrapper is unwrapped so callers see the application's own
		 * exception.
		 */
		public void exec(String[] newArgs) throws Throwable {
			Method main = assertHasMain(appClass);
			try {
				main.invoke(appClass, (Object) newArgs );
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}
		}
	}

	private static final String APPS_LST = "apps.lst";
	private static byte[] buf;
	/**
	 * Lazily filled registry keyed by upper-cased simple class name; built at most once per run.
	 */
	private static Map<String, AppInfo> _apps;
	public static final String MANIFEST_SWITCHER_DEFAULT = "Switcher-Default";

	public static final void main(String[] args) {
		String defApp = null;
		ClassLoader loader = SimpleSwitcher.class.getClassLoader();
		try {
			// Manifests are read as Properties, whose parser also accepts "key: value" lines; the
			// first manifest that has the attribute wins.
			Enumeration<URL> ress = loader.getResources("META-INF/MANIFEST.MF");
			while (ress.hasMoreElements()) {
				URL curr = ress.nextElement();
				Properties p = new Properties();
				try {
					p.load(curr.openStream());
					if (p.containsKey(MANIFEST_SWITCHER_DEFAULT)) {
						defApp = p.getProperty(MANIFEST_SWITCHER_DEFAULT);
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		int pos = 0;
		String toExec = null;
		// pos counts the leading arguments consumed as the app name, so they are not forwarded.
		if (args.length > 0) {
			toExec = args[0];
			pos++;
		} else {
			toExec = defApp;
		}
		if (toExec == null
				|| (toExec.toUpperCase().equals("--HELP") || toExec.toUpperCase().equals("-H"))) {
			showHelp();
			System.exit(-1);
		}

		try {
			if (toExec.equals("--package")) {
				if (args.length == 1) {
					System.out.println("Expected directory for --package");
					showHelp();
					System.exit(-1);
				}
				File baseDir = new File(args[1] + "/META-INF");
				if (args.length == 2) {
					System.out.println("Expected one or more classes for --package");
					showHelp();
					System.exit(-1);
				}
				List<Class<?>> classes = new ArrayList<>();
				for (int i = 2; i < args.length; i++) {
					Class<?> curr = Class.forName(args[i]);
					if (!curr.equals(SimpleSwitcher.class)) {
						assertHasMain(curr);
						classes.add(curr);
					}
				}
				buildPackage(baseDir, classes);
			} else {
				Map<String, AppInfo> apps = getAppsByUpName();
				if (toExec == null) {
					System.err.println("Expected app name");
					showHelp();
					System.exit(-1);
				}
				// Lookup is case-insensitive because registry keys are upper-cased.
				AppInfo app = apps.get(toExec.toUpperCase());

				// if that didn't work, try the default...
				if (app == null) {
					// An unknown first argument is taken as a normal argument to the default app,
					// so pos goes back to 0: for args Foo x with Foo unregistered and default Bar,
					// Bar receives Foo x; for a known Foo it receives just x.
					pos--;
					app = defApp == null ? null : apps.get(defApp.toUpperCase());
					if (app == null) {
						System.err.println("No app named: " + toExec);
						showApps();
						System.exit(-1);
					}
				}
				// With no arguments the default app gets an empty array.
				String[] newArgs = new String[0];
				if (args.length != 0) {
					newArgs = new String[args.length - pos];

					if (args.length > pos) {
						for (int i = pos; i < args.length; i++) {
							newArgs[i - pos] = args[i];
						}
					}
				}
				app.exec(newArgs);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	private static Method assertHasMain(Class<?> curr) {
		return assertHasMain(curr, curr);
	}

	/**
	 * Searches the class and then each superclass for a declared main(String[]), so an inherited
	 * main also counts; top is kept only for the error message.
	 */
	private static Method assertHasMain(Class<?> top, Class<?> curr) {
		try {
			Method main = curr.getDeclaredMethod("main", String[].class);
			return main;
		} catch (NoSuchMethodException e) {
			Class<?> superc = curr.getSuperclass();
			if (superc != null) return assertHasMain(top, superc);
			System.err.println("No main in: " + top.getName());
			System.exit(-1);
		}
		// Needed because every path must return or throw, even after System.exit.
		throw new RuntimeException("unpossible");

	}

	private static Map<String, AppInfo> getAppsByUpName() throws IOException {
		if (_apps == null) {
			_apps = new TreeMap<>();
			String appListStr = "META-INF/" + APPS_LST;
			ClassLoader loader = SimpleSwitcher.class.getClassLoader();
			Enumeration<URL> en = loader.getResources(appListStr);

			// Entries from all apps.lst files are merged; a later class with the same simple name
			// replaces an earlier one.
			if (en.hasMoreElements()) {
				while (en.hasMoreElements()) {
					URL appListURL = en.nextElement();
					parseAppList(appListURL, _apps);
				}
			}
		}
		return _apps;
	}

	private static void parseAppList(URL appListURL, Map<String, AppInfo> apps)
			throws IOException {

		InputStream in = appListURL.openStream();
		if (in != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String curr = reader.readLine();
			while (curr != null) {
				curr = curr.trim();
				// Comment lines are skipped; a name that cannot be loaded is printed and skipped
				// so one bad entry does not block the rest.
				if (!curr.startsWith("#")) {
					try {
						Class<?> appClass = Class.forName(curr);
						// desc is left null, so listings show only the class names.
						apps.put(appClass.getSimpleName().toUpperCase(), new AppInfo(appClass));
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
				}
				curr = reader.readLine();
			}
		}

	}

	private static void buildPackage(File baseDir, List<Class<?>> classes) throws IOException {
		File outFile = new File(baseDir, APPS_LST);
		// Creates baseDir (the META-INF directory) if missing; an existing apps.lst is
		// overwritten, not appended to.
		outFile.getParentFile().mkdirs();
		PrintWriter out = new PrintWriter(new FileWriter(outFile));
		out.println("# Application classes.  Used by: " + SimpleSwitcher.class.getName() + "\n"
				+ "# http://switcher.example Jamie Roe <jamie@switcher.example>");
		for (Class<?> c : classes) {
			out.println(c.getName());
			System.out.println("Packaged: " + c.getName());
		}
		out.close();
	}

	private static void showHelp() {
		System.out.println("Acme Application Switcher - http://switcher.example - Jamie Roe <jamie@switcher.example>\n\n"
				+ "java -jar <jarfile> <appName> [args]\n"
				+ "\tRuns the named application with the specified arguments.\n"
				+ "java -jar <jarfile>\n" + "\tLists runnable applications in jar\n"
				+ "java -jar <jarfile> --package <build.home> <class1> [class2...]\n"
				+ "\tCreate packaging files to the given directory, and including the given main classes.\n");
		showApps();
	}

	private static void showApps() {
		try {
			Map<String, AppInfo> apps = getAppsByUpName();
			if (apps.isEmpty()) {
				System.out.println("No applications found within jars on the classpath");
			} else {
				System.out.println("Applications:");
				// The TreeMap keeps this listing sorted by upper-cased simple name.
				for (AppInfo curr : apps.values()) {
					System.out.println("\t" + curr.appClass.getSimpleName() + " ("
							+ curr.appClass.getName() + ")" + (curr.desc != null ? ": " + curr.desc : ""));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
}
