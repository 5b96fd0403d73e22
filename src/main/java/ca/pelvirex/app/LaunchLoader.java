/*
 * Builds a class loader over the jars that hold registered "Service" resource values and sends
 * every class lookup to it. The constructor gathers each distinct jar and its directory and
 * registers file monitors on them with this object as listener. It then calls reload to build the
 * URLClassLoader. main installs the result as the thread's context loader and keeps the process
 * alive; monitor events are only printed.
 */
package ca.pelvirex.app;

import ca.pelvirex.java.file.FileMonitor;
import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;
import ca.pelvirex.java.resource.ResourceValue;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class LaunchLoader extends ClassLoader implements Listener {
	/**
	 * Jar files found so far, without duplicates; reload keeps this order in its URL array.
	 */
	List<File> svcJarFiles = new ArrayList<File>();
	List<File> jarDirs = new ArrayList<File>();
	private URLClassLoader svcLoader;
	
	public LaunchLoader() throws IOException {
		List<ResourceValue> vs = ResourceValue.loadRegisteredValues(new String[]{"Service"});
		for ( ResourceValue v : vs ) {
			// Only sources inside a local jar count: jar:file:/srv/a.jar!/x.res becomes /srv/a.jar
			// once the prefix and everything from the '!' are cut away.
			if ( v.src.startsWith("jar:file:")) {
				String t = v.src.substring("jar:file:".length());
				System.out.println(t);
				t = t.substring(0, t.indexOf("!"));
				File jf = new File(t);
				if ( jf.exists() ) {
					if ( ! svcJarFiles.contains(jf)) {
						System.out.println("Added jar: " + jf);
						svcJarFiles.add(jf);
						FileMonitor.createFor(this, jf);
					}
					// The canonical form stops two spellings of one directory from being monitored
					// twice.
					File jarDir = jf.getParentFile().getCanonicalFile();
					if ( ! jarDirs.contains(jarDir)) {
						jarDirs.add(jarDir);
						FileMonitor.createFor(this, jarDir);
					}
				}
			}
		}
		reload();
	}
	
	private void reload() throws MalformedURLException {
		URL [] urls = new URL[svcJarFiles.size()];
		for ( int i = 0 ; i < urls.length ; i++ ) {
			File currFile = svcJarFiles.get(i);
			FileMonitor.createFor(this, currFile);
			urls[i]=currFile.toURI().toURL();
		}
		// Rebuilt from scratch on each call; its parent is the loader of LaunchLoader, so classes
		// not found in the jars resolve there.
		svcLoader = new URLClassLoader(urls, LaunchLoader.class.getClassLoader());
	}

	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return svcLoader.loadClass(name);
	}
	
	@Override
	public boolean onEvent(Object notifier, Event event) {
		System.out.println("event: " + event.getClass().getName() + " " + event);
		return true;
	}

	
	public static void main(String[] args) throws InterruptedException, IOException {
		LaunchLoader reloader = new LaunchLoader();
		Thread.currentThread().setContextClassLoader(reloader);
		while (true) {
			Thread.sleep(5000);
		}
	} 
	
}
