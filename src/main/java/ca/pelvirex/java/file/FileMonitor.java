package ca.pelvirex.java.file;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**Watches one file or directory from a daemon thread, polling its last modified
 * time about once a second, and tells its listener of each change. */
public class FileMonitor extends Thread {
	private static final List<FileMonitor> monitors = new ArrayList<FileMonitor>();
	private final Listener listener;
	private final File file;
	private long lastModified;

	public static class FileChangedEvent extends Event {
		public final File file;

		public FileChangedEvent(File file) {
			this.file = file;
		}

		@Override
		public String toString() {
			return file.toString();
		}
	}

	private FileMonitor(Listener listener, File file) {
		super("file-monitor: " + file);
		this.listener = listener;
		this.file = file;
		this.lastModified = file.lastModified();
		setDaemon(true);
		start();
	}

	/**Starts watching the file for the listener, or returns the monitor already doing so. */
	public static synchronized FileMonitor createFor(Listener listener, File file) {
		for (FileMonitor curr : monitors) {
			if (curr.listener == listener && curr.file.equals(file)) {
				return curr;
			}
		}
		FileMonitor monitor = new FileMonitor(listener, file);
		monitors.add(monitor);
		return monitor;
	}

	@Override
	public void run() {
		while (true) {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			long modified = file.lastModified();
			if (modified != lastModified) {
				lastModified = modified;
				listener.onEvent(this, new FileChangedEvent(file));
			}
		}
	}
}
