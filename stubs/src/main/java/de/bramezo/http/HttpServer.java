// Stand-in for the maker's HTTP server library: one request a connection.
package de.bramezo.http;

import de.bramezo.log.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class HttpServer
{
	private static final Log LOG = Log.getLogger(HttpServer.class);

	private List<VirtualServer> virtualServers = new ArrayList<>();

	public void loadConfiguration(URL url) throws ParserConfigurationException, IOException, SAXException
	{
		for (Node node : W3CDomUtils.selectNodes(W3CDomUtils.read(url), "/http-server/virtual-server")) {
			virtualServers.add(new VirtualServer(Integer.parseInt(((Element) node).getAttribute("port"))));
		}
	}

	public List<VirtualServer> getVirtualServers()
	{
		return virtualServers;
	}

	public void startAsThread() throws IOException
	{
		for (VirtualServer vserver : virtualServers) {
			ServerSocket serverSocket = new ServerSocket(vserver.getPort());
			new Thread(() -> {
				while (true) {
					try {
						Socket socket = serverSocket.accept();
						new Thread(() -> handle(vserver, socket)).start();
					} catch (IOException e) {
						LOG.info(e.toString());
					}
				}
			}).start();
		}
	}

	private void handle(VirtualServer vserver, Socket socket)
	{
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] line = Request.readLine(in).split(" ");
			String[] target = line[1].split("\\?", 2);
			AbstractContentHandler handler = vserver.getContentHandler(target[0]);
			Request request = handler.createRequest();
			request.read(line[0], target[0], target.length > 1 ? target[1] : null, line[2], in);
			handler.createResponse(request, socket.getOutputStream()).write();
		} catch (Exception e) {
			LOG.info(e.toString());
		}
	}
}
