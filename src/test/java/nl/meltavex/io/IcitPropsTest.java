/*
 * Checks IcitProps loaded from UTF-8 text for a given environment name. A key with the environment
 * as suffix overrides the plain key. Numbered keys under a prefix are read as a list or map in
 * numeric order. updatePropsFromSystemProps copies in system properties only for keys the loaded
 * text already has. The helper load builds an instance for one environment and feeds it the text
 * as a UTF-8 stream.
 */
package nl.meltavex.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class IcitPropsTest {

	private static IcitProps load(String env, String text) throws IOException {
		IcitProps p = new IcitProps(env);
		p.loadUTF8(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		return p;
	}

	@Test
	public void readsPropertiesWithTheEnvironmentOverlay() throws IOException {
		// Under env "acc", name.acc overrides name. g.10 sorts after g.2, so the order is numeric,
		// not textual, and g.x has no number and is absent from both the list and the map.
		IcitProps p = load("acc", "name = café \nname.acc = bar\nport=80\ng.2=b\ng.10=j\ng.1=a\ng.x=z\n");
		assertEquals("bar", p.getProperty("name"));
		assertEquals("80", p.getProperty("port"));
		// The default value is returned untouched, leading space included.
		assertEquals(" x", p.getProperty("none", " x"));
		assertEquals(Arrays.asList("a", "b", "j"), p.getPropertyList("g"));
		assertEquals("{1=a, 2=b, 10=j}", p.getPropertyMap("g").toString());
		p.setEnv(null);
		// Without an environment the plain value shows again, with the trailing space after "café"
		// trimmed and the é read correctly from UTF-8.
		assertEquals("café", p.getProperty("name"));
	}

	@Test
	public void environmentListKeysReplaceThePlainOnes() throws IOException {
		IcitProps p = load("prod", "g.1=a\ng.dev.1=d\ng.prod.2=q\ng.prod.1=p\n");
		// Under prod, g.prod.1 and g.prod.2 replace the plain g list completely and g.dev.1 is
		// ignored. Under tst, which has no keys of its own, the plain list returns.
		assertEquals(Arrays.asList("p", "q"), p.getPropertyList("g"));
		p.setEnv("tst");
		assertEquals(Arrays.asList("a"), p.getPropertyList("g"));
		// For a key with no entries, the given defaults come back as the list.
		assertEquals(Arrays.asList("d1"), p.getPropertyList("none", "d1"));
	}

	@Test
	public void systemPropertiesOverlayExistingKeys() throws IOException {
		IcitProps p = load("prod", "icit.a=1\nicit.a.prod=2\nicit.l.1=x\nicit.l.prod.1=y\nicit.other=o\n");
		System.setProperty("icit.a", "A");
		System.setProperty("icit.l.1", "L");
		System.setProperty("icit.l.prod.1", "L");
		System.setProperty("icit.new", "n");
		try {
			// Under prod, the expected values show the system values A and L winning over both the
			// plain and the prod-suffixed file keys. icit.other is untouched, and icit.new is not
			// added because the text lacks it.
			IcitProps.updatePropsFromSystemProps(p);
		} finally {
			System.clearProperty("icit.a");
			System.clearProperty("icit.l.1");
			System.clearProperty("icit.l.prod.1");
			System.clearProperty("icit.new");
		}
		assertEquals("A", p.getProperty("icit.a"));
		assertEquals(Arrays.asList("L"), p.getPropertyList("icit.l"));
		assertEquals("o", p.getProperty("icit.other"));
		assertNull(p.getProperty("icit.new"));
	}
}
