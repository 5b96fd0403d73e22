/*
 * Builds a java command line from a properties-style .env descriptor, then either runs it or
 * writes it into a shell or batch script. run parses the arguments and picks the env files: the
 * one given, or every *.env file in run/ or bin/. loadEnv merges includes and system properties
 * into one Properties, and parseCmd resolves placeholders, sets the working directory and
 * assembles the JVM args, classpath, main class and its args. getProperty and escapeCPEntry do the
 * variable substitution, and the static params map supplies the $PLATFORM value and the classpath
 * separator. parseCmd must run before workingDir is read, since it is the only method that sets
 * it.
 */
package ca.pelvirex;

import ca.pelvirex.java.run.SimpleRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Each instance handles one invocation: run reads args, and parseCmd fills in workingDir for the
 * later launch.
 */
public class Launcher implements Runnable {
	
	public static final String PLATFORM_LINUX 	= "linux";
	public static final String PLATFORM_WINDOWS = "windows";
	public static final String PARAM_PLATFORM	= "PLATFORM";	
	
	/**
	 * Holds substitution values shared by all instances; the PLATFORM entry is windows when the
	 * file separator is a backslash and linux otherwise, and getProperty and getCPSeparator both
	 * read it.
	 */
	private static Map<String, String> params = new HashMap<String, String>();
	static {
		if (System.getProperty("file.separator").equals("\\"))
			params.put(PARAM_PLATFORM, PLATFORM_WINDOWS);
		else
			params.put(PARAM_PLATFORM, PLATFORM_LINUX);
	}
	
	static boolean isInfoEnabled 	= true;
	/**
	 * Debug output is on whenever a DEBUG environment variable exists, whatever its value.
	 */
	static boolean isDebugEnabled	= System.getenv("DEBUG") != null;
	
	private final String[] args;		

	/**
	 * Set by parseCmd to the env file's grandparent directory or to the root property; run starts
	 * the child process there.
	 */
	private File 		workingDir	= null;
	
	public Launcher(String[] args) {
		this.args = args;
	}
	
	static void debug(String msg) {
		if (isDebugEnabled)
			System.out.println(msg);
	}
	public static void info(String msg) {
		if (isInfoEnabled)
			System.out.println(msg);
	}	
	private static void warn(String msg) {
		System.out.println(msg);
	}
	private static void err(String msg) {
		System.err.println(msg);

	}
	
	/**
	 * Failures map to different endings: IllegalArgumentException prints usage and exits with -1,
	 * UnsatisfiedLinkError prints java.library.path, and any other throwable prints its trace and
	 * then blocks on standard input until Enter is pressed.
	 */
	public static void main(String args[]) {			
		System.out.println("Appworks Launcher.  Jane Doe <jane@appworks.example> (" + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch") + ")");
		try {									
			new Launcher(args).run();
		} catch (IllegalArgumentException e) {
			err("Platform independant java launch facilitator.\n" +
					"Usage: launch [--make-script [scriptName]] <envFile>\n" +
					"Uses settings in envfile to launch a class.  Set system property DEBUG=True for extended launch debug output.\n" + 
					" --make-script causes command to execute given env to be dumped to given file and the file made executable.\n" +
					"  The file can then be used directly to launch application.  If no script name is given, a name is derived from the basename of the env file.");
			System.exit(-1);
		} catch (java.lang.UnsatisfiedLinkError e) {
			System.out.println("java.library.path: " + System.getProperty("java.library.path"));
		} catch (Throwable e) {
			System.err.println("An error happened:" );
			e.printStackTrace(System.err);	
			System.out.println("Press enter to exit.");
			try {
				System.in.read();
			} catch (IOException e1) {
			}
		}
	}
		
