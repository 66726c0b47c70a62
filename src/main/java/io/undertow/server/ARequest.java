/*
 * Adapts an Undertow HttpServerExchange to the agent's Request interface by reading the method,
 * URI, query and headers from the exchange on every call. Because the class is package-private in
 * Undertow's own package, only code in io.undertow.server can create it.
 */
package io.undertow.server;

import valvadex.agent.api.trace.Request;

/**
 * Request view over an Undertow exchange.
 */
class ARequest implements Request {

	HttpServerExchange httpServerExchange;

	ARequest(HttpServerExchange httpServerExchange) {
		this.httpServerExchange = httpServerExchange;
	}

	@Override
	public String getMethod() {
		return httpServerExchange.getRequestMethod().toString();
	}

	@Override
	public String getRequestURI() {
		return httpServerExchange.getRequestURI();
	}

	@Override
	public String getQueryString() {
		return httpServerExchange.getQueryString();
	}

	@Override
	public String getHeader(String key) {
		// Only the first value of a header sent several times is returned.
		return httpServerExchange.getRequestHeaders().getFirst(key);
	}

}
