/*
 * Serves a resource that is an entry of a jar opened elsewhere: streams come from the shared
 * JarFile, and the URL takes the standard jar-URL form, the jar file's URL followed by !/ and
 * name.
 */
package de.bramezo.piserv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarFileResource implements Resource
{
	private File file;
	private JarFile jarFile;
	private JarEntry entry;
	private String name;

	public JarFileResource(File file, JarFile jarFile, JarEntry entry, String name)
	{
		this.file = file;
		this.jarFile = jarFile;
		this.entry = entry;
		this.name = name;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		// The stream belongs to the shared JarFile, so it stops working once that JarFile is
		// closed.
		return jarFile.getInputStream(entry);
	}

	@Override
	public URL getURL() throws IOException
	{
		return new URL("jar:" + WebAppClassLoader.createFileURL(file) + "!/" + name);
	}
}
