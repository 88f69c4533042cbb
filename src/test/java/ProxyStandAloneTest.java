/*
 * Runs the ProxyStandAlone main class as a child process and checks its text output against what
 * one embedded HTTP server recorded. Each request the server gets is logged into a shared static
 * list, which is cleared before every test. The server and its ephemeral port are created once for
 * the whole class, so every test passes the same base URL and proxy port to the child.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs ProxyStandAlone in a JVM of its own for each call, as the jar does, against one server on 127.0.0.1
 * that is the target (path /login wants alice:wonder) and, for requests in absolute form, the proxy
 * (realm "test", bob:secret), which then answers for the target itself: nothing leaves this machine.
 */
public class ProxyStandAloneTest {

	/**
	 * Exact header values the server compares against; any other encoding or a missing header
	 * counts as a failed login.
	 */
	static final String PROXY_LOGIN = "Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes());
	static final String URL_LOGIN = "Basic " + Base64.getEncoder().encodeToString("alice:wonder".getBytes());
	/**
	 * Synchronized because the server's dispatcher thread appends while the test thread reads.
	 * Each entry is "uri auth proxyAuth", with "null" for an absent header.
	 */
	static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	static HttpServer server;
	static String base;
	static String proxyport;

	@BeforeClass
	public static void startServer() throws IOException {
		// Port 0 lets the OS choose a free port, and backlog 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ProxyStandAloneTest::answer);
		server.start();
		// Kept as a finished command-line argument so tests can pass it straight to run.
		proxyport = "-proxyport=" + server.getAddress().getPort();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void forget() {
		// The list is static and would otherwise carry requests over from earlier tests.
		seen.clear();
	}

	static void answer(HttpExchange ex) throws IOException {
		String uri = ex.getRequestURI().toString();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String proxyAuth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
		seen.add(uri + " " + auth + " " + proxyAuth);
		int status = 200;
		// An absolute-form URI means the request came through the proxy, so proxy credentials are
		// checked before the target's /login rule is considered.
		if (uri.startsWith("http:") && !PROXY_LOGIN.equals(proxyAuth)) {
			status = 407;
			ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test\"");
		} else if (uri.endsWith("/login") && !URL_LOGIN.equals(auth)) {
			status = 401;
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"site\"");
		}
		byte[] body = ("answered " + status).getBytes();
		ex.getResponseHeaders().add("Content-Type", "text/plain");
		// The body length is known, so the response is sent with a fixed Content-Length, for
		// example 12 bytes for "answered 200".
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	static String run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "ProxyStandAlone"));
		command.addAll(List.of(args));
		// Stderr is merged into stdout so error messages show up in the returned text.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so a full pipe cannot block the child.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	@Test
	public void argumentChecks() throws Exception {
		// Both an empty argument list and an unknown mode must give the mandatory-mode error.
		for (String out : List.of(run(), run("sideways", "-testurl=" + base + "/x"))) {
			assertTrue(out, out.contains("ERROR : The first parameter is mandatory\n        It should be either direct or proxy\nUSAGE:"));
		}
		String out = run("direct", "-timeout=5000");
		assertTrue(out, out.contains("Please provide valid testurl.\nUSAGE:"));
		out = run("proxy", "-testurl=" + base + "/x", proxyport);
		assertTrue(out, out.contains("Please provide valid proxyhost.\nUSAGE:"));
		// When the value is a separate token, it is not joined to "-testurl", so the parser
		// reports an empty value.
		out = run("direct", "-testurl", base + "/x");
		assertTrue(out, out.contains("Name=testurl,Value=\n"));
		assertTrue(out, out.contains("Please provide valid testurl.\nUSAGE:"));
		// None of the rejected invocations may have contacted the server.
		assertTrue(seen.isEmpty());

		// A parameter without the leading dash is still accepted.
		out = run("direct", "testurl=" + base + "/x-y");
		assertTrue(out, out.contains("Result : Status Code:200,  Reason:OK"));

		// A non-numeric timeout is reported, but the check still runs and succeeds.
		out = run("direct", "-testurl=" + base + "/x", "-timeout=abc");
		assertTrue(out, out.contains("ERROR: The timeout parameter should be numeric"));
		assertTrue(out, out.contains("Result : Status Code:200,  Reason:OK"));
		out = run("proxy", "-testurl=" + base + "/x", "-proxyhost=127.0.0.1", "-proxyport=abc", "-timeout=3000");
		assertTrue(out, out.contains("ERROR: The proxyport parameter should be numeric"));
		// Two requests are expected, one from each of the two direct runs above; the run with the
		// bad proxyport sends none.
		assertEquals(seen.toString(), 2, seen.size());
	}

	@Test
	public void directCheck() throws Exception {
		String out = run("direct", "-testurl=" + base + "/x", "-timeout=5000");
		assertTrue(out, out.contains("NOT using URL Validation"));
		assertTrue(out, out.contains("________SUMMARY____________\nResult : Status Code:200,  Reason:OK"));
		assertFalse(out, out.contains("OUTPUT TEXT"));
		assertEquals(List.of("/x null null"), seen);
	}

	@Test
	public void verboseShowsLogAndText() throws Exception {
		String out = run("direct", "-testurl=" + base + "/x", "-verbose=on");
		assertTrue(out, out.contains("Conn:  Sending Request"));
		assertTrue(out, out.contains("**************OUTPUT TEXT******************\nanswered 200\n****"));
	}

	@Test
	public void proxyCheckAnswersBasicChallenge() throws Exception {
		String url = base + "/x";
		// The first attempt has no Proxy-Authorization and gets a 407; only the retry carries
		// bob's login.
		String out = run("proxy", "-testurl=" + base + "/x", "-proxyhost=127.0.0.1", proxyport, "-realm=test", "-user=bob", "-passwd=secret");
		assertTrue(out, out.contains("Result : Status Code:200,  Reason:OK"));
		assertEquals(List.of(url + " null null", url + " null " + PROXY_LOGIN), seen);

		// Without a password the 407 challenge is left unanswered and becomes the final result.
		out = run("proxy", "-testurl=" + base + "/x", "-proxyhost=127.0.0.1", proxyport, "-realm=test", "-user=bob");
		assertTrue(out, out.contains("Result : Status Code:407,  Reason:"));
	}

	@Test
	public void urlValidationSendsLogin() throws Exception {
		String out = run("direct", "-testurl=" + base + "/login", "-urluser=alice", "-urlpasswd=wonder");
		assertTrue(out, out.contains("Using URL Validation"));
		assertTrue(out, out.contains("Result: Status Code:200,  Reason:OK"));
		// The site login is sent with the first request instead of after a 401.
		assertEquals(List.of("/login " + URL_LOGIN + " null"), seen);

		seen.clear();
		out = run("proxy", "-testurl=" + base + "/login", "-proxyhost=127.0.0.1", proxyport, "-realm=test", "-user=bob", "-passwd=secret",
				"-urluser=alice", "-urlpasswd=wonder");
		assertTrue(out, out.contains("Result: Status Code:200,  Reason:OK"));
		// Through the proxy, a single request carries both logins, with no challenge round.
		assertEquals(List.of(base + "/login " + URL_LOGIN + " " + PROXY_LOGIN), seen);
	}

	@Test
	public void testMLAsksTheProxyForMetaLink() throws Exception {
		String out = run("proxy", "testML", "-proxyhost=127.0.0.1", proxyport, "-realm=test", "-user=bob", "-passwd=secret");
		assertTrue(out, out.contains("Result : Status Code:200,  Reason:OK"));
		// Only the last entry is checked, since it is the one sent with the proxy login.
		assertEquals("http://metalink.oracle.com:80/metalink/plsql/ml2_gui.startup null " + PROXY_LOGIN, seen.get(seen.size() - 1));
	}
}
