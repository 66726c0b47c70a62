/*
 * Starts the Example server in-process on port 8089 and captures everything written to standard
 * output. The tests then check both the HTTP replies and the "[TX]" lines printed as each traced
 * exchange ends. They need a JVM started with the agent and a valvadex.config system property that
 * names a writable file. start must run before any request so that output capture is in place
 * before anything is logged. Requests go through get, and lines polls the captured output for the
 * records of one path.
 */
package valvadex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.undertow.servlet.Servlets;
import io.undertow.servlet.spec.HttpServletResponseImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.undertow.ResponseUndertow;
import valvadex.agent.undertow2_2.WeaveConf;

/**
 * Runs the example under the agent (surefire's argLine) and reads the transaction lines it prints.
 */
public class AgentTest {
	/**
	 * Shared by all tests and never cleared, so lines filters by request path, and each test uses
	 * paths of its own.
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception {
		// Replaced before the server starts, so every transaction line printed to standard output
		// lands in out.
		System.setOut(new PrintStream(out, true));
		Example.start(8089, Servlets.servlet("act", Act.class).addMapping("/act"));
	}

	/** Hands its own response to ResponseUndertow, as the agent would. */
	public static class Act extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) {
			// The cast holds only while the container hands over Undertow's own response object,
			// which the pass-through filter leaves unwrapped.
			ResponseUndertow response = new ResponseUndertow((HttpServletResponseImpl) resp);
			// A query of html or redirect picks that action, and any other query, such as message,
			// sends a plain note.
			if (req.getQueryString().equals("html"))
				response.sendHtml("<b>page</b>");
			else if (req.getQueryString().equals("redirect"))
				response.sendRedirect("/app/y");
			else
				response.sendMessage("note");
		}
	}

	static HttpURLConnection get(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8089" + path).openConnection();
		// Without this, the 302 from the redirect case would be followed, and its status and
		// Location header would be lost.
		c.setInstanceFollowRedirects(false);
		// Forces the request to be sent and the status read, so the exchange has run before
		// callers poll for its line.
		c.getResponseCode();
		return c;
	}

	static String body(HttpURLConnection c) throws IOException {
		// The delimiter \A matches only at the start of input, so next() returns the whole body as
		// one token, and trim drops the newline that println adds.
		return new Scanner(c.getInputStream()).useDelimiter("\\A").next().trim();
	}

	/** The transaction lines of a request, waiting up to 5 s for count of them. */
	static List<String> lines(String request, int count) throws InterruptedException {
		// Rescans the whole buffer every 100 ms, up to 50 times, and stops early once count lines
		// exist. If fewer appear, it returns whatever the last scan found after about 5 s.
		List<String> found = new ArrayList<>();
		for (int i = 0; i < 50 && found.size() < count; i++) {
			Thread.sleep(100);
			found.clear();
			// The trailing space in the prefix keeps "/app/x" from matching a line for a longer
			// path such as "/app/xy".
			for (String line : out.toString().split("\n"))
				if (line.startsWith("[TX] GET " + request + " "))
					found.add(line);
		}
		return found;
	}

	@Test
	public void coreExchangeEndsWithStatusAndStoredException() throws Exception {
		assertEquals(500, get("/fail").getResponseCode());
		// The /fail handler throws, so the line expected is "GET /fail 500 null 3ms
		// java.io.IOException: fail", with no content type.
		assertTrue(lines("/fail", 1).get(0).matches(".* 500 null \\d+ms java.io.IOException: fail"));
		assertEquals(404, get("/nothing").getResponseCode());
		// No handler ran for /nothing, so the line carries no exception suffix.
		assertTrue(lines("/nothing", 1).get(0).matches(".* 404 null \\d+ms"));
	}

	@Test
	public void dispatchedWorkRunsUnderTheExchangeTransaction() throws Exception {
		HttpURLConnection c = get("/app/x");
		assertEquals("hello /app/x", body(c));
		assertNull(c.getHeaderField("Set-Cookie"));
		// Asking for 2 makes lines wait the full 5 s, and the size check that follows then shows
		// that the dispatched work added no second line.
		List<String> lines = lines("/app/x", 2);
		assertEquals(1, lines.size());
		assertTrue(lines.get(0), lines.get(0).contains(" 200 text/plain;"));
	}

	@Test
	public void filterChainTracesAsyncDispatch() throws Exception {
		String cookie = get("/app/a?async").getHeaderField("Set-Cookie");
		// The cookie is expected as VALVADEX= followed by a base-32 number, possibly negative,
		// with path / and the largest int as Max-Age.
		assertTrue(cookie, cookie.matches("VALVADEX=-?[0-9a-v]+; path=/; Max-Age=2147483647; .*"));
		// One HTTP request with async is expected to print two transaction lines.
		assertEquals(2, lines("/app/a?async", 2).size());
		assertEquals(500, get("/app/f?async&fail").getResponseCode());
		// The failing request's first line must end with the ServletException that Hello throws.
		assertTrue(lines("/app/f?async&fail", 2).get(0).endsWith(" javax.servlet.ServletException: fail"));
	}

	@Test
	public void servletResponseActions() throws Exception {
		HttpURLConnection c = get("/app/act?html");
		assertTrue(c.getContentType().startsWith("text/html"));
		assertEquals("<b>page</b>", body(c));
		c = get("/app/act?redirect");
		assertEquals(302, c.getResponseCode());
		assertTrue(c.getHeaderField("Location").endsWith("/app/y"));
		assertEquals("note", body(get("/app/act?message")));
	}

	@Test
	public void weaveConfFollowsConfigurationChanges() throws Exception {
		for (boolean value : new boolean[] { false, true }) {
			// Writes the key to the file named by valvadex.config, then waits up to 5 s for
			// WeaveConf to report the new value, first false, then true.
			Files.write(Paths.get(System.getProperty("valvadex.config")), ("springboot_undertow_enabled=" + value).getBytes());
			for (int i = 0; i < 50 && WeaveConf.springboot_undertow_enabled != value; i++)
				Thread.sleep(100);
			assertEquals(value, WeaveConf.springboot_undertow_enabled);
		}
	}
}
