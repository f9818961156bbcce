/*
 * Keeps one client's attributes under an id that the request side compares with its
 * picoHttpSession cookie. PicoHttpServletRequest.setSession writes isNew and lastAccessedTime
 * directly each time it attaches the session, and invalidate removes the session from the
 * context's map while holding a lock on the context.
 */
package de.bramezo.piserv;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

// A session of the context's "httpsessions" map; it never times out.
public class PicoHttpSession implements HttpSession
{
	private String id;
	private ServletContext context;
	private long creationTime = System.currentTimeMillis();
	/**
	 * Hashtable synchronizes each call and allows no null keys or values.
	 */
	private Hashtable<String, Object> attributes = new Hashtable<>();
	// Set by PicoHttpServletRequest.setSession.
	boolean isNew = true;
	long lastAccessedTime = creationTime;

	// A null id makes a new unique one.
	public PicoHttpSession(String id, ServletContext context)
	{
		this.id = id != null ? id : UUID.randomUUID().toString();
		this.context = context;
	}

	@Override
	public void invalidate()
	{
		// This is atomic only against other code that also locks the context while using the map.
		// If the httpsessions attribute is missing, the cast gives null and remove throws
		// NullPointerException.
		synchronized (context) {
			((Map<?, ?>) context.getAttribute("httpsessions")).remove(id);
		}
	}

	public String getId() { return id; }
	public boolean isNew() { return isNew; }
	public ServletContext getServletContext() { return context; }
	public long getCreationTime() { return creationTime; }
	public long getLastAccessedTime() { return lastAccessedTime; }
	public void setMaxInactiveInterval(int interval) { }
	/**
	 * -1 means the session never expires.
	 */
	public int getMaxInactiveInterval() { return -1; }
	public HttpSessionContext getSessionContext() { return null; }
	public Object getAttribute(String name) { return attributes.get(name); }
	/**
	 * compute with a null value removes the entry rather than storing null, so setAttribute(name,
	 * null) acts like removeAttribute where Hashtable.put would throw.
	 */
	public void setAttribute(String name, Object value) { attributes.compute(name, (key, old) -> value); }
	public Enumeration getAttributeNames() { return attributes.keys(); }
	public void removeAttribute(String name) { attributes.remove(name); }
	public Object getValue(String name) { return getAttribute(name); }
	public String[] getValueNames() { return attributes.keySet().toArray(new String[0]); }
	public void putValue(String name, Object value) { setAttribute(name, value); }
	public void removeValue(String name) { removeAttribute(name); }
}
