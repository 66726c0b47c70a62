/*
 * Starts an HTTP trace when Undertow runs a root handler for an exchange. It stores the context on
 * the exchange and registers the listener that ends the trace when the exchange completes. The
 * handler then proceeds through OriginMethod.call().
 */
package io.undertow.server;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.undertow2_2.WeaveConf;
import valvadex.agent.undertow2_2.WeaveEndExchangeListener;

@Weaving()
public class Connectors {
    /**
     * Counts down once per failure, so it limits logging to the first 30 errors.
     */
    static int errCnt = 30;
    static public void executeRootHandler(HttpHandler handler, HttpServerExchange exchange) {
        try {
        	TraceContext attachedCtx = exchange.getAttachment(WeaveConf.attachedCtx);
            // Skipping exchanges that already carry a context keeps a repeat call for the same
            // exchange from opening a second transaction.
            if (attachedCtx == null) {
            ARequest aRequest = new ARequest(exchange);
            AResponse aResponse = new AResponse(exchange);

            TraceContext ctx = TxTrace.startHttpTx(aRequest, aResponse);
            if (ctx != null) {
                exchange.putAttachment(WeaveConf.attachedCtx, ctx);
                exchange.addExchangeCompleteListener(WeaveEndExchangeListener.INSTANCE);
            }
            }
        } catch (Throwable t) {
            if (errCnt-- > 0) {
                Logger.println("undertow-server-2.2", t);
            }
        }
    	OriginMethod.call();
    }
}