	/**
	 * Returns the command as separate tokens: java, the JVM args, platform flags, -cp with a
	 * quoted classpath, the main class from the required class property, then the args property
	 * split on whitespace. It also sets workingDir as a side effect.
	 */
	private List<String> parseCmd(File envFile, Properties env) {		
		String className = env.getProperty("class");
		if (className == null)
			throw new RuntimeException("Expected property: class in properties file.");
		
		Properties newProp = new Properties();
		for (Object key: env.keySet()) {			
			String prop = env.getProperty("" + key);			
			String newVal = prop;
			
			// Each {resolve:ClassName} in a value is replaced by the result of instantiating that
			// class, which must implement LaunchResolver, and calling resolve with this launcher;
			// a null result leaves the placeholder in place. For example, lib/{resolve:x.Y}/a with
			// resolve returning v2 becomes lib/v2/a.
			int pos = newVal.indexOf("{resolve:");
			while (pos > -1) {
				int endPos = newVal.indexOf("}", pos+1);
				if (endPos == -1) {
					System.err.println("Expected } in {resolve: of: " + prop);					
				} else {
					String resolveClassName = newVal.substring(pos+9, endPos);		
					Class resolveClass;
					try {
						resolveClass = Launcher.class.getClassLoader().loadClass(resolveClassName);
						Object resolverObj = resolveClass.newInstance();					
						if (resolverObj instanceof LaunchResolver) {							
							String resolved = ((LaunchResolver)resolverObj).resolve(this);
							if (resolved != null) {
								newVal = newVal.substring(0, pos) + resolved + newVal.substring(endPos+1);
								System.out.println("Resolved: {resolve:" + resolveClassName + "} to: " + resolved);
							}
						} else
							throw new RuntimeException("Expected " + resolveClassName + " in: " + prop + " to be a " + LaunchResolver.class.getName());
					} catch (ClassNotFoundException e) {
						e.printStackTrace();							
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}						
					
				}
				// Searching from pos+9 moves past the placeholder just handled, so an unresolved
				// or unterminated one is not matched again.
				pos = newVal.indexOf("{resolve:", pos+9);
			}

			newProp.put(key, newVal);
		}
		// Later lookups read the resolved copy, so every property has its placeholders substituted
		// before any of it is used.
		env = newProp;
				
		// The default working directory is the env file's grandparent; for example,
		// /app/bin/main.env gives /app.
		workingDir = envFile.getAbsoluteFile().getParentFile().getParentFile();
		String root	= getProperty(env, "root");		
		// root may name an existing path directly or a path relative to that default; if neither
		// exists, workingDir keeps the default.
		if (root != null) {
			if (new File(root).exists())
				workingDir = new File(root);
			else if (new File(workingDir, root).exists())
				workingDir = new File(workingDir, root);			
		}
		
		if (root == null && Launcher.isWindows()) {
			String project	= getProperty(env, "project");
			
			if (project != null) {
				System.out.println("Registry disabled.");
			} else {			
				System.out.println("No 'project=' found in env, so not reading from registry, so no reading of rootDir, so you'd better be launching from rootDir.");					
			}
		}
		
		String[] classArgs	= null;
		String[] jvmArgs	= null;					
		
		// In the env file, cp entries are separated by ';' on every platform; getCPSeparator
		// decides the separator used on the generated command line.
		String[] cp			= stringToArray(getProperty(env, "cp"), ";");
		String jvmArgsStr	= getProperty(env, "jvmArgs");
		if (jvmArgsStr != null) {
			jvmArgsStr = escapeCPEntry(jvmArgsStr, env);
			// On Windows, colons in the java.library.path token become ';', except a colon
			// followed by a slash or backslash, so drive letters survive:
			// java.library.path=lib:C:/native becomes java.library.path=lib;C:/native.
			if (isWindows()){
				int pos = jvmArgsStr.indexOf("java.library.path");
				if (pos > -1) {
					int pos2 = jvmArgsStr.indexOf(" ", pos+6);
					if (pos2	 == -1) pos2 = jvmArgsStr.length()-1;
					String path = jvmArgsStr.substring(pos, pos2);
					String orig = path;
					path = path.replaceAll(":(?![\\\\/])", ";");
					jvmArgsStr = jvmArgsStr.substring(0,pos) + path + jvmArgsStr.substring(pos2);
					System.out.println("Replaced library path: " + orig + " with " + jvmArgsStr);
				}
			}
			
			jvmArgs = stringToArray(jvmArgsStr);
		}
		String argsStr		= getProperty(env, "args");		
		if (argsStr != null)
			classArgs		= stringToArray(argsStr);
			
		String dynLoaderDir	= getProperty(env, "dynLoaderDir");				
		
						
		List<String> cmd = new ArrayList<String>();		
		cmd.add("java");
		
		if (jvmArgsStr != null) {
			for (int i=0; i<jvmArgs.length; i++) {
				String toAdd = jvmArgs[i];
				cmd.add(toAdd);
			}
		}
			
		if (isLinux()) {
			// tells the application that restart on exit is supported
			cmd.add("-DrestartSupported=true");		
		}
		
		// The dynamic loader directory is created if it is missing, and the launch exits with -1
		// if it still does not exist.
		if (dynLoaderDir != null) {			
			File ldrDir = new File(dynLoaderDir);
			if (!ldrDir.exists())
				ldrDir.mkdirs();
			if (!ldrDir.exists()) {
				System.err.println("Could not find or create dynamic loader directory: " + ldrDir);
				System.exit(-1);
			}
			cmd.add("-DextLoaderDir=" + ldrDir.getAbsolutePath());
		}
				
		if (cp.length > 0) {			
			cmd.add("-cp");	
			List cpList = new ArrayList();
			String cpArg= "";					
			for (int i=0; i<cp.length; i++) {
				String currEntry = cp[i];
				int wildcardPos = currEntry.indexOf("*");
				if (wildcardPos > -1) {
					File baseDir;
					int pos = currEntry.lastIndexOf("/");
					if (pos > 0)
						 baseDir = new File(currEntry.substring(0, pos));
					else
						baseDir = workingDir != null ? workingDir: new File(".");
					
					// A relative directory that does not exist from the current directory is
					// retried against workingDir.
					if (!baseDir.exists() && workingDir != null)			
						baseDir = new File(workingDir, currEntry.substring(0, pos));
									
					if (baseDir.exists() && baseDir.isDirectory()) {												
						// Keys are upper-cased absolute paths, so matches are added in
						// case-insensitive path order, and paths differing only in case collapse
						// into one entry.
						Map sortedItems = new TreeMap();
						
						if (currEntry.endsWith("*")) {
							String startsWith = currEntry.substring(pos+1, wildcardPos);
							debug("Resolving " + startsWith + "* in " + baseDir.getAbsolutePath());
							File[] files = baseDir.listFiles();											
							for (int j=0; j<files.length; j++) {
								if (files[j].getName().startsWith(startsWith))
									sortedItems.put(files[j].getAbsolutePath().toUpperCase(), files[j].getAbsolutePath());
							}
						} else {
							String endsWith = currEntry.substring(wildcardPos+1);
							debug("Resolving *" + endsWith + " in " + baseDir.getAbsolutePath());
							File[] files = baseDir.listFiles();											
							for (int j=0; j<files.length; j++) {
								if (files[j].getName().endsWith(endsWith))
									sortedItems.put(files[j].getAbsolutePath().toUpperCase(), files[j].getAbsolutePath());
							}
						}
						
						for (Object item: sortedItems.values())
							debug("Added " + item + " to cp");
						
						cpList.addAll(sortedItems.values());	
					} else
						warn("Could not resolve cp dir: " + baseDir.getAbsolutePath() + ". Skipping.");
				} else if (!currEntry.startsWith("$") && !new File(currEntry).exists() && workingDir != null) {
					cpList.add(new File(workingDir, currEntry).getAbsolutePath());
				} else {
					if (currEntry.startsWith("$")) {
						cpList.add(currEntry);
					} else {
						cpList.add(new File(currEntry).getAbsolutePath());
					}
				}
			}
						
			for (Iterator cpi=cpList.iterator(); cpi.hasNext();) {				
				String curr = (String)cpi.next();
				cpArg += escapeCPEntry(curr, env);
				if (cpi.hasNext())
					cpArg += getCPSeparator();
				
			}
			// The caller's own CLASSPATH is always appended last, written as a variable reference
			// that the shell or batch interpreter expands.
			if (Launcher.isWindows())
				cpArg += getCPSeparator() + "%CLASSPATH%";
			else
				cpArg += getCPSeparator() + "$CLASSPATH";
				
			// The quotes keep the joined classpath a single argument once listToString turns the
			// command into one string.
			cpArg = "\"" + cpArg + "\"";
			cmd.add(cpArg);
		}		
		cmd.add(className);
		if (classArgs != null) {
			for (int i=0; i<classArgs.length; i++)
				cmd.add(classArgs[i]);
		}		
		return cmd;
	}		
	
