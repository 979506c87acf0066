/*
 * Checks PayloadMapUtil's string formats and profile building. Value lists are length-prefixed
 * strings, and query expressions pair keys with XPath expressions. Profile maps come from
 * key=value text or from a database row, and the text parser sorts them by priority. Match
 * descriptions are built from a result map and a profile, and the mandatory-value check returns
 * null or a message.
 */
package nl.meltavex.mario.common;

import static nl.meltavex.mario.common.PayloadMapUtil.queryExpressionFromMap;
import static nl.meltavex.mario.common.PayloadMapUtil.queryExpressionToMap;
import static nl.meltavex.mario.common.PayloadMapUtil.valuesFromString;
import static nl.meltavex.mario.common.PayloadMapUtil.valuesToString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PayloadMapUtilTest {

	/**
	 * Builds an insertion-ordered map from alternating keys and values; map equality does not
	 * depend on order.
	 */
	private static Map<String, String> map(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put(kv[i], kv[i + 1]);
		}
		return m;
	}

	/**
	 * Feeds the text as platform-default bytes to getProfileDocs, which fills the given list with
	 * one map per profile.
	 */
	private static List<Map<String, String>> docs(String text) throws IOException {
		List<Map<String, String>> docs = new ArrayList<Map<String, String>>();
		PayloadMapUtil.getProfileDocs(new ByteArrayInputStream(text.getBytes()), docs);
		return docs;
	}

	@Test
	public void valuesRoundTrip() {
		// Each value is written as its length, ';', then the text, so "a;b" becomes "3;a;b" and
		// its inner ';' cannot split it. null and "" both become "0;" and both read back as "".
		String s = valuesToString(Arrays.asList("a;b", null, "").iterator());
		assertEquals("3;a;b;0;;0;", s);
		assertEquals(Arrays.asList("a;b", "", ""), valuesFromString(s));
	}

	@Test
	public void malformedValueLists() {
		// An empty iterator gives "". Both "" and a string without ';' read as null.
		assertEquals("", valuesToString(Collections.<String>emptyIterator()));
		assertNull(valuesFromString(""));
		assertNull(valuesFromString("abc"));
		try {
			// A length that is not a number throws NumberFormatException.
			valuesFromString("x;ab");
			fail();
		} catch (NumberFormatException expected) {
		}
		try {
			// A length longer than the text left throws StringIndexOutOfBoundsException.
			valuesFromString("5;ab");
			fail();
		} catch (StringIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void queryExpressionRoundTrip() {
		// Keys and expressions are paired by position, and the spaces after the commas are
		// dropped.
		Map<String, String> m = queryExpressionToMap("(sendergln, messagetype)=(/a/b, //c[1])");
		assertEquals(map("sendergln", "/a/b", "messagetype", "//c[1]"), m);
		Map<String, String> q = map("sendergln", "/a", "recipientgln", " ", "messagetype", "/b");
		// The blank recipientgln is left out of the expression and also removed from q itself, so
		// the map passed in is changed.
		assertEquals("(sendergln,messagetype)=(/a,/b)", queryExpressionFromMap(q));
		assertFalse(q.containsKey("recipientgln"));
	}

	@Test
	public void unknownQueryKeysAreReported() {
		// The unknown key is still stored with its expression, and a message naming it and that
		// expression goes under UnknownQueryExpressionKey.
		Map<String, String> m = queryExpressionToMap("(sendergln,bogus,messageversion2)=(/a,/b,/c)");
		assertEquals("/b", m.get("bogus"));
		assertEquals("Unknown query-key [bogus] in query-expression with xpath: /b",
				m.get(PayloadMapUtil.UnknownQueryExpressionKey));
		// With false as the second argument, messageversion2 alone is enough to be reported as
		// unknown.
		assertTrue(queryExpressionToMap("(messageversion2)=(/c)", false)
				.containsKey(PayloadMapUtil.UnknownQueryExpressionKey));
		// An empty expression gives an empty map.
		assertTrue(queryExpressionToMap("").isEmpty());
		try {
			// Fewer expressions than keys throws ArrayIndexOutOfBoundsException.
			queryExpressionToMap("(sendergln,messagetype)=(/a)");
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void profileDocsAreReadSortedByPriority() throws IOException {
		// Each id line starts a new profile, giving 7, 8 and 9. They come back sorted by priority:
		// 8 (5), then 7 (20), then 9, which gets the default 255.
		List<Map<String, String>> docs = docs("# profiles\nfile = in.dat\nid = 7\npriority = 20\ntype = xml\n"
				+ "sendergln = /s\nid=8\npriority=5\nquery=(messagetype)=(/m)\nskipheader=TRUE\nunknown=1\nid=9\n");
		assertEquals(3, docs.size());
		// Profile 8 gets the default network id "PayloadAnalyzer" and direction "both".
		// skipheader=TRUE is stored as "true", and unknown=1 leaves no entry.
		assertEquals(map("PayloadProfileRowId", "8", "PayloadProfilePriority", "5", "PayloadProfileNetworkId",
				"PayloadAnalyzer", "PayloadProfileDirection", "both", "QueryExpression", "(messagetype)=(/m)",
				"payload.header.skip", "true"), docs.get(0));
		// Profile 7 has sendergln turned into a query expression and type stored as "fileformat".
		// Its text from getProfileConfig must parse back into an equal map.
		Map<String, String> seven = docs.get(1);
		assertEquals("20", seven.get("PayloadProfilePriority"));
		assertEquals("xml", seven.get("fileformat"));
		assertEquals("(sendergln)=(/s)", seven.get("QueryExpression"));
		assertEquals("255", docs.get(2).get("PayloadProfilePriority"));
		// the config text reads back into the same profile
		assertEquals(seven, docs(PayloadMapUtil.getProfileConfig(seven)).get(0));
	}

	@Test
	public void aBadIdKeepsTheCurrentProfile() throws IOException {
		// The sendergln line before any id is lost, leaving an empty query expression. id=x does
		// not start a profile, so type=edifact still lands in profile 1.
		List<Map<String, String>> docs = docs("sendergln=/lost\nid=1\nid=x\ntype=edifact\n");
		assertEquals(1, docs.size());
		assertEquals("edifact", docs.get(0).get("fileformat"));
		assertEquals("", docs.get(0).get("QueryExpression"));
	}

	@Test
	public void profileFromADatabaseRow() throws Exception {
		// Column names the row reader looks up; the table is created with all of them as varchar
		// next to the int id and priority.
		String[] columns = { "networkID", "direction", "fileFormat", "messageFormat", "messageType", "messageVersion",
				"senderGLN", "recipientGLN", "matchExpression", "queryExpression", "messageStart", "messageNumStart",
				"messageRefStart", "testMatchValue", "skipHeader", "stripUrnPrefix", "ignoreNs", "noSplit" };
		// Uses an in-memory H2 database and fills only some columns, so the others are SQL null.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:profiles")) {
			c.createStatement().execute("create table document (id int, priority int, "
					+ String.join(" varchar(200), ", columns) + " varchar(200))");
			PreparedStatement ps = c.prepareStatement(
					"insert into document (id, priority, networkID, fileFormat, messageType, skipHeader) values (?, ?, ?, ?, ?, ?)");
			ps.setInt(1, 12);
			ps.setInt(2, 5);
			ps.setString(3, "N1");
			ps.setString(4, "xml");
			ps.setString(5, "ORDERS");
			ps.setString(6, "true");
			ps.executeUpdate();
			ResultSet rs = c.createStatement().executeQuery("select * from document");
			assertTrue(rs.next());
			// Null columns leave no entry, and unlike the text parser no default direction or
			// network id is added. skipHeader becomes "payload.header.skip".
			assertEquals(map("PayloadProfileRowId", "12", "PayloadProfilePriority", "5", "PayloadProfileNetworkId", "N1",
					"fileformat", "xml", "messagetype", "ORDERS", "payload.header.skip", "true"),
					PayloadMapUtil.getProfileMapFromDocument(rs));
		}
	}

	@Test
	public void describesTheMatchAndChecksTranslationValues() {
		Map<String, String> profile = map("PayloadProfileRowId", "12", "PayloadProfilePriority", "5", "fileformat",
				"xml", "messageformat", "ORDERS_D96A", "PayloadProfileNetworkId", "N1");
		Map<String, String> result = map("messagetype", "ORDERS", "testindicator", "1");
		// The format is id, priority, file format, then each result entry in map order, then "for"
		// and the network id.
		assertEquals("Matched translation document 12: priority=5, file-format=xml, messagetype=ORDERS, testindicator=1 for N1",
				PayloadMapUtil.getMatchedProfileDescription(result, profile));
		assertEquals("Matched document profile [12/xml/ORDERS_D96A]",
				PayloadMapUtil.getMatchedProfileDescriptionShort(profile));
		// Returns null when every mandatory key is present, or else a message listing the missing
		// keys; messagetype is present here, so it is not listed.
		String missing = PayloadMapUtil.hasMandatoryTranslationValues(result);
		assertTrue(missing, missing.startsWith("Missing required translation data: [")
				&& missing.contains("sendergln") && !missing.contains("messagetype"));
		result.putAll(map("sendergln", "1", "recipientgln", "2", "messageformat", "ORDERS_D96A"));
		assertNull(PayloadMapUtil.hasMandatoryTranslationValues(result));
	}

	@Test
	public void describesAGlobalOrMissingMatch() {
		// Without a network id the description says "global" and has no "for" part; the empty
		// result adds no entries.
		assertEquals("Matched global translation document 3: priority=255, file-format=edifact",
				PayloadMapUtil.getMatchedProfileDescription(new HashMap<String, String>(),
						map("PayloadProfileRowId", "3", "PayloadProfilePriority", "255", "fileformat", "edifact")));
		// null inputs give fixed messages, and only the long description ends with a period.
		assertEquals("No document profile matched.", PayloadMapUtil.getMatchedProfileDescription(null, null));
		assertEquals("No document profile matched", PayloadMapUtil.getMatchedProfileDescriptionShort(null));
		assertEquals("No map with translation values available.", PayloadMapUtil.hasMandatoryTranslationValues(null));
	}
}
