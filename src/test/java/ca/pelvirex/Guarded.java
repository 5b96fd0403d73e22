package ca.pelvirex;

/** A main guarded to restart itself in an ExtendedClassLoader, as its users write it. */
public class Guarded {
	public static void main(String[] args) throws Exception {
		// start() reruns main inside the loader. The return keeps the body from also running in
		// the outer loader.
		if (ExtendedClassLoader.isSpecified()) {
			ExtendedClassLoader.start(args);
			return;
		}
		System.out.println("body " + String.join(" ", args) + " in " + Guarded.class.getClassLoader().getClass().getName());
		// plug.Plug is only in the loader's directory, so this line fails outside it.
		System.out.println("plug: " + Class.forName("plug.Plug").getName());
	}
}
