/*
 * Converts document-profile settings between string maps and several text forms: a length-prefixed
 * value list, a "(keys)=(xpaths)" query expression, a line-based key=value configuration, and a
 * JDBC result row. getProfileDocs parses a configuration stream into profile maps. It builds each
 * map's query expression from the separate query-key lines through queryExpressionFromMap, then
 * orders the list with sortByPriority. getProfileConfig writes one profile back in that format,
 * splitting its query expression with queryExpressionToMap. The remaining helpers check for
 * mandatory translation values and format log text for a matched profile, with no shared state
 * beyond the logger.
 */
package nl.meltavex.mario.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import nl.meltavex.io.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayloadMapUtil {
	
	private static final Logger log = LoggerFactory.getLogger(PayloadMapUtil.class);

	/**
	 * Key under which queryExpressionToMap stores its warnings for unrecognised query keys, in the
	 * same map as the real key/xpath pairs.
	 */
	public static final String UnknownQueryExpressionKey = "UnknownQueryExpressionKey";
	
	/**
	 * Each value is written as its length, a semicolon, then the value, so values may themselves
	 * contain semicolons; for example ["ab", null, "c"] gives "2;ab;0;;1;c", with null written as
	 * an empty value, and an empty iterator gives "".
	 */
	public static String valuesToString(Iterator<String> values) {
		if (!values.hasNext()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		String v = values.next();
		if (v == null) {
			v = "";
		}
		sb.append(v.length()).append(";").append(v);
		while (values.hasNext()) {
			v = values.next();
			if (v == null) {
				v = "";
			}
			sb.append(";").append(v.length()).append(";").append(v);
		}
		return sb.toString();
	}
	
	// Parses the "length;value;length;value" format written by valuesToString.
	public static List<String> valuesFromString(String s) {
		// Null or semicolon-free input yields null rather than an empty list, so the "" produced
		// for an empty iterator reads back as null, while "0;" reads back as one empty string.
		if (s == null || s.indexOf(';') < 0) {
			return null;
		}
		ArrayList<String> v = new ArrayList<String>();
		int j, l, i = 0;
		for (; i < s.length();) {
			j = s.indexOf(';', i);
			// Stops when no further separator exists (j is -1) or the length field is empty (j
			// equals i).
			if (j <= i) {
				break;
			}
			l = Integer.valueOf(s.substring(i, j));
			v.add(s.substring(j + 1, j + 1 + l));
			// Skips the value and the separator after it; tracing "2;ab;1;c", the first pass reads
			// length 2 at i=0, adds "ab" and moves to i=5, and the second adds "c" and moves to
			// i=9, ending the loop.
			i = j + 1 + l + 1;
		}
		return v;
	}
	
	/**
	 * Accepts the extra "messageversion2" key by default.
	 */
	public static Map<String, String> queryExpressionToMap(String queryExpression) {
		return queryExpressionToMap(queryExpression, true);
	}
	
	
	public static Map<String, String> queryExpressionToMap(String queryExpression, boolean allowMsgVersion2) {
		Map<String, String> qpaths = new HashMap<String, String>();
		if (isEmpty(queryExpression)) {
			return qpaths;
		}
		// Keys come from the first parenthesised group; for "(a,b)=(x,y)", keyText is "a,b"
		// (length 3), pathText becomes ",b)=(x,y)", and the xpaths taken between its next '(' and
		// last ')' are "x,y". Keys and xpaths pair up by position.
		String keyText = queryExpression.substring(queryExpression.indexOf('(') + 1, queryExpression.indexOf(')'));
		String[] keys = keyText.split(",");
		String pathText = queryExpression.substring(keyText.length());
		String[] xpaths = pathText.substring(pathText.indexOf('(') + 1, pathText.lastIndexOf(')')).split(",");
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i].trim();
			String xpath = xpaths[i].trim();
			// Unknown keys are still stored; they only add a warning line.
			qpaths.put(key, xpath);
			boolean invalidQueryKey = !PayloadKeys.queryExpressionKeys.contains(key);
			
			if (allowMsgVersion2 && "messageversion2".equals(key)) {
				invalidQueryKey = false;
			}
			
			if (invalidQueryKey) {
				String s = qpaths.get(UnknownQueryExpressionKey);
				// Multiple warnings are joined with newlines under the one key.
				s = (s == null ? "" : s + "\n");
				qpaths.put(UnknownQueryExpressionKey, s + "Unknown query-key [" + key + "] in query-expression with xpath: " + xpath);
			}
		}
		
		return qpaths;
	}
	
	/**
	 * Removes every entry with a null or blank value from the caller's map before writing, so the
	 * map passed in is changed.
	 */
	public static String queryExpressionFromMap(Map<String, String> queryMap) {
		if (queryMap == null) {
			return "";
		}
		Iterator<String> keys = queryMap.keySet().iterator();
		ArrayList<String> removeKeys = new ArrayList<String>();
		while (keys.hasNext()) {
			String key = keys.next();
			String value = queryMap.get(key);
			if (value != null && !value.trim().isEmpty()) {
				continue;
			}
			removeKeys.add(key);
		}
		for (String key : removeKeys) {
			queryMap.remove(key);
		}
		if (queryMap.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Keys and values are built side by side in one pass over the key set, so they stay paired
		// by position; for {a=x, b=y} the result is "(a,b)=(x,y)", in the map's iteration order.
		StringBuilder vsb = new StringBuilder();
		keys = queryMap.keySet().iterator();
		sb.append("(");
		vsb.append("=(");
		while (keys.hasNext()) {
			String key = keys.next();
			String value = queryMap.get(key);
			sb.append(key);
			vsb.append(value);
			if (keys.hasNext()) {
				sb.append(',');
				vsb.append(',');
			}
		}
		sb.append(')');
		vsb.append(')');
		
		sb.append(vsb.toString());
		return sb.toString();
	}
	
	/**
	 * Returns the value of the last "file" line, or null; each "id" line starts a new profile map
	 * that is added to pdocs, and the keys that follow fill it. Keys other than "file" and "id"
	 * assume an id line has already started a profile. pdocs is re-sorted by priority at the end,
	 * together with any entries it already held.
	 */
	public static String getProfileDocs(InputStream in, List<Map<String, String>> pdocs) throws IOException {
		String payloadFile = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			Map<String, String> doc = null;
			String line = "";
			String key, value;
			HashMap<String, String> query = new HashMap<String, String>();
			while (line != null) {
				line = reader.readLine();
				if (line == null || line.trim().isEmpty()) {
					continue;
				}
				key = null;
				value = null;
				// Lines starting with '#', lines with no '=' after the first character, and lines
				// with nothing after '=' are skipped.
				if (!line.startsWith("#") && line.indexOf('=') > 0) {
					int vstart = line.indexOf('=');
					key = line.substring(0, vstart).trim();
					if (vstart + 1 < line.length()) {
						value = line.substring(vstart + 1, line.length()).trim();
					}
				}
				if (key == null || value == null || value.isEmpty()) {
					continue;
				}
				if ("file".equalsIgnoreCase(key)) {
					payloadFile = value;
				}
				else if ("id".equalsIgnoreCase(key)) {
					Integer docId = null;
					try {
						// Closes off the previous profile: unless an explicit query line set its
						// expression, the query-key lines collected for it are joined into one
						// expression.
						if (doc != null && doc.get(PayloadKeys.QueryExpression) == null) {
							doc.put(PayloadKeys.QueryExpression, queryExpressionFromMap(query));
						}
						query.clear();
						// A non-numeric id is only logged, and the earlier document stays
						// current.
						docId = Integer.valueOf(value);
						doc = new HashMap<String, String>();
						doc.put(PayloadKeys.PayloadProfileRowId, docId.toString());
						// Defaults applied to every profile read from a file; later priority lines
						// overwrite the 255.
						doc.put(PayloadKeys.PayloadProfilePriority, "255");
						// The map is added before its defaults are complete; it is the same
						// object, so later puts still show in the list.
						pdocs.add(doc);
						doc.put(PayloadKeys.PayloadProfileNetworkId, "PayloadAnalyzer");
						doc.put(PayloadKeys.PayloadProfileDirection, "both");
					} catch (NumberFormatException nfe) {
						log.info("Failed to get id from line: " + line);
					}
				}
				else if ("priority".equalsIgnoreCase(key)) {
					// Normalises the number, so "010" is stored as "10"; a non-numeric priority
					// throws NumberFormatException out of the method.
					doc.put(PayloadKeys.PayloadProfilePriority, Integer.valueOf(value).toString());
				}
				else if ("type".equalsIgnoreCase(key)) {
					doc.put(PayloadKeys.fileformat, value);
				}
				else if ("skipheader".equalsIgnoreCase(key)) {
					// Only "true", in any case, gives "true"; every other value is stored as
					// "false". The same holds for the three flags below.
					doc.put(PayloadKeys.SkipHeaderCreation, Boolean.valueOf("true".equalsIgnoreCase(value)).toString());
				}
				else if ("stripurnprefix".equalsIgnoreCase(key)) {
					doc.put(PayloadKeys.StripUrnPrefix, Boolean.valueOf("true".equalsIgnoreCase(value)).toString());
				}
				else if ("ignorens".equalsIgnoreCase(key)) {
					doc.put(PayloadKeys.IgnoreNamespaces, Boolean.valueOf("true".equalsIgnoreCase(value)).toString());
				}
				else if ("nosplit".equalsIgnoreCase(key)) {
					doc.put(PayloadKeys.NoSplit, Boolean.valueOf("true".equalsIgnoreCase(value)).toString());
				}
				else if ("match".equalsIgnoreCase(key)) {
					doc.put(PayloadKeys.MatchExpression, value);
				}
				else if ("query".equalsIgnoreCase(key)) {
					doc.put(PayloadKeys.QueryExpression, value);
				}
				else if ("msgstart".equalsIgnoreCase(key)) {
					doc.put(PayloadKeys.MsgStartMatcher, value);
				}
				else if ("msgnumstart".equalsIgnoreCase(key)) {
					doc.put(PayloadKeys.MsgNumStartMatcher, value);
				}
				else if ("msgrefstart".equalsIgnoreCase(key)) {
					doc.put(PayloadKeys.MsgRefStartMatcher, value);
				}
				else if ("testmatchvalue".equalsIgnoreCase(key)) {
					doc.put(PayloadKeys.TestMatchValue, value);
				}
				else if (PayloadKeys.queryExpressionKeys.contains(key)) {
					// Keys known as query-expression keys are held until the profile is closed
					// off, where they are joined into its query expression.
					query.put(key, value);
				}
				else {
					log.info("Ignoring unknown key [" + key + "]");
				}
			}
			// The last profile has no following id line, so it is closed off here.
			if (doc != null && doc.get(PayloadKeys.QueryExpression) == null) {
				doc.put(PayloadKeys.QueryExpression, queryExpressionFromMap(query));
			}
		}
		finally {
			// Both the reader and the stream passed in are closed, even when parsing throws.
			FileUtil.close(reader);
			FileUtil.close(in);
		}
		sortByPriority(pdocs);
		return payloadFile;
	}
	
	/**
	 * Writes the key=value format that getProfileDocs reads. Missing values become empty values,
	 * which getProfileDocs skips when it reads them back. The file line is written commented out,
	 * and no query line is written, so a re-read profile rebuilds its query expression from the
	 * separate query-key lines.
	 */
	public static String getProfileConfig(Map<String, String> tdoc) {
		// Splits the stored expression back into one xpath per query key, so each can be written
		// on its own line.
		Map<String, String> qpaths = queryExpressionToMap(tdoc.get(PayloadKeys.QueryExpression));
		StringBuilder sb = new StringBuilder(1024);
		sb.append("# Configuration file for Payload Analyzer offline\n");
		sb.append("# containing document profile ").append(tdoc.get(PayloadKeys.PayloadProfileRowId)).append(" generated at ").append(new Date());
		sb.append("\n\n");
		sb.append("# Location of file to analyze (optional)\n");
		sb.append("# file=").append("./test/").append(tdoc.get(PayloadKeys.PayloadProfileRowId)).append(".dat\n");
		sb.append("id=").append(tdoc.get(PayloadKeys.PayloadProfileRowId)).append("\n");
		sb.append("priority=").append(tdoc.get(PayloadKeys.PayloadProfilePriority)).append("\n");
		sb.append("# File format, e.g. xml, edifact, tradacoms, etc.\n");
		sb.append("type=");append(sb, tdoc.get(PayloadKeys.fileformat)).append("\n");
		sb.append("# Payload match-xpath\n");
		sb.append("match=");append(sb, tdoc.get(PayloadKeys.MatchExpression)).append("\n");
		sb.append("\n## Special flags\n\n");
		sb.append("# Skip header creation for outgoing message to myGLN\n");
		sb.append("skipheader=");append(sb, tdoc.get(PayloadKeys.SkipHeaderCreation)).append("\n");
		sb.append("# Strip \"urn:\"-prefix from organization IDs in message from myGLN\n");
		sb.append("stripurnprefix=");append(sb, tdoc.get(PayloadKeys.StripUrnPrefix)).append("\n");
		sb.append("# Ignore namespaces for XML elements\n");
		sb.append("ignorens=");append(sb, tdoc.get(PayloadKeys.IgnoreNamespaces)).append("\n");
		sb.append("# Do not split Edifact\n");
		sb.append("nosplit=");append(sb, tdoc.get(PayloadKeys.NoSplit)).append("\n");
		sb.append("\n## Query-xpaths\n\n");
		sb.append(PayloadKeys.sendergln).append('=');append(sb, qpaths.get(PayloadKeys.sendergln)).append("\n");
		sb.append(PayloadKeys.recipientgln).append('=');append(sb, qpaths.get(PayloadKeys.recipientgln)).append("\n");
		sb.append(PayloadKeys.testindicator).append('=');append(sb, qpaths.get(PayloadKeys.testindicator)).append("\n");
		sb.append("testmatchvalue=");append(sb, tdoc.get(PayloadKeys.TestMatchValue)).append("\n");
		sb.append(PayloadKeys.messagetype).append('=');append(sb, qpaths.get(PayloadKeys.messagetype)).append("\n");
		sb.append(PayloadKeys.messageversion).append('=');append(sb, qpaths.get(PayloadKeys.messageversion)).append("\n");
		sb.append("# InterChange query-xpaths\n");
		sb.append(PayloadKeys.interchangedate).append('=');append(sb, qpaths.get(PayloadKeys.interchangedate)).append("\n");
		sb.append(PayloadKeys.interchangenumber).append('=');append(sb, qpaths.get(PayloadKeys.interchangenumber)).append("\n");
		sb.append("# Message start match-xpath (tells the analyzer where a new message begins in the payload,\n");
		sb.append("# mandatory when messagerefnumber is used and/or messagenumber is piped)\n");
		sb.append("msgstart=");append(sb, tdoc.get(PayloadKeys.MsgStartMatcher)).append("\n");
		sb.append("# Message number start match-xpath\n");
		sb.append("# Optional path, tells the analyzer when to start retrieving a message number\n");
		sb.append("msgnumstart=");append(sb, tdoc.get(PayloadKeys.MsgNumStartMatcher)).append("\n");
		sb.append("# Message number query-xpath\n");
		sb.append(PayloadKeys.messagenumber).append('=');append(sb, qpaths.get(PayloadKeys.messagenumber)).append("\n");
		sb.append("# Message reference start match-xpath\n");
		sb.append("# Optional path, tells the analyzer when to start retrieving a message reference number\n");
		sb.append("msgrefstart=");append(sb, tdoc.get(PayloadKeys.MsgRefStartMatcher)).append("\n");
		sb.append("# Message reference number query-xpath\n");
		sb.append(PayloadKeys.messagerefnumber).append('=');append(sb, qpaths.get(PayloadKeys.messagerefnumber)).append("\n");
		return sb.toString();
	}
	
	/**
	 * Null-safe append that returns the builder so calls can be chained on one line.
	 */
	private static StringBuilder append(StringBuilder sb, String value) {
		sb.append(value == null ? "" : value);
		return sb;
	}
	
	/**
	 * Row id and priority are always set (getInt gives 0 for SQL NULL); the other columns are
	 * copied only when non-empty, so absent keys mean empty columns.
	 */
	public static Map<String, String> getProfileMapFromDocument(ResultSet rs) throws SQLException {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put(PayloadKeys.PayloadProfileRowId, Integer.toString(rs.getInt("id")));
		p.put(PayloadKeys.PayloadProfilePriority, Integer.toString(rs.getInt("priority")));
		putNotEmpty(p, PayloadKeys.PayloadProfileNetworkId, rs.getString("networkID"));
		putNotEmpty(p, PayloadKeys.PayloadProfileDirection, rs.getString("direction"));
		putNotEmpty(p, PayloadKeys.fileformat, rs.getString("fileFormat"));
		putNotEmpty(p, PayloadKeys.messageformat, rs.getString("messageFormat"));
		putNotEmpty(p, PayloadKeys.messagetype, rs.getString("messageType"));
		putNotEmpty(p, PayloadKeys.messageversion, rs.getString("messageVersion"));
		putNotEmpty(p, PayloadKeys.sendergln, rs.getString("senderGLN"));
		putNotEmpty(p, PayloadKeys.recipientgln, rs.getString("recipientGLN"));
		putNotEmpty(p, PayloadKeys.MatchExpression, rs.getString("matchExpression"));
		putNotEmpty(p, PayloadKeys.QueryExpression, rs.getString("queryExpression"));
		putNotEmpty(p, PayloadKeys.MsgStartMatcher, rs.getString("messageStart"));
		putNotEmpty(p, PayloadKeys.MsgNumStartMatcher, rs.getString("messageNumStart"));
		putNotEmpty(p, PayloadKeys.MsgRefStartMatcher, rs.getString("messageRefStart"));
		putNotEmpty(p, PayloadKeys.TestMatchValue, rs.getString("testMatchValue"));
		putNotEmpty(p, PayloadKeys.SkipHeaderCreation, rs.getString("skipHeader"));
		putNotEmpty(p, PayloadKeys.StripUrnPrefix, rs.getString("stripUrnPrefix"));
		putNotEmpty(p, PayloadKeys.IgnoreNamespaces, rs.getString("ignoreNs"));
		putNotEmpty(p, PayloadKeys.NoSplit, rs.getString("noSplit"));
		return p;
	}

	private static void putNotEmpty(Map<String, String> p, String key, String value) {
		if (isEmpty(value)) {
			return;
		}
		p.put(key, value);
	}
	
	/**
	 * Returns null when every mandatory key has a non-empty value, otherwise a message naming the
	 * missing keys; it removes the present keys from a copy of the required list.
	 */
	public static String hasMandatoryTranslationValues(Map<String, String> result) {
		if (result == null) {
			return "No map with translation values available.";
		}
		List<String> keys = new LinkedList<String>();
		keys.addAll(PayloadKeys.mandatoryTranslationKeys);
		for (String key: PayloadKeys.mandatoryTranslationKeys) {
			if (!isEmpty(result.get(key))) {
				keys.remove(key);
			}
		}
		if (keys.isEmpty()) {
			return null;
		}
		return "Missing required translation data: " + keys;		
	}
	
	/**
	 * Profile row id, file format and message format separated by slashes, or a fixed text for a
	 * null or empty profile.
	 */
	public static String getMatchedProfileDescriptionShort(Map<String, String> matchedProfile) {
		return notEmpty(matchedProfile) ?
			"Matched document profile [" + matchedProfile.get(PayloadKeys.PayloadProfileRowId) + "/" + matchedProfile.get(PayloadKeys.fileformat) +
				"/" + matchedProfile.get(PayloadKeys.messageformat) + "]" : "No document profile matched";
	}
	
	/**
	 * A profile with no network id is called global. Result values are appended as key=value
	 * pairs; for example, with only a message type in result, the text ends "file-format=xml,
	 * <key>=ORDERS" after the trailing comma is removed.
	 */
	public static String getMatchedProfileDescription(Map<String, String> result, Map<String, String> matchedProfile) {
		if (matchedProfile == null || matchedProfile.isEmpty()) {
			return "No document profile matched.";
		}
		StringBuilder sb = new StringBuilder("Matched ");
		String nwid = matchedProfile.get(PayloadKeys.PayloadProfileNetworkId);
		if (isEmpty(nwid)) {
			sb.append("global ");
		}
		sb.append("translation document ");
		sb.append(matchedProfile.get(PayloadKeys.PayloadProfileRowId));
		sb.append(": priority=");
		sb.append(matchedProfile.get(PayloadKeys.PayloadProfilePriority));
		sb.append(", file-format=");
		sb.append(matchedProfile.get(PayloadKeys.fileformat));
		
		// A comma is appended before the pairs, and each pair adds its own trailing comma; the
		// check below removes the last one, including the lone comma when no pair was written.
		if (notEmpty(result)) {
			sb.append(",");
			addNotEmptyKeyvalue(result, sb, PayloadKeys.messageformat);
			addNotEmptyKeyvalue(result, sb, PayloadKeys.messageversion);
			addNotEmptyKeyvalue(result, sb, PayloadKeys.messagetype);
			addNotEmptyKeyvalue(result, sb, PayloadKeys.testindicator);
		}
		if (sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}
		if (notEmpty(nwid)) {
			sb.append(" for ");
			sb.append(nwid);
		}
		return sb.toString();
	}

	/**
	 * Writes " key=value," only for non-empty values; the caller strips the final comma.
	 */
	private static void addNotEmptyKeyvalue(Map<String, String> result, StringBuilder sb, String key) {
		String value = result.get(key);
		if (!isEmpty(value)) {
			sb.append(" ");
			sb.append(key);
			sb.append("=");
			sb.append(value);
			sb.append(",");
		}
	}

	/**
	 * Sorts in place by ascending priority, so lower numbers come first; the list must be
	 * modifiable because it is cleared and refilled. Collections.sort is stable, so profiles with
	 * equal priority keep their order, and lists of fewer than two entries are returned without
	 * parsing any priority.
	 */
	public static void sortByPriority(List<Map<String, String>> profileDocs) throws NumberFormatException {
		if (profileDocs.size() < 2) {
			return;
		}
		List<PrioMap> sortableMaps = new ArrayList<PrioMap>();
		for (Map<String, String> m : profileDocs) {
			sortableMaps.add(new PrioMap(m));
		}
		Collections.sort(sortableMaps);
		profileDocs.clear();
		for (PrioMap pm : sortableMaps) {
			profileDocs.add(pm.getMap());
		}
	}
	
	/**
	 * Wraps a profile map so Collections.sort can order it by its priority value.
	 */
	static final class PrioMap implements Comparable<PrioMap> {
		Map<String, String> m;
		public PrioMap(Map<String, String> m) {
			this.m = m;
		}
		public Integer getPrio() {
			String prio = m.get(PayloadKeys.PayloadProfilePriority);
			// A missing priority counts as 255, the default given to profiles read from a file; it
			// is parsed again on every comparison, and a non-numeric value throws
			// NumberFormatException.
			return prio == null ? 255 : Integer.valueOf(prio.trim());
		}
		public Map<String, String> getMap() {
			return m;
		}
		@Override
		public int compareTo(PrioMap o) {
			return getPrio().compareTo(o.getPrio());
		}
	}
	
	public static boolean notEmpty(String s) {
		// Whitespace-only counts as empty here, unlike isEmpty(String), so "  " is neither
		// notEmpty nor isEmpty.
		return s != null && !s.trim().isEmpty();
	}
	
	public static boolean notEmpty(Map<?, ?> m) {
		return m != null && m.size() > 0;
	}
	
	/**
	 * Only null or zero-length counts as empty; whitespace is treated as content.
	 */
	public static boolean isEmpty(String v) {
		return v == null || v.isEmpty();
	}

	public static boolean isEmpty(List<?> v) {
		return v == null || v.isEmpty();
	}
}
