/*
 * Tests the server end to end by sending raw HTTP/1.1 over sockets to an instance started once for
 * the class. Setup packs EchoServlet's class file and an x.txt into a jar in the web app's lib
 * folder before PiServ.main runs, so the assertions can show that the servlet and the file came
 * from that jar. EchoServlet writes a per-session counter, the method, parameters, a header, both
 * class loaders and x.txt's text on one line, and each test checks that line or the status line.
 */
package de.bramezo.piserv;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

// Runs PiServ in target/test-classes: port 18089, EchoServlet from a jar in WEB-INF/lib on /app/.*
public class PiServTest
{
	public static class EchoServlet extends HttpServlet
	{
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException
		{
			// A URI ending in /boom throws, so the test can check the server's 500 path.
			if (req.getRequestURI().endsWith("/boom")) {
				throw new IllegalStateException("boom");
			}
			// The counter lives in the session, so it shows whether a later request got the same
			// session: 1 on a new session, 2 on the next request.
			Integer count = (Integer) req.getSession().getAttribute("count");
			// count is reassigned inside the call, so the value printed below is the one stored.
			req.getSession().setAttribute("count", count = count == null ? 1 : count + 1);
			resp.setContentType("text/plain; charset=UTF-8");
			// Arrays.toString prints [1, 2] for two a values, and null when there are none.
			resp.getWriter().print(count + " " + req.getMethod() + Arrays.toString(req.getParameterValues("a")) + " "
			    + req.getParameter("b") + " " + req.getHeader("x-test") + " " + getClass().getClassLoader() + " "
			    + Thread.currentThread().getContextClassLoader() + " "
			    + new String(getClass().getClassLoader().getResource("x.txt").openStream().readAllBytes()));
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// The jar is written again on every run, overwriting an earlier one.
		File jar = new File("webapp/war/WEB-INF/lib/test.jar");
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The entry name mirrors the package path, so a class loader finds the class by its
			// binary name.
			out.putNextEntry(new ZipEntry("de/bramezo/piserv/PiServTest$EchoServlet.class"));
			out.write(EchoServlet.class.getResourceAsStream("PiServTest$EchoServlet.class").readAllBytes());
			out.putNextEntry(new ZipEntry("x.txt"));
			out.write("jar".getBytes());
		}
		PiServ.main(new String[0]);
	}

	private static String send(String request) throws Exception
	{
		// Each call opens a new connection, and readAllBytes returns only once the server closes
		// it.
		try (Socket socket = new Socket("localhost", 18089)) {
			socket.getOutputStream().write(request.getBytes());
			return new String(socket.getInputStream().readAllBytes());
		}
	}

	private static String sessionCookie(String response)
	{
		String[] parts = response.split("Set-Cookie: ");
		// Takes the first Set-Cookie value up to its first ';', e.g. "picoHttpSession=abc" from
		// "Set-Cookie: picoHttpSession=abc; Path=/"; null when the response sets no cookie.
		return parts.length > 1 ? parts[1].split(";")[0] : null;
	}

	@Test
	public void servletAnswersFromRequest() throws Exception
	{
		// Content-Length 8 matches the body b=x+y%21 exactly, which decodes to b = "x y!", while a
		// arrives twice from the query.
		String response = send("POST /app/echo?a=1&a=2 HTTP/1.1\r\nX-Test: h\r\n"
		    + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: 8\r\n\r\nb=x+y%21");
		assertTrue(response, response.contains("Content-Type: text/plain; charset=UTF-8\r\n"));
		// EchoServlet and x.txt come child-first from the jar; that loader is the context loader.
		assertTrue(response, response.endsWith("\r\n\r\n1 POST[1, 2] x y! h de.bramezo.piserv.WebAppClassLoader "
		    + "de.bramezo.piserv.WebAppClassLoader jar"));
		// The servlet's exception must come back as status 500, not as a dropped connection.
		assertTrue(send("GET /app/boom HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 500 "));
		// Parallel loads of one class define it once.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		for (int i = 0; i < 20; i++) {
			// A new loader each round, so that four tasks at a time race to define the same class
			// in it.
			WebAppClassLoader loader = new WebAppClassLoader(PiServ.class.getClassLoader(), new String[] { "." });
			Callable<Class<?>> load = () -> loader.loadClass(EchoServlet.class.getName());
			for (Future<?> future : pool.invokeAll(Collections.nCopies(4, load))) {
				// get rethrows a task's failure wrapped in ExecutionException, such as a
				// LinkageError from defining the class twice, which fails the test.
				future.get();
			}
		}
		pool.shutdown();
	}

	@Test
	public void sessionKeptByCookie() throws Exception
	{
		// No cookie is sent, so the server must create a session, send its cookie and start the
		// count at 1.
		String first = send("GET /app/count HTTP/1.1\r\n\r\n");
		String cookie = sessionCookie(first);
		assertTrue(first, cookie.startsWith("picoHttpSession=") && first.contains("\r\n\r\n1 "));
		// An unrelated cookie ahead of the session cookie checks the ';' splitting; a known
		// session is not new, so no Set-Cookie comes back.
		String second = send("GET /app/count HTTP/1.1\r\nCookie: other=1; " + cookie + "\r\n\r\n");
		assertTrue(second, second.contains("\r\n\r\n2 ") && sessionCookie(second) == null);
		// An id the server does not know gets a new session, with a count of 1 and a new cookie.
		String unknown = send("GET /app/count HTTP/1.1\r\nCookie: picoHttpSession=unknown\r\n\r\n");
		assertTrue(unknown, unknown.contains("\r\n\r\n1 ") && sessionCookie(unknown) != null);
	}

	@Test
	public void staticFiles() throws Exception
	{
		String response = send("GET /hello.txt HTTP/1.1\r\n\r\n");
		assertTrue(response, response.startsWith("HTTP/1.1 200 ") && response.contains("Content-Type: text/plain\r\n")
		    && response.endsWith("\r\n\r\nhello\n"));
		// A file that does not exist must give 404.
		assertTrue(send("GET /nope.txt HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 404 "));
	}
}
