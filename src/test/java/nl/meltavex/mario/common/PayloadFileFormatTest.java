/*
 * Checks the four payload format patterns with find(), so each may match anywhere in the text. XML
 * needs a declaration, in either case, after a leading newline; a bare element is not enough.
 * EDIFACT accepts UNB alone or after a complete UNA header. TRADACOMS is recognised by STX=, and
 * ANSI X12 needs ISA rather than GS.
 */
package nl.meltavex.mario.common;

import static nl.meltavex.mario.common.PayloadFileFormat.ANSIX12_PATTERN;
import static nl.meltavex.mario.common.PayloadFileFormat.EDIFACT_PATTERN;
import static nl.meltavex.mario.common.PayloadFileFormat.TRADACOMS_PATTERN;
import static nl.meltavex.mario.common.PayloadFileFormat.XML_PATTERN;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PayloadFileFormatTest {

	@Test
	public void recognisesEachFileFormat() {
		assertTrue(XML_PATTERN.matcher("\n<?XML version=\"1.0\"?><a/>").find());
		assertFalse(XML_PATTERN.matcher("<a/>").find());
		assertTrue(EDIFACT_PATTERN.matcher("UNA:+.? 'UNB+UNOC:3").find());
		assertTrue(EDIFACT_PATTERN.matcher("UNB+UNOC:3").find());
		// Without the space, the UNA header has one character fewer than needed, so the text is
		// not recognised even though UNB follows.
		assertFalse(EDIFACT_PATTERN.matcher("UNA:+.?'UNB+UNOC:3").find());
		assertTrue(TRADACOMS_PATTERN.matcher("STX=ANA:1").find());
		assertTrue(ANSIX12_PATTERN.matcher("ISA*00*").find());
		// A GS segment alone is not enough; X12 recognition requires ISA.
		assertFalse(ANSIX12_PATTERN.matcher("GS*PO").find());
	}
}
