// Stand-in for the agent's Logger: one line on standard output.
package valvadex.agent;

public class Logger {
	public static void println(String id, Throwable t) {
		System.out.println("[" + id + "] " + t);
	}

	public static void println(String id, int n, String msg) {
		System.out.println("[" + id + "] " + msg);
	}
}
