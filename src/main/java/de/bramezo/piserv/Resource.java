package de.bramezo.piserv;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// A file that WebAppClassLoader found in a directory or a jar.
public interface Resource
{
	InputStream getInputStream() throws IOException;

	URL getURL() throws IOException;
}
