/*
 * Wraps one jar file for the class loader's cache. The JarFile is opened on first use and then
 * kept open. A set of directory prefixes is built once from the entries, so callers can skip jars
 * that cannot hold a name. Each resource lookup refreshes the access timestamp.
 */
package de.bramezo.piserv;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarCacheObject {
	/**
	 * Milliseconds since the epoch; set at construction and refreshed by every getResource call.
	 */
	public long lastAccessTime;
	public File file;
	
	private JarFile jarFile;
	private Set<String> packages;
	public JarCacheObject(File file)
	{
		this.lastAccessTime = System.currentTimeMillis();
		this.file = file;
	}
	
	public JarFileResource getResource(String fileName) throws IOException {
		JarFile jfile = getJarFile();
		JarEntry entry = jfile.getJarEntry(fileName);
		this.lastAccessTime = System.currentTimeMillis();
		if(entry != null) {
			return new JarFileResource(file, jfile, entry, fileName);
		}
		return null;
	}

	/**
     * @return the packages
     * @throws IOException 
     */
    public Set<String> getPackages() throws IOException
    {
    	// Built on the first call only; later calls return the same set without rereading the jar.
    	if(packages == null) {
    		packages = new HashSet<String>();
			JarFile jfile = getJarFile();
			Enumeration<JarEntry> en = jfile.entries();
			while(en.hasMoreElements()) {
				JarEntry entry = en.nextElement();
				if(entry.isDirectory()) {
					// Backslashes are normalised so prefixes compare against slash-separated
					// lookup names.
					packages.add(entry.getName().replace('\\', '/'));
				} else {
					String name = entry.getName().replace('\\', '/');
					int lastIndex = name.lastIndexOf('/');
					if(lastIndex >=0 ) {
						// Keeps the directory with its trailing slash, e.g. "a/b/C.class" adds
						// "a/b/"; files at the jar root add nothing.
						name = name.substring(0, lastIndex + 1);
						packages.add(name);
					}
				}
			}
    	}
        return packages;
    }

    public JarFile getJarFile() throws IOException
    {
    	if(jarFile == null) {
    		jarFile = new JarFile(file);
    	}
        return jarFile;
    }
}
