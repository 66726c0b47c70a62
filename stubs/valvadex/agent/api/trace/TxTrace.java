// Stand-in for the agent's TxTrace: starts HTTP transactions and prints one line as each ends.
package valvadex.agent.api.trace;

import java.util.concurrent.ThreadLocalRandom;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {
	public static TraceContext startHttpTx(Request req, Response res) {
		TraceContext running = TraceContextManager.getLocalContext();
		if (running != null && running.endTime == 0)
			return null;
		TraceContext ctx = new TraceContext();
		ctx.method = req.getMethod();
		ctx.uri = req.getRequestURI();
		ctx.query = req.getQueryString();
		ctx.response = res;
		ctx.startTime = System.currentTimeMillis();
		String cookie = req.getHeader("Cookie");
		if (cookie == null || !cookie.matches("(.*;)? *VALVADEX=.*"))
			res.setNewClientCookie(ThreadLocalRandom.current().nextLong());
		TraceContextManager.attach(ctx);
		return ctx;
	}

	public static void endHttpTx(TraceContext ctx, Throwable thr) {
		if (ctx == null || ctx.endTime != 0)
			return;
		ctx.endTime = System.currentTimeMillis();
		if (thr != null)
			ctx.exception = thr;
		if (TraceContextManager.getLocalContext() == ctx)
			TraceContextManager.detach();
		String query = ctx.query == null || ctx.query.isEmpty() ? "" : "?" + ctx.query;
		Logger.println("TX", 0, ctx.method + " " + ctx.uri + query + " " + ctx.response.getStatus() + " "
				+ ctx.response.getHeader("Content-Type") + " " + (ctx.endTime - ctx.startTime) + "ms"
				+ (ctx.exception == null ? "" : " " + ctx.exception));
	}

	public static void endHttpTxAnyway(TraceContext ctx, Throwable thr) {
		endHttpTx(ctx, thr);
	}
}
