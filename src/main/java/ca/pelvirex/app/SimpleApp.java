/*
 * Provides a base for command-line programs: a subclass sets the static appClass, declares its
 * options in specArgs through createArgument, and implements doRun. The shared main builds
 * appClass with its no-argument constructor and lets every registered Argument scan the raw array.
 * It then calls run, which prints help and exits when --help was given, and otherwise calls init
 * and doRun. Any Throwable escaping these steps is printed and ends the process with status -1.
 */
package ca.pelvirex.app;

import java.util.ArrayList;
import java.util.List;

public abstract class SimpleApp {
	//required parameter
	protected static Class<?> appClass;
	
	protected class Argument {
		private final String defValue;
		private final String desc;
		private final String name;
		public boolean singleton;
		private String value;
		private final boolean isDefault=false;
		private boolean provided = false;

		public Argument(String name, String defValue, String desc) {
			this.name = name;
			this.defValue = defValue;
			this.desc = desc;
		}

		public String getValue() {
			// A null default marks the argument as required, so reading it unset prints help and
			// exits with -1.
			if ( (!provided) && defValue==null ) {
				System.err.println("Required parameter not provided: " + name);
				showHelp();
				System.exit(-1);
			}
			if (! provided ) {
				return defValue;
			}
			return value;
		}

		public boolean isDefault() {
			return isDefault;
		}

		public boolean isProvided() {
			// An argument with a default counts as provided even if absent from the command line.
			return provided || defValue!=null;
		}

		public void parse(String[] args) {
			for ( int i = 0 ; i < args.length ; i++ ) {
				final String curr = args[i];
				// Only the first matching token is used; for example, ["--port"] with no following
				// value leaves provided false.
				if ( ! curr.equals(this.name)) {
					continue;
				}
				if ( singleton ) {
					provided=true;
					return;
				}
				if ( i+1 < args.length ) {
					provided=true;
					this.value = args[i+1];
				}
				return;
			}
		}

		public String getUsage() {
			return name+(singleton?"":" [val]")+ ": " + desc + (defValue!=null?" (default: " + defValue + ")" : "");
		}

		public int getValueAsInt() {
			try {
				return Integer.parseInt(getValue());
			} catch ( NumberFormatException e ) {
				System.err.println("Expected a number for argument: " + name);
				System.exit(-1);
				// System.exit does not return, but the method still needs a return value here.
				return -1;
			}
		}
	}
	
	private final List<Argument> args = new ArrayList<Argument>();
	private final String desc;
	private final Argument helpArg;

	public SimpleApp(String desc) {
		this.desc=desc;
		this.helpArg = createArgument("--help", null, "Shows help message.");
		this.helpArg.singleton = true;
		// specArgs runs inside this constructor, before any subclass field initializers have run.
		specArgs();
	}
	
	protected void init() throws Throwable {
		
	}

	public final void run() throws Throwable {
		// The help argument has no default, so this is true only when --help was actually given.
		if ( this.helpArg.isProvided() ) {
			showHelp();
			System.exit(0);
		}
		init();
		System.out.println(getClass().getName() + ":  Specify --help for run details.");
		doRun();
	}

	protected void showHelp() {
		System.out.println(getClass().getName() + " [args]\n" + ( this.desc!=null?(desc+"\n"): "")+"Arguments:\n");
		for ( int i = 0; i < this.args.size(); i++ ) {
			Argument a = this.args.get(i);
			System.out.println( a.getUsage() );
		}
	}

	protected abstract void doRun() throws Throwable;

	protected void specArgs() {
		
	}

	protected Argument createArgument(String name, String defVal, String desc) {
		Argument arg = new Argument(name, defVal, desc);
		this.args.add(arg);
		return arg;
	}

	protected Argument createArgument(String name, String desc) {
		return createArgument( name, null, desc);
	}

	protected void parseArgs(String[] argAry) {
		for ( int i = 0 ; i < this.args.size(); i++ ) {
			Argument arg = this.args.get(i);
			// Each argument scans the whole array on its own, and tokens matching no argument are
			// ignored.
			arg.parse(argAry);
		}
	}
	
	public static void main( String args[]) {
		if ( SimpleApp.appClass == null ) {
			System.err.println( "DEVELOPER: please assign appClass. ie:\npublic static MyApp extends SimpleApp {\n"
					+ "\tstatic {\n"
					+ "\t\tappClass=MyApp.class;\n"
					+ "\t}\n:" );
			System.exit(-1);
		}
		try {
			SimpleApp a = (SimpleApp)appClass.newInstance();
			a.parseArgs(args);
			a.run();
		} catch (Throwable t) {
			t.printStackTrace(System.err);
			System.exit(-1);
		}
	}
}
