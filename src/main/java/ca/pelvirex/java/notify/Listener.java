package ca.pelvirex.java.notify;

import ca.pelvirex.java.notify.event.Event;

public interface Listener {

	/** Called by the notifier for each event it sends. */
	public boolean onEvent(Object notifier, Event event);
}
