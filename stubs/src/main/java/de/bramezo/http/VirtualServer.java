// Stand-in for the maker's HTTP server library.
package de.bramezo.http;

import java.util.ArrayList;
import java.util.List;

public class VirtualServer
{
	private int port;
	private List<AbstractContentHandler> handlers = new ArrayList<>();

	public VirtualServer(int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}

	public void addContentHandler(AbstractContentHandler handler)
	{
		handlers.add(handler);
	}

	// The first added handler that matches the path, or null.
	public AbstractContentHandler getContentHandler(String path)
	{
		return handlers.stream().filter(h -> h.matches(path)).findFirst().orElse(null);
	}
}
