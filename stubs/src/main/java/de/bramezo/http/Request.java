// Stand-in for the maker's HTTP server library.
package de.bramezo.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Request
{
	private String method;
	private String requestURI;
	private String queryString;
	private String protocol;
	private Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private byte[] body;

	// Reads the header lines up to the empty line, then a body of Content-Length bytes.
	public void read(String method, String requestURI, String queryString, String protocol, InputStream in)
	    throws IOException
	{
		this.method = method;
		this.requestURI = requestURI;
		this.queryString = queryString;
		this.protocol = protocol;
		for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
			int index = line.indexOf(':');
			headers.computeIfAbsent(line.substring(0, index).trim(), k -> new ArrayList<>())
			    .add(line.substring(index + 1).trim());
		}
		String length = getHeader("content-length");
		body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
	}

	public static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	public String getMethod()
	{
		return method;
	}

	public String getRequestURI()
	{
		return requestURI;
	}

	public String getQueryString()
	{
		return queryString;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public String getHeader(String name)
	{
		List<String> values = headers.get(name);
		return values == null ? null : values.get(0);
	}

	public Enumeration<String> getHeaders(String name)
	{
		return Collections.enumeration(headers.getOrDefault(name, List.of()));
	}

	public Enumeration<String> getHeaderNames()
	{
		return Collections.enumeration(headers.keySet());
	}

	public byte[] getBody()
	{
		return body;
	}
}
