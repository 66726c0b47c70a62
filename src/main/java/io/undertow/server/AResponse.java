/*
 * Adapts an Undertow exchange to the tracing Response interface by reading response headers and
 * the status code from it; the cookie, redirect, message and HTML methods return false without
 * touching the exchange.
 */
package io.undertow.server;

import io.undertow.util.HeaderMap;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;

class AResponse implements Response {

	HttpServerExchange httpServerExchange;

	AResponse(HttpServerExchange httpServerExchange) {
		this.httpServerExchange = httpServerExchange;
	}

	@Override
	public String getHeader(String key) {
		HeaderMap headerMap = httpServerExchange.getResponseHeaders();
		// Returns null when the exchange has no response header map, and otherwise the first value
		// stored for the key.
		if (headerMap != null)
			return headerMap.getFirst(key);
		return null;
	}

	static int errCnt;

	@Override
	public int getStatus() {
		int status = 0;
		// A failure while reading the status is caught, and status stays 0.
		try {
			status = httpServerExchange.getStatusCode();
		} catch (Throwable t) {
			if (errCnt-- > 0) {
				Logger.println("undertow-server-2.2", t);
			}
		}
		return status;
	}

	@Override
	public boolean setNewClientCookie(long wclientid) {
		return false;
	}

	@Override
	public boolean sendRedirect(String url) {
		return false;
	}

	@Override
	public boolean sendMessage(String message) {
		return false;
	}

	@Override
	public boolean sendHtml(String html) {
		return false;
	}

}
