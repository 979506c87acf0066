/*
 * Enumerates the five kinds of reroute action, such as changing sender.
 */
package nl.meltavex.mario.common;

public enum RerouteActionType {
	CHANGE_SENDER,
	CHANGE_RECIPIENT,
	COPY_TO,
	GODOC_URL,
	EXCLUDE_RULE;
}
