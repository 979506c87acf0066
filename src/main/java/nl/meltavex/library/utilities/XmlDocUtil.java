/*
 * Builds the XML parsing, XPath and transformation factories once, when the class is initialized,
 * and hands them out to the rest of the library. Each implementation class is loaded by name and
 * kept in a static field. A factory that fails to load is only logged, so its field and getter
 * stay null. Parsing goes through getDoc, which takes a fresh builder with the silent error
 * handler. getTextContent compiles an expression against a fresh XPath and applies it node by
 * node. Output goes either through the DOM load-and-save serializer or through a fresh Transformer
 * with chosen declaration, encoding and indent settings.
 */
package nl.meltavex.library.utilities;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDocUtil {

	private static final Logger log = LoggerFactory.getLogger(XmlDocUtil.class);

	/**
	 * Implementation class names passed to Class.forName in the static initializer, so the
	 * factories come from these classes rather than from the JAXP lookup.
	 */
	public static final String JRE_INTERNAL_DOCUMENT_BUILDER_FACTORY_CLASS = "com.sun.org.apache."
			+ "xerces.internal.jaxp.DocumentBuilderFactoryImpl";
	public static final String JRE_INTERNAL_XPATH_FACTORY_CLASS = "com.sun.org.apache."
			+ "xpath.internal.jaxp.XPathFactoryImpl";
	public static final String JRE_INTERNAL_TRANSFORMER_FACTORY_CLASS = "com.sun.org.apache."
			+ "xalan.internal.xsltc.trax.TransformerFactoryImpl";

	/**
	 * Set at most once, by the static initializer, and read through the getters; each stays null
	 * if its class could not be loaded or created.
	 */
	private static DocumentBuilderFactory docFactory = null;
	private static XPathFactory xpathFactory = null;
	private static TransformerFactory transFactory = null;

	static {
		try {
			// Each factory has its own try block, so a failure on one leaves the other two usable.
			docFactory = (DocumentBuilderFactory) Class.forName(JRE_INTERNAL_DOCUMENT_BUILDER_FACTORY_CLASS)
					.newInstance();
			// Parsed documents may not pull in external entities or DTDs.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
			log.error("Could not create DocumentBuilderFactory for XML documents.", e);
		}
		try {
			xpathFactory = (XPathFactory) Class.forName(JRE_INTERNAL_XPATH_FACTORY_CLASS).newInstance();
		} catch (Exception e) {
			log.error("Could not create XPathFactory for XML document queries.", e);
		}
		try {
			transFactory = (TransformerFactory) Class.forName(JRE_INTERNAL_TRANSFORMER_FACTORY_CLASS).newInstance();
		} catch (Exception e) {
			log.error("Could not create TransformerFactory for XML document conversion.", e);
		}
	}

	public static DocumentBuilderFactory getDocFactory() {
		return docFactory;
	}

	/**
	 * Every call returns a new builder with the SilentXmlErrorHandler instance installed in place
	 * of the default handler.
	 */
	public static DocumentBuilder getNewDocBuilder() throws ParserConfigurationException {
		DocumentBuilder db = getDocFactory().newDocumentBuilder();
		db.setErrorHandler(SilentXmlErrorHandler.getInstance());
		return db;
	}

	public static XPathFactory getXpathFactory() {
		return xpathFactory;
	}

	/**
	 * Creation is synchronized on the class because an XPathFactory is not required to be
	 * thread-safe; the XPath it returns is new per call and meant for one caller.
	 */
	public static synchronized XPath getNewXpath() {
		return getXpathFactory().newXPath();
	}

	public static TransformerFactory getTransformerFactory() {
		return transFactory;
	}

	/**
	 * Synchronized for the same reason as getNewXpath; each caller gets its own Transformer, whose
	 * output properties can then be changed without affecting others.
	 */
	public static synchronized Transformer getNewTransformer() throws TransformerConfigurationException {
		return getTransformerFactory().newTransformer();
	}

	/**
	 * Nothing is cached: each call compiles the expression again on a new XPath.
	 */
	public static XPathExpression getXpath(String expression) throws XPathExpressionException {
		return getNewXpath().compile(expression);
	}

	/**
	 * The string is read as characters through a StringReader, so any encoding named in its XML
	 * declaration does not change how it is decoded.
	 */
	public static Document getDoc(String xml) throws SAXException, IOException, ParserConfigurationException {
		return getNewDocBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The result list is returned without compiling the expression when nodes is null or empty, so
	 * an invalid expression only throws when there is something to evaluate.
	 */
	public static List<String> getTextContent(NodeList nodes, String expression) throws XPathExpressionException {
		List<String> values = new ArrayList<String>(1);
		if (nodes == null || nodes.getLength() == 0) {
			return values;
		}
		XPathExpression xpath = getXpath(expression);
		if (log.isTraceEnabled()) {
			log.trace("Evaluating xpath [" + expression + "] over " + nodes.getLength() + " node(s).");
		}
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (log.isTraceEnabled()) {
				log.trace("Found node: " + n);
			}
			// The expression is evaluated with n as context node, so a relative path such as
			// "name" looks only under that node; for two item nodes holding " a " and an empty
			// name, the result is ["a"].
			NodeList selectedNodes = (NodeList) xpath.evaluate(n, XPathConstants.NODESET);
			if (selectedNodes == null) {
				continue;
			}
			for (int j = 0; j < selectedNodes.getLength(); j++) {
				Node selectedNode = selectedNodes.item(j);
				if (log.isTraceEnabled()) {
					log.trace("Found selected node: " + selectedNode);
				}
				// getTextContent joins all descendant text, so selecting an element with nested
				// children yields their combined text before trimming.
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

	public static String toString(Document doc) {
		// The cast requires the document's DOM implementation to support load-and-save; the output
		// encoding is set to UTF-8 while the text itself is written as characters into the
		// StringWriter.
		DOMImplementationLS domImplLS = (DOMImplementationLS) doc.getImplementation();
		LSSerializer serializer = domImplLS.createLSSerializer();
		LSOutput out = domImplLS.createLSOutput();
		StringWriter sw = new StringWriter();
		out.setEncoding("UTF-8");
		out.setCharacterStream(sw);
		serializer.write(doc, out);
		return sw.toString();
	}

	public static String toString(Node node, boolean includeHeader, String encoding, boolean indent)
			throws TransformerException {
		Transformer transformer = getNewTransformer();
		StringWriter buffer = new StringWriter();
		// includeHeader is inverted here because the property asks whether to omit the
		// declaration; a null encoding keeps the transformer's default.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, includeHeader ? "no" : "yes");
		if (encoding != null) {
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		}
		transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
		transformer.transform(new DOMSource(node), new StreamResult(buffer));
		return buffer.toString();
	}
}
