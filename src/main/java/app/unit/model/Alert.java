/*
 * Holds one alert's type and message as plain get/set fields; setUuid accepts a UUID but keeps
 * nothing.
 */
package app.unit.model;

public class Alert {
	private AlertType type;
	private String message;
	
	public Alert() {
		
	}

	public void setUuid(String uuid) {
	}

    public AlertType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public void setType(AlertType type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
