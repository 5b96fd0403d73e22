package ca.pelvirex;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

/**
 *
 * 
 * 1. the bootstrap classloader (responsible for JRE classes like java.lang.*, java.util.* etc.)
 * 2. the extension classloader (responsible for the classes in the lib/ext directory or any other directory specified by the java.ext.dirs system property)
 * 3. the system classloader (responsible for application classes).
 * 
 */
public class CustomClassLoader extends ClassLoader {

    protected CustomURLClassLoader urlLoader;

    /**
     * Custom extension of URLClassLoader which can create / hold a parent classloader
     */
    public static class CustomURLClassLoader extends URLClassLoader {

        private List<String> found = new ArrayList<String>();
        private boolean shown = false;
        private CustomClassLoader holder;

        public CustomURLClassLoader(URL[] urls, CustomClassLoader holder) {
            // The URL loader's parent is the holder's grandparent, so the holder's own parent is
            // skipped during delegation and classpath classes are defined here from the URLs
            // instead. The holder must have a non-null parent.
            super(urls, holder.getParent().getParent());
            this.holder = holder;
        }

        /**
         * Tries the parent first, then the URLs, then the holder's onClassNotFound
         */
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            Class<?> cl;

            cl = findLoadedClass(name);
            if (cl != null) {
                return cl;
            }

            try {
                cl = getParent().loadClass(name);
                System.out.println("Ext/bootstrap loader: " + name);
                return cl;
            } catch (ClassNotFoundException e) {
                try {
                    // This goes through loadClass(name, false) below, which delegates to the
                    // parent once more before searching the URLs.
                    cl = super.loadClass(name);
                    // The list only keeps each name from being logged twice. It grows with every
                    // distinct class found.
                    if (!found.contains(name)) {
                        found.add(name);
                        System.out.println("URL Classloader Found class " + found.size() + ": " + name);
                    }
                    return cl;
                } catch (ClassNotFoundException e1) {
                    // This is the last resort: a subclass may add URLs here and return the class,
                    // or throw.
                    return holder.onClassNotFound(name);
                }
            }
        }

        /**
         * OVERRIDDEN This is just used as a debug mechanism
         */
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // This is set once per loader instance, and the synchronized method keeps the message
            // to a single print.
            if (!shown) {
                System.out.println("Using custom classloader: " + getClass().getName());
                shown = true;
            }
            return super.loadClass(name, resolve);
        }

        /**
         * Make addURL accessible
         */
        public void addURL(URL url) {
            super.addURL(url);
        }

        /**
         * Debug info on resource
         */
        public URL findResource(String name) {
            URL res = super.findResource(name);
            if (res == null) {
                System.out.println("!! resource: " + name + " not found");
            } else {
                System.out.println("resource found: " + name + " as:" + res.toString());
            }
            return res;
        }

        /**
         * Debug info on resource
         */
        public Enumeration<URL> getResources(String name) throws IOException {
            Enumeration<URL> res = super.getResources(name);
            if (res == null) {
                System.out.println("resources: " + name + " not found");
            }
            return res;
        }
    }

    /**
     * Creates a new URL classloader with the given parent.
     */
    public CustomClassLoader(ClassLoader parent, String urlClassloaderName) {
        super(parent);

        System.out.println("Creating downloading classloader.  Parent is:" + parent.getClass().getName());

        // Load the URL loader class through the parent
        try {
            // The class is obtained through the parent and built by reflection. The cast below
            // holds only if the parent resolves the same class this file links against.
            Class<?> cls = parent.loadClass("ca.pelvirex.CustomClassLoader$CustomURLClassLoader");

            Constructor<?> constructor = cls.getDeclaredConstructor(new Class[]{URL[].class, CustomClassLoader.class});
            urlLoader = (CustomURLClassLoader) constructor.newInstance(new Object[]{parseClassPath(), this});
        } catch (Throwable e) {
            System.err.println("Error creating classloader");
            e.printStackTrace(System.err);
            // Any failure ends the JVM, so a constructed instance always has urlLoader set.
            System.exit(-253);
        }
    }

    /**
     * Turns the java.class.path into a URL[]
     */
    private static URL[] parseClassPath() {
        String cp = System.getProperty("java.class.path");
        System.out.println("cp:" + cp);
        String sep = System.getProperty("path.separator");
        // An empty classpath yields one empty piece. It is neither an existing file nor a valid
        // URL, so it is logged and dropped.
        String[] pieces = cp.split(sep);

        URL[] urls = new URL[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            String piece = pieces[i];
            try {
                File asFile = new File(piece);
                if (asFile.exists()) {
                    urls[i] = asFile.toURL();
                } else {
                    urls[i] = new URL(piece);
                }

            } catch (MalformedURLException e) {
                System.err.println("Error loading: " + piece);
                e.printStackTrace();
            }
        }

        // Pieces that failed to parse were left null and are dropped here, so the result may be
        // shorter than the classpath.
        return Arrays.stream(urls).filter(Objects::nonNull).toArray(URL[]::new);
    }

    /**
     * Looks in the URL loader first, falling back to the parent
     */
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> cl;

        cl = findLoadedClass(name);
        if (cl != null) {
            return cl;
        }
        try {
            // The URL loader is tried before the parent, so a class reachable from both is defined
            // from the URLs.
            cl = findClass(name);
            System.out.println("System loader: " + name);
            return cl;
        } catch (ClassNotFoundException CNFe) {
            return getParent().loadClass(name);
        }
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return urlLoader.loadClass(name);
    }

    /**
     * Falls back to the URL loader if the resource can't be found simply
     */
    public URL getResource(String name) {
        URL url = super.getResource(name);
        if (url != null) {
            return url;
        }

        System.out.println("getresource:" + name);

        return urlLoader.getResource(name);
    }

    public Enumeration<URL> getResources(String name) throws IOException {
        Enumeration<URL> result = super.getResources(name);
        // Only an empty enumeration, not null, triggers the fallback.
        if (result.hasMoreElements()) {
            return result;
        }

        System.out.println("getresources:" + name);

        return urlLoader.getResources(name);
    }

    /**
     * By default a missing class ends the search.
     */
    protected Class<?> onClassNotFound(String name) throws ClassNotFoundException {
        throw new ClassNotFoundException(name);
    }

    public void addURL(URL url) {
        urlLoader.addURL(url);
    }
}
