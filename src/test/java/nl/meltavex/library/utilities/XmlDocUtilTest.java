/*
 * Checks XmlDocUtil step by step: it parses a string into a DOM, selects nodes with a compiled
 * XPath, reads the text of child elements and serializes the result back. Malformed input must
 * raise SAXException.
 */
package nl.meltavex.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.xml.xpath.XPathConstants;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlDocUtilTest {

	@Test
	public void parsesQueriesAndSerializesADocument() throws Exception {
		Document doc = XmlDocUtil.getDoc("<a><b> x </b><b>y</b><b/></a>");
		NodeList a = (NodeList) XmlDocUtil.getXpath("/a").evaluate(doc, XPathConstants.NODESET);
		// The text is trimmed and the empty <b/> is skipped, so " x ", "y" and the empty b give
		// ["x", "y"].
		assertEquals(Arrays.asList("x", "y"), XmlDocUtil.getTextContent(a, "b"));
		// With these arguments the element is written with no XML declaration and its text
		// untouched, matching the input exactly.
		assertEquals("<a><b> x </b><b>y</b><b/></a>", XmlDocUtil.toString(doc.getDocumentElement(), false, null, false));
		assertTrue(XmlDocUtil.toString(doc).contains("<b>y</b>"));
	}

	@Test(expected = SAXException.class)
	public void malformedXmlFails() throws Exception {
		XmlDocUtil.getDoc("<a><b></a>");
	}
}
