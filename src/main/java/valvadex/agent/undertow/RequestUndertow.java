/*
 * Presents Undertow's HttpServletRequestImpl as the agent's Request by forwarding each getter to
 * the servlet API on every call. A value therefore reflects the request at the time it is read,
 * not at the time it was wrapped.
 */
package valvadex.agent.undertow;

import io.undertow.servlet.spec.HttpServletRequestImpl;

import valvadex.agent.api.trace.Request;

public class RequestUndertow implements Request {
	HttpServletRequestImpl request;

	public RequestUndertow(HttpServletRequestImpl request) {
		this.request = request;
	}

	public String getMethod() {
		return request.getMethod();
	}

	public String getRequestURI() {
		return request.getRequestURI();
	}

	public String getQueryString() {
		return request.getQueryString();
	}

	public String getHeader(String key) {
		return request.getHeader(key);
	}

}
