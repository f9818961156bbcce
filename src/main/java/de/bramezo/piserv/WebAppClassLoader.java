/*
 * Class loader for a web application that searches its own path before its parent. Path items are
 * directories or jar files, scanned in order, and jars are read through JarCacheObject instances
 * cached per path item. Class and resource lookups all go through findResourcesInternal, which
 * returns either the first match or every match. Classes found there are defined from their bytes,
 * and anything not found falls back to the parent. Native libraries are looked up in directory
 * path items.
 */
package de.bramezo.piserv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class WebAppClassLoader extends ClassLoader
{

	/**
	 * Entries ending in ".jar" or starting with "jar:" are treated as jars, all others as
	 * directories; addClassPathElement appends to the end.
	 */
	private String[] pathItems;
	/**
	 * Keyed by path item string and guarded by synchronizing on the map itself; entries are added
	 * but never removed here.
	 */
	private Map<String, JarCacheObject> jarFiles = new HashMap<String, JarCacheObject>();

	public WebAppClassLoader(ClassLoader loader, String[] pathItems)
	{
		super(loader);
		this.pathItems = pathItems;
	}

	@Override
	public String toString()
	{
		return this.getClass().getName();
	}

	/*
	 * Child-first lookup; the servlet API and this loader itself always come from the parent.
	 */
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException
	{
		Class<?> clazz = null;
		if((clazz = this.findLoadedClass(name)) != null) {
			return clazz;
		}
		// The suffix test matches any class name ending in the loader's simple name, not only this
		// class.
		if (!name.startsWith("javax.servlet") && !name.endsWith(WebAppClassLoader.class.getSimpleName())) {
			clazz = loadClassInternal(name);
		}
		if (clazz == null) {
			clazz = getParent().loadClass(name);
		}
		return clazz;
	}

	/**
	 * Synchronized so that two threads cannot define the same class twice, which defineClass would
	 * reject.
	 */
	public synchronized Class<?> loadClassInternal(String name) throws ClassNotFoundException
	{
		Class<?> clazz = findLoadedClass(name);
		if (clazz != null) {
			return clazz;
		}

		try {
			// For example, "com.example.Foo" becomes "com/example/Foo.class".
			String cname = name.replace('.', '/') + ".class";

			Resource resource = findResourceInternal(cname);
			if (resource != null) {
				InputStream in = resource.getInputStream();
				if (in != null) {
					byte[] data = readAll(in);
					in.close();
					return defineClass(name, data, 0, data.length);
				}
			}
		} catch (Exception ex) {
			// Any failure while reading or defining the class is reported only by name, and the
			// cause is dropped.
			throw new ClassNotFoundException(name);
		}
		// Null here means the class is not on this loader's path; loadClass then asks the parent.
		return clazz;
	}

	@Override
	public URL getResource(String name)
	{
		URL resource = findResource(name);
		if (resource == null) {
			resource = getParent().getResource(name);
		}
		return resource;
	}

	@Override
	public InputStream getResourceAsStream(String name)
	{
		InputStream in = null;
		try {
			in = getResourceAsStreamInternal(name);
		} catch (IOException e) {
			in = null;
		}
		return in;
	}

	private InputStream getResourceAsStreamInternal(String name) throws IOException
	{
		Resource resource = findResourceInternal(name);
		if (resource != null) {
			return resource.getInputStream();
		}
		return null;
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException
	{
		// Parent results are used only when this loader has no match at all; the two sources are
		// never merged.
		Enumeration<URL> resources = findResources(name, false);
		if (resources == null || !resources.hasMoreElements()) {
			resources = getParent().getResources(name);
		}
		return resources;
	}

	private Enumeration<URL> getResourcesFromDirInternal(String name) throws IOException
	{
		// With subResources set, a matching directory contributes its children rather than itself.
		Enumeration<URL> resources = findResources(name, true);
		if (resources == null || !resources.hasMoreElements()) {
			resources = getParent().getResources(name);
		}
		return resources;
	}

	protected Enumeration<URL> findResources(String name, boolean subResources) throws IOException
	{
		Vector<URL> resources = new Vector<URL>();
		// Passing false for breakAfterMatch collects the matches from every path item, in path
		// order.
		List<Resource> res = findResourcesInternal(name, false, subResources);
		for (Resource r : res) {
			resources.add(r.getURL());
		}
		return resources.elements();
	}

	@Override
	protected URL findResource(String name)
	{
		URL url = null;
		try {
			Resource resource = findResourceInternal(name);
			if (resource != null) {
				url = resource.getURL();
			}
		} catch (IOException e) {
			url = null;
		}
		return url;
	}

	private Resource findResourceInternal(String fileName) throws IOException
	{
		List<Resource> resources = findResourcesInternal(fileName, true, false);
		if (resources.size() > 0) {
			return resources.get(0);
		}
		return null;
	}

	private List<Resource> findResourcesInternal(String fileName, boolean breakAfterMatch, boolean subResources)
	    throws IOException
	{
		File path = null;
		Resource resource;
		List<Resource> resources = new ArrayList<Resource>();
		if (fileName != null) {
			for (int i = 0; i < pathItems.length; i++) {
				if (!pathItems[i].endsWith(".jar") && !pathItems[i].startsWith("jar:")) {
					path = new File(pathItems[i], fileName);
					if (path.exists()) {
						if (subResources) {
							File[] files = path.listFiles();
							for (int x = 0; x < files.length; x++) {
								resource = new FileResource(files[x]);
								resources.add(resource);
							}
						} else {
							resource = new FileResource(path);
							resources.add(resource);
							if (breakAfterMatch) {
								// With breakAfterMatch, the first path item holding the name ends
								// the search.
								return resources;
							}
						}
					}
				} else {
					// The whole jar branch holds the lock, so each jar is opened and cached once,
					// and lookups in jars are serialised.
					synchronized (jarFiles) {
						JarCacheObject jcacheobject = jarFiles.get(pathItems[i]);
						if (jcacheobject == null) {
							File file = new File(pathItems[i]);
							if (file.exists()) {
								jcacheobject = new JarCacheObject(file);
								jarFiles.put(pathItems[i], jcacheobject);
							}
						}
						if (jcacheobject != null) {
							Set<String> packages = jcacheobject.getPackages();
							boolean packageIncluded = false;
							// Prefix filter: for "a/b/C.class" the jar is searched only if it has
							// "a/b/"; names with no slash, or only a leading one, are always
							// searched.
							if (packages.contains(fileName)) {
								packageIncluded = true;
							} else {
								int index  = fileName.lastIndexOf('/');
								if(index > 0) {
									String p = fileName.substring(0, index + 1);
									packageIncluded = packages.contains(p);
								} else {
									packageIncluded = true;
								}
							}
							if (packageIncluded) {
								jcacheobject.getJarFile();
								JarFileResource jres = jcacheobject.getResource(fileName);
								if (jres != null) {
									resources.add(jres);
									if (breakAfterMatch) {
										return resources;
									}
								}
							}
						}
					}
				}
			}
		}
		return resources;
	}

	public static URL createFileURL(String filename) throws IOException, MalformedURLException
	{
		return createFileURL(new File(filename));
	}

	public static URL createFileURL(File file) throws IOException, MalformedURLException
	{
		String filename = file.getCanonicalPath();
		filename = filename.replace('\\', '/');
		String base = "file:///";
		if (filename.startsWith("/")) {
			filename = filename.substring(1);
		}
		filename = base + filename;
		if (file.isDirectory()) {
			filename += "/";
		}
		filename = filename.replace(" ", "%20");
		return new URL(filename);
	}

	public static byte[] readAll(InputStream in) throws IOException
	{
		// Buffer doubles when full and is trimmed at the end; for a 250000-byte stream it grows
		// from 100000 to 200000 to 400000, then shrinks to 250000.
		int length = 100000;
		byte[] buffer = new byte[length];
		int count = in.read(buffer, 0, length);
		int pos = 0;
		while (count != -1) {
			pos += count;
			if (pos == length) {
				length = length * 2;
				buffer = (byte[]) resizeArray(buffer, length);
			}
			count = in.read(buffer, pos, length - pos);
		}
		buffer = (byte[]) resizeArray(buffer, pos);
		return buffer;
	}

	public void addClassPathElement(String path)
	{
		pathItems = (String[]) resizeArray(pathItems, pathItems.length + 1);
		pathItems[pathItems.length - 1] = path;
	}
	
	public static Object resizeArray(Object array, int newSize)
	{
		Class<?> type = array.getClass().getComponentType();
		Object tmp = Array.newInstance(type, newSize);
		// Copies the shorter of the two lengths, so shrinking truncates and growing leaves default
		// values in the new tail.
		int length = Array.getLength(array) < newSize ? Array.getLength(array) : newSize;
		System.arraycopy(array, 0, tmp, 0, length);
		return tmp;
	}

	@Override
	protected String findLibrary(String libname)
	{
		String systemLibraryName = System.mapLibraryName(libname);
		File file = null;
		// Every non-jar item is checked and the last one holding the mapped name wins, e.g. "foo"
		// maps to "libfoo.so" on Linux.
		for (int i = 0; i < pathItems.length; i++) {
			if (!pathItems[i].endsWith(".jar")) {
				File path = new File(pathItems[i], systemLibraryName);
				if(path.exists()) {
					file = path;
				}
			}
		}
		return file != null ? file.getAbsolutePath() : null;
	}
}
