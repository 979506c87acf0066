/*
 * Provides XML helpers that construct the XPath and document builder factories directly from their
 * implementation classes and expose them as public static final fields. Documents are parsed from
 * strings through a fresh builder. getTextContent applies an XPath expression to each node of a
 * list and collects the trimmed, non-empty text of what it selects.
 */
package nl.meltavex.library.utilities;

import com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl;
import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtils {
	/**
	 * Public, so callers can also use the factory directly without going through the synchronized
	 * getNewXpath.
	 */
	public static final XPathFactory xpathFactory = new XPathFactoryImpl();

	public static synchronized XPath getNewXpath() {
		return xpathFactory.newXPath();
	}

	public static final DocumentBuilderFactory docFactory = new DocumentBuilderFactoryImpl();

	static {
		// Parsed documents may not pull in external entities or DTDs.
		try {
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// Unsupported feature: the parser keeps its defaults.
		}
	}

	/**
	 * No error handler is set, so the builder keeps the parser's default error reporting.
	 */
	public static DocumentBuilder getNewDocBuilder() throws ParserConfigurationException {
		return docFactory.newDocumentBuilder();
	}

	/**
	 * The expression is passed as a string for each node, so it is compiled again for every node;
	 * a null list gives an empty result.
	 */
	public static List<String> getTextContent(NodeList nodes, String expression) throws XPathExpressionException {
		XPath xpath = getNewXpath();
		List<String> values = new ArrayList<String>(1);
		if (nodes == null) {
			return values;
		}
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			NodeList selectedNodes = (NodeList) xpath.evaluate(expression, n, XPathConstants.NODESET);
			if (selectedNodes == null) {
				continue;
			}
			for (int j = 0; j < selectedNodes.getLength(); j++) {
				Node selectedNode = selectedNodes.item(j);
				String value = selectedNode.getTextContent();
				if (value != null) {
					value = value.trim();
					if (!value.isEmpty()) {
						values.add(value);
					}
				}
			}
		}
		return values;
	}

	/**
	 * getElementsByTagName searches descendants only, so the document element is never included
	 * even if it is named root; <root><root/></root> yields one node.
	 */
	public static NodeList domDoc2NodeList(Document doc) {
		return doc.getDocumentElement().getElementsByTagName("root");
	}

	/**
	 * Declares plain Exception, so callers must handle parse and configuration failures together.
	 */
	public static Document string2DomDoc(String xml) throws Exception {
		return getNewDocBuilder().parse(new InputSource(new StringReader(xml)));
	}

}
