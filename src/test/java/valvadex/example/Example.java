/*
 * Builds and starts the sample server: an Undertow servlet deployment at /app, where Hello answers
 * every path behind a filter that only passes requests on, and a plain handler at /fail that
 * throws. start is shared by main, which takes the port from its first argument, and by tests,
 * which add servlets through the varargs. Hello turns a request carrying an async parameter into a
 * second, ASYNC dispatch of the same request, which is why the filter is mapped for both
 * dispatcher types.
 */
package valvadex.example;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;
import io.undertow.servlet.api.ServletInfo;

import java.io.IOException;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The application the agent is attached to: a servlet behind a filter at /app, a plain handler at /fail.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
	}

	public static Undertow start(int port, ServletInfo... more) throws Exception {
		DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
				.setClassLoader(Example.class.getClassLoader()).setContextPath("/app").setDeploymentName("app")
				.addServlet(Servlets.servlet("hello", Hello.class).addMapping("/*").setAsyncSupported(true))
				.addServlets(more)
				.addFilter(Servlets.filter("pass", Pass.class).setAsyncSupported(true))
				.addFilterUrlMapping("pass", "/*", DispatcherType.REQUEST)
				.addFilterUrlMapping("pass", "/*", DispatcherType.ASYNC));
		// deploy must run before manager.start(), which returns the HttpHandler mounted at /app.
		manager.deploy();
		Undertow server = Undertow.builder().addHttpListener(port, "localhost")
				.setHandler(Handlers.path().addPrefixPath("/app", manager.start()).addPrefixPath("/fail", exchange -> {
					throw new IOException("fail");
				})).build();
		server.start();
		return server;
	}

	public static class Hello extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			// Only the first, REQUEST pass starts the async dispatch. The ASYNC pass falls through
			// to the normal reply instead of dispatching again.
			if (req.getParameter("async") != null && req.getDispatcherType() == DispatcherType.REQUEST) {
				req.startAsync().dispatch();
				return;
			}
			// For /app/f?async&fail, the exception is thrown only on the ASYNC pass.
			if (req.getParameter("fail") != null)
				throw new ServletException("fail");
			resp.setContentType("text/plain");
			// For /app/x, the body is "hello /app/x" followed by a newline.
			resp.getWriter().println("hello " + req.getRequestURI());
		}
	}

	public static class Pass implements Filter {
		@Override
		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			chain.doFilter(req, resp);
		}
	}
}
