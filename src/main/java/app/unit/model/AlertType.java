/*
 * Lists the alert channels, each paired with a display label.
 */
package app.unit.model;

public enum AlertType {
	UNKNOWN("<UNKNOWN>"),
	MAIL("Mail"),
	SMS("SMS"),
	PUSH("PUSH");

	AlertType(String displayName) {
	}
}