	/**
	 * Replaces each $NAME with its value from env, where NAME ends at the first backslash,
	 * semicolon, double or single quote, space, colon or slash, or at the end of the string.
	 * Undefined names become %NAME% on Windows and stay as they are elsewhere. With HOME=/opt in
	 * env, $HOME/lib/a.jar becomes /opt/lib/a.jar.
	 */
	private String escapeCPEntry(String cpArg, Properties env) {
		String spec = cpArg;
		
		int pos = spec.indexOf("$");
		while (pos > -1) {						
			int firstPos = spec.length();
			int t = spec.indexOf("\\", pos);		
			if (t > -1 && t < firstPos) {
				firstPos = t;						
			}
			t = spec.indexOf(";", pos);		
			if (t > -1 && t < firstPos) {
				firstPos = t;						
			}
			t = spec.indexOf("\"", pos);		
			if (t > -1 && t < firstPos) {
				firstPos = t;						
			}
			t = spec.indexOf("'", pos);		
			if (t > -1 && t < firstPos) {
				firstPos = t;						
			}
			t = spec.indexOf(" ", pos);		
			if (t > -1 && t < firstPos) {
				firstPos = t;						
			}
			t = spec.indexOf(":", pos);		
			if (t > -1 && t < firstPos) {
				firstPos = t;						
			}
			t = spec.indexOf("/", pos);		
			if (t > -1  && t < firstPos) {
				firstPos = t;						
			}
			String currEnv = spec.substring(pos+1, firstPos);
		
			String defined = env.getProperty(currEnv);
			if (defined != null)
				spec = spec.substring(0,pos) + defined + spec.substring(pos + currEnv.length() + 1);	
			else if (Launcher.isWindows()) {
				System.out.println("Substituted env var: $" + currEnv + " to %"+currEnv+"%");				
				spec = spec.substring(0,pos) + "%" + currEnv + "%" + spec.substring(pos + currEnv.length() + 1);				
			}				
			// Resuming at pos+1 moves past a name that was left in place, so it is not matched
			// again.
			pos = spec.indexOf("$", pos+1);
		}
		return spec;
	}
	
