// Stand-in for the maker's HTTP server library.
package de.bramezo.http;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class W3CDomUtils
{
	public static Document read(URL url) throws ParserConfigurationException, IOException, SAXException
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString());
	}

	// A walk down child elements by name; empty steps are skipped, so "/a" and "a" mean a child.
	public static List<Node> selectNodes(Node node, String path)
	{
		List<Node> nodes = List.of(node);
		for (String step : path.split("/")) {
			if (step.isEmpty()) {
				continue;
			}
			List<Node> children = new ArrayList<>();
			for (Node parent : nodes) {
				for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE && step.equals(child.getNodeName())) {
						children.add(child);
					}
				}
			}
			nodes = children;
		}
		return nodes;
	}

	public static Node selectSingleNode(Node node, String path)
	{
		List<Node> nodes = selectNodes(node, path);
		return nodes.isEmpty() ? null : nodes.get(0);
	}
}
