// Stand-in for the agent's TraceContextManager: the current thread's transaction.
package valvadex.agent.trace;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static void attach(TraceContext ctx) {
		local.set(ctx);
	}

	public static void detach() {
		local.remove();
	}
}
