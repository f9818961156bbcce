/*
 * Turns one servlet call into one HTTP response sent through the library's Response. Output from
 * getWriter and getOutputStream goes into one in-memory buffer, and headers and status are kept in
 * the inherited map and field, so the servlet can still change all of them until service returns;
 * isCommitted always answers false. write() then adds the session cookie and sends status, headers
 * and the buffered bytes together. An exception from the servlet is logged and becomes a 500 with
 * an empty body.
 */
package de.bramezo.piserv;

import de.bramezo.http.Request;
import de.bramezo.http.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.Servlet;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

// Runs the servlet when the server has it write itself, buffers the body, then writes it all.
public class PicoHttpServletResponse extends Response implements HttpServletResponse
{
	private Servlet servlet;
	private HttpServletRequest request;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * getWriter reads this once, when it creates the writer, so a change after the first getWriter
	 * call does not affect that writer.
	 */
	private String characterEncoding = "ISO-8859-1";
	/**
	 * Created lazily around buffer; its OutputStreamWriter holds text back until it is flushed, so
	 * it must be flushed before buffer is read or cleared.
	 */
	private PrintWriter writer;

	public PicoHttpServletResponse(Servlet servlet, Request request, OutputStream out)
	{
		super(out);
		this.servlet = servlet;
		// The handler must pass a Request that also implements HttpServletRequest, such as
		// PicoHttpServletRequest, else this cast throws ClassCastException.
		this.request = (HttpServletRequest) request;
	}

	@Override
	public void write() throws IOException
	{
		try {
			servlet.service(request, this);
			// Moves any text the writer still holds into buffer before it is sent.
			flushBuffer();
		} catch (Exception e) {
			servlet.getServletConfig().getServletContext().log(servlet.getClass().getName() + " failed", e);
			// Clears headers, status and partial output, so nothing from the failed call reaches
			// the client.
			reset();
			status = SC_INTERNAL_SERVER_ERROR;
		}
		// Comes after any reset, which clears headers, so a new session's cookie is sent even with
		// a 500.
		HttpSession session = request.getSession();
		if (session != null && session.isNew()) {
			// Path=/ has the client send it back for every path, and the name is the one
			// getRequestedSessionId looks for.
			addHeader("Set-Cookie", "picoHttpSession=" + session.getId() + "; Path=/");
		}
		write(buffer.toByteArray());
	}

	@Override
	public void addCookie(Cookie cookie)
	{
		// Only name, value, path and a non-negative max age are sent. The Cookie default max age
		// of -1 adds no Max-Age, so the client keeps the cookie only for its session.
		addHeader("Set-Cookie", cookie.getName() + "=" + cookie.getValue()
		    + (cookie.getPath() != null ? "; Path=" + cookie.getPath() : "")
		    + (cookie.getMaxAge() >= 0 ? "; Max-Age=" + cookie.getMaxAge() : ""));
	}

	@Override
	public void setContentType(String type)
	{
		setHeader("Content-Type", type);
		// For "text/plain; charset=UTF-8" the index points at "charset=", whose length is 8, so
		// characterEncoding becomes "UTF-8".
		int index = type.indexOf("charset=");
		if (index >= 0) {
			characterEncoding = type.substring(index + 8).trim();
		}
	}

	@Override
	public PrintWriter getWriter() throws UnsupportedEncodingException
	{
		if (writer == null) {
			// OutputStreamWriter throws UnsupportedEncodingException for an encoding name it does
			// not know.
			writer = new PrintWriter(new OutputStreamWriter(buffer, characterEncoding));
		}
		return writer;
	}

	@Override
	public ServletOutputStream getOutputStream()
	{
		// Each call makes a new wrapper, and all of them write straight into buffer.
		return new ServletOutputStream() {
			@Override
			public void write(int b)
			{
				buffer.write(b);
			}
		};
	}

	@Override
	public void sendError(int sc, String msg) throws IOException
	{
		// Drops earlier body output but keeps the headers; msg is then written through the writer,
		// so it is encoded with the current character encoding.
		resetBuffer();
		status = sc;
		if (msg != null) {
			getWriter().write(msg);
		}
	}

	@Override
	public void sendRedirect(String location)
	{
		// The 302 goes out with an empty body and the location exactly as given.
		resetBuffer();
		status = SC_FOUND;
		setHeader("Location", location);
	}

	// The body goes out when the servlet is done.
	@Override
	public void flushBuffer()
	{
		// Only text needs flushing, since bytes from getOutputStream go straight into buffer.
		if (writer != null) {
			writer.flush();
		}
	}

	/**
	 * Also removes any Content-Type header, but keeps characterEncoding and the writer.
	 */
	public void reset() { headers.clear(); status = SC_OK; resetBuffer(); }
	/**
	 * Flushing first matters: text the writer still holds would otherwise land in buffer after it
	 * was cleared.
	 */
	public void resetBuffer() { flushBuffer(); buffer.reset(); }
	public void sendError(int sc) throws IOException { sendError(sc, null); }
	public void setStatus(int sc) { status = sc; }
	public void setStatus(int sc, String sm) { status = sc; }
	/**
	 * A mutable list, so that addHeader can append to it later.
	 */
	public void setHeader(String name, String value) { headers.put(name, new ArrayList<>(List.of(value))); }
	public void addHeader(String name, String value) { headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value); }
	public void setIntHeader(String name, int value) { setHeader(name, "" + value); }
	public void addIntHeader(String name, int value) { addHeader(name, "" + value); }
	public void setDateHeader(String name, long date) { }
	public void addDateHeader(String name, long date) { }
	public boolean containsHeader(String name) { return headers.containsKey(name); }
	public String getContentType() { return containsHeader("Content-Type") ? headers.get("Content-Type").get(0) : null; }
	public String getCharacterEncoding() { return characterEncoding; }
	public void setCharacterEncoding(String charset) { characterEncoding = charset; }
	public String encodeURL(String url) { return url; }
	public String encodeRedirectURL(String url) { return url; }
	public String encodeUrl(String url) { return url; }
	public String encodeRedirectUrl(String url) { return url; }
	public void setContentLength(int len) { }
	public void setBufferSize(int size) { }
	public int getBufferSize() { return 0; }
	public boolean isCommitted() { return false; }
	public void setLocale(Locale loc) { }
	public Locale getLocale() { return Locale.getDefault(); }
}
