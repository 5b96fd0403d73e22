package ca.pelvirex.java.notify.event;

/** The base class of events handed to a Listener. */
public class Event {
}
