/*
 * Checks that domDoc2NodeList finds both root elements, the one nested under x included, and that
 * getTextContent evaluates "./v" against each of them. The text is trimmed and the empty v is
 * skipped, giving ["1", "2"].
 */
package nl.meltavex.library.utilities;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.NodeList;

public class XmlUtilsTest {

	@Test
	public void readsTheTextOfEveryRootElement() throws Exception {
		NodeList roots = XmlUtils.domDoc2NodeList(
				XmlUtils.string2DomDoc("<doc><root><v>1</v></root><x><root><v> 2 </v><v/></root></x></doc>"));
		assertEquals(2, roots.getLength());
		assertEquals(Arrays.asList("1", "2"), XmlUtils.getTextContent(roots, "./v"));
	}
}
