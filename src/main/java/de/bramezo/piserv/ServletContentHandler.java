/*
 * Adapts a single servlet to the server's content handler model. Requests are created as
 * PicoHttpServletRequest objects. Before each response is built, the web application's class
 * loader is set as the thread context loader and a session is attached. Sessions are found by a
 * cookie and kept in a map stored as a servlet-context attribute, which all handlers of the
 * application share.
 */
package de.bramezo.piserv;

import de.bramezo.http.AbstractContentHandler;
import de.bramezo.http.Request;
import de.bramezo.http.Response;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;

public class ServletContentHandler extends AbstractContentHandler
{

	private File baseDir;
	private Servlet servlet;

	public ServletContentHandler(Servlet servlet)
	{
		this.servlet = servlet;
	}
	
	@Override
	public Response createResponse(Request request, OutputStream out)
	{
		ClassLoader cl = (ClassLoader) servlet.getServletConfig().getServletContext().getAttribute("classloader");
		// The loader is switched only when it differs, and it is left in place after the request.
		if (cl != null && cl != Thread.currentThread().getContextClassLoader()) {
			Thread.currentThread().setContextClassLoader(cl);
		}
		handleSession((PicoHttpServletRequest) request);
		return new PicoHttpServletResponse(servlet, request, out);
	}

	@Override
	public Request createRequest()
	{
		return new PicoHttpServletRequest();
	}

	@Override
	public void init()
	{
		baseDir = new File(getParameter("baseDir"));
	}

	public void handleSession(PicoHttpServletRequest request)
	{
		// Locking the shared context keeps handlers for different servlets from creating two maps
		// or racing on the same HashMap.
		synchronized (servlet.getServletConfig().getServletContext()) {
			Map<String, PicoHttpSession> sessions = (Map<String, PicoHttpSession>) servlet.getServletConfig()
			    .getServletContext().getAttribute("httpsessions");
			if (sessions == null) {
				sessions = new HashMap<String, PicoHttpSession>();
				servlet.getServletConfig()
				.getServletContext().setAttribute("httpsessions", sessions);
			}
			String cookie = request.getHeader("cookie");
			String sessionid = null;
			if (cookie != null) {
				// For example, "a=1; picoHttpSession=xyz" yields the id "xyz" after trimming; if
				// the name appears twice, the last value wins.
				String[] cookies = cookie.split(";");
				for (int i = 0; i < cookies.length; i++) {
					String[] pair = cookies[i].split("=");
					if (pair.length > 1 && "picoHttpSession".equals(pair[0].trim())) {
						sessionid = pair[1].trim();
					}
				}
			}
			PicoHttpSession session = sessions.get(sessionid);
			// A missing cookie or an unknown id both lead to a fresh session, stored under its own
			// id.
			if (session == null) {
				session = new PicoHttpSession(null, servlet.getServletConfig()
				    .getServletContext());
				sessions.put(session.getId(), session);
			}
			request.setSession(session);
		}
	}
}
