// Stand-in for the maker's HTTP server library.
package de.bramezo.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class Response
{
	protected OutputStream out;
	protected int status = 200;
	protected Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	protected Response(OutputStream out)
	{
		this.out = out;
	}

	public abstract void write() throws IOException;

	// Writes the status line, the headers, Content-Length and the body.
	protected void write(byte[] body) throws IOException
	{
		StringBuilder head = new StringBuilder("HTTP/1.1 " + status + " \r\n");
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			for (String value : header.getValue()) {
				head.append(header.getKey() + ": " + value + "\r\n");
			}
		}
		head.append("Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}
}