	/**
	 * Looks the name up in the process environment first, then in system properties, then in the
	 * env file, and returns null only when all three lack it. The value found then has $PLATFORM
	 * and {name} references expanded.
	 */
	private String getProperty(Properties env, String name) {
		debug("Getting property: " + name);
		String result = System.getenv(name);		
		if (result != null) {
			debug("Got: " + name + "=" + result + " from system environment");
		} else {		
			result = System.getProperty(name);	
			if (result != null) {
				debug("Got: " + name + "=" + result + " from system properties");				
			} else {
				result = env.getProperty(name);
				if (result != null)
					debug("Got: " + name + "=" + result + " from env file");
				else
					return null;
			}
		}
		
		
		Iterator<String> i = params.keySet().iterator();
		while (i.hasNext()) {
			String param = i.next();			
			int pos = result.indexOf("$" + param);
			while (pos > -1) {							
				// Replacement repeats until no $PLATFORM remains; on linux, bin/$PLATFORM/x
				// becomes bin/linux/x.
				result = result.substring(0, pos) + params.get(param) + ((pos+param.length()+1 < result.length()) ? result.substring(pos+param.length()+1) : "");
				pos = result.indexOf("$" + param);
			}
		}
		
		// Each {name} is replaced by a recursive getProperty lookup, which can expand further
		// references; with dir=/opt and lib={dir}/lib, looking up lib gives /opt/lib.
		int pos = result.indexOf("{");		
		while (pos > -1) {
			debug("Found var in: " + result);
			int endPos = result.indexOf("}", pos);
			if (endPos > 0) {								
				result = result.substring(0, pos) + getProperty(env, result.substring(pos+1, endPos)) + ((endPos < result.length()-1) ? result.substring(endPos+1) : "");
			} else {
				debug("Could not find ending { in " + result + ".  Ignoring.");
				break;
			}
			pos = result.indexOf("{");
		}
				
		
		debug("Substituted to: " + result);
		return result;
	}
	
