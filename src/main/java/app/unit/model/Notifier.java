/*
 * Type whose only member takes a UUID and stores nothing.
 */
package app.unit.model;

public class Notifier {
	public void setUuid(String uuid) {

	}
}
