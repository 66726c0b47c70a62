// Stand-in for the agent's ConfObserver: one observer a name, all run on each configuration change.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
	private static final Map<String, Runnable> observers = new ConcurrentHashMap<>();

	public static void add(String name, Runnable r) {
		observers.put(name, r);
	}

	public static void run() {
		for (Runnable r : observers.values())
			r.run();
	}
}