	private static Properties loadEnv(File envFile) throws IOException {
		return loadEnv(new Properties(), envFile);
	}
	
	
	/**
	 * Loads envFile, then merges in each comma-separated include, found as given or relative to
	 * envFile's directory, so included values overwrite the including file's own. Everything is
	 * then copied into dest, followed by all system properties, which therefore override values
	 * from the files.
	 */
	private static Properties loadEnv(Properties dest, File envFile) throws IOException {
		Properties env = new Properties();
		env.load(new BufferedInputStream(new FileInputStream(envFile)));
		
		String includes		= env.getProperty("include");			
		if (includes != null) {
			String[]includec= stringToArray(includes, ",");
			for (int i=0; i<includec.length; i++) {
				String curr	= includec[i];
				File incFile	= new File(curr);
				if (!incFile.exists())
					incFile = new File(envFile.getParentFile(), curr);					
				if (!incFile.exists()) {					
					debug("Could not find include file: " + curr + ".  Skipped.");
				} else {
					debug("Loading include file: " + incFile.getAbsolutePath());
					// The recursion means includes named inside included files are loaded too.
					loadEnv(env, incFile);
				}
			}
		}
		
		for (Enumeration<?> names = env.propertyNames(); names.hasMoreElements();) {
			Object key = names.nextElement();
			dest.put(key, env.get(key));
		}
		dest.putAll(System.getProperties());
		
		return dest;
	}
						
	/**
	 * Follows the file-separator-based params value rather than os.name, which isWindows uses.
	 */
	private static String getCPSeparator() {
		if (params.get(PARAM_PLATFORM).equals(PLATFORM_WINDOWS))
			return ";";
		return ":";
	}

	
	/**
	 * StringTokenizer treats each character of cutOn as a delimiter and yields no empty tokens, so
	 * "a;;b" split on ";" gives {"a","b"}, and an empty input gives an empty array.
	 */
	public static String[] stringToArray(String tempStr, String cutOn) {
		StringTokenizer izer = new StringTokenizer(tempStr, cutOn);
		String[]result = new String[izer.countTokens()];
		int pos = 0;
		while (izer.hasMoreTokens()) {
			result[pos++] = izer.nextToken();
		}
		return result;
	}
	
	/**
	 * Splits on whitespace with no quote handling, so an argument containing spaces becomes
	 * several tokens.
	 */
	public static String[] stringToArray(String tempStr) {
		StringTokenizer izer = new StringTokenizer(tempStr);
		String[]result = new String[izer.countTokens()];
		int pos = 0;
		while (izer.hasMoreTokens()) {
			result[pos++] = izer.nextToken();
		}
		return result;
	}

