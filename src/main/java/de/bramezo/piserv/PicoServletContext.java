/*
 * Maps servlet resource paths onto files under baseDir and keeps context attributes in a
 * synchronized Hashtable; PicoHttpSession looks up its httpsessions map through getAttribute. A
 * path such as /WEB-INF/web.xml resolves to baseDir/WEB-INF/web.xml, because new File(parent,
 * child) appends a child with a leading slash to the parent. Messages go to the library logger at
 * info level, and dispatchers, named servlets and init parameters give null or empty results.
 */
package de.bramezo.piserv;

import de.bramezo.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

// The one context that all servlets share; paths are read under baseDir.
public class PicoServletContext implements ServletContext
{
	private static final Log LOG = Log.getLogger(PicoServletContext.class);

	private File baseDir;
	private String contextPath;
	private Hashtable<String, Object> attributes = new Hashtable<>();

	public PicoServletContext(File baseDir, String contextPath)
	{
		this.baseDir = baseDir;
		this.contextPath = contextPath;
	}

	@Override
	public URL getResource(String path) throws MalformedURLException
	{
		File file = new File(baseDir, path);
		// Null for a path that does not exist; a directory gives its file: URL.
		return file.exists() ? file.toURI().toURL() : null;
	}

	@Override
	public InputStream getResourceAsStream(String path)
	{
		try {
			// A missing file or a directory both end in FileNotFoundException, and so in null.
			return new FileInputStream(new File(baseDir, path));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	// The entries right below path; a directory's ends with '/'.
	@Override
	public Set getResourcePaths(String path)
	{
		File[] files = new File(baseDir, path).listFiles();
		// listFiles gives null when the path is not a directory or cannot be read, so a plain
		// file's path also returns null.
		if (files == null) {
			return null;
		}
		// For path "/WEB-INF" with a lib directory inside, this gives "/WEB-INF/lib/"; the set has
		// no order.
		String dir = path.endsWith("/") ? path : path + "/";
		Set<String> paths = new HashSet<>();
		for (File file : files) {
			paths.add(dir + file.getName() + (file.isDirectory() ? "/" : ""));
		}
		return paths;
	}

	/**
	 * Absolute even when baseDir is relative, resolved against the working directory, and the file
	 * need not exist.
	 */
	public String getRealPath(String path) { return new File(baseDir, path).getAbsolutePath(); }
	public Object getAttribute(String name) { return attributes.get(name); }
	/**
	 * compute with a null value removes the name, so setting null acts as removeAttribute where
	 * Hashtable.put would throw.
	 */
	public void setAttribute(String name, Object value) { attributes.compute(name, (key, old) -> value); }
	public Enumeration getAttributeNames() { return attributes.keys(); }
	public void removeAttribute(String name) { attributes.remove(name); }
	/**
	 * The JDK guesses from the file name's extension and gives null when it does not know it.
	 */
	public String getMimeType(String file) { return URLConnection.guessContentTypeFromName(file); }
	public String getContextPath() { return contextPath; }
	public void log(String msg) { LOG.info(msg); }
	/**
	 * Logs only the exception's toString, without its stack trace.
	 */
	public void log(String msg, Throwable t) { LOG.info(msg + ": " + t); }
	public void log(Exception e, String msg) { log(msg, e); }
	public ServletContext getContext(String uripath) { return null; }
	/**
	 * Together with getMinorVersion this reports servlet API 2.5.
	 */
	public int getMajorVersion() { return 2; }
	public int getMinorVersion() { return 5; }
	public RequestDispatcher getRequestDispatcher(String path) { return null; }
	public RequestDispatcher getNamedDispatcher(String name) { return null; }
	public Servlet getServlet(String name) { return null; }
	public Enumeration getServlets() { return Collections.emptyEnumeration(); }
	public Enumeration getServletNames() { return Collections.emptyEnumeration(); }
	public String getServerInfo() { return "PiServ"; }
	public String getInitParameter(String name) { return null; }
	public Enumeration getInitParameterNames() { return Collections.emptyEnumeration(); }
	public String getServletContextName() { return null; }
}
