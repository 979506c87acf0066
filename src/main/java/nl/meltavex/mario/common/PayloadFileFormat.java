/*
 * Pairs each payload file format name with a pattern that recognizes how its content begins, and
 * groups the detectable names; the unknown format is left out of that group.
 */
package nl.meltavex.mario.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public interface PayloadFileFormat {

	final String XML_FF = "xml";
	/**
	 * The leading (?mi) makes matching case-insensitive and lets ^ match at any line start, so
	 * find locates a declaration on a later line too.
	 */
	final String XML_REGEX = "(?mi)^<\\?xml";
	final Pattern XML_PATTERN = Pattern.compile(XML_REGEX);

	/**
	 * Expects UNA/UNB wrapper.
	 */
	final String EDIFACT_FF = "edifact";
	final String EDIFACT_REGEX = "(?mi)^UNA.{6}UNB|^UNB\\+";
	final Pattern EDIFACT_PATTERN = Pattern.compile(EDIFACT_REGEX);

	final String TRADACOMS_FF = "tradacoms";
	final String TRADACOMS_REGEX = "(?mi)^STX=";
	final Pattern TRADACOMS_PATTERN = Pattern.compile(TRADACOMS_REGEX);

	/**
	 * Top-level ISA.
	 */
	final String ANSIX12_FF = "ansix12";
	final String ANSIX12_REGEX = "(?mi)^ISA";
	final Pattern ANSIX12_PATTERN = Pattern.compile(ANSIX12_REGEX);

	final String UNKNOWN_FF = "unknown";

	/**
	 * Convenience set to iterate over all file formats to check for match.
	 */
	final Set<String> DetectableFileFormats = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(XML_FF,
			EDIFACT_FF, TRADACOMS_FF, ANSIX12_FF)));
}
