/*
 * Traces each servlet filter chain call as an HTTP transaction. It starts a transaction for
 * Undertow's own request and response types, runs the chain, and then ends the transaction with
 * any exception that was raised.
 */
package io.undertow.servlet.handlers;

import io.undertow.servlet.spec.HttpServletRequestImpl;
import io.undertow.servlet.spec.HttpServletResponseImpl;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.undertow.RequestUndertow;
import valvadex.agent.undertow.ResponseUndertow;

@Weaving
public class FilterHandler {
    @Weaving
    private static class FilterChainImpl implements FilterChain {
        public void doFilter(final ServletRequest request, final ServletResponse response) throws IOException, ServletException {
        	TraceContext ctx = null;
        	Throwable thr = null;
        	try {
			// Any other request or response type leaves ctx null, so no transaction is started or
			// ended.
			if(request instanceof HttpServletRequestImpl && response instanceof HttpServletResponseImpl) {
				RequestUndertow requestUndertow = new RequestUndertow((HttpServletRequestImpl) request);
				ResponseUndertow responseUndertow = new ResponseUndertow((HttpServletResponseImpl) response);
				ctx = TxTrace.startHttpTx(requestUndertow, responseUndertow);
			}
        	} catch (Throwable t) {
        		// A tracing failure is logged, and the chain still runs.
        		Logger.println("undertow-servlet-2.2", t);
        	}
        	try {
        	OriginMethod.call();
        	} catch (Exception e) {
        		thr = e;
        		throw e;
        	}
			finally {
				if (ctx != null) {
	        		TxTrace.endHttpTxAnyway(ctx, thr);
	        	}
			}
        }
    }

}
