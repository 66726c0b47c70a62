// Stand-in for the agent's view of an HTTP response.
package valvadex.agent.api.trace;

public interface Response {
	String getHeader(String key);

	int getStatus();

	boolean setNewClientCookie(long wclientid);

	boolean sendRedirect(String url);

	boolean sendMessage(String message);

	boolean sendHtml(String html);
}
