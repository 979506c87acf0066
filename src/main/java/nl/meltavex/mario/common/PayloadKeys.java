/*
 * Holds the string keys under which routing, message and processor properties of a payload are
 * stored, plus two fixed sets that group message keys. Fields of an interface are implicitly
 * public static final, so every key is a compile-time constant shared by all implementers.
 */
package nl.meltavex.mario.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface PayloadKeys {

	/* Routing properties */

	public final String PayloadProfileRowId = "PayloadProfileRowId";
	/**
	 * Routing keys whose stored string equals the constant name.
	 */
	public final String PayloadProfileNetworkId = "PayloadProfileNetworkId";
	public final String PayloadProfilePriority = "PayloadProfilePriority";
	public final String PayloadProfileDirection = "PayloadProfileDirection";

	public final String fileformat = "fileformat";
	public final String messageformat = "messageformat";

	public final String MatchExpression = "MatchExpression";
	public final String IgnoreNamespaces = "IgnoreNamespaces";
	public final String QueryExpression = "QueryExpression";

	public final String MsgStartMatcher = "MsgStartMatcher";
	public final String MsgNumStartMatcher = "MsgNumStartMatcher";
	public final String MsgRefStartMatcher = "MsgRefStartMatcher";

	public final String TestMatchValue = "TestMatchValue";

	/* Message properties */
	public final String sendergln = "sendergln";
	public final String recipientgln = "recipientgln";
	public final String testindicator = "testindicator";
	public final String messagetype = "messagetype";
	public final String messageversion = "messageversion";
	/**
	 * Still defined, but left out of both key sets below.
	 */
	@Deprecated
	public final String messageversion2 = "messageversion2";
	public final String interchangedate = "interchangedate";
	public final String interchangenumber = "interchangenumber";
	public final String messagenumber = "messagenumber";
	public final String messagerefnumber = "messagerefnumber";

	/**
	 * Lists nine message-property keys, leaving out messageversion2 and edifactseparators; the set
	 * is unmodifiable, so adding to it throws UnsupportedOperationException.
	 */
	public final Set<String> queryExpressionKeys = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			sendergln, recipientgln, testindicator, messagetype, messageversion, interchangedate, interchangenumber,
			messagenumber, messagerefnumber)));
	
	/**
	 * 'messageversion' and 'messageversion2' are excluded from checks.
	 */
	public final Set<String> mandatoryTranslationKeys = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			PayloadKeys.sendergln, PayloadKeys.recipientgln, PayloadKeys.testindicator, PayloadKeys.messageformat,
			PayloadKeys.messagetype)));

	/**
	 * Belongs to neither key set.
	 */
	public final String edifactseparators = "edifactseparators";

	/* Message processor properties */
	public final String conversionCount = "conversionCount";

	/**
	 * Unlike the message keys, these values are dotted names, so the stored key differs from the
	 * constant name.
	 */
	public final String myGlnSenderId = "sender.mygln.id";
	public final String myGlnRecipientId = "recipient.mygln.id";

	public final String SkipHeaderCreation = "payload.header.skip";

	public final String StripUrnPrefix = "payload.strip.urn.prefix";

	// Prevents splitting over multiple files.
	public final String NoSplit = "payload.no.split";
	
	/**
	 * Portal URL.
	 */
	public final String GoDocUrl = "offramp.portal.url";
}
