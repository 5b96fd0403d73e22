/*
 * Reruns the calling class's main inside a new classloader whose search path includes the
 * directory named by the extLoaderDir system property. isSpecified reports whether that property
 * is set and Launcher is not already loaded by a CustomURLClassLoader. start then loads the
 * caller's class through the new loader and invokes its main.
 */
package ca.pelvirex;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

/**
 * Custom classloader that can restart the calling class's main inside itself,
 * using the directory given by the extLoaderDir system property.
 */
public class ExtendedClassLoader extends CustomClassLoader {

    public ExtendedClassLoader(ClassLoader parent, String urlClassloaderName, String baseDirStr) {
        super(parent, urlClassloaderName);

        File baseDir = new File(baseDirStr);
        // If mkdirs fails or the path names an existing file, the isDirectory check below leaves
        // the loader without this URL.
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }

        if (!baseDir.isDirectory()) {
            System.out.println("\nDynamic classloader directory is a file: " + baseDir.getAbsolutePath() + ".\nDynamic loading disabled.\n");
        } else {
            try {
                addURL(baseDir.toURI().toURL());
            } catch (MalformedURLException e) {
                System.err.println("Error loading: " + baseDir);
                e.printStackTrace();
            }
        }
    }

    public ExtendedClassLoader(String dynLoaderDir) {
        this(ExtendedClassLoader.class.getClassLoader(), "extClassloader", dynLoaderDir);
    }

    protected Class<?> onClassNotFound(String name) throws ClassNotFoundException {
        return super.onClassNotFound(name);
    }

    public static boolean isSpecified() {
        String dynLoaderDir = System.getProperty("extLoaderDir");
        return (dynLoaderDir != null) && !Launcher.class.getClassLoader().getClass().getName().equals(CustomURLClassLoader.class.getName());
    }

    public static void start(String... args) throws Exception {
        String dynLoaderDir = System.getProperty("extLoaderDir");
        if (dynLoaderDir == null) {
            throw new RuntimeException("No loader dir given");
        }
        // Frame 0 is start itself, so frame 1 names the class whose code called start.
        String callerClassName = new RuntimeException().getStackTrace()[1].getClassName();
        Class<?> caller = new ExtendedClassLoader(dynLoaderDir).loadClass(callerClassName);
        Method mainMethod = caller.getMethod("main", String[].class);
        System.out.println("Starting in ExtendedClassLoader");
        // main is static, so the class object passed as receiver is ignored.
        mainMethod.invoke(caller, ((Object) args)); // Pass the array as one argument, not as the varargs array
    }
}
