/*
 * Adapts the HTTP library's parsed Request to the servlet request API. Parameters are parsed on
 * the first getParameterMap call and cached, while cookies and the requested session id are parsed
 * again from the Cookie header on each call. getSession returns only the object given to
 * setSession, null until then. Many container-level queries return fixed defaults such as null,
 * -1, false or an empty enumeration.
 */
package de.bramezo.piserv;

import de.bramezo.http.Request;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Parameters come from the query string and from an application/x-www-form-urlencoded body.
 */
public class PicoHttpServletRequest extends Request implements HttpServletRequest
{
	private PicoHttpSession session;
	/**
	 * Null until set; charset() then falls back to UTF-8 for decoding parameters and for the
	 * reader.
	 */
	private String characterEncoding;
	/**
	 * Each parameter name maps to its values in order of appearance, query string before body;
	 * null until the first getParameterMap call.
	 */
	private Map<String, String[]> parameters;

	// The client knows the session once its cookie carries the session's id.
	public void setSession(PicoHttpSession session)
	{
		this.session = session;
		// A session that is new for this request, or whose id the client did not send in its
		// cookie, is marked new, and PicoHttpServletResponse then sends a Set-Cookie for it.
		session.isNew = !session.getId().equals(getRequestedSessionId());
		// Refreshes the access time each time a request attaches the session.
		session.lastAccessedTime = System.currentTimeMillis();
	}

	@Override
	public Map getParameterMap()
	{
		// Built once, so a setCharacterEncoding after this call does not decode the parameters
		// again.
		if (parameters == null) {
			parameters = new HashMap<>();
			// The body is plain ASCII when it is form data.
			String body = String.valueOf(getContentType()).startsWith("application/x-www-form-urlencoded")
			    ? new String(getBody()) : null;
			// The query string is read before the body, so a=1 in the query and a=2 in the body
			// give getParameterValues("a") = [1, 2]. String.valueOf turns a missing Content-Type
			// into the text "null", which fails the prefix test, so the body is then ignored.
			for (String query : new String[] { getQueryString(), body }) {
				// A null source gives no pairs, but an empty query string splits into one empty
				// pair, which adds the name "" with the value "".
				for (String pair : query == null ? new String[0] : query.split("&")) {
					// The limit of 2 keeps any later '=' in the value: x=a=b gives name x and
					// value a=b. A pair without '=' gets the value "".
					String[] nameValue = pair.split("=", 2);
					String name = decode(nameValue[0]);
					String[] values = parameters.getOrDefault(name, new String[0]);
					// Grows the array by one for each occurrence, so duplicates are kept in order.
					values = Arrays.copyOf(values, values.length + 1);
					values[values.length - 1] = nameValue.length > 1 ? decode(nameValue[1]) : "";
					parameters.put(name, values);
				}
			}
		}
		return parameters;
	}

	private String decode(String value)
	{
		// URLDecoder turns + into a space and %21 into !, so b=x+y%21 gives "x y!". A malformed
		// escape such as %zz makes it throw IllegalArgumentException out of getParameterMap.
		return URLDecoder.decode(value, charset());
	}

	private Charset charset()
	{
		// Charset.forName throws for an encoding name it does not know.
		return Charset.forName(characterEncoding != null ? characterEncoding : "UTF-8");
	}

	@Override
	public Cookie[] getCookies()
	{
		List<Cookie> cookies = new ArrayList<>();
		// The header is split on ';' and each name and value is trimmed, so "other=1;
		// picoHttpSession=abc" gives two cookies.
		for (String cookie : getHeader("cookie") == null ? new String[0] : getHeader("cookie").split(";")) {
			String[] nameValue = cookie.split("=", 2);
			// A fragment without '=' is skipped.
			if (nameValue.length > 1) {
				cookies.add(new Cookie(nameValue[0].trim(), nameValue[1].trim()));
			}
		}
		// Gives null, not an empty array, when there are no cookies, so callers must check for
		// null.
		return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
	}

	// As in ServletContentHandler.handleSession, the last picoHttpSession cookie wins.
	@Override
	public String getRequestedSessionId()
	{
		String id = null;
		Cookie[] cookies = getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++) {
			if ("picoHttpSession".equals(cookies[i].getName())) {
				id = cookies[i].getValue();
			}
		}
		return id;
	}

	@Override
	public ServletInputStream getInputStream()
	{
		// Each call wraps the whole body from its start, so calling getInputStream or getReader
		// twice reads the body twice. getParameterMap reads getBody on its own.
		ByteArrayInputStream in = new ByteArrayInputStream(getBody());
		return new ServletInputStream() {
			@Override
			public int read()
			{
				// Only the single-byte read is overridden; the inherited bulk reads call it byte
				// by byte, and it returns -1 at the end of the body.
				return in.read();
			}
		};
	}

	@Override
	public BufferedReader getReader()
	{
		return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
	}

	/**
	 * The first value only: for a=1&a=2 this is "1", and null when the name never appeared.
	 */
	public String getParameter(String name) { String[] v = getParameterValues(name); return v == null ? null : v[0]; }
	public String[] getParameterValues(String name) { return (String[]) getParameterMap().get(name); }
	public Enumeration getParameterNames() { return Collections.enumeration(getParameterMap().keySet()); }
	public HttpSession getSession() { return session; }
	public HttpSession getSession(boolean create) { return session; }
	public String getCharacterEncoding() { return characterEncoding; }
	public void setCharacterEncoding(String env) { characterEncoding = env; }
	/**
	 * Counts the bytes of the body as read, not the Content-Length header's text.
	 */
	public int getContentLength() { return getBody().length; }
	public String getContentType() { return getHeader("content-type"); }
	/**
	 * Always -1, as if the header were absent.
	 */
	public int getIntHeader(String name) { return -1; }
	public long getDateHeader(String name) { return -1; }
	public Object getAttribute(String name) { return null; }
	public Enumeration getAttributeNames() { return Collections.emptyEnumeration(); }
	public void setAttribute(String name, Object o) { }
	public void removeAttribute(String name) { }
	public StringBuffer getRequestURL() { return null; }
	public String getContextPath() { return ""; }
	/**
	 * With the context path "" and no path info, the whole request URI is reported as the servlet
	 * path.
	 */
	public String getServletPath() { return getRequestURI(); }
	public String getPathInfo() { return null; }
	public String getPathTranslated() { return null; }
	public String getScheme() { return "http"; }
	public String getServerName() { return null; }
	public int getServerPort() { return -1; }
	public String getRemoteAddr() { return null; }
	public String getRemoteHost() { return null; }
	public int getRemotePort() { return -1; }
	public String getLocalName() { return null; }
	public String getLocalAddr() { return null; }
	public int getLocalPort() { return -1; }
	public Locale getLocale() { return Locale.getDefault(); }
	public Enumeration getLocales() { return Collections.emptyEnumeration(); }
	public boolean isSecure() { return false; }
	public RequestDispatcher getRequestDispatcher(String path) { return null; }
	public String getRealPath(String path) { return null; }
	public String getAuthType() { return null; }
	public String getRemoteUser() { return null; }
	public boolean isUserInRole(String role) { return false; }
	public Principal getUserPrincipal() { return null; }
	public boolean isRequestedSessionIdValid() { return false; }
	public boolean isRequestedSessionIdFromCookie() { return false; }
	public boolean isRequestedSessionIdFromURL() { return false; }
	public boolean isRequestedSessionIdFromUrl() { return false; }
}
