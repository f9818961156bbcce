/*
 * Gives each servlet the shared context and nothing more: it has no servlet name and no init
 * parameters, so getInitParameter returns null for every name.
 */
package de.bramezo.piserv;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class PicoServletConfig implements ServletConfig
{
	private ServletContext context;

	public PicoServletConfig(ServletContext context)
	{
		this.context = context;
	}

	public ServletContext getServletContext() { return context; }
	public String getServletName() { return null; }
	public String getInitParameter(String name) { return null; }
	public Enumeration getInitParameterNames() { return Collections.emptyEnumeration(); }
}
