/*
 * Writes a small document through an event writer set to ISO-8859-1, then reads the bytes back
 * through the event reader. The check is that é survives both directions. Writer and reader share
 * only the byte buffer.
 */
package nl.meltavex.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;

import org.junit.Test;

public class XmlEventUtilTest {

	@Test
	public void writesAndReadsEvents() throws Exception {
		XMLEventFactory f = XmlEventUtil.getXmlEventFactory();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLEventWriter w = XmlEventUtil.getWriter(out, "ISO-8859-1");
		w.add(f.createStartDocument("ISO-8859-1"));
		w.add(f.createStartElement("", "", "a"));
		w.add(f.createCharacters("é"));
		w.add(f.createEndElement("", "", "a"));
		w.add(f.createEndDocument());
		w.close();
		// The bytes are decoded as ISO-8859-1, so é shows up only if the writer encoded it in that
		// charset.
		String written = out.toString("ISO-8859-1");
		assertTrue(written, written.endsWith("<a>é</a>"));
		XMLEventReader r = XmlEventUtil.getReader(new ByteArrayInputStream(out.toByteArray()));
		// Skips the start-document event so the next events are the element and its text.
		r.nextEvent();
		assertEquals("a", r.nextEvent().asStartElement().getName().getLocalPart());
		assertEquals("é", r.nextEvent().asCharacters().getData());
	}
}
