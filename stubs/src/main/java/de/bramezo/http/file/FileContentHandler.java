// Stand-in for the maker's HTTP server library.
package de.bramezo.http.file;

import de.bramezo.http.AbstractContentHandler;
import de.bramezo.http.Request;
import de.bramezo.http.Response;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class FileContentHandler extends AbstractContentHandler
{
	private File baseDir;

	@Override
	public void init()
	{
		baseDir = new File(getParameter("baseDir"));
	}

	@Override
	public Request createRequest()
	{
		return new Request();
	}

	@Override
	public Response createResponse(Request request, OutputStream out)
	{
		File file = new File(baseDir, URLDecoder.decode(request.getRequestURI(), StandardCharsets.UTF_8));
		return new Response(out) {
			@Override
			public void write() throws IOException
			{
				if (!file.isFile()) {
					status = 404;
					write(new byte[0]);
					return;
				}
				String type = URLConnection.guessContentTypeFromName(file.getName());
				headers.put("Content-Type", List.of(type == null ? "application/octet-stream" : type));
				write(Files.readAllBytes(file.toPath()));
			}
		};
	}
}
