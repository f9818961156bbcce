// Stand-in for the maker's HTTP server library.
package de.bramezo.http;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class AbstractContentHandler
{
	private Map<String, String> parameters = new HashMap<>();
	private List<Pattern> patterns = new ArrayList<>();

	public void setParameter(String name, String value)
	{
		parameters.put(name, value);
	}

	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	public void addPattern(Pattern pattern)
	{
		patterns.add(pattern);
	}

	// True when one of the patterns matches the whole path.
	public boolean matches(String path)
	{
		return patterns.stream().anyMatch(p -> p.matcher(path).matches());
	}

	public abstract Request createRequest();

	public abstract Response createResponse(Request request, OutputStream out);

	public abstract void init();
}
