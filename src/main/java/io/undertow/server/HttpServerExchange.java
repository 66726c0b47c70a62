/*
 * Declares the Undertow exchange accessors that the agent code calls, each forwarding through
 * OriginMethod.call(). It also wraps the dispatch task so the trace context follows the exchange
 * to the thread that runs it. getDispatchTask captures the calling thread's local context, and the
 * wrapper attaches that context, or the one stored on the exchange, around the task.
 */
package io.undertow.server;

import io.undertow.util.AttachmentKey;
import io.undertow.util.HeaderMap;
import io.undertow.util.HttpString;

import java.util.Deque;
import java.util.Map;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.undertow2_2.WeaveConf;

@Weaving
public final class HttpServerExchange {
	public <T> T getAttachment(final AttachmentKey<T> key) {
		return (T)OriginMethod.call();
	}
	public <T> T putAttachment(final AttachmentKey<T> key, final T value) {
		return (T)OriginMethod.call();
	}

	private Runnable dispatchTask;
	
	public HttpServerExchange addExchangeCompleteListener(final ExchangeCompletionListener listener) {
		return (HttpServerExchange)OriginMethod.call();
	}
	
	public HeaderMap getRequestHeaders() {
		return (HeaderMap)OriginMethod.call();
	}
	public HeaderMap getResponseHeaders() {
		return (HeaderMap)OriginMethod.call();
	}
	public Map<String, Deque<String>> getQueryParameters() {
		return (Map)OriginMethod.call();
	}
	public HttpString getRequestMethod() {
		return (HttpString)OriginMethod.call();
	}
	public String getRequestURI() {
		return (String)OriginMethod.call();
	}
	public String getRequestURL() {
		return (String)OriginMethod.call();
	}
	public String getQueryString() {
		return (String)OriginMethod.call();
	}
	public String getHostName() {
		return (String)OriginMethod.call();
	}
	public int getStatusCode() {
		// The Integer result is unboxed to the int status.
		return (Integer)OriginMethod.call();
	}

	Runnable getDispatchTask() {
		// A task that is already wrapped is returned as is, so repeated calls do not nest
		// wrappers.
		if (dispatchTask instanceof WeaveHttpServerExchangeRunnable)
			return dispatchTask;

		// The context is read from the calling thread now, because the task may run later on
		// another thread where it is not set.
		TraceContext ctx = TraceContextManager.getLocalContext();
		return new WeaveHttpServerExchangeRunnable(dispatchTask, this, ctx);
	}

	class WeaveHttpServerExchangeRunnable implements Runnable {

		Runnable runnable;
		HttpServerExchange exchange;
		TraceContext ctx;

		WeaveHttpServerExchangeRunnable(Runnable runnable, HttpServerExchange exchange, TraceContext ctx) {
			this.runnable = runnable;
			this.exchange = exchange;
			this.ctx = ctx;
		}

		@Override
		public void run() {
			// If no context was captured at dispatch time, the code falls back to the one
			// Connectors stored on the exchange under WeaveConf.attachedCtx.
			if (ctx == null) {
	            ctx = exchange.getAttachment(WeaveConf.attachedCtx);
			}
			if (ctx != null)
				TraceContextManager.attach(ctx);
			try {
				runnable.run();
			} finally {
				// Detaches once the task returns or throws, even if no context was attached.
				TraceContextManager.detach();
			}
		}
	}

}
