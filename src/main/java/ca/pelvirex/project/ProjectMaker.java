/*
 * Lays out a new project under --root. doRun first checks that ant can be started, then extracts a
 * template jar from the classpath into the root. For each --with name it fetches a base jar from
 * the first base URL that opens, caching remote copies in a temp directory, and extracts that too.
 * It then writes the project name into etc/build.properties and build.xml and runs "ant setup" in
 * the root. Last, it copies the launch jar into the root and prints and deletes GREETING. doRun
 * sets root before unzip and installProjectBase read it, and every copy shares one buffer.
 */
package ca.pelvirex.project;

import ca.pelvirex.Launcher;
import ca.pelvirex.app.SimpleApp;
import ca.pelvirex.java.run.SimpleRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ProjectMaker extends SimpleApp {
	private static final String META_INF_PROJECT_TEMPLATE_JAR = "META-INF/projectTemplate.jar";
	private static boolean needsPrefix = true;
	/**
	 * Searched in this order, so the local file tree wins over the remote site whenever the jar
	 * exists in both.
	 */
	private static URL[] BASE_URLS;
	private SimpleApp.Argument rootArg;
	private File root;

	/**
	 * Pumps bytes from in to out on its own thread, started by the constructor, flushing after
	 * each chunk; it stops when read returns 0 or less, or on an IOException.
	 */
	public class BitShuffler implements Runnable {
		private final InputStream in;
		private final PrintStream out;

		public BitShuffler(InputStream in, PrintStream out) {
			this.in = in;
			this.out = out;
			new Thread(this).start();
		}

		@Override
		public void run() {
			try {
				byte [] buf = new byte[256];
				for ( int read = this.in.read(buf); read > 0 ; read = this.in.read(buf) ) {
					out.write(buf, 0, read);
					out.flush();
				}
			} catch (IOException e) {
				;
			}
		}

	}

	/**
	 * Scratch buffer reused by every copy call on this instance.
	 */
	private final byte[] buf = new byte[512];
	private SimpleApp.Argument withArg;
	private File _tempDir;
	private SimpleApp.Argument regetArg;
	static {
		appClass = ProjectMaker.class;
		try {
			BASE_URLS = new URL[]{ new URL("file:///opt/workspace/"), new URL("https://projects.example/project/") };
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
	public ProjectMaker() {
		super("Creates the layout for a new project");
	}
	
	@Override
	protected void specArgs() {
		this.rootArg = createArgument("--root", ".", "Root directory of the project to be created.  Created if does not exist.");
		this.withArg = createArgument("--with", "Command separated (no spaces) list of pelvirex projects to be used in this new project.  One or more or repository,security,web,util,java.  Libraries and support files for the chosen projects will be downloaded and installed.");
		this.regetArg = createArgument("--reget", "Specify to not use the local cache, but to redownload.");
		this.regetArg.singleton = true;
	}
	
	@Override
	protected void doRun() throws Throwable {
		// "ant -version" only proves ant can be started; an IOException here ends the process with
		// status -1 before anything is written.
		String [] cmd = new String[]{ Launcher.isWindows()?"ant.bat":"ant", "-version" };
		System.out.println("Running: " + aryToStr(cmd));
		try {
			SimpleRunner sr = new SimpleRunner(cmd);
			sr.setVerbose();
			sr.runAssert();
		} catch ( IOException e ) {
			if ( Launcher.isWindows() ) {
				System.err.println("Error running ant.  If ant is not installed, please install ant from:\n\thttp://code.google.com/p/winant/\n" +
						"Once installed, please repeat the run.");
			} else {
				System.err.println("Error running ant.  If ant is not installed, please install from:\n\thttp://ant.apache.org\n\t" +
						"or via a package manager (ie 'sudo apt-get install ant')\n" +
					"Once installed, please repeat the run.");
			}
			System.exit(-1);
		}
		final String rootStr = rootArg.getValue();
		this.root = new File( rootStr );
		if ( ! this.root.exists() ) {
			root.mkdirs();
		}
		// Canonical form turns "." into the real directory name, so running in /work/demo with the
		// default root names the project "demo".
		final String projectName = this.root.getCanonicalFile().getName();
		final ClassLoader loader = getClass().getClassLoader();
		final InputStream templateIn = loader.getResourceAsStream(META_INF_PROJECT_TEMPLATE_JAR);
		// getResourceAsStream returns null when the template is not on the classpath; the run
		// exits rather than create an empty layout.
		if ( templateIn == null ) {
			System.err.println("Internal error, could not find " + META_INF_PROJECT_TEMPLATE_JAR + " in classpath");
			System.exit(-1);
		}
		final JarInputStream zipIn = new JarInputStream(templateIn);
		unzip(zipIn);
		if ( withArg.isProvided() ) {
			final String val = withArg.getValue();
			// "web,util" installs web, then util; a failure on one is printed and the loop moves
			// on to the next.
			String [] split = val.split(",");
			for ( String curr : split ) {
				try {
					installProjectBase(curr);
				} catch ( IOException e ) {
					System.err.println("Error including: " + curr + "  Not installed.");
					e.printStackTrace();
				}
			}
		}
		// Both files must exist in the root by now, normally from the template; FileReader throws
		// if one is missing.
		final File bp = new File(root,"etc/build.properties");
		setProjectNameInBP(bp, projectName);
		final File bxml = new File(root,"build.xml");
		setProjectNameInBuildXML(bxml, projectName);
		cmd = new String[]{ Launcher.isWindows()?"ant.bat":"ant", "setup" };
		System.out.println("Running: " + aryToStr(cmd));
		try {
			SimpleRunner sr = new SimpleRunner(cmd);
			sr.setWorkingDir(root);
			sr.setVerbose();
			sr.runAssert();
		} catch ( IOException e ) {
			if ( Launcher.isWindows() ) {
				System.err.println("Error running ant.  If ant is not installed, please install ant from:\n\thttp://code.google.com/p/winant/\n" +
						"Once installed, please repeat the run.");
			} else {
				System.err.println("Error running ant.  If ant is not installed, please install from:\n\thttp://ant.apache.org\n\t" +
						"or via a package manager (ie 'sudo apt-get install ant')\n" +
					"Once installed, please repeat the run.");
			}
			System.exit(-1);
		}
		File launchJar = new File("pelvirex-launch.jar");
		if ( launchJar.exists() ) {
			File dest = new File(root,"lib/java/pelvirex-launch.jar");
			copy( new FileInputStream(launchJar), new FileOutputStream(dest) );
			// The launch jar is looked up in the current directory, so it is removed at exit only
			// when that directory is the root and the copy now sits in lib/java.
			if ( root.getCanonicalPath().equals(new File(".").getCanonicalPath()) ) {
				System.out.println( "Moved pelvirex-launch.jar to lib/java" );
				launchJar.deleteOnExit();
			}
		}
		final File greetingFile = new File( root,"GREETING");
		if ( greetingFile.exists() ) {
			copy( new FileInputStream(greetingFile), System.out );
		}
		greetingFile.delete();
	}

	/**
	 * Writes each entry under root and closes zipIn at the end. An entry whose canonical path
	 * leaves the root, such as "../x", aborts with an IOException. Names ending in "/" become
	 * directories.
	 */
	private void unzip( ZipInputStream zipIn ) throws IOException {
		ZipEntry ne = zipIn.getNextEntry();
		while ( ne != null ) {
			final File outFile = new File(root, ne.getName());
			if ( ! outFile.getCanonicalFile().toPath().startsWith(root.getCanonicalFile().toPath()) ) {
				throw new IOException("Entry outside the root: " + ne.getName());
			}
			if ( ne.getName().endsWith("/") ) {
				outFile.mkdirs();
			} else {
				// Backs up when the entry has no time (-1) or the file on disk is older: a file
				// dated T1 below entry time T2 is copied to name.bak first, while a newer file is
				// overwritten without a backup.
				if ( outFile.exists() && (ne.getTime() == -1 || outFile.lastModified()<ne.getTime()) ) {
					File bak = new File(outFile.getParentFile(), outFile.getName() + ".bak" );
					System.out.println( "Existing file " + ne.getName() + " is older that contained.  Backing up to: " + ne.getName() + ".bak" );
					copy( outFile, bak );
				}
				copy( zipIn, new FileOutputStream(outFile));
				// Giving the file the entry's time lets a later extraction compare dates as in the
				// check above.
				if ( ne.getTime() != -1) {
					outFile.setLastModified(ne.getTime());
				}
			}
			System.out.println("Extracted: " + ne.getName());
			ne = zipIn.getNextEntry();
		}
		zipIn.close();
	}

	/**
	 * Reads all lines first, then rewrites the file. 15 is the length of <project name=" and 30
	 * adds the 15-character ${project.name}, so <project name="${project.name}" default="x">
	 * becomes <project name="demo" default="x">.
	 */
	private void setProjectNameInBuildXML(File bxml, String projectName) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(bxml));
		List<String> lines = new ArrayList<String>();
		String read = reader.readLine();
		while ( read != null ) {
			lines.add(read);
			read = reader.readLine();
		}
		PrintWriter out = new PrintWriter(new FileOutputStream(bxml));
		for ( String line : lines ) {
			if ( line.startsWith("<project name=\"${project.name}\"") ) {
				line = line.substring(0,15) + projectName + line.substring(30);
				System.out.println("Set project name to be: " + projectName + ".\nEdit build.xml to change.");
			}
			out.println(line);
		}
		out.close();
	}

	/**
	 * Joins with single spaces: {"ant","-version"} gives "ant -version"; an empty array gives "".
	 */
	private String aryToStr(String[] cmd) {
		String result="";
		for ( int i = 0 ; i < cmd.length ; i++ ) {
			result += cmd[i];
			if ( i+1 < cmd.length ) {
				result += " "; 
			}
		}
		return result;
	}

	/**
	 * Replaces each whole line starting with project.name, whatever followed the key.
	 */
	private void setProjectNameInBP(File bp, String projectName) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(bp));
		List<String> lines = new ArrayList<String>();
		String read = reader.readLine();
		while ( read != null ) {
			lines.add(read);
			read = reader.readLine();
		}
		PrintWriter out = new PrintWriter(new FileOutputStream(bp));
		for ( String line : lines ) {
			if ( line.startsWith("project.name") ) {
				line = "project.name=" + projectName;
				System.out.println("Set project name to be: " + projectName + ".\nEdit etc/build.properties to change.");
			}
			out.println(line);
		}
		out.close();
	}

	/**
	 * For "web", fName is web/pelvirex-web-base.jar, resolved against each base URL. The first
	 * connection that opens is kept, with its stream still unread. If none opens, a
	 * FileNotFoundException lists every URL tried.
	 */
	private void installProjectBase(String curr) throws IOException {
		File mi = new File(root, "META-INF");
		// Recorded so that a META-INF directory created by the extraction can be removed at the
		// end while one already present stays.
		boolean existedBefore = mi.exists();
		String fName = curr + "/pelvirex-" + curr + "-base.jar";
		File cacheFile = null;
		long thereLastModified = 0;
		InputStream thereIn = null;
		int thereLen = 0;
		URL thereURL=null;
		for ( int i = 0 ; i < BASE_URLS.length ; i++ ) {
			URL currURL = new URL(BASE_URLS[i], fName);
			try {
				URLConnection conn = currURL.openConnection();
				thereLastModified = conn.getLastModified();
				thereIn = conn.getInputStream();
				thereLen = conn.getContentLength();
				thereURL = currURL;
				break;
			} catch ( IOException e ){
				// try the next location
			}
		}
		if ( thereURL == null ) {
			String msg="";
			for ( int j = 0 ; j < BASE_URLS.length ; j++ ) {
				URL currURL = new URL(BASE_URLS[j], fName);
				msg += "\t"+currURL+"\n";
			}
			throw new FileNotFoundException("Could not find " + fName + " in any of the search locations:\n" + msg );
		}
		boolean fromCache = true;
		// A file: URL is read in place; anything else goes through the cache in the temp
		// directory.
		if ( thereURL.getProtocol().equals("file") ) {
			cacheFile = new File( thereURL.getFile() );
		} else {
			cacheFile = new File(this.getTempDir(), fName);
			// File.delete removes only an empty directory at the cache path.
			if ( cacheFile.isDirectory() ) {
				cacheFile.delete();
			}
			// Downloads when --reget is given, when the cache is missing, or when the server
			// reports a time (above 0) newer than the cached file's.
			if (regetArg.isProvided() || ( cacheFile.exists() && thereLastModified > 0 && thereLastModified>cacheFile.lastModified() ) || ! cacheFile.exists() ) {
				cacheFile.getParentFile().mkdirs();
				fromCache = false;
				final OutputStream out = new FileOutputStream(cacheFile);
				try {
					System.out.println( "Fetching: " + curr + " from: " + thereURL + " as " + cacheFile.getAbsolutePath());
					copy( thereIn, out, thereLen );
					// Stamping the cache with the server's time lets the comparison above tell on
					// the next run whether the cache is current.
					cacheFile.setLastModified(thereLastModified);
				} finally {
					out.close();
				}
			}
		}
		try {
			final JarInputStream jis = new JarInputStream(new FileInputStream(cacheFile));
			unzip(jis);
		} catch ( Exception e ) {
			System.out.println("Error unzipping.  Cache file may be corrupted, regetting." );
			cacheFile = new File(this.getTempDir(), fName);
			final OutputStream out = new FileOutputStream(cacheFile);
			try {
				System.out.println( "Fetching: " + curr + " from: " + thereURL + " as " + cacheFile.getAbsolutePath());
				copy( thereIn, out, thereLen );
				cacheFile.setLastModified(thereLastModified);
			} finally {
				out.close();
			}
			final JarInputStream jis = new JarInputStream(new FileInputStream(cacheFile));
			unzip(jis);
		}
		if ( mi.exists() && ! existedBefore) {
			deleteRecursively(mi);
		}
		System.out.println("Included: " + curr);
	}

	/**
	 * Finds the system temp directory by creating and deleting a throwaway file, then uses its
	 * pelvirex-cache subdirectory, made once and remembered in _tempDir. An IOException becomes a
	 * RuntimeException.
	 */
	private File getTempDir() {
		if ( _tempDir == null ) {
			File temp;
			try {
				temp = File.createTempFile("boo", ".txt");
				try {
					_tempDir = temp.getCanonicalFile().getParentFile();
					_tempDir = new File(_tempDir,"pelvirex-cache");
					if ( ! _tempDir.exists() ) {
						_tempDir.mkdirs();
					}
					System.out.println("Storing retrieved files to: " + _tempDir.getAbsolutePath());
					System.out.println("This directory can be kept for quicker subsequent installation or it may be deleted after run to save space.");
				} finally {
					temp.delete();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return _tempDir;
	}

	private void copy(File src, File dest) throws FileNotFoundException, IOException {
		copy( new FileInputStream(src), new FileOutputStream(dest) );
	}

	/**
	 * Depth-first: each subdirectory is emptied before it, and finally mi itself, is deleted.
	 */
	private void deleteRecursively(File mi) {
		File [] contents = mi.listFiles();
		for ( File curr : contents ) {
			if ( curr.isDirectory() ) {
				deleteRecursively(curr);
			} else {
				curr.delete();
			}
		}
		mi.delete();
	}

	private void copy(InputStream in, OutputStream out) throws IOException {
		copy( in, out, 0 );
	}
	/**
	 * Copies until read returns 0 or less and closes neither stream. Progress shows only when len
	 * > 0: with len 1000 and total 512, thispct is 51, and a line is drawn with the previous
	 * percentage each time the rounded value changes. The line starts and ends with \r so the next
	 * one overwrites it.
	 */
	private void copy(InputStream in, OutputStream out, long len) throws IOException {
		long pct=0;
		long total=0;
		long start = System.currentTimeMillis();
		final String lenStr = lengthToString(len);
		int read = in.read(buf);
		while ( read > 0 ) {
			out.write( buf,0,read );
			total += read;
			if ( len > 0 ) {
				long thispct = Math.round( ((double)total/len) * 100 );
				if ( thispct != pct ) {
					final long duration = System.currentTimeMillis() - start;
					final String eta = eta(total, duration, len);
					System.out.print("\r " + pct + "% " + lengthToString(total) + " of " + lenStr + " eta " + eta + "      \r");
					System.out.flush();
					pct=thispct;
				}
			}
			read = in.read(buf);
		}
		if ( len > 0 ) {
			System.out.print("\r 100%                                      \r");
			System.out.flush();
		}
	}

	/**
	 * UTC keeps a millisecond count formatted as a duration, not shifted by the local zone.
	 */
	public static SimpleDateFormat FORMAT_MILLIS = new SimpleDateFormat( "HH:mm:ss" );
	public static SimpleDateFormat FORMAT_MILLIS_NO_HOUR = new SimpleDateFormat( "mm:ss" );
	static {
		FORMAT_MILLIS.setTimeZone(TimeZone.getTimeZone("UTC"));
		FORMAT_MILLIS_NO_HOUR.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Below 3600000 ms (one hour) the hour is dropped: 90000 gives "01:30". From 24 hours on, HH
	 * wraps to 00.
	 */
	public static String millisToString( long millis ) {
		if ( millis < 3600000 ) {
			return FORMAT_MILLIS_NO_HOUR.format(new Date(millis));
		}
		return FORMAT_MILLIS.format(new Date(millis));
	}

	/**
	 * Decimal units, cut (not rounded) to one decimal place: 1536 gives 1.536, shown as "1.5K";
	 * exactly 1000 stays "1000.0B".
	 */
	public static String lengthToString(long size) {
		double val = size;
		String units="B";
		if ( size > 1000000000 ) {
			val = val / 1E9;
			units = "G";
		} else if ( size > 1000000 ) {
			val = val / 1E6;
			units = "M";
		} else if ( size > 1000 ) {
			val = val / 1E3;
			units = "K";
		}
		String valStr = ""+val;
		if ( valStr.contains(".") ) {
			valStr = valStr.substring( 0, valStr.lastIndexOf(".")+2 );
		}
		return valStr+units;
	}

	/**
	 * Steps of 1024: 2048 bits in 1000 ms is 2048 b/s, reported as "2 Kb/s".
	 */
	public static String bitrate(long totalBits, long duration) {
		double durationS = duration/1000.0;
		double bitsPerS = totalBits / durationS;
		if ( bitsPerS < 1024 ) {
			return Math.round(bitsPerS)+" b/s";
		}
		double kbPerS = bitsPerS/1024;
		if ( kbPerS < 1024 ) {
			return Math.round(kbPerS)+" Kb/s";
		}
		double mbPerS = kbPerS/1024;
		return Math.round(mbPerS)+" Mb/s";
	}

	/**
	 * Gives "n/a" for the first 3 seconds, then extrapolates the rate so far: copy passes byte
	 * counts, so 500 of 1000 in 4000 ms is 8 ms per byte, 500 bytes left, 4000 ms, shown as
	 * "00:04".
	 */
	public static String eta( long bitsSoFar, long durationInMS, long len ) {
		if ( durationInMS < 3000 ) {
			return "n/a";
		}
		long remain= len - bitsSoFar;
		final double mspb = (double)durationInMS / bitsSoFar;
		double remainMS = remain*mspb;
		return millisToString((long)remainMS);
	}
}
