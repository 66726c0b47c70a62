// Stand-in for the agent's view of an HTTP request.
package valvadex.agent.api.trace;

public interface Request {
	String getMethod();

	String getRequestURI();

	String getQueryString();

	String getHeader(String key);
}
