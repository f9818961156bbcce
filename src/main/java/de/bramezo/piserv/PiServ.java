/*
 * Starts an HTTP server from config.xml and mounts the web application in webapp/war on the first
 * configured virtual server. Each servlet declared in web.xml is loaded through a
 * WebAppClassLoader built over WEB-INF/classes and the files in WEB-INF/lib. The servlet is
 * initialised with one shared servlet context and registered as a content handler for its mapped
 * URL pattern. A file handler for static files under webapp/war is added after all servlet
 * handlers, and then the server is started on its own thread.
 */
package de.bramezo.piserv;

import de.bramezo.http.HttpServer;
import de.bramezo.http.VirtualServer;
import de.bramezo.http.W3CDomUtils;
import de.bramezo.http.file.FileContentHandler;
import de.bramezo.log.Log;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class PiServ
{
	private static final Log LOG = Log.getLogger(PiServ.class);
	
	public static void main(String[] args) throws MalformedURLException, Exception
	{
		HttpServer server = new HttpServer();
		server.loadConfiguration(new File("config.xml").toURI().toURL());
		VirtualServer vserver = server.getVirtualServers().get(0);
		loadWebApp(vserver);
		FileContentHandler fhandler = new FileContentHandler();
		fhandler.setParameter("baseDir", "webapp/war");
		// ".*" lets this handler accept any path.
		fhandler.addPattern(Pattern.compile(".*"));
		fhandler.init();
		vserver.addContentHandler(fhandler);
		server.startAsThread();

	}

	public static void loadWebApp(VirtualServer vserver) throws ParserConfigurationException, IOException, SAXException,
	    InstantiationException, IllegalAccessException, ClassNotFoundException, ServletException {
		List<String> path = new ArrayList<String>();
		// WEB-INF/classes comes first, and the loader scans its path in list order, so its classes
		// win over same-named classes in the libraries.
		path.add("webapp/war/WEB-INF/classes");
		File libs = new File("webapp/war/WEB-INF/lib");
		File[] files = libs.listFiles();
		for (int i = 0; i < files.length; i++) {
			path.add(files[i].getAbsolutePath());
		}
		WebAppClassLoader cl = new WebAppClassLoader(PiServ.class.getClassLoader(), path.toArray(new String[path.size()]));
		File webXml = new File("webapp/war/WEB-INF/web.xml");
		URL url = webXml.toURI().toURL();
		Document doc = W3CDomUtils.read(url);
		List<Node> nodes = W3CDomUtils.selectNodes(doc, "/web-app/servlet");
		List<Node> mappings = W3CDomUtils.selectNodes(doc, "/web-app/servlet-mapping/servlet-name");
		// A single context is shared by all servlets; the loader stored under "classloader" is
		// what ServletContentHandler sets as the thread context loader for each request.
		PicoServletContext context = new PicoServletContext(new File("webapp/war"), "");
		context.setAttribute("classloader", cl);
		for (int i = 0; i < nodes.size(); i++) {
			Element el = (Element) nodes.get(i);
			Element nameel = (Element) W3CDomUtils.selectSingleNode(el, "/servlet-name");
			String name = nameel.getTextContent();
			Element classel = (Element) W3CDomUtils.selectSingleNode(el, "/servlet-class");
			String className = classel.getTextContent();
			Servlet servlet = (Servlet) cl.loadClass(className).newInstance();
			String urlPattern = null;
			// Mappings are matched by servlet-name text; the first one with the same name supplies
			// the pattern, and any later mapping for that servlet is ignored.
			for (int x = 0; x < mappings.size(); x++) {
				Element e = (Element) mappings.get(x);
				if (name.equals(e.getTextContent())) {
					e = (Element) W3CDomUtils.selectSingleNode(e.getParentNode(), "url-pattern");
					urlPattern = e.getTextContent();
					break;
				}
			}
			// Initialisation happens before registration, so a servlet whose init throws is never
			// added and the remaining servlets are not loaded.
			servlet.init(new PicoServletConfig(context));
			ServletContentHandler chandler = new ServletContentHandler(servlet);
			chandler.addPattern(Pattern.compile(urlPattern));
			vserver.addContentHandler(chandler);
			LOG.info(name + " : " + urlPattern);

		}
	}
}
