/*
 * Serves a resource backed by a plain file: each getInputStream call opens a new FileInputStream
 * that the caller must close, and getURL is left to WebAppClassLoader.createFileURL.
 */
package de.bramezo.piserv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileResource implements Resource
{
	private File file;

	public FileResource(File file)
	{
		this.file = file;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return new FileInputStream(file);
	}

	@Override
	public URL getURL() throws IOException
	{
		return WebAppClassLoader.createFileURL(file);
	}
}
