// Stand-in for the agent's TraceContext: one HTTP transaction.
package valvadex.agent.trace;

import valvadex.agent.api.trace.Response;

public class TraceContext {
	public Throwable exception;
	public String method, uri, query;
	public Response response;
	public long startTime, endTime;
}
