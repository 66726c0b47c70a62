/*
 * Ends the HTTP transaction when an Undertow exchange completes, and copies any exception the
 * exchange recorded onto the trace context.
 */
package valvadex.agent.undertow2_2;

import io.undertow.server.DefaultResponseListener;
import io.undertow.server.ExchangeCompletionListener;
import io.undertow.server.HttpServerExchange;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

public class WeaveEndExchangeListener implements ExchangeCompletionListener {
    /**
     * Holds no state, so every exchange shares the one instance.
     */
    public final static WeaveEndExchangeListener INSTANCE = new WeaveEndExchangeListener();

    private WeaveEndExchangeListener() {
    }

    @Override
    public void exchangeEvent(HttpServerExchange exchange, NextListener nextListener) {
        TraceContext ctx = exchange.getAttachment(WeaveConf.attachedCtx);
        Throwable throwable = null;
        if (ctx != null) {
            // The recorded exception is read only when a context is attached, so throwable stays
            // null otherwise.
            throwable = exchange.getAttachment(DefaultResponseListener.EXCEPTION);
            if (throwable != null) {
                ctx.exception = throwable;
            }
        }
        TxTrace.endHttpTx(ctx, throwable);
        // Proceeding lets the remaining completion listeners run.
        nextListener.proceed();
    }

}
