/*
 * Lets a class that the URL loader cannot find be found through downloaded package indexes, by
 * adding the jar that lists it to the loader. When the URL loader fails, onClassNotFound calls
 * addJarContaining. On first use, that method picks a cache directory next to the system temp
 * directory and fetches packages.gz from each base URL. getCachedJarContaining then reads each
 * gzipped index in base order, fetches the jar named by the section that holds the first matching
 * line, and addURL appends it before findClass tries again. All downloads go through fetchToCache,
 * which shares the byte buffer and the cacheDir field.
 */
package ca.pelvirex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

/**
 * DownloadingClassLoader uses a custom ClassLoader to load up url references on the fly
 */
public class DownloadingClassLoader extends CustomClassLoader {

    /**
     * Bases are used in this order both when indexes are fetched and when they are scanned; each
     * base gets its own cache subdirectory through dirify.
     */
    private String[] pkgBaseURLs = new String[]{"file:///opt/workspace/lib/t", "https://pkg-host.example/pkg"};

    private byte[] buff = new byte[128];
    /**
     * Stays null until the first missing class, and that null check is what limits index fetching
     * to once per loader.
     */
    private File cacheDir = null;

    public DownloadingClassLoader(ClassLoader parent) {
        super(parent, "org.pelvirex.DownloadingClassLoader$DownloadingClassLoaderImpl");
    }

    /**
     * Reached from the URL loader after both its parent and its own URLs have failed.
     */
    protected Class<?> onClassNotFound(String name) throws ClassNotFoundException {
        if (addJarContaining(name)) {
            // Tries again through the URL loader, which now also searches the added jar.
            return findClass(name);
        }

        return super.onClassNotFound(name);
    }

    /**
     * Fetches the latest package index from the server.
     * If there is an index entry containing the string then fetch the entire contents.
     */
    private boolean addJarContaining(String name) {
        // The current directory is the fallback; the temp file only serves to find the system temp
        // directory and is deleted at once.
        File tempDir = new File(".");
        try {
            File t = File.createTempFile("temp", "1");
            tempDir = t.getParentFile();
            t.delete();
        } catch (IOException e1) {

        }

        if (cacheDir == null) {
            cacheDir = new File(tempDir, ".DownloadingClassLoader.cache");

            for (int i = 0; i < pkgBaseURLs.length; i++) {
                loadPackagesIntoCache(pkgBaseURLs[i]);
            }
        }

        File jar = getCachedJarContaining(name);
        if (jar != null) {
            try {
                addURL(jar.toURL());
                return true;
            } catch (MalformedURLException e) {
                System.err.println("Bad url:" + jar.getAbsolutePath());
                e.printStackTrace(System.err);
                return false;
            }
        }

        return false;
    }

    /**
     * Scans the cache (from every location) for the first file containing the full name
     * Returns path to the jar as well, so add as a url, then do same load code
     */
    private File getCachedJarContaining(String name) {
        for (int i = 0; i < pkgBaseURLs.length; i++) {
            String base = pkgBaseURLs[i];

            // Same location fetchToCache used for this base: cacheDir/dirify(base)/packages.gz.
            File pkg = new File(cacheDir, dirify(base) + "/packages.gz");
            System.out.println("Looking for: " + name + " in " + pkg.getAbsolutePath());

            if (pkg.exists()) {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(pkg))));
                    String inFile = null;

                    String line = in.readLine();
                    while (line != null) {
                        if (!line.startsWith("#")) {
                            // A line starting with ":" names the jar for the lines after it, and
                            // "#" lines are skipped. Other lines are matched by substring, so the
                            // name "a.B" also matches a line holding "a.BC".
                            if (line.startsWith(":")) {
                                inFile = line.substring(1);
                            } else {
                                if (line.contains(name)) {
                                    // We found a matching line!
                                    File fetched = fetchToCache(base, inFile);
                                    // If the jar cannot be fetched, scanning goes on with later
                                    // lines and later bases.
                                    if (fetched != null) {
                                        System.out.println("Found match: " + name + " in: " + fetched.getAbsolutePath());
                                        return fetched;
                                    }
                                }
                            }
                        }
                        line = in.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Loads the packages.gz file from the given server into the cache.
     */
    private File loadPackagesIntoCache(String base) {
        return fetchToCache(base, "packages.gz");
    }

    private File fetchToCache(String base, String fileName) {
        URL from;
        try {
            from = new URL(base + "/" + fileName);
            File cacheLoc = new File(cacheDir, dirify(base));
            File pkgFile = new File(cacheLoc, fileName);
            // Rejects a fileName whose canonical path leaves this base's cache directory, such as
            // one containing "../".
            if (!pkgFile.getCanonicalPath().startsWith(cacheLoc.getCanonicalPath() + File.separator)) {
                System.err.println("Invalid location: " + from);
                return null;
            }

            // For file: bases, a copy already in the cache is reused without comparing times.
            if (pkgFile.exists() && base.startsWith("file")) {
                return pkgFile;
            }

            URLConnection conn = from.openConnection();

            if (!cacheLoc.exists()) {
                cacheLoc.mkdirs();
            } else {
                // Compare times
                if (pkgFile.exists()) {
                    long updated = pkgFile.lastModified();
                    long avail = conn.getLastModified();

                    // Equal modification times mean the cached copy is current, so no download
                    // happens.
                    if (updated == avail) {
                        return pkgFile;
                    }
                }
            }

            try {
                int len = conn.getContentLength();
                InputStream in = new BufferedInputStream(conn.getInputStream());
                OutputStream out = new BufferedOutputStream(new FileOutputStream(pkgFile));

                System.out.println("Loading: " + from.toString() + " (" + len + " bytes)");
                int read = in.read(buff);
                long total = 0;
                while (read > 0) {
                    total += read;
                    out.write(buff, 0, read);
                    out.flush();
                    printProgress(len, total);

                    read = in.read(buff);
                }
                out.flush();
                out.close();
                in.close();
                System.out.println("Cached: " + from.toString() + "                           ");
                return pkgFile;
            } catch (FileNotFoundException e) {
                System.err.println("Invalid location: " + from);
                return null;
            }

        } catch (IOException e) {
            System.err.println("Error loading packages.gz from:" + base);
            e.printStackTrace(System.err);
            return null;
        }
    }

    private void printProgress(int len, long total) {
        // The bar has 20 cells. For example, 64 of 256 bytes gives round(0.25 * 20) = 5 plus signs
        // and 15 spaces, and the closing "\r" lets the next call overwrite the line.
        int pos = (int) Math.round((double) total / (double) len * 20.0);

        System.out.print("[");
        for (int i = 0; i < pos; i++) {
            System.out.print("+");
        }
        for (int i = pos; i < 20; i++) {
            System.out.print(" ");
        }
        System.out.print("]\r");
        System.out.flush();
    }

    /**
     * Generate (relatively safe) name of the url for the base url
     */
    private String dirify(String base) {
        String ret = base.replace(":", "-");
        ret = ret.replace(System.getProperty("file.separator"), "-");
        return ret;
    }
}
