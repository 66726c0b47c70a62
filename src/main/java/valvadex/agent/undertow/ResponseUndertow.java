/*
 * Adapts an Undertow servlet response to the tracing Response interface. It reads the status and
 * headers, and on request it writes a client-id cookie, a redirect, a message or an HTML page.
 */
package valvadex.agent.undertow;

import io.undertow.servlet.spec.HttpServletResponseImpl;

import java.io.PrintWriter;

import javax.servlet.http.Cookie;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfUser;
import valvadex.util.Hexa32;

public class ResponseUndertow implements Response {
	HttpServletResponseImpl response;

	public ResponseUndertow(HttpServletResponseImpl response) {
		this.response = response; 
	}

	public String getHeader(String key) {
		return response.getHeader(key);
	}

	public int getStatus() {
		// Any failure while reading the status is reported as 0.
		try {
			return response.getStatus();
		} catch (Throwable e) {
		}
		return 0;
	}

	@Override
	public boolean setNewClientCookie(long wclientid) {
		// A max age of Integer.MAX_VALUE seconds keeps the cookie effectively permanent, and path
		// "/" sends it for every path on the host.
		Cookie c = new Cookie("VALVADEX", Hexa32.toString32(wclientid));
		c.setMaxAge(Integer.MAX_VALUE);
		c.setPath("/");
		// The domain is set only when one is configured; otherwise the browser scopes the cookie
		// to the host.
		if (ConfUser._has_wclient_cookie_domain) {
			c.setDomain(ConfUser.wclient_cookie_domain);
		}
		response.addCookie(c);
		return true;
	}

	@Override
	public boolean sendRedirect(String url) {
		try {
			response.sendRedirect(url);
		} catch (Throwable e) {
			Logger.println("A501", 10, e.getMessage());
		}
		// Returns true even when the redirect fails, because the failure is only logged.
		return true;
	}

	@Override
	public boolean sendMessage(String message) {
		try {
			PrintWriter pw = response.getWriter();
			pw.println(message);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
		}
		return true;
	}

	@Override
	public boolean sendHtml(String html) {
		try {
			// Content type and encoding are set before getWriter, because the servlet API applies
			// the encoding only if it is set first.
			response.setContentType(ConfThrottle.throttle_rejected_html_content_type);
			response.setCharacterEncoding("UTF8");
			response.getWriter().println(html);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
		}
		return true;
	}

}