	/**
	 * Any os.name without WINDOWS, compared case-insensitively, counts as linux, and that includes
	 * other Unix-like systems.
	 */
	public static String getPlatform() {
		if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1)
			return PLATFORM_WINDOWS;
		else
			return PLATFORM_LINUX;
	}
	
	public static boolean isWindows() {
		return getPlatform().equals(PLATFORM_WINDOWS);
	}
	public static boolean isLinux() {
		return getPlatform().equals(PLATFORM_LINUX);
	}

	/**
	 * Options must come in this order: --make-script, then any argument containing -o followed by
	 * an output directory, then the env name. The first positional name ends option parsing, and
	 * every argument after it is appended to the command.
	 */
	@Override
	public void run() {		
		int pos = 0;		
		boolean makeScript = false;
		File envFile = null;
		File outDir = null;
		while (pos < args.length) {
			if (args[pos].equals("--help") || args[pos].equals("-help") || args[pos].equals("/?")) {
				showHelp();
				return;
			}				
			if (args[pos].equals("--make-script")) {
				makeScript = true;
				pos++;
			}
			if (pos < args.length && args[pos].indexOf("-o") != -1) {				
				if (pos+1 < args.length) {
					pos++;
					outDir = new File(args[pos]);
				}				
				pos++;
			}
			if (args.length > pos) {
				String envStr = args[pos];
				// The name is tried with .env appended and then as given.
				envFile 	= new File(envStr + ".env");
				if (!envFile.exists())
					envFile 	= new File(envStr + ".env");
				if (!envFile.exists())
					envFile 	= new File(envStr);									
				pos++;
				break;
			}
		} 
		
		// Without a usable env file, every *.env file (matched case-insensitively) in run/, or in
		// bin/ if run/ is absent, is collected. Several are accepted only in script mode;
		// otherwise their names are listed and the launcher exits with -68.
		List<File> envFiles = new ArrayList<File>();
		
		if (envFile != null && envFile.exists())
			envFiles.add(envFile);
		else {		
			File binDir =  new File("run/");
			if (!binDir.exists())
				binDir =  new File("bin/");			
			
			File[] files = binDir.listFiles();

			if (files == null) {
				System.err.println("Expected to find bin directory: " + binDir.getAbsolutePath());
				System.exit(-1);
			}
			
			List<String> envs = new ArrayList<String>();
			for (int i=0; i<files.length; i++) {
				File curr = files[i];			
				if (curr.getName().toUpperCase().endsWith(".ENV")) {
					envs.add(curr.getName());
					envFiles.add(curr);
				}
			}			
			
			if (!makeScript && envFiles.size()>1) {			
				System.out.println("Multiple choices found, specify which to run:\n");
				for (String curr: envs)
					System.out.println("\t" + curr);
				System.exit(-68);
			}
		}
		
		if (envFiles.isEmpty()) {
			System.err.println("No env files given or found in bin/");
			System.exit(-1);
		}
					
		if (makeScript) {
			for (File curr: envFiles) {
				if (!curr.exists()) {
					err("Error: env file does not exist: " + curr.getAbsolutePath());
					System.exit(-1);
				} 
				Properties env = null;
				try {
					env = loadEnv(curr);
				} catch (IOException e1) {
					err("Error loading envFile: " + curr.getAbsolutePath());
					e1.printStackTrace(System.err);
					System.exit(-1);
				}					
				
				List<String> cmd= parseCmd(curr, env);			
				if (args.length > pos) {
					for (int i=pos; i<args.length; i++)
						cmd.add(args[i]);
				}
				
				// The script name is the env file name up to .ENV (matched case-insensitively)
				// plus .bat or .sh, and the script goes beside the env file unless -o gave a
				// directory.
				String scriptName = curr.getName();				
				int idx = scriptName.toUpperCase().indexOf(".ENV");
				if (idx > 0)
					scriptName = scriptName.substring(0, idx);

				if (isWindows())
					scriptName += ".bat";
				else
					scriptName += ".sh";				
				
				File outFile;
				if (outDir == null)
					outFile = new File(curr.getParentFile(), scriptName);
				else
					outFile = new File(outDir, scriptName);
				
				makeScripts(curr, cmd, outFile);				
			}			
		} else {
			try {
				if (envFile == null)
					envFile = envFiles.get(0);
				if (envFile == null || !envFile.exists()) {
					err("Error: env file does not exist: " + (envFile == null ? "null" : envFile.getAbsolutePath()));
					System.exit(-1);
				} 
				Properties env = null;
				try {
					env = loadEnv(envFile);
				} catch (IOException e1) {
					err("Error loading envFile: " + envFile.getAbsolutePath());
					e1.printStackTrace(System.err);
					System.exit(-1);
				}					
				List<String> cmd= parseCmd(envFile, env);			
				if (args.length > pos) {
					for (int i=pos; i<args.length; i++)
						cmd.add(args[i]);
				}
				// On linux the command runs through sh -c as one string, so the shell strips the
				// classpath quotes and expands $CLASSPATH and any $NAME left unsubstituted;
				// elsewhere the tokens are passed as a list.
				SimpleRunner sr= isLinux() ? new SimpleRunner(new String[] {"sh", "-c", listToString(cmd)}) : new SimpleRunner(cmd);
	
				sr.setVerbose();
	
				// workingDir was set by the parseCmd call above, so the child process starts in
				// the directory chosen there.
				if (workingDir != null) {
					debug("Using workingDir:" + workingDir.getAbsolutePath());
					sr.setWorkingDir(workingDir);
				}
				int exit = sr.execAndWait();
				debug("exit: " + exit);
			} catch (IOException e) {
				e.printStackTrace(System.err);
			} catch (InterruptedException e) {
				
			} catch (Throwable t) {
				t.printStackTrace(System.err);
			}	
		}
	}
	
	private void showHelp() {
		System.out.println(Launcher.class.getName() + " Appworks Application Launcher. By Jane Doe <jane@appworks.example>");
		System.out.println(    "Usage:\n" +
				Launcher.class.getName() + " descriptor.env\n" +
				"  Launches java from given descriptor\n" +				
				Launcher.class.getName() + " --make-script [-o outdir] descriptor.env\n" +
				"  Creates a platform specific script for the given descriptor in the directory of the descriptor,\n" +
				"  (or in the given directory if specified)" +
				Launcher.class.getName() + " --make-script [-o outdir]\n" +
				"  Creates a platform scripts for descriptors found in the bin/ directory,\n" +
				"  (outputting to bin/ or to the given directory if specified)"
		);
	}
	
	/**
	 * Writes cmd into outFile as a bash script on linux or as a batch file otherwise, then marks
	 * it executable on linux; any failure exits with -1. The bash script wraps the command in a
	 * function that receives the script's arguments, reruns it while the exit code is 69, and
	 * exits with the final code. The batch form forwards only the first six arguments.
	 */
	private void makeScripts(File envFile, List<String> cmd, File outFile) {		
		System.out.println("Using env: " + envFile.getAbsolutePath());		
		Iterator<String> i = params.keySet().iterator();
		while (i.hasNext()) {
			String	key = i.next();
			debug("$" + key +"=" + params.get(key));
		}
		
		try {
			String cmdStr		= listToString(cmd);						
			PrintWriter out			= new PrintWriter(new FileWriter(outFile));
			if (Launcher.isLinux()) {
				out.println("#!/bin/bash");
				out.println("# created from: " + envFile.getAbsolutePath() + " by appworks launch");
				
				// restart support code.
				out.println(
						"function run {\n" +
						cmdStr + " $*\n" +
						"}\n\n" +						
						"run $*;\n" +
						"EXIT=$?\n" +
						"if [ -n $EXIT ]; then echo Exited with $EXIT; fi; \n" +
						"while [ $EXIT -eq 69 ]; do\n" +
						"  echo Restarting\n"+
						"  run $*;\n" +
						"  EXIT=$?\n"+
						"  echo Exited with $EXIT\n" +
						"done\n\n" +
						"exit $EXIT\n"
				);
			} else {
				out.println("REM NOTE: restarting not yet supported under windows");
				out.println(cmdStr + " %1 %2 %3 %4 %5 %6");			
			}
			out.flush();
			out.close();
			
			if (Launcher.isLinux()) {
				String[] command = new String[] {
					"chmod",
					"aug+x",
					outFile.getAbsolutePath()
				};
				new SimpleRunner(command).execAndWaitAssert();				
			}
			System.out.println("Wrote script: " + outFile.getAbsolutePath());						
		} catch (Throwable e) {
			err("Error creating launcher");
			e.printStackTrace(System.err);
			System.exit(-1);
		}
	}
	
	/**
	 * Joins the items with single spaces and adds no quoting, so tokens must already be quoted
	 * where needed; ["java", "-cp", "\"a:b\""] gives java -cp "a:b".
	 */
	public static String listToString(List<?> in) {
		String result = "";
		for (int i=0; i<in.size(); i++) {
			result += in.get(i);
			if (i+1<in.size())
				result += " ";
		}
		return result;
	}

}
